/*
 * Keeps an in-memory list of flights that have no flight history ID, saves it as a JSON array in a
 * private file, and refreshes entries one at a time. loadSavedFlights must run first, since the
 * list stays null until it does and every other method reads it. Lookups go through
 * DataUtils.findFlight, while deleteFlight matches with equals. Refreshing updates flights in
 * place, so a flight already obtained from getFlight or getFlightList shows new data without
 * another lookup.
 */
package com.sollaza.flighttrack.data;

import android.content.Context;
import android.content.res.Resources;

import com.sollaza.android.Log;
import com.sollaza.android.util.IoUtils;
import com.sollaza.flightlib.data.Flight;
import com.sollaza.flightlib.utils.DateTimeUtils;
import com.sollaza.flighttrack.data.sources.FlightSource;
import com.sollaza.flighttrack.utils.DataUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;

import org.json.JSONArray;

public class FareCompareFlightsContainer extends FlightsContainer {

	private static final String SAVED_FLIGHTS_FILEPATH = "fcflights.dat";

	private ArrayList<Flight> mFlights;

	@Override
	public boolean addFlight(Flight flight) {
		boolean didAdd = false;
		Log.v("Adding flight to FareCompare container...");

		// Only flights whose history ID is -1 are accepted; any other ID falls through with didAdd
		// still false.
		if (flight.mFlightHistoryId != -1) {
			// Not really sure how we'd want to handle this.
			// In theory this will never happen.
		}
		else {
			// A duplicate, as judged by findFlight, is rejected and reported as false rather than
			// as success.
			if (DataUtils.findFlight(mFlights, flight) != null) {
				// TODO: Should we return failure here?
				Log.i("Flight already exists in FareCompare container, not adding.");
			}
			else {
				mFlights.add(flight);
				didAdd = true;
			}
		}

		return didAdd;
	}

	@Override
	public boolean containsFlight(Flight flight) {
		return DataUtils.findFlight(mFlights, flight) != null;
	}

	@Override
	public boolean deleteFlight(Flight flight) {
		Log.v("Deleting FareCompare flight " + flight.getPrimaryFlightCode().formatFlightCode() + "...");

		boolean didDelete = false;
		for (Flight f : mFlights) {
			// Dumb flight compare.
			if (f.equals(flight)) {
				mFlights.remove(f);
				didDelete = true;
				// Leaving the loop right after remove is required, because continuing a for-each
				// over a list that was just changed would throw ConcurrentModificationException.
				break;
			}
		}

		if (!didDelete) {
			Log.v("Flight not found in FareCompare container, not deleting.");
		}
		return didDelete;
	}

	@Override
	public Flight getFlight(Flight flight) {
		return DataUtils.findFlight(mFlights, flight);
	}

	@Override
	public Collection<Flight> getFlightList() {
		return mFlights;
	}

	@Override
	public ArrayList<Flight> getNotificationFlights() {
		ArrayList<Flight> notificationFlights = new ArrayList<Flight>();
		for (Flight f : mFlights) {
			if (f.mChangeReason != null) {
				notificationFlights.add(f);
			}
		}
		return notificationFlights;
	}

	@Override
	public boolean loadSavedFlights(Context context) {
		Log.v("Loading saved FareCompare container data...");

		boolean needsRefresh = true;

		// Returns false when the list is already loaded, and true when it was just read from disk
		// or started empty, which tells the caller whether a refresh is due.
		if (mFlights != null) {
			Log.v("Saved FareCompare container data are already loaded into memory.");
			needsRefresh = false;
		}
		else {
			File savedFlightsFile = context.getFileStreamPath(SAVED_FLIGHTS_FILEPATH);
			if (savedFlightsFile.exists()) {
				try {
					JSONArray arr = new JSONArray(IoUtils.readStringFromFile(SAVED_FLIGHTS_FILEPATH, context));
					int length = arr.length();
					for (int a = 0; a < length; a++) {
						Flight flight = new Flight(arr.getJSONObject(a));
						if (mFlights == null) {
							mFlights = new ArrayList<Flight>();
						}
						mFlights.add(flight);
					}
				}
				catch (Exception e) {
					// A bad entry stops the read; flights parsed before it stay in the list, and
					// if none were parsed a new empty list is made below.
					Log.d("Failed to load FareCompare flight data from disk.", e);
				}
			}

			if (mFlights == null) {
				Log.v("Starting new FareCompare flight list...");
				mFlights = new ArrayList<Flight>();
			}
		}

		return needsRefresh;
	}

	@SuppressWarnings("unchecked")
	@Override
	public boolean refreshFlights(Context context) {
		Resources r = context.getResources();

		// Iterates over a shallow clone, so the loop does not depend on the list during the
		// network calls; the Flight objects are shared, so updateFrom changes the stored ones.
		ArrayList<Flight> currentFlights = (ArrayList<Flight>) mFlights.clone();
		for (Flight flight : currentFlights) {
			if (DateTimeUtils.refreshFareCompareFlight(flight)) {
				Flight newFlightData = FlightSource.getUpdatedFlight(flight, context);
				if (newFlightData != null) {
					flight.updateFrom(newFlightData, r);
				}
			}
		}

		return true;
	}

	@Override
	public boolean saveFlights(Context context) {
		try {
			JSONArray arr = new JSONArray();
			for (Flight flight : mFlights) {
				arr.put(flight.toJson());
			}
			IoUtils.writeStringToFile(SAVED_FLIGHTS_FILEPATH, arr.toString(), context);
			return true;
		}
		catch (Exception e) {
			Log.e("Could not save FareCompare flights to file.", e);
			return false;
		}
	}

	public void deleteAll(ArrayList<Flight> flights) {
		mFlights.removeAll(flights);
	}

	@Override
	public boolean isEmpty() {
		return mFlights.size() == 0;
	}

}
