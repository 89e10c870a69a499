/*
 * Draws a plane bitmap over a standard progress bar, centred vertically and placed at the leading
 * edge of the filled part of the progress layer.
 */
package com.sollaza.flighttrack.widget;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.ClipDrawable;
import android.graphics.drawable.LayerDrawable;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.widget.ProgressBar;

import com.sollaza.flighttrack.R;

public class FlightProgressBar extends ProgressBar {

	private Bitmap mPlane;

	private Resources mResources;

	public FlightProgressBar(Context context, AttributeSet attrs) {
		super(context, attrs);

		mResources = context.getResources();

		mPlane = BitmapFactory.decodeResource(mResources, R.drawable.ic_progress_plane);
	}

	@Override
	protected synchronized void onDraw(Canvas canvas) {
		super.onDraw(canvas);

		DisplayMetrics dm = mResources.getDisplayMetrics();

		ClipDrawable progressBar = (ClipDrawable) ((LayerDrawable) getProgressDrawable())
				.findDrawableByLayerId(android.R.id.progress);
		Rect bounds = progressBar.getBounds();
		int level = progressBar.getLevel();
		int w = bounds.width();
		// The clip level runs from 0 to 10000, so this keeps level/10000 of the width: for a 400px
		// bar at level 2500, 400 - 7500*400/10000 leaves 100.
		w -= (10000 - level) * w / 10000;

		/* Draw the bitmap of a plane at the end of the progress bar */
		int left = w - mPlane.getWidth() / 2 + Math.round(4f /* dp */* dm.density) + getPaddingLeft();
		int top = (getHeight() - mPlane.getHeight()) / 2;
		canvas.drawBitmap(mPlane, left, top, null);
	}
}
