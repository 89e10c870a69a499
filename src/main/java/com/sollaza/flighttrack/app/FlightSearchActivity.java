package com.sollaza.flighttrack.app;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.hardware.SensorManager;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnFocusChangeListener;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.TabHost;
import android.widget.TabHost.OnTabChangeListener;
import android.widget.TabHost.TabSpec;
import android.widget.TextView;
import android.widget.Toast;

import com.sollaza.android.DebugUtils;
import com.sollaza.android.util.AndroidUtils;
import com.sollaza.android.util.NetUtils;
import com.sollaza.android.util.Ui;
import com.sollaza.android.widget.CalendarDatePicker;
import com.sollaza.flightlib.app.AirlinePickerActivity;
import com.sollaza.flightlib.app.AirportPickerActivity;
import com.sollaza.flightlib.data.Airline;
import com.sollaza.flightlib.data.Airport;
import com.sollaza.flightlib.data.RecentSearchList;
import com.sollaza.flightlib.data.mock.MockList;
import com.sollaza.flightlib.data.sources.FlightStatsDbUtils;
import com.sollaza.flightlib.utils.DateTimeUtils;
import com.sollaza.flightlib.utils.FormatUtils;
import com.sollaza.flightlib.utils.OpenAirportIntentUtils;
import com.sollaza.flightlib.widget.AirportAdapter;
import com.sollaza.flighttrack.R;
import com.sollaza.flighttrack.data.sources.TripIt;
import com.sollaza.flighttrack.utils.LayoutUtils;
import com.sollaza.flighttrack.utils.SVGCache;
import com.squareup.seismic.ShakeDetector;

import java.lang.reflect.Method;
import java.text.DateFormat;
import java.util.Calendar;
import java.util.GregorianCalendar;

// TODO: Clean up
public class FlightSearchActivity extends FTTabActivity implements ShakeDetector.Listener {
	/**
	 * Request codes that tell onActivityResult which picker answered, so each value must differ
	 * from the others.
	 */
	private static final int REQUEST_DEPARTURE_AIRPORT = 1;
	private static final int REQUEST_ARRIVAL_AIRPORT = 2;
	private static final int REQUEST_AIRLINE = 3;
	private static final int REQUEST_MOCK = 4;

	/**
	 * Tab tags; the search listener and onActivityResult compare getCurrentTabTag() against them,
	 * and onTabChanged switches to airport mode only for TAB_AIRPORT.
	 */
	private static final String TAB_FLIGHTNUM = "flightnum";
	private static final String TAB_ROUTE = "route";
	private static final String TAB_AIRPORT = "airport";

	/**
	 * Bundle keys written in onSaveInstanceState and read back in onCreate; a key renamed in one
	 * place but not the other loses that value on recreation.
	 */
	private static final String AIRLINE = "AIRLINE";
	private static final String DEPARTURE_AIRPORT = "DEPARTURE_AIRPORT";
	private static final String ARRIVAL_AIRPORT = "ARRIVAL_AIRPORT";
	private static final String CALENDAR = "CALENDAR";
	private static final String SEARCH_BY_DEPARTURE = "SEARCH_BY_DEPARTURE";
	private static final String SEARCH_AIRPORT = "SEARCH_AIRPORT";

	/**
	 * Dialog id for showDialog; the date picker uses the literal id 3, so this value must not be
	 * 3.
	 */
	private static final int DIALOG_NO_INTERNET = 101;
	
	/**
	 * The same file name is used to build the recent list and on every saveList, so both must stay
	 * in step.
	 */
	protected static final String RECENT_SEARCH_LIST_FILE = "recent-airports.dat";

	private TextView mAirlineByFlightButton;
	private EditText mFlightNumText;
	private Button mDateByFlightButton;

	private TextView mAirlineByRouteButton;
	private ImageButton mClearAirlineButton;
	private TextView mDepartureAirportButton;
	private TextView mArrivalAirportButton;
	private Button mDateByRouteButton;
	private TextView mDateTypeByFlightText;

