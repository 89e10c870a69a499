/*
 * Converts degree values to the E6 integer units used by GeoPoint and computes a map Region that
 * bounds a set of GeoPoints. makeMapRegion tracks longitude both raw and shifted into 0 to 360
 * degrees, then keeps whichever span is smaller, so a route crossing the date line gets a narrow
 * region.
 */
package com.sollaza.flightlib.utils;

import com.google.android.maps.GeoPoint;
import com.sollaza.flightlib.data.Region;

public class DataUtils {
	public static final int POINT_SCALE = (int) Math.pow(10, 6);

	// One degree expressed in E6 coordinate units
	public static int ONE_UNIT_E6 = 1000000;
	public static int COMPLETE_CIRCLE_IN_DEGREES_E6 = 360 * ONE_UNIT_E6;
	public static int STRAIGHT_LINE_IN_DEGREES_E6 = 180 * ONE_UNIT_E6;

	/**
	 * The int cast truncates toward zero, so 1.5 gives 1500000 and any fraction below one
	 * millionth of a degree is dropped.
	 */
	public static int convertFloatToE6(float x) {
		float result = x * POINT_SCALE;
		return (int) result;
	}

	public static Region makeMapRegion(GeoPoint[] points) {
		// These start values lie outside the valid latitude and longitude ranges, so the first
		// point replaces each of them.
		int mMinLat = 91 * ONE_UNIT_E6;
		int mMaxLat = (-91) * ONE_UNIT_E6;
		int mMinLon = 181 * ONE_UNIT_E6;
		int mMaxLon = (-181) * ONE_UNIT_E6;

		int mMinAdjustedLon = 361 * ONE_UNIT_E6;
		int mMaxAdjustedLon = -1 * ONE_UNIT_E6;

		Region flightRegion = new Region();

		for (GeoPoint gp : points) {
			int lat = gp.getLatitudeE6();
			int lon = gp.getLongitudeE6();

			mMinLat = Math.min(mMinLat, lat);
			mMaxLat = Math.max(mMaxLat, lat);
			mMinLon = Math.min(mMinLon, lon);
			mMaxLon = Math.max(mMaxLon, lon);

			if (lon < 0) {
				lon += COMPLETE_CIRCLE_IN_DEGREES_E6;
			}
			mMinAdjustedLon = Math.min(mMinAdjustedLon, lon);
			mMaxAdjustedLon = Math.max(mMaxAdjustedLon, lon);
		}

		int centerLat = mMinLat + ((mMaxLat - mMinLat) / 2);
		// Two possible options for calculating longitude
		int centerLon;
		int lonSpan1 = Math.abs(mMaxLon - mMinLon);
		int lonSpan2 = Math.abs(mMaxAdjustedLon - mMinAdjustedLon);

		if (lonSpan1 < lonSpan2) {
			// Option 1 results in a smaller span (i.e. doesn't cross the date line)
			flightRegion.mLonSpanE6 = lonSpan1;
			centerLon = mMinLon + (flightRegion.mLonSpanE6 / 2);
		}
		else {
			// Option 2 results in a smaller span (i.e. crosses the date line)
			flightRegion.mLonSpanE6 = lonSpan2;
			centerLon = mMinAdjustedLon + (flightRegion.mLonSpanE6 / 2);
			// Example: longitudes 175 and -165 shift to 175 and 195, giving a span of 20 and a
			// center of 185, which maps back to -175.
			if (centerLon > 180 * ONE_UNIT_E6) {
				centerLon -= COMPLETE_CIRCLE_IN_DEGREES_E6;
			}
		}

		flightRegion.mCenter = new GeoPoint(centerLat, centerLon);
		flightRegion.mLatSpanE6 = Math.abs(mMaxLat - mMinLat);

		return flightRegion;
	}
}
