package com.sollaza.flightlib.data;

import com.sollaza.android.Log;
import com.sollaza.android.json.JSONUtils;
import com.sollaza.android.json.JSONable;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

// This class represents a flight that is being tracked for one or more travelers.
// Each TrackedFlight is its own object, which may include its own travelers (both inputted
// by the user or auto-populated from retrieving a TripIt trip).  Trip's are a grouping
// of one or more TrackedFlight's.
public class TrackedFlight implements Comparable<TrackedFlight>, JSONable {

	private static final int VERSION = 1;

	// The information pertaining to the flight itself.
	private Flight mFlight;

	// All of the travelers associated with this flight. Each traveler's trip ID should
	// be the trip ID associated with this flight.
	private List<Traveler> mTravelers;

	public TrackedFlight() {
		mTravelers = new ArrayList<Traveler>();
	}

	/*
	 * JSON CONVERSION
	 */

	@Override
	public JSONObject toJson() {
		JSONObject json = new JSONObject();

		try {
			json.put("version", VERSION);
			JSONUtils.putJSONableList(json, "travelers", mTravelers);
			// mFlight must be set before serializing; compareTo, equals and hashCode also need it.
			json.put("flight", mFlight.toJson());
		}
		catch (JSONException e) {
			Log.w("Could not convert TrackedFlight to JSON", e);
			json = null;
		}

		return json;
	}

	@Override
	public boolean fromJson(JSONObject json) {
		boolean success = false;

		try {
			// mFlight is assigned before travelers are read, so a later failure leaves the new
			// flight with the old traveler list.
			mFlight = new Flight(json.getJSONObject("flight"));
			mTravelers = JSONUtils.getJSONableList(json, "travelers", Traveler.class);
			success = true;
		}
		catch (JSONException e) {
			Log.w("Could not convert JSON to TrackedFlight", e);
			success = false;
		}

		return success;
	}

	/*
	 * COMPARE/EQUALS
	 */

	@Override
	public int compareTo(TrackedFlight another) {
		// Currently, it just compares on the flights.
		return mFlight.compareTo(another.mFlight);
	}

	/**
	 * Equality and hash use only the flight, so Trip.addTrackedFlight merges entries with the same
	 * flight regardless of travelers.
	 */
	@Override
	public boolean equals(Object o) {
		if (o == null || o.getClass() != this.getClass()) {
			return false;
		}
		else if (this == o) {
			return true;
		}

		TrackedFlight other = (TrackedFlight) o;

		return mFlight.equals(other.mFlight);
	}

	@Override
	public int hashCode() {
		return mFlight.hashCode();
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

	public Flight getFlight() {
		return mFlight;
	}

	public void setFlight(Flight flight) {
		mFlight = flight;
	}

	public void addTraveler(Traveler t) {
		// Duplicates are found by Traveler.equals (name and trip ID). A match only has its empty
		// fields filled and is never replaced.
		int index = mTravelers.indexOf(t);
		if (index == -1) {
			mTravelers.add(t);
		}
		else {
			// Traveler already exists, update its information.
			Traveler oldT = mTravelers.get(index);
			oldT.updateFrom(t);
		}
	}

	public void addAllTravelers(Collection<Traveler> c) {
		for (Traveler t : c) {
			addTraveler(t);
		}
	}

	public boolean removeTraveler(Traveler t) {
		return mTravelers.remove(t);
	}

	public boolean removeAllTravelers(Collection<Traveler> c) {
		return mTravelers.removeAll(c);
	}

	public boolean hasTraveler(Traveler traveler) {
		return mTravelers.contains(traveler);
	}

	public List<Traveler> getTravelers() {
		// Returns the live list; adding through it skips the duplicate check.
		return mTravelers;
	}

	/**
	 * Same merge rule as addTraveler. The flight itself is left unchanged.
	 */
	public void mergeWith(TrackedFlight trackedFlight) {
		// Add all travelers
		for (Traveler t : trackedFlight.mTravelers) {
			int index = mTravelers.indexOf(t);
			if (index > -1) {
				mTravelers.get(index).updateFrom(t);
			}
			else {
				mTravelers.add(t);
			}
		}
	}
}
