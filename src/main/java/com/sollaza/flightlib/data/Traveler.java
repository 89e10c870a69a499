package com.sollaza.flightlib.data;

import com.sollaza.android.Log;
import com.sollaza.android.json.JSONable;

import org.json.JSONException;
import org.json.JSONObject;

// Class that represents travelers on flights.  This should be kept
// as near to a mirror of TripIt as possible.
public class Traveler implements Comparable<Traveler>, JSONable {

	private static final int VERSION = 1;

	// The name of the traveler
	private String mName;

	// The trip ID that this traveler is linked to
	private String mTripId;

	// The flight seat, if any
	private String mSeat;

	// The confirmation number, if any
	private String mConfNumber;

	// Any additional notes
	private String mNotes;

	public Traveler() {
	}

	public Traveler(JSONObject json) {
		// Turns fromJson's false into an exception so a half-filled Traveler is never returned.
		if (!fromJson(json)) {
			throw new IllegalArgumentException("JSON does not contain a valid Traveler");
		}
	}

	/*
	 * JSON CONVERSION
	 */

	@Override
	public JSONObject toJson() {
		JSONObject json = new JSONObject();

		try {
			json.put("version", VERSION);
			json.put("name", mName);
			json.put("tripId", mTripId);
			// putOpt skips nulls, so absent optional fields leave no key.
			json.putOpt("seat", mSeat);
			json.putOpt("confirmationNumber", mConfNumber);
			json.putOpt("notes", mNotes);
		}
		catch (JSONException e) {
			Log.w("Could not convert Traveler to JSON", e);
			json = null;
		}

		return json;
	}

	@Override
	public boolean fromJson(JSONObject json) {
		boolean success = false;

		try {
			mName = json.getString("name");
			mTripId = json.getString("tripId");
			// A missing key reads back as null, so after a round trip updateFrom can still
			// fill it.
			mSeat = json.optString("seat", null);
			mConfNumber = json.optString("confirmationNumber", null);
			mNotes = json.optString("notes", null);

			success = true;
		}
		catch (JSONException e) {
			Log.w("Could not convert JSON to Traveler", e);
			success = false;
		}

		return success;
	}

	/*
	 * COMPARE/EQUALS
	 */

	@Override
	public int compareTo(Traveler another) {
		// Orders by name, then seat, with a set seat before a null one. Trip ID is ignored, so 0
		// here does not imply equals.
		int result;

		if (another != null) {
			result = mName.compareTo(another.mName);
			if (result == 0) {
				if (mSeat != null) {
					result = another.mSeat != null ? mSeat.compareTo(another.mSeat) : -1;
				}
				else if (another.mSeat == null) {
					return 0;
				}
				else {
					return 1;
				}
			}
		}
		else {
			// A null argument sorts after this traveler.
			result = -1;
		}

		return result;
	}

	@Override
	public boolean equals(Object o) {
		if (o == null || o.getClass() != this.getClass()) {
			return false;
		}
		else if (this == o) {
			return true;
		}

		Traveler other = (Traveler) o;

		// Only name and trip ID decide equality; seat, confirmation and notes are ignored. mName
		// must be non-null.
		if (this.mName.equals(other.mName)) {
			if (this.mTripId.equals(other.mTripId)) {
				return true;
			}
			else {
				return false;
			}
		}

		return false;
	}

	@Override
	public int hashCode() {
		// hashcode includes name and trip ID only.
		StringBuilder builder = new StringBuilder();
		// Uses the same fields as equals, so equal travelers hash alike.
		builder.append(mName);
		builder.append(mTripId);
		return builder.toString().hashCode();
	}

	/*
	 * TO STRING
	 */

	@Override
	public String toString() {
		String result;

		try {
			result = toJson().toString(4);
		}
		catch (JSONException e) {
			result = e.toString();
		}

		return result;
	}

	/*
	 * GETTERS/SETTERS
	 */

	public String getName() {
		return mName;
	}

	public void setName(String name) {
		mName = name;
	}

	public String getSeat() {
		return mSeat;
	}

	public void setSeat(String seat) {
		mSeat = seat;
	}

	public String getConfNumber() {
		return mConfNumber;
	}

	public void setConfNumber(String confNumber) {
		mConfNumber = confNumber;
	}

	public String getNotes() {
		return mNotes;
	}

	public void setNotes(String notes) {
		mNotes = notes;
	}

	public String getTripId() {
		return mTripId;
	}

	public void setTripId(String tripId) {
		mTripId = tripId;
	}

	/*
	 * EXTRA OBJECT FUNCTIONS
	 */

	// Fills in fields that are missing here from the other traveler.
	public void updateFrom(Traveler traveler) {
		// Only null fields are filled. When both values are set and differ, the existing value is
		// kept.
		if (mSeat == null && traveler.mSeat != null) {
			mSeat = traveler.mSeat;
		}
		else if (mSeat != null && traveler.mSeat != null) {
			if (!mSeat.equals(traveler.mSeat)) {
				// TODO: We should probably do something more
			}
		}

		if (mConfNumber == null && traveler.mConfNumber != null) {
			mConfNumber = traveler.mConfNumber;
		}
		else if (mConfNumber != null && traveler.mConfNumber != null) {
			if (!mConfNumber.equals(traveler.mConfNumber)) {
				// TODO: We should probably do something more
			}
		}

		if (mNotes == null && traveler.mNotes != null) {
			mNotes = traveler.mNotes;
		}
		else if (mNotes != null && traveler.mNotes != null) {
			if (!mNotes.equals(traveler.mNotes)) {
				// TODO: We should probably do something more
			}
		}
	}
}
