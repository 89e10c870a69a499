/*
 * Exercises two list transforms directly. The repeating test searches the local server for AA 2
 * two days back, marks the flight repeating and gives it a label, then checks that the transform
 * moves that same object to today. The TripIt test runs the TripIt transform twice on one list:
 * first with Pro set and the app inactive, then without Pro.
 */
package com.sollaza.flighttrack.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.preference.PreferenceManager;

import com.sollaza.flightlib.data.Flight;
import com.sollaza.flightlib.data.FlightCode;
import com.sollaza.flightlib.data.Waypoint;
import com.sollaza.flightlib.utils.DateTimeUtils;
import com.sollaza.flighttrack.app.FlightTrackApp;
import com.sollaza.flighttrack.data.sources.FlightSource;
import com.sollaza.flighttrack.data.sources.TripItSession;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.TimeZone;

import localserver.LocalServer;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class FlightListTransformsTest {

	/**
	 * A repeating flight saved two days ago (AA 2 flies LAX-JFK daily at 15:05) becomes today's
	 * instance of it.
	 */
	@Test
	public void repeatingFlightRollsToToday() throws Exception {
		LocalServer server = new LocalServer();
		// start() returns the server's address, and setting it as flighttrack.server points
		// FlightSource at it; the finally block clears the property so later code does not use a
		// stopped server.
		System.setProperty("flighttrack.server", server.start());
		try {
			TimeZone la = TimeZone.getTimeZone("America/Los_Angeles");
			Calendar twoDaysAgo = Calendar.getInstance(la);
			// Days are counted in Los Angeles time, where AA 2 departs, so "two days ago" and
			// "today" agree with the flight's local dates.
			twoDaysAgo.add(Calendar.DAY_OF_YEAR, -2);
			ArrayList<Flight> found = FlightSource.getFlightsByNumber("AA", "2",
					DateTimeUtils.getTimeInLocalTimeZone(twoDaysAgo), 1);
			Flight flight = found.get(0);
			// The history id is kept to show that the transform swapped in a different flight
			// instance.
			int oldId = flight.mFlightHistoryId;
			flight.mIsRepeating = true;
			flight.mUserLabel = "Commute";

			// The list is a fresh copy but holds the same Flight, and the assertions read that
			// object, so the transform is expected to update it in place.
			new RepeatingFlightListTransform().transform(new ArrayList<Flight>(Arrays.asList(flight)),
					RuntimeEnvironment.getApplication());

			Calendar today = Calendar.getInstance(la);
			Calendar departs = flight.mOrigin.getBestSearchDateTime();
			assertEquals(today.get(Calendar.DAY_OF_YEAR), departs.get(Calendar.DAY_OF_YEAR));
			// Departure hour 15 matches the 15:05 schedule.
			assertEquals(15, departs.get(Calendar.HOUR_OF_DAY));
			assertNotEquals(oldId, flight.mFlightHistoryId);
			assertTrue(flight.mIsRepeating);
			assertEquals("Commute", flight.mUserLabel);
		}
		finally {
			System.clearProperty("flighttrack.server");
			server.stop();
		}
	}

	/**
	 * Without Pro every TripIt flight goes, even with a signed-in session; with Pro in the
	 * background the list stays as it is.
	 */
	@Test
	public void tripItFlightsAreStrippedWithoutPro() throws Exception {
		FlightTrackApp app = (FlightTrackApp) RuntimeEnvironment.getApplication();
		app.mTripItAuth = new TripItSession(new JSONObject("{\"accessToken\":\"t\",\"tokenSecret\":\"s\"}"));
		Flight own = flight("UA", "123");
		Flight tripIt = flight("DL", "45");
		// Setting mTripId is what makes this the TripIt flight of the pair.
		tripIt.mTripId = 9;
		ArrayList<Flight> flights = new ArrayList<Flight>(Arrays.asList(own, tripIt));

		PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("FT_PRO_PURCHASED", true).commit();
		app.mIsActive = false;
		new TripItFlightListTransform().transform(flights, app);
		assertEquals(Arrays.asList(own, tripIt), flights);

		PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("FT_PRO_PURCHASED", false).commit();
		// The same list is transformed again, so it still holds both flights when Pro is turned
		// off.
		new TripItFlightListTransform().transform(flights, app);
		assertEquals(Arrays.asList(own), flights);
	}

	private static Flight flight(String airline, String number) {
		Flight flight = new Flight();
		FlightCode code = new FlightCode();
		code.mAirlineCode = airline;
		code.mNumber = number;
		flight.addFlightCode(code, 3);
		flight.mOrigin = new Waypoint(1);
		flight.mOrigin.mAirportCode = "SFO";
		flight.mOrigin.addDateTime(1, 2, "2030-03-05T10:00");
		flight.mDestination = new Waypoint(2);
		flight.mDestination.mAirportCode = "JFK";
		flight.mDestination.addDateTime(1, 2, "2030-03-05T18:30");
		return flight;
	}
}
