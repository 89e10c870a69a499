package com.sollaza.flightlib.data;

import com.sollaza.android.Log;
import com.sollaza.android.json.JSONUtils;
import com.sollaza.android.json.JSONable;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

// A Trip object represents one or more flights tracked on this device.
// It also includes any associated smart tags, plus the travelers on
// any of those associated flights.
public class Trip implements Comparable<Trip>, JSONable {

	private static final int VERSION = 1;

	// The ID for this trip
	private String mTripId;

	// The TripIt trips ID for this trips
	// XXX: see if there's a nicer way to do this
	private int mTripItId;

	// A human-readable, free-entry, name for this trips
	private String mName;

	// Has status, has smart tags, has travelers
	private List<TrackedFlight> mTrackedFlights;
	private Set<String> mTags;

	public Trip() {
		// A random ID for new trips, replaced by fromJson and fromMinimalJson. -1 marks no TripIt
		// ID.
		mTripId = UUID.randomUUID().toString();
		mTripItId = -1;
		mTrackedFlights = new ArrayList<TrackedFlight>();
		mTags = new HashSet<String>();
	}

	/*
	 * JSON CONVERSION
	 */

	@Override
	public JSONObject toJson() {
		JSONObject json = null;

		try {
			json = new JSONObject();
			json.put("version", VERSION);
			// Readers use this flag to choose between fromJson and fromMinimalJson.
			json.put("minimal", false);
			json.put("tripId", mTripId);
			json.put("tripItId", mTripItId);
			json.put("name", mName);
			JSONUtils.putJSONableList(json, "trackedFlights", mTrackedFlights);
			JSONUtils.putStringList(json, "tags", mTags);
		}
		catch (JSONException e) {
			Log.w("Could not convert Trip to JSON", e);
			json = null;
		}

		return json;
	}

	public JSONObject toMinimalJson() {
		JSONObject json = null;

		try {
			json = new JSONObject();
			json.put("version", VERSION);
			json.put("minimal", true);
			json.put("tripId", mTripId);
			json.put("tripItId", mTripItId);
			json.put("name", mName);
			JSONUtils.putStringList(json, "tags", mTags);
			// Only each flight's getMoFlightId is stored, so fromMinimalJson needs a map from
			// those IDs to TrackedFlight objects.
			json.put("trackedFlightIds", getMoFlightIdJSONArray());
		}
		catch (JSONException e) {
			Log.w("Could not convert Trip to minimal JSON", e);
			json = null;
		}

		return json;
	}

	@Override
	public boolean fromJson(JSONObject json) {
		boolean success = false;

		try {
			boolean minimal = json.getBoolean("minimal");
			// Minimal input returns false and leaves every field unchanged.
			if (minimal) {
				// TODO: Properly handle this error?
				Log.w("Cannot parse a minimal Trip as a full Trip. Try fromMinimalJson() instead.");
			}
			else {
				mTripId = json.getString("tripId");
				// "tripItId" is optional and defaults to -1; the other fields are required.
				mTripItId = json.optInt("tripItId", -1);
				mName = json.getString("name");
				mTrackedFlights = JSONUtils.getJSONableList(json, "trackedFlights", TrackedFlight.class);
				mTags = new HashSet<String>(JSONUtils.getStringList(json, "tags"));

				success = true;
			}
		}
		catch (JSONException e) {
			Log.w("Could not convert JSON to Trip", e);
			success = false;
		}

		return success;
	}

	public boolean fromMinimalJson(JSONObject json, Map<String, TrackedFlight> trackedFlightMap) {
		boolean success = false;

		try {
			boolean minimal = json.getBoolean("minimal");
			if (minimal) {
				mTripId = json.getString("tripId");
				mTripItId = json.optInt("tripItId", -1);
				mName = json.getString("name");

				JSONArray jsonArr = json.getJSONArray("trackedFlightIds");
				for (int a = 0; a < jsonArr.length(); a++) {
					// Appends to the current list rather than replacing it.
					mTrackedFlights.add(trackedFlightMap.get(jsonArr.getString(a)));
				}

				mTags = new HashSet<String>(JSONUtils.getStringList(json, "tags"));

				success = true;
			}
			else {
				// Non-minimal input is parsed as a full trip.
				success = fromJson(json);
			}
		}
		catch (JSONException e) {
			Log.w("Could not convert minimal JSON to Trip", e);
			success = false;
		}

		return success;
	}

