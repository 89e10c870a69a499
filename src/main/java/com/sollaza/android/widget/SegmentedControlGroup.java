/*
 * RadioGroup that, after inflation from XML, styles each RadioButton child as a segment. It gives
 * a left, right or center background by position, hides the radio indicator, centers the text and
 * optionally sets a text color. The background drawables come from XML attributes, with built-in
 * defaults.
 */
package com.sollaza.android.widget;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.TypedArray;
import android.graphics.drawable.BitmapDrawable;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import com.sollaza.android.R;

public class SegmentedControlGroup extends RadioGroup {

	private int mLeftButtonResId;

	private int mRightButtonResId;

	private int mCenterButtonResId;

	private ColorStateList mTextColor;

	public SegmentedControlGroup(Context context, AttributeSet attrs) {
		super(context, attrs);

		TypedArray attributes = context.obtainStyledAttributes(attrs, R.styleable.SegmentedControlGroup);

		// Attributes are read by index; -1 marks an absent drawable so the checks below fall back
		// to the defaults.
		mLeftButtonResId = attributes.getResourceId(0, -1);
		mRightButtonResId = attributes.getResourceId(1, -1);
		mCenterButtonResId = attributes.getResourceId(2, -1);
		mTextColor = attributes.getColorStateList(3);
		attributes.recycle();

		if (mLeftButtonResId < 0) {
			mLeftButtonResId = R.drawable.segmented_left;
		}
		if (mRightButtonResId < 0) {
			mRightButtonResId = R.drawable.segmented_right;
		}
		if (mCenterButtonResId < 0) {
			mCenterButtonResId = R.drawable.segmented_center;
		}
	}

	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();

		// Children exist only once inflation finishes, so styling happens here; children added
		// later are not styled.
		applyChildBackgrounds();
	}

	private void applyChildBackgrounds() {
		final int size = getChildCount();
		for (int i = 0; i < size; i++) {
			final View v = getChildAt(i);
			if (v instanceof RadioButton) {
				// Position counts every child, not just RadioButtons; a single child gets the left
				// drawable.
				if (i == 0) {
					v.setBackgroundResource(mLeftButtonResId);
				}
				else if (i == size - 1) {
					v.setBackgroundResource(mRightButtonResId);
				}
				else {
					v.setBackgroundResource(mCenterButtonResId);
				}

				// An empty drawable hides the default radio indicator
				((RadioButton) v).setButtonDrawable(new BitmapDrawable());
				if (mTextColor != null) {
					((RadioButton) v).setTextColor(mTextColor);
				}
				((RadioButton) v).setGravity(Gravity.CENTER);
			}
		}

	}

}
