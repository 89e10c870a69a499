/*
 * Static helpers that parse and format flight date strings, turn a Delay and a Waypoint into
 * localized status text, and answer time-window questions about flights. The status methods first
 * pick a DelayDescription from the delay's type and action, then map it to a string resource, with
 * formatDuration rendering minute counts. The window checks compare a time against now shifted by
 * one of the millisecond cutoff constants. Displayed times pass through
 * getTimeInConfiguredTimeZone, which reads the user's zone preference and picks one of three shift
 * helpers. No state is kept between calls.
 */
package com.sollaza.flightlib.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.preference.PreferenceManager;
import android.text.Html;
import android.text.format.Time;

import com.sollaza.android.Log;
import com.sollaza.flightlib.R;
import com.sollaza.flightlib.data.Delay;
import com.sollaza.flightlib.data.Flight;
import com.sollaza.flightlib.data.Waypoint;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Locale;
import java.util.TimeZone;

public class DateTimeUtils {

	/**
	 * Bit flags for formatDuration, tested with a bitwise AND; with DURATION_DEFAULT, spans of a
	 * day or more are shown as days or weeks.
	 */
	public static final int DURATION_DEFAULT = 0;
	/**
	 * Keeps the output in hours and minutes however long the span is.
	 */
	public static final int DURATION_FORCE_HOURS_MINUTES = 1;

	// 2 days from this cutoff
	public static final int FARE_COMPARE_CUTOFF = 1000 * 60 * 60 * 24 * 2;

	/**
	 * One day in milliseconds, 86,400,000; it is added to a long timestamp, so the sum cannot
	 * overflow an int.
	 */
	private static final int REFRESH_INTERVAL = 1000 * 60 * 60 * 24;

	// TripIt flights that landed more than a day ago are not tracked
	private static final int TRIPIT_CUTOFF = -1000 * 60 * 60 * 24;

	// After 2 days a flight counts as overcooked
	private static final int OVERCOOKED_CUTOFF = -1000 * 60 * 60 * 24 * 2;

	// Cutoff for when flightstats begins approximating flight positions,
	// in milliseconds
	private static final int PLANE_APPROXIMATION_CUTOFF = 1000 * 60 * 10;

	/**
	 * Both patterns are formatted with Locale.US so the digits stay ASCII whatever the device
	 * language is.
	 */
	private static final String FLIGHT_STATS_FORMAT = "yyyy-MM-dd'T'HH:mm";
	/**
	 * Yields the date followed by a literal T with no time part.
	 */
	private static final String FLIGHT_STATS_FORMAT_TRUNCATED = "yyyy-MM-dd'T'";

	private static final String FARE_COMPARE_FORMAT = "yyyyMMdd";

	private static final String FLIGHT_STATS_FLEX_FORMAT = "yyyy/MM/dd";
	
	/**
	 * Reads fields by fixed character positions, so the input needs at least 16 characters laid
	 * out as yyyy-MM-dd?HH:mm; the separators are not checked, anything after the minutes is
	 * ignored, and a shorter string throws StringIndexOutOfBoundsException.
	 */
	public static Calendar parseFlightStatsDateTime(String dateTimeString) {
		String year = dateTimeString.substring(0, 4);
		String month = dateTimeString.substring(5, 7);
		String day = dateTimeString.substring(8, 10);
		String hour = dateTimeString.substring(11, 13);
		String minute = dateTimeString.substring(14, 16);

		int y = Speed.fastParseInt(year, 4);
		int m = Speed.fastParseInt(month, 2) - 1; // Calendar uses 0-indexed
													// months
		int d = Speed.fastParseInt(day, 2);
		int h = Speed.fastParseInt(hour, 2);
		int min = Speed.fastParseInt(minute, 2);
		// The constructor uses the device default time zone and sets seconds and milliseconds to
		// zero.
		Calendar cal = new GregorianCalendar(y, m, d, h, min);

		return cal;
	}

	public static String formatFlightStatsDateTime(Date date) {
		// A new formatter per call keeps SimpleDateFormat, which isn't thread-safe, from being
		// shared. It uses the device zone, and US digits for the server.
		SimpleDateFormat sdf = new SimpleDateFormat(FLIGHT_STATS_FORMAT, Locale.US);// yyyy-MM-dd'T'HH:mm
		return sdf.format(date);
	}
	
	public static String formatFlightStatsDate(Date date) {
		SimpleDateFormat sdf = new SimpleDateFormat(FLIGHT_STATS_FORMAT_TRUNCATED, Locale.US); // yyyy-MM-dd'T'
		return sdf.format(date);
	}

