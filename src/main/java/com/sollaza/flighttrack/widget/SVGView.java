/*
 * Shows a vector picture that is scaled to fit the view width, and lets the user pan, fling and
 * pinch-zoom it. Touch input feeds shared offset and zoom fields. Pinch moves are handled
 * directly, and everything else goes to a gesture detector whose scroll and fling callbacks update
 * pending deltas or a scroller. onDraw is the single place where offsets are applied, clamped and
 * used to place the picture, so every input path ends by invalidating the view.
 */
package com.sollaza.flighttrack.widget;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Picture;
import android.graphics.PointF;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.util.FloatMath;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Scroller;

import com.larvalabs.svgandroid.SVG;
import com.larvalabs.svgandroid.SVGBuilder;

import java.io.InputStream;

public class SVGView extends View {

	private Picture mPicture = null;

	private GestureDetector mGestureDetector = null;

	private Scroller mScroller = null;

	/**
	 * A multiplier on top of the fit-to-width scale. It stays at 1 or above except while a pinch
	 * is between its unsnapped and snapped values.
	 */
	private float mZoomLevel = 1;

	private float mCurrX = 0;

	private float mCurrY = 0;

	/**
	 * Offset bounds from the last draw, reused as fling limits. Offsets run from these negative
	 * values up to 0.
	 */
	private float mCurrMinX = 0;

	private float mCurrMinY = 0;

	private RectF mDrawRect = new RectF();

	/**
	 * Pending pan deltas from onScroll, folded into the offset on the next draw.
	 */
	float mMoveX = 0;

	float mMoveY = 0;

	public SVGView(Context context) {
		super(context);
		init(context);
	}

