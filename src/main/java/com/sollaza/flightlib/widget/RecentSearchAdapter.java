package com.sollaza.flightlib.widget;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.TypedArray;
import android.database.Cursor;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.sollaza.flightlib.R;
import com.sollaza.flightlib.data.RecentSearchList;

/**
 * This abstract class handles adding "this adapter has X of something" blurb, as well as adding a "clear recents" buttom
 * at the bottom of the list <br>
 * <br>
 * Implementation notes: you should override getView and closeDb<br>
 * But call super on these functions so that the recent stuff works
 */
public abstract class RecentSearchAdapter extends BaseAdapter {

	/**
	 * View types must stay within 0 to getViewTypeCount() - 1, as ListView requires.
	 */
	protected static final int TYPE_ROW = 0;
	protected static final int TYPE_BLURB = 1;
	protected static final int TYPE_RECENT_HEADER = 2;
	protected static final int TYPE_CLEAR_RECENT = 3;

	/**
	 * Item IDs for the non-row items; rows use the cursor's _id from column 0.
	 */
	public static final int ID_BLURB = -1;
	public static final int ID_RECENT_HEADER = -2;
	public static final int ID_CLEAR_RECENT = -3;

	/**
	 * Set by filter; a non-empty constraint turns off all recents chrome.
	 */
	protected boolean mHasConstraint = false;

	// If set and recents exist, the blurb and separate recent header are replaced by a single recent header
	// at the top; the blurb is then only shown when the list is empty
	protected boolean mShowBlurbWhenListEmptyOnly = false;

	// Hides the blurb, the recent header and the clear recents button, showing only plain rows
	protected boolean mHideAllRecentsChrome = false;

	/**
	 * Must be non-null when mShowBlurbWhenListEmptyOnly is set and no constraint is active. In
	 * that case getItemViewType, getItem and getItemId call getList() on it.
	 */
	public RecentSearchList mRecentSearchList;

	protected Cursor mCursor;
	protected LayoutInflater mInflater;
	protected Context mContext;
	private ColorStateList mActionTextColor;

	public RecentSearchAdapter(Context context) {
		mContext = context;
		mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		TypedArray ta = mContext.obtainStyledAttributes(new int[] { R.attr.airPickerActionTextColor });
		// Text color for the clear recents item, taken from the theme attribute
		// airPickerActionTextColor.
		mActionTextColor = ta.getColorStateList(ta.getIndex(0));
		ta.recycle();
	}

	/**
	 * @param context
	 * @param showBlurbWhenListEmptyOnly
	 *            if true and recents exist, show only a recent header above them instead of the blurb
	 */
	public RecentSearchAdapter(Context context, boolean showBlurbWhenListEmptyOnly) {
		this(context);
		mShowBlurbWhenListEmptyOnly = showBlurbWhenListEmptyOnly;
	}

	/*
	 * ItemViewTypes
	 */

	@Override
	public int getViewTypeCount() {
		// Must equal the number of TYPE_ constants.
		return 4;
	}

	/**
	 * getItemViewType, getCount, getItem and getItemId must agree on one of three layouts: rows
	 * only; recent header, rows and clear button; or blurb, recent header, rows and clear button.
	 * E.g. three recents in the last layout give 0 blurb, 1 header, 2 to 4 rows, 5 clear, and a
	 * count of 6.
	 */
	@Override
	public int getItemViewType(int position) {
		int ret;

		// Show an ordinary row if we have a constraint
		if (mHasConstraint || mHideAllRecentsChrome) {
			ret = TYPE_ROW;
		}
		else if (mShowBlurbWhenListEmptyOnly && mRecentSearchList.getList().size() > 0) {
			// Recent header as first item
			if (position == 0) {
				ret = TYPE_RECENT_HEADER;
			}
			// Always shows clear recent buttom if it's after the last element
			else if (position == mCursor.getCount() + 1) {
				ret = TYPE_CLEAR_RECENT;
			}
			// Otherwise just show a regular row
			else {
				ret = TYPE_ROW;
			}
		}
		else {
			if (position == 0) {
				ret = TYPE_BLURB;
			}
			// Recent header follows the blurb
			else if (position == 1) {
				ret = TYPE_RECENT_HEADER;
			}
			// Always shows clear recent buttom if it's after the last element
			else if (position == mCursor.getCount() + 2) {
				ret = TYPE_CLEAR_RECENT;
			}
			// Otherwise just show a regular row
			else {
				ret = TYPE_ROW;
			}
		}

		return ret;
	}

