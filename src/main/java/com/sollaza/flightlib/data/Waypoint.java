package com.sollaza.flightlib.data;

import com.sollaza.android.Log;
import com.sollaza.android.json.JSONable;
import com.sollaza.flightlib.data.sources.FlightStatsDbUtils;
import com.sollaza.flightlib.utils.DateTimeUtils;

import java.util.Calendar;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * One end of a flight: the airport, its gate and terminal, and the times known for it.
 * 
 * Times sit in slots by position (0 published/generic, 1 gate, 2 runway) and accuracy (0 date
 * only, 2 scheduled, 3 estimated, 4 actual). They are kept as the FlightStats-style wall-clock
 * strings they came in ("yyyy-MM-ddTHH:mm...") and turned into Calendars in the airport's time
 * zone when asked for.
 */
public class Waypoint implements JSONable {

	private static final int VERSION = 1;

	public static final int ACTION_DEPARTURE = 1;
	public static final int ACTION_ARRIVAL = 2;
	public static final int ACTION_DIVERTED = 3;

	private static final int NUM_POSITIONS = 3;
	private static final int NUM_ACCURACIES = 5;

	// 1 = departure, 2 = arrival, 3 = diverted
	public int mAction;

	public String mAirportCode;

	private String mGate;
	private String mTerminal;

	// [position][accuracy], the raw strings
	private String[][] mDateTimes = new String[NUM_POSITIONS][NUM_ACCURACIES];

	// The airport looked up for mCachedAirportCode
	private transient Airport mCachedAirport;
	private transient String mCachedAirportCode;

	public Waypoint(int action) {
		mAction = action;
	}

	public Waypoint(JSONObject json) throws JSONException {
		loadFromJson(json);
	}

	/*
	 * TIMES
	 */

	/**
	 * Stores a time in its slot, replacing what was there. Null or empty strings are ignored.
	 */
	public void addDateTime(int position, int accuracy, String dateTime) {
		if (dateTime == null || dateTime.length() == 0) {
			return;
		}
		mDateTimes[position][accuracy] = dateTime;
	}

	/**
	 * @return the time in this exact slot, in the airport's zone, or null
	 */
	public Calendar getDateTime(int position, int accuracy) {
		String dateTime = mDateTimes[position][accuracy];
		if (dateTime == null) {
			return null;
		}

		Calendar cal = DateTimeUtils.parseFlightStatsDateTime(dateTime);
		// The fields are not resolved yet, so the new zone reads them as its own wall clock
		cal.setTimeZone(getTimeZone());
		return cal;
	}

	/**
	 * @return for this position: actual, else estimated, else scheduled, else the date
	 */
	public Calendar getMostAccurateDateTime(int position) {
		return firstOf(position, 4, position, 3, position, 2, position, 0);
	}

	/**
	 * @return for this accuracy: gate, else runway, else the published slot
	 */
	public Calendar getBestPositionForDateTime(int accuracy) {
		return firstOf(1, accuracy, 2, accuracy, 0, accuracy);
	}

	/**
	 * The best current estimate of when this event happens: gate actual, gate estimated, runway
	 * actual, runway estimated, gate scheduled, published, runway scheduled, then the date.
	 * 
	 * @return that time, or null when nothing is known
	 */
	public Calendar getMostRelevantDateTime() {
		return firstOf(1, 4, 1, 3, 2, 4, 2, 3, 1, 2, 0, 2, 2, 2, 0, 0);
	}

	/**
	 * @return the time to search this flight by: published, else the date, else gate scheduled,
	 *         else the most relevant time
	 */
	public Calendar getBestSearchDateTime() {
		Calendar cal = firstOf(0, 2, 0, 0, 1, 2);
		if (cal == null) {
			cal = getMostRelevantDateTime();
		}
		return cal;
	}

	/**
	 * @param slots
	 *            position and accuracy pairs, in order of preference
	 */
	private Calendar firstOf(int... slots) {
		for (int i = 0; i < slots.length; i += 2) {
			if (mDateTimes[slots[i]][slots[i + 1]] != null) {
				return getDateTime(slots[i], slots[i + 1]);
			}
		}
		return null;
	}

