/*
 * Converts a Flex schedules JSON response into Flight objects, one per entry of the flights array,
 * each built from its first flight leg. A flight gets origin and destination times, flight codes,
 * aircraft type and ratings. Dates are rebuilt from mDateSearched because the leg's time strings
 * are appended to the searched date, shifted by the arrival day offset for arrivals. The rating
 * list follows the same seven-entry order as FlightStatsCustomResponseHandler.
 */
package com.sollaza.flighttrack.data.sources;

import com.sollaza.android.Log;
import com.sollaza.android.net.JsonResponseHandler;
import com.sollaza.flightlib.data.Flight;
import com.sollaza.flightlib.data.FlightCode;
import com.sollaza.flightlib.data.Waypoint;
import com.sollaza.flightlib.utils.DateTimeUtils;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FlightStatsFlexSchedulesResponseHandler extends JsonResponseHandler<ArrayList<Flight>> {

	/**
	 * If set, non-operator flight codes on this airline are flagged while parsing.
	 */
	public String mAirline;

	/**
	 * The date we are searching for flights on.
	 */
	public Date mDateSearched;
	
	/**
	 * With no airline, only operator codes get a flag.
	 */
	public FlightStatsFlexSchedulesResponseHandler(Date dateSearched) {
		this(dateSearched, null);
	}

	/**
	 * Constructor that sets mAirline appropriately (see mAirline doc comment).
	 * @param airline
	 */
	public FlightStatsFlexSchedulesResponseHandler(Date dateSearched, String airline) {
		mAirline = airline;
		// Serves as the base date for both the departure and the arrival times of every parsed
		// flight.
		mDateSearched = dateSearched;
	}

	@Override
	public ArrayList<Flight> handleJson(JSONObject response) {
		// An absent flights key gives an empty list, never null.
		ArrayList<Flight> flights = new ArrayList<Flight>();
		if (response.has("flights")) {
			// A single try wraps the whole loop, so a JSONException stops parsing while flights
			// added before the failing entry are still returned.
			try {
				JSONArray flightsArr = response.getJSONArray("flights");
	
				for (int i = 0; i < flightsArr.length(); i++) {
					Flight flight = new Flight();
					JSONObject flightJson = flightsArr.getJSONObject(i);
					
					// Only the first leg is used
					JSONObject flightLegJson = flightJson.getJSONArray("flightLegs").getJSONObject(0);
					
					flight.mStatusCode = "S";
	
					Waypoint waypoint = new Waypoint(1);
					flight.mOrigin = waypoint;
					waypoint.mAirportCode = flightLegJson.getString("departureAirportFsCode");
					// The departure time string is appended directly to the formatted searched
					// date.
					String datestr = DateTimeUtils.formatFlightStatsDate(mDateSearched) + flightLegJson.getString("departureTime");
					// Both waypoints store their date-time with the same relativity and type
					// values, 0 and 2.
					waypoint.addDateTime(0, 2, datestr);
					// optString yields an empty string when the terminal is absent, so setTerminal
					// receives "" rather than null.
					waypoint.setTerminal(flightLegJson.optString("departureTerminal"));
	
					waypoint = new Waypoint(2);
					flight.mDestination = waypoint;
					waypoint.mAirportCode = flightLegJson.getString("arrivalAirportFsCode");
					// Uses the default time zone. Adding arrivalDateAdjustment days rolls across
					// month ends, so an adjustment of 1 on a month's last day gives the next
					// month's first day.
					Calendar arrivalCal = Calendar.getInstance();
					arrivalCal.setTime(mDateSearched);
					arrivalCal.add(Calendar.DATE, flightLegJson.getInt("arrivalDateAdjustment"));
					datestr = DateTimeUtils.formatFlightStatsDate(arrivalCal.getTime()) + flightLegJson.getString("arrivalTime");
					waypoint.addDateTime(0, 2, datestr);
					waypoint.setTerminal(flightLegJson.optString("arrivalTerminal"));
					
					// Flight Codes
					parseFlightCode(flightLegJson, flight, false);
					if (flightLegJson.has("operator")) {
						parseFlightCode(flightLegJson.getJSONObject("operator"), flight, true);
					}
					if (flightLegJson.has("codeshares")) {
						JSONArray codeshares = flightLegJson.getJSONArray("codeshares");
						for (int j = 0; j < codeshares.length(); j++) {
							parseFlightCode(codeshares.getJSONObject(j), flight, false);
						}
					}
					
					// Aircraft type
					if (flightLegJson.has("equipmentCodes")) {
						// Only the first equipment code is kept.
						flight.mAircraftType = flightLegJson.getJSONArray("equipmentCodes").getString(0);
					}
					
					// Ratings
					if (flightLegJson.has("ratings")) {
						// Only the first ratings entry is used, and its counts are turned into
						// rounded percentages of observations.
						JSONObject ratings = flightLegJson.getJSONArray("ratings").getJSONObject(0);
						int total = ratings.getInt("observations");
						int ontime = ratings.getInt("ontime");
						int late15 = ratings.getInt("late15");
						int late30 = ratings.getInt("late30");
						int late45 = ratings.getInt("late45");
						int cancelled = ratings.getInt("cancelled");
						int diverted = ratings.getInt("diverted");
						ArrayList<String> ratingsList = new ArrayList<String>();
						flight.mRating = ratingsList;
						// allStars is kept as given, and the six percentages follow in the same
						// order as the XML handler's list.
						ratingsList.add(ratings.getString("allStars"));
						ratingsList.add(getPercentAsIntegerString(cancelled, total));
						ratingsList.add(getPercentAsIntegerString(diverted, total));
						ratingsList.add(getPercentAsIntegerString(late15, total));
						ratingsList.add(getPercentAsIntegerString(late30, total));
						ratingsList.add(getPercentAsIntegerString(late45, total));
						ratingsList.add(getPercentAsIntegerString(ontime, total));
					}

					flights.add(flight);
				}
			}
			catch (JSONException jsone) {
				Log.w("Error parsing Schedules response from FlightStats", jsone);
			}
		}

		return flights;
	}
	
	/**
	 * Small helper function to parse out a carrierFsCode and flightNumber from
	 * the JSON object (flight leg, operator or codeshare) and then add it to the Flight f.
	 * 
	 * @param jsonObject
	 * @param f
	 * @param isOperator
	 * @throws JSONException
	 */
	private void parseFlightCode(JSONObject jsonObject, Flight f, boolean isOperator) throws JSONException {
		// Records without this info are skipped
		if (!jsonObject.has("carrierFsCode") || !jsonObject.has("flightNumber")) {
			// Applies to the leg itself as well, so a leg without both fields adds no code of its
			// own.
			Log.i("skipping parseFlightCode due to missing carrierFsCode and/or flightNumber");
			return;
		}
		
		FlightCode fc = new FlightCode();
		fc.mAirlineCode = jsonObject.getString("carrierFsCode");
		fc.mNumber = jsonObject.getString("flightNumber");

		int flags = 0;

		// Operator codes get flag 2 and never flag 1, even when they are on the requested airline.
		if (isOperator) {
			// Operator codes are flagged regardless of the requested airline
			flags |= 2;
		} else {
			// Flag codes on the requested airline
			if (mAirline != null && mAirline.length() > 0) {
				if (fc.mAirlineCode.equalsIgnoreCase(mAirline)) {
					flags |= 1;
				}
			}
		}
		f.addFlightCode(fc, flags);
	}
	
	private String getPercentAsIntegerString(int numerator, int denominator) {
		// Rounds half up; for example, 1 of 8 gives 12.5, which becomes "13".
		return String.valueOf(Math.round(((double)numerator/denominator)*100.0));
	}
}
