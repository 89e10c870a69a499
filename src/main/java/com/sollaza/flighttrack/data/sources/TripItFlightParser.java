/*
 * Turns a TripIt JSON body into Flight objects. parse buffers the whole stream and reads the
 * AirObject value as one object or an array, handing each to parseAirObject. parseAirObject turns
 * each Segment into a Flight through parseSegment and stamps it with the air object's trip_id and
 * confirmation number. The result is empty when AirObject is absent and null on a read error or
 * malformed top-level JSON, while bad segments and air objects are dropped one by one instead.
 */
package com.sollaza.flighttrack.data.sources;

import com.sollaza.android.Log;
import com.sollaza.flightlib.data.Flight;
import com.sollaza.flightlib.data.FlightCode;
import com.sollaza.flightlib.data.Waypoint;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TripItFlightParser implements SourceParser {

	public Object parse(InputStream in) {
		BufferedReader reader = new BufferedReader(new InputStreamReader(in));
		StringBuilder sb = new StringBuilder();
		try {
			String line;
			// readLine drops line breaks, which does no harm here because JSON needs them only as
			// whitespace.
			while ((line = reader.readLine()) != null) {
				sb.append(line);
			}
		}
		catch (IOException e) {
			Log.e("Error reading TripIt flights.", e);
			return null;
		}

		ArrayList<Flight> flights = null;

		try {
			JSONObject obj = new JSONObject(sb.toString());
			// Created only after the text parses, so an empty list means valid JSON with no
			// flights.
			flights = new ArrayList<Flight>();

			// One AirObject for each trip
			if (obj.has("AirObject")) {
				Object airObjs = obj.get("AirObject");
				if (airObjs instanceof JSONObject) {
					flights.addAll(parseAirObject((JSONObject) airObjs));
				}
				else if (airObjs instanceof JSONArray) {
					JSONArray array = (JSONArray) airObjs;
					int size = array.length();
					for (int a = 0; a < size; a++) {
						// A non-object element throws JSONException, which is caught below and
						// discards every flight gathered so far.
						flights.addAll(parseAirObject(array.getJSONObject(a)));
					}
				}
			}
		}
		catch (JSONException e) {
			Log.e("Error parsing TripIt flights.", e);
			return null;
		}

		return flights;
	}

	private ArrayList<Flight> parseAirObject(JSONObject airObj) {
		ArrayList<Flight> flights = new ArrayList<Flight>();
		try {
			// A missing trip_id or Segment throws here; the catch keeps whatever flights were
			// already added, possibly none.
			int tripId = airObj.getInt("trip_id");
			String conf = airObj.optString("supplier_conf_num", null);

			// One Segment for each flight
			Object segments = airObj.get("Segment");
			if (segments instanceof JSONObject) {
				Flight flight = parseSegment((JSONObject) segments);
				// parseSegment returns null for an unusable segment, which is skipped.
				if (flight != null) {
					flight.mTripId = tripId;
					flight.mConfirmationNumber = conf;
					flights.add(flight);
				}
			}
			else if (segments instanceof JSONArray) {
				JSONArray array = (JSONArray) segments;
				int size = array.length();
				for (int a = 0; a < size; a++) {
					Flight flight = parseSegment(array.getJSONObject(a));
					if (flight != null) {
						flight.mTripId = tripId;
						flight.mConfirmationNumber = conf;
						flights.add(flight);
					}
				}
			}
		}
		catch (JSONException e) {
			Log.e("Could not parse air object \"" + airObj.toString() + "\"", e);
		}

		return flights;
	}

	/**
	 * Any exception, such as a missing Status object or flight_status value, drops the whole
	 * segment by returning null.
	 */
	private Flight parseSegment(JSONObject segment) {
		Flight flight = null;

		try {
			flight = new Flight();

			// Flight numbers
			FlightCode code = new FlightCode();
			code.mNumber = segment.optString("marketing_flight_number", null);
			code.mAirlineCode = segment.optString("marketing_airline_code", null);
			flight.addFlightCode(code, 3);

			// Status code
			JSONObject status = segment.getJSONObject("Status");
			flight.mStatusCode = convertStatusCode(status.getInt("flight_status"));

			// Seats
			flight.mSeats = segment.optString("seats", null);

			// Origin waypoint
			Waypoint origin = new Waypoint(1);
			flight.mOrigin = origin;
			origin.mAirportCode = segment.optString("start_airport_code", null);

			// Times are optional: the waypoint gets no date-time when StartDateTime or either of
			// its fields is absent.
			if (segment.has("StartDateTime")) {
				String startDateTime = parseDateTime(segment.getJSONObject("StartDateTime"));
				if (startDateTime != null) {
					origin.addDateTime(0, 2, startDateTime);
				}
			}

			// Destination waypoint
			Waypoint destination = new Waypoint(2);
			flight.mDestination = destination;
			destination.mAirportCode = segment.optString("end_airport_code", null);

			if (segment.has("EndDateTime")) {
				String endDateTime = parseDateTime(segment.getJSONObject("EndDateTime"));
				if (endDateTime != null) {
					destination.addDateTime(0, 2, endDateTime);
				}
			}

			// Aircraft type
			flight.mAircraftType = segment.optString("aircraft", null);
		}
		catch (Exception e) {
			Log.w("Could not parse segment \"" + segment.toString() + "\"", e);
			flight = null;
		}

		return flight;
	}

	/**
	 * Joins the two strings as date + "T" + time and returns null unless both keys exist; a date
	 * "d" and a time "t" give "dTt".
	 */
	private String parseDateTime(JSONObject dateTime) throws JSONException {
		String date = null;
		if (dateTime.has("date") && dateTime.has("time")) {
			date = dateTime.getString("date") + "T" + dateTime.getString("time");
		}
		return date;
	}

	/**
	 * Maps numeric flight_status codes onto one-letter codes; for example 302 and 402 both give
	 * "A", while any code not listed falls to "U".
	 */
	private String convertStatusCode(int statusCode) {
		String status;
		switch (statusCode) {
		case 300:
		case 301:
		case 401:
			status = "S";
			break;
		case 302:
		case 402:
			status = "A";
			break;
		case 303:
		case 403:
			status = "L";
			break;
		case 100:
		case 200:
			status = "U";
			break;
		case 400:
			status = "C";
			break;
		case 404:
			status = "D";
			break;
		default:
			status = "U";
		}
		return status;
	}

}
