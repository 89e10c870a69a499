/*
 * Checks the wording TimeSince gives for times just before, just after and several minutes before
 * the current clock, using the Robolectric application for its strings.
 */
package com.sollaza.android.util;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.text.format.DateUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class TimeSinceTest {

	@Test
	public void wordsTimeRelativeToNow() {
		Context context = RuntimeEnvironment.getApplication();
		long now = System.currentTimeMillis();

		assertEquals("less than a minute ago", TimeSince.getTimeSince(context, now - 30 * DateUtils.SECOND_IN_MILLIS));
		assertEquals("in less than a minute", TimeSince.getTimeSince(context, now + 30 * DateUtils.SECOND_IN_MILLIS));
		// Five minutes and ten seconds back is expected to read as 5 minutes, so the extra seconds
		// are dropped.
		assertEquals("5 minutes ago",
				TimeSince.getTimeSince(context, now - 5 * DateUtils.MINUTE_IN_MILLIS - 10 * DateUtils.SECOND_IN_MILLIS));
	}
}