	public SVGView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	public SVGView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(context);
	}

	private void init(Context context) {
		mGestureDetector = new GestureDetector(context, mGestureListener, this.getHandler());
		mGestureDetector.setIsLongpressEnabled(true);
		mScroller = new Scroller(context);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);

		if (mPicture == null) {
			return;
		}

		// Example: a 400x600 view and a 200x500 picture at zoom 1 give scale 2 and a 400x1000
		// drawing. That makes minX 0 and minY -400, so only vertical panning is possible.
		float canvasWidth = getWidth();
		float canvasHeight = getHeight();

		float scaleFactor = canvasWidth / mPicture.getWidth();
		scaleFactor *= mZoomLevel;

		float scaledWidth = mPicture.getWidth() * scaleFactor;
		float scaledHeight = mPicture.getHeight() * scaleFactor;

		float minX = 0;
		float minY = 0;

		if (scaledWidth > canvasWidth) {
			minX = -(scaledWidth - canvasWidth);
		}

		if (scaledHeight > canvasHeight) {
			minY = -(scaledHeight - canvasHeight);
		}

		mCurrMinX = minX;
		mCurrMinY = minY;

		mCurrX += mMoveX;
		mCurrY += mMoveY;
		mMoveY = 0;
		mMoveX = 0;
		mCurrX = Math.max(minX, Math.min(0, mCurrX));
		mCurrY = Math.max(minY, Math.min(0, mCurrY));

		mDrawRect.left = mCurrX;
		mDrawRect.top = mCurrY;
		mDrawRect.right = mCurrX + scaledWidth;
		mDrawRect.bottom = mCurrY + scaledHeight;

		canvas.drawPicture(mPicture, mDrawRect);

		// The scroller position is read after drawing, so a fling frame shows up on the next
		// invalidate, where it is clamped like any other offset.
		if (mScroller.computeScrollOffset()) {
			mCurrX = mScroller.getCurrX();
			mCurrY = mScroller.getCurrY();
			invalidate();
		}

	}

	private GestureDetector.OnGestureListener mGestureListener = new GestureDetector.OnGestureListener() {
		public boolean onDown(MotionEvent e) {
			if (!mScroller.isFinished()) {
				mScroller.forceFinished(true);
			}
			return true;
		}

		public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
			// Bounds are the min offsets and 0, matching the clamp in onDraw.
			mScroller.fling((int) mCurrX, (int) mCurrY, (int) velocityX, (int) velocityY, (int) mCurrMinX, 0,
					(int) mCurrMinY, 0);
			invalidate();
			return true;
		}

		public void onLongPress(MotionEvent e) {
		}

		// distanceX is the previous position minus the current one, so subtracting it moves the
		// picture with the finger.
		public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
			mMoveX -= distanceX;
			mMoveY -= distanceY;
			invalidate();
			return true;
		}

		public void onShowPress(MotionEvent e) {
		}

		public boolean onSingleTapUp(MotionEvent e) {
			return false;
		}
	};

	private float mOrigDistance = 0;

	private boolean mZooming = false;

	private float mOrigZoomLevel = 0;

	private float mOrigX = 0;

	private float mOrigY = 0;

	private PointF mOrigMid = new PointF();

	private PointF mNewMid = new PointF();

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		switch (event.getAction() & MotionEvent.ACTION_MASK) {
		// A pinch starts only if the two fingers are more than 10 px apart, which also keeps the
		// zoom ratio from dividing by a near-zero distance.
		case MotionEvent.ACTION_POINTER_DOWN:
			mOrigDistance = distance(event);
			if (mOrigDistance > 10f) {
				mOrigZoomLevel = mZoomLevel;
				mOrigX = mCurrX;
				mOrigY = mCurrY;
				midPoint(mOrigMid, event);
				mZooming = true;
			}
			break;
		case MotionEvent.ACTION_POINTER_UP:
			mZooming = false;
			break;
		case MotionEvent.ACTION_MOVE:
			if (mZooming) {
				float newDist = distance(event);
				if (newDist > 10f) {
					// Zoom scales with the finger spread relative to where the pinch began.
					mZoomLevel = mOrigZoomLevel * (newDist / mOrigDistance);

					midPoint(mNewMid, event);

					// Scales the content point under the original midpoint by the same ratio and
					// puts it under the new midpoint, so the picture follows both the pinch and
					// any drag of the two fingers.
					mCurrX = -((mOrigMid.x - mOrigX) * (newDist / mOrigDistance) - mNewMid.x);
					mCurrY = -((mOrigMid.y - mOrigY) * (newDist / mOrigDistance) - mNewMid.y);

					// Snap zooming at 1x
					if (mZoomLevel < 1) {
						mZoomLevel = 1;
					}
					invalidate();
					// Pinch moves return early so the gesture detector does not also treat them as
					// a scroll.
					return true;
				}
			}
		}
		mGestureDetector.onTouchEvent(event);
		return true;
	}

	/**
	 * Uses only pointers 0 and 1; any further fingers are ignored.
	 */
	private void midPoint(PointF point, MotionEvent event) {
		float x = event.getX(0) + event.getX(1);
		float y = event.getY(0) + event.getY(1);
		point.set(x / 2, y / 2);
	}

	private float distance(MotionEvent event) {
		float x = event.getX(0) - event.getX(1);
		float y = event.getY(0) - event.getY(1);
		return FloatMath.sqrt(x * x + y * y);
	}

	/**
	 * postInvalidate lets these steps be called from threads other than the UI thread.
	 */
	public void zoomIn() {
		mZoomLevel += 1f;
		postInvalidate();
	}

	public void zoomOut() {
		if (mZoomLevel > 1f) {
			if (mZoomLevel >= 2f) {
				mZoomLevel -= 1f;
			}
			else {
				mZoomLevel = 1f;
			}
			postInvalidate();
		}
	}

	public void setSVG(String svgString) {
		setSVG(new SVGBuilder().readFromString(svgString).build());
	}

	public void setSVG(InputStream svgStream) {
		setSVG(new SVGBuilder().readFromInputStream(svgStream).build());
	}

	public void setSVG(Resources res, int svgResId) {
		setSVG(new SVGBuilder().readFromResource(res, svgResId).build());
	}

	/**
	 * Resets zoom but not the offsets; the clamp in the next onDraw pulls the old offsets into the
	 * new picture's range.
	 */
	public void setSVG(SVG svg) {
		mPicture = svg.getPicture();
		mZoomLevel = 1;
		invalidate();
	}

	public void clearSVG() {
		mPicture = null;
		invalidate();
	}
}
