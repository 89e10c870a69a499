/*
 * Shows a plane image whose alpha pulses from 0 to 1 and back, one second each way, repeating
 * until hideGlowingPlane hides the view and ends the animator. The image view sits in a
 * LinearLayout added to the frame with wrap_content size and no gravity. The image stays empty
 * until setupPlane supplies a rotated copy of the plane bitmap.
 */
package com.sollaza.flighttrack.widget;

import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.sollaza.flighttrack.R;

public class GlowingPlaneView extends FrameLayout {

	private Bitmap mGlowingBitmap;
	private ImageView mGlowingPlaneImageView;
	private LinearLayout layout;

	private ObjectAnimator mObjectAnimator;

	public GlowingPlaneView(Context context) {
		super(context);

		layout = new LinearLayout(context);
		layout.setVisibility(View.VISIBLE);
		mGlowingPlaneImageView = new ImageView(context);
		layout.addView(mGlowingPlaneImageView);

		mGlowingBitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable.map_plane_selected);

		mObjectAnimator = ObjectAnimator.ofFloat(mGlowingPlaneImageView, "alpha", 0, 1);
		mObjectAnimator.setDuration(1000);
		mObjectAnimator.setRepeatCount(ValueAnimator.INFINITE);
		mObjectAnimator.setRepeatMode(ValueAnimator.REVERSE);

		FrameLayout.LayoutParams params = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		params.gravity = 0;
		addView(layout, params);
	}

	public void startAnimation() {
		// Start the animation
		mObjectAnimator.start();
	}

	public void setupPlane(int degrees) {
		Matrix m = new Matrix();
		// Each call rotates the originally decoded bitmap, not the previous result, so angles do
		// not add up. Filtering smooths the rotated edges, and the output is larger than the
		// source for angles that are not multiples of 90.
		m.postRotate(degrees);
		Bitmap rotGlowingBitmap = Bitmap.createBitmap(mGlowingBitmap, 0, 0, mGlowingBitmap.getWidth(),
				mGlowingBitmap.getHeight(), m, true);
		mGlowingPlaneImageView.setImageBitmap(rotGlowingBitmap);
	}

	public void hideGlowingPlane() {
		setVisibility(View.INVISIBLE);
		// Ending stops the infinite repeat; startAnimation can restart it, but it does not make
		// the view visible again.
		mObjectAnimator.end();
	}
}
