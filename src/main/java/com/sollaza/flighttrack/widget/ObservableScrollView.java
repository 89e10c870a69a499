/*
 * A ScrollView that passes each scroll change, with itself and the new and old offsets, to one
 * optional listener.
 */
package com.sollaza.flighttrack.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ScrollView;

/**
 * A ScrollView that tells a listener whenever it scrolls.
 */
public class ObservableScrollView extends ScrollView {

	public interface ScrollListener {
		public void onScrollChanged(ScrollView v, int l, int t, int oldl, int oldt);
	}

	/**
	 * Holds one listener; setting another replaces it, and null stops the callbacks.
	 */
	private ScrollListener mScrollListener;

	public ObservableScrollView(Context context) {
		super(context);
	}

	public ObservableScrollView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public ObservableScrollView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public void setScrollListener(ScrollListener listener) {
		mScrollListener = listener;
	}

	@Override
	protected void onScrollChanged(int l, int t, int oldl, int oldt) {
		// Calls super first so the view's own handling runs before the listener sees the new
		// offsets.
		super.onScrollChanged(l, t, oldl, oldt);
		if (mScrollListener != null) {
			mScrollListener.onScrollChanged(this, l, t, oldl, oldt);
		}
	}
}
