package com.sollaza.android.widget;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class CalendarDatePickerTest {

	/**
	 * A reversed range is put in order before the maximum range is applied, so it keeps its
	 * earlier day and never grows past the maximum.
	 */
	@Test
	public void reversedRangeIsOrderedThenClampedToMaxRange() {
		CalendarDatePicker picker = new CalendarDatePicker(RuntimeEnvironment.getApplication());
		picker.setSelectionMode(CalendarDatePicker.SelectionMode.RANGE);
		picker.setMaxRange(7);
		picker.updateStartDate(2012, 5, 10);
		picker.updateEndDate(2012, 5, 1);
		picker.updateStateCache();
		assertEquals(1, picker.getStartTime().monthDay);
		assertEquals(7, picker.getEndTime().monthDay);
	}
}
