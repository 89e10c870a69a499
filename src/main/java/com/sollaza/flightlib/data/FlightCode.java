package com.sollaza.flightlib.data;

import com.sollaza.flightlib.data.sources.FlightStatsDbUtils;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One airline code and flight number under which a flight is sold, e.g. UA 123. A flight may carry
 * several (its own code plus codeshares).
 */
public class FlightCode {

	/**
	 * Flag bits kept in mFlags: the code is on the airline the user asked for, and the code is the
	 * operating carrier's.
	 */
	public static final int FLAG_REQUESTED = 1;
	public static final int FLAG_OPERATOR = 2;

	public String mAirlineCode;

	// Kept as written, e.g. "0123"
	public String mNumber;

	// Bits of FLAG_REQUESTED and FLAG_OPERATOR, set by Flight.addFlightCode
	public int mFlags;

	public FlightCode() {
	}

	public FlightCode(JSONObject json) throws JSONException {
		mAirlineCode = json.isNull("airlineCode") ? null : json.getString("airlineCode");
		mNumber = json.isNull("number") ? null : json.getString("number");
		mFlags = json.optInt("flags", 0);
	}

	public JSONObject toJson() throws JSONException {
		JSONObject obj = new JSONObject();
		obj.put("airlineCode", mAirlineCode);
		obj.put("number", mNumber);
		obj.put("flags", mFlags);
		return obj;
	}

	/**
	 * @return the short display form, e.g. "UA 123"
	 */
	public String formatFlightCode() {
		return mAirlineCode + " " + mNumber;
	}

	/**
	 * @return the airline from the database, or null when it is unknown
	 */
	public Airline getAirline() {
		return FlightStatsDbUtils.getAirline(mAirlineCode);
	}

	/**
	 * Equal when airline and number match, ignoring case. The flags are not compared.
	 */
	@Override
	public boolean equals(Object o) {
		if (this == o) {
			return true;
		}
		if (!(o instanceof FlightCode)) {
			return false;
		}
		FlightCode other = (FlightCode) o;
		return equalsIgnoreCase(mAirlineCode, other.mAirlineCode) && equalsIgnoreCase(mNumber, other.mNumber);
	}

	@Override
	public int hashCode() {
		int hash = (mAirlineCode == null) ? 0 : hashIgnoreCase(mAirlineCode);
		return hash * 31 + ((mNumber == null) ? 0 : hashIgnoreCase(mNumber));
	}

	@Override
	public String toString() {
		return formatFlightCode();
	}

	private static boolean equalsIgnoreCase(String a, String b) {
		return (a == null) ? b == null : a.equalsIgnoreCase(b);
	}

	private static int hashIgnoreCase(String s) {
		int h = 0;
		for (int i = 0; i < s.length(); i++) {
			h = 31 * h + Character.toLowerCase(Character.toUpperCase(s.charAt(i)));
		}
		return h;
	}
}
