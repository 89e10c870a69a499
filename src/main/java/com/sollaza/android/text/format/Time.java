package com.sollaza.android.text.format;

/**
 * The platform Time with value equality: two Times are equal when their year, month, day of
 * the month, hour, minute and second are (the time zone and the other fields are not
 * compared). Callers loop until a moving Time equals an end Time, so equals must compare
 * values.
 */
public class Time extends android.text.format.Time {

	/**
	 * A Time in the default time zone, set to the epoch.
	 */
	public Time() {
		super();
	}

	/**
	 * A Time in the default time zone, set to millis.
	 */
	public Time(long millis) {
		super();
		set(millis);
	}

	/**
	 * A copy of other, time zone included.
	 */
	public Time(android.text.format.Time other) {
		super(other);
	}

	@Override
	public boolean equals(Object o) {
		if (this == o) {
			return true;
		}
		if (!(o instanceof android.text.format.Time)) {
			return false;
		}
		android.text.format.Time other = (android.text.format.Time) o;
		return year == other.year && month == other.month && monthDay == other.monthDay && hour == other.hour
				&& minute == other.minute && second == other.second;
	}

	@Override
	public int hashCode() {
		int result = year;
		result = 31 * result + month;
		result = 31 * result + monthDay;
		result = 31 * result + hour;
		result = 31 * result + minute;
		result = 31 * result + second;
		return result;
	}
}