	/*
	 * COMPARE/EQUALS
	 */

	@Override
	public int compareTo(Trip another) {
		// In this case, we sort by first flight in the trips.
		int result;

		// Both trips' lists are sorted in place as a side effect. When either is empty, the trip
		// with fewer flights sorts first; two empty trips compare equal.
		if (mTrackedFlights.size() > 0 && another.mTrackedFlights.size() > 0) {
			// Sort each of the interior objects prior to comparison
			Collections.sort(mTrackedFlights);
			Collections.sort(another.mTrackedFlights);

			result = mTrackedFlights.get(0).compareTo(another.mTrackedFlights.get(0));
		}
		else if (mTrackedFlights.size() == another.mTrackedFlights.size()) {
			result = 0;
		}
		else {
			result = mTrackedFlights.size() > another.mTrackedFlights.size() ? 1 : -1;
		}

		return result;
	}

	@Override
	public boolean equals(Object o) {
		// Uses instanceof, unlike TrackedFlight and Traveler, which require the exact class.
		if (o == null || !(o instanceof Trip)) {
			return false;
		}
		else if (o == this) {
			return true;
		}

		// Equality is based on trip IDs only.
		Trip other = (Trip) o;
		return mTripId.equals(other.mTripId);
	}

	@Override
	public int hashCode() {
		// We'll use just a hashcode of the trip ID
		return mTripId.hashCode();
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

	public String getTripId() {
		return mTripId;
	}

	public void setTripId(String tripId) {
		// We need to iterate over all the TrackedFlight's and their associated traveler
		// tripId's so that we can do this swap properly.
		for (TrackedFlight tf : mTrackedFlights) {
			for (Traveler t : tf.getTravelers()) {
				if (t.getTripId().equals(mTripId)) {
					t.setTripId(tripId);
				}
			}
		}

		mTripId = tripId;
	}

	public int getTripItId() {
		return mTripItId;
	}

	public void setTripItId(int tripItId) {
		mTripItId = tripItId;
	}

	public String getName() {
		return mName;
	}

	public void setName(String name) {
		mName = name;
	}

	public List<TrackedFlight> getTrackedFlights() {
		// Returns the live list; adding through it skips addTrackedFlight's merge.
		return mTrackedFlights;
	}

	public ArrayList<Flight> getTrackedFlightsAsFlights() {
		ArrayList<Flight> flights = new ArrayList<Flight>();

		// Sort our list in place
		Collections.sort(mTrackedFlights);

		// Convert the TrackedFlight's to Flight's
		for (TrackedFlight tf : mTrackedFlights) {
			flights.add(tf.getFlight());
		}

		return flights;
	}

	public void addTrackedFlight(TrackedFlight tf) {
		// Duplicates are found by flight equality; a duplicate's travelers are merged into the
		// existing entry.
		int index = mTrackedFlights.indexOf(tf);
		if (index == -1) {
			mTrackedFlights.add(tf);
		}
		else {
			TrackedFlight oldTf = mTrackedFlights.get(index);
			oldTf.mergeWith(tf);
		}
	}

	public boolean removeTrackedFlight(TrackedFlight tf) {
		// TODO: Should we be catching deleting travelers?
		return mTrackedFlights.remove(tf);
	}

	public boolean hasTrackedFlight(TrackedFlight tf) {
		return mTrackedFlights.contains(tf);
	}

	public void addTag(String tag) {
		mTags.add(tag);
	}

	public void removeTag(String tag) {
		mTags.remove(tag);
	}

	public boolean hasTag(String tag) {
		return mTags.contains(tag);
	}

	public Set<String> getTags() {
		return mTags;
	}

	/*
	 * EXTRA OBJECT-SPECIFIC FUNCTIONS
	 */

	private JSONArray getMoFlightIdJSONArray() {
		JSONArray arr = new JSONArray();
		for (TrackedFlight tf : mTrackedFlights) {
			// Every tracked flight must have its Flight set.
			arr.put(tf.getFlight().getMoFlightId());
		}
		return arr;
	}
}
