/*
 * Wraps a caller's content view in an inflated layout that has a header title and a row of action
 * bar buttons. The constructor builds the whole tree once and places the content inside it.
 * Callers then use the root view, set the title, and add or clear buttons. Each button is inflated
 * from its own row layout and goes through one private insert step.
 */
package com.sollaza.flighttrack.widget;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;

import com.sollaza.android.util.AndroidUtils;
import com.sollaza.flighttrack.R;
import com.sollaza.flighttrack.helper.GoogleTvHelper;

public class HeaderWidget {

	private Context mContext;

	private LayoutInflater mInflater;

	private View mRoot;

	private ViewGroup mContainer;

	private TextView mHeaderTitle;

	private ViewGroup mActionBarItems;

	/**
	 * Inflates with attachToRoot false, so the root is measured against the container's layout
	 * params but not added to it; placing the root stays with the caller. The content view must
	 * not already have a parent, or addView will throw.
	 */
	public HeaderWidget(Activity activity, ViewGroup container, View content) {
		mContext = activity;
		mInflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		mRoot = mInflater.inflate(R.layout.fragment_with_header, container, false);
		mContainer = (ViewGroup) mRoot.findViewById(R.id.fragment_container_after_header);
		mHeaderTitle = (TextView) mRoot.findViewById(R.id.header_title);
		mActionBarItems = (ViewGroup) mRoot.findViewById(R.id.fragment_action_bar_items);

		if (AndroidUtils.isGoogleTv(activity)) {
			GoogleTvHelper.onCreateFragmentView(activity, mRoot);
		}

		mContainer.addView(content);
	}

	public View getRoot() {
		return mRoot;
	}

	public ViewGroup getContainer() {
		return mContainer;
	}

	/**
	 * The null check lets layouts without a header_title view still be used; the title call then
	 * does nothing.
	 */
	public void setHeaderTitle(int titleResId) {
		if (mHeaderTitle != null) {
			mHeaderTitle.setText(titleResId);
		}
	}

	public void setHeaderTitle(CharSequence title) {
		if (mHeaderTitle != null) {
			mHeaderTitle.setText(title);
		}
	}

	/**
	 * Text and image buttons differ only in the row layout and how the label is set; both share
	 * the insert rule below.
	 */
	public void addActionBarItem(String buttonText, View.OnClickListener onClickListener) {
		ViewGroup actionBarItem = (ViewGroup) mInflater.inflate(R.layout.include_action_bar_text_button, mActionBarItems,
				false);
		Button actionButton = (Button) actionBarItem.findViewById(R.id.action_bar_button);
		actionButton.setText(buttonText);
		actionButton.setOnClickListener(onClickListener);
		addActionBarItem(actionBarItem);
	}

	public void addActionBarItem(int drawableResId, View.OnClickListener onClickListener) {
		ViewGroup actionBarItem = (ViewGroup) mInflater.inflate(R.layout.include_action_bar_item, mActionBarItems,
				false);
		ImageButton actionButton = (ImageButton) actionBarItem.findViewById(R.id.action_bar_button);
		actionButton.setImageResource(drawableResId);
		actionButton.setOnClickListener(onClickListener);
		addActionBarItem(actionBarItem);
	}

	/**
	 * Inserts at childCount - 1, so the current last child always stays last. With 3 children the
	 * index is 2 and the new item goes just before the last one. With 0 or 1 children the index is
	 * clamped to 0.
	 */
	private void addActionBarItem(View item) {
		int index = mActionBarItems.getChildCount() - 1;
		if (index <= 0) {
			index = 0;
		}
		mActionBarItems.addView(item, index);
	}

	/**
	 * Removes every child, including any trailing one that the insert rule keeps at the end.
	 */
	public void clearActionBar() {
		mActionBarItems.removeAllViews();
	}
}
