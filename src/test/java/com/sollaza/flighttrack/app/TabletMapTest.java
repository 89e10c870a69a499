/*
 * Drives the tablet map screen under the xlarge-land qualifier. launch saves DL 102, creates the
 * launcher entry activity and builds the map activity from the intent that activity started. Each
 * test then reads either the MapView's overlays or the fragment in fragment_container. The overlay
 * tests rely on the order of the map's overlays: weather at index 0, airport delays at 1 and
 * flights last. The search test skips launch and enters through FindFlightsActivity instead, so no
 * flight is saved beforehand.
 */
package com.sollaza.flighttrack.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.support.v4.app.Fragment;
import android.view.ViewGroup;
import android.widget.ListView;

import com.google.android.maps.MapView;
import com.google.android.maps.Overlay;
import com.sollaza.flightlib.data.Flight;
import com.sollaza.flighttrack.R;
import com.sollaza.flighttrack.maps.AirportDelayItemizedOverlay;
import com.sollaza.flighttrack.maps.FlightItemizedOverlay;
import com.sollaza.flighttrack.maps.WeatherOverlay;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.util.ReflectionHelpers;

/**
 * The tablet's one map screen: the saved flights on the map, the flights panel, the
 * weather and delay overlays and a search handed to it.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "xlarge-land")
public class TabletMapTest extends AppTestBase {

	/**
	 * Saves DL 102 and starts the app as the launcher does; the tablet gets the map screen.
	 */
	private HoneycombFlightMapActivity launch() {
		mApp.addFlight(serverFlight("DL", "102"));
		MyFlightsActivity trampoline = Robolectric.buildActivity(MyFlightsActivity.class,
				new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).create().get();
		// MyFlightsActivity is only created, not shown; the map activity is then built from the
		// exact intent it started, so the map receives what the launcher path would give it.
		Intent handOff = shadowOf(trampoline).getNextStartedActivity();
		assertEquals(HoneycombFlightMapActivity.class.getName(), handOff.getComponent().getClassName());
		HoneycombFlightMapActivity map = Robolectric.buildActivity(HoneycombFlightMapActivity.class, handOff).setup()
				.get();
		// The tests call idle() after setup and after every click, before they read any view or
		// fragment.
		idle();
		return map;
	}

	private static List<Overlay> overlays(HoneycombFlightMapActivity map) {
		// The MapView is taken as the first child of map_container; the cast throws if another
		// view comes first.
		MapView mapView = (MapView) ((ViewGroup) map.findViewById(R.id.map_container)).getChildAt(0);
		return mapView.getOverlays();
	}

	private static Fragment panel(HoneycombFlightMapActivity map) {
		return map.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
	}

	@Test
	public void mapShowsTheSavedFlight() {
		HoneycombFlightMapActivity map = launch();

		// Flights are read from the last overlay, and every item must belong to DL 102, the one
		// saved flight.
		FlightItemizedOverlay flights = (FlightItemizedOverlay) overlays(map).get(overlays(map).size() - 1);
		assertTrue(flights.size() > 0);
		for (int i = 0; i < flights.size(); i++) {
			assertEquals("102", flights.getOverlayItem(i).mFlight.getPrimaryFlightCode().mNumber);
		}
		assertTrue(panel(map) instanceof FlightsButtonFragment);
	}

	@Test
	public void flightsPanelListsTheFlightAndOpensItsInfo() {
		HoneycombFlightMapActivity map = launch();

		map.findViewById(R.id.FlightsButton).performClick();
		idle();
		MyFlightsFragment panel = (MyFlightsFragment) panel(map);
		ListView rows = panel.getListView();
		int row = 0;
		// The adapter can hold rows that are not Flight objects ahead of the flights, so the loop
		// skips to the first Flight; with none it runs past the end and throws.
		while (!(rows.getAdapter().getItem(row) instanceof Flight)) {
			row++;
		}
		assertEquals("102", ((Flight) rows.getAdapter().getItem(row)).getPrimaryFlightCode().mNumber);
		// The click uses a freshly built row view and id 0, and it should replace the list panel
		// with FlightInfoFragment.
		rows.performItemClick(rows.getAdapter().getView(row, null, rows), row, 0);
		idle();
		assertTrue(panel(map) instanceof FlightInfoFragment);
	}

	@Test
	public void overlaysLoadTheRadarAndAirportDelays() {
		HoneycombFlightMapActivity map = launch();
		List<Overlay> overlays = overlays(map);
		AirportDelayItemizedOverlay delays = (AirportDelayItemizedOverlay) overlays.get(1);

		// mWeatherImage is a static field read by reflection, so it is shared by every
		// WeatherOverlay in the test process.
		waitFor(() -> delays.size() > 0 && ReflectionHelpers.getStaticField(WeatherOverlay.class, "mWeatherImage") != null);
		assertTrue(overlays.get(0) instanceof WeatherOverlay);
		assertTrue(delays.size() > 0);
		assertNotNull(ReflectionHelpers.getStaticField(WeatherOverlay.class, "mWeatherImage"));
	}

	/**
	 * A search that asks to save its first flight, but finds none, lists no flights instead.
	 */
	@Test
	public void autoSavedSearchWithoutFlightsListsNone() {
		// The departure date is today in the default time zone, formatted as yyyyMMdd with
		// Locale.US so the digits stay ASCII.
		String today = new SimpleDateFormat("yyyyMMdd", Locale.US).format(new Date());
		Intent find = new Intent("com.sollaza.intent.action.FIND_FLIGHTS", Uri.parse(
				"flight://search/bynumber?airline=DL&flightnum=9999&departuredate=" + today)).putExtra("AUTO_SAVE", true);
		FindFlightsActivity trampoline = Robolectric.buildActivity(FindFlightsActivity.class, find).create().get();
		HoneycombFlightMapActivity map = Robolectric.buildActivity(HoneycombFlightMapActivity.class,
				shadowOf(trampoline).getNextStartedActivity()).setup().get();

		waitFor(() -> panel(map) instanceof FlightSearchResultsFragment);
		assertTrue(panel(map) instanceof FlightSearchResultsFragment);
		// The search found no flight to save, so the app's flight list stays empty.
		assertTrue(mApp.getFlightList().isEmpty());
	}
}
