package com.sollaza.flighttrack.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * ImageView that draws only a left-hand share of its width.
 */
public class ClippingImageView extends ImageView {

	RectF mClipRect = new RectF();

	public ClippingImageView(Context context) {
		super(context);
	}

	public ClippingImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public ClippingImageView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	/**
	 * Clips the view horizontally to a fraction of its width, which allows smooth
	 * sub-pixel clipping when animating.
	 * @param percent fraction of the view's width to keep visible
	 */
	public void setClipPercent(float percent) {
		// Uses the size at call time, so call after layout. Example: width 200, percent 0.25 gives
		// right = 50, so the left 50 px show. Until the first call the rect is empty and nothing
		// is drawn.
		mClipRect.top = 0;
		mClipRect.left = 0;
		mClipRect.bottom = getHeight();
		mClipRect.right = getWidth() * percent;

		invalidate();
	}

	@Override
	public void draw(Canvas canvas) {
		if (mClipRect != null) {
			// Clipping before super.draw cuts the background as well as the image.
			canvas.clipRect(mClipRect);
		}

		super.draw(canvas);
	}

}
