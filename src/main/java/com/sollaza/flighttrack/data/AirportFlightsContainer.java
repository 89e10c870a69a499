/*
 * Holds the flights for one airport's departures or arrivals and stores them as JSON in
 * airportflights.dat. loadSavedFlights fills the list from disk once; refreshFlights updates
 * flights still in the air, drops the rest, and tops the list up to ten from an airport query;
 * saveFlights writes the list back. mQueried tells an empty list that was fetched apart from one
 * never fetched. The list cannot be edited by callers.
 */
package com.sollaza.flighttrack.data;

import android.content.Context;

import com.sollaza.android.Log;
import com.sollaza.android.util.IoUtils;
import com.sollaza.flightlib.data.Flight;
import com.sollaza.flightlib.data.sources.AirportQuery;
import com.sollaza.flightlib.data.sources.AirportQueryResponse;
import com.sollaza.flighttrack.data.sources.FlightSource;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

public class AirportFlightsContainer extends FlightsContainer {

	private String mAirportCode;
	private boolean mDepartures;

	/**
	 * True once a refresh has run or saved data shows one did, so an empty list can mean no
	 * flights found rather than not yet asked.
	 */
	private boolean mQueried;

	private final static String SAVED_FLIGHTS_FILEPATH = "airportflights.dat";

	public AirportFlightsContainer(String airportCode, boolean departures) {
		super();
		mQueried = false;

		mAirportCode = airportCode;
		mDepartures = departures;
	}

	public AirportFlightsContainer() {
		super();
		mQueried = false;

		mAirportCode = "MSP";
		mDepartures = true;
	}

	public void setAirportCode(String airportCode) {
		mAirportCode = airportCode;
	}

	public String getAirportCode() {
		return mAirportCode;
	}

	public void setDepartures(boolean departures) {
		mDepartures = departures;
	}

	public boolean hasQueried() {
		return mQueried;
	}

	/**
	 * The list changes only through refreshFlights and clearFlights.
	 */
	@Override
	public boolean addFlight(Flight flight) {
		throw new UnsupportedOperationException("Cannot add a flight to an AirportFlightsContainer.");
	}

	@Override
	public boolean deleteFlight(Flight flight) {
		throw new UnsupportedOperationException("Cannot delete a flight from an AirportFlightsContainer.");
	}

	@Override
	public ArrayList<Flight> getNotificationFlights() {
		throw new UnsupportedOperationException("Cannot get notification flights from an AirportFlightsContainer.");
	}

	@Override
	public boolean loadSavedFlights(Context context) {
		boolean result = true;

		// Returns false when the list is already in memory and true otherwise, even if reading the
		// file failed.
		if (mFlights != null) {
			Log.v("Saved airport container data are already loaded into memory.");
			result = false;
		}
		else {
			File file = context.getFileStreamPath(SAVED_FLIGHTS_FILEPATH);
			if (file.exists()) {
				try {
					String json = IoUtils.readStringFromFile(SAVED_FLIGHTS_FILEPATH, context);
					JSONObject fileObject = new JSONObject(json);

					// Parse the airport code
					mAirportCode = fileObject.getString("airportCode");

					// Parse whether or not it's departures
					mDepartures = fileObject.getBoolean("departures");

					// Parse flights
					JSONArray obj = fileObject.getJSONArray("flights");
					int len = obj.length();
					// If a flight fails to parse, the flights read before it stay in the list and
					// mQueried keeps its previous value.
					for (int a = 0; a < len; a++) {
						Flight f = new Flight(obj.getJSONObject(a));
						if (mFlights == null) {
							mFlights = new ArrayList<Flight>();
						}

						mFlights.add(f);
					}

					// Parse whether or not the flights have been queried (for an empty list)
					mQueried = fileObject.optBoolean("queried", false);
					// Backwards compatibility - if we have flight data, but queried was false
					if (mFlights != null && mFlights.size() > 0) {
						mQueried = true;
					}
				}
				catch (Exception e) {
					Log.d("Failed to load Airport flight data from disk.", e);
				}
			}

			// The list is non-null after any load, so saveFlights and clearFlights can use it.
			if (mFlights == null) {
				Log.v("Starting new Airport container flight list...");
				mFlights = new ArrayList<Flight>();
			}
		}

		return (result);
	}

