package com.sollaza.android.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.DrawFilter;
import android.graphics.Paint;
import android.graphics.PaintFlagsDrawFilter;
import android.graphics.Rect;
import android.graphics.Region;
import android.util.AttributeSet;
import android.util.FloatMath;
import android.widget.ImageView;

import com.sollaza.android.R;

/**
 * Image view that can be rotated in X-Y plane around the center.
 * 
 * The rotation angle (in degrees) is read from the TiltedView styleable
 * attributes or set with the setRotation method call.
 */
public class TiltedImageView extends ImageView {

	//----------------------------------
	// MEMBER VARIABLES
	//----------------------------------

	private float mRotation;

	//----------------------------------
	// CONSTRUCTORS
	//----------------------------------

	public TiltedImageView(Context context, AttributeSet attrs) {
		super(context, attrs);

		TypedArray array = context.obtainStyledAttributes(attrs, R.styleable.TiltedView);
		// Index 0 of the TiltedView styleable, in degrees; 0 means no tilt.
		mRotation = array.getFloat(0, 0);
		array.recycle();
	}

	//----------------------------------
	// ANIMATION METHODS
	//----------------------------------

	@Override
	public void draw(Canvas canvas) {
		canvas.save();
		DrawFilter oldFilter = canvas.getDrawFilter();
		// Turn on anti-aliasing and bitmap filtering so the rotated edges are smoothed.
		canvas.setDrawFilter(new PaintFlagsDrawFilter(0, Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG));
		// The diagonal bounds the image at any angle. For example, a 30x40 view gives 50.
		float diagonal = FloatMath.sqrt(getWidth() * getWidth() + getHeight() * getHeight());

		// Grow the clip so the rotated image is not cut off
		Rect rect = canvas.getClipBounds();
		// Half the shortfall goes on each side. With a clip height of 40 and a diagonal of 50, the
		// clip grows by 5 above and 5 below.
		int delta = (int) FloatMath.ceil((diagonal - rect.height()) / 2);
		rect.bottom += delta;
		rect.top -= delta;

		delta = (int) FloatMath.ceil((diagonal - rect.width()) / 2);
		rect.left -= delta;
		rect.right += delta;

		// UNION widens the clip instead of intersecting it with the current one.
		canvas.clipRect(rect, Region.Op.UNION);
		canvas.rotate(mRotation, getWidth() / 2, getHeight() / 2);
		super.draw(canvas);
		canvas.restore();
		// The earlier draw filter is put back so later drawing on this canvas is unaffected.
		canvas.setDrawFilter(oldFilter);
	}

	@Override
	public void setRotation(float angle) {
		// This overrides View.setRotation. The angle is kept here and applied in draw.
		mRotation = angle;
		this.invalidate();
	}

	@Override
	public float getRotation() {
		return mRotation;
	}

}