	public static String formatFlightStatsFlexAPIDate(Date date) {
		SimpleDateFormat sdf = new SimpleDateFormat(FLIGHT_STATS_FLEX_FORMAT, Locale.US); // yyyy/MM/dd
		return sdf.format(date);
	}

	/**
	 * Delegates to the same fixed-position parser, so the input needs the same layout.
	 */
	public static Calendar parseFareCompareDateTime(String dateTimeString) {
		return parseFlightStatsDateTime(dateTimeString);
	}
	
	/**
	 * Starts from the current moment, so a string that fails to parse yields now instead of null;
	 * a parsed string yields midnight of that day in the device zone.
	 */
	public static Calendar parseFareCompareDate(String dateString) {
		Calendar cal = new GregorianCalendar();

		try {
			SimpleDateFormat sdf = new SimpleDateFormat(FARE_COMPARE_FORMAT, Locale.US);
			cal.setTime(sdf.parse(dateString));
		}
		catch (ParseException e) {
			Log.e("Could not parse date \"" + dateString + "\" in format " + FARE_COMPARE_FORMAT + ".", e);
		}

		return cal;
	}
	
	public static String formatFareCompareDate(Date date) {
		SimpleDateFormat sdf = new SimpleDateFormat(FARE_COMPARE_FORMAT, Locale.US); // yyyyMMdd
		return sdf.format(date);
	}
	
	/**
	 * Returns the number of minutes that this calendar is delayed from another calendar.
	 * 
	 * Positive means after; negative means before
	 */
	public static int compareDateTimes(Calendar start, Calendar end) {
		// Get the delay, in minutes
		long delayMillis = end.getTimeInMillis() - start.getTimeInMillis();

		// Integer division truncates toward zero, so 90 seconds gives 1 and -90 seconds gives -1.
		return (int) (delayMillis / (1000 * 60));
	}
	
	/**
	 * The sign of mDelay picks on-time, late or early; formatDuration uses the magnitude, so an
	 * early delay of -25 still shows as 25 minutes, always in hours and minutes.
	 */
	public static String formatParentheticalDelayString(Resources r, Delay delay) {
		if (delay.mDelay == 0) {
			return r.getString(R.string.on_time_PARENS);
		}
		else if (delay.mDelay > 0) {
			return r.getString(R.string.late_PARENS_TEMPLATE, formatDuration(r, delay.mDelay));
		}
		else { // if (delay.mDelay < 0)
			return r.getString(R.string.early_PARENS_TEMPLATE, formatDuration(r, delay.mDelay));
		}
	}

	/**
	 * Labels that decide the wording of a status string: past-tense values describe recorded
	 * times, present-tense ones expected times, and UNKNOWN is the starting value when no case
	 * matches.
	 */
	private enum DelayDescription {
		UNKNOWN, LEFT_GATE, LEAVES_GATE, TOOK_OFF, TAKES_OFF, ARRIVED, ARRIVES, LANDED, LANDS, SCHEDULED
	}

