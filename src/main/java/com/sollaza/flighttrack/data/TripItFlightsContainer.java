package com.sollaza.flighttrack.data;

import android.content.Context;
import android.content.res.Resources;

import com.sollaza.android.Log;
import com.sollaza.android.util.IoUtils;
import com.sollaza.flightlib.data.Flight;
import com.sollaza.flightlib.utils.DateTimeUtils;
import com.sollaza.flighttrack.app.FlightTrackApp;
import com.sollaza.flighttrack.data.sources.FlightSource;
import com.sollaza.flighttrack.data.sources.TripIt;
import com.sollaza.flighttrack.data.sources.TripItSession;
import com.sollaza.flighttrack.utils.DataUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;

import org.json.JSONArray;

/**
 * Read-only mirror of the flights in the user's TripIt account. Add and delete always refuse. The
 * list changes only by loading the saved file, refreshing or clearing.
 */
public class TripItFlightsContainer extends FlightsContainer {

	public static final String SAVED_FLIGHTS_FILEPATH = "tiflights.dat";
	
	private ArrayList<Flight> mFlights;
	
	private TripItSession getTripItSession(Context context) {
		FlightTrackApp applicationContext = (FlightTrackApp) context.getApplicationContext();
		TripItSession tiSession = applicationContext.mTripItAuth;
		return tiSession;
	}
	
	private boolean canUseTripIt(Context context) {
		TripItSession tiSession = getTripItSession(context);
		return TripIt.canUseTripIt(context) && tiSession != null && tiSession.isAuthorized();
	}
	
	@Override
	public boolean containsFlight(Flight flight) {
		return DataUtils.findFlight(mFlights, flight) != null;
	}
	
	@Override
	public Flight getFlight(Flight flight) {
		return DataUtils.findFlight(mFlights, flight);
	}

	@Override
	public boolean addFlight(Flight flight) {
		// FlightTrack cannot add a flight to an external source like TripIt
		return false;
	}

	@Override
	public boolean deleteFlight(Flight flight) {
		// FlightTrack cannot delete a flight from an external source like TripIt
		return false;
	}

	@Override
	public Collection<Flight> getFlightList() {
		return mFlights;
	}
	
	@Override
	public ArrayList<Flight> getNotificationFlights() {
		ArrayList<Flight> alertFlights = new ArrayList<Flight>();
		for (Flight flight : mFlights) {
			if (flight.mChangeReason != null) {
				alertFlights.add(flight);
			}
		}
		return alertFlights;
	}
	
	@Override
	public boolean loadSavedFlights(Context context) {
		// Loading happens once. A second call leaves the list in memory untouched and returns
		// false.
		if (mFlights != null) {
			return false;
		}
		
		// Without a usable, authorized TripIt session, the saved file is ignored and the list
		// starts empty.
		if (!canUseTripIt(context)) {
			mFlights = new ArrayList<Flight>();
			return true;
		}
		
		File file = context.getFileStreamPath(SAVED_FLIGHTS_FILEPATH);
		if (file.exists()) {
			try {
				// If parsing fails partway through, flights added before the failure are kept. If
				// it fails before the first flight, the list stays null until the fallback below.
				JSONArray arr = new JSONArray(IoUtils.readStringFromFile(SAVED_FLIGHTS_FILEPATH, context));
				int len = arr.length();
				for (int a = 0; a < len; a++) {
					Flight flight = new Flight(arr.getJSONObject(a));
					if (mFlights == null) {
						mFlights = new ArrayList<Flight>();
					}
					mFlights.add(flight);
				}
			}
			catch (Exception e) {
				// Couldn't load TripIt flights from disk
				Log.d("Failed to load TripIt flight data from disk.", e);
			}
		}

		// After a true return mFlights is never null, which getFlightList, isEmpty and
		// clearFlights depend on.
		if (mFlights == null) {
			Log.v("Starting new TripIt flight list...");
			mFlights = new ArrayList<Flight>();
		}

		return true;
	}
	
