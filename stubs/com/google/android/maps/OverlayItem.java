package com.google.android.maps;

import android.graphics.drawable.Drawable;

/**
 * Stand-in for com.google.android.maps.OverlayItem of the Google APIs add-on (Maps v1), which no
 * registry serves: a point with a title, a snippet and an optional marker of its own.
 */
public class OverlayItem {

	protected final GeoPoint mPoint;
	protected final String mTitle;
	protected final String mSnippet;
	protected Drawable mMarker;

	public OverlayItem(GeoPoint point, String title, String snippet) {
		mPoint = point;
		mTitle = title;
		mSnippet = snippet;
	}

	public GeoPoint getPoint() {
		return mPoint;
	}

	public String getTitle() {
		return mTitle;
	}

	public String getSnippet() {
		return mSnippet;
	}

	/**
	 * @param marker drawn with its bounds relative to the item's pixel (see
	 *            ItemizedOverlay.boundCenter); null means the overlay's default marker
	 */
	public void setMarker(Drawable marker) {
		mMarker = marker;
	}

	/**
	 * @return the item's own marker, or null
	 */
	public Drawable getMarker(int stateBitset) {
		return mMarker;
	}
}