	/**
	 * For delay type 0 the time and wording come from a fallback chain; for types 1 to 4 both are
	 * fixed by the type. The chosen time is shifted to the configured zone, formatted, inserted
	 * into a template and parsed as HTML.
	 */
	public static CharSequence formatMostRelevantWaypointDateTimeString(Context context, Waypoint wp) {
		Delay delay = wp.getDelay();
		DelayDescription typeStrId = DelayDescription.UNKNOWN;

		Calendar cal = null;

		// Delay type 0: only scheduled information, so look for the best known time
		if (delay.mDelayType == 0) {
			// An action of 1 selects departure wording; any other value selects arrival wording.
			boolean isDeparture = (delay.mAction == 1);

			// Check estimated times first
			cal = wp.getDateTime(1, 2);
			// The tries run getDateTime(1, 2), getDateTime(2, 2), then getMostAccurateDateTime
			// with 1, 2 and 0; the first non-null result wins, and only the arguments 1 give gate
			// wording.
			if (cal != null) {
				typeStrId = (isDeparture) ? DelayDescription.LEAVES_GATE : DelayDescription.ARRIVES;
			}
			else {
				cal = wp.getDateTime(2, 2);
				if (cal != null) {
					typeStrId = (isDeparture) ? DelayDescription.TAKES_OFF : DelayDescription.LANDS;
				}
				else { // Otherwise fall back to the most accurate known times
					cal = wp.getMostAccurateDateTime(1);
					if (cal != null) {
						typeStrId = (isDeparture) ? DelayDescription.LEAVES_GATE : DelayDescription.ARRIVES;
					}
					else {
						cal = wp.getMostAccurateDateTime(2);
						if (cal != null) {
							typeStrId = (isDeparture) ? DelayDescription.TAKES_OFF : DelayDescription.LANDS;
						}
						else {
							cal = wp.getMostAccurateDateTime(0);
							if (cal != null) {
								typeStrId = (isDeparture) ? DelayDescription.TAKES_OFF : DelayDescription.LANDS;
							}
						}
					}
				}
			}
		}
		else {
			boolean isDeparture = (delay.mAction == 1);

			// Types 1 and 3 use past wording with second argument 4, types 2 and 4 present wording
			// with 3; any other type leaves UNKNOWN and a null time, which renders as the unknown
			// string.
			switch (delay.mDelayType) {
			case 1:
				typeStrId = (isDeparture) ? DelayDescription.LEFT_GATE : DelayDescription.ARRIVED;
				cal = wp.getDateTime(1, 4);
				break;
			case 2:
				typeStrId = (isDeparture) ? DelayDescription.LEAVES_GATE : DelayDescription.ARRIVES;
				cal = wp.getDateTime(1, 3);
				break;
			case 3:
				typeStrId = (isDeparture) ? DelayDescription.TOOK_OFF : DelayDescription.LANDED;
				cal = wp.getDateTime(2, 4);
				break;
			case 4:
				typeStrId = (isDeparture) ? DelayDescription.TAKES_OFF : DelayDescription.LANDS;
				cal = wp.getDateTime(2, 3);
				break;
			}
		}

		// This formatter follows the device's 12- or 24-hour setting.
		DateFormat df = android.text.format.DateFormat.getTimeFormat(context);
		Resources r = context.getResources();

		String formattedString;

		String timeString;
		if (cal != null) {
			// The shift comes first because the formatter prints in the device zone; the shifted
			// Date makes it print the wall clock the user chose.
			timeString = df.format(getTimeInConfiguredTimeZone(context, cal));
		}
		else {
			timeString = r.getString(R.string.unknown);
		}

		switch (typeStrId) {
		case LEFT_GATE:
			formattedString = r.getString(R.string.Left_gate_TEMPLATE, timeString);
			break;
		case LEAVES_GATE:
			formattedString = r.getString(R.string.Leaves_gate_TEMPLATE, timeString);
			break;
		case TOOK_OFF:
			formattedString = r.getString(R.string.Took_off_TEMPLATE, timeString);
			break;
		case TAKES_OFF:
			formattedString = r.getString(R.string.Takes_off_TEMPLATE, timeString);
			break;
		case ARRIVED:
			formattedString = r.getString(R.string.Arrived_TEMPLATE, timeString);
			break;
		case ARRIVES:
			formattedString = r.getString(R.string.Arrives_TEMPLATE, timeString);
			break;
		case LANDED:
			formattedString = r.getString(R.string.Landed_TEMPLATE, timeString);
			break;
		case LANDS:
			formattedString = r.getString(R.string.Lands_TEMPLATE, timeString);
			break;
		case SCHEDULED:
			formattedString = r.getString(R.string.Scheduled_TEMPLATE, timeString);
			break;
		default:
			formattedString = r.getString(R.string.unknown);
			break;
		}

		// The templates are parsed as HTML, so the result is a styled CharSequence rather than
		// plain text.
		return Html.fromHtml(formattedString);
	}

