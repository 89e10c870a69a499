/*
 * Keeps the list in step with the app's flight list in three ways: the REFRESHED_FLIGHTS broadcast
 * and every onResume reload it through onFlightDataChanged, a minute tick redraws the rows, and a
 * manual refresh runs mApp.refreshFlights in a BackgroundDownloader task under a fixed key behind
 * a progress dialog. Incoming intents, from onCreate and onNewIntent, go through
 * actOnSourceOfEntry, which first turns custom-scheme links into add-flights intents. The
 * adapter's selection drives the share and delete bar and the Beam payload. Deletes go through
 * mApp, and TripIt flights are refused with a dialog.
 */
package com.sollaza.flighttrack.app;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Bundle;
import android.os.Parcelable;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.flurry.android.FlurryAgent;
import com.sollaza.android.BackgroundDownloader;
import com.sollaza.android.Log;
import com.sollaza.flightlib.data.Flight;
import com.sollaza.flightlib.utils.FormatUtils;
import com.sollaza.flightlib.utils.MOFlightTrackSchemeUtils;
import com.sollaza.flightlib.utils.SocialUtils;
import com.sollaza.flighttrack.R;
import com.sollaza.flighttrack.data.MultiSelectData;
import com.sollaza.flighttrack.data.MultiSelectDataForActivity;
import com.sollaza.flighttrack.data.sources.TripIt;
import com.sollaza.flighttrack.helper.DialogCreatorHelper;
import com.sollaza.flighttrack.helper.MyFlightsHelper;
import com.sollaza.flighttrack.helper.ShareUrlHelper;
import com.sollaza.flighttrack.nfc.FlightCreateNdefMessageComponentsCallback;
import com.sollaza.flighttrack.nfc.NfcCompat;
import com.sollaza.flighttrack.utils.AboutActivityIntentUtils;
import com.sollaza.flighttrack.utils.DataUtils;
import com.sollaza.flighttrack.utils.LayoutUtils;
import com.sollaza.flighttrack.utils.SVGCache;
import com.sollaza.flighttrack.widget.FlightViewAdapter;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;

/**
 * The phone's home screen: the saved flights with date headers and layovers, the time of the last
 * update, and the menus that add, refresh, share and delete flights. It is the root of the task
 * (singleTop), so the screens that save flights come back to it with CLEAR_TOP and onNewIntent.
 * All dialogs are Activity-managed, since DialogCreatorHelperImpl calls showDialog(id) on phones.
 */
