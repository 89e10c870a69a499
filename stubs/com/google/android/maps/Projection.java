package com.google.android.maps;

import android.graphics.Point;

/**
 * Stand-in for com.google.android.maps.Projection of the Google APIs add-on (Maps v1), which no
 * registry serves: converts between map points and pixels of a MapView. MapView.getProjection
 * returns a spherical Mercator on the view's current centre and zoom.
 */
public interface Projection {

	/**
	 * @param out reused when not null
	 * @return the pixel of in, relative to the view's top left
	 */
	public Point toPixels(GeoPoint in, Point out);

	public GeoPoint fromPixels(int x, int y);
}
