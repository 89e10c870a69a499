package com.sollaza.flightlib.utils;

import android.content.Intent;
import android.net.Uri;

import com.sollaza.android.Log;
import com.sollaza.flightlib.data.Flight;
import com.sollaza.flightlib.data.FlightCode;
import com.sollaza.flightlib.data.Waypoint;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AddFlightsIntentUtils {
	private static final String KEY_FLIGHTS = "flights";

	/**
	 * These keys are the format other apps read and write, and convertSharedStringToFlightList
	 * must use the same names.
	 */
	private static final String KEY_AIRLINE = "airline";
	private static final String KEY_FLIGHT_NUMBER = "flightNum";
	private static final String KEY_ORIGIN_AIRPORT_CODE = "origin";
	private static final String KEY_DESTINATION_AIRPORT_CODE = "arrival";
	private static final String KEY_ORIGIN_DEPARTURE_DATE_TIME = "originDateTime";
	private static final String KEY_DESTINATION_ARRIVAL_DATE_TIME = "arrivalDateTime";

	public static final String ACTION_ADD_FLIGHTS = "com.sollaza.intent.action.ADD_FLIGHTS";

	/**
	 * Constructs an intent suitable for an application in this suite to launch in order to add a flight.
	 *
	 * @param flightList the list of flights to add
	 * @return the request
	 */
	public static Intent getIntent(List<Flight> flightList) {
		return new Intent(ACTION_ADD_FLIGHTS, AddFlightsIntentUtils.getUriForFlightList(flightList));
	}

	public static Uri getUriForFlightList(List<Flight> flightList) {
		String json = convertFlightListToShareableString(flightList);
		if (json == null) {
			// A null here means the JSON could not be built, so throwing keeps an intent from
			// going out with no flight data.
			throw new IllegalArgumentException("failed to build shareable string from flight list");
		}

		Uri.Builder builder = new Uri.Builder();
		builder.scheme("flight").authority("add").path("fromjson").appendQueryParameter("json", json);

		return builder.build();
	}

	/*
	 * Utils
	 */

	/**
	 * Converts a list of flights to a JSON-formatted string to be shared with other apps.
	 * Limits the information sent to the primary flight code, airports and best search times.
	 *
	 * @param flights the flights to share
	 * @return the JSON string, or null if it could not be built
	 */
	public static String convertFlightListToShareableString(List<Flight> flights) {
		try {
			JSONArray flightsJson = new JSONArray();
			// One flight that fails to serialize drops the whole list, and a null list throws
			// NullPointerException.
			for (Flight flight : flights) {
				flightsJson.put(getShareableJsonForFlight(flight));
			}

			JSONObject dataJson = new JSONObject();
			dataJson.put(KEY_FLIGHTS, flightsJson);

			return dataJson.toString();
		}
		catch (JSONException e) {
			Log.w("Unable to create JSON for sharing", e);
			return null;
		}
	}

	private static JSONObject getShareableJsonForFlight(Flight flight) throws JSONException {
		JSONObject data = new JSONObject();

		FlightCode primaryFlightCode = flight.getPrimaryFlightCode();
		data.put(KEY_AIRLINE, primaryFlightCode.mAirlineCode);
		data.put(KEY_FLIGHT_NUMBER, primaryFlightCode.mNumber);
		data.put(KEY_ORIGIN_AIRPORT_CODE, flight.mOrigin.mAirportCode);
		data.put(KEY_DESTINATION_AIRPORT_CODE, flight.mDestination.mAirportCode);

		// Times are shifted to the local time zone before formatting, and the reader stores the
		// string as given.
		data.put(
				KEY_ORIGIN_DEPARTURE_DATE_TIME,
				DateTimeUtils.formatFlightStatsDateTime(DateTimeUtils.getTimeInLocalTimeZone(flight.mOrigin.getBestSearchDateTime())));
		data.put(
				KEY_DESTINATION_ARRIVAL_DATE_TIME,
				DateTimeUtils.formatFlightStatsDateTime(DateTimeUtils.getTimeInLocalTimeZone(flight.mDestination.getBestSearchDateTime())));

		return data;
	}

	/**
	 * Converts a JSON-string back to a usable ArrayList of flights
	 *
	 * @param flightString the shared JSON string
	 * @return an ArrayList of flights, or null if the string could not be parsed
	 */
	public static ArrayList<Flight> convertSharedStringToFlightList(String flightString) {
		try {
			ArrayList<Flight> flights = new ArrayList<Flight>();

			// Any parse error, a missing "flights" array or a missing key in any entry returns
			// null for the whole list, never a partial one. An empty array gives an empty list.
			JSONObject data = new JSONObject(flightString);
			JSONArray flightsJson = data.getJSONArray(KEY_FLIGHTS);
			for (int i = 0; i < flightsJson.length(); i++) {
				JSONObject flightJson = flightsJson.getJSONObject(i);
				flights.add(getFlightFromJson(flightJson));
			}

			return flights;
		}
		catch (JSONException e) {
			Log.w("Unable to convert shared string to flight list", e);
			return null;
		}
	}

	private static Flight getFlightFromJson(JSONObject flightJson) throws JSONException {
		Flight flight = new Flight();
		// Status unknown until the flight is updated
		flight.mStatusCode = "U";
		flight.mLastUpdated = 0L;

		FlightCode flightCode = new FlightCode();
		flightCode.mAirlineCode = flightJson.getString(KEY_AIRLINE);
		flightCode.mNumber = flightJson.getString(KEY_FLIGHT_NUMBER);
		// Only the primary code is shared, so the rebuilt flight carries a single code.
		flight.addFlightCode(flightCode, 1);

		// Waypoint type 1: origin
		flight.mOrigin = new Waypoint(1);
		flight.mOrigin.mAirportCode = flightJson.getString(KEY_ORIGIN_AIRPORT_CODE);
		flight.mOrigin.addDateTime(0, 0, flightJson.getString(KEY_ORIGIN_DEPARTURE_DATE_TIME));

		// Waypoint type 2: destination
		flight.mDestination = new Waypoint(2);
		flight.mDestination.mAirportCode = flightJson.getString(KEY_DESTINATION_AIRPORT_CODE);
		flight.mDestination.addDateTime(0, 0, flightJson.getString(KEY_DESTINATION_ARRIVAL_DATE_TIME));

		return flight;
	}
}
