package com.sollaza.flightlib.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.res.Resources;

import com.sollaza.flightlib.R;

import java.util.ArrayList;
import java.util.Arrays;

import org.json.JSONObject;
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
		f.mOrigin.addDateTime(0, 2, date + "T10:00");
		f.mOrigin.addDateTime(1, 2, date + "T10:00");
		f.mDestination = new Waypoint(2);
		f.mDestination.mAirportCode = "JFK";
		f.mDestination.addDateTime(1, 2, date + "T18:30");
		return f;
	}

	@Test
	public void jsonRoundTripKeepsEveryField() throws Exception {
		Flight f = flight("UA", "0123", "2012-03-05");
		FlightCode codeshare = new FlightCode();
		codeshare.mAirlineCode = "LH";
		codeshare.mNumber = "9000";
		f.addFlightCode(codeshare, 1);
		f.mFlightHistoryId = 42;
		f.mLastUpdated = 1234L;
		f.mOrigin.setTerminal("3");
		f.mOrigin.addDateTime(1, 3, "2012-03-05T10:20");
		f.mDiverted = new Waypoint(3);
		f.mDiverted.mAirportCode = "EWR";
		f.mDiverted.addDateTime(1, 4, "2012-03-05T18:50");
		f.mPlane = new Plane();
		f.mPlane.mAltitude = 35000;
		f.mPlane.mSpeed = 450;
		f.mPlane.mLatE6 = 40000000;
		f.mPlane.mLonE6 = -100000000;
		f.mBearing = 80;
		f.mAircraftType = "738";
		f.mBaggageClaim = "7";
		f.mDistanceToTravel = 2586;
		f.mDistanceTraveled = 1200;
		f.mRating = new ArrayList<String>(Arrays.asList("4", "1", "0", "20", "10", "5", null));
		f.addFlightNote(new FlightNote(2, "flightHasNotDeparted"));
		f.mChangeReason = "Departure gate changed to A1";
		f.mExtraChangeReasons = "extra";
		f.mHasSeenChange = true;
		f.mIsRepeating = true;
		f.mTripId = 7;
		f.mTripName = "Trip";
		f.mConfirmationNumber = "ABC123";
		f.mSeats = "12A";
		f.mUserLabel = "Home";
		f.mUserNotes = "Notes";

		Flight g = new Flight(new JSONObject(f.toJson().toString()));

		assertEquals(f.toJson().toString(), g.toJson().toString());
		assertEquals("LH", g.getPrimaryFlightCode().mAirlineCode);
		assertEquals("0123", flight("UA", "0123", "2012-03-05").getPrimaryFlightCode().mNumber);
		assertEquals(42, g.mFlightHistoryId);
		assertEquals("S", g.mStatusCode);
		assertEquals(1234L, g.mLastUpdated);
		assertEquals("A1", g.mOrigin.getGate());
		assertEquals("3", g.mOrigin.getTerminal());
		assertEquals(f.mOrigin.getDateTime(1, 3), g.mOrigin.getDateTime(1, 3));
		assertEquals("JFK", g.mDestination.mAirportCode);
		assertEquals("EWR", g.getArrivalWaypoint().mAirportCode);
		assertEquals(3, g.mDiverted.mAction);
		assertEquals(35000, g.mPlane.mAltitude);
		assertEquals(-100000000, g.mPlane.mLonE6);
		assertEquals(80, g.mBearing);
		assertEquals("738", g.mAircraftType);
		assertEquals("7", g.mBaggageClaim);
		assertEquals(2586, g.mDistanceToTravel);
		assertEquals(1200, g.mDistanceTraveled);
		assertEquals(f.mRating, g.mRating);
		assertEquals("flightHasNotDeparted", g.mFlightNotes.get(0).mKey);
		assertEquals("Departure gate changed to A1", g.mChangeReason);
		assertEquals("extra", g.mExtraChangeReasons);
		assertTrue(g.mHasSeenChange);
		assertTrue(g.mIsRepeating);
		assertEquals(7, g.mTripId);
		assertEquals("Trip", g.mTripName);
		assertEquals("ABC123", g.mConfirmationNumber);
		assertEquals("12A", g.mSeats);
		assertEquals("Home", g.mUserLabel);
		assertEquals("Notes", g.mUserNotes);
		assertEquals(f, g);
	}

	@Test
	public void updateWithChangesSetsTheChangeReason() {
		Resources r = RuntimeEnvironment.getApplication().getResources();

		Flight saved = flight("UA", "123", "2012-03-05");
		Flight update = flight("UA", "123", "2012-03-05");
		update.mOrigin.setGate("B5");
		saved.updateFrom(update, r);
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
		nextDay.mIsRepeating = true;
		assertEquals(saved, nextDay);

		Flight otherRoute = flight("UA", "123", "2012-03-05");
		otherRoute.mDestination.mAirportCode = "EWR";
		assertNotEquals(saved, otherRoute);

		// A flight known only by its id matches nothing
		assertNotEquals(saved, new Flight());
	}
}