	/**
	 * Type 0 returns the scheduled text whatever the delay is. Otherwise the action and type pick
	 * a description, and the delay's sign picks the on-time, early or late template.
	 */
	public static String formatDelayString(Resources r, Delay delay) {
		if (delay.mDelayType == 0) {
			return r.getString(R.string.scheduled);
		}
		else {
			DelayDescription typeStrId = DelayDescription.UNKNOWN;
			if (delay.mAction == 1) {
				switch (delay.mDelayType) {
				case 1:
					typeStrId = DelayDescription.LEFT_GATE;
					break;
				case 2:
					typeStrId = DelayDescription.LEAVES_GATE;
					break;
				case 3:
					typeStrId = DelayDescription.TOOK_OFF;
					break;
				case 4:
					typeStrId = DelayDescription.TAKES_OFF;
					break;
				}
			}
			else {
				switch (delay.mDelayType) {
				case 1:
					typeStrId = DelayDescription.ARRIVED;
					break;
				case 2:
					typeStrId = DelayDescription.ARRIVES;
					break;
				case 3:
					typeStrId = DelayDescription.LANDED;
					break;
				case 4:
					typeStrId = DelayDescription.LANDS;
					break;
				}
			}

			if (delay.mDelay == 0) {
				switch (typeStrId) {
				case LEFT_GATE:
					return r.getString(R.string.left_gate_on_time);
				case LEAVES_GATE:
					return r.getString(R.string.leaves_gate_on_time);
				case TOOK_OFF:
					return r.getString(R.string.took_off_on_time);
				case TAKES_OFF:
					return r.getString(R.string.takes_off_on_time);
				case ARRIVED:
					return r.getString(R.string.arrived_on_time);
				case ARRIVES:
					return r.getString(R.string.arrives_lower_on_time);
				case LANDED:
					return r.getString(R.string.landed_on_time);
				case LANDS:
					return r.getString(R.string.lands_on_time);
				}
			}
			else {
				String duration = formatDuration(r, delay.mDelay);
				// Negative minutes mean early; the duration string holds only the magnitude.
				boolean isEarly = (delay.mDelay < 0) ? true : false;
				switch (typeStrId) {
				case LEFT_GATE:
					return (isEarly) ? r.getString(R.string.left_gate_early, duration) : r.getString(
							R.string.left_gate_late, duration);
				case LEAVES_GATE:
					return (isEarly) ? r.getString(R.string.leaves_gate_early, duration) : r.getString(
							R.string.leaves_gate_late, duration);
				case TOOK_OFF:
					return (isEarly) ? r.getString(R.string.took_off_early, duration) : r.getString(
							R.string.took_off_late, duration);
				case TAKES_OFF:
					return (isEarly) ? r.getString(R.string.takes_off_early, duration) : r.getString(
							R.string.takes_off_late, duration);
				case ARRIVED:
					return (isEarly) ? r.getString(R.string.arrived_early, duration) : r.getString(
							R.string.arrived_late, duration);
				case ARRIVES:
					return (isEarly) ? r.getString(R.string.arrives_early, duration) : r.getString(
							R.string.arrives_late, duration);
				case LANDED:
					return (isEarly) ? r.getString(R.string.landed_early, duration) : r.getString(
							R.string.landed_late, duration);
				case LANDS:
					return (isEarly) ? r.getString(R.string.lands_early, duration) : r.getString(
							R.string.lands_late, duration);
				}
			}
		}

		// Reached when the delay type is outside 1 to 4, since UNKNOWN matches no case above.
		return "";
	}
	
	/**
	 * Forces hours and minutes, so 3000 minutes gives 50 hours rather than 2 days.
	 */
	public static String formatDuration(Resources r, int minutes) {
		return formatDuration(r, minutes, DURATION_FORCE_HOURS_MINUTES);
	}

	public static String formatDuration(Resources r, int minutes, int flags) {
		return formatDuration(r, minutes, flags, false);
	}

	/**
	 * Negative input is shown by its magnitude. With isCaps, the hour and minute texts use
	 * separate uppercase templates while day and week texts are uppercased in the default locale.
	 */
	public static String formatDuration(Resources r, int minutes, int flags, boolean isCaps) {
		String duration = "";

		// Unless forced to hours and minutes, show long durations in days or weeks
		if ((flags & DURATION_FORCE_HOURS_MINUTES) == 0) {
			// Truncating division means 2879 minutes is still 1 day, and under 1440 minutes falls
			// through to hours and minutes.
			int days = Math.abs(minutes / (60 * 24));
			if (days > 0) {
				if (days < 14) {
					duration = r.getString(R.string.Day_TEMPLATE, days);
					if (isCaps) {
						duration = duration.toUpperCase(Locale.getDefault());
					}
					return duration;
				}
				else {
					// From 14 days on, weeks are truncated too: 20 days gives 2 weeks and 20160
					// minutes gives exactly 2.
					int weeks = days / 7;
					duration = r.getString(R.string.Week_TEMPLATE, weeks);
					if (isCaps) {
						duration = duration.toUpperCase(Locale.getDefault());
					}
					return duration;
				}
			}
		}

		// Taking absolute values after division handles negatives: -90 gives m = 30 and h = 1, so
		// it prints as 1 hour 30 minutes.
		int m = Math.abs(minutes % 60);
		int h = Math.abs(minutes / 60);
		if (h > 0 && m > 0) {
			if (isCaps) {
				duration = r.getString(R.string.HOURS_MINUTES_TEMPLATE, h, m);
			}
			else {
				duration = r.getString(R.string.hours_minutes_template, h, m);
			}
		}
		else if (h > 0) {
			if (isCaps) {
				duration = r.getString(R.string.HOURS_TEMPLATE, h);
			}
			else {
				duration = r.getString(R.string.hours_template, h);
			}
		}
		else if (m >= 0) {
			if (isCaps) {
				duration = r.getString(R.string.MINUTES_TEMPLATE, m);
			}
			else {
				duration = r.getString(R.string.minutes_template, m);
			}
		}

		return duration;
	}
	
