/*
 * Draws a Picture, taken directly or from an SVG, scaled to cover the drawable's bounds.
 */
package com.sollaza.flighttrack.app;

import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Picture;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;

import com.larvalabs.svgandroid.SVG;

public class SVGDrawable extends Drawable {

	private Picture mPicture;

	public SVGDrawable(SVG svg) {
		mPicture = svg.getPicture();
	}

	public SVGDrawable(Picture picture) {
		mPicture = picture;
	}

	/**
	 * The larger of the height and width ratios is used, so the picture fills the bounds, anchored
	 * at the top-left, with overflow clipped. Example: bounds 200x100 and a 100x100 picture give
	 * ratios 1 and 2, so the scale is 2, and the lower 100 pixels of the 200x200 result are
	 * clipped.
	 */
	@Override
	public void draw(Canvas canvas) {
		// Scale the picture so that it covers the bounds, clipping any overflow
		Rect bounds = getBounds();
		float dHeight = bounds.bottom - bounds.top;
		float dWidth = bounds.right - bounds.left;
		float scale = dHeight / mPicture.getHeight();
		scale = Math.max(scale, dWidth / mPicture.getWidth());

		canvas.save();
		canvas.clipRect(bounds);
		canvas.translate(bounds.left, bounds.top);
		canvas.scale(scale, scale);
		canvas.drawPicture(mPicture);
		canvas.restore();
	}

	@Override
	public int getIntrinsicHeight() {
		return mPicture.getHeight();
	}

	@Override
	public int getIntrinsicWidth() {
		return mPicture.getWidth();
	}

	/**
	 * Alpha and color filters are ignored; the drawable always reports itself as translucent.
	 */
	@Override
	public void setAlpha(int alpha) {
	}

	@Override
	public void setColorFilter(ColorFilter cf) {
	}

	@Override
	public int getOpacity() {
		return PixelFormat.TRANSLUCENT;
	}

}
