package com.google.android.maps;

/**
 * Stand-in for com.google.android.maps.GeoPoint of the Google APIs add-on (Maps v1), which no
 * registry serves: a latitude and longitude in microdegrees. As in the add-on, the latitude is
 * clamped to -80..80 degrees and the longitude is brought into (-180, 180].
 */
public class GeoPoint {

	private final int mLatitudeE6;
	private final int mLongitudeE6;

	public GeoPoint(int latitudeE6, int longitudeE6) {
		mLatitudeE6 = Math.max(-80000000, Math.min(80000000, latitudeE6));
		long lon = longitudeE6;
		while (lon > 180000000L) {
			lon -= 360000000L;
		}
		while (lon <= -180000000L) {
			lon += 360000000L;
		}
		mLongitudeE6 = (int) lon;
	}

	public int getLatitudeE6() {
		return mLatitudeE6;
	}

	public int getLongitudeE6() {
		return mLongitudeE6;
	}

	@Override
	public boolean equals(Object o) {
		if (!(o instanceof GeoPoint)) {
			return false;
		}
		GeoPoint other = (GeoPoint) o;
		return mLatitudeE6 == other.mLatitudeE6 && mLongitudeE6 == other.mLongitudeE6;
	}

	@Override
	public int hashCode() {
		return 31 * mLatitudeE6 + mLongitudeE6;
	}

	@Override
	public String toString() {
		return mLatitudeE6 + "," + mLongitudeE6;
	}
}
