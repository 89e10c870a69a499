package com.sollaza.flighttrack.data;

import android.content.Context;

import com.sollaza.android.Log;
import com.sollaza.flightlib.data.Flight;
import com.sollaza.flightlib.utils.DateTimeUtils;
import com.sollaza.flighttrack.app.FlightTrackApp;
import com.sollaza.flighttrack.data.sources.TripIt;
import com.sollaza.flighttrack.data.sources.TripItSession;
import com.sollaza.flighttrack.utils.DataUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;

/**
 * Mirrors the flights of the user's TripIt account into the list. Without a usable, authorized
 * TripIt session every TripIt flight is removed. While the app is in the foreground the flights
 * are synchronized with TripIt: new ones are added, known ones take TripIt's data, and those
 * TripIt no longer lists are removed. In the background the list is left alone and the TripIt
 * flights are only refreshed like any other flight.
 */
public class TripItFlightListTransform implements FlightListTransform {

	@Override
	public void transform(Collection<Flight> flights, Context context) {
		FlightTrackApp app = (FlightTrackApp) context.getApplicationContext();
		TripItSession tiSession = app.mTripItAuth;

		if (!TripIt.canUseTripIt(context) || tiSession == null || !tiSession.isAuthorized()) {
			// Remove all flights with TripIt id
			Iterator<Flight> it = flights.iterator();
			while (it.hasNext()) {
				if (it.next().isTripItFlight()) {
					it.remove();
				}
			}
			return;
		}

		if (!app.mIsActive) {
			Log.d("FlightTrack is backgrounded, only refreshing current TripIt flights.");
			return;
		}

		Log.d("FlightTrack is foregrounded, synchronizing flights with TripIt.");
		ArrayList<Flight> tripItFlights = TripIt.getTripItFlights(tiSession);
		if (tripItFlights == null) {
			// TripIt could not be reached, keep the flights as they are
			return;
		}

		// The TripIt flights worth tracking: those that landed over a day ago are dropped, those
		// without enough data to tell are kept
		ArrayList<Flight> trackedFlights = new ArrayList<Flight>();
		for (Flight tiFlight : tripItFlights) {
			if (!tiFlight.hasSufficientData() || DateTimeUtils.trackTripItFlight(tiFlight)) {
				trackedFlights.add(tiFlight);
			}
		}

		HashMap<Integer, String> tripNames = null;
		if (trackedFlights.size() > 0) {
			tripNames = TripIt.getTripNames(tiSession);
		}

		// The network calls above take time; a logout in the meantime discards their result
		if (!tiSession.isAuthorized()) {
			Log.w("User logged out of TripIt while refresh was in progress.");
			return;
		}

		ArrayList<Flight> currentTripItFlights = new ArrayList<Flight>();
		for (Flight tiFlight : trackedFlights) {
			Flight storedFlight = DataUtils.findFlight(flights, tiFlight);
			if (storedFlight != null) {
				storedFlight.updateTripItDataFrom(tiFlight);
			}
			else {
				flights.add(tiFlight);
				storedFlight = tiFlight;
			}
			currentTripItFlights.add(storedFlight);
		}

		// Remove the TripIt flights TripIt no longer lists
		Iterator<Flight> it = flights.iterator();
		while (it.hasNext()) {
			Flight flight = it.next();
			if (flight.isTripItFlight() && !containsInstance(currentTripItFlights, flight)) {
				it.remove();
			}
		}

		// When trip names can't be fetched, each flight keeps its current name
		if (tripNames != null) {
			for (Flight flight : currentTripItFlights) {
				flight.mTripName = tripNames.get(flight.mTripId);
			}
		}
	}

	private static boolean containsInstance(Collection<Flight> flights, Flight flight) {
		for (Flight f : flights) {
			if (f == flight) {
				return true;
			}
		}
		return false;
	}
}
