package com.sollaza.android.widget;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.OverlayItem;
import com.sollaza.android.R;
import com.sollaza.android.bitmaps.UrlBitmapDrawable;

/**
 * This class implements the Adapter interface expected for the BalloonItemizedOverlay.  It is designed to support this
 * same standard view.
 *   
 *   _________________
 *  /|       _        |
 * / |      |_|   >    |
 * --------------------
 * 
 * This class has default functionality similar to a BalloonItemizedOverlay's default adapter, but this contains some
 * other optional elements.  A thumbnail can be added, as well as a '>' on the right hand side.
 *
 */
public class StandardBalloonAdapter implements BalloonItemizedOverlay.BalloonAdapter {

	//----------------------------------
	// MEMBER VARIABLES
	//----------------------------------

	private int mLayoutResource;

	/**
	 * The view fields below hold the views found by the most recent newView call. bindView writes
	 * to them, not to the view it is passed, so newView must run before bindView.
	 */
	private Context mContext;

	private ImageView mChevronImageView;
	private ImageView mThumbnailImageView;

	private TextView mTitleTextView;
	private TextView mSnippetTextView;

	private boolean mShowChevron;
	private boolean mShowThumbnail;

	private int mThumbnailPlaceholderResource;

	///////////////////////////////////////////////////////////////////////////
	// Model Extension

	/**
	 * The easiest way to use a StandardBalloonAdapter is to create a StandardBalloonOverlayItem, which provides helper
	 * functions for setting the above thumbnail.  It only uses the same properties an OverlayItem uses already; it
	 * just adds a little functionality on top of the regular OverlayItem.
	 */
	public static class StandardBalloonOverlayItem extends BalloonItemizedOverlay.BalloonOverlayItem {

		//----------------------------------
		// MEMBER VARIABLES
		//----------------------------------

		private String mThumbnailUrl = null;
		private int mThumbnailResource = 0;
		private Drawable mThumbnailDrawable = null;

		//----------------------------------
		// CONSTRUCTORS
		//----------------------------------

		public StandardBalloonOverlayItem(GeoPoint point, String title, String snippet) {
			super(point, title, snippet);
		}

		//----------------------------------
		// SETTERS / GETTERS
		//----------------------------------

		public void setThumbnailUrl(String thumbnailUrl) {
			// Each setter clears the other two sources, so at most one thumbnail source is set at
			// a time.
			mThumbnailUrl = thumbnailUrl;
			mThumbnailResource = 0;
			mThumbnailDrawable = null;
		}

		public void setThumbnailResource(int resource) {
			mThumbnailResource = resource;
			mThumbnailUrl = null;
			mThumbnailDrawable = null;
		}

		public void setThumbnailDrawable(Drawable drawable) {
			mThumbnailDrawable = drawable;
			mThumbnailResource = 0;
			mThumbnailUrl = null;
		}

		public boolean hasThumbnailUrl() {
			// An empty URL counts as no URL.
			return (mThumbnailUrl != null && mThumbnailUrl.length() > 0);
		}

		public boolean hasThumbnailResource() {
			// A resource of 0 means no resource was set.
			return mThumbnailResource != 0;
		}

		public boolean hasThumbnailDrawable() {
			return mThumbnailDrawable != null;
		}

		public String getThumbnailUrl() {
			return mThumbnailUrl;
		}

		public int getThumbnailResource() {
			return mThumbnailResource;
		}

		public Drawable getThumbnailDrawable() {
			return mThumbnailDrawable;
		}

	}

	//----------------------------------
	// CONSTRUCTORS
	//----------------------------------

	public StandardBalloonAdapter(Context context) {
		// The default layout must contain the four view ids that newView looks up.
		this(context, R.layout.balloon_map_content_standard);
	}

	public StandardBalloonAdapter(Context context, int layoutResource) {
		mContext = context;

		// Default behavior
		mShowThumbnail = false;
		mShowChevron = true;

		mLayoutResource = layoutResource;
	}

