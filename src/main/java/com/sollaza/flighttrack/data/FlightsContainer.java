/*
 * Keeps the app's flight list in memory and stores it as a JSON array in a private app file.
 * loadSavedFlights must run first, because most methods use mFlights without a null check. Loading
 * reads the main file and then appends the entries of four legacy files. Saving writes the main
 * file and deletes the legacy files, so their data moves into the main file on the first
 * successful save. refreshFlights runs the registered transforms over the list in order, then
 * merges updates from FlightSource into the matching stored flights.
 */
package com.sollaza.flighttrack.data;

import android.content.Context;
import android.content.res.Resources;

import com.sollaza.android.Log;
import com.sollaza.android.util.IoUtils;
import com.sollaza.flightlib.data.Flight;
import com.sollaza.flighttrack.data.sources.FlightSource;
import com.sollaza.flighttrack.utils.DataUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;

import org.json.JSONArray;

public class FlightsContainer {

	/**
	 * Main save file, resolved by getFileStreamPath and the IoUtils calls inside the app's private
	 * files directory.
	 */
	private static final String SAVED_FLIGHTS_FILEPATH = "coreflights.dat";

	private static final String LEGACY_TRIPIT_SAVED_FLIGHTS_FILEPATH = "tiflights.dat";

	private static final String LEGACY_FARECOMPARE_SAVED_FLIGHTS_FILEPATH = "fcflights.dat";

	private static final String LEGACY_FLIGHTSTATS_SAVED_FLIGHTS_FILEPATH = "fsflights.dat";

	private static final String LEGACY_REPEATING_SAVED_FLIGHTS_FILEPATH = "rep-flights.dat";

	/**
	 * Stays null until loadSavedFlights runs; after that it is never set back to null, even when
	 * it is empty.
	 */
	protected ArrayList<Flight> mFlights;

	/**
	 * Applied in insertion order, so the constructor's two calls fix which transform runs first.
	 */
	protected ArrayList<FlightListTransform> mTransforms = new ArrayList<FlightListTransform>();

	public FlightsContainer() {
		// The repeating transform is applied before the TripIt one
		addTransform(new RepeatingFlightListTransform());
		addTransform(new TripItFlightListTransform());
	}

	/*
	 * Adds a Flight object to current list. Returns true if the object is a new addition, false if this Flight object
	 * already existed in the list.
	 */
	public boolean addFlight(Flight flight) {
		boolean returnVal = false;
		// Uses equals via contains, so adding an equal but distinct instance returns false and
		// leaves the stored one in place.
		if (!containsFlight(flight)) {
			mFlights.add(flight);
			returnVal = true;
		}
		return returnVal;
	}

	public boolean containsFlight(Flight flight) {
		return mFlights.contains(flight);
	}

	/**
	 * Returns the stored instance rather than the argument, so callers can change the copy the
	 * container holds.
	 */
	public Flight getFlight(Flight flight) {
		// First, lookup by ID instead of by equality
		for (Flight f : mFlights) {
			// Make sure the trip id's match
			if (f.mTripId == flight.mTripId
					// Make sure the flight history id's are set and match
					&& f.mFlightHistoryId != -1 && f.mFlightHistoryId == flight.mFlightHistoryId) {
				return f;
			}
		}
		// Fallback when no stored flight matched on both ids, for example when mFlightHistoryId is
		// -1 on either side.
		for (Flight f : mFlights) {
			if (f.equals(flight)) {
				return f;
			}
		}
		return null;
	}

	public boolean deleteFlight(Flight flight) {
		return mFlights.remove(flight);
	}

	public Collection<Flight> getFlightList() {
		// Returns the live list, not a copy, so a caller that adds or removes entries changes the
		// container.
		return mFlights;
	}

	/*
	 * Loads all of the saved flight data back into memory. Returns false if the data were already loaded.
	 */
	public boolean loadSavedFlights(Context context) {
		Log.v("Loading saved core flight container data...");
		boolean returnval = true;

		// A second call does not read the disk again, so flights loaded or added earlier are kept.
		if (mFlights != null) {
			Log.v("Saved core flight container data are already loaded into memory.");
			returnval = false;
		}
		else {
			File file = context.getFileStreamPath(SAVED_FLIGHTS_FILEPATH);
			if (file.exists()) {
				try {
					// If parsing fails partway through, the flights read before the failure stay
					// in the list and the exception is only logged.
					String fileString = IoUtils.readStringFromFile(SAVED_FLIGHTS_FILEPATH, context);
					JSONArray array = new JSONArray(fileString);
					int count = array.length();
					for (int a = 0; a < count; a++) {
						Flight flight = new Flight(array.getJSONObject(a));

						if (mFlights == null) {
							mFlights = new ArrayList<Flight>();
						}

						mFlights.add(flight);
					}
				}
				catch (Exception e) {
					Log.d("Failed to load core flight data from disk.", e);
				}
			}

			// Covers a missing file, an empty JSON array and a failed parse, so later methods can
			// rely on a non-null list.
			if (mFlights == null) {
				Log.v("Starting new core flight container flight list...");
				mFlights = new ArrayList<Flight>();
			}

			// Load any legacy flights
			loadLegacyFlights(context);
		}

		return returnval;
	}

