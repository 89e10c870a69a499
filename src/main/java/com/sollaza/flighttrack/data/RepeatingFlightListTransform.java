package com.sollaza.flighttrack.data;

import android.content.Context;

import com.sollaza.android.Log;
import com.sollaza.flightlib.data.Airport;
import com.sollaza.flightlib.data.Flight;
import com.sollaza.flightlib.data.FlightCode;
import com.sollaza.flightlib.data.Waypoint;
import com.sollaza.flightlib.utils.DateTimeUtils;
import com.sollaza.flighttrack.data.sources.FlightSource;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;

/**
 * Rolls each repeating flight forward to today's instance. A saved repeating flight is one
 * particular instance of the flight; when that is not today's (at the origin airport), today's
 * flight with the same number and the same time of day is looked up and merged into it, so the
 * refresh that follows updates today's flight.
 */
public class RepeatingFlightListTransform implements FlightListTransform {

	// Useful time constants, in milliseconds
	private static final long ONE_DAY = 24 * 60 * 60 * 1000;
	private static final long ONE_HOUR = 60 * 60 * 1000;
	private static final long TWENTY_THREE_HOURS = 23 * 60 * 60 * 1000;
	private static final long TWELVE_HOURS = 12 * ONE_HOUR;

	@Override
	public void transform(Collection<Flight> flights, Context context) {
		for (Flight flight : flights) {
			if (flight.mIsRepeating && !isTodaysFlight(flight)) {
				rollToToday(flight);
			}
		}
	}

	/**
	 * A flight without a history id can't be trusted to be today's. Otherwise it is today's if it
	 * departs today at the origin, is in the air, or arrived within the last 12 hours.
	 */
	private boolean isTodaysFlight(Flight flight) {
		if (flight.mFlightHistoryId == -1) {
			return false;
		}

		// Compare today's date at the origin with the date of the departure
		Calendar orig = getWaypointLocalTime(flight.mOrigin);
		Calendar depart = flight.mOrigin.getMostRelevantDateTime();
		if (orig.get(Calendar.YEAR) == depart.get(Calendar.YEAR)
				&& orig.get(Calendar.DAY_OF_YEAR) == depart.get(Calendar.DAY_OF_YEAR)) {
			return true;
		}

		if (flight.mStatusCode.equals("A")) {
			// The flight has already departed. We can use that date.
			return true;
		}

		// Use the arrival instead: a flight that arrived in the last 12 hours is still current
		Waypoint dest = flight.getArrivalWaypoint();
		long difference = getWaypointLocalTime(dest).getTimeInMillis()
				- dest.getMostRelevantDateTime().getTimeInMillis();
		return difference > 0 && difference < TWELVE_HOURS;
	}

	/**
	 * Searches the flight's number for today at the origin and merges in the instance that
	 * leaves at the same time of day, within an hour.
	 */
	private void rollToToday(Flight flight) {
		Calendar cal = getWaypointLocalTime(flight.mOrigin);
		FlightCode flightCode = flight.getPrimaryFlightCode();
		ArrayList<Flight> possibleFlights = FlightSource.getFlightsByNumber(flightCode.mAirlineCode,
				flightCode.mNumber, DateTimeUtils.getTimeInLocalTimeZone(cal), 1);

		if (possibleFlights == null) {
			return;
		}

		for (Flight possibleFlight : possibleFlights) {
			// Repeating flights are equal whatever their dates
			possibleFlight.mIsRepeating = true;
			if (flight.equals(possibleFlight)) {
				long oldFlightTime = flight.mOrigin.getMostAccurateDateTime(0).getTimeInMillis();
				long possibleFlightTime = possibleFlight.mOrigin.getMostAccurateDateTime(0).getTimeInMillis();

				// Only the time of day is compared: an offset of a whole number of days, give or
				// take an hour, matches
				long difference = Math.abs(oldFlightTime - possibleFlightTime) % ONE_DAY;
				if (difference < ONE_HOUR || difference > TWENTY_THREE_HOURS) {
					// Silent merge; it keeps the user's repeating flag, notes and label
					flight.updateFrom(possibleFlight);
					return;
				}
			}
		}

		Log.w("Could not find today's repeated flight for flight " + flightCode.formatFlightCode());
	}

	/**
	 * The current time in the airport's time zone, or in the device's when it is unknown.
	 */
	private Calendar getWaypointLocalTime(Waypoint waypoint) {
		Airport airport = waypoint.getAirport();
		if (airport != null && airport.mTimeZone != null) {
			return Calendar.getInstance(airport.mTimeZone);
		}
		return Calendar.getInstance();
	}
}