public class FlightListActivity extends FTListActivity implements FlightViewAdapter.OnSelectionChangedListener,
		ShareUrlHelper.ShareUrlListener, FlightCreateNdefMessageComponentsCallback.BeamFlightsProvider {

	/**
	 * onActivityResult matches this code to know that the result comes from TripItAuthActivity.
	 */
	private static final int REQUEST_CODE_TRIPIT_AUTH = 1;

	/**
	 * Ids shared by showDialog, removeDialog and the onCreateDialog switch; an id with no case
	 * there yields a null dialog.
	 */
	private static final int DIALOG_SYNCING_FLIGHTS = 2;
	private static final int DIALOG_SYNCING_FAILED = 4;
	private static final int DIALOG_TRIPIT_LOGIN = 6;
	private static final int DIALOG_TRIPIT_FAILED_LOGIN = 7;
	private static final int DIALOG_TRIPIT_REMOVE_CONFIRMATION = 8;
	private static final int DIALOG_TRIPIT_HELP = 9;
	private static final int DIALOG_UPSELL = 10;
	private static final int DIALOG_BAD_FLIGHT = 12;
	private static final int DIALOG_NO_SHAREABLE_FLIGHTS = 13;
	private static final int DIALOG_TRIPIT_CANNOT_DELETE = 14;
	private static final int DIALOG_TRIPIT_CANNOT_DELETE_MULTIPLE = 15;
	private static final int DIALOG_PRO_INSTALLED = 16;
	private static final int DIALOG_WIDGET_WELCOME = 17;
	private static final int DIALOG_DELETE_CONFIRMATION = 22;
	private static final int DIALOG_REVIEW_NAG = 24;
	private static final int DIALOG_SHARE_PROGRESS = 25;
	private static final int DIALOG_NO_INTERNET = 101;

	/**
	 * Key of the background refresh, so a refresh started before a rotation reports to the new
	 * instance.
	 */
	private static final String REFRESH_FLIGHTS_KEY = "com.sollaza.flighttrack.app.FlightListActivity:RefreshFlightsTask";

	private FlightTrackApp mApp;
	private FlightViewAdapter mAdapter;
	private MyFlightsHelper mMyFlightsHelper;
	/**
	 * Holds the state of the multi-select share or delete dialog, which
	 * onRetainNonConfigurationInstance hands across a configuration change.
	 */
	private MultiSelectDataForActivity mMultiSelectData;
	/**
	 * Fetches a share URL for one flight and answers through onShareUrlRetrieved; its lifecycle is
	 * driven from onResume, onPause and onDestroy.
	 */
	private ShareUrlHelper mShareUrlHelper;

	/**
	 * The flight whose delete confirmation (dialog 22) is open.
	 */
	private Flight mFlightToDelete;

	/**
	 * Registered in onResume and unregistered in onPause, so it only fires while the list is in
	 * front.
	 */
	private BroadcastReceiver mRefreshReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			onFlightDataChanged();
		}
	};

	/**
	 * Redraws the rows once a minute, since their date texts are relative to now.
	 */
	private BroadcastReceiver mTimeTickReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			mAdapter.notifyDataSetChanged();
			mMyFlightsHelper.setLastUpdated(mAdapter);
		}
	};

	/**
	 * It only reaches this instance while registered under REFRESH_FLIGHTS_KEY, between onResume
	 * and onPause. It takes the progress dialog down through the same helper that showed it.
	 */
	private BackgroundDownloader.OnDownloadComplete<Boolean> mRefreshFlightsTaskCallback = new BackgroundDownloader.OnDownloadComplete<Boolean>() {
		@Override
		public void onDownload(Boolean success) {
			DialogCreatorHelper.getInstance(getApplicationContext()).removeDialog(FlightListActivity.this,
					DIALOG_SYNCING_FLIGHTS, null);
			onUpdatedFlights(success);
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mApp = (FlightTrackApp) getApplication();

		// After finish() here, onResume and onPause are not run, but onDestroy is, with every
		// field below still null.
		if (!mApp.isAppInitialized()) {
			// Memory low, cannot initialize Flight Track, let's exit gracefully
			Toast.makeText(this, R.string.not_enough_space, Toast.LENGTH_LONG).show();
			finish();
			return;
		}

		// Window features must be requested before setContentView, or Android throws.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.my_flights);
		getWindow().setBackgroundDrawable(SVGCache.getRenderedBackground(getResources()));

		mShareUrlHelper = new ShareUrlHelper(this, null, this);

		// A multi-select dialog that was open before a configuration change is shown again
		Object data = getLastNonConfigurationInstance();
		if (data != null) {
			// The array is what getNonConfigurationInstance returned in the previous instance,
			// taken only while its dialog was showing.
			mMultiSelectData = new MultiSelectDataForActivity(this, (Object[]) data);
			showMultiSelectDialog(mMultiSelectData.getDialogType());
		}
		else {
			mMultiSelectData = new MultiSelectDataForActivity(this);
		}

		TextView lastUpdatedText = (TextView) findViewById(R.id.LastUpdatedText);
		TextView lastUpdatedTime = (TextView) findViewById(R.id.LastUpdatedTime);
		// The helper keeps the last-updated views and the multi-select data; refreshFlightAdapter,
		// setLastUpdated and tripItLogout later work through it.
		mMyFlightsHelper = new MyFlightsHelper(this, lastUpdatedText, lastUpdatedTime, mMultiSelectData);

		ListView lv = getListView();
		// The adapter is built on the app's own flight list. onFlightDataChanged reloads it from
		// there.
		mAdapter = new FlightViewAdapter(this, mApp.getFlightList());
		mAdapter.setOnSelectionChangedListener(this);

		// The footer goes in before setListAdapter, and is not selectable
		View footer = getLayoutInflater().inflate(R.layout.flight_list_footer, lv, false);
		lv.addFooterView(footer, null, false);
		lv.setDividerHeight(0);
		setListAdapter(mAdapter);
		// Every row gets long-press menus, and onCreateContextMenu drops those that are not
		// flights.
		registerForContextMenu(lv);

		findViewById(R.id.ShareFlights).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				shareSelectedFlights();
			}
		});
		findViewById(R.id.DeleteFlights).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				deleteSelectedFlights();
			}
		});

		// Only do startup activities on a fresh start
		if (savedInstanceState == null || savedInstanceState.getBoolean("STARTUP", true)) {
			// A missing key reads as true. onSaveInstanceState always stores false, so a recreated
			// activity skips this step.
			mApp.doStartupActivities(this, getIntent());
		}
		// This runs on recreation too, which is why the branches clear the action or remove the
		// extras they have used.
		actOnSourceOfEntry(getIntent());

		if (NfcCompat.isNfcAvailable(this)) {
			// The callback asks getFlightsForBeam for the flights each time a Beam is made.
			NfcCompat.setNdefPushMessageCallback(new FlightCreateNdefMessageComponentsCallback(this), this);
		}
	}

	@Override
	protected void onNewIntent(Intent newIntent) {
		super.onNewIntent(newIntent);

		// A launch from the home screen counts as a start; onResume then redraws the list
		if (Intent.ACTION_MAIN.equals(newIntent.getAction())) {
			// Other intents delivered to the running instance are only routed, not treated as a
			// new start.
			mApp.doStartupActivities(this, newIntent);
		}
		actOnSourceOfEntry(newIntent);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// The app gets its resume work done first, before the list is reloaded below.
		mApp.doResumeActivities();

		// A refresh may have finished while we were away, so re-register for its callback
		BackgroundDownloader.getInstance().registerDownloadCallback(REFRESH_FLIGHTS_KEY, mRefreshFlightsTaskCallback);

		// Each registration here is undone in onPause, so it does not leak past the time in front.
		registerReceiver(mRefreshReceiver, new IntentFilter("com.sollaza.flighttrack.REFRESHED_FLIGHTS"));
		registerReceiver(mTimeTickReceiver, new IntentFilter(Intent.ACTION_TIME_TICK));

		// Catches changes made while paused, when no broadcasts were received
		onFlightDataChanged();

		mShareUrlHelper.onResume();
	}

	@Override
	protected void onPause() {
		super.onPause();

		// Any later completion is kept by BackgroundDownloader until onResume registers the
		// callback again.
		BackgroundDownloader.getInstance().unregisterDownloadCallback(REFRESH_FLIGHTS_KEY, mRefreshFlightsTaskCallback);

		try {
			unregisterReceiver(mRefreshReceiver);
			unregisterReceiver(mTimeTickReceiver);
		}
		catch (IllegalArgumentException e) {
			Log.w("Tried to unregister reciever before it was even registered - how?", e);
		}

		mShareUrlHelper.onPause();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Null when onCreate finished early because the app could not initialize
		if (mShareUrlHelper != null) {
			mShareUrlHelper.onDestroy();
		}
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// A recreated activity only re-reads its intent instead of running the startup work again
		outState.putBoolean("STARTUP", false);
	}

	@Override
	public Object onRetainNonConfigurationInstance() {
		// State is handed over only while the dialog shows. onCreate reads it with
		// getLastNonConfigurationInstance and opens the same dialog type again.
		if (mMultiSelectData != null && mMultiSelectData.isShowing()) {
			return mMultiSelectData.getNonConfigurationInstance();
		}
		return null;
	}

	@Override
	public void onBackPressed() {
		// Back clears a selection before it leaves the list
		if (!mAdapter.clearSelection()) {
			// Back leaves the list only when clearSelection returns false, that is, when nothing
			// was selected.
			super.onBackPressed();
		}
	}

	/**
	 * Reloads the list from the app and sets the title: Pro or not, online or offline.
	 */
	protected void onFlightDataChanged() {
		// The adapter is refreshed before the title and empty text are set below.
		mMyFlightsHelper.refreshFlightAdapter(mAdapter);

		int titleId;
		// Four titles are possible: Pro or plain, each in an online or offline form taken from
		// mApp.mIsOnline.
		if (TripIt.canUseTripIt(this)) {
			titleId = mApp.mIsOnline ? R.string.app_name_pro : R.string.app_name_pro_offline;
		}
		else {
			titleId = mApp.mIsOnline ? R.string.app_name : R.string.app_name_offline;
		}
		((TextView) findViewById(android.R.id.title)).setText(titleId);

		// The tip shows until the first flight is added
		((TextView) findViewById(android.R.id.empty)).setText(mApp.toShowAddFlightTip() ? R.string.add_flight_tip
				: R.string.no_flights);
	}

	/**
	 * Acts on the intent this activity was started with: flight searches and shared links go to
	 * the search results, beamed flights are saved, and widget, notification and saved-flight
	 * intents open the flight or the search. Consumed extras are removed, because the intent is
	 * read again when the activity is recreated.
	 */
	private void actOnSourceOfEntry(Intent intent) {
		// The rewrite happens in place, so the checks below see the changed action and data of a
		// custom-scheme link.
		MOFlightTrackSchemeUtils.modifyMOFlightTrackIntentToAddFlightsIntent(intent);

		String action = intent.getAction();
		Uri intentData = intent.getData();
		// Any http URI is treated as a shared flight link.
		boolean isShareUrlIntercept = intentData != null && "http".equals(intentData.getScheme());

		// Only the action, the data and AUTO_SAVE are forwarded. AUTO_SAVE counts as false when
		// the extra is absent.
		if ("com.sollaza.intent.action.FIND_FLIGHTS".equals(action)
				|| "com.sollaza.intent.action.ADD_FLIGHTS".equals(action) || isShareUrlIntercept) {
			Intent i = new Intent(this, FlightSearchResultsActivity.class);
			i.setAction(action);
			i.setData(intentData);
			if (intent.getExtras() != null) {
				i.putExtra("AUTO_SAVE", intent.getExtras().getBoolean("AUTO_SAVE", false));
			}
			startActivity(i);

			// With the action cleared, reading this intent again after recreation does not open
			// the results a second time.
			intent.setAction("");
		}
		else if (NfcCompat.isNdefDiscoveredIntent(intent)) {
			Parcelable[] rawMsgs = NfcCompat.getNdefMessagesExtraArray(intent);
			// Only the first NDEF message is read, and its MIME type decides between one flight
			// and a JSON array of flights.
			String mimeType = new String(NfcCompat.getTypeFromMessage(rawMsgs[0]));
			String payload = new String(NfcCompat.getPayloadFromMessage(rawMsgs[0]));
			try {
				if ("application/com.sollaza.flighttrack.singleflight".equals(mimeType)) {
					Flight nfcFlight = new Flight(new JSONObject(payload));
					mApp.addFlight(nfcFlight);
					mApp.saveFlights();
					// A single beamed flight is opened at once, while several flights are only
					// added and saved.
					startFlightInfoActivity(nfcFlight, false);
				}
				else if ("application/com.sollaza.flighttrack.multiflight".equals(mimeType)) {
					JSONArray jsonFlights = new JSONArray(payload);
					ArrayList<Flight> nfcFlights = new ArrayList<Flight>();
					for (int i = 0; i < jsonFlights.length(); i++) {
						nfcFlights.add(new Flight(jsonFlights.getJSONObject(i)));
					}
					// An empty array saves nothing.
					if (nfcFlights.size() > 0) {
						mApp.addFlights(nfcFlights);
						mApp.saveFlights();
					}
				}
			}
			catch (JSONException e) {
				// Parsing comes before any add, so bad JSON leaves the saved list as it was.
				Log.w("failed to parse flight from NdefMessage", e);
			}

			intent.setAction("");
		}
		else if (intent.getBooleanExtra("OPENED_FROM_NOTIFICATION", false)) {
			// The list itself is what the notification leads to
			intent.removeExtra("OPENED_FROM_NOTIFICATION");
		}
		else if (intent.getBooleanExtra("OPENED_FROM_WIDGET", false) || intent.getBooleanExtra("FLIGHT_INFO", false)) {
			Flight flight = null;
			try {
				flight = new Flight(new JSONObject(intent.getStringExtra("CURRENT_FLIGHT")));
			}
			catch (JSONException e) {
				Log.w("Could not read the flight to open", e);
			}

			// As for a tap in the list, a flight without enough data gets the bad-flight dialog
			if (flight == null || !flight.hasSufficientData()) {
				DialogCreatorHelper.getInstance(getApplicationContext()).showDialog(this, DIALOG_BAD_FLIGHT);
			}
			else {
				startFlightInfoActivity(flight, false);
			}

			// The extras are removed on the error path too, so a recreation does not show the
			// dialog again.
			intent.removeExtra("OPENED_FROM_WIDGET");
			intent.removeExtra("FLIGHT_INFO");
			intent.removeExtra("CURRENT_FLIGHT");
			intent.removeExtra("IS_SAVED_FLIGHT");
		}
		else if (intent.getBooleanExtra("ADD_FLIGHT", false)) {
			startActivity(new Intent(this, FlightSearchActivity.class));
			intent.removeExtra("ADD_FLIGHT");
		}
		else {
			// Clear change reasons the user has already seen
			for (Flight flight : mApp.getFlightList()) {
				// Only reasons the user has seen are cleared, and mHasSeenChange is reset with
				// them, so an unseen change keeps its reason.
				if (flight.mChangeReason != null && flight.mChangeReason.length() > 0 && flight.mHasSeenChange) {
					flight.mChangeReason = null;
					flight.mHasSeenChange = false;
				}
			}
		}
	}

	//----------------------------------
	// LIST
	//----------------------------------

	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		// Headers and layovers are disabled rows, so only flights get here
		Flight flight = (Flight) mAdapter.getItem(position);

		// The same check guards the widget and notification path in actOnSourceOfEntry.
		if (!flight.hasSufficientData()) {
			Log.w("User attempted to open flight which has insufficient data");
			if (!isFinishing()) {
				DialogCreatorHelper.getInstance(getApplicationContext()).showDialog(this, DIALOG_BAD_FLIGHT);
			}
		}
		else {
			// Clear the change reason
			flight.mChangeReason = null;
			// The Flight here is the adapter's own object, so clearing its reason changes the
			// app's list.
			startFlightInfoActivity(flight, false);
		}
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);

		// Headers, layovers and the footer have no menu
		Object item = getListView().getItemAtPosition(((AdapterView.AdapterContextMenuInfo) menuInfo).position);
		if (!(item instanceof Flight)) {
			return;
		}

		getMenuInflater().inflate(R.menu.flight_list_context_menu, menu);
		menu.setGroupVisible(R.id.saved_flight_items, true);
		menu.setHeaderTitle(((Flight) item).getLabel(this));
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
		// Menus are built only for Flight rows, so this cast holds for any item chosen from it.
		Flight flight = (Flight) mAdapter.getItem(info.position);

		switch (item.getItemId()) {
		case R.id.Details:
			startFlightInfoActivity(flight, false);
			break;
		case R.id.Map:
			startFlightInfoActivity(flight, true);
			break;
		case R.id.Delete:
			// TripIt flights can only be removed on TripIt
			if (flight.isTripItFlight()) {
				DialogCreatorHelper.getInstance(getApplicationContext()).showDialog(this, DIALOG_TRIPIT_CANNOT_DELETE);
			}
			else {
				// Dialog 22 reads this flight when it is built in onCreateDialog.
				mFlightToDelete = flight;
				DialogCreatorHelper.getInstance(getApplicationContext()).showDialog(this, DIALOG_DELETE_CONFIRMATION);
			}
			break;
		case R.id.mail_flight:
			// The progress dialog stays up until onShareUrlRetrieved removes it
			mShareUrlHelper.setFlight(flight);
			showDialog(DIALOG_SHARE_PROGRESS);
			mShareUrlHelper.startUrlRetrieval();
			break;
		default:
			return super.onContextItemSelected(item);
		}

		return true;
	}

	private void startFlightInfoActivity(Flight flight, boolean startAtMap) {
		Intent i = new Intent(this, FlightInfoActivity.class);
		// The flight travels as a JSON string. IS_SAVED_FLIGHT is true because every row here is a
		// saved flight.
		i.putExtra("CURRENT_FLIGHT", flight.toJson().toString());
		i.putExtra("IS_SAVED_FLIGHT", true);
		i.putExtra("GOTO_MAP", startAtMap);
		startActivity(i);
	}

	//----------------------------------
	// SELECTION BAR
	//----------------------------------

	@Override
	public void onSelectionChanged(int selectionCount) {
		View selectionBar = findViewById(R.id.SelectionActionBar);
		// A count of zero hides the bar, so clearing the selection removes it.
		if (selectionCount > 0) {
			((TextView) findViewById(R.id.SelectionCountText)).setText(String.valueOf(selectionCount));
			selectionBar.setVisibility(View.VISIBLE);
		}
		else {
			selectionBar.setVisibility(View.GONE);
		}
	}

	private void shareSelectedFlights() {
		// The selection comes in set order, so it is sorted as the list shows it
		ArrayList<Flight> flights = mAdapter.getSelection();
		DataUtils.sortFlights(this, flights);
		SocialUtils.sendMultipleFlights(this, flights);
		// The selection is cleared after the flights are handed to the share intent.
		mAdapter.clearSelection();
	}

	/**
	 * Deletes the selected flights. TripIt flights are kept, and a dialog says why.
	 */
	private void deleteSelectedFlights() {
		ArrayList<Flight> selection = mAdapter.getSelection();
		ArrayList<Flight> chosenFlights = new ArrayList<Flight>();
		for (Flight flight : selection) {
			if (!flight.isTripItFlight()) {
				chosenFlights.add(flight);
			}
		}

		// Three selected flights with one TripIt flight among them give 2 < 3 and the
		// multiple-flights dialog. A single selected TripIt flight gives 0 < 1 and the
		// single-flight dialog.
		if (chosenFlights.size() < selection.size()) {
			DialogCreatorHelper.getInstance(getApplicationContext()).showDialog(this,
					selection.size() == 1 ? DIALOG_TRIPIT_CANNOT_DELETE : DIALOG_TRIPIT_CANNOT_DELETE_MULTIPLE);
		}

		// The other flights are deleted even when the dialog above is shown.
		if (chosenFlights.size() > 0) {
			mApp.deleteFlights(chosenFlights);
		}
		mAdapter.clearSelection();
	}

	@Override
	public ArrayList<Flight> getFlightsForBeam() {
		// Beam the selection, or every flight when nothing is selected
		ArrayList<Flight> flights = mAdapter.getSelection();
		if (flights.isEmpty()) {
			// With no selection, the app's list itself is returned.
			flights = mApp.getFlightList();
		}
		return flights;
	}

	//----------------------------------
	// OPTIONS MENU
	//----------------------------------

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.my_flights_menu, menu);
		return true;
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		super.onPrepareOptionsMenu(menu);
		// The last argument tells the menu setup whether any flights are saved.
		LayoutUtils.setupMenu(this, menu, !mApp.getFlightList().isEmpty());
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case R.id.add_flight:
			startActivity(new Intent(this, FlightSearchActivity.class));
			break;
		case R.id.refresh_flights:
			startRefreshFlightsTask();
			break;
		case R.id.mail_multiple_flights:
			showMultiSelectDialog(MultiSelectData.TYPE_SHARE);
			break;
		case R.id.delete_flights:
			showMultiSelectDialog(MultiSelectData.TYPE_DELETE);
			break;
		case R.id.settings:
			startActivity(new Intent(this, FlightTrackPreferencesActivity.class));
			break;
		case R.id.credits:
			startActivity(AboutActivityIntentUtils.getAboutActivityIntent(this));
			break;
		case R.id.help:
			mApp.startHelp(this);
			break;
		case R.id.tripit_login:
			startTripItAuthTask();
			break;
		case R.id.tripit_logout:
			// Logging out with TripIt flights asks first, since the confirm button deletes them
			// all through tripItLogout.
			if (mApp.mFlightContainer.hasTripItFlights()) {
				DialogCreatorHelper.getInstance(getApplicationContext()).showDialog(this,
						DIALOG_TRIPIT_REMOVE_CONFIRMATION);
			}
			else {
				mMyFlightsHelper.tripItLogout(mAdapter);
			}
			break;
		default:
			return super.onOptionsItemSelected(item);
		}
		return true;
	}

	private void showMultiSelectDialog(int type) {
		// Delete mode labels the confirm button Delete, and share mode labels it OK.
		mMultiSelectData.show(type == MultiSelectData.TYPE_DELETE ? R.string.delete : android.R.string.ok, type, null);
	}

	private void startTripItAuthTask() {
		startActivityForResult(new Intent(this, TripItAuthActivity.class), REQUEST_CODE_TRIPIT_AUTH);
	}

	@Override
	protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
		if (requestCode == REQUEST_CODE_TRIPIT_AUTH) {
			// Posted so the dialogs are shown after this callback has returned
			getListView().post(new Runnable() {
				@Override
				public void run() {
					onFinishedTripItAuth(resultCode == RESULT_OK);
				}
			});
		}
		else {
			super.onActivityResult(requestCode, resultCode, data);
		}
	}

	private void onFinishedTripItAuth(boolean isAuthed) {
		DialogCreatorHelper.getInstance(getApplicationContext()).removeDialog(this, DIALOG_SYNCING_FLIGHTS, null);
		// No dialog is shown once the activity is finishing.
		if (!isFinishing()) {
			DialogCreatorHelper.getInstance(getApplicationContext()).showDialog(this,
					isAuthed ? DIALOG_TRIPIT_LOGIN : DIALOG_TRIPIT_FAILED_LOGIN);
		}
	}

	//----------------------------------
	// REFRESH
	//----------------------------------

	private void startRefreshFlightsTask() {
		// The task's result is what mApp.refreshFlights returns, and it reaches
		// mRefreshFlightsTaskCallback under REFRESH_FLIGHTS_KEY.
		BackgroundDownloader.Download<Boolean> refreshFlightsTask = new BackgroundDownloader.Download<Boolean>() {
			@Override
			public Boolean doDownload() {
				return mApp.refreshFlights();
			}
		};

		// The progress dialog goes up before the task starts, and only the callback takes it down.
		DialogCreatorHelper.getInstance(getApplicationContext()).showDialog(this, DIALOG_SYNCING_FLIGHTS);

		// This key is the same one onResume registers and onPause unregisters, so a result after
		// rotation reaches the new instance.
		BackgroundDownloader.getInstance().startDownload(REFRESH_FLIGHTS_KEY, refreshFlightsTask,
				mRefreshFlightsTaskCallback);
	}

	/**
	 * Refreshes the list after the flights were updated, or shows an error dialog if the update
	 * failed.
	 */
	public void onUpdatedFlights(boolean success) {
		if (success) {
			onFlightDataChanged();
		}
		else if (!isFinishing()) {
			// A failed refresh leaves the list as it was and shows only the error dialog.
			DialogCreatorHelper.getInstance(getApplicationContext()).showDialog(this, DIALOG_SYNCING_FAILED);
		}
	}

	@Override
	public void onShareUrlRetrieved(String url) {
		// removeDialog, unlike dismiss, drops the managed dialog, so the next share asks
		// mShareUrlHelper for its progress dialog again.
		removeDialog(DIALOG_SHARE_PROGRESS);

		// The app name put in the shared text follows the same Pro test as the title.
		String appName = getString(TripIt.canUseTripIt(this) ? R.string.app_name_pro : R.string.app_name);
		SocialUtils.sendFlightInfo(this, mShareUrlHelper.getFlight(), url, appName);
	}

	//----------------------------------
	// DIALOGS
	//----------------------------------

	@Override
	protected Dialog onCreateDialog(int id) {
		// Ids without a case fall through and return null.
		Dialog dialog = null;
		AlertDialog.Builder builder = new AlertDialog.Builder(this);

		switch (id) {
		case DIALOG_SYNCING_FLIGHTS: {
			ProgressDialog pDialog = new ProgressDialog(this);
			pDialog.setMessage(getString(R.string.loading));
			// A tap outside does not close the dialog while the refresh runs.
			pDialog.setCanceledOnTouchOutside(false);
			dialog = pDialog;
			break;
		}
		case DIALOG_SYNCING_FAILED:
			dialog = LayoutUtils.createSimpleDialog(this, id, 0, R.string.failed_refresh);
			break;
		case DIALOG_TRIPIT_LOGIN:
			dialog = LayoutUtils.createSimpleDialog(this, id, R.string.tripit_auth_success_title,
					R.string.tripit_auth_success);
			break;
		case DIALOG_TRIPIT_FAILED_LOGIN:
			dialog = LayoutUtils.createSimpleDialog(this, id, R.string.error, R.string.tripit_auth_error);
			break;
		case DIALOG_TRIPIT_REMOVE_CONFIRMATION:
			builder.setTitle(R.string.warning);
			builder.setMessage(R.string.tripit_logout_warning);
			builder.setPositiveButton(R.string.delete_all, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface d, int which) {
					mMyFlightsHelper.tripItLogout(mAdapter);
				}
			});
			builder.setNegativeButton(android.R.string.cancel, null);
			dialog = builder.create();
			break;
		case DIALOG_TRIPIT_HELP:
			builder.setTitle(R.string.help);
			builder.setMessage(R.string.tripit_help_offer);
			builder.setPositiveButton(R.string.view, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface d, int which) {
					mApp.startHelp(FlightListActivity.this);
				}
			});
			builder.setNegativeButton(android.R.string.cancel, null);
			dialog = builder.create();
			break;
		case DIALOG_UPSELL:
			builder.setTitle(R.string.ft_pro_upsell_title);
			builder.setMessage(R.string.ft_pro_upsell_message);
			builder.setPositiveButton(R.string.upgrade, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface d, int which) {
					startActivity(AboutActivityIntentUtils.getAboutActivityIntentForUpsell(FlightListActivity.this));
					// The click is recorded after the about screen has been started.
					FlurryAgent.onEvent("Upsell Dialog Clicked");
				}
			});
			builder.setNegativeButton(R.string.no_thanks, null);
			dialog = builder.create();
			break;
		case DIALOG_BAD_FLIGHT:
			dialog = LayoutUtils.createSimpleDialog(this, id, R.string.bad_flight_title, R.string.bad_flight_text);
			break;
		case DIALOG_NO_SHAREABLE_FLIGHTS:
			dialog = LayoutUtils.createSimpleDialog(this, id, R.string.error, R.string.no_shareable_flights);
			break;
		case DIALOG_TRIPIT_CANNOT_DELETE:
			dialog = LayoutUtils.createSimpleDialog(this, id, R.string.error, R.string.tripit_cannot_delete);
			break;
		case DIALOG_TRIPIT_CANNOT_DELETE_MULTIPLE:
			dialog = LayoutUtils.createSimpleDialog(this, id, R.string.error, R.string.tripit_cannot_delete_multiple);
			break;
		case DIALOG_PRO_INSTALLED:
			builder.setTitle(R.string.ft_pro_installed_title);
			builder.setMessage(R.string.ft_pro_installed_msg);
			builder.setPositiveButton(R.string.tripit_login, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface d, int which) {
					startTripItAuthTask();
				}
			});
			builder.setNegativeButton(R.string.later, null);
			dialog = builder.create();
			break;
		case DIALOG_WIDGET_WELCOME:
			dialog = LayoutUtils.createSimpleDialog(this, id, R.string.widget_information_title,
					R.string.widget_information);
			break;
		case DIALOG_DELETE_CONFIRMATION: {
			// The flight is gone after a recreation, and so is its confirmation
			final Flight flight = mFlightToDelete;
			if (flight == null) {
				return null;
			}
			builder.setTitle(R.string.delete_flight);
			// The message names the flight by airline and number, for example "United Airlines
			// 123", through formatFlightNumber.
			builder.setMessage(getString(R.string.delete_confirmation_template,
					FormatUtils.formatFlightNumber(flight, this)));
			builder.setNeutralButton(R.string.dont_delete, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface d, int which) {
					// Every way out removes the dialog, so the next confirmation is built again
					// for the then-current mFlightToDelete and not reused from an earlier flight.
					removeDialog(DIALOG_DELETE_CONFIRMATION);
				}
			});
			builder.setPositiveButton(R.string.delete, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface d, int which) {
					// The flight is the one captured when this dialog was built.
					mApp.deleteFlight(flight);
					removeDialog(DIALOG_DELETE_CONFIRMATION);
				}
			});
			builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
				public void onCancel(DialogInterface d) {
					removeDialog(DIALOG_DELETE_CONFIRMATION);
				}
			});
			dialog = builder.create();
			break;
		}
		case DIALOG_REVIEW_NAG: {
			// The Pro flag is read once when the dialog is built, and the button's listener uses
			// that value.
			final boolean isPro = TripIt.canUseTripIt(this);
			builder.setTitle(R.string.rate_application_title);
			builder.setMessage(getString(R.string.rate_application_message,
					getString(isPro ? R.string.app_name_pro : R.string.app_name)));
			builder.setPositiveButton(R.string.leave_a_review, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface d, int which) {
					// Launch the Android Market
					String marketURL = "market://details?id=com.sollaza.flighttrack";
					if (isPro) {
						// For Pro, ".pro" is appended to the package id in the market address.
						marketURL += ".pro";
					}
					startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(marketURL)));
				}
			});
			builder.setNegativeButton(R.string.no_thanks, null);
			dialog = builder.create();
			break;
		}
		case DIALOG_SHARE_PROGRESS:
			// The share helper supplies the dialog, and onShareUrlRetrieved removes it.
			dialog = mShareUrlHelper.getProgressDialog();
			break;
		case DIALOG_NO_INTERNET:
			dialog = LayoutUtils.createSimpleDialog(this, id, R.string.error, R.string.no_internet_error);
			break;
		}

		return dialog;
	}
}
