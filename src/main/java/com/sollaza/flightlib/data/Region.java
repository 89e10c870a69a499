/*
 * Holds a map region: a GeoPoint centre plus integer latitude and longitude spans.
 */
package com.sollaza.flightlib.data;

import com.google.android.maps.GeoPoint;

public class Region {
	public GeoPoint mCenter;
	public int mLatSpanE6;
	public int mLonSpanE6;
}