	@Override
	public boolean areAllItemsEnabled() {
		// Blurb and header cannot be clicked; isEnabled allows only rows and the clear button.
		return false;
	}

	@Override
	public boolean isEnabled(int position) {
		int type = getItemViewType(position);
		return type == TYPE_ROW || type == TYPE_CLEAR_RECENT;
	}

	/*
	 * Adapter getters
	 */
	@Override
	public int getCount() {
		// mCursor must already be set by filter. With no constraint it holds the recents, and when
		// it is empty only the blurb is shown.
		int count = mCursor.getCount();

		if (!mHasConstraint && !mHideAllRecentsChrome) {
			// If we have an empty cursor, only show the blurb
			if (count == 0) {
				count++;
			}
			// If we have recents, add spots for the recent header and the clear recents buttom
			else if (mShowBlurbWhenListEmptyOnly) {
				count += 2;
			}
			// If we have recents, add spots for blurb, recent header and clear recents buttom
			else {
				count += 3;
			}
		}

		return count;
	}

	@Override
	public Object getItem(int position) {
		Object retval;

		// Immediately return the object at this position if..
		// No recent blurb will be displayed
		if (mHasConstraint || mHideAllRecentsChrome) {
			// Returns the shared cursor moved to the row, not a copy. Read it before the next
			// getItem, getItemId or getView call moves it again.
			mCursor.moveToPosition(position);
			retval = mCursor;
		}
		else {
			int count = mCursor.getCount();

			if (mShowBlurbWhenListEmptyOnly && mRecentSearchList.getList().size() > 0) {
				// First position is the recent header
				if (position == 0) {
					// Non-row positions return the Integer type constant instead of a cursor.
					retval = Integer.valueOf(TYPE_RECENT_HEADER);
				}
				// Clear recent buttom at the very end
				else if (position == count + 1) {
					retval = Integer.valueOf(TYPE_CLEAR_RECENT);
				}
				else {
					// We subtract one for the recent header, which is the first item
					mCursor.moveToPosition(position - 1);
					retval = mCursor;
				}
			}
			else {
				// First position is always the blurb
				if (position == 0) {
					retval = Integer.valueOf(TYPE_BLURB);
				}
				else if (position == 1) {
					retval = Integer.valueOf(TYPE_RECENT_HEADER);
				}
				// Clear recent buttom at the very end
				else if (position == count + 2) {
					retval = Integer.valueOf(TYPE_CLEAR_RECENT);
				}
				else {
					// We subtract two for the blurb and the recent header, which is the first two items
					mCursor.moveToPosition(position - 2);
					retval = mCursor;
				}
			}
		}

		return retval;
	}

	@Override
	public boolean hasStableIds() {
		// IDs come from _id for rows and from the ID_ constants for everything else.
		return true;
	}