	/**
	 * Selected search date, shown in both date buttons; onCreate sets it on every path before
	 * updateFields reads it.
	 */
	private Calendar mCalendar;
	/**
	 * One airline code shared by both tabs, so a pick on either tab shows on both; null or empty
	 * means no airline chosen.
	 */
	private String mAirline;
	private String mDepartureAirport;
	private String mArrivalAirport;
	
	// Used for the airport search view
	private EditText mSearchAirportEditText;
	/**
	 * Restored from the bundle, and updateFields writes its formatted label into the airport
	 * search box.
	 */
	private String mAirportAirport;
	protected FlightSearchActivity mSearchActivity;
	protected Context mContext;
	protected RecentSearchList mRecentSearchList;
	protected AirportAdapter mAirportAdapter;
	/**
	 * Refilters the airport list on every edit of the search box, including edits made through
	 * setText in updateFields.
	 */
	protected TextWatcher mFilterTextWatcher = new TextWatcher() {
		public void afterTextChanged(Editable s) {
		}

		public void beforeTextChanged(CharSequence s, int start, int count,
				int after) {
		}

		public void onTextChanged(CharSequence s, int start, int before,
				int count) {
			mAirportAdapter.filter(s);
		}
	};
	
	/**
	 * True only while the airport tab is selected; hearShake and the note's tap listener read it
	 * to choose a random airport or a random flight.
	 */
	private boolean mAirportViewActive = false;
	
	private TextView mRandomShakeNoteText;

	/**
	 * True searches by departure date, false by arrival date; it picks the query parameter name
	 * and the label shown beside the date.
	 */
	protected boolean mSearchByDepartureDate = true;

	/**
	 * Read once in onCreate, so a changed preference only takes effect when the activity is
	 * created again; it also picks tap or shake wording for the note.
	 */
	private boolean mDisableShake = false;
	/**
	 * Created lazily on the first startAccelerometer call and reused after that.
	 */
	private ShakeDetector mShakeDetector = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mContext = this;
		mSearchActivity = this;

		SharedPreferences prefs = PreferenceManager
				.getDefaultSharedPreferences(this);
		mDisableShake = prefs.getBoolean(
				getString(R.string.disable_shake_detection_key), false);

		// The adapter's database is opened and an empty filter is run before the layout exists, so
		// the list is filled by the time the airport tab first binds it; the adapter shares the
		// same RecentSearchList object as this activity.
		mAirportAdapter = new AirportAdapter(mContext);
		mAirportAdapter.openDb();

		mRecentSearchList = new RecentSearchList(this, RECENT_SEARCH_LIST_FILE);
		mAirportAdapter.mRecentSearchList = mRecentSearchList;
		mAirportAdapter.filter("");
		
		// requestWindowFeature has to be called before setContentView, or Android throws.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.flight_search);

		// The title view comes from the flight_search layout under the platform title id; its text
		// depends on whether TripIt can be used.
		TextView title = (TextView) findViewById(android.R.id.title);
		title.setText(TripIt.canUseTripIt(this) ? R.string.ft_search_pro
				: R.string.ft_search);

		getWindow().setBackgroundDrawable(SVGCache.getRenderedBackground(getResources()));

		// Tabs
		TabHost tabHost = getTabHost();

		TabHost.TabSpec flightnumSpec = tabHost.newTabSpec(TAB_FLIGHTNUM).setContent(
				R.id.search_by_flight_num_container);
		TabHost.TabSpec routeSpec = tabHost.newTabSpec(TAB_ROUTE).setContent(
				R.id.search_by_route_container);
		TabHost.TabSpec airportSpec = tabHost.newTabSpec(TAB_AIRPORT).setContent(
				R.id.search_by_airport_container);

