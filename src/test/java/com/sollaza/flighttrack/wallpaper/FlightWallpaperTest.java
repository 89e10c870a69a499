/*
 * Saves hand-built flights with chosen status codes and departure offsets through the app. It then
 * starts the wallpaper service and reads the service's private mFlights list to see which flights
 * it kept.
 */
package com.sollaza.flighttrack.wallpaper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import com.sollaza.flightlib.data.Flight;
import com.sollaza.flightlib.data.FlightCode;
import com.sollaza.flightlib.data.Waypoint;
import com.sollaza.flighttrack.app.FlightTrackApp;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class FlightWallpaperTest {

	private static final long HOUR = 60 * 60 * 1000L;

	/** Saves one flight per status, departing the given number of hours from now, and returns the wallpaper's pick. */
	private static List<Flight> keptFlights(String statuses, long... hoursFromNow) {
		SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm");
		ArrayList<Flight> flights = new ArrayList<Flight>();
		for (int i = 0; i < hoursFromNow.length; i++) {
			// Each offset is in hours from the current time, and the arrival is set 6 * HOUR
			// later, so every flight lasts six hours.
			long departure = System.currentTimeMillis() + hoursFromNow[i] * HOUR;
			Flight f = new Flight();
			// Status i is the i-th character, so statuses needs at least one character per offset;
			// flight numbers count up from 100, so index 11 is UA 111.
			f.mStatusCode = statuses.substring(i, i + 1);
			FlightCode code = new FlightCode();
			code.mAirlineCode = "UA";
			code.mNumber = String.valueOf(100 + i);
			f.addFlightCode(code, 3);
			f.mOrigin = new Waypoint(1);
			f.mOrigin.mAirportCode = "SFO";
			f.mOrigin.addDateTime(1, 2, format.format(departure));
			f.mDestination = new Waypoint(2);
			f.mDestination.mAirportCode = "JFK";
			f.mDestination.addDateTime(1, 2, format.format(departure + 6 * HOUR));
			flights.add(f);
		}
		((FlightTrackApp) RuntimeEnvironment.getApplication()).addFlights(flights);
		return ReflectionHelpers.getField(Robolectric.setupService(FlightWallpaper.class), "mFlights");
	}

	@Test
	public void manyActiveFlightsAreCutToMaxFlights() {
		// Eleven flights have status A and one has S, so more flights than MAX_FLIGHTS are active,
		// and the kept list must still be cut down to MAX_FLIGHTS.
		List<Flight> kept = keptFlights("AAAAAAAAAAAS", 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12);
		assertEquals(FlightWallpaper.MAX_FLIGHTS, kept.size());
	}

	/**
	 * Without enough active flights the wallpaper fills up with the flights nearest to now, so the
	 * two far ones are left out.
	 */
	@Test
	public void fillTakesTheFlightsNearestToNow() {
		// All twelve flights are scheduled. UA 100 departs 7200 hours ahead and UA 111 departs
		// 7200 hours back, while the rest lie within ten hours of now, so those two are the
		// farthest.
		List<Flight> kept = keptFlights("SSSSSSSSSSSS", 7200, 1, 2, 3, 4, 5, -6, -7, -8, -9, -10, -7200);
		assertEquals(FlightWallpaper.MAX_FLIGHTS, kept.size());
		for (Flight f : kept) {
			assertFalse(f.getPrimaryFlightCode().mNumber, f.getPrimaryFlightCode().mNumber.matches("100|111"));
		}
	}
}
