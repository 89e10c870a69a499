package com.sollaza.android.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.ItemizedOverlay;
import com.google.android.maps.MapView;
import com.google.android.maps.OverlayItem;
import com.sollaza.android.R;

/**
 * An ItemizedOverlay that opens a balloon over one of its items: a view made by the
 * BalloonAdapter, framed by the theme's balloonBackground (bg_balloon_overlay when the theme has
 * none) and laid on the MapView with its bottom centre on the item's point, raised by the item's
 * balloon bottom offset. Only one balloon of an overlay is open at a time; showing another moves
 * and rebinds it. A click on the balloon calls onBalloonClicked.
 * 
 * What showing a balloon does is set by flags, per item (BalloonOverlayItem.setFlags) or, for
 * plain OverlayItems, for the whole overlay (setFlags):
 * <ul>
 * <li>1: a tap on the item opens its balloon</li>
 * <li>2: the map moves to centre the item when its balloon opens</li>
 * <li>16: the balloon can take focus, so it can be reached and clicked with keys</li>
 * </ul>
 * So 19 is a balloon that opens on tap and centres the map, and 0 reopens a balloon in place.
 */
public abstract class BalloonItemizedOverlay<Item extends OverlayItem> extends ItemizedOverlay<Item> {

	private static final int FLAG_SHOW_ON_TAP = 1;
	private static final int FLAG_CENTER_ON_ITEM = 2;
	private static final int FLAG_FOCUSABLE = 16;

	/**
	 * Makes and fills the view inside the balloon.
	 */
	public interface BalloonAdapter {
		/**
		 * @param parent the balloon frame, for layout parameters only; the view is not attached
		 */
		public View newView(ViewGroup parent);

		public void bindView(View view, OverlayItem item, int index);
	}

	/**
	 * An OverlayItem with its own balloon flags and the height, in pixels above its point, where
	 * the balloon's bottom sits (for example the top of a pin marker).
	 */
	public static class BalloonOverlayItem extends OverlayItem {

		private int mFlags = 0;
		private int mBalloonBottomOffset = 0;

		public BalloonOverlayItem(GeoPoint point, String title, String snippet) {
			super(point, title, snippet);
		}

		public void setFlags(int flags) {
			mFlags = flags;
		}

		public int getFlags() {
			return mFlags;
		}

		public void setBalloonBottomOffset(int pixels) {
			mBalloonBottomOffset = pixels;
		}

		public int getBalloonBottomOffset() {
			return mBalloonBottomOffset;
		}
	}

	private MapView mMapView;
	private BalloonAdapter mBalloonAdapter;
	private int mFlags = 0;

	/**
	 * The balloon frame and the adapter's view inside it, made on the first showBalloon. The
	 * frame is on the map only while a balloon is open.
	 */
	private FrameLayout mBalloonView;
	private View mBalloonContent;
	private int mBalloonIndex = -1;

	public BalloonItemizedOverlay(Drawable defaultMarker, MapView mapView) {
		super(defaultMarker);
		mMapView = mapView;
	}

	public void setBalloonAdapter(BalloonAdapter balloonAdapter) {
		mBalloonAdapter = balloonAdapter;
	}

	/**
	 * Sets the flags of the items that are not BalloonOverlayItems.
	 */
	public void setFlags(int flags) {
		mFlags = flags;
	}

	public MapView getMapView() {
		return mMapView;
	}

	/**
	 * @return the open balloon's view, or null when no balloon is open
	 */
	public View getBalloonView() {
		return (mBalloonIndex != -1) ? mBalloonView : null;
	}

	/**
	 * Opens the balloon of the item at index with the item's own flags.
	 */
	public void showBalloon(int index) {
		showBalloon(index, getFlags(getItem(index)));
	}

	public void showBalloon(int index, int flags) {
		Item item = getItem(index);

		if (mBalloonView == null) {
			Context context = mMapView.getContext();
			mBalloonView = new FrameLayout(context);
			TypedArray a = context.obtainStyledAttributes(R.styleable.BalloonOverlay);
			Drawable background = a.getDrawable(R.styleable.BalloonOverlay_balloonBackground);
			a.recycle();
			if (background == null) {
				background = context.getResources().getDrawable(R.drawable.bg_balloon_overlay);
			}
			mBalloonView.setBackgroundDrawable(background);
			mBalloonContent = mBalloonAdapter.newView(mBalloonView);
			mBalloonView.addView(mBalloonContent);
			mBalloonView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (mBalloonIndex != -1) {
						onBalloonClicked(mBalloonIndex);
					}
				}
			});
		}

		mBalloonAdapter.bindView(mBalloonContent, item, index);

		int bottomOffset = (item instanceof BalloonOverlayItem) ? ((BalloonOverlayItem) item).getBalloonBottomOffset() : 0;
		MapView.LayoutParams params = new MapView.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
				ViewGroup.LayoutParams.WRAP_CONTENT, item.getPoint(), 0, -bottomOffset,
				MapView.LayoutParams.BOTTOM_CENTER);
		if (mBalloonView.getParent() == null) {
			mMapView.addView(mBalloonView, params);
		}
		else {
			mBalloonView.setLayoutParams(params);
		}
		mBalloonView.setVisibility(View.VISIBLE);
		mBalloonView.setFocusable((flags & FLAG_FOCUSABLE) != 0);

		if ((flags & FLAG_CENTER_ON_ITEM) != 0) {
			mMapView.getController().animateTo(item.getPoint());
		}

		mBalloonIndex = index;
		setLastFocusedIndex(index);
		onBalloonShown(index);
	}

	/**
	 * Closes the open balloon; does nothing when none is open.
	 */
	public void hideBalloon() {
		if (mBalloonIndex != -1) {
			mMapView.removeView(mBalloonView);
			mBalloonIndex = -1;
			setLastFocusedIndex(-1);
			onBalloonHidden();
		}
	}

	/**
	 * Called after the balloon of the item at index opens.
	 */
	public void onBalloonShown(int index) {
	}

	/**
	 * Called after the balloon closes.
	 */
	public void onBalloonHidden() {
	}

	/**
	 * Called when the open balloon, showing the item at index, is clicked.
	 */
	public void onBalloonClicked(int index) {
	}

	/**
	 * Opens the tapped item's balloon if its flags ask for that.
	 */
	@Override
	protected boolean onTap(int index) {
		if ((getFlags(getItem(index)) & FLAG_SHOW_ON_TAP) != 0) {
			showBalloon(index);
			return true;
		}
		return false;
	}

	private int getFlags(Item item) {
		return (item instanceof BalloonOverlayItem) ? ((BalloonOverlayItem) item).getFlags() : mFlags;
	}
}
