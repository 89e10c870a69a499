/*
 * Holds a plane's position as integer latitude and longitude, along with its altitude, its speed
 * in knots and its last update time. It exposes the position through Location and converts speed
 * to miles and kilometres per hour. It converts itself to and from JSON, with toJson and fromJson
 * catching and logging the JSONException that convertToJson and loadFromJson throw.
 */
package com.sollaza.flightlib.data;

import com.sollaza.android.Log;
import com.sollaza.android.json.JSONable;

import java.util.Calendar;
import java.util.TimeZone;

import org.json.JSONException;
import org.json.JSONObject;

public class Plane implements Location, JSONable {

	private static final int VERSION = 1;

	private static final double KNOTS_TO_MPH = 1.15077945;
	private static final double KNOTS_TO_KPH = 1.852;

	// The altitude of the plane, -1 if unknown.
	public int mAltitude = -1;

	// The speed of the plane in knots, -1 if unknown.
	public int mSpeed = -1;

	// The position of the plane
	public int mLatE6;
	public int mLonE6;

	/**
	 * A millisecond timestamp, matching the default taken from Calendar.getTimeInMillis in
	 * loadFromJson; the UTC zone chosen there does not change that value.
	 */
	public long mLastUpdated;

	public Plane() {

	}

	public Plane(JSONObject json) throws JSONException {
		loadFromJson(json);
	}

	@Override
	public int getLatE6() {
		return mLatE6;
	}

	@Override
	public int getLonE6() {
		return mLonE6;
	}

	public int getSpeedInKnots() {
		return mSpeed;
	}

	public int getSpeedInMilesPerHour() {
		return (int) Math.round(mSpeed * KNOTS_TO_MPH);
	}

	/**
	 * Math.round returns a long, which is cast back to int; for example, 450 knots gives 833.4,
	 * rounded to 833. An unknown speed of -1 comes out as -2 here and -1 in miles per hour.
	 */
	public int getSpeedInKilometersPerHour() {
		return (int) Math.round(mSpeed * KNOTS_TO_KPH);
	}

	@Override
	public String toString() {
		String result;

		try {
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
			Log.w("Could not convert Plane to JSON", e);
			jsonObj = null;
		}

		return jsonObj;
	}

	@Override
	public boolean fromJson(JSONObject jsonObj) {
		boolean success;
		try {
			loadFromJson(jsonObj);
			success = true;
		}
		catch (JSONException e) {
			Log.w("Could not convert JSON to Plane", e);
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
		obj.put("altitude", mAltitude);
		obj.put("speed", mSpeed);
		obj.put("latE6", mLatE6);
		obj.put("lonE6", mLonE6);
		obj.put("lastUpdated", mLastUpdated);

		return obj;
	}

	/**
	 * Do not use manually. Use fromJson() instead.
	 */
	@Deprecated
	public void loadFromJson(JSONObject json) throws JSONException {
		// Altitude, speed and both coordinates are required, so a missing one throws JSONException
		// and leaves the fields read so far already overwritten; "version" is ignored.
		mAltitude = json.getInt("altitude");
		mSpeed = json.getInt("speed");
		mLatE6 = json.getInt("latE6");
		mLonE6 = json.getInt("lonE6");
		// Defaults to the current UTC time if missing
		mLastUpdated = json.optLong("lastUpdated", Calendar.getInstance(TimeZone.getTimeZone("UTC")).getTimeInMillis());
	}

}
