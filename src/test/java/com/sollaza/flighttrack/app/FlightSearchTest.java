package com.sollaza.flighttrack.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TabHost;
import android.widget.TextView;

import com.sollaza.android.widget.CalendarDatePicker;
import com.sollaza.flightlib.app.AirlinePickerActivity;
import com.sollaza.flightlib.app.AirportPickerActivity;
import com.sollaza.flightlib.data.Flight;
import com.sollaza.flightlib.data.mock.MockList;
import com.sollaza.flightlib.utils.AddFlightsIntentUtils;
import com.sollaza.flightlib.utils.OpenAirportIntentUtils;
import com.sollaza.flightlib.utils.SollazaShareUtils;
import com.sollaza.flighttrack.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * The phone's search, saving a result, the pickers, the airport tab and the
 * flights other apps and links hand in, against the local replacement server.
 */
@RunWith(RobolectricTestRunner.class)
public class FlightSearchTest extends AppTestBase {

	private ActivityController<FlightListActivity> mList;

	/**
	 * Opens the search screen the way the phone does: from the flight list's add-flight menu.
	 */
	private FlightSearchActivity openSearch() {
		mList = Robolectric.buildActivity(FlightListActivity.class).setup();
		idle();
		mList.get().onOptionsItemSelected(new RoboMenuItem(R.id.add_flight));
		Intent intent = shadowOf(mList.get()).getNextStartedActivity();
		assertEquals(FlightSearchActivity.class.getName(), intent.getComponent().getClassName());
		return Robolectric.buildActivity(FlightSearchActivity.class, intent).setup().get();
	}

	/**
	 * Taps a field that starts a picker, types into the picker's filter, taps its first row and
	 * hands the picker's result back.
	 */
	private static String pick(FlightSearchActivity search, int fieldId, Class<? extends Activity> pickerClass,
			int filterId, String typed) {
		search.findViewById(fieldId).performClick();
		IntentForResult request = shadowOf((Activity) search).getNextStartedActivityForResult();
		assertEquals(pickerClass.getName(), request.intent.getComponent().getClassName());
		shadowOf((Activity) search).getNextStartedActivity();

		Activity picker = Robolectric.buildActivity(pickerClass, request.intent).setup().get();
		((EditText) picker.findViewById(filterId)).setText(typed);
		ListView list = (ListView) picker.findViewById(android.R.id.list);
		list.performItemClick(null, 0, list.getAdapter().getItemId(0));

		assertTrue(picker.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(picker).getResultCode());
		Intent result = shadowOf(picker).getResultIntent();
		shadowOf((Activity) search).receiveResult(request.intent, Activity.RESULT_OK, result);
		String extra = pickerClass == AirlinePickerActivity.class ? "EXTRA_AIRLINE_CODE" : "EXTRA_AIRPORT_CODE";
		return result.getStringExtra(extra);
	}

	private static void tab(FlightSearchActivity search, String tag) {
		TabHost tabHost = search.getTabHost();
		tabHost.setCurrentTabByTag(tag);
	}

	/**
	 * Taps the tab's search button and runs the results screen it starts until its flights are in.
	 */
	private static FlightSearchResultsActivity search(FlightSearchActivity search, int buttonId) {
		search.findViewById(buttonId).performClick();
		return results(shadowOf((Activity) search).getNextStartedActivity());
	}

	private static FlightSearchResultsActivity results(Intent intent) {
		assertEquals(FlightSearchResultsActivity.class.getName(), intent.getComponent().getClassName());
		FlightSearchResultsActivity results = Robolectric.buildActivity(FlightSearchResultsActivity.class, intent)
				.setup().get();
		View progress = results.findViewById(R.id.ProgressContainer);
		waitFor(() -> progress.getVisibility() != View.VISIBLE);
		assertEquals(View.GONE, progress.getVisibility());
		return results;
	}