	/*
	 * All the legacy flight files: TripIt, FareCompare, FlightStats and repeating flights
	 */
	private void loadLegacyFlights(Context context) {
		loadLegacyFlightsFromFile(context, LEGACY_TRIPIT_SAVED_FLIGHTS_FILEPATH);
		loadLegacyFlightsFromFile(context, LEGACY_FARECOMPARE_SAVED_FLIGHTS_FILEPATH);
		loadLegacyFlightsFromFile(context, LEGACY_FLIGHTSTATS_SAVED_FLIGHTS_FILEPATH);
		loadLegacyFlightsFromFile(context, LEGACY_REPEATING_SAVED_FLIGHTS_FILEPATH);
	}

	private void loadLegacyFlightsFromFile(Context context, String filepath) {
		File file = context.getFileStreamPath(filepath);
		boolean existsOnDisk = file.exists();
		try {
			if (existsOnDisk) {
				String fileString = IoUtils.readStringFromFile(filepath, context);
				JSONArray array = new JSONArray(fileString);
				int count = array.length();
				for (int a = 0; a < count; a++) {
					Flight flight = new Flight(array.getJSONObject(a));

					if (mFlights == null) {
						mFlights = new ArrayList<Flight>();
					}

					// Appends with add, not addFlight, so no equality check is made against
					// flights already loaded.
					mFlights.add(flight);
				}
			}
		}
		catch (Exception e) {
			Log.d("Failed to load flight data from legacy file (" + filepath + ").", e);
		}
	}

	/*
	 * Saves all currently loaded flight objects to disk.
	 */
	public boolean saveFlights(Context context) {
		boolean success = false;
		try {
			JSONArray array = new JSONArray();

			for (Flight flight : mFlights) {
				array.put(flight.toJson());
			}

			// If this write throws, the legacy deletion below is skipped, so legacy data is
			// removed only after the main file is written.
			IoUtils.writeStringToFile(SAVED_FLIGHTS_FILEPATH, array.toString(), context);

			// Remove the legacy files
			saveLegacyFlights(context);

			success = true;
		}
		catch (Exception e) {
			Log.e("Could not save core flight container data file.", e);
		}

		return success;
	}

	private void saveLegacyFlights(Context context) {
		context.deleteFile(LEGACY_TRIPIT_SAVED_FLIGHTS_FILEPATH);
		context.deleteFile(LEGACY_FARECOMPARE_SAVED_FLIGHTS_FILEPATH);
		context.deleteFile(LEGACY_FLIGHTSTATS_SAVED_FLIGHTS_FILEPATH);
		context.deleteFile(LEGACY_REPEATING_SAVED_FLIGHTS_FILEPATH);
	}

	public boolean refreshFlights(Context context) {
		// Apply the transforms
		for (FlightListTransform transform : mTransforms) {
			// Transforms change the list in place before the update query, so FlightSource sees
			// the transformed list.
			transform.transform(mFlights, context);
		}

		boolean updated = false;

		Resources r = context.getResources();
		ArrayList<Flight> updatedFlights = FlightSource.getUpdatedFlights(mFlights);
		if (updatedFlights != null) {
			for (Flight newFlight : updatedFlights) {
				// An updated flight with no match in the list is dropped; only existing instances
				// are changed through updateFrom.
				Flight oldFlight = DataUtils.findFlight(mFlights, newFlight);
				if (oldFlight != null) {
					oldFlight.updateFrom(newFlight, r);
				}
			}
			// True whenever FlightSource returned a list, even an empty one or one with no
			// matches.
			updated = true;
		}

		return updated;
	}

	public ArrayList<Flight> getNotificationFlights() {
		// Builds a new list on each call, holding every flight whose mChangeReason is set.
		ArrayList<Flight> changedFlights = new ArrayList<Flight>();
		for (Flight flight : mFlights) {
			if (flight.mChangeReason != null) {
				changedFlights.add(flight);
			}
		}

		return changedFlights;
	}

	public boolean isEmpty() {
		// Null-safe, unlike most methods here, so it can be called before loading.
		return mFlights == null || mFlights.isEmpty();
	}

	public boolean hasTripItFlights() {
		if (mFlights != null) {
			for (Flight flight : mFlights) {
				if (flight.isTripItFlight()) {
					return true;
				}
			}
		}

		return false;
	}

	public void addTransform(FlightListTransform transform) {
		mTransforms.add(transform);
	}

	public void removeTransform(FlightListTransform transform) {
		mTransforms.remove(transform);
	}

	public void transformFlightList(FlightListTransform transform, Context context) {
		// Runs one transform right away without registering it, so refreshFlights will not apply
		// it again.
		transform.transform(mFlights, context);
	}
}