		// Use custom indicator views if setIndicator(View) is available,
		// otherwise fall back to text and icon indicators
		try {
			// getMethod throws when TabSpec has no setIndicator(View), and any exception from
			// building or invoking the custom views also falls through to the text-and-icon
			// indicators below.
			Method setIndicatorMethod = TabSpec.class.getMethod("setIndicator", View.class);

			View flightNumView = LayoutUtils.createTabIndicator(this, R.drawable.tab_icon_plane,
					R.string.flight_num, true);
			View routeView = LayoutUtils.createTabIndicator(this, R.drawable.tab_icon_route,
					R.string.route, false);
			View airportView = LayoutUtils.createTabIndicator(this, R.drawable.tab_icon_airport,
					R.string.Airport, false);

			setIndicatorMethod.invoke(flightnumSpec, flightNumView);
			setIndicatorMethod.invoke(routeSpec, routeView);
			setIndicatorMethod.invoke(airportSpec, airportView);
		}
		catch (Exception e) {
			Resources res = getResources();
			flightnumSpec.setIndicator(getString(R.string.flight_num),
					res.getDrawable(R.drawable.tab_icon_plane));
			routeSpec.setIndicator(getString(R.string.route),
					res.getDrawable(R.drawable.tab_icon_route));
			airportSpec.setIndicator(getString(R.string.Airport),
					res.getDrawable(R.drawable.tab_icon_airport));
		}

		// Tabs are shown in the order added, and the first one added is selected by default.
		tabHost.addTab(flightnumSpec);
		tabHost.addTab(routeSpec);
		tabHost.addTab(airportSpec);
		tabHost.setOnTabChangedListener(new OnTabChangeListener() {
			public void onTabChanged(String tabId) {
				// Any tab change hides the soft keyboard; the flight number field's token works
				// because every tab lives in the same window.
				InputMethodManager inputManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
				inputManager.hideSoftInputFromWindow(mFlightNumText.getWindowToken(), 0);
				// The note is reset to the flight wording first, then replaced with the airport
				// wording only when the airport tab is selected.
				mRandomShakeNoteText.setText(
						mDisableShake ? R.string.Tap_for_random_flight : R.string.random_shake);
				
				mAirportViewActive = false;
				if (tabId.equals(TAB_AIRPORT)) {
					mRandomShakeNoteText.setText(
							mDisableShake ? R.string.Tap_for_random_airport : R.string.Shake_for_random_airport);
					mAirportViewActive = true;
					// The list adapter and click listener are bound again on each switch to the
					// airport tab.
					ListView airport_list = (ListView) findViewById(R.id.airport_list);
					airport_list.setAdapter(mAirportAdapter);
					airport_list.setOnItemClickListener(new OnItemClickListener() {
						public void onItemClick(AdapterView<?> parent, View view,
								int position, long id) {
							// An item id of -3 clears and saves the recent list and refilters the
							// adapter; any other row opens that airport.
							if (id == -3) {
								mRecentSearchList.clear();
								mRecentSearchList.saveList(FlightSearchActivity.this, RECENT_SEARCH_LIST_FILE);
								mAirportAdapter.filter("");
								mAirportAdapter.notifyDataSetChanged();
							} else {
								// The code is added to the recent list and saved before the flight
								// board opens, so it is stored even if the launch only shows a
								// toast or the upsell screen.
								String airportCode = mAirportAdapter.getAirportCode(position);
								mRecentSearchList.addItem(airportCode);
								mRecentSearchList.saveList(FlightSearchActivity.this, RECENT_SEARCH_LIST_FILE);
								launchFlightBoardForAirport(airportCode);
							}
						}
					});
				}
			}
		});