	/**
	 * Midnight today in the device zone plus two days, that is, the start of the day after
	 * tomorrow.
	 */
	public static Date getFareCompareCutoff() {
		Calendar day = roundCalendar(new GregorianCalendar());
		day.add(Calendar.MILLISECOND, FARE_COMPARE_CUTOFF);

		// Date from cal
		return day.getTime();
	}

	/**
	 * Only arrivals strictly after that cutoff qualify; a null arrival gives false.
	 */
	public static boolean useFareCompare(Date arrivalTime) {
		if (arrivalTime == null) {
			return false;
		}

		Date wantedDate = getFareCompareCutoff();
		return arrivalTime.after(wantedDate);
		
	}

	/**
	 * For a non-null arrival exactly one of these two checks is true; for null both are false.
	 */
	public static boolean useFlightStats(Date arrivalTime) {
		return (arrivalTime != null && !useFareCompare(arrivalTime));
	}
	
	/**
	 * mLastUpdated is compared as epoch milliseconds: an update 25 hours old gives true, one 23
	 * hours old gives false.
	 */
	public static boolean refreshFareCompareFlight(Flight fareCompareFlight) {
		Calendar cal = Calendar.getInstance();
		long now = cal.getTimeInMillis();
		// Refresh if the data is a day old
		return (fareCompareFlight.mLastUpdated + REFRESH_INTERVAL < now);
	}

	/**
	 * Whether it makes sense to update TripIt for this flight.
	 * 
	 * This is if the flight landed less than a day before the current time
	 * or lands in the future.
	 */
	public static boolean trackTripItFlight(Flight flight) {
		// The cutoff is the current moment minus one day.
		Calendar cutoff = Calendar.getInstance();
		cutoff.add(Calendar.MILLISECOND, TRIPIT_CUTOFF);
		Waypoint arrivalWp = flight.getArrivalWaypoint();
		if (arrivalWp == null) {
			return false;
		}
		// The landing time is first shifted by getTimeInLocalTimeZone, so the airport's wall-clock
		// reading is compared with the device clock; a null time counts as not tracked.
		Date landingTime = DateTimeUtils.getTimeInLocalTimeZone(arrivalWp.getMostRelevantDateTime());
		return (landingTime != null && landingTime.after(cutoff.getTime()));
	}

	/**
	 * Whether the flight's arrival lies more than two days in the past.
	 * A flight with status code "A" is never overcooked.
	 * 
	 * @param wp
	 * @return True if it is
	 */
	public static boolean isFlightOvercooked(Flight wp) {
		// mStatusCode must not be null here, or this throws.
		if (wp.mStatusCode.equals("A")) {
			return false;
		}

		// The cutoff is now minus two days; a flight without an arrival waypoint or landing time
		// is never overcooked.
		Calendar cutoff = Calendar.getInstance();
		cutoff.add(Calendar.MILLISECOND, OVERCOOKED_CUTOFF);
		Waypoint arrivalWp = wp.getArrivalWaypoint();
		if (arrivalWp != null) {
			Date landingTime = DateTimeUtils.getTimeInLocalTimeZone(arrivalWp.getMostRelevantDateTime());
			if (landingTime != null) {
				return (landingTime.before(cutoff.getTime()));
			}
			return false;
		}
		return false;
	}

	/**
	 * @param gpsEstimate
	 *            Time of the last update
	 * @return True if there is no such time or it is more than ten minutes ago
	 */
	public static boolean useFlightApproximation(Calendar gpsEstimate) {
		// With no estimate at all, approximation is always used.
		if (gpsEstimate == null) {
			return true;
		}

		Calendar now = Calendar.getInstance();
		// Cloned because add changes the calendar in place, and the caller's estimate must stay
		// intact.
		Calendar cutoff = (Calendar) gpsEstimate.clone();
		cutoff.add(Calendar.MILLISECOND, PLANE_APPROXIMATION_CUTOFF);
		// An estimate 11 minutes old makes the cutoff 1 minute in the past, so this returns true;
		// at 9 minutes old it returns false.
		return (now.after(cutoff));
	}

