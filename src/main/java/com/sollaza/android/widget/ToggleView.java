/*
 * Draws a checkbox as a sliding switch that the user toggles by tapping or dragging the knob. Each
 * frame is composed offscreen: the background slides with the knob, the mask's opaque pixels are
 * cut out of it, then a fixed foreground and the moving knob are laid on top before the bitmap is
 * copied to the screen. mPositionX, the knob's horizontal centre, is the state that touch
 * handling, the check-state setters and the timed animation all write through setPositionX, which
 * clamps it and ends any animation at either edge. onSizeChanged and onLayout must run before the
 * first onDraw, because they create the bitmaps and bounds that drawing and hit-testing read.
 */
package com.sollaza.android.widget;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.Xfermode;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.animation.DecelerateInterpolator;
import android.widget.CheckBox;

import com.sollaza.android.Log;
import com.sollaza.android.R;

public class ToggleView extends CheckBox {
	//----------------------------------
	// CONSTANTS
	//----------------------------------

	private static final long ANIMATION_TIME = 150;

	// Pixels we need to travel before we consider this a drag and not a click
	private static final int TOUCH_MOVE_THRESHOLD = 5;

	// Transfer mode used to cut the mask out of the drawn background
	private static final Xfermode XFERMODE = new PorterDuffXfermode(PorterDuff.Mode.DST_OUT);

	//----------------------------------
	// MEMBER VARIABLES
	//----------------------------------

	// View dimensions
	private int mWidth;
	private int mHeight;

	// Resource
	private Drawable mBackgroundDrawable;
	private Drawable mMaskDrawable;
	private Drawable mButtonDrawable;
	private Drawable mForegroundDrawable;

	// Bounds / Positions
	private float mPositionX;
	/**
	 * Both half widths come from integer division of intrinsic widths, so a 41-pixel knob gives
	 * 20.
	 */
	private float mBackgroundHalfWidth;
	private float mButtonHalfWidth;
	private float mButtonTop;
	private float mBackgroundTop;
	private Rect mBackgroundBounds;
	private Rect mButtonBounds;
	private Rect mForegroundBounds;
	private Rect mMaskBounds;

	// Animation
	private float mAnimationStartX;
	private float mAnimationDistance;
	private long mAnimationStartTime;
	private DecelerateInterpolator mAnimationInterpolator;

	// Private
	private Bitmap mBitmap;
	/**
	 * Draws into mBitmap, so the DST_OUT mask only erases layers of this view and not whatever
	 * lies beneath it on screen.
	 */
	private Canvas mCanvas;
	private Paint mPaint;
	private Bitmap mMaskBitmap;

	private float mTouchX;
	private float mTouchDownX;

	private boolean mIsTouchDown;
	private boolean mIsAnimating;
	private boolean mIsButtonGrabbed;
	/**
	 * Once set, this stays true until the finger lifts, so dragging back near the start point
	 * still counts as a drag.
	 */
	private boolean mIsThresholdBroken;
	private boolean mTouchEnabled = true;

	//----------------------------------
	// CONSTRUCTORS
	//----------------------------------

	public ToggleView(Context context) {
		this(context, null);

	}

