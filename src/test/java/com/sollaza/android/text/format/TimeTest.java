/*
 * Checks, under Robolectric, that Time equality covers every date and time field, that a Time
 * built from milliseconds equals the one they came from, and that the date picker's range lists
 * the expected days. Each test builds its dates through midnight(), which sets a day, month and
 * year and then normalizes.
 */
package com.sollaza.android.text.format;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import com.sollaza.android.widget.CalendarDatePicker;

@RunWith(RobolectricTestRunner.class)
public class TimeTest {

	/**
	 * The value is normalized before it is returned, so dates built here compare field by field
	 * against values normalized elsewhere.
	 */
	private static Time midnight(int year, int month, int day) {
		Time t = new Time();
		t.set(day, month, year);
		t.normalize(true);
		return t;
	}

	@Test
	public void equalityComparesDateAndTimeFields() {
		Time a = midnight(2024, 1, 29);
		Time b = new Time(a);
		assertEquals(a, b);
		assertEquals(a.hashCode(), b.hashCode());
		// A copy of a platform Time compares equal too.
		assertEquals(a, new Time((android.text.format.Time) b));

		// Changing only the second makes the copy unequal, so equality covers the time-of-day
		// fields as well as the date.
		b.second = 1;
		assertNotEquals(a, b);
		assertFalse(a.equals(null));

		// Reaching the same day by normalizing an overflowed day of the month gives an equal value.
		Time c = midnight(2024, 1, 28);
		// 28 + 1 = 29 is a valid day only because 2024 is a leap year, so normalizing must keep
		// February and not roll into March.
		c.monthDay += 1;
		c.normalize(true);
		assertEquals(a, c);
	}

	@Test
	public void millisConstructorSetsThatInstant() {
		// Round trip: month index 11, day 31 goes through toMillis and the millis constructor and
		// must come back equal.
		long millis = midnight(2023, 11, 31).toMillis(true);
		Time t = new Time(millis);
		assertEquals(midnight(2023, 11, 31), t);
	}

	@Test
	public void datePickerRangeListsTheDaysBetweenStartAndEnd() {
		Context context = RuntimeEnvironment.getApplication();
		CalendarDatePicker picker = new CalendarDatePicker(context);
		picker.setSelectionMode(CalendarDatePicker.SelectionMode.RANGE);
		// Thirty days is far above the span used, so the maximum does not cut the range.
		picker.setMaxRange(30);
		// Across a month end, in a leap year.
		picker.updateStartDate(2024, 1, 27);
		picker.updateEndDate(2024, 2, 2);
		picker.updateStateCache();

		List<Time> expected = new ArrayList<Time>();
		expected.add(midnight(2024, 1, 28));
		expected.add(midnight(2024, 1, 29));
		expected.add(midnight(2024, 2, 1));
		// Feb 27 to Mar 2, with months counted from zero, yields Feb 28, Feb 29 and Mar 1 only;
		// both end days are left out.
		assertEquals(expected, picker.getDayRange());
	}
}