	/**
	 * Round down a calendar to the nearest day
	 * 
	 * @param cal
	 * @return A new calendar at the same day but midnight
	 */
	public static Calendar roundCalendar(Calendar cal) {
		// The fields are read in the input calendar's own zone, then rebuilt at midnight in the
		// device default zone.
		return new GregorianCalendar(cal.get(Calendar.YEAR), cal.get(Calendar.MONTH), cal.get(Calendar.DAY_OF_MONTH));
	}

	/**
	 * Get a date in the local timezone
	 * 
	 * @param gmt
	 *            The calendar in its own timezone
	 * @return A date showing the same wall-clock time in the current timezone
	 */
	public static Date getTimeInLocalTimeZone(Calendar gmt) {
		if (gmt == null) {
			return null;
		}
		long time = gmt.getTimeInMillis();
		TimeZone gmtTimeZone = gmt.getTimeZone();
		TimeZone currentTimeZone = TimeZone.getDefault();

		// Adds the source zone's offset and subtracts the device's offset at that instant. A time
		// of 10:00 at UTC+2 is 08:00 UTC; adding 2 h and 5 h gives 15:00 UTC, which a UTC-5 device
		// prints as 10:00.
		Date newTime = new Date(time + gmtTimeZone.getOffset(time) - currentTimeZone.getOffset(time));
		return newTime;
	}

	/**
	 * Get a date in local timezone
	 * 
	 * @param gmt
	 *            The time with its own offset
	 * @return A date showing the same wall-clock time in the current timezone
	 */
	public static Date getTimeInLocalTimeZone(Time gmt) {
		if (gmt == null) {
			return null;
		}

		// Normalizing now gives the device's current offset in gmtoff, taken at the present moment
		// rather than at the given time.
		Time now = new Time();
		now.setToNow();
		now.normalize(false);

		// gmtoff is in seconds, hence the factor of 1000; false tells toMillis to respect the
		// daylight-saving flag.
		Date newTime = new Date(gmt.toMillis(false) + gmt.gmtoff * 1000 - now.gmtoff * 1000);
		return newTime;
	}

	/**
	 * @param cal
	 *            The calendar date
	 * @return The time in GMT
	 */
	public static Date getTimeInGMT(Calendar cal) {
		if (cal == null) {
			return null;
		}
		long time = cal.getTimeInMillis();
		TimeZone currentTimeZone = TimeZone.getDefault();

		// Subtracts the device offset so that the Date, printed in the device zone, shows the UTC
		// wall clock: 12:00 at UTC+3 is 09:00 UTC, shifted to 06:00 UTC, which prints as 09:00.
		Date newTime = new Date(time - currentTimeZone.getOffset(time));
		return newTime;
	}

	/**
	 * @param cal
	 *            The calendar date
	 * @return The same instant as a date
	 */
	public static Date getTimeInCurrentTimeZone(Calendar cal) {
		if (cal == null) {
			return null;
		}
		long time = cal.getTimeInMillis();

		// The instant is kept unchanged, so it prints as the device's own local time.
		Date newTime = new Date(time);
		return newTime;
	}

	/**
	 * Get the time in the preferred timezone
	 */
	public static Date getTimeInConfiguredTimeZone(Context context, Calendar time) {
		if (time == null) {
			return null;
		}
		SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(context);
		String airportTimeZone = context.getString(R.string.time_zone_airport_key);
		String currentTimeZone = context.getString(R.string.time_zone_user_key);
		String gmtTimeZone = context.getString(R.string.time_zone_gmt_key);
		// A missing preference defaults to the airport choice, and a stored value matching none of
		// the three keys also falls through to the airport shift at the end.
		String key = sharedPrefs.getString(context.getString(R.string.time_zone_key), airportTimeZone);

		if (key.equals(airportTimeZone)) {
			return getTimeInLocalTimeZone(time);
		}
		else if (key.equals(currentTimeZone)) {
			return getTimeInCurrentTimeZone(time);
		}
		else if (key.equals(gmtTimeZone)) {
			return getTimeInGMT(time);
		}
		return getTimeInLocalTimeZone(time);
	}

}
