/*
 * Lists the flights found by a search, or by a shared or linked flight URI, and lets the user
 * open, map, mail or save them. downloadImpl returns one of three things, and onResults acts on
 * it: an ArrayList of flights, an error string, or null. A flight list is shown sorted, or saved
 * at once and the activity finishes. showProgress and onResults switch between the progress
 * container and the error view. The retained non-configuration object is an array, so the base
 * class's own object and an open multi-select save dialog survive a configuration change together.
 * A time-tick receiver, registered from onResume to onPause, rebinds the list once a minute.
 */
package com.sollaza.flighttrack.app;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.flurry.android.FlurryAgent;
import com.sollaza.android.Log;
import com.sollaza.android.app.AsyncLoadListActivity;
import com.sollaza.android.util.NetUtils;
import com.sollaza.flightlib.data.Flight;
import com.sollaza.flightlib.utils.MOFlightTrackSchemeUtils;
import com.sollaza.flightlib.utils.SollazaShareUtils;
import com.sollaza.flightlib.utils.SocialUtils;
import com.sollaza.flighttrack.R;
import com.sollaza.flighttrack.data.MultiSelectData;
import com.sollaza.flighttrack.data.MultiSelectDataForActivity;
import com.sollaza.flighttrack.data.sources.FlightSource;
import com.sollaza.flighttrack.data.sources.TripIt;
import com.sollaza.flighttrack.utils.DataUtils;
import com.sollaza.flighttrack.utils.SVGCache;
import com.sollaza.flighttrack.widget.FlightViewAdapter;

import java.util.ArrayList;

public class FlightSearchResultsActivity extends AsyncLoadListActivity {

	private FlightViewAdapter mAdapter;
	private View mProgressContainer;
	private TextView mErrorView;
	private ArrayList<Flight> mFlights;
	/**
	 * Starts as an empty selection tied to this activity; onCreate replaces it with one rebuilt
	 * from retained state when the save dialog was showing across a configuration change.
	 */
	private MultiSelectData mMultiSelectData = new MultiSelectDataForActivity(this);

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Window features must be requested before setContentView, or Android throws; with the
		// title bar gone, the layout's own android.R.id.title view serves as the header.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.flight_search_results);

		// Set up header
		TextView headerTextView = (TextView) findViewById(android.R.id.title);
		headerTextView.setText(R.string.search_results);

		// Set up background
		getWindow().setBackgroundDrawable(SVGCache.getRenderedBackground(getResources()));

		mProgressContainer = findViewById(R.id.ProgressContainer);
		mErrorView = (TextView) findViewById(R.id.ErrorText);

		ListView lv = getListView();
		LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View v = inflater.inflate(R.layout.flight_list_footer, lv, false);
		// The footer is added as not selectable, so taps on it never reach onListItemClick; it is
		// added here, before onResults calls setListAdapter, as older ListViews require.
		lv.addFooterView(v, null, false);
		lv.setDividerHeight(0);

		// Long-pressing a row opens the Details, Map, Save and mail items handled in
		// onContextItemSelected.
		registerForContextMenu(lv);

		// The launching intent goes to the scheme helper; what it leaves there matters because
		// downloadImpl and onResults later read the data URI and action from getIntent().
		actOnSourceOfEntry(getIntent());