	/**
	 * Return the cursor ID for non-header items and ID_* static constants from this class for headers and buttons
	 */
	@Override
	public long getItemId(int position) {
		long retval;
		if (mHasConstraint || mHideAllRecentsChrome) {
			mCursor.moveToPosition(position);
			retval = mCursor.getInt(0);
		}
		else {
			int count = mCursor.getCount();

			if (mShowBlurbWhenListEmptyOnly && mRecentSearchList.getList().size() > 0) {
				// Recent header at the beginning
				if (position == 0) {
					retval = ID_RECENT_HEADER;
				}
				else if (position == count + 1) {
					retval = ID_CLEAR_RECENT;
				}
				else {
					mCursor.moveToPosition(position - 1);
					retval = mCursor.getInt(0);
				}
			}
			else {
				// Blurb at the beginning, recents after
				if (position == 0) {
					retval = ID_BLURB;
				}
				else if (position == 1) {
					retval = ID_RECENT_HEADER;
				}
				// Clear button at end
				else if (position == count + 2) {
					retval = ID_CLEAR_RECENT;
				}
				else {
					// We reverse the offset for the blurb and header
					mCursor.moveToPosition(position - 2);
					retval = mCursor.getInt(0);
				}
			}
		}

		return retval;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// Row positions return convertView unchanged, so subclasses must build rows before calling
		// super. A recycled blurb keeps the text it was inflated with.
		View retval = convertView;

		int type = getItemViewType(position);
		if (type == TYPE_BLURB) {
			if (convertView == null) {
				retval = getBlurbView(R.layout.message_row, getBlurbText());
			}
		}
		else if (type == TYPE_RECENT_HEADER) {
			if (convertView == null) {
				retval = getRecentlyUsedView(R.layout.flight_row_header);
			}
		}
		else if (type == TYPE_CLEAR_RECENT) {
			if (convertView == null) {
				retval = getClearRecentView(R.layout.message_row);
			}
		}

		return retval;
	}

	/**
	 * Hides the recent items chrome (blurb, recent header, clear recents button)
	 * 
	 * @param hideAllRecentsChrome
	 *            Force the adapter to always behave as if it we supposed to ignore the recent stuff
	 */
	public void setHideAllRecentsChrome(boolean hideAllRecentsChrome) {
		mHideAllRecentsChrome = hideAllRecentsChrome;
	}

	/**
	 * Return a message, such as "this adapter has X airports", using the context from the respective subclass. The
	 * adapter makes the decision as to whether this blurb will be shown
	 * 
	 * @return
	 */
	abstract protected String getBlurbText();

	/*
	 * Interface things that adapters must implement
	 */
	public void filter(CharSequence constraint) {
		// The old cursor is closed before it is replaced, and listeners are notified only once the
		// new cursor is in place.
		mHasConstraint = constraint != null && constraint.length() > 0;
		if (mCursor != null) {
			mCursor.close();
		}
		mCursor = runQuery(constraint);
		notifyDataSetChanged();
	}

	abstract protected Cursor runQuery(CharSequence constraint);

	/**
	 * The subclass must close their DB
	 */
	public void closeDb() {
		// Only the cursor is closed here; subclasses close their database after calling super.
		if (mCursor != null) {
			mCursor.close();
		}
	}

	/*
	 * Functions for subclasses to use for their views
	 */

	/**
	 * Create the "recently used" header view from the given layout resource
	 * 
	 * @param resourceId
	 */
	protected View getRecentlyUsedView(int resourceId) {
		View retval = mInflater.inflate(resourceId, null);
		// The layout must contain a TextView with id header.
		TextView header = (TextView) retval.findViewById(R.id.header);
		header.setText(R.string.recently_used);
		return retval;
	}

	/**
	 * Create a blurb view from the given layout resource <br>
	 * <br>
	 * Precondition: <br>
	 * The layout must have a TextView with the name "R.id.Message".
	 * 
	 * @param resourceId
	 * @param message
	 */
	protected View getBlurbView(int resourceId, String message) {
		View retval = mInflater.inflate(resourceId, null);

		TextView messageView = (TextView) retval.findViewById(R.id.Message);
		messageView.setText(message);
		return retval;
	}

	protected View getClearRecentView(int resourceId) {
		View retval = mInflater.inflate(resourceId, null);

		// The layout must contain a TextView with id Message.
		TextView messageView = (TextView) retval.findViewById(R.id.Message);
		messageView.setText(R.string.clear_recents);
		messageView.setTextColor(mActionTextColor);

		return retval;
	}
}