	public ToggleView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public ToggleView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);

		// Clearing the inherited background and button drawables leaves the whole look to onDraw.
		setBackgroundDrawable(null);
		setButtonDrawable(null);

		setFocusable(true);
		setClickable(true);

		mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		mPaint.setXfermode(XFERMODE);

		mTouchEnabled = isEnabled();

		mAnimationInterpolator = new DecelerateInterpolator(1f);

		loadAttributes(context, attrs);
	}

	//-----------------------------------
	// DRAWING METHODS
	//-----------------------------------

	@Override
	public void onDraw(Canvas canvas) {
		if (mIsAnimating) {
			updateAnimation();
		}

		int[] states = getDrawableState();

		if (mBackgroundDrawable != null) {
			int tx = (int) (mPositionX - mBackgroundHalfWidth);
			mBackgroundDrawable.setBounds(offset(mBackgroundBounds, tx, (int) mBackgroundTop));
			mBackgroundDrawable.setState(states);
			mBackgroundDrawable.draw(mCanvas);
		}

		if (mMaskDrawable != null) {
			// DST_OUT keeps the destination only where the mask is transparent, so the mask's
			// opaque pixels punch holes in the background drawn just before.
			mCanvas.drawBitmap(mMaskBitmap, 0, 0, mPaint);
		}

		if (mForegroundDrawable != null) {
			mForegroundDrawable.setBounds(mForegroundBounds);
			mForegroundDrawable.setState(states);
			mForegroundDrawable.draw(mCanvas);
		}

		if (mButtonDrawable != null) {
			int tx = (int) (mPositionX - mButtonHalfWidth);
			mButtonDrawable.setBounds(offset(mButtonBounds, tx, (int) mButtonTop));
			mButtonDrawable.setState(states);
			mButtonDrawable.draw(mCanvas);
		}

		canvas.drawBitmap(mBitmap, 0, 0, null);

		// Requesting another draw while animating keeps frames coming until setPositionX reaches
		// an edge and clears mIsAnimating.
		if (mIsAnimating) {
			invalidate();
		}
	}

	@Override
	protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
		// All four drawables are dereferenced here, so the styled attributes must supply each one,
		// and the mask's intrinsic width and height must be positive for Bitmap.createBitmap.
		mBackgroundDrawable.setBounds(left, top, right, bottom);
		mMaskDrawable.setBounds(left, top, right, bottom);
		mForegroundDrawable.setBounds(left, top, right, bottom);
		mButtonDrawable.setBounds(getIntrinsicBounds(mButtonDrawable));

		mBackgroundBounds = getIntrinsicBounds(mBackgroundDrawable);
		mButtonBounds = getIntrinsicBounds(mButtonDrawable);
		mForegroundBounds = getIntrinsicBounds(mForegroundDrawable);
		mMaskBounds = getIntrinsicBounds(mMaskDrawable);

		mBackgroundHalfWidth = mBackgroundBounds.width() / 2;
		mButtonHalfWidth = mButtonBounds.width() / 2;

		// Create cutout bitmap
		mMaskBitmap = Bitmap.createBitmap(mMaskBounds.width(), mMaskBounds.height(), Bitmap.Config.ARGB_8888);
		Canvas maskCanvas = new Canvas(mMaskBitmap);
		mMaskDrawable.setBounds(mMaskBounds);
		mMaskDrawable.draw(maskCanvas);

		setToCheckedState();

		super.onLayout(changed, left, top, right, bottom);
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		mWidth = w;
		mHeight = h;
		mBitmap = Bitmap.createBitmap(mWidth, mHeight, Bitmap.Config.ARGB_8888);
		mCanvas = new Canvas(mBitmap);
		setToCheckedState();
		super.onSizeChanged(w, h, oldw, oldh);
	}

	//----------------------------------
	// EVENT HANDLER METHODS
	//----------------------------------

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		if (isEnabled() && mTouchEnabled) {
			mTouchX = ev.getX();

			if (ev.getAction() == MotionEvent.ACTION_DOWN) {
				mTouchDownX = mTouchX;
				mIsTouchDown = true;

				// While animating, the grab test is skipped, so mIsButtonGrabbed keeps its last
				// value.
				if (!mIsAnimating) {
					int tx = (int) (mPositionX - mButtonHalfWidth);
					Rect buttonTestBounds = offset(mButtonBounds, tx, (int) mButtonTop);
					buttonTestBounds.left -= TOUCH_MOVE_THRESHOLD;
					buttonTestBounds.right += TOUCH_MOVE_THRESHOLD;
					buttonTestBounds.top -= TOUCH_MOVE_THRESHOLD;
					buttonTestBounds.bottom += TOUCH_MOVE_THRESHOLD;
					// The rectangle is the knob widened by 5 pixels on each side, but the y tested
					// is fixed at mButtonTop plus mButtonHalfWidth rather than taken from the
					// event, so only the touch's x varies the result.
					mIsButtonGrabbed = buttonTestBounds.contains((int) mTouchX, (int) (mButtonTop + mButtonHalfWidth));
					Log.t("Button grabbed: %s", mIsButtonGrabbed ? "TRUE" : "FALSE");
					Log.t("x: %s - test rect: %s", mTouchX, buttonTestBounds.toShortString());
				}
			}
			else if (ev.getAction() == MotionEvent.ACTION_UP) {
				if (mIsTouchDown) {
					if (!mIsThresholdBroken) {
						setChecked(!isChecked(), true);
					}
					else {
						// After a drag the release side decides: with mWidth 100, releasing at x
						// 62 checks the box and releasing at 40 unchecks it.
						setChecked(mTouchX > mWidth / 2, true);
					}

					mIsButtonGrabbed = false;
					mIsThresholdBroken = false;
				}
			}
			else if (ev.getAction() == MotionEvent.ACTION_CANCEL) {
				if (mIsTouchDown) {
					// A cancelled gesture returns the button to the current checked side.
					mIsTouchDown = false;
					mIsButtonGrabbed = false;
					mIsThresholdBroken = false;
					animateToCheckedState();
				}
			}

			// UP clears mIsButtonGrabbed above, so the release event does not move the knob and
			// the animation it just started keeps control.
			if (mIsButtonGrabbed) {
				if (!mIsThresholdBroken) {
					mIsThresholdBroken = Math.abs(mTouchX - mTouchDownX) > TOUCH_MOVE_THRESHOLD;
				}

				setPositionX(mTouchX);
				invalidate();
			}
		}
		else {
			mIsTouchDown = false;
		}

		// Returning true consumes every event, even when disabled, so the rest of each gesture
		// keeps arriving here.
		return true;
	}

	@Override
	public void setChecked(boolean checked) {
		// The public setter never animates; only touch gestures take the animated path.
		setChecked(checked, false);
	}

	//----------------------------------
	// PRIVATE METHODS
	//----------------------------------

	private void animateToCheckedState() {
		mIsAnimating = true;
		mAnimationStartX = mPositionX;
		// The target is the outer edge, 0 or mWidth, which lies beyond the clamped range. With
		// mWidth 100 and half width 20, moving from 20 to checked gives a distance of 80; on the
		// decelerate curve 1-(1-t)^2 the knob hits the clamp at 80 when t is 0.5, about 75 ms in,
		// and setPositionX ends the animation.
		mAnimationDistance = (isChecked() ? mWidth : 0) - mPositionX;

		mAnimationStartTime = System.currentTimeMillis();

		invalidate();
	}

	private void updateAnimation() {
		final long deltaTime = System.currentTimeMillis() - mAnimationStartTime;
		final float interp = deltaTime / (float) ANIMATION_TIME;

		mPositionX = mAnimationStartX + mAnimationDistance * mAnimationInterpolator.getInterpolation(interp);
		setPositionX(mPositionX);
	}

	private void setToCheckedState() {
		setPositionX(isChecked() ? mWidth : 0);
		invalidate();
	}

	private void loadAttributes(Context context, AttributeSet attr) {
		Resources res = context.getResources();
		TypedArray array = context.obtainStyledAttributes(attr, R.styleable.ToggleView);
		// Styleable indices: 0 background, 1 button, 2 foreground, 3 mask
		int maskRes = array.getResourceId(3, 0);

		// onLayout replaces this bitmap with one rendered from mMaskDrawable at its intrinsic
		// size.
		mMaskBitmap = BitmapFactory.decodeResource(res, maskRes);

		mBackgroundDrawable = array.getDrawable(0);
		mButtonDrawable = array.getDrawable(1);
		mForegroundDrawable = array.getDrawable(2);
		mMaskDrawable = array.getDrawable(3);
		array.recycle();
	}

	//----------------------------------
	// SETTERS & GETTERS
	//----------------------------------

	private void setPositionX(float posX) {
		// Keeps the knob centre within mButtonHalfWidth and mWidth minus mButtonHalfWidth: with
		// mWidth 100 and half width 20, 10 becomes 20, 95 becomes 80 and 50 stays 50. Reaching
		// either edge ends any running animation.
		if (posX <= mButtonHalfWidth) {
			mPositionX = mButtonHalfWidth;
			mTouchEnabled = true;
			mIsAnimating = false;
		}
		else if (posX >= mWidth - mButtonHalfWidth) {
			mPositionX = mWidth - mButtonHalfWidth;
			mTouchEnabled = true;
			mIsAnimating = false;
		}
		else {
			mPositionX = posX;
		}
	}

	private void setChecked(boolean isChecked, boolean animated) {
		// The checked state is stored first because both paths read isChecked() to pick the target
		// edge.
		super.setChecked(isChecked);
		if (animated) {
			animateToCheckedState();
		}
		else {
			setToCheckedState();
		}
	}

	//----------------------------------
	// CONVENIENCE METHODS
	//----------------------------------

	private Rect offset(Rect familyRect, int dx, int dy) {
		// Works on a copy so the stored bounds stay anchored at the origin for the next frame.
		Rect tempBounds = new Rect(familyRect);
		tempBounds.left += dx;
		tempBounds.right += dx;
		tempBounds.top += dy;
		tempBounds.bottom += dy;
		return tempBounds;
	}

	private Rect getIntrinsicBounds(Drawable drawable) {
		// Bounds sit at the origin with the drawable's intrinsic size; onDraw and onTouchEvent
		// shift copies of them into place.
		return new Rect(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
	}
}
