package com.sollaza.flighttrack.utils;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.util.DisplayMetrics;

import com.larvalabs.svgandroid.SVG;
import com.larvalabs.svgandroid.SVGBuilder;
import com.sollaza.flighttrack.R;
import com.sollaza.flighttrack.app.SVGDrawable;

import java.util.HashMap;

public class SVGCache {
	/**
	 * Caches SVG images so that they can be reused.
	 */

	private static SVG mPortrait = null;
	private static SVG mLandscape = null;

	/**
	 * Keyed by pixel size, for example "480x800". Each orientation gets its own entry, and every
	 * caller shares the cached bitmap.
	 */
	private static HashMap<String, Bitmap> mRendered = new HashMap<String, Bitmap>();

	/**
	 * Returns a properly scaled bitmap of the background image, given the resources of the current display.
	 * See getBackground() for more details.
	 */
	public static BitmapDrawable getRenderedBackground(Resources r) {
		SVGDrawable svg = getBackground(r);
		DisplayMetrics metrics = r.getDisplayMetrics();
		String key = metrics.widthPixels + "x" + metrics.heightPixels;

		Bitmap bmp = null;
		if (mRendered.containsKey(key)) {
			bmp = mRendered.get(key);
		}
		// A recycled bitmap cannot be drawn, so it is re-rendered and replaces the cached one.
		if (bmp == null || bmp.isRecycled()) {
			bmp = Bitmap.createBitmap(metrics.widthPixels, metrics.heightPixels, Bitmap.Config.ARGB_8888);
			Canvas bmpCanvas = new Canvas(bmp);
			svg.setBounds(0, 0, metrics.widthPixels, metrics.heightPixels);
			svg.draw(bmpCanvas);
			mRendered.put(key, bmp);
		}

		// Each call returns a new drawable, but the bitmap is shared, so recycling it affects
		// every holder.
		return new BitmapDrawable(bmp);
	}

	/**
	 * Based on the current resources, will return the appropriate background image
	 * (portrait when the display is taller than it is wide, landscape otherwise).
	 * 
	 * @param r
	 *            Note this is the resources of the current display
	 */
	public static SVGDrawable getBackground(Resources r) {
		DisplayMetrics metrics = r.getDisplayMetrics();
		// A square display counts as landscape.
		if (metrics.heightPixels > metrics.widthPixels) {
			return getPortraitBackground(r);
		}
		else {
			return getLandscapeBackground(r);
		}
	}

	public static SVGDrawable getPortraitBackground(Resources r) {
		// Parsed once and reused until cleanup(). Each call wraps the shared SVG in a new
		// SVGDrawable.
		if (mPortrait == null) {
			mPortrait = new SVGBuilder().readFromResource(r, R.raw.background).build();
		}
		return new SVGDrawable(mPortrait);
	}

	public static SVGDrawable getLandscapeBackground(Resources r) {
		if (mLandscape == null) {
			mLandscape = new SVGBuilder().readFromResource(r, R.raw.background_landscape).build();
		}
		return new SVGDrawable(mLandscape);
	}

	/**
	 * Attempts to free up all memory used by the SVGCache. Should not be called unless you want to destroy all the
	 * resources cached by the SVGCache.
	 */
	public static void cleanup() {
		// Clean up all cached rendered bitmaps
		for (Bitmap bmp : mRendered.values()) {
			if (bmp != null) {
				// Drawables already returned by getRenderedBackground become unusable after this.
				bmp.recycle();
			}
		}
		mRendered.clear();

		// Clean up svgs
		mPortrait = null;
		mLandscape = null;
	}
}
