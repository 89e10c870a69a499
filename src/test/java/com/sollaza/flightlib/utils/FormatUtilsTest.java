/*
 * Checks how FormatUtils spells out flight numbers, routes, airports, distances, altitudes and
 * speeds. The first test installs the flight stats database first, because the airline and airport
 * names it expects depend on it. The second writes the unit setting into the default shared
 * preferences before each group of calls, so the order of its steps matters.
 */
package com.sollaza.flightlib.utils;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.preference.PreferenceManager;

import com.sollaza.flightlib.R;
import com.sollaza.flightlib.data.Flight;
import com.sollaza.flightlib.data.FlightCode;
import com.sollaza.flightlib.data.Waypoint;
import com.sollaza.flightlib.data.sources.FlightStatsDbUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class FormatUtilsTest {

	@Test
	public void flightNumberAndRoute() throws Exception {
		Context context = RuntimeEnvironment.getApplication();
		FlightStatsDbUtils.createDatabaseIfNotExists(context);

		Flight flight = new Flight();
		FlightCode code = new FlightCode();
		code.mAirlineCode = "DL";
		// The leading zero in 0042 is kept in every expected string.
		code.mNumber = "0042";
		flight.addFlightCode(code, 3);
		flight.mOrigin = new Waypoint(1);
		flight.mOrigin.mAirportCode = "ATL";
		flight.mDestination = new Waypoint(2);
		flight.mDestination.mAirportCode = "LGA";
		// With a diversion set, the path called with true shows EWR in place of LGA; the plain
		// call still shows the destination.
		flight.mDiverted = new Waypoint(3);
		flight.mDiverted.mAirportCode = "EWR";

		assertEquals("Delta Air Lines 0042", FormatUtils.formatFlightNumber(flight, context));
		assertEquals("DL 0042", FormatUtils.formatFlightNumberShort(flight, context).toString());
		assertEquals(context.getString(R.string.path_template, "ATL", "LGA"), FormatUtils.formatFlightPath(flight, context));
		assertEquals(context.getString(R.string.path_template, "ATL", "EWR"),
				FormatUtils.formatFlightPath(flight, context, true));
		flight.mUserLabel = "Home";
		// A user label replaces the flight's own name in getLabel.
		assertEquals("Home", flight.getLabel(context, true));

		// ZZ is not in the database, so the long form falls back to the code and number.
		code.mAirlineCode = "ZZ";
		assertEquals("ZZ 0042", FormatUtils.formatFlightNumber(flight, context));
		// A null airport formats as an empty string.
		assertEquals("", FormatUtils.formatAirport(null, context));
		assertEquals(context.getString(R.string.airport_template, "LaGuardia Airport", "LGA"),
				FormatUtils.formatAirport(flight.mDestination.getAirport(), context));
	}

	@Test
	public void unitsFollowTheSetting() {
		Context context = RuntimeEnvironment.getApplication();
		PreferenceManager.getDefaultSharedPreferences(context).edit()
				.putString(context.getString(R.string.unit_system_key), context.getString(R.string.unit_system_metric_key))
				.commit();
		// Distance 100 gives 161, as 100 miles is 160.9 km; speed 450 gives 833, which matches 450
		// knots at 1.852 km/h each, rounded.
		assertEquals(context.getString(R.string.distance_metric_template, 161), FormatUtils.formatDistance(context, 100));
		assertEquals(context.getString(R.string.speed_metric_template, 833), FormatUtils.formatSpeed(context, 450));

		PreferenceManager.getDefaultSharedPreferences(context).edit()
				.putString(context.getString(R.string.unit_system_key), context.getString(R.string.unit_system_imperial_key))
				.commit();
		assertEquals(context.getString(R.string.altitude_imperial_template, 35000), FormatUtils.formatAltitude(context, 35000));
		// 450 knots is 517.9 mph, shown as 518, and in imperial the altitude 35000 stays as given.
		assertEquals(context.getString(R.string.speed_imperial_template, 518), FormatUtils.formatSpeed(context, 450));

		PreferenceManager.getDefaultSharedPreferences(context).edit()
				.putBoolean(context.getString(R.string.use_knots_key), true).commit();
		// With knots turned on, the speed is shown as given, 450, even though imperial is still
		// the unit system.
		assertEquals(context.getString(R.string.speed_knots_template, 450), FormatUtils.formatSpeed(context, 450));
	}
}
