package com.google.android.maps;

import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.view.MotionEvent;

/**
 * Stand-in for com.google.android.maps.Overlay of the Google APIs add-on (Maps v1), which no
 * registry serves: something drawn over a MapView that may take its taps and touches. MapView
 * draws each overlay twice per frame, first with shadow true and then with shadow false.
 */
public abstract class Overlay {

	public void draw(Canvas canvas, MapView mapView, boolean shadow) {
	}

	/**
	 * @return true if the tap was handled; the map then offers it to no other overlay
	 */
	public boolean onTap(GeoPoint p, MapView mapView) {
		return false;
	}

	/**
	 * @return true if the event was handled; the map then does nothing more with it
	 */
	public boolean onTouchEvent(MotionEvent e, MapView mapView) {
		return false;
	}

	/**
	 * Draws drawable with its bounds taken relative to pixel (x, y).
	 */
	protected static void drawAt(Canvas canvas, Drawable drawable, int x, int y, boolean shadow) {
		canvas.save();
		canvas.translate(x, y);
		drawable.draw(canvas);
		canvas.restore();
	}
}
