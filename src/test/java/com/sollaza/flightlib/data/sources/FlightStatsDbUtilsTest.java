/*
 * Checks the bundled flight stats database: installing over a broken file, looking up airports,
 * airlines and aircraft by code, random picks, and separate handles from getStaticDb.
 * createDatabaseIfNotExists is called before any lookup in each test, and the lookups then read
 * the installed file.
 */
package com.sollaza.flightlib.data.sources;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.sollaza.flightlib.data.Airline;
import com.sollaza.flightlib.data.Airport;
import com.sollaza.flightlib.data.Flight;
import com.sollaza.flightlib.data.FlightCode;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class FlightStatsDbUtilsTest {

	@Test
	public void installsOverABrokenFileAndLooksUpByCode() throws Exception {
		Context context = RuntimeEnvironment.getApplication();
		// A few bytes of text stand at the database path, so the install must replace an existing
		// but unusable file rather than keep it.
		File dbFile = context.getDatabasePath("flightstats.db");
		dbFile.getParentFile().mkdirs();
		FileOutputStream out = new FileOutputStream(dbFile);
		out.write("partial".getBytes());
		out.close();

		FlightStatsDbUtils.createDatabaseIfNotExists(context);
		// The second call finds the installed file and must leave it usable, which the lookups
		// below check.
		FlightStatsDbUtils.createDatabaseIfNotExists(context);

		Airport sfo = FlightStatsDbUtils.getAirport("SFO");
		assertEquals("San Francisco International Airport", sfo.mName);
		assertEquals("San Francisco", sfo.mCity);
		assertEquals("CA", sfo.mStateCode);
		assertEquals("US", sfo.mCountryCode);
		assertEquals("America/Los_Angeles", sfo.mTimeZone.getID());
		// Latitude 37.618972 degrees, stored times a million.
		assertEquals(37618972, sfo.getLatE6());
		assertEquals(1, sfo.mClassification);
		assertTrue(sfo.hasAirportMaps());
		assertEquals("http://terminalmaps.example/terminals/SFO/1.svg", sfo.mAirportMaps.get(0).mUrl);
		assertEquals("LHR", FlightStatsDbUtils.getAirport("LHR").mAirportCode);
		// Unknown and null codes both give null rather than an exception.
		assertNull(FlightStatsDbUtils.getAirport("XXX"));
		assertNull(FlightStatsDbUtils.getAirport(null));

		Airline united = FlightStatsDbUtils.getAirline("UA");
		assertEquals("United Airlines", united.mAirlineName);
		assertEquals("1-800-864-8331", united.mPhone);
		assertNull(FlightStatsDbUtils.getAirline("ZZ"));

		Flight flight = new Flight();
		FlightCode code = new FlightCode();
		code.mAirlineCode = "UA";
		code.mNumber = "1";
		flight.addFlightCode(code, 3);
		// The expected seat map URL carries both the flight's airline code and its aircraft type;
		// an unknown type gives null.
		flight.mAircraftType = "77W";
		assertEquals("http://seatmaps.example/seatmaps/UA/77W.html", FlightStatsDbUtils.getAircraft(flight).mInfoUrl);
		flight.mAircraftType = "XYZ";
		assertNull(FlightStatsDbUtils.getAircraft(flight));

		// Each random code must resolve through the matching lookup, so the picks come from the
		// same tables.
		assertNotNull(FlightStatsDbUtils.getAirport(FlightStatsDbUtils.getRandomAirport()));
		assertNotNull(FlightStatsDbUtils.getAirline(FlightStatsDbUtils.getRandomAirline()));
	}

	@Test
	public void adaptersGetTheirOwnHandle() throws Exception {
		FlightStatsDbUtils.createDatabaseIfNotExists(RuntimeEnvironment.getApplication());
		SQLiteDatabase first = FlightStatsDbUtils.getStaticDb();
		SQLiteDatabase second = FlightStatsDbUtils.getStaticDb();
		// Each call returns a new handle, so closing one leaves the other open and lookups still
		// work.
		assertNotSame(first, second);
		first.close();

		assertTrue(second.isOpen());
		assertEquals("JFK", FlightStatsDbUtils.getAirport("JFK").mAirportCode);
		second.close();
	}
}