		// Check configuration
		Object data = getLastNonConfigurationInstanceForList();
		// Non-null only when the previous instance retained a two-element array, meaning the
		// dialog was open; the dialog is rebuilt with that state and shown again.
		if (data != null) {
			mMultiSelectData = new MultiSelectDataForActivity(this, (Object[]) data);
			showSaveMultipleDialog();
		}
	}

	private void actOnSourceOfEntry(Intent intent) {
		// If entry from file, add that file
		MOFlightTrackSchemeUtils.modifyMOFlightTrackIntentToAddFlightsIntent(intent);
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		actOnSourceOfEntry(intent);
	}

	@Override
	public Object onRetainNonConfigurationInstance() {
		Object superRet = super.onRetainNonConfigurationInstance();
		Object[] objArray;
		// Example: with the dialog showing, the result is [superRet, dialogState] of length 2;
		// otherwise it is [superRet]. The two getters below tell the cases apart by that length.
		if (mMultiSelectData != null && mMultiSelectData.isShowing()) {
			objArray = new Object[2];
			objArray[0] = superRet;
			objArray[1] = mMultiSelectData.getNonConfigurationInstance();
		}
		else {
			objArray = new Object[1];
			objArray[0] = superRet;
		}
		return objArray;
	}

	@Override
	public Object getLastNonConfigurationInstance() {
		Object[] objArray = (Object[]) super.getLastNonConfigurationInstance();
		if (objArray != null) {
			return objArray[0];
		}
		else {
			return null;
		}
	}

	/**
	 * Returns the dialog state at index 1, or null when nothing was retained or the array holds
	 * only the superclass object.
	 */
	public Object getLastNonConfigurationInstanceForList() {
		Object[] objArray = (Object[]) super.getLastNonConfigurationInstance();
		if (objArray != null && objArray.length == 2) {
			return objArray[1];
		}
		else {
			return null;
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		((FlightTrackApp) getApplication()).mIsActive = false;
		// Paired with registerReceiver in onResume, so the receiver is registered only while the
		// activity is in the foreground; unregistering an unregistered receiver would throw
		// IllegalArgumentException.
		unregisterReceiver(mTimeTickReceiver);
	}

	@Override
	protected void onResume() {
		super.onResume();
		((FlightTrackApp) getApplication()).mIsActive = true;
		registerReceiver(mTimeTickReceiver, new IntentFilter(Intent.ACTION_TIME_TICK));
	}

	@Override
	protected void onStart() {
		super.onStart();
		FlurryAgent.onStartSession(this, "YOUR_FLURRY_API_KEY");

		// Tracking
		FlurryAgent.onEvent(this.getClass().getSimpleName());
	}

	@Override
	protected void onStop() {
		super.onStop();
		FlurryAgent.onEndSession(this);
	}

	// Download the flights
	@Override
	public Object downloadImpl() {
		// With no data URI, returns the flights the app left in mFlightsAsParams. With a URI, it
		// returns an error string when offline. Otherwise it fetches through FlightSource, first
		// resolving an "http" link through the share server into the URI of a second intent.
		Intent intent = getIntent();
		Uri uri = intent.getData();

		if (uri == null) {
			FlightTrackApp app = (FlightTrackApp) getApplication();
			return app.mFlightsAsParams;
		}
		else {
			if (!NetUtils.isOnline(this)) {
				return this.getString(R.string.no_internet_error);
			}

			String scheme = uri.getScheme();
			// Only the exact scheme "http" takes the share-server path; any other scheme,
			// including "https", goes straight to FlightSource.
			if ("http".equals(scheme)) {
				// First we will get Intent pointing to Flight details by quering SollazaShareUtils methods
				Intent shareIntent = SollazaShareUtils.getAddFlightIntentForSharedFlight(uri);
				if (shareIntent == null) {
					Log.w("failed to get flight details from share server for " + uri);
					return this.getString(R.string.search_error);
				}
				uri = shareIntent.getData();
			}
			return FlightSource.getFlightsByUri(uri, this.getApplicationContext());
		}
	}

	@Override
	public String getUniqueKey() {
		// TODO: This may have issues if the back button is hit more than once on
		// this activity while search is in progress (if, at the end, search fails
		// twice, neither failure may be shown. Might this ever really be an issue?
		// If it is then download will have to somehow cancel all threads of outstanding
		// requests and give it priority over events it is in charge of.
		return "FT_SEARCH";
	}

	@Override
	public void onResults(Object results) {
		mProgressContainer.setVisibility(View.GONE);
		// The error view is made visible for every outcome; its text is set only for null, string
		// and empty-list results.
		mErrorView.setVisibility(View.VISIBLE);

		if (results == null) {
			mErrorView.setText(getString(R.string.search_error));
		}
		else if (results instanceof String) {
			mErrorView.setText((String) results);
		}
		else {
			mFlights = (ArrayList<Flight>) results;
			String action = getIntent().getAction();
			// Example: an ADD_FLIGHTS action saves the whole list and finishes. An AUTO_SAVE extra
			// with three flights saves only the first. Any other intent shows the list sorted.
			// With ADD_FLIGHTS and zero flights, nothing is saved and no adapter is set.
			if (action != null && action.equals("com.sollaza.intent.action.ADD_FLIGHTS")) {
				saveFlights(mFlights);
			}
			else if (getIntent().getBooleanExtra("AUTO_SAVE", false) && mFlights.size() > 0) {
				// If we came here automatically (such as from a boarding pass), auto-save if possible
				saveFlight(mFlights.get(0));
			}
			else {
				DataUtils.sortFlights(this, mFlights);
				mAdapter = new FlightViewAdapter(this, mFlights);
				setListAdapter(mAdapter);

				// getCount is the adapter's own count, so the footer added in onCreate does not
				// hide an empty result.
				if (mAdapter.getCount() == 0) {
					mErrorView.setText(getString(R.string.no_results));
				}
			}
		}
	}

	@Override
	public void showProgress() {
		mProgressContainer.setVisibility(View.VISIBLE);
		mErrorView.setVisibility(View.GONE);
	}

	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		// Show flight info
		Flight flight = (Flight) mAdapter.getItem(position);

		startInfoActivity(flight, false);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.search_results_menu, menu);

		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// The save group stays hidden until results hold at least one flight; the title on menu
		// item 0 switches between singular and plural, e.g. 1 flight gives save_flight and 4 give
		// save_flights.
		if (mFlights != null && mFlights.size() > 0) {
			menu.setGroupVisible(R.id.search_results_group, true);
			menu.getItem(0).setTitle(
					mFlights.size() == 1 ? R.string.save_flight
							: R.string.save_flights);
		}
		else {
			menu.setGroupVisible(R.id.search_results_group, false);
		}
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		// Reachable only after onPrepareOptionsMenu showed the group, so mFlights is non-empty
		// here. With exactly one flight, it saves and returns to the flight list;
		// FLAG_ACTIVITY_CLEAR_TOP pops the activities above an existing FlightListActivity, and
		// finish drops this screen.
		case R.id.SaveAll:
			// If there's only a single flight to save, just save without any additional menu
			// options or anything.
			if (mFlights.size() == 1) {
				FlightTrackApp app = (FlightTrackApp) getApplication();
				app.addFlight(mFlights.get(0));

				Intent i = new Intent(this, FlightListActivity.class);
				i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivity(i);
				finish();
			}
			else {
				showSaveMultipleDialog();
			}
			return true;
		}

		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);

		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.flight_list_context_menu, menu);
		// The context menu resource is shared; only its search-specific group is made visible
		// here.
		menu.setGroupVisible(R.id.search_flight_items, true);

		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
		// The position comes from the long-pressed row; the footer is not selectable, so it never
		// maps past the adapter's flights.
		Flight flight = (Flight) mAdapter.getItem(info.position);
		menu.setHeaderTitle(flight.getLabel(this));
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
		Flight flight = (Flight) mAdapter.getItem(info.position);

		switch (item.getItemId()) {
		case R.id.Details:
			startInfoActivity(flight, false);
			break;
		case R.id.Map:
			startInfoActivity(flight, true);
			break;
		case R.id.Save:
			FlightTrackApp app = (FlightTrackApp) getApplication();
			app.addFlight(flight);

			Intent i = new Intent(this, FlightListActivity.class);
			i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(i);
			finish();
			break;
		case R.id.mail_flight:
			String appName;
			// The app name passed to the mail helper depends on whether TripIt can be used.
			if( TripIt.canUseTripIt(this) ) {
				appName = getResources().getString(R.string.app_name_pro);
			}
			else appName = getResources().getString(R.string.app_name);
			SocialUtils.sendFlightInfo(this, flight, null, appName);
			break;
		default:
			return super.onContextItemSelected(item);
		}

		return true;
	}

	public  void startInfoActivity(Flight flight, boolean startAtMap) {
		Intent i = new Intent(this, FlightInfoActivity.class);
		// The flight travels as a JSON string extra; GOTO_MAP tells the info screen whether to
		// open on its map.
		i.putExtra("CURRENT_FLIGHT", flight.toJson().toString());
		i.putExtra("GOTO_MAP", startAtMap);
		startActivity(i);
	}

	public void showSaveMultipleDialog() {
		// The dialog lists mFlights, with the save string as its label.
		mMultiSelectData.show(R.string.save, 3, mFlights);
	}

	private void saveFlights(ArrayList<Flight> flights) {
		// An empty list does nothing and the activity stays open. For exactly one flight, the
		// extras ask FlightListActivity to open that flight's info as a saved flight.
		if (flights.size() > 0) {
			FlightTrackApp app = (FlightTrackApp) getApplication();
			app.addFlights(flights);

			Intent i = new Intent(this, FlightListActivity.class);
			i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			if (flights.size() == 1) {
				i.putExtra("IS_SAVED_FLIGHT", true);
				i.putExtra("FLIGHT_INFO", true);
				i.putExtra("CURRENT_FLIGHT", flights.get(0).toJson().toString());
			}
			startActivity(i);
			finish();
		}
	}

	private void saveFlight(Flight flight) {
		// Wraps the single flight in a list, so the one-flight extras in saveFlights apply.
		ArrayList<Flight> flightsList = new ArrayList<Flight>();
		flightsList.add(flight);
		saveFlights(flightsList);
	}

	/**
	 * Listen for the one-minute broadcast, which pretty much 
	 * means we should redraw everything right away.
	 */
	private BroadcastReceiver mTimeTickReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// mAdapter stays null until onResults shows a list; notifyDataSetChanged makes each
			// visible row rebind and redraw.
			if (mAdapter != null) {
				mAdapter.notifyDataSetChanged();
			}
		}
	};
}
