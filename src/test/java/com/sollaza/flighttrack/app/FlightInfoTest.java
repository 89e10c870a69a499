/*
 * Tests the info screen of one saved flight against the local server that AppTestBase starts. Each
 * test saves today's DL 102 as the server reports it, opens the flight list, taps its first row
 * and builds FlightInfoActivity from the intent that tap records. The tab helper switches the
 * TabHost by tag and returns the activity embedded in that tab, so each test reaches a tab's views
 * through it. Under Robolectric a started activity is only recorded, so each later screen (search,
 * travel details, terminal maps, airport info) is built by hand from the intent its tap left
 * behind.
 */
package com.sollaza.flighttrack.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.support.v4.app.DialogFragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.sollaza.flightlib.data.Airport;
import com.sollaza.flightlib.data.Flight;
import com.sollaza.flighttrack.R;
import com.sollaza.flighttrack.data.sources.FlightSource;
import com.sollaza.flighttrack.utils.Params;

import java.text.DateFormat;
import java.util.Date;
import java.util.TimeZone;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/**
 * One saved flight opened from the phone's list: its tabs, its actions, its travel
 * details, terminal maps and airport information.
 */
@RunWith(RobolectricTestRunner.class)
public class FlightInfoTest extends AppTestBase {

	/**
	 * Saves DL 102, taps it in the list and opens the flight info screen the list starts.
	 */
	private FlightInfoActivity openSavedFlight() {
		// The flight is saved before the list is built, so the list loads it and row 0 is expected
		// to be DL 102.
		mApp.addFlight(serverFlight("DL", "102"));
		FlightListActivity list = Robolectric.buildActivity(FlightListActivity.class).setup().get();
		// Runs work the list posted to the main looper, so the adapter holds its rows before a row
		// view is requested.
		idle();
		ListView rows = list.getListView();
		// The clicked view is a fresh row from the adapter's getView for position 0, passed with
		// position 0 and id 0.
		rows.performItemClick(rows.getAdapter().getView(0, null, rows), 0, 0);
		Intent info = shadowOf(list).getNextStartedActivity();
		assertEquals(FlightInfoActivity.class.getName(), info.getComponent().getClassName());
		return Robolectric.buildActivity(FlightInfoActivity.class, info).setup().get();
	}

	private static Activity tab(FlightInfoActivity info, String tag) {
		info.getTabHost().setCurrentTabByTag(tag);
		idle();
		// Idling first lets the tab switch finish; the LocalActivityManager's current activity is
		// then the one shown in the chosen tab.
		return info.getLocalActivityManager().getCurrentActivity();
	}

	private static String text(Activity activity, int cellId, int id) {
		// The cell is looked up first because several cells reuse the same inner ids; for example,
		// Airport sits in both DepartureWaypoint and ArrivalWaypoint.
		return ((TextView) activity.findViewById(cellId).findViewById(id)).getText().toString();
	}

	@Test
	public void flightInfoShowsTheFlightInItsTabs() {
		FlightInfoActivity info = openSavedFlight();

		Activity details = tab(info, "details");
		assertTrue(details instanceof FlightDetailsActivity);
		// Only containment is checked, so the cell may show more than the bare code.
		assertTrue(text(details, R.id.DepartureWaypoint, R.id.Airport).contains("ATL"));
		assertTrue(text(details, R.id.ArrivalWaypoint, R.id.Airport).contains("JFK"));
		assertTrue(tab(info, "delay") instanceof FlightDelayActivity);
		assertTrue(tab(info, "map") instanceof FlightMapActivity);
		assertTrue(tab(info, "actions") instanceof FlightActionsActivity);
	}

	/**
	 * Find alternates searches the flight's route; the repeating toggle is saved; terminal maps
	 * without Pro offer the upgrade.
	 */
	@Test
	public void flightActionsSearchAlternatesSaveRepeatingAndUpsellTerminalMaps() {
		FlightInfoActivity info = openSavedFlight();
		FlightActionsActivity actions = (FlightActionsActivity) tab(info, "actions");

		actions.findViewById(R.id.FindAlternatesButton).performClick();
		Intent search = shadowOf(actions).getNextStartedActivity();
		assertEquals(FlightSearchActivity.class.getName(), search.getComponent().getClassName());
		// The search is expected to carry the saved flight's getAlternateData as its data.
		assertEquals(mApp.getFlightList().get(0).getAlternateData(), search.getData());

		actions.findViewById(R.id.RepeatingFlightToggle).performClick();
		// savedFlights reloads the flights from the app's files, so this passes only if the
		// toggle's change was written out, not just held in memory.
		assertTrue(savedFlights().get(0).mIsRepeating);

		actions.findViewById(R.id.TerminalMapsButton).performClick();
		// Fragment transactions commit on the main looper, so the upsell fragment exists only
		// after idling.
		idle();
		assertTrue(actions.getSupportFragmentManager().findFragmentByTag("FTProUpsellDialogFragment") != null);
	}

