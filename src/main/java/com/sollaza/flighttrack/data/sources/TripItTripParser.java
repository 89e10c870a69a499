/*
 * Turns a TripIt JSON body into a map from trip id to display name, reading the Trip value as one
 * object or an array. The map is empty when Trip is absent and null when reading fails or any JSON
 * is malformed.
 */
package com.sollaza.flighttrack.data.sources;

import com.sollaza.android.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TripItTripParser implements SourceParser {

	public Object parse(InputStream in) {
		BufferedReader reader = new BufferedReader(new InputStreamReader(in));
		StringBuilder sb = new StringBuilder();
		try {
			String line;
			while ((line = reader.readLine()) != null) {
				sb.append(line);
			}
		}
		catch (IOException e) {
			Log.e("Error reading TripIt flights.", e);
			return null;
		}

		HashMap<Integer, String> trips = null;

		try {
			JSONObject obj = new JSONObject(sb.toString());
			// Built only after the text parses, so an empty map means valid JSON with no trips.
			trips = new HashMap<Integer, String>();

			// Either a single Trip object or an array of them
			if (obj.has("Trip")) {
				Object tripObj = obj.get("Trip");
				if (tripObj instanceof JSONObject) {
					parseTrip(trips, (JSONObject) tripObj);
				}
				else if (tripObj instanceof JSONArray) {
					JSONArray tripArr = (JSONArray) tripObj;
					int len = tripArr.length();
					for (int a = 0; a < len; a++) {
						parseTrip(trips, tripArr.getJSONObject(a));
					}
				}
			}
		}
		catch (JSONException e) {
			Log.e("Error parsing TripIt flights.", e);
			return null;
		}

		return trips;
	}

	private void parseTrip(HashMap<Integer, String> hash, JSONObject trip) throws JSONException {
		// A trip lacking id or display_name throws, which makes parse return null; a repeated id
		// keeps the later name.
		hash.put(trip.getInt("id"), trip.getString("display_name"));
	}

}