		// Load instance state
		if (savedInstanceState != null) {
			// Restored with a cast because onSaveInstanceState stored the Calendar as a
			// Serializable.
			mCalendar = (GregorianCalendar) savedInstanceState.getSerializable(CALENDAR);
			mSearchByDepartureDate = savedInstanceState.getBoolean(SEARCH_BY_DEPARTURE, true);
			mAirline = savedInstanceState.getString(AIRLINE);
			mDepartureAirport = savedInstanceState.getString(DEPARTURE_AIRPORT);
			mArrivalAirport = savedInstanceState.getString(ARRIVAL_AIRPORT);
			mAirportAirport = savedInstanceState.getString(SEARCH_AIRPORT);
		}
		else {
			// On a fresh start the date defaults to now; an incoming URI below can still replace
			// it.
			mCalendar = new GregorianCalendar();
		}


		// Flight Search
		mAirlineByFlightButton = (TextView) findViewById(R.id.airline_by_flight_text_view);
		mFlightNumText = (EditText) findViewById(R.id.flight_num_edit_text_view);
		mDateByFlightButton = (Button) findViewById(R.id.date_by_flight_button);

		// Route Search
		mAirlineByRouteButton = (TextView) findViewById(R.id.airline_by_route_text_view);
		mClearAirlineButton = (ImageButton) findViewById(R.id.clear_airline_by_route_button);
		mDepartureAirportButton = (TextView) findViewById(R.id.departs_text_view);
		mArrivalAirportButton = (TextView) findViewById(R.id.arrives_text_view);
		mDateByRouteButton = (Button) findViewById(R.id.date_by_route_button);

		// We show arrival date or departure date based on which one was picked
		// last
		mDateTypeByFlightText = (TextView) findViewById(R.id.date_type_by_flight_text);
		
		// Airport Search
		mRandomShakeNoteText = (TextView) findViewById(R.id.random_shake_note_text);
		
		mSearchAirportEditText = (EditText) findViewById(R.id.airport_search_edit_text);
		mSearchAirportEditText.addTextChangedListener(mFilterTextWatcher);

		// Tapping the note does what a shake does, which gives a way in when shake detection is
		// turned off.
		OnClickListener randomOnClick = new OnClickListener() {
			public void onClick(View v) {
				if (mAirportViewActive) {
					randomAirport();
				} else {
					randomFlight();
				}
			}
		};
		mRandomShakeNoteText.setText(
				mDisableShake ? R.string.Tap_for_random_flight : R.string.random_shake);
		mRandomShakeNoteText.setOnClickListener(randomOnClick);
		if (!getResources().getBoolean(R.bool.show_random_flights_msg)) {
			mRandomShakeNoteText.setVisibility(View.GONE);
		}

		// Makes it so that the text in the flight-number group is selected when focused
		mFlightNumText.setOnFocusChangeListener(new OnFocusChangeListener() {
			public void onFocusChange(View v, boolean hasFocus) {
				if (hasFocus) {
					EditText et = (EditText) v;
					et.selectAll();
				}
			}
		});