	@Override
	public boolean refreshFlights(Context context) {
		Log.d("Refreshing airport flights container...");

		// Set before any network call, so even a failed refresh counts as queried.
		mQueried = true;
		boolean flightsRemoved = false;

		if (mFlights != null && mFlights.size() > 0) {
			// A null result returns false and leaves the list untouched.
			ArrayList<Flight> newFlightInfo = FlightSource.getUpdatedFlights(mFlights);

			if (newFlightInfo == null) {
				Log.w("Could not refresh airport flight container.");
				return false;
			}

			// Each updated flight is matched to the held one by indexOf, so this depends on
			// Flight.equals; a flight in the air and below 100 percent complete is updated in
			// place, any other is removed.
			for (Flight f : newFlightInfo) {
				// Filter out any flights that are now landed
				if (f.mStatusCode.equals("A") && f.getPercentComplete() < 1) {
					int index = mFlights.indexOf(f);
					Flight oldFlight = mFlights.get(index);
					oldFlight.updateFrom(f);
				}
				else {
					mFlights.remove(mFlights.indexOf(f));
					flightsRemoved = true;
				}

			}

		}

		if (mFlights == null) {
			mFlights = new ArrayList<Flight>();
		}
		// Example: ten held flights, one removed, leaves nine and triggers a query; with nothing
		// removed and a non-empty list the method returns without querying.
		boolean flightsChanged = flightsRemoved || (mFlights.size() == 0);

		if (!flightsChanged) {
			return true;
		}

		// Only add flights if we don't already have flights that meet that criteria
		AirportQuery query = new AirportQuery(context, mAirportCode, mDepartures, -6, 0);
		AirportQueryResponse response = query.runQuery();
		// A failed query returns false, but removals made above stay in the list.
		if (response == null || !response.getSuccess()) {
			return false;
		}

		// get all the flights
		List<Flight> flights = response.getFlights();

		// Shuffle them, since they aren't in a good order
		Collections.shuffle(flights);

		// Holds only destinations added in this call, so a new flight may share a destination with
		// a flight already held.
		Set<String> airports = new HashSet<String>();

		for (Flight flight : flights) {
			// Add a max of 10 flights
			if (mFlights.size() == 10) {
				break;
			}

			String destination = flight.getArrivalWaypoint().mAirportCode;
			if (airports.contains(destination)) {
				continue;
			}

			// Only add flights that are in the air
			if (!flight.mStatusCode.equals("A")) {
				continue;
			}

			// Skip flights the container already holds
			if (mFlights.contains(flight)) {
				continue;
			}

			mFlights.add(flight);
			airports.add(destination);
		}

		return true;
	}

	@Override
	public boolean saveFlights(Context context) {
		try {
			// Create the airport json object
			JSONObject fileObject = new JSONObject();
			fileObject.put("airportCode", mAirportCode);
			fileObject.put("departures", mDepartures);

			// Add each of the flights
			JSONArray obj = new JSONArray();

			// If the list is null the exception is caught and false is returned; nothing is
			// written.
			for (Flight f : mFlights) {
				obj.put(f.toJson());
			}

			fileObject.put("flights", obj);

			// Add the 'queried' flag
			fileObject.putOpt("queried", mQueried);
			
			IoUtils.writeStringToFile(SAVED_FLIGHTS_FILEPATH, fileObject.toString(), context);
			
			return true;
		}
		catch (Exception e) {
			Log.e("Could not save airport container data file.", e);
			return false;
		}
	}

	public void clearFlights() {
		mQueried = false;
		// Leaves an empty list, so the next refreshFlights skips the update step and queries the
		// airport again.
		mFlights.clear();
	}
}