	/**
	 * Measures the first known of actual gate, estimated gate, actual runway and estimated runway
	 * against the schedule of the same position (or the published one). Without both, the delay is
	 * of type 0 and 0 minutes.
	 * 
	 * @return never null
	 */
	public Delay getDelay() {
		Delay delay = new Delay();
		delay.mAction = mAction;

		int[][] candidates = { { Delay.TYPE_ACTUAL_GATE, 1, 4 }, { Delay.TYPE_ESTIMATED_GATE, 1, 3 },
				{ Delay.TYPE_ACTUAL_RUNWAY, 2, 4 }, { Delay.TYPE_ESTIMATED_RUNWAY, 2, 3 } };
		for (int[] candidate : candidates) {
			Calendar chosen = getDateTime(candidate[1], candidate[2]);
			if (chosen != null) {
				Calendar scheduled = getDateTime(candidate[1], 2);
				if (scheduled == null) {
					scheduled = getDateTime(0, 2);
				}
				if (scheduled != null) {
					delay.mDelayType = candidate[0];
					delay.mDelay = DateTimeUtils.compareDateTimes(scheduled, chosen);
				}
				break;
			}
		}

		return delay;
	}

	/*
	 * AIRPORT, GATE, TERMINAL
	 */

	/**
	 * @return the airport from the database, or null when the code is unknown
	 */
	public Airport getAirport() {
		String code = mAirportCode;
		if (mCachedAirport == null || code == null || !code.equals(mCachedAirportCode)) {
			mCachedAirport = FlightStatsDbUtils.getAirport(code);
			mCachedAirportCode = code;
		}
		return mCachedAirport;
	}

	/**
	 * @return the airport's zone, or the device's when the airport or its zone is unknown
	 */
	private TimeZone getTimeZone() {
		Airport airport = getAirport();
		if (airport != null && airport.mTimeZone != null) {
			return airport.mTimeZone;
		}
		return TimeZone.getDefault();
	}

	public String getGate() {
		return mGate;
	}

	public void setGate(String gate) {
		mGate = gate;
	}

	public boolean hasGate() {
		return mGate != null && mGate.length() > 0;
	}

	public String getTerminal() {
		return mTerminal;
	}

	public void setTerminal(String terminal) {
		mTerminal = terminal;
	}

	public boolean hasTerminal() {
		return mTerminal != null && mTerminal.length() > 0;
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
			Log.w("Could not convert Waypoint to JSON", e);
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
			Log.w("Could not convert JSON to Waypoint", e);
			success = false;
		}

		return success;
	}

	private JSONObject convertToJson() throws JSONException {
		JSONObject obj = new JSONObject();

		obj.put("version", VERSION);
		obj.put("action", mAction);
		obj.put("airportCode", mAirportCode);
		obj.put("gate", mGate);
		obj.put("terminal", mTerminal);

		JSONArray dateTimes = new JSONArray();
		for (int position = 0; position < NUM_POSITIONS; position++) {
			for (int accuracy = 0; accuracy < NUM_ACCURACIES; accuracy++) {
				if (mDateTimes[position][accuracy] != null) {
					JSONObject dateTime = new JSONObject();
					dateTime.put("position", position);
					dateTime.put("accuracy", accuracy);
					dateTime.put("value", mDateTimes[position][accuracy]);
					dateTimes.put(dateTime);
				}
			}
		}
		obj.put("dateTimes", dateTimes);

		return obj;
	}

	private void loadFromJson(JSONObject json) throws JSONException {
		// Only "action" is required; "version" is ignored
		mAction = json.getInt("action");
		mAirportCode = optString(json, "airportCode");
		mGate = optString(json, "gate");
		mTerminal = optString(json, "terminal");

		mDateTimes = new String[NUM_POSITIONS][NUM_ACCURACIES];
		JSONArray dateTimes = json.optJSONArray("dateTimes");
		if (dateTimes != null) {
			for (int i = 0; i < dateTimes.length(); i++) {
				JSONObject dateTime = dateTimes.getJSONObject(i);
				addDateTime(dateTime.getInt("position"), dateTime.getInt("accuracy"), optString(dateTime, "value"));
			}
		}
	}

	/**
	 * @return the string under key, or null when it is absent or JSON null
	 */
	static String optString(JSONObject json, String key) {
		return json.isNull(key) ? null : json.optString(key);
	}
}
