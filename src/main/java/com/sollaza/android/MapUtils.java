package com.sollaza.android;

import android.content.Context;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.MapView;

/**
 * Map helpers: the app's MapView and the great-circle routes drawn on maps and the wallpaper.
 */
public class MapUtils {

	/**
	 * Key of the maps service that MapView is created with. The real key is not kept in the
	 * sources.
	 */
	private static final String MAPS_API_KEY = "MAPS_API_KEY_PLACEHOLDER";

	/**
	 * How far the ground shadow lies below the route at its middle, as a share of the route's
	 * length in degrees.
	 */
	private static final double SHADOW_DROP = 0.05;

	/**
	 * Creates a MapView with the app's key. Callers configure it and add it to their layout.
	 */
	public static MapView createMapView(Context context) {
		return new MapView(context, MAPS_API_KEY);
	}

	/**
	 * Fills polyline with polyline.length points evenly spaced along the great circle from from
	 * to to: polyline[0] is from and the last is to.
	 * 
	 * @param shadowPolyline null, or an array of the same length to fill with the route's ground
	 *            shadow: each point moved south in proportion to sin(pi * t), so the shadow meets
	 *            the route at both ends and lies furthest below it in the middle, and the route
	 *            looks raised.
	 */
	public static void calculateGeodesicPolyline(GeoPoint from, GeoPoint to, GeoPoint[] polyline,
			GeoPoint[] shadowPolyline) {
		int n = polyline.length;

		double lat1 = Math.toRadians(getLatitude(from)), lon1 = Math.toRadians(getLongitude(from));
		double lat2 = Math.toRadians(getLatitude(to)), lon2 = Math.toRadians(getLongitude(to));

		// Both ends as unit vectors; the points between them are spherical interpolations.
		double x1 = Math.cos(lat1) * Math.cos(lon1), y1 = Math.cos(lat1) * Math.sin(lon1), z1 = Math.sin(lat1);
		double x2 = Math.cos(lat2) * Math.cos(lon2), y2 = Math.cos(lat2) * Math.sin(lon2), z2 = Math.sin(lat2);
		double dot = Math.max(-1, Math.min(1, x1 * x2 + y1 * y2 + z1 * z2));
		double distance = Math.acos(dot);
		double shadowDrop = SHADOW_DROP * Math.toDegrees(distance);

		for (int i = 0; i < n; i++) {
			double t = (double) i / (n - 1);
			GeoPoint point;
			if (i == 0) {
				point = from;
			}
			else if (i == n - 1) {
				point = to;
			}
			else if (distance == 0) {
				point = from;
			}
			else {
				double a = Math.sin((1 - t) * distance) / Math.sin(distance);
				double b = Math.sin(t * distance) / Math.sin(distance);
				double x = a * x1 + b * x2, y = a * y1 + b * y2, z = a * z1 + b * z2;
				double lat = Math.toDegrees(Math.atan2(z, Math.sqrt(x * x + y * y)));
				double lon = Math.toDegrees(Math.atan2(y, x));
				point = new GeoPoint((int) Math.round(lat * 1e6), (int) Math.round(lon * 1e6));
			}
			polyline[i] = point;

			if (shadowPolyline != null) {
				int drop = (int) Math.round(shadowDrop * Math.sin(Math.PI * t) * 1e6);
				shadowPolyline[i] = new GeoPoint(point.getLatitudeE6() - drop, point.getLongitudeE6());
			}
		}
	}

	public static double getLatitude(GeoPoint point) {
		return point.getLatitudeE6() / 1e6;
	}

	public static double getLongitude(GeoPoint point) {
		return point.getLongitudeE6() / 1e6;
	}
}
