package com.sollaza.flighttrack.maps;

import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.text.TextPaint;

import java.lang.reflect.Field;
import java.util.HashMap;

/**
 * Draws one line of bold white text over a black copy raised by one pixel, sized so a capital X
 * fills a given pixel height.
 */
public class TextDrawable extends Drawable {

	private String mText;

	private TextPaint mShadowPaint;
	private TextPaint mPaint;

	private static HashMap<Integer, Float> sTextSizes = new HashMap<Integer, Float>();

	public TextDrawable(String text, Resources res, int heightPx) {
		mText = text;

		// Shadowed text paint
		mShadowPaint = new TextPaint();
		try {
			// Sets the paint's public density field by reflection when it exists; any failure
			// leaves the paint at its default density.
			Field density = TextPaint.class.getField("density");
			density.setFloat(mShadowPaint, res.getDisplayMetrics().density);
		}
		catch (Exception e) {
			// Ignored: the density field may not be available
		}
		mShadowPaint.setColor(Color.BLACK);
		mShadowPaint.setTypeface(Typeface.DEFAULT_BOLD);
		mShadowPaint.setAntiAlias(true);
		mShadowPaint.setTextSize(getTextSizeForHeight("X", mShadowPaint, heightPx));

		// White foreground paint
		mPaint = new TextPaint();
		// Copies the size, typeface and antialiasing so both layers match exactly.
		mPaint.set(mShadowPaint);
		mPaint.setColor(Color.WHITE);
	}

	@Override
	public void draw(Canvas canvas) {
		// The shadow goes one pixel above, and the white layer is drawn second so it covers all
		// but that edge. The baseline sits on the bottom bound, so descenders fall below it.
		canvas.drawText(mText, getBounds().left, getBounds().bottom - 1, mShadowPaint);
		canvas.drawText(mText, getBounds().left, getBounds().bottom, mPaint);
	}

	@Override
	public int getOpacity() {
		return PixelFormat.TRANSLUCENT;
	}

	@Override
	public void setAlpha(int alpha) {
		// Do nothing.
	}

	@Override
	public void setColorFilter(ColorFilter cf) {
		// Do also nothing.
	}

	@Override
	public int getIntrinsicHeight() {
		Rect r = new Rect();
		mPaint.getTextBounds(mText, 0, mText.length(), r);
		// The +1 is the same height measure used to pick the text size.
		return (r.bottom - r.top + 1);
	}

	@Override
	public int getIntrinsicWidth() {
		return getStringWidth(mText);
	}

	/**
	 * Calculates the height of this text but only looking at the 
	 * amount of the height above the line
	 */
	public int getHeightWithoutDescent() {
		Rect r = new Rect();
		mPaint.getTextBounds(mText, 0, mText.length(), r);
		// r.top is negative, measured from the baseline: a top of -12 gives 13.
		return (-r.top + 1);
	}

	/**
	 * Returns the rendered width of a string using the same style as 
	 * this TextDrawable
	 */
	public int getStringWidth(String str) {
		Rect r = new Rect();
		mPaint.getTextBounds(str, 0, str.length(), r);

		// r.right counts from the drawing origin, so it includes any left bearing.
		return r.right;
	}

	/**
	 * Finds the smallest text size, stepping by 0.5 from 8 up to 100, at which
	 * source is at least heightPx pixels tall. Found sizes are cached per height;
	 * if no size fits, heightPx itself is returned.
	 */
	private static float getTextSizeForHeight(String source, TextPaint textPaint, int heightPx) {
		float textSize = 0f;

		if (sTextSizes.get(heightPx) == null) {
			TextPaint paint = null;

			if (textPaint == null) {
				paint = new TextPaint();
			}
			else {
				paint = new TextPaint();
				paint.set(textPaint);
			}

			Rect bounds = new Rect();

			textSize = 8f;
			while (textSize < 100f) {
				paint.setTextSize(textSize);
				paint.getTextBounds(source, 0, source.length(), bounds);
				// Sizes tried are 8, 8.5, ... 99.5, which is 184 steps at most.
				if (((bounds.bottom - bounds.top) + 1) >= heightPx) {
					sTextSizes.put(heightPx, textSize);
					return textSize;
				}
				textSize += 0.5;
			}

			// This fallback value is not cached, so later calls measure again.
			textSize = heightPx;
		}
		else {
			textSize = sTextSizes.get(heightPx);
		}

		return textSize;
	}
}