	private static List<Flight> shown(FlightSearchResultsActivity results) {
		List<Flight> flights = new ArrayList<Flight>();
		ListAdapter adapter = results.getListView().getAdapter();
		for (int i = 0; adapter != null && i < adapter.getCount(); i++) {
			if (adapter.getItem(i) instanceof Flight) {
				flights.add((Flight) adapter.getItem(i));
			}
		}
		return flights;
	}

	private static String errorText(FlightSearchResultsActivity results) {
		return ((TextView) results.findViewById(R.id.ErrorText)).getText().toString();
	}

	/**
	 * DL 102 (ATL 19:55 - JFK, daily) searched for tomorrow, picked in the date dialog; saving it
	 * goes back to the list, which then shows it.
	 */
	@Test
	public void searchByFlightNumberForADateAndSaveIt() {
		FlightSearchActivity search = openSearch();
		assertEquals("DL", pick(search, R.id.airline_by_flight_text_view, AirlinePickerActivity.class,
				R.id.AirlineFilterField, "DL"));
		((EditText) search.findViewById(R.id.flight_num_edit_text_view)).setText("102");

		Calendar tomorrow = Calendar.getInstance();
		tomorrow.add(Calendar.DAY_OF_YEAR, 1);
		search.findViewById(R.id.date_by_flight_button).performClick();
		Dialog dateDialog = ShadowDialog.getLatestDialog();
		CalendarDatePicker picker = (CalendarDatePicker) dateDialog.findViewById(R.id.DatePicker);
		picker.updateDate(tomorrow.get(Calendar.YEAR), tomorrow.get(Calendar.MONTH),
				tomorrow.get(Calendar.DAY_OF_MONTH));
		// The picker takes a new date when it next draws
		View root = dateDialog.getWindow().getDecorView();
		root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.AT_MOST));
		root.layout(0, 0, 480, root.getMeasuredHeight());
		picker.draw(new Canvas(Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888)));
		dateDialog.findViewById(R.id.Done).performClick();

		FlightSearchResultsActivity results = search(search, R.id.search_button_1);
		List<Flight> flights = shown(results);
		assertEquals(1, flights.size());
		Flight flight = flights.get(0);
		assertEquals("DL", flight.getPrimaryFlightCode().mAirlineCode);
		assertEquals("102", flight.getPrimaryFlightCode().mNumber);
		assertEquals("ATL", flight.mOrigin.mAirportCode);
		assertEquals("JFK", flight.mDestination.mAirportCode);
		Calendar departs = flight.mOrigin.getBestSearchDateTime();
		assertEquals(tomorrow.get(Calendar.DAY_OF_MONTH), departs.get(Calendar.DAY_OF_MONTH));
		assertEquals(19, departs.get(Calendar.HOUR_OF_DAY));

		// One flight: the menu saves it at once and returns to the list
		assertTrue(shadowOf(results).clickMenuItem(R.id.SaveAll));
		assertEquals(1, mApp.getFlightList().size());
		assertEquals("102", mApp.getFlightList().get(0).getPrimaryFlightCode().mNumber);
		Intent back = shadowOf(results).getNextStartedActivity();
		assertEquals(FlightListActivity.class.getName(), back.getComponent().getClassName());
		assertTrue((back.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
		assertTrue(results.isFinishing());

		mList.newIntent(back);
		idle();
		ListAdapter listed = mList.get().getListView().getAdapter();
		boolean found = false;
		for (int i = 0; i < listed.getCount(); i++) {
			found |= listed.getItem(i) instanceof Flight
					&& "102".equals(((Flight) listed.getItem(i)).getPrimaryFlightCode().mNumber);
		}
		assertTrue(found);
	}

	/**
	 * JFK - LHR is flown daily by AA, B6, BA and VS; all four are listed, and the menu offers to
	 * save several.
	 */
	@Test
	public void searchByRouteListsEveryFlightOfTheRoute() {
		FlightSearchActivity search = openSearch();
		tab(search, "route");
		pick(search, R.id.departs_text_view, AirportPickerActivity.class, R.id.AirportFilterField, "JFK");
		pick(search, R.id.arrives_text_view, AirportPickerActivity.class, R.id.AirportFilterField, "LHR");

		FlightSearchResultsActivity results = search(search, R.id.search_button_2);
		List<Flight> flights = shown(results);
		List<String> airlines = new ArrayList<String>();
		for (Flight flight : flights) {
			assertEquals("JFK", flight.mOrigin.mAirportCode);
			assertEquals("LHR", flight.mDestination.mAirportCode);
			airlines.add(flight.getPrimaryFlightCode().mAirlineCode);
		}
		assertTrue(airlines.toString(), airlines.containsAll(Arrays.asList("AA", "B6", "BA", "VS")));

		// Several flights: SaveAll opens the multi-select dialog instead of saving
		assertTrue(shadowOf(results).clickMenuItem(R.id.SaveAll));
		assertTrue(ShadowDialog.getLatestDialog().isShowing());
		assertEquals(0, mApp.getFlightList().size());
	}

	@Test
	public void randomFlightsFromTheMenuAndFromATap() {
		FlightSearchActivity search = openSearch();

		assertTrue(shadowOf((Activity) search).clickMenuItem(R.id.RandomFlights));
		FlightSearchResultsActivity several = results(shadowOf((Activity) search).getNextStartedActivity());
		assertTrue(shown(several).size() > 1);

		search.findViewById(R.id.random_shake_note_text).performClick();
		FlightSearchResultsActivity one = results(shadowOf((Activity) search).getNextStartedActivity());
		assertEquals(1, shown(one).size());
	}

	/**
	 * The debug mock list (testing builds) hands its group back, and the group's flights are
	 * listed.
	 */
	@Test
	public void mockListSearchesTheChosenGroup() {
		FlightSearchActivity search = openSearch();
		assertTrue(shadowOf((Activity) search).clickMenuItem(R.id.MockFlights));
		IntentForResult request = shadowOf((Activity) search).getNextStartedActivityForResult();
		shadowOf((Activity) search).getNextStartedActivity();
		MockList mockList = Robolectric.buildActivity(MockList.class, request.intent).setup().get();
		ListView groups = mockList.getListView();
		waitFor(() -> groups.getAdapter().getCount() > 0);
		View row = groups.getAdapter().getView(0, null, groups);
		groups.performItemClick(row, 0, 0);
		assertTrue(mockList.isFinishing());
		shadowOf((Activity) search).receiveResult(request.intent, Activity.RESULT_OK, shadowOf(mockList).getResultIntent());

		FlightSearchResultsActivity results = results(shadowOf((Activity) search).getNextStartedActivity());
		assertEquals("mock", results.getIntent().getData().getPath());
		assertTrue(shown(results).size() > 0);
	}

	/**
	 * A missing field stops the search with the screen's own toast; an airport the server does
	 * not know ends in the results screen's error.
	 */
	@Test
	public void missingFieldsAndUnknownAirportShowErrors() {
		FlightSearchActivity search = openSearch();
		search.findViewById(R.id.search_button_1).performClick();
		assertEquals(search.getString(R.string.is_required_template, search.getString(R.string.airline)),
				ShadowToast.getTextOfLatestToast());

		pick(search, R.id.airline_by_flight_text_view, AirlinePickerActivity.class, R.id.AirlineFilterField, "UA");
		search.findViewById(R.id.search_button_1).performClick();
		assertEquals(search.getString(R.string.is_required_template, search.getString(R.string.flight_num)),
				ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf((Activity) search).getNextStartedActivity());

		// ZZZ is in no database: the picker offers it as a custom code
		tab(search, "route");
		search.findViewById(R.id.clear_airline_by_route_button).performClick();
		assertEquals("ZZZ", pick(search, R.id.departs_text_view, AirportPickerActivity.class,
				R.id.AirportFilterField, "ZZZ"));
		pick(search, R.id.arrives_text_view, AirportPickerActivity.class, R.id.AirportFilterField, "JFK");
		FlightSearchResultsActivity results = search(search, R.id.search_button_2);
		assertEquals(0, shown(results).size());
		assertEquals(results.getString(R.string.no_results), errorText(results));
	}

	/**
	 * Picks go to the recent list, which leads the picker next time until it is cleared.
	 */
	@Test
	public void pickersKeepRecentCodesUntilCleared() {
		FlightSearchActivity search = openSearch();
		pick(search, R.id.airline_by_flight_text_view, AirlinePickerActivity.class, R.id.AirlineFilterField, "AA");

		search.findViewById(R.id.airline_by_flight_text_view).performClick();
		IntentForResult request = shadowOf((Activity) search).getNextStartedActivityForResult();
		AirlinePickerActivity picker = Robolectric.buildActivity(AirlinePickerActivity.class, request.intent).setup()
				.get();
		ListView list = picker.getListView();
		// Blurb, "recently used", AA, "clear recents"
		assertEquals(4, list.getAdapter().getCount());
		list.performItemClick(null, 3, list.getAdapter().getItemId(3));
		assertFalse(picker.isFinishing());
		// Only the blurb is left
		assertEquals(1, list.getAdapter().getCount());
	}

	/**
	 * Tapping an airport sends it to FlightBoard when something handles the intent, and shows the
	 * upsell when FlightBoard is missing.
	 */
	@Test
	public void airportTabOpensFlightBoardOrItsUpsell() {
		FlightSearchActivity search = openSearch();
		tab(search, "airport");
		EditText filter = (EditText) search.findViewById(R.id.airport_search_edit_text);
		ListView airports = (ListView) search.findViewById(R.id.airport_list);

		filter.setText("BOS");
		airports.performItemClick(null, 0, airports.getAdapter().getItemId(0));
		assertEquals(FlightBoardUpsellActivity.class.getName(),
				shadowOf((Activity) search).getNextStartedActivity().getComponent().getClassName());

		ComponentName board = new ComponentName("com.sollaza.flightboard", "com.sollaza.flightboard.Board");
		PackageInfo info = new PackageInfo();
		info.packageName = board.getPackageName();
		shadowOf(search.getPackageManager()).installPackage(info);
		shadowOf(search.getPackageManager()).addActivityIfNotPresent(board);
		IntentFilter filterForBoard = new IntentFilter(OpenAirportIntentUtils.ACTION_OPEN_AIRPORT);
		filterForBoard.addCategory(Intent.CATEGORY_DEFAULT);
		shadowOf(search.getPackageManager()).addIntentFilterForActivity(board, filterForBoard);

		filter.setText("SEA");
		airports.performItemClick(null, 0, airports.getAdapter().getItemId(0));
		Intent open = shadowOf((Activity) search).getNextStartedActivity();
		assertEquals(OpenAirportIntentUtils.ACTION_OPEN_AIRPORT, open.getAction());
		assertEquals("SEA", open.getStringExtra("AIRPORT_CODE"));
		assertTrue(open.getBooleanExtra("DEPARTURES", false));

		// The upsell screen's button goes to FlightBoard's market listing
		Activity upsell = Robolectric.buildActivity(FlightBoardUpsellActivity.class).setup().get();
		upsell.findViewById(R.id.learn_more_button).performClick();
		Intent market = shadowOf(upsell).getNextStartedActivity();
		assertNotNull(market);
		assertEquals("market://search?q=pname:com.sollaza.flightboard", market.getDataString());
	}

	/**
	 * A shared flight in the AddFlightsIntentUtils format, flying tomorrow at the given local times.
	 */
	private static String shared(String airline, String number, String origin, String destination, String departs,
			String arrives) {
		Calendar tomorrow = Calendar.getInstance();
		tomorrow.add(Calendar.DAY_OF_YEAR, 1);
		String day = String.format("%tF", tomorrow);
		return "{\"airline\":\"" + airline + "\",\"flightNum\":\"" + number + "\",\"origin\":\"" + origin
				+ "\",\"arrival\":\"" + destination + "\",\"originDateTime\":\"" + day + "T" + departs
				+ "\",\"arrivalDateTime\":\"" + day + "T" + arrives + "\"}";
	}

	/**
	 * Runs an intent through FindFlightsActivity, as the system delivers it, into the results screen.
	 */
	private static FlightSearchResultsActivity deliver(Intent intent) {
		FindFlightsActivity router = Robolectric.buildActivity(FindFlightsActivity.class, intent).setup().get();
		assertTrue(router.isFinishing());
		return results(shadowOf(router).getNextStartedActivity());
	}

	private static Intent addFlights(String... flights) {
		Uri data = new Uri.Builder().scheme("flight").authority("add").path("fromjson")
				.appendQueryParameter("json", "{\"flights\":[" + TextUtils.join(",", flights) + "]}").build();
		return new Intent(AddFlightsIntentUtils.ACTION_ADD_FLIGHTS, data);
	}

	/**
	 * ADD_FLIGHTS saves every flight with its live data and goes back to the list.
	 */
	@Test
	public void addFlightsIntentSavesItsFlights() {
		FlightSearchResultsActivity results = deliver(addFlights(shared("DL", "102", "ATL", "JFK", "19:55", "21:55"),
				shared("AA", "2", "LAX", "JFK", "15:05", "23:25")));

		List<Flight> saved = mApp.getFlightList();
		assertEquals(2, saved.size());
		for (Flight flight : saved) {
			assertFalse("U".equals(flight.mStatusCode));
		}
		Intent back = shadowOf(results).getNextStartedActivity();
		assertEquals(FlightListActivity.class.getName(), back.getComponent().getClassName());
		assertFalse(back.getBooleanExtra("FLIGHT_INFO", false));
		assertTrue(results.isFinishing());
	}

	/**
	 * One shared flight without times, so without a date to search by, is saved as shared, and
	 * the list it goes back to shows the bad-flight dialog instead of opening the flight.
	 */
	@Test
	public void addFlightsWithOneFlightLackingTimesShowsTheBadFlightDialog() {
		String timeless = shared("DL", "9999", "ATL", "JFK", "19:55", "21:55").replaceAll(
				"\"(origin|arrival)DateTime\":\"[^\"]*\"", "\"$1DateTime\":\"\"");
		FlightSearchResultsActivity results = deliver(addFlights(timeless));
		Intent back = shadowOf(results).getNextStartedActivity();
		assertTrue(back.getBooleanExtra("FLIGHT_INFO", false));

		FlightListActivity list = Robolectric.buildActivity(FlightListActivity.class, back).setup().get();
		idle();
		assertNull(shadowOf(list).getNextStartedActivity());
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertEquals(list.getString(R.string.bad_flight_text),
				shadowOf((android.app.AlertDialog) dialog).getMessage().toString());
	}

	/**
	 * The custom scheme is an ADD_FLIGHTS in other clothes: its one flight is saved and opened. A
	 * share link only lists the flight it stands for.
	 */
	@Test
	public void customSchemeSavesAndShareLinkLists() {
		String json = "{\"flights\":[" + shared("UA", "3", "EWR", "SFO", "19:55", "22:25") + "]}";
		Intent scheme = new Intent(Intent.ACTION_VIEW, new Uri.Builder().scheme("moflighttrack").authority("flights")
				.appendQueryParameter("json", json).build());
		FlightSearchResultsActivity results = deliver(scheme);
		assertEquals(1, mApp.getFlightList().size());
		Flight saved = mApp.getFlightList().get(0);
		Intent back = shadowOf(results).getNextStartedActivity();
		assertTrue(back.getBooleanExtra("FLIGHT_INFO", false));

		String link = SollazaShareUtils.getShareUrlForFlight(saved, mApp);
		FlightSearchResultsActivity listed = deliver(new Intent(Intent.ACTION_VIEW, Uri.parse(link)));
		List<Flight> flights = shown(listed);
		assertEquals(1, flights.size());
		assertEquals("3", flights.get(0).getPrimaryFlightCode().mNumber);
		assertEquals("SFO", flights.get(0).mDestination.mAirportCode);
		assertEquals(1, mApp.getFlightList().size());
	}
}
