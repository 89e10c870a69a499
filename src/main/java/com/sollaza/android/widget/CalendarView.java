package com.sollaza.android.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.KeyEvent;

import java.util.Calendar;

/**
 * The platform CalendarView that also tells when the user confirms a day: by tapping it, or by
 * pressing the D-pad centre or Enter.
 */
public class CalendarView extends android.widget.CalendarView {

	public interface OnDateSelectedListener {
		/**
		 * @param month zero-based, as in Calendar
		 */
		public void onDateSelected(android.widget.CalendarView view, int year, int month, int dayOfMonth);
	}

	private OnDateChangeListener mOnDateChangeListener;

	private OnDateSelectedListener mOnDateSelectedListener;

	public CalendarView(Context context) {
		super(context);
		init();
	}

	public CalendarView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	public CalendarView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init();
	}

	/**
	 * The platform reports a day change only when the user taps a day, so each change is also a
	 * selection.
	 */
	private void init() {
		super.setOnDateChangeListener(new OnDateChangeListener() {
			@Override
			public void onSelectedDayChange(android.widget.CalendarView view, int year, int month, int dayOfMonth) {
				if (mOnDateChangeListener != null) {
					mOnDateChangeListener.onSelectedDayChange(view, year, month, dayOfMonth);
				}
				fireDateSelected(year, month, dayOfMonth);
			}
		});
	}

	@Override
	public void setOnDateChangeListener(OnDateChangeListener listener) {
		mOnDateChangeListener = listener;
	}

	public void setOnDateSelectedListener(OnDateSelectedListener listener) {
		mOnDateSelectedListener = listener;
	}

	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		boolean handled = super.dispatchKeyEvent(event);
		int keyCode = event.getKeyCode();
		if (event.getAction() == KeyEvent.ACTION_UP
				&& (keyCode == KeyEvent.KEYCODE_DPAD_CENTER || keyCode == KeyEvent.KEYCODE_ENTER)) {
			Calendar date = Calendar.getInstance();
			date.setTimeInMillis(getDate());
			fireDateSelected(date.get(Calendar.YEAR), date.get(Calendar.MONTH), date.get(Calendar.DAY_OF_MONTH));
			return true;
		}
		return handled;
	}

	private void fireDateSelected(int year, int month, int dayOfMonth) {
		if (mOnDateSelectedListener != null) {
			mOnDateSelectedListener.onDateSelected(this, year, month, dayOfMonth);
		}
	}
}