	@Test
	public void travelDetailsAreSavedWhenLeft() {
		FlightInfoActivity info = openSavedFlight();
		Activity actions = tab(info, "actions");
		actions.findViewById(R.id.TravelDetailsButton).performClick();
		Intent intent = shadowOf(actions).getNextStartedActivity();
		ActivityController<TravelDetailsActivity> details = Robolectric.buildActivity(TravelDetailsActivity.class,
				intent).setup();

		((EditText) details.get().findViewById(R.id.seats_edit_text)).setText("14C");
		((EditText) details.get().findViewById(R.id.notes_edit_text)).setText("Aisle, please");
		// finish marks the screen as finishing and pause then runs the step in which it is left;
		// savedFlights reads the fields back from the files afterwards.
		details.get().finish();
		details.pause();

		Flight flight = savedFlights().get(0);
		assertEquals("14C", flight.mSeats);
		assertEquals("Aisle, please", flight.mUserNotes);
	}

	/**
	 * With Pro bought, terminal maps from the actions open the departure airport's first map,
	 * and the Switch Map popup loads another.
	 */
	@Test
	public void terminalMapsLoadAndSwitchFromTheFlightActions() {
		// What the billing code records for a bought Pro
		PreferenceManager.getDefaultSharedPreferences(mApp).edit().putBoolean(Params.Settings.FT_PRO_PURCHASED, true)
				.commit();
		// The preference is written before the flight is opened, so the actions screen sees Pro as
		// bought when the button is tapped.
		FlightActionsActivity actions = (FlightActionsActivity) tab(openSavedFlight(), "actions");
		actions.findViewById(R.id.TerminalMapsButton).performClick();
		idle();
		DialogFragment choose = (DialogFragment) actions.getSupportFragmentManager().findFragmentByTag(
				"ChooseAirportDialogFragment");
		// The first airport button is the departure airport, per this test's description.
		choose.getDialog().findViewById(R.id.airport_one_button).performClick();
		Intent open = shadowOf(actions).getNextStartedActivity();
		TerminalMapActivity maps = Robolectric.buildActivity(TerminalMapActivity.class, open).setup().get();
		TextView title = (TextView) maps.findViewById(android.R.id.title);
		// The map name arrives from background work, so waitFor polls for up to ten seconds; the
		// assertion below repeats the check so a timeout fails with the actual title.
		waitFor(() -> title.getText().toString().equals("Domestic Terminal"));
		assertEquals("Domestic Terminal", title.getText().toString());
		assertEquals(View.VISIBLE, maps.findViewById(R.id.terminal_map).getVisibility());

		maps.findViewById(R.id.switch_map_button).performClick();
		PopupWindow popup = shadowOf(mApp).getLatestPopupWindow();
		// The row at index 2 of the popup's first child is expected to read International
		// Terminal.
		ViewGroup rows = (ViewGroup) ((ViewGroup) popup.getContentView()).getChildAt(0);
		TextView second = (TextView) rows.getChildAt(2);
		assertEquals("International Terminal", second.getText().toString());
		second.performClick();
		waitFor(() -> title.getText().toString().equals("International Terminal"));
		assertEquals("International Terminal", title.getText().toString());
		assertEquals(View.VISIBLE, maps.findViewById(R.id.terminal_map).getVisibility());
		// Picking a map is expected to close the Switch Map popup.
		assertFalse(popup.isShowing());
	}

	/**
	 * The departure airport opened from the flight's details shows its local time and the
	 * server's temperature and delays.
	 */
	@Test
	public void airportInfoShowsLocalTimeTemperatureAndDelays() {
		TimeZone zone = TimeZone.getDefault();
		// The device zone is set to Tokyo so the airport's local time differs from device time;
		// the finally block restores it for later tests.
		TimeZone.setDefault(TimeZone.getTimeZone("Asia/Tokyo"));
		try {
			// Taken before the screen opens, so a minute that turns while loading still matches
			// one of the two accepted times.
			Date opened = new Date();
			Activity details = tab(openSavedFlight(), "details");
			details.findViewById(R.id.DepartureWaypoint).findViewById(R.id.AirportButton).performClick();
			Activity airport = Robolectric.buildActivity(AirportInfoActivity.class,
					shadowOf(details).getNextStartedActivity()).setup().get();
			waitFor(() -> airport.findViewById(R.id.temperature_container).getVisibility() == View.VISIBLE);

			DateFormat time = android.text.format.DateFormat.getTimeFormat(mApp);
			// The airport's time is formatted in New York's zone, that of ATL.
			time.setTimeZone(TimeZone.getTimeZone("America/New_York"));
			// The airport's time of day (the device is in Tokyo), read when the screen opened or now
			String shown = ((TextView) airport.findViewById(R.id.LocalTime)).getText().toString();
			// Only the text before the first space is compared; for example, "7:05 PM" becomes
			// "7:05".
			assertTrue(shown, shown.equals(time.format(opened).split(" ")[0]) || shown.equals(time.format(new Date())
					.split(" ")[0]));
			// Fetched straight from the server so the expected values match what the screen
			// loaded.
			Airport server = FlightSource.getExtendedAirportInformation("ATL");
			assertEquals(server.mTempFahrenheit.toString(), text(airport, R.id.temperature_container,
					R.id.TempFahrenheit));
			// With null or empty delays the screen is expected to show the no-delay text;
			// otherwise it shows the first delay's description.
			String delay = server.mDelays == null || server.mDelays.isEmpty() ? mApp.getString(
					R.string.no_delay_info_body) : server.mDelays.get(0).mDescription;
			assertEquals(delay, text(airport, R.id.DelaysLayout, R.id.Description));
		}
		finally {
			TimeZone.setDefault(zone);
		}
	}
}
