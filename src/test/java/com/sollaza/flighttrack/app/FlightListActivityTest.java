/*
 * Drives the phone's flight list under Robolectric, using flights built in memory rather than
 * fetched from a server. Each test hands flights to the app with addFlight, then launch starts the
 * list the way the launcher does: MyFlightsActivity is created and the list is built from the
 * intent it started. Results are read from the list adapter, the latest alert dialog and the
 * window title, and the app's own flight list is checked where a change must reach it. Dialogs,
 * deletes and the background refresh complete only after the main looper is idled.
 */
package com.sollaza.flighttrack.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.view.ContextMenu;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import com.sollaza.flightlib.data.Flight;
import com.sollaza.flightlib.data.FlightCode;
import com.sollaza.flightlib.data.Waypoint;
import com.sollaza.flighttrack.R;

/**
 * Unlike the other job tests, it does not extend AppTestBase; it keeps its own app field and idle
 * helper and starts no local server.
 */
@RunWith(RobolectricTestRunner.class)
public class FlightListActivityTest {

	private FlightTrackApp mApp;

	@Before
	public void setUp() {
		mApp = (FlightTrackApp) RuntimeEnvironment.getApplication();
	}

	/**
	 * Starts the app as the launcher does: MyFlightsActivity hands the phone to the list.
	 */
	private FlightListActivity launch() {
		// The trampoline is only created, which is enough for it to record the list intent it
		// starts.
		MyFlightsActivity trampoline = Robolectric.buildActivity(MyFlightsActivity.class,
				new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).create().get();
		Intent handOff = shadowOf(trampoline).getNextStartedActivity();
		assertEquals(FlightListActivity.class.getName(), handOff.getComponent().getClassName());
		// setup runs the list through create, start and resume; idling afterwards lets any loading
		// it posted reach the adapter.
		FlightListActivity activity = Robolectric.buildActivity(FlightListActivity.class, handOff).setup().get();
		idle();
		return activity;
	}

	private static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * A flight with a code, both airports and gate departure and arrival times ("yyyy-MM-ddTHH:mm").
	 */
	private static Flight flight(String airline, String number, String origin, String destination, String departs,
			String arrives, String status) {
		Flight flight = new Flight();
		FlightCode code = new FlightCode();
		code.mAirlineCode = airline;
		code.mNumber = number;
		// The code is added with FLAG_REQUESTED; the tests read it back through
		// getPrimaryFlightCode.
		flight.addFlightCode(code, FlightCode.FLAG_REQUESTED);
		flight.mOrigin = new Waypoint(Waypoint.ACTION_DEPARTURE);
		flight.mOrigin.mAirportCode = origin;
		flight.mOrigin.addDateTime(1, 2, departs);
		flight.mDestination = new Waypoint(Waypoint.ACTION_ARRIVAL);
		flight.mDestination.mAirportCode = destination;
		flight.mDestination.addDateTime(1, 2, arrives);
		flight.mStatusCode = status;
		return flight;
	}

	/**
	 * The flights the list shows, in row order.
	 */
	private static List<Flight> shownFlights(FlightListActivity activity) {
		ListAdapter adapter = activity.getListView().getAdapter();
		List<Flight> flights = new ArrayList<Flight>();
		for (int i = 0; i < adapter.getCount(); i++) {
			// Items that are not Flight objects, such as headers, are skipped, so indexes here can
			// differ from row positions.
			if (adapter.getItem(i) instanceof Flight) {
				flights.add((Flight) adapter.getItem(i));
			}
		}
		return flights;
	}

	private static String rowText(FlightListActivity activity, int position, int id) {
		ListView lv = activity.getListView();
		// Passing null as the convert view makes the adapter build a fresh row for that position.
		View row = lv.getAdapter().getView(position, null, lv);
		// Newer locale data puts a narrow space before AM/PM
		return ((TextView) row.findViewById(id)).getText().toString().replace('\u202f', ' ');
	}

	@Test
	public void emptyListShowsTheAddFlightTipAndKeepsTheUpdateTime() {
		Calendar lastUpdated = Calendar.getInstance();
		// The same Calendar object is checked after launch to show that an empty list does not
		// change it.
		mApp.mLastUpdated = lastUpdated;

		FlightListActivity activity = launch();

		TextView empty = (TextView) activity.findViewById(android.R.id.empty);
		assertEquals(View.VISIBLE, empty.getVisibility());
		assertEquals(activity.getString(R.string.add_flight_tip), empty.getText().toString());
		assertEquals(activity.getString(R.string.app_name),
				((TextView) activity.findViewById(android.R.id.title)).getText().toString());
		// Showing an empty list leaves the app's last update alone
		assertEquals(lastUpdated, mApp.mLastUpdated);
	}

	@Test
	public void savedFlightsShowInOrderWithTimesAndStatus() {
		// UA 200 is added first, but DL 100 departs a day earlier (1 May against 2 May), so the
		// list is expected to show DL 100 in row 0.
		mApp.addFlight(flight("UA", "200", "BOS", "ORD", "2030-05-02T10:00", "2030-05-02T12:15", "S"));
		mApp.addFlight(flight("DL", "100", "SFO", "JFK", "2030-05-01T08:05", "2030-05-01T16:40", "C"));

		FlightListActivity activity = launch();

		List<Flight> flights = shownFlights(activity);
		assertEquals(2, flights.size());
		assertEquals("100", flights.get(0).getPrimaryFlightCode().mNumber);
		assertEquals("200", flights.get(1).getPrimaryFlightCode().mNumber);
		assertEquals(View.GONE, activity.findViewById(android.R.id.empty).getVisibility());

		// Rows 0 and 1: no headers without TripIt flights, and no layover between other airports
		assertEquals("8:05 AM", rowText(activity, 0, R.id.DepartureTime));
		assertEquals("4:40 PM", rowText(activity, 0, R.id.ArrivalTime));
		// Status "C" makes the row show the cancelled text in the Date field.
		assertEquals(activity.getString(R.string.status_cancelled), rowText(activity, 0, R.id.Date));
		assertEquals("10:00 AM", rowText(activity, 1, R.id.DepartureTime));
		assertEquals("12:15 PM", rowText(activity, 1, R.id.ArrivalTime));
	}

