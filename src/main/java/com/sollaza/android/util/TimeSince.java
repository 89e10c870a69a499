package com.sollaza.android.util;

import android.content.Context;
import android.text.format.DateUtils;

import com.sollaza.android.R;

/**
 * Relative wording of a time, such as "5 minutes ago" or "in 2 hours".
 */
public class TimeSince {

	/**
	 * @param millis a time in milliseconds since the epoch
	 * @return how long ago (or how far ahead) millis is from now; within a minute either way, the
	 *         "less than a minute" wording.
	 */
	public static String getTimeSince(Context context, long millis) {
		long now = System.currentTimeMillis();
		long diff = now - millis;
		if (Math.abs(diff) < DateUtils.MINUTE_IN_MILLIS) {
			return context.getString(diff >= 0 ? R.string.less_than_a_minute_past : R.string.less_than_a_minute_future);
		}
		return DateUtils.getRelativeTimeSpanString(millis, now, DateUtils.MINUTE_IN_MILLIS).toString();
	}
}
