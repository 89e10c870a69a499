/*
 * Tests how a saved Flight absorbs a fetched update and how Flight equality matches flights. The
 * flight() helper builds a flight with one code, an origin with a gate and two date entries, and a
 * destination, and each test edits a fresh copy to bring in one difference at a time. The first
 * test walks one saved flight through four updates, checking the change reason, the extra reasons,
 * the seen flag and the status; the second compares codes, days, routes and the repeating flag.
 */
package com.sollaza.flightlib.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.res.Resources;

import com.sollaza.flightlib.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class FlightTest {

	private static Flight flight(String airline, String number, String date) {
		Flight f = new Flight();
		f.mStatusCode = "S";
		FlightCode code = new FlightCode();
		code.mAirlineCode = airline;
		code.mNumber = number;
		f.addFlightCode(code, 3);
		f.mOrigin = new Waypoint(1);
		f.mOrigin.mAirportCode = "SFO";
		f.mOrigin.setGate("A1");
		// The delayed update below adds another origin entry with first argument 1 at 10:45, 45
		// minutes after the 10:00 set here.
		f.mOrigin.addDateTime(0, 2, date + "T10:00");
		f.mOrigin.addDateTime(1, 2, date + "T10:00");
		f.mDestination = new Waypoint(2);
		f.mDestination.mAirportCode = "JFK";
		f.mDestination.addDateTime(1, 2, date + "T18:30");
		return f;
	}

	@Test
	public void updateWithChangesSetsTheChangeReason() {
		Resources r = RuntimeEnvironment.getApplication().getResources();

		Flight saved = flight("UA", "123", "2012-03-05");
		Flight update = flight("UA", "123", "2012-03-05");
		update.mOrigin.setGate("B5");
		saved.updateFrom(update, r);
		// One difference gives one reason naming the new gate, no extra reasons, and a change not
		// yet seen.
		assertEquals(r.getString(R.string.gate_changed_origin_template, "B5"), saved.mChangeReason);
		assertNull(saved.mExtraChangeReasons);
		assertFalse(saved.mHasSeenChange);
		assertEquals("B5", saved.mOrigin.getGate());

		// A 45 minute delay and a new arrival gate: two reasons
		saved.mHasSeenChange = true;
		update = flight("UA", "123", "2012-03-05");
		update.mOrigin.setGate("B5");
		update.mOrigin.addDateTime(1, 3, "2012-03-05T10:45");
		update.mDestination.setGate("22");
		saved.updateFrom(update, r);
		// Two or more differences replace the main reason with the generic multiple-reasons text
		// and list each reason in mExtraChangeReasons, the takeoff one first.
		assertEquals(r.getString(R.string.multiple_reasons), saved.mChangeReason);
		assertTrue(saved.mExtraChangeReasons.contains(r.getString(R.string.gate_changed_destination_template, "22")));
		assertTrue(saved.mExtraChangeReasons.startsWith(r.getString(R.string.flight_takeoff_changed_template, "")));
		assertFalse(saved.mHasSeenChange);
		assertEquals(R.string.status_delayed, saved.getFlightStatusStrId());

		// Nothing new: the reasons stay as they were
		saved.mChangeReason = null;
		saved.mExtraChangeReasons = null;
		saved.updateFrom(update, r);
		assertNull(saved.mChangeReason);
		assertNull(saved.mExtraChangeReasons);

		// A new status
		update.mStatusCode = "C";
		saved.updateFrom(update, r);
		assertEquals(r.getString(R.string.status_changed_cancelled), saved.mChangeReason);
		assertTrue(saved.isRedAlert());
	}

	@Test
	public void equalFlightsShareACodeRouteAndDayUnlessRepeating() {
		Flight saved = flight("UA", "123", "2012-03-05");
		// Fetched by id: the operator's code plus the saved code as a codeshare, in lower case
		Flight fetched = flight("LH", "9000", "2012-03-05");
		FlightCode codeshare = new FlightCode();
		codeshare.mAirlineCode = "ua";
		codeshare.mNumber = "123";
		fetched.addFlightCode(codeshare, 0);
		assertEquals(saved, fetched);
		assertEquals(saved.hashCode(), fetched.hashCode());

		assertNotEquals(saved, flight("LH", "9000", "2012-03-05"));

		Flight nextDay = flight("UA", "123", "2012-03-06");
		assertNotEquals(saved, nextDay);
		// A repeating flight ignores the date, so one day apart still counts as equal.
		nextDay.mIsRepeating = true;
		assertEquals(saved, nextDay);

		Flight otherRoute = flight("UA", "123", "2012-03-05");
		otherRoute.mDestination.mAirportCode = "EWR";
		assertNotEquals(saved, otherRoute);

		// A flight known only by its id matches nothing
		assertNotEquals(saved, new Flight());
	}
}
