package com.sollaza.flighttrack.data;

import android.content.Context;
import android.content.res.Resources;

import com.sollaza.android.Log;
import com.sollaza.android.util.IoUtils;
import com.sollaza.flightlib.data.Airport;
import com.sollaza.flightlib.data.Flight;
import com.sollaza.flightlib.data.FlightCode;
import com.sollaza.flightlib.data.Waypoint;
import com.sollaza.flightlib.utils.DateTimeUtils;
import com.sollaza.flighttrack.data.sources.FlightSource;
import com.sollaza.flighttrack.utils.DataUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.HashMap;

import org.json.JSONArray;

/**
 * Holds repeating flights only. loadSavedFlights must run before any other method, since mFlights
 * stays null until then.
 */
public class RepeatingFlightsContainer extends FlightsContainer {

	private static final String SAVED_FLIGHTS_FILEPATH = "rep-flights.dat";

	// Useful time constants
	private static final long ONE_DAY = 24 * 60 * 60 * 1000;
	/**
	 * All three constants are in milliseconds. ONE_DAY is 86,400,000, which still fits in int
	 * before widening to long.
	 */
	private static final long ONE_HOUR = 60 * 60 * 1000;
	private static final long TWENTY_THREE_HOURS = 23 * 60 * 60 * 1000;

	private ArrayList<Flight> mFlights;

	@Override
	public boolean addFlight(Flight flight) {
		// Starts true, so adding a repeating flight that is already stored returns true without
		// changing the list. Only non-repeating flights return false.
		boolean didAdd = true;
		Log.v("Adding flight to repeating flights container...");

		if (!flight.mIsRepeating) {
			// Not a repeating flight. :)
			Log.v("Could not add flight to repeating flights container, not a repeating flight.");
			didAdd = false;
		}
		else {
			if (containsFlight(flight)) {
				// Shouldn't actually happen, just sanity checking.
				Log.w("Attempted to add a repeating flight that already exists.");
			}
			else {
				mFlights.add(flight);
			}
		}

		return didAdd;
	}

	@Override
	public boolean containsFlight(Flight flight) {
		return getFlight(flight) != null;
	}

	@Override
	public boolean deleteFlight(Flight flight) {

		if (flight.getPrimaryFlightCode() != null) {
			Log.v("Deleting repeating flight " + flight.getPrimaryFlightCode().formatFlightCode() + "...");
		}

		Flight storedFlight = getFlight(flight);
		boolean didDelete = false;
		if (storedFlight != null) {
			mFlights.remove(storedFlight);
			didDelete = true;
		}
		else {
			Log.w("Flight not found in repeating flights container, not deleting.");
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
		for (Flight flight : mFlights) {
			if (flight.mChangeReason != null) {
				notificationFlights.add(flight);
			}
		}
		return notificationFlights;
	}

	@Override
	public boolean isEmpty() {
		return mFlights.size() == 0;
	}

	@Override
	public boolean loadSavedFlights(Context context) {
		Log.v("Loading saved repeated flights container data...");
		// False only if data was already in memory. A first load returns true whether or not the
		// file existed.
		boolean needsRefresh = true;

		if (mFlights != null) {
			Log.v("Saved repeated flights container data are already loaded into memory.");
			needsRefresh = false;
		}
		else {
			File repeatedFlightsFile = context.getFileStreamPath(SAVED_FLIGHTS_FILEPATH);
			if (repeatedFlightsFile.exists()) {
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
					// Flights read before the failing entry are kept.
					Log.d("Failed to load repeated flights flight data from disk.", e);
				}
			}

			if (mFlights == null) {
				Log.v("Starting new repeated flights flight list...");
				mFlights = new ArrayList<Flight>();
			}
		}

		return needsRefresh;
	}

