package com.sollaza.flighttrack.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.sollaza.flightlib.data.Flight;
import com.sollaza.flighttrack.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/**
 * One saved flight opened from the phone's list: its tabs (J8), its actions (J9) and its travel
 * details (J10).
 */
@RunWith(RobolectricTestRunner.class)
public class FlightInfoTest extends AppTestBase {

	/**
	 * Saves DL 102, taps it in the list and opens the flight info screen the list starts.
	 */
	private FlightInfoActivity openSavedFlight() {
		mApp.addFlight(serverFlight("DL", "102"));
		FlightListActivity list = Robolectric.buildActivity(FlightListActivity.class).setup().get();
		idle();
		ListView rows = list.getListView();
		rows.performItemClick(rows.getAdapter().getView(0, null, rows), 0, 0);
		Intent info = shadowOf(list).getNextStartedActivity();
		assertEquals(FlightInfoActivity.class.getName(), info.getComponent().getClassName());
		return Robolectric.buildActivity(FlightInfoActivity.class, info).setup().get();
	}

	private static Activity tab(FlightInfoActivity info, String tag) {
		info.getTabHost().setCurrentTabByTag(tag);
		idle();
		return info.getLocalActivityManager().getCurrentActivity();
	}

	private static String text(Activity activity, int cellId, int id) {
		return ((TextView) activity.findViewById(cellId).findViewById(id)).getText().toString();
	}

	@Test
	public void flightInfoShowsTheFlightInItsTabs() {
		FlightInfoActivity info = openSavedFlight();

		Activity details = tab(info, "details");
		assertTrue(details instanceof FlightDetailsActivity);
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
		assertEquals(mApp.getFlightList().get(0).getAlternateData(), search.getData());

		actions.findViewById(R.id.RepeatingFlightToggle).performClick();
		assertTrue(savedFlights().get(0).mIsRepeating);

		actions.findViewById(R.id.TerminalMapsButton).performClick();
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
		details.get().finish();
		details.pause();

		Flight flight = savedFlights().get(0);
		assertEquals("14C", flight.mSeats);
		assertEquals("Aisle, please", flight.mUserNotes);
	}
}