	public void setShowChevron(boolean showChevron) {
		mShowChevron = showChevron;
	}

	public void setShowThumbnail(boolean showThumbnail) {
		mShowThumbnail = showThumbnail;
	}

	/**
	 * Sets the image resource that is used when the item does not have an image, and setShowThumbnail(true) is
	 * set.
	 * This calls setShowThumbnail(true) AUTOMATICALLY!
	 */
	public void setThumbnailPlaceholderResource(int thumbnailResource) {
		// A placeholder of 0 means none; bindView then hides the thumbnail for items without their
		// own image.
		mThumbnailPlaceholderResource = thumbnailResource;
		mShowThumbnail = true;
	}

	//----------------------------------
	// INTERFACE METHODS
	//----------------------------------

	@Override
	public void bindView(View view, OverlayItem item, int index) {
		// Picture
		boolean hasThumbnail = false;
		// Items that are not StandardBalloonOverlayItem can only show the placeholder. The URL is
		// checked before the resource and the drawable.
		if (mShowThumbnail) {
			if (item instanceof StandardBalloonOverlayItem) {
				StandardBalloonOverlayItem thumbnailItem = (StandardBalloonOverlayItem) item;
				if (thumbnailItem.hasThumbnailUrl()) {
					UrlBitmapDrawable.loadImageView(thumbnailItem.getThumbnailUrl(), mThumbnailImageView);
					hasThumbnail = true;
				}
				else if (thumbnailItem.hasThumbnailResource()) {
					mThumbnailImageView.setImageResource(thumbnailItem.getThumbnailResource());
					hasThumbnail = true;
				}
				else if (thumbnailItem.hasThumbnailDrawable()) {
					mThumbnailImageView.setImageDrawable(thumbnailItem.getThumbnailDrawable());
					hasThumbnail = true;
				}
			}
			
			// The placeholder is used only when thumbnails are on and the item supplied none.
			if (!hasThumbnail && mThumbnailPlaceholderResource != 0) {
				mThumbnailImageView.setImageResource(mThumbnailPlaceholderResource);
				hasThumbnail = true;
			}
		}

		// When thumbnails are off, the image view is hidden whatever the item holds.
		if (hasThumbnail) {
			mThumbnailImageView.setVisibility(View.VISIBLE);
		}
		else {
			mThumbnailImageView.setVisibility(View.GONE);
		}

		if (mShowChevron) {
			mChevronImageView.setVisibility(View.VISIBLE);
		}
		else {
			mChevronImageView.setVisibility(View.GONE);
		}

		// Title
		String title = item.getTitle();
		// A null or empty title hides the view instead of leaving a blank line.
		if (title != null && title.length() > 0) {
			mTitleTextView.setText(title);
			mTitleTextView.setVisibility(View.VISIBLE);
		}
		else {
			mTitleTextView.setVisibility(View.GONE);
		}

		// Snippet
		String snippet = item.getSnippet();
		if (snippet != null && snippet.length() > 0) {
			mSnippetTextView.setText(snippet);
			mSnippetTextView.setVisibility(View.VISIBLE);
		}
		else {
			mSnippetTextView.setVisibility(View.GONE);
		}
	}

	@Override
	public View newView(ViewGroup viewGroup) {
		// Get the view
		LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// The parent is passed only for layout parameters; the inflated view is not attached to it
		// here.
		View view = inflater.inflate(mLayoutResource, viewGroup, false);

		// Set member variables for the view
		mThumbnailImageView = (ImageView) view.findViewById(R.id.thumbnail_image_view);
		mTitleTextView = (TextView) view.findViewById(R.id.title_text_view);
		mSnippetTextView = (TextView) view.findViewById(R.id.snippet_text_view);
		mChevronImageView = (ImageView) view.findViewById(R.id.chevron_button);

		return view;
	}
}