		mClearAirlineButton.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				// Clearing the airline and then calling updateFields empties both airline labels
				// and hides this clear button.
				mAirline = null;
				updateFields();
			}
		});

		// Add callbacks
		OnClickListener airlineClickListener = new OnClickListener() {
			public void onClick(View v) {
				Intent intent = new Intent(mContext, AirlinePickerActivity.class);
				startActivityForResult(intent, REQUEST_AIRLINE);
			}
		};
		mAirlineByFlightButton.setOnClickListener(airlineClickListener);
		mAirlineByRouteButton.setOnClickListener(airlineClickListener);

		mDepartureAirportButton.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				Intent intent = new Intent(mContext, AirportPickerActivity.class);
				startActivityForResult(intent, REQUEST_DEPARTURE_AIRPORT);
			}
		});

		mArrivalAirportButton.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				Intent intent = new Intent(mContext, AirportPickerActivity.class);
				startActivityForResult(intent, REQUEST_ARRIVAL_AIRPORT);
			}
		});

		// The literal 3 must match the date-picker case in onCreateDialog.
		OnClickListener dateOnClick = new OnClickListener() {
			public void onClick(View v) {
				// Date picker dialog
				showDialog(3);
			}
		};
		mDateByFlightButton.setOnClickListener(dateOnClick);
		mDateByRouteButton.setOnClickListener(dateOnClick);

		// Search Button
		Button searchButton1 = (Button) findViewById(R.id.search_button_1);
		Button searchButton2 = (Button) findViewById(R.id.search_button_2);
		OnClickListener searchClickListener = new OnClickListener() {
			public void onClick(View v) {
				Uri.Builder uriBuilder = new Uri.Builder();
				String dateParam = mSearchByDepartureDate ? "departuredate" : "arrivaldate";
				uriBuilder.appendQueryParameter(dateParam,
						DateTimeUtils.formatFareCompareDate(DateTimeUtils.getTimeInLocalTimeZone(mCalendar)));

				uriBuilder.scheme("flight");
				uriBuilder.authority("search");

				// The airline is optional for a route search, so it is appended only when one is
				// set.
				if (mAirline != null && mAirline.length() > 0) {
					uriBuilder.appendQueryParameter("airline", mAirline);
				}

				TabHost tabHost = getTabHost();
				// Any tab other than the flight number tab takes the route branch, which needs
				// both airports.
				if (tabHost.getCurrentTabTag().equals(TAB_FLIGHTNUM)) {
					// A flight number search needs an airline; each missing field shows a toast
					// and returns before any network check.
					if (mAirline == null || mAirline.length() == 0) {
						showMissingFieldToast(R.string.airline);
						return; // do not execute search
					}
					String flightnum = mFlightNumText.getText().toString();
					if (flightnum.length() == 0) {
						showMissingFieldToast(R.string.flight_num);
						return; // do not execute search
					}
					uriBuilder.path("bynumber");
					uriBuilder.appendQueryParameter("flightnum", flightnum);
				}
				else {
					if (mDepartureAirport == null || mDepartureAirport.length() == 0) {
						showMissingFieldToast(R.string.departs);
						return;
					}
					if (mArrivalAirport == null || mArrivalAirport.length() == 0) {
						showMissingFieldToast(R.string.arrives);
						return;
					}

					uriBuilder.path("byroute");
					uriBuilder.appendQueryParameter("origin", mDepartureAirport);
					uriBuilder.appendQueryParameter("destination", mArrivalAirport);
				}

				// The online check comes after validation, so missing-field toasts still appear
				// while offline.
				if (!NetUtils.isOnline(mContext)) {
					showDialog(DIALOG_NO_INTERNET);
				}
				else {
					uriBuilder.fragment("ignore");
					Intent searchIntent = new Intent(mContext, FlightSearchResultsActivity.class);
					searchIntent.setData(uriBuilder.build());
					startActivity(searchIntent);
				}
			}
		};
		searchButton1.setOnClickListener(searchClickListener);
		searchButton2.setOnClickListener(searchClickListener);

		// Watch for Uri's
		Uri uri = getIntent().getData();
		if (uri != null && uri.getScheme().equals("flight") && uri.getHost().equals("search")) {
			// Clearing the data means later getIntent() reads in this instance no longer see the
			// URI.
			getIntent().setData(null);

			// Start the search right away
			Intent searchIntent = new Intent(this, FlightSearchResultsActivity.class);
			searchIntent.setData(uri);
			startActivity(searchIntent);

			// Now load all fields accordingly
			String depDate = uri.getQueryParameter("departuredate");
			String arrDate = uri.getQueryParameter("arrivaldate");
			// departuredate wins when both dates are present; with neither, the date becomes now
			// and the search is by departure.
			if (depDate != null) {
				mCalendar = DateTimeUtils.parseFareCompareDate(depDate);
				mSearchByDepartureDate = true;
			}
			else if (arrDate != null) {
				mCalendar = DateTimeUtils.parseFareCompareDate(arrDate);
				mSearchByDepartureDate = false;
			}
			else {
				mCalendar = Calendar.getInstance();
				mSearchByDepartureDate = true;
			}

			String path = uri.getPath();

			// Paths are compared with a leading slash, as Uri.Builder produces; any other path,
			// such as random, leaves the airline, airports and tab unchanged.
			if (path.equals("/bynumber")) {
				mAirline = uri.getQueryParameter("airline");
				mFlightNumText.setText(uri.getQueryParameter("flightnum"));
				tabHost.setCurrentTabByTag(TAB_FLIGHTNUM);
			}
			else if (path.equals("/byroute")) {
				mAirline = uri.getQueryParameter("airline");
				mDepartureAirport = uri.getQueryParameter("origin");
				mArrivalAirport = uri.getQueryParameter("destination");
				tabHost.setCurrentTabByTag(TAB_ROUTE);
			}
		}

		// setup views
		updateFields();
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		outState.putBoolean(SEARCH_BY_DEPARTURE, mSearchByDepartureDate);
		outState.putSerializable(CALENDAR, mCalendar);
		outState.putString(AIRLINE, mAirline);
		outState.putString(DEPARTURE_AIRPORT, mDepartureAirport);
		outState.putString(ARRIVAL_AIRPORT, mArrivalAirport);
		outState.putString(SEARCH_AIRPORT, mAirportAirport);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		if (resultCode == Activity.RESULT_OK) {
			switch (requestCode) {
			case REQUEST_DEPARTURE_AIRPORT:
				mDepartureAirport = data.getStringExtra("EXTRA_AIRPORT_CODE");
				updateFields();
				break;
			case REQUEST_ARRIVAL_AIRPORT:
				mArrivalAirport = data.getStringExtra("EXTRA_AIRPORT_CODE");
				updateFields();
				break;
			case REQUEST_AIRLINE:
				mAirline = data.getStringExtra("EXTRA_AIRLINE_CODE");
				// After an airline pick on the flight number tab, focus moves to the number field,
				// whose focus listener selects its text.
				if (getTabHost().getCurrentTabTag().equals(TAB_FLIGHTNUM)) {
					mFlightNumText.requestFocus();
				}

				updateFields();
				break;
			case REQUEST_MOCK:
				// A missing group id becomes -1, and the result is a bare relative URI such as
				// mock?id=5 with no scheme or authority.
				int groupId = data.getIntExtra("com.sollaza.flightboard.mock.MockList.group_id", -1);

				Uri.Builder uriBuilder = new Uri.Builder();
				uriBuilder.path("mock");
				uriBuilder.appendQueryParameter("id", Integer.toString(groupId));

				Intent mockSearchIntent = new Intent(FlightSearchActivity.this,
						FlightSearchResultsActivity.class);
				mockSearchIntent.setData(uriBuilder.build());
				startActivity(mockSearchIntent);
				break;
			}
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.flight_search_menu, menu);

		// Show the debug group if the log enabler is installed
		if (DebugUtils.isLogEnablerInstalled(this)) {
			menu.setGroupVisible(R.id.debug, true);
		}

		if (!AndroidUtils.isRelease(this)) {
			menu.setGroupVisible(R.id.testing, true);
		}

		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = true;

		switch (item.getItemId()) {
		// Both random items share one case, and the item id decides between one flight and
		// several.
		case R.id.RandomFlight:
		case R.id.RandomFlights:
			if (item.getItemId() == R.id.RandomFlights) {
				randomFlights();
			} else {
				randomFlight();
			}
			break;
		case R.id.MockFlights:
			Intent mockIntent = new Intent(this, MockList.class);
			startActivityForResult(mockIntent, REQUEST_MOCK);
			break;
		default:
			handled = false;
		}

		return handled;
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;

		switch (id) {
		case 3: // date picker dialog
			dialog = new Dialog(mContext, R.style.FTDatePickerDialogTheme);
			dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
			dialog.setContentView(R.layout.date_picker);

			// Init widgets
			final CalendarDatePicker datePicker = (CalendarDatePicker) Ui.findView(dialog,
					R.id.DatePicker);
			Calendar cal = mCalendar;
			Calendar minDate = Calendar.getInstance();
			Calendar maxDate = Calendar.getInstance();
			// The picker allows dates from 11 months before to 11 months after now; for example,
			// from the 10th of month M it spans the 10th of month M-11 to the 10th of month M+11.
			minDate.add(Calendar.MONTH, -11);
			maxDate.add(Calendar.MONTH, 11);
			
			datePicker.setSelectionMode(CalendarDatePicker.SelectionMode.SINGLE);
			datePicker.setMinDate(minDate.get(Calendar.YEAR), minDate.get(Calendar.MONTH), minDate.get(Calendar.DAY_OF_MONTH));
			datePicker.setMaxDate(maxDate.get(Calendar.YEAR), maxDate.get(Calendar.MONTH), maxDate.get(Calendar.DAY_OF_MONTH));
			datePicker.updateDate(cal.get(Calendar.YEAR), cal.get(Calendar.MONTH), cal.get(Calendar.DAY_OF_MONTH));

			final RadioGroup radioGroup = (RadioGroup) dialog.findViewById(R.id.DepartureOrArrivalGroup);
			radioGroup.check(mSearchByDepartureDate ? R.id.DepartureButton : R.id.ArrivalButton);

			// Done button
			final Button doneButton = (Button) dialog.findViewById(R.id.Done);
			doneButton.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					// Clearing focus first makes the picker commit any pending input before its
					// year, month and day are read.
					datePicker.clearFocus();
					// The new GregorianCalendar is midnight local time on the chosen day, with a
					// zero-based month as in Calendar.
					mCalendar = new GregorianCalendar(datePicker.getYear(), datePicker.getMonth(),
							datePicker.getDayOfMonth());
					mSearchByDepartureDate = radioGroup.getCheckedRadioButtonId() == R.id.DepartureButton;
					updateFields();
					// removeDialog rather than dismiss throws away the cached dialog so stale
					// picker state is not shown next time.
					removeDialog(3);
				}
			});
			break;
		case DIALOG_NO_INTERNET:
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle(R.string.error);
			builder.setMessage(R.string.no_internet_error);
			builder.setNeutralButton(android.R.string.ok, null);

			dialog = builder.create();
			break;
		}

		return dialog;
	}

	@Override
	public void onPause() {
		// Accelerometer turned off
		stopAccelerometer();

		super.onPause();
	}

	@Override
	public void onResume() {
		// Accelerometer turned on
		startAccelerometer();

		super.onResume();
	}
	
	/**
	 * Does nothing when shaking is disabled; otherwise it registers the one reused detector with
	 * the sensor service.
	 */
	private void startAccelerometer() {
		if (!mDisableShake) {
			if (mShakeDetector == null) {
				mShakeDetector = new ShakeDetector(this);
			}
			SensorManager sensorManager = (SensorManager) getSystemService(SENSOR_SERVICE);
			mShakeDetector.start(sensorManager);
		}
	}

	private void stopAccelerometer() {
		if (mShakeDetector != null) {
			mShakeDetector.stop();
		}
	}
	
	@Override
	public void hearShake() {
		stopAccelerometer();

		if (mAirportViewActive) {
			randomAirport();
		} else {
			randomFlight();
		}
	}

	/**
	 * Fills the is-required template with the named field's string and shows it briefly.
	 */
	protected void showMissingFieldToast(int fieldId) {
		String errMsg = getString(R.string.is_required_template, getString(fieldId));
		Toast.makeText(mContext, errMsg, Toast.LENGTH_SHORT).show();
	}

	/**
	 * Redraws every label from the current fields; callers change a field first and then call
	 * this.
	 */
	private void updateFields() {
		updateAirlineField(mAirlineByFlightButton, mAirline);
		updateAirlineField(mAirlineByRouteButton, mAirline);

		if (mAirline != null && mAirline.length() > 0) {
			mClearAirlineButton.setVisibility(View.VISIBLE);
		}
		else {
			mClearAirlineButton.setVisibility(View.GONE);
		}

		updateAirportField(mDepartureAirportButton, mDepartureAirport);
		updateAirportField(mArrivalAirportButton, mArrivalAirport);
		
		// setText here also fires mFilterTextWatcher, so the airport list is refiltered with the
		// label text.
		updateAirportField(mSearchAirportEditText, mAirportAirport);

		// Uses the device's medium date format, so the shown date follows the user's locale.
		DateFormat dateFormat = android.text.format.DateFormat
				.getMediumDateFormat(this);
		String dateStr = dateFormat.format(mCalendar.getTime());
		mDateByFlightButton.setText(dateStr);
		mDateByRouteButton.setText(dateStr);

		int dateTypeStrId = mSearchByDepartureDate ? R.string.departs : R.string.arrives;
		mDateTypeByFlightText.setText(dateTypeStrId);
	}

	// Seems like these should be combined
	private void updateAirlineField(TextView field, String airlineCode) {
		CharSequence text;

		if (airlineCode == null || airlineCode.length() == 0) {
			text = null;
		}
		else {
			Airline airline = FlightStatsDbUtils.getAirline(airlineCode);

			if (airline == null || !airline.hasSufficientData()) {
				airline = new Airline();
				airline.mAirlineCode = airlineCode;
				airline.mAirlineName = getString(R.string.custom_code);
			}

			text = FormatUtils.formatAirline(airline, this);
		}

		field.setText(text);
	}

	/**
	 * Works like updateAirlineField, but for airports: a blank code clears the label and an
	 * unknown code gets a placeholder marked as a custom code.
	 */
	private void updateAirportField(TextView field, String airportCode) {
		CharSequence text;

		if (airportCode == null || airportCode.length() == 0) {
			text = null;
		}
		else {
			Airport airport = FlightStatsDbUtils.getAirport(airportCode);

			if (airport == null || !airport.hasSufficientData()) {
				airport = new Airport();
				airport.mAirportCode = airportCode;
				airport.mName = getString(R.string.custom_code);
			}

			text = FormatUtils.formatAirport(airport, this);
		}

		field.setText(text);
	}
	
	/**
	 * Opens the airport in an app that handles the airport intent; if none does, it shows an
	 * upgrade toast when the flight board app is installed and otherwise opens the upsell screen.
	 */
	protected void launchFlightBoardForAirport(String code) {
		if (OpenAirportIntentUtils.isIntentHandlerAvailable(this)) {
			startActivity(OpenAirportIntentUtils.getIntent(code, true));
		}
		else {
			if (OpenAirportIntentUtils.isFlightBoardInstalled(this)) {
				Toast.makeText(this, R.string.flighboard_upgrade_to_1_3_message, Toast.LENGTH_LONG).show();
			}
			else {
				startActivity(new Intent(this, FlightBoardUpsellActivity.class));
			}
		}
	}

	protected void randomFlights() {
		randomFlightStarter(true);
	}

	protected void randomFlight() {
		randomFlightStarter(false);
	}

	protected void randomFlightStarter(boolean multiple) {
		Uri.Builder uriBuilder = new Uri.Builder();
		uriBuilder.scheme("flight");
		uriBuilder.authority("search");
		uriBuilder.path("random");
		if (multiple)
			uriBuilder.appendQueryParameter("multiple", "true");
		uriBuilder.appendQueryParameter("ignore", "ignore");
		uriBuilder.fragment("ignore");

		Intent searchIntent = new Intent(this, FlightSearchResultsActivity.class);
		searchIntent.setData(uriBuilder.build());
		startActivity(searchIntent);
	}
	
	protected void randomAirport() {
		// Takes a random airport code from the database and sends it through the same launch path
		// as a list tap, without adding it to the recent list.
		launchFlightBoardForAirport(FlightStatsDbUtils.getRandomAirport());
	}
}