	/**
	 * TODO: THIS!
	 * There are several problems around repeated flights. 
	 * If a repeated flight is saved, it is not clear which particular instance of that flight it is. 
	 * The flight might be several days out, which means the status fetched for that saved flight will not be useful.
	 */
	@Override
	public boolean refreshFlights(Context context) {
		Log.v("Refreshing flights in repeated flights container...");
		Resources r = context.getResources();

		// Group the repeat flights by which ones have this issue.  
		ArrayList<Flight> incorrectDateFlights = new ArrayList<Flight>();
		HashMap<Integer, Flight> correctDateFlights = new HashMap<Integer, Flight>();
		long twelveHours = 12 * ONE_HOUR;
		// Flights without a history id, or whose date does not fit today, go to
		// incorrectDateFlights. All others are refreshed by id.
		for (Flight flight : mFlights) {
			// If the flight is saved, can't be sure that it is the correct flight
			// TODO: This is such bullshit.  Need to actually somehow make sure that
			// we reconcile the repeating flight with it's saved instance.
			if (flight.mFlightHistoryId == -1) {
				incorrectDateFlights.add(flight);
			}
			else {
				// ok.  We want to compare today's date at the origin with the date of the departure
				Calendar orig = getWaypointLocalTime(flight.mOrigin);
				// Compares calendar dates only: today at the origin's zone against the departure's
				// most relevant date.
				Calendar depart = flight.mOrigin.getMostRelevantDateTime();
				if (orig.get(Calendar.YEAR) != depart.get(Calendar.YEAR)
						|| orig.get(Calendar.DAY_OF_YEAR) != depart.get(Calendar.DAY_OF_YEAR)) {
					if (flight.mStatusCode.equals("A")) {
						// The flight has already departed.  We can use that date.
						correctDateFlights.put(flight.mFlightHistoryId, flight);
					}
					else {
						// Need to use arrival date instead.
						Waypoint dest = flight.getArrivalWaypoint();
						Calendar destCal = getWaypointLocalTime(dest);
						Calendar destDepart = dest.getMostRelevantDateTime();
						long difference = destCal.getTimeInMillis() - destDepart.getTimeInMillis();
						// Accepts only a flight that arrived in the last 12 hours at the
						// destination's zone. A future arrival gives a negative difference and is
						// rejected.
						if (difference > 0 && difference < twelveHours) {
							// Ok, these guys are right.  Can use this date
							correctDateFlights.put(flight.mFlightHistoryId, flight);
						}
						else {
							incorrectDateFlights.add(flight);
						}
					}
				}
				else {
					correctDateFlights.put(flight.mFlightHistoryId, flight);
				}
			}
		}

		// Go through the list of incorrectDateFlights and try to refine the correct info.
		for (Flight badFlight : incorrectDateFlights) {
			// Searches by the primary flight code for the current date at the origin.
			Calendar cal = getWaypointLocalTime(badFlight.mOrigin);
			FlightCode flightCode = badFlight.getPrimaryFlightCode();
			ArrayList<Flight> possibleFlights = FlightSource.getFlightsByNumber(flightCode.mAirlineCode,
					flightCode.mNumber, DateTimeUtils.getTimeInLocalTimeZone(cal), 1);

			// TODO: Hm, should this be determined by distance from today instead?
			// Are there errors caused by the origin date being off?

			if (possibleFlights != null) {
				boolean foundFlight = false;
				for (Flight possibleFlight : possibleFlights) {
					possibleFlight.mIsRepeating = true;
					if (badFlight.equals(possibleFlight)) {
						long oldFlightTime = badFlight.mOrigin.getMostAccurateDateTime(0).getTimeInMillis();
						long possibleFlightTime = possibleFlight.mOrigin.getMostAccurateDateTime(0).getTimeInMillis();

						// Takes the offset within a day, so the date is ignored and only the time
						// of day is compared. For example, an old flight at 08:30 and a candidate
						// at 08:10 three days later differ by 3 days minus 20 minutes. Mod one day
						// that is 23h40m, which is above 23 hours, so it matches.
						long difference = Math.abs(oldFlightTime - possibleFlightTime) % ONE_DAY;
						if (difference < ONE_HOUR || difference > TWENTY_THREE_HOURS) {
							foundFlight = true;
							// A flight matched here is not added to correctDateFlights, so it is
							// not refreshed below in this pass.
							badFlight.updateFrom(possibleFlight);
							break;
						}
					}
				}
				if (!foundFlight) {
					// Hm, that's not good.
					Log.w("Could not find today's repeated flight for flight " + flightCode.formatFlightCode());
				}
			}
		}

		// Finally, actually refresh the flights
		ArrayList<Flight> updatedFlights = FlightSource.getUpdatedFlights(new ArrayList<Flight>(correctDateFlights.values()));
		// A null result leaves the flights as they were. The method still returns true.
		if (updatedFlights != null) {
			for (Flight updatedFlight : updatedFlights) {
				Flight oldFlight = correctDateFlights.get(updatedFlight.mFlightHistoryId);
				if (oldFlight != null) {
					oldFlight.updateFrom(updatedFlight, r);
				}
			}
		}

		return true;
	}

	/**
	 * Returns the current time in the airport's time zone. It falls back to the device's default
	 * zone when the airport or its zone is missing.
	 */
	private Calendar getWaypointLocalTime(Waypoint orig) {
		Airport airport = orig.getAirport();
		if (airport != null && airport.mTimeZone != null) {
			return Calendar.getInstance(airport.mTimeZone);
		}
		else {
			// I suppose all we can do is revert to figuring out the data from the device
			return Calendar.getInstance();
		}
	}

	@Override
	public boolean saveFlights(Context context) {
		try {
			JSONArray arr = new JSONArray();
			for (Flight flight : mFlights) {
				arr.put(flight.toJson());
			}
			// Replaces the whole file with the in-memory list.
			IoUtils.writeStringToFile(SAVED_FLIGHTS_FILEPATH, arr.toString(), context);
			return true;
		}
		catch (Exception e) {
			Log.e("Could not save repeated flights to file.", e);
			return false;
		}
	}
}
