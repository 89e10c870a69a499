/*
 * Keeps saved flights in a map keyed by flight history ID, saves them as a JSON array in a private
 * file, and refreshes them with one batch request. loadSavedFlights must run first, because the
 * map stays null until then and every other method reads it. The key makes lookup, contains and
 * delete depend only on the ID, and refreshFlights matches the returned flights back to stored
 * ones by the same ID.
 */
package com.sollaza.flighttrack.data;

import android.content.Context;
import android.content.res.Resources;

import com.sollaza.android.Log;
import com.sollaza.android.util.IoUtils;
import com.sollaza.flightlib.data.Flight;
import com.sollaza.flighttrack.data.sources.FlightSource;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;

import org.json.JSONArray;

public class FlightStatsFlightsContainer extends FlightsContainer {

	private static final String SAVED_FLIGHTS_FILEPATH = "fsflights.dat";

	/**
	 * These are the flights that we keep track of and store on the device
	 * and maintain notifications for.
	 */
	private HashMap<Integer, Flight> mFlights;

	@Override
	public boolean isEmpty() {
		return mFlights.size() == 0;
	}

	@Override
	public boolean addFlight(Flight flight) {
		boolean didAdd = false;
		int flightHistoryId = flight.mFlightHistoryId;
		Log.v("Adding flight " + flightHistoryId + " to FlightStats container...");
		// -1 marks a flight with no history ID; such flights are refused and false is returned.
		if (flightHistoryId == -1) {
			// This case should never happen, as all saved flights will have a flight history id
			Log.w("Could not add flight to FlightStats container, does not have flight history id.");
		}
		else {
			// TODO: Is it necessary to update the data for flights that are saved?
			if (mFlights.containsKey(flightHistoryId)) {
				// Shouldn't actually happen, just sanity checking.
				Log.w("Flight " + flightHistoryId + " already in saved flights list, not adding.");
			}
			else {
				// When the ID is already present the call returns false, so add never replaces a
				// stored Flight object.
				mFlights.put(flightHistoryId, flight);
				didAdd = true;
			}
		}
		return didAdd;
	}

	@Override
	public boolean containsFlight(Flight flight) {
		return mFlights.containsKey(flight.mFlightHistoryId);
	}

	@Override
	public Flight getFlight(Flight flight) {
		// Matches on the ID only, so a different Flight object with the same ID returns the stored
		// instance.
		return mFlights.get(flight.mFlightHistoryId);
	}

	@Override
	public boolean deleteFlight(Flight flight) {
		int flightHistoryId = flight.mFlightHistoryId;
		Log.v("Deleting flight " + flightHistoryId + " from FlightStats container.");

		boolean didDelete = false;
		if (!mFlights.containsKey(flightHistoryId)) {
			Log.w("Could not delete flight " + flightHistoryId + ", flight not in FlightStats container.");
		}
		else {
			mFlights.remove(flightHistoryId);
			didDelete = true;
		}
		return didDelete;
	}

	@Override
	public Collection<Flight> getFlightList() {
		// values() is a view backed by the map, so it reflects later adds and deletes.
		return mFlights.values();
	}

	@Override
	public boolean loadSavedFlights(Context context) {
		Log.v("Loading saved FlightStats container data...");

		boolean needsRefresh = true;

		if (mFlights != null) {
			Log.v("Saved FlightStats container data are already loaded into memory.");
			needsRefresh = false;
		}
		else {
			File flightStatsDataFile = context.getFileStreamPath(SAVED_FLIGHTS_FILEPATH);
			if (flightStatsDataFile.exists()) {
				try {
					JSONArray arr = new JSONArray(IoUtils.readStringFromFile(SAVED_FLIGHTS_FILEPATH, context));
					int length = arr.length();
					for (int a = 0; a < length; a++) {
						Flight flight = new Flight(arr.getJSONObject(a));
						if (mFlights == null) {
							mFlights = new HashMap<Integer, Flight>();
						}
						// Entries in the file that share an ID collapse to the last one read; a
						// failing entry stops the read but keeps the flights loaded before it.
						mFlights.put(flight.mFlightHistoryId, flight);
					}
				}
				catch (Exception e) {
					Log.d("Failed to load FlightStats flight data from disk.", e);
				}
			}

			if (mFlights == null) {
				Log.v("Starting new FlightStats container flight list...");
				mFlights = new HashMap<Integer, Flight>();
			}
		}

		return needsRefresh;
	}

	@Override
	public boolean saveFlights(Context context) {
		try {
			JSONArray arr = new JSONArray();
			for (Flight flight : mFlights.values()) {
				arr.put(flight.toJson());
			}
			IoUtils.writeStringToFile(SAVED_FLIGHTS_FILEPATH, arr.toString(), context);
			return true;
		}
		catch (Exception e) {
			Log.e("Could not save FlightStats container data file.", e);
			return false;
		}
	}

	@Override
	public boolean refreshFlights(Context context) {
		Log.v("Refreshing flights in FlightStats container...");
		Resources r = context.getResources();

		// This is the same map, not a copy, so the updates below change the stored flights in
		// place.
		HashMap<Integer, Flight> currentFlights = mFlights;
		// An empty map skips the request and still reports success.
		if (currentFlights.size() > 0) {
			ArrayList<Flight> newFlightInfo = FlightSource.getUpdatedFlights(new ArrayList<Flight>(currentFlights.values()));
			// A null batch result is the only case that returns false, and nothing is changed
			// then.
			if (newFlightInfo == null) {
				Log.w("Could not refresh saved flights.");
				return false;
			}
			else {
				for (Flight updatedFlight : newFlightInfo) {
					Flight oldFlight = currentFlights.get(updatedFlight.mFlightHistoryId);
					// Returned flights whose ID is not in the map are ignored.
					if (oldFlight != null) {
						oldFlight.updateFrom(updatedFlight, r);
					}
				}
			}
		}

		return true;
	}

	@Override
	public ArrayList<Flight> getNotificationFlights() {
		ArrayList<Flight> notificationFlights = new ArrayList<Flight>();
		for (Flight flight : mFlights.values()) {
			// Flights with a non-null change reason are the ones picked for notifications; the
			// list is rebuilt on each call.
			if (flight.mChangeReason != null) {
				notificationFlights.add(flight);
			}
		}
		return notificationFlights;
	}

}