	@Test
	public void deleteFromTheContextMenuAfterConfirming() {
		mApp.addFlight(flight("UA", "200", "BOS", "ORD", "2030-05-02T10:00", "2030-05-02T12:15", "S"));
		mApp.addFlight(flight("DL", "100", "SFO", "JFK", "2030-05-01T08:05", "2030-05-01T16:40", "S"));
		FlightListActivity activity = launch();

		// Position 0 is DL 100 after sorting, so confirming the delete should leave only UA 200;
		// the target view is null and the id is 0.
		final AdapterView.AdapterContextMenuInfo info = new AdapterView.AdapterContextMenuInfo(null, 0, 0);
		// getMenuInfo is overridden because a plain RoboMenuItem carries no menu info, and the
		// activity takes the row position from it.
		activity.onContextItemSelected(new RoboMenuItem(R.id.Delete) {
			@Override
			public ContextMenu.ContextMenuInfo getMenuInfo() {
				return info;
			}
		});
		AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(confirm.isShowing());
		confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();

		List<Flight> flights = shownFlights(activity);
		assertEquals(1, flights.size());
		assertEquals("200", flights.get(0).getPrimaryFlightCode().mNumber);
		// The delete must reach the app's own list, not just the adapter.
		assertEquals(1, mApp.getFlightList().size());
	}

	@Test
	public void shareSeveralFlightsFromTheOptionsMenu() {
		mApp.addFlight(flight("UA", "200", "BOS", "ORD", "2030-05-02T10:00", "2030-05-02T12:15", "S"));
		mApp.addFlight(flight("DL", "100", "SFO", "JFK", "2030-05-01T08:05", "2030-05-01T16:40", "S"));
		FlightListActivity activity = launch();

		shadowOf(activity).clickMenuItem(R.id.mail_multiple_flights);
		AlertDialog choose = ShadowAlertDialog.getLatestAlertDialog();
		// The neutral button is pressed before the positive one, and the mail checked below is the
		// multi-flight one.
		choose.getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
		choose.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();

		// Several flights go out as one e-mail; a single one would go through the share chooser
		Intent chooser = shadowOf(activity).getNextStartedActivity();
		// The chooser wraps the actual SEND intent in its EXTRA_INTENT extra.
		Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, send.getAction());
		assertEquals(activity.getString(R.string.mail_multiple_flights_subject),
				send.getStringExtra(Intent.EXTRA_SUBJECT));
	}

	/**
	 * With no flight that has enough data to share, only the error shows, not an empty chooser.
	 */
	@Test
	public void shareSeveralWithNothingShareableShowsOnlyTheError() {
		Flight timeless = flight("UA", "200", "BOS", "ORD", "2030-05-02T10:00", "2030-05-02T12:15", "S");
		// The destination is replaced by a waypoint with an airport but no date and time, which
		// leaves the flight without enough data to share.
		timeless.mDestination = new Waypoint(Waypoint.ACTION_ARRIVAL);
		timeless.mDestination.mAirportCode = "ORD";
		mApp.addFlight(timeless);
		FlightListActivity activity = launch();

		shadowOf(activity).clickMenuItem(R.id.mail_multiple_flights);
		idle();

		assertEquals(activity.getString(R.string.no_shareable_flights), latestMessage());
	}

	@Test
	public void refreshWithoutNetworkSaysOffline() throws Exception {
		FlightListActivity activity = launch();
		ConnectivityManager cm = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
		// A null active network makes the device look offline.
		shadowOf(cm).setActiveNetworkInfo(null);

		shadowOf(activity).clickMenuItem(R.id.refresh_flights);
		// The refresh runs in the background; its failure dialog comes last
		String failed = activity.getString(R.string.failed_refresh);
		// The loop polls up to 200 times with 10 ms sleeps, about two seconds, idling each time so
		// the background failure can post its dialog.
		for (int i = 0; i < 200 && !failed.equals(latestMessage()); i++) {
			Thread.sleep(10);
			idle();
		}

		assertEquals(failed, latestMessage());
		// Besides the dialog, the title switches to the offline app name.
		assertEquals(activity.getString(R.string.app_name_offline),
				((TextView) activity.findViewById(android.R.id.title)).getText().toString());
	}

	private static String latestMessage() {
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		// Each step guards against null, so this returns null when no dialog has shown yet or the
		// dialog has no message.
		CharSequence message = dialog == null ? null : shadowOf(dialog).getMessage();
		return message == null ? null : message.toString();
	}

	@Test
	public void widgetHelpShowsOnTheFifthLaunchOnly() {
		// Launches one to four must show no dialog; because the same app is kept, the fifth launch
		// shows the widget help.
		for (int i = 1; i <= 4; i++) {
			launch();
			assertNull("launch " + i, ShadowDialog.getLatestDialog());
		}

		launch();
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertNotNull(dialog);
		assertEquals(mApp.getString(R.string.widget_information),
				shadowOf((AlertDialog) dialog).getMessage().toString());

		// Clears the recorded dialog so the sixth launch is not judged by the fifth launch's
		// dialog.
		ShadowDialog.reset();
		launch();
		assertNull(ShadowDialog.getLatestDialog());
	}
}
