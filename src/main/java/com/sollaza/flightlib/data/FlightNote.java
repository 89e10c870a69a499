/*
 * Describes one flight note as an integer type and a string key. It can resolve the key to a
 * localized string resource id, or check the key against an important-notes resource array. It
 * also converts itself to and from a JSONObject. toJson and fromJson wrap the throwing
 * convertToJson and loadFromJson, logging and returning null or false instead of throwing, and
 * toString pretty-prints the same JSON.
 */
package com.sollaza.flightlib.data;

import android.content.Context;

import com.sollaza.android.Log;
import com.sollaza.android.json.JSONable;
import com.sollaza.flightlib.R;

import org.json.JSONException;
import org.json.JSONObject;

// A note regarding flight data.
// For example, say that some flight is not operational, we may want to
// not express that visually, but instead denote with an indicator.

public class FlightNote implements JSONable {

	/**
	 * Values for mType; getNoteStrId uses them to choose which set of keys to search.
	 */
	public static final int TYPE_GENERAL = 1;
	public static final int TYPE_DEPARTURE = 2;
	public static final int TYPE_ARRIVAL = 3;

	/**
	 * Written as "version" by convertToJson; loadFromJson does not read it back.
	 */
	private static final int VERSION = 1;

	// The type of note this is
	// 1 = note that applies to entire flight, ie "no data support"
	// 2 = note that pertains to departure, ie "departure delayed"
	// 3 = note that pertains to arrival, ie "arrival delayed"
	public int mType;

	// The note itself is a key that can be used to look up
	// a translated resource string
	public String mKey;

	public FlightNote(int type, String key) {
		mType = type;
		mKey = key;
	}

	/**
	 * Throws JSONException when "type" is absent or not an int, or when "key" is absent.
	 */
	public FlightNote(JSONObject json) throws JSONException {
		loadFromJson(json);
	}

	/**
	 * Scans the ImportantFlightNotes string array for an exact, case-sensitive match with mKey and
	 * stops at the first hit; a null mKey matches nothing because String.equals(null) is false.
	 */
	public boolean isImportantNote(Context context) {
		boolean important = false;
		String[] importantNotes = context.getResources().getStringArray(R.array.ImportantFlightNotes);
		for (String importantNote : importantNotes) {
			if (importantNote.equals(mKey)) {
				important = true;
				break;
			}
		}
		return important;
	}

	/**
	 * Looks the key up only within the set for its type, so a key filed under the wrong type falls
	 * through: for example, type 2 with "flightHasNotLanded" returns fn_unknown, while type 3 with
	 * the same key returns fn_flight_has_not_landed.
	 */
	public int getNoteStrId() {
		if (mType == TYPE_GENERAL) {
			if (mKey.equals("noDataSupport")) {
				return R.string.fn_no_data_support;
			}
			if (mKey.equals("noArrivalSupportOnly")) {
				return R.string.fn_no_arrival_support_only;
			}
			if (mKey.equals("noDepartureSupportOnly")) {
				return R.string.fn_no_departure_support_only;
			}
			if (mKey.equals("technicalProblem")) {
				return R.string.fn_technical_problem;
			}
			if (mKey.equals("flightNotOperational")) {
				return R.string.fn_flight_not_operational;
			}
			if (mKey.equals("flightRedirected")) {
				return R.string.fn_flight_redirected;
			}
			if (mKey.equals("flightDiverted")) {
				return R.string.fn_flight_diverted;
			}
			if (mKey.equals("noArrivalSupport")) {
				return R.string.fn_no_arrival_support;
			}
			if (mKey.equals("limitedDataForUnscheduledOrCharterFlights")) {
				return R.string.fn_limited_data_for_unscheduled_or_charter_flights;
			}
		} else {
			if (mType == TYPE_DEPARTURE) {
				if (mKey.equals("flightHasNotDeparted")) {
					return R.string.fn_flight_has_not_departed;
				}
				if (mKey.equals("departureDelayBasedOnEstimateGates")) {
					return R.string.fn_departure_delay_based_on_estimate_gates;
				}
				if (mKey.equals("departureDelayBasedOnEstimateRunways")) {
					return R.string.fn_departure_delay_based_on_estimate_runways;
				}
				if (mKey.equals("departureDelayBasedOnActualGates")) {
					return R.string.fn_departure_delay_based_on_actual_gates;
				}
				if (mKey.equals("departureDelayBasedOnActualRunways")) {
					return R.string.fn_departure_delay_based_on_actual_runways;
				}
			} else if (mType == TYPE_ARRIVAL) {
				if (mKey.equals("flightHasNotLanded")) {
					return R.string.fn_flight_has_not_landed;
				}
				if (mKey.equals("arrivalDelayBasedOnEstimateGates")) {
					return R.string.fn_arrival_delay_based_on_estimate_gates;
				}
				if (mKey.equals("arrivalDelayBasedOnEstimateRunwayGate")) {
					return R.string.fn_arrival_delay_based_on_estimate_runway_gate;
				}
				if (mKey.equals("arrivalDelayBasedOnEstimateRunways")) {
					return R.string.fn_arrival_delay_based_on_estimate_runways;
				}
				if (mKey.equals("arrivalDelayBasedOnActualGates")) {
					return R.string.fn_arrival_delay_based_on_actual_gates;
				}
				if (mKey.equals("arrivalDelayBasedOnActualRunwayGate")) {
					return R.string.fn_arrival_delay_based_on_actual_runway_gate;
				}
				if (mKey.equals("arrivalDelayBasedOnActualRunways")) {
					return R.string.fn_arrival_delay_based_on_actual_runways;
				}
			}
		}
		// Reached for any type other than 1, 2 or 3, and for any key not listed under its type.
		return R.string.fn_unknown;
	}

	@Override
	public String toString() {
		String result;

		try {
			// Indents by 4 spaces; on failure the exception text is returned instead of JSON.
			result = convertToJson().toString(4);
		}
		catch (JSONException e) {
			result = e.toString();
		}

		return result;
	}

	/*
	 * JSON CONVERSION
	 */

	@Override
	public JSONObject toJson() {
		JSONObject jsonObj;

		try {
			jsonObj = convertToJson();
		}
		catch (JSONException e) {
			Log.w("Could not convert FlightNote to JSON", e);
			// Callers get null rather than an exception, so they must null-check the result.
			jsonObj = null;
		}

		return jsonObj;
	}

	@Override
	public boolean fromJson(JSONObject jsonObj) {
		boolean success;
		try {
			// loadFromJson assigns mType before reading "key", so a false result can leave the
			// type updated while mKey keeps its old value.
			loadFromJson(jsonObj);
			success = true;
		}
		catch (JSONException e) {
			Log.w("Could not convert JSON to FlightNote", e);
			success = false;
		}

		return success;
	}

	/**
	 * Do not use manually. Use toJson() instead.
	 */
	@Deprecated
	public JSONObject convertToJson() throws JSONException {
		JSONObject obj = new JSONObject();

		obj.put("version", VERSION);
		obj.put("type", mType);
		obj.put("key", mKey);

		return obj;
	}

	/**
	 * Do not use manually. Use fromJson() instead.
	 */
	@Deprecated
	public void loadFromJson(JSONObject json) throws JSONException {
		mType = json.getInt("type");
		mKey = json.getString("key");
	}

}