	@Override
	public boolean refreshFlights(Context context) {
		Log.v("Refreshing flights in TripIt container...");
		
		if (!canUseTripIt(context)) {
			// If we can no longer use TripIt, clear out the flights
			mFlights.clear();
			return true;
		}
		
		Resources res = context.getResources();
		TripItSession tiSession = getTripItSession(context);
		if (!tiSession.isAuthorized()) {
			return false;
		}
		
		ArrayList<Flight> triPfLights = null;
		
		FlightTrackApp app = (FlightTrackApp) context.getApplicationContext();
		boolean isActive = app.mIsActive;
		// Only a foregrounded app fetches the trip list from TripIt. In the background the current
		// flights are only re-checked, so no new TripIt flights can appear.
		if (isActive) {
			// Get the latest trips
			Log.d("FlightTrack is foregrounded, synchronizing flights with TripIt.");
			triPfLights = TripIt.getTripItFlights(tiSession);
		}
		else {
			// If we aren't synchronizing from TripIt, just use the current copy of flights
			Log.d("FlightTrack is backgrounded, only refreshing current TripIt flights.");
			triPfLights = mFlights;
		}

		ArrayList<Flight> newTripItFlights = new ArrayList<Flight>();
		
		// In the background case both lists hold the same objects, so findFlight matches each
		// flight with itself and updates happen in place.
		ArrayList<Flight> previousTripItFlights = mFlights;
		
		HashMap<Integer,Flight> fsFlightsToRefresh = new HashMap<Integer,Flight>();
		
		if (triPfLights != null) {
			for (Flight tiFlight : triPfLights) {
				// Flights without enough data are kept as they are, with no tracking check and no
				// update.
				if (!tiFlight.hasSufficientData()) {
					newTripItFlights.add(tiFlight);
					continue;
				}
				// Flights that trackTripItFlight rejects are left out of the new list.
				if (!DateTimeUtils.trackTripItFlight(tiFlight)) {
					continue;
				}
				
				// Get the old (matching) flight data and bring its TripIt data up to date
				Flight oldFlight = DataUtils.findFlight(previousTripItFlights, tiFlight);
				if (oldFlight != null) {
					oldFlight.updateTripItDataFrom(tiFlight);
				}

				// Get the departure date in the local time zone of the airport
				Date depDate = DateTimeUtils.getTimeInLocalTimeZone(tiFlight.mOrigin.getMostRelevantDateTime());
				
				// If this flight can't use flight stats yet, just grab the latest schedule data
				if (!DateTimeUtils.useFlightStats(depDate)) {
					// A matched flight whose status code is not "U" is kept even when
					// refreshFareCompareFlight declines or the update returns null.
					if (oldFlight != null && !oldFlight.mStatusCode.equals("U")) {
						// Refresh flights we are tracking
						if (DateTimeUtils.refreshFareCompareFlight(oldFlight)) {
							Flight fareCompareFlight = FlightSource.getUpdatedFlight(oldFlight);
							if (fareCompareFlight != null) {
								oldFlight.updateFrom(fareCompareFlight);
							}
						}
						newTripItFlights.add(oldFlight);
					}
					else {
						// Just get the latest version of the flight data
						Flight updatedFlight = FlightSource.getUpdatedFlight(tiFlight);
						if (updatedFlight != null) {
							tiFlight.updateFrom(updatedFlight);
						}
						newTripItFlights.add(tiFlight);
					}	
				}
				else {
					// Flights with a known history id are fetched together in one batched call
					// below. The map key is that id, so two flights with the same id keep only the
					// last.
					if (oldFlight != null && oldFlight.mFlightHistoryId != -1) {
						// If we have already gotten the FS flight id, then use it to get the updated data
						fsFlightsToRefresh.put(oldFlight.mFlightHistoryId, oldFlight);
					}
					else {
						// Otherwise, get the latest version of the flight from the flight source
						Flight updatedFlight = FlightSource.getUpdatedFlight(tiFlight);
						
						if (updatedFlight != null) {
							if (oldFlight != null) {
								// Merging into the old flight keeps what it already holds. A newly
								// seen flight takes the update directly.
								oldFlight.updateFrom(updatedFlight, res);
								updatedFlight = oldFlight;
							}
							else {
								tiFlight.updateFrom(updatedFlight);
								updatedFlight = tiFlight;
							}
							
							newTripItFlights.add(updatedFlight);
						}
						else {
							// If we weren't able to get an updated flight, settle for the flight from TripIt,
							// merged into the old flight when there is one
							if (oldFlight != null) {
								oldFlight.updateFrom(tiFlight, res);
								updatedFlight = oldFlight;
							}
							else {
								updatedFlight = tiFlight;
							}
							
							newTripItFlights.add(updatedFlight);
						}
					}
				}
			}
			
			// If we queued up any FlightStats ids that we want to refresh, we can do that now
			if (fsFlightsToRefresh.size() > 0) {
				// One failed batch call makes the whole refresh return false and leaves mFlights
				// unchanged, although some flights may already have been updated in place.
				ArrayList<Flight> updatedFlights = FlightSource.getFlightsById(fsFlightsToRefresh.keySet());
				if (updatedFlights == null) {
					// Refreshing by id failed. Abort the refresh.
					return false;
				}
				else if (updatedFlights != null) {
					// If we got a valid result, make sure we take it
					for (Flight updatedFlight : updatedFlights) {
						// Each returned flight is matched back by mFlightHistoryId. Queued flights
						// missing from the response are not added to the new list.
						Flight oldFlight = fsFlightsToRefresh.get(updatedFlight.mFlightHistoryId);
						oldFlight.updateFrom(updatedFlight, res);
						newTripItFlights.add(oldFlight);
					}
				}
				else {
					newTripItFlights.addAll(fsFlightsToRefresh.values());
				}
			}
			
			if (newTripItFlights.size() > 0) {
				// Get trip names for the new flight data
				HashMap<Integer, String> tripNames = TripIt.getTripNames(tiSession);
				// When trip names can't be fetched, each flight keeps its current mTripName.
				if (tripNames != null) {
					for (Flight flight : newTripItFlights) {
						// A trip id missing from the map sets the name to null.
						flight.mTripName = tripNames.get(flight.mTripId);
					}
				}
			}
			
			//  Finally, we can now set the array of tripItFlights
			if (!tiSession.isAuthorized()) {
				// User logged out of TripIt during this refresh, simply pretend like this refresh worked
				Log.w("User logged out of TripIt while refresh was in progress.");
			}
			else {
				// The session is checked again because the network calls above take time. A logout
				// in the meantime discards the new list but still returns true.
				mFlights = newTripItFlights;
			}
			
			return true;
		}
		
		// Reached only when the foreground fetch from TripIt returned null; the list stays as it
		// was.
		return false;
	}

	@Override
	public boolean saveFlights(Context context) {
		// Nothing is written while TripIt is unusable, so any earlier file stays on disk.
		if (!canUseTripIt(context)) {
			return false;
		}
		
		try {
			JSONArray arr = new JSONArray();
			for (Flight flight : mFlights) {
				arr.put(flight.toJson());
			}
			IoUtils.writeStringToFile(SAVED_FLIGHTS_FILEPATH, arr.toString(), context);
			return true;
		}
		catch (Exception e) {
			Log.e("Could not save TripIt flights to file.", e);
		}
		
		return false;
	}

	public void clearFlights() {
		mFlights.clear();
	}

	@Override
	public boolean isEmpty() {
		return (mFlights.size() == 0);
	}
}
