package com.sollaza.flighttrack.data.sources;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.net.Uri;

import com.larvalabs.svgandroid.SVG;
import com.sollaza.flightlib.data.Airport;
import com.sollaza.flightlib.data.Flight;
import com.sollaza.flightlib.data.sources.FlightStatsDbUtils;
import com.sollaza.flightlib.utils.AddFlightsIntentUtils;
import com.sollaza.flightlib.utils.SollazaShareUtils;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.TimeZone;

import localserver.LocalServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Searches by URI against the local replacement server.
 */
@RunWith(RobolectricTestRunner.class)
public class FlightSourceTest {

	private LocalServer mServer;
	private Context mContext;

	@Before
	public void setUp() throws Exception {
		mServer = new LocalServer();
		System.setProperty("flighttrack.server", mServer.start());
		mContext = RuntimeEnvironment.getApplication();
	}

	@After
	public void tearDown() {
		System.clearProperty("flighttrack.server");
		mServer.stop();
	}

	/** yyyyMMdd of today plus the given days at Los Angeles. */
	private static String laDate(int days) {
		TimeZone la = TimeZone.getTimeZone("America/Los_Angeles");
		Calendar cal = Calendar.getInstance(la);
		cal.add(Calendar.DAY_OF_YEAR, days);
		SimpleDateFormat format = new SimpleDateFormat("yyyyMMdd");
		format.setTimeZone(la);
		return format.format(cal.getTime());
	}

	private ArrayList<Flight> search(String uri) {
		return FlightSource.getFlightsByUri(Uri.parse(uri), mContext);
	}

	/**
	 * Past the FlightStats cutoff a search finds Flex schedules (no history id); an unknown URI
	 * finds nothing. The live searches go through the search screens in FlightSearchTest.
	 */
	@Test
	public void flexSchedulesPastTheCutoffAndUnknownUris() {
		ArrayList<Flight> flights = search("flight://search/bynumber?departuredate=" + laDate(10)
				+ "&airline=AA&flightnum=2");
		assertEquals(1, flights.size());
		assertEquals("S", flights.get(0).mStatusCode);
		assertEquals(-1, flights.get(0).mFlightHistoryId);
		assertNull(search("flight://search/nowhere?ignore=ignore"));
	}

	/**
	 * Shared flights are replaced by their live data; one the source does not know stays as
	 * shared.
	 */
	@Test
	public void addsSharedFlightsFromJson() {
		Flight live = search("flight://search/bynumber?departuredate=" + laDate(0) + "&airline=AA&flightnum=2").get(0);
		Flight unknown = search("flight://search/bynumber?departuredate=" + laDate(0) + "&airline=AA&flightnum=2")
				.get(0);
		unknown.getPrimaryFlightCode().mNumber = "9999";
		Uri uri = AddFlightsIntentUtils.getUriForFlightList(Arrays.asList(live, unknown));

		ArrayList<Flight> flights = FlightSource.getFlightsByUri(uri, mContext);
		assertEquals(2, flights.size());
		assertEquals(live, flights.get(0));
		assertEquals(live.mFlightHistoryId, flights.get(0).mFlightHistoryId);
		assertEquals("U", flights.get(1).mStatusCode);
		assertEquals(-1, flights.get(1).mFlightHistoryId);
	}

	/**
	 * An airport's extended information and forecast come back, and its terminal map parses as
	 * SVG.
	 */
	@Test
	public void airportInformationForecastAndTerminalMap() throws Exception {
		Airport extended = FlightSource.getExtendedAirportInformation("SFO");
		assertEquals("SFO", extended.mAirportCode);
		assertNotNull(extended.mTempFahrenheit);

		FlightStatsDbUtils.createDatabaseIfNotExists(mContext);
		Airport airport = FlightStatsDbUtils.getAirport("SFO");
		assertFalse(FlightSource.getWundergroundForecast(mContext, airport).isEmpty());

		SVG map = FlightSource.getTerminalMap(airport.mAirportMaps.get(0).mUrl);
		assertTrue(map.getPicture().getWidth() > 0);
	}

	/**
	 * A share link is created for a flight and resolves back to the same flight.
	 */
	@Test
	public void shareLinkResolvesToTheSharedFlight() throws Exception {
		FlightStatsDbUtils.createDatabaseIfNotExists(mContext);
		Flight flight = search("flight://search/bynumber?departuredate=" + laDate(0) + "&airline=AA&flightnum=2").get(0);

		Uri link = Uri.parse(SollazaShareUtils.getShareUrlForFlight(flight, mContext));
		ArrayList<Flight> shared = search(SollazaShareUtils.getAddFlightIntentForSharedFlight(link).getData().toString());
		assertEquals(Arrays.asList(flight), shared);
	}
}
