package com.sollaza.flightlib.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.sollaza.flightlib.R;
import com.sollaza.flightlib.data.Airline;
import com.sollaza.flightlib.data.Airport;
import com.sollaza.flightlib.data.Flight;
import com.sollaza.flightlib.data.FlightCode;
import com.sollaza.flightlib.data.Waypoint;
import com.sollaza.flightlib.data.sources.FlightStatsDbUtils;

import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Display text for flights, airports, airlines, units and time zones.
 */
public class FormatUtils {

	private static final double KNOTS_TO_MPH = 1.15077945;
	private static final double KNOTS_TO_KPH = 1.852;
	private static final double FEET_TO_METERS = 0.3048;
	private static final double MILES_TO_KILOMETERS = 1.609344;

	/*
	 * AIRPORTS AND AIRLINES
	 */

	/**
	 * @return e.g. "San Francisco International Airport (SFO)"; the code alone without a name; ""
	 *         without an airport
	 */
	public static String formatAirport(Airport airport, Context context) {
		if (airport == null) {
			return "";
		}
		if (airport.mName == null) {
			return airport.mAirportCode;
		}
		return context.getString(R.string.airport_template, airport.mName, airport.mAirportCode);
	}

	/**
	 * @return the airport's name, else its code; "" without an airport
	 */
	public static String formatAirportName(Airport airport, Context context) {
		if (airport == null) {
			return "";
		}
		return (airport.mName != null) ? airport.mName : airport.mAirportCode;
	}

	/**
	 * @return e.g. "United Airlines (UA)"
	 */
	public static String formatAirline(Airline airline, Context context) {
		return context.getString(R.string.airline_template, airline.mAirlineName, airline.mAirlineCode);
	}

	/**
	 * @return the city of the waypoint's airport, else its airport code
	 */
	public static String getCityName(Waypoint waypoint, Context context) {
		Airport airport = waypoint.getAirport();
		if (airport != null && airport.mCity != null) {
			return airport.mCity;
		}
		return waypoint.mAirportCode;
	}

	/*
	 * FLIGHTS
	 */

	/**
	 * @return the airline's name and the number of the primary code, e.g. "United Airlines 123";
	 *         the airline code stands in for an unknown airline
	 */
	public static String formatFlightNumber(Flight flight, Context context) {
		FlightCode code = flight.getPrimaryFlightCode();
		if (code == null) {
			return "";
		}
		Airline airline = FlightStatsDbUtils.getAirline(code.mAirlineCode);
		String airlineName = (airline != null && airline.mAirlineName != null) ? airline.mAirlineName
				: code.mAirlineCode;
		return airlineName + " " + code.mNumber;
	}

	/**
	 * @return the primary code, e.g. "UA 123"
	 */
	public static CharSequence formatFlightNumberShort(Flight flight, Context context) {
		FlightCode code = flight.getPrimaryFlightCode();
		return (code == null) ? "" : code.formatFlightCode();
	}

	/**
	 * @return the route to the planned destination, e.g. "SFO to JFK"
	 */
	public static String formatFlightPath(Flight flight, Context context) {
		return formatFlightPath(flight, context, false);
	}

	/**
	 * @param useArrivalWaypoint
	 *            true to end the route where the flight lands (the diversion airport of a diverted
	 *            flight), false for the planned destination
	 */
	public static String formatFlightPath(Flight flight, Context context, boolean useArrivalWaypoint) {
		Waypoint end = useArrivalWaypoint ? flight.getArrivalWaypoint() : flight.mDestination;
		String origin = (flight.mOrigin == null || flight.mOrigin.mAirportCode == null) ? ""
				: flight.mOrigin.mAirportCode;
		String destination = (end == null || end.mAirportCode == null) ? "" : end.mAirportCode;
		return context.getString(R.string.path_template, origin, destination);
	}

	/*
	 * UNITS
	 */

	/**
	 * @return true when the unit setting is metric; unset, only the United States, Liberia and
	 *         Myanmar default to imperial
	 */
	public static boolean useMetricSystem(Context context) {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		String unitSystem = prefs.getString(context.getString(R.string.unit_system_key), null);
		if (unitSystem == null) {
			String country = Locale.getDefault().getCountry();
			return !("US".equals(country) || "LR".equals(country) || "MM".equals(country));
		}
		return unitSystem.equals(context.getString(R.string.unit_system_metric_key));
	}

	/**
	 * @param feet
	 *            the altitude in feet
	 * @return in feet, or metres for the metric setting
	 */
	public static String formatAltitude(Context context, int feet) {
		if (useMetricSystem(context)) {
			return context.getString(R.string.altitude_metric_template, (int) Math.round(feet * FEET_TO_METERS));
		}
		return context.getString(R.string.altitude_imperial_template, feet);
	}

	/**
	 * @param knots
	 *            the speed in knots
	 * @return in knots when that setting is on, else in mph or km/h
	 */
	public static String formatSpeed(Context context, int knots) {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		if (prefs.getBoolean(context.getString(R.string.use_knots_key), false)) {
			return context.getString(R.string.speed_knots_template, knots);
		}
		if (useMetricSystem(context)) {
			return context.getString(R.string.speed_metric_template, (int) Math.round(knots * KNOTS_TO_KPH));
		}
		return context.getString(R.string.speed_imperial_template, (int) Math.round(knots * KNOTS_TO_MPH));
	}

	/**
	 * @param miles
	 *            the distance in miles
	 * @return in miles, or kilometres for the metric setting
	 */
	public static String formatDistance(Context context, int miles) {
		if (useMetricSystem(context)) {
			return context.getString(R.string.distance_metric_template, (int) Math.round(miles * MILES_TO_KILOMETERS));
		}
		return context.getString(R.string.distance_imperial_template, miles);
	}

	/*
	 * TIME ZONES
	 */

	/**
	 * @return the short name of the airport's zone at that date, e.g. "PDT"; "" when unknown
	 */
	public static String formatTimeZone(Airport airport, Date date) {
		return formatTimeZone(airport, date, Integer.MAX_VALUE);
	}

	/**
	 * @param maxLength
	 *            a longer "GMT+05:30" style name loses its zero hour digit and ":00", e.g. "GMT+1"
	 */
	public static String formatTimeZone(Airport airport, Date date, int maxLength) {
		if (airport == null || airport.mTimeZone == null) {
			return "";
		}
		return formatTimeZone(airport.mTimeZone, date, maxLength);
	}

	/**
	 * @param date
	 *            the time shown, already shifted by DateTimeUtils.getTimeInConfiguredTimeZone
	 * @return the zone the time zone setting shows times in: the airport's, the device's or GMT
	 */
	public static String formatConfiguredTimeZone(Context context, Airport airport, Date date, int maxLength) {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		String airportTimeZone = context.getString(R.string.time_zone_airport_key);
		String key = prefs.getString(context.getString(R.string.time_zone_key), airportTimeZone);

		if (key.equals(context.getString(R.string.time_zone_user_key))) {
			return formatTimeZone(TimeZone.getDefault(), date, maxLength);
		}
		else if (key.equals(context.getString(R.string.time_zone_gmt_key))) {
			return "GMT";
		}
		return formatTimeZone(airport, date, maxLength);
	}

	private static String formatTimeZone(TimeZone timeZone, Date date, int maxLength) {
		String name = timeZone.getDisplayName(timeZone.inDaylightTime(date), TimeZone.SHORT);
		if (name.length() > maxLength && name.startsWith("GMT")) {
			name = name.replace(":00", "").replaceFirst("([+-])0", "$1");
		}
		return name;
	}
}
