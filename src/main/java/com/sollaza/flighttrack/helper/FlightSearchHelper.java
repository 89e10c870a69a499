package com.sollaza.flighttrack.helper;

import static com.sollaza.flighttrack.helper.SearchPanelHelper.SearchPanelId.AIRLINE_SEARCH_BY_FLIGHT_PICKER;
import static com.sollaza.flighttrack.helper.SearchPanelHelper.SearchPanelId.AIRLINE_SEARCH_BY_ROUTE_PICKER;
import static com.sollaza.flighttrack.helper.SearchPanelHelper.SearchPanelId.ARRIVAL_AIRPORT_PICKER;
import static com.sollaza.flighttrack.helper.SearchPanelHelper.SearchPanelId.DATE_PICKER;
import static com.sollaza.flighttrack.helper.SearchPanelHelper.SearchPanelId.DEPARTURE_AIRPORT_PICKER;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.text.format.DateFormat;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnFocusChangeListener;
import android.view.View.OnKeyListener;
import android.view.View.OnLayoutChangeListener;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ScrollView;
import android.widget.TabHost;
import android.widget.TabHost.TabSpec;
import android.widget.TextView;
import android.widget.Toast;

import com.sollaza.android.Log;
import com.sollaza.android.util.NetUtils;
import com.sollaza.flightlib.data.Airline;
import com.sollaza.flightlib.data.Airport;
import com.sollaza.flightlib.data.sources.FlightStatsDbUtils;
import com.sollaza.flightlib.utils.DateTimeUtils;
import com.sollaza.flighttrack.R;
import com.sollaza.flighttrack.app.FlightSearchFragment;
import com.sollaza.flighttrack.helper.SearchPanelHelper.SearchPanelId;
import com.sollaza.flighttrack.utils.BundleCompat;
import com.sollaza.flighttrack.utils.LayoutUtils;
import com.sollaza.flighttrack.widget.ObservableScrollView;

import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;

/**
 * The annotation marks the class for Honeycomb, the API level that added
 * View.addOnLayoutChangeListener, which setupStateForSearchAsDialog uses; one instance owns the
 * views and criteria of one search form.
 */
@TargetApi(Build.VERSION_CODES.HONEYCOMB)
public class FlightSearchHelper {

    //-----------------------------------------------------------
    // Callbacks
    //-----------------------------------------------------------

    public interface OnFlightSearchClickListener {
        /**
         * Receives a URI with scheme flight, host search, a bynumber or byroute path and a
         * departuredate or arrivaldate query parameter. The search buttons call it with a URI they
         * build, and forwardToResultsIfSearchIntended passes on an incoming URI unchanged.
         */
        public void onFlightSearchClick(Uri uri);
    }

    //-----------------------------------------------------------
    // Public variables
    //-----------------------------------------------------------

    public static final String TAB_FLIGHTNUM = "flightnum";
    /**
     * Tab tags given to newTabSpec. The literals "flightnum" and "route" are also written out in
     * forwardToResultsIfSearchIntended and in the search click listener, so a rename must change
     * those too.
     */
    public static final String TAB_ROUTE = "route";

    //-----------------------------------------------------------
    // Simple containers for search data
    //-----------------------------------------------------------

    protected boolean mSearchByDepartureDate = true;
    /**
     * Holds the picked search date. It starts at the current time, setDatePicked replaces the
     * instance, and restoreState changes the existing instance with setTime.
     */
    private Calendar mCalendar;
    /**
     * Airline code shared by both tabs. Null or empty means none is chosen, which hides the clear
     * button and fails validation on the flight number tab.
     */
    private String mAirline;
    /**
     * Departure airport code; only the route tab requires it.
     */
    private String mDepartureAirport;
    private String mArrivalAirport;

    //-----------------------------------------------------------
    // Bundle saving/restoring
    //-----------------------------------------------------------

    private static final String DEPARTURE_AIRPORT = "DEPARTURE_AIRPORT";
    private static final String ARRIVAL_AIRPORT = "ARRIVAL_AIRPORT";
    private static final String FLIGHT_NUMBER = "FLIGHT_NUMBER";
    private static final String AIRLINE = "AIRLINE";
    private static final String CURRENT_TAB = "CURRENT_TAB";
    private static final String CURRENT_VIEW_ID = "CURRENT_VIEW_ID";
    /**
     * One key holds the airline text for both tabs. saveState prefers the route field's text, and
     * restoreState writes the value into both airline fields.
     */
    private static final String AIRLINE_INPUT_TEXT = "AIRLINE_INPUT_TEXT";
    public static final String DEPARTURE_INPUT_TEXT = "DEPARTURE_INPUT_TEXT";
    private static final String ARRIVAL_INPUT_TEXT = "ARRIVAL_INPUT_TEXT";
    protected static final String SEARCH_AIRPORT = "SEARCH_AIRPORT";
    protected static final String AIRPORT_SEARCH_TEXT = "AIRPORT_SEARCH_TEXT";

    //-----------------------------------------------------------
    // Views that we must keep references to
    //-----------------------------------------------------------

    private EditText mAirlineByFlightEditText;
    /**
     * Clear button for the airline. updateFields shows it only while mAirline is non-empty.
     */
    private ImageButton mClearAirlineButton;
    private EditText mAirlineByRouteEditText;
    private EditText mFlightNumText;
    private EditText mDepartureAirportEditText;
    private EditText mArrivalAirportEditText;
    private TabHost mTabHost;
    /**
     * The date and date-type labels come in pairs, one per tab, and updateFields always writes the
     * same values into both.
     */
    private TextView mDateByRouteTextView;
    private TextView mDateByFlightTextView;
    private TextView mDateTypeByFlightText;
    private TextView mDateTypeByRouteText;

    //-----------------------------------------------------------
    // Helpers
    //-----------------------------------------------------------

    private FlightSearchDialogAnimationHelper mAnimationHelper;

    //-----------------------------------------------------------
    // Selection Listeners
    //-----------------------------------------------------------

    // Receives the items picked in the side panels
    private SearchPanelHelper.OnPanelItemPickedListener mListener;

    // Called when the user selects a flight status or search
    private OnFlightSearchClickListener mFlightSearchClickListener;

    // Root view of the search form
    private View mRootView;

    // For retrieving resources
    private Activity mActivity;

    // Which views should accept an update
    private HashMap<Integer, Boolean> mAcceptUpdates = new HashMap<Integer, Boolean>();

    // Which data to use when a particular panel reshows
    private Map<SearchPanelId, Object> mSearchPanelValues = new HashMap<SearchPanelId, Object>();

    // Active SearchPanelHelper
    private SearchPanelHelper mActivePanelHelper;

    // Active DatePanelHelper
    private SearchPanelHelper mActiveDatePanelHelper;

    // View that gets the focus once the picker container has been laid out
    private View mFocusedView;


    // Focus change listener used in side panel.
    // If this element gains focus, then we hide the
    // side panel.
    OnFocusChangeListener mHidePanelFocusChangeListener = new OnFocusChangeListener() {
        @Override
        public void onFocusChange(View v, boolean hasFocus) {
            // Attached to the search and cancel buttons. When one of them gains focus, the side
            // panel closes and the soft keyboard is dismissed; losing focus does nothing.
            if (hasFocus) {
                mAnimationHelper.hideSidePanel();
                hideSoftKeyboard(v);
            }
        }
    };

    // Passes scrolling of the criteria panel on to the animation helper
    private ObservableScrollView.ScrollListener mCriteriaPanelScrollListener = new ObservableScrollView.ScrollListener() {
        @Override
        public void onScrollChanged(ScrollView scrollView, int l, int t, int oldl, int oldt) {
            // Scroll offsets are passed on unchanged, so the animation helper sees the same new
            // and old positions the scroll view reported.
            mAnimationHelper.onCriteriaPanelScroll(l, t, oldl, oldt);
        }

    };

    //-----------------------------------------------------------
    // Constructor
    //-----------------------------------------------------------

    public FlightSearchHelper(Activity activity, View root, final TabHost tabHost,
            Bundle savedInstanceState, OnFlightSearchClickListener listener) {
        // Order matters here. The animation helper must exist before any listener can fire, and
        // setupStateForSearchAsDialog must run before the focus-up IDs and the flight number
        // listener are set, because it binds the EditText fields they use.
        mActivity = activity;
        mRootView = root;
        mTabHost = tabHost;

        // The animation helper gets the saved bundle so it can restore its own panel state later
        // in restorePanelState.
        mAnimationHelper = new FlightSearchDialogAnimationHelper(mActivity, mRootView, savedInstanceState);

        mFlightSearchClickListener = listener;

        // Setup the two tabs we'll use on the flight search
        TabSpec flightNumTabSpec = tabHost.newTabSpec(TAB_FLIGHTNUM).setContent(R.id.search_by_flight_num_container);
        TabSpec routeTabSpec = tabHost.newTabSpec(TAB_ROUTE).setContent(R.id.search_by_route_container);
        // Both indicators use the dialog_flighttrack_tab layout. Pressing down on an indicator
        // moves focus into the first airline field of that tab.
        View flightNumTabView = LayoutUtils.createTabIndicator(mActivity, 0, R.string.flight_num, false, R.layout.dialog_flighttrack_tab);
        flightNumTabView.setNextFocusDownId(R.id.airline_by_flight_text_view);
        View routeTabView = LayoutUtils.createTabIndicator(mActivity, 0, R.string.route, false, R.layout.dialog_flighttrack_tab);
        routeTabView.setNextFocusDownId(R.id.airline_by_route_edit_text);
        
        // The tab indicators get fixed IDs so that the airline fields can
        // point their upward focus at them.
        Integer flightNumTabId = R.menu.flight_info_menu;
        Integer routeTabId = R.menu.flight_list_context_menu;
        
        // The menu resource IDs serve only as two distinct integers for the indicators, so the
        // airline fields can name them as their next-focus-up target.
        flightNumTabView.setId(flightNumTabId);
        routeTabView.setId(routeTabId);
        
        flightNumTabSpec.setIndicator(flightNumTabView);
        routeTabSpec.setIndicator(routeTabView);

        // Tabs are added flight number first, so the flight number tab has index 0 and shows first
        // unless restoreState or an incoming URI picks the route tab.
        tabHost.addTab(flightNumTabSpec);
        tabHost.addTab(routeTabSpec);

        // The default date is now. The next call may overwrite it through restoreState when a
        // saved bundle is present.
        mCalendar = new GregorianCalendar();

        // Some of the initialization relies on whether or not the user is viewing
        // the flight search UI in dialog form.
        setupStateForSearchAsDialog(root, savedInstanceState);
        
        // Moving the focus up from an airline field goes to its tab indicator
        if (flightNumTabId != null) {
            // These IDs are set only after setupStateForSearchAsDialog, because the two airline
            // EditText fields are null until it runs.
            mAirlineByFlightEditText.setNextFocusUpId(flightNumTabId);
        }

        if (routeTabId != null) {
            mAirlineByRouteEditText.setNextFocusUpId(routeTabId);
        }

        // Flight Number:
        // Select the text in the edit text when it gains focus
        mFlightNumText.setOnFocusChangeListener(new OnFocusChangeListener() {

            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    // The cast holds because this listener is attached only to the flight number
                    // EditText. Selecting all lets new typing replace the old number, and the side
                    // panel closes because this field has no panel of its own.
                    EditText view = (EditText) v;
                    view.selectAll();
                    showSoftKeyboard(v);
                    mAnimationHelper.hideSidePanel();
                }
            }
        });

        // Clicking on a search button notifies the listener of the search
        setupSearchButtonInTabs(root);

        // Set up the cancel buttons if this form is in dialog mode
        setupCancelButtonsIfSearchAsDialog(root);

        // Pass scrolling of the main content scroller on to the animation helper
        ((ObservableScrollView) LayoutUtils.findViewById(mActivity, mRootView, R.id.tab_content_scroller))
                .setScrollListener(mCriteriaPanelScrollListener);
    }

    //-----------------------------------------------------------
    // External Methods
    //-----------------------------------------------------------

    public boolean forwardToResultsIfSearchIntended(Uri data) {
        // A flight search URI is forwarded as a search and its values fill in the form
        if (data != null && data.getScheme().equals("flight") && data.getHost().equals("search")) {
            // Flight search
            mFlightSearchClickListener.onFlightSearchClick(data);
            // The listener has already been notified with the incoming URI; the steps below only
            // copy its values into the form state. The date labels and airline text change on
            // screen only when updateFields or a panel redraw runs.
            String depdate = data.getQueryParameter("departuredate");
            String arrdate = data.getQueryParameter("arrivaldate");

            // A departure date wins over an arrival date when both are given. With neither, the
            // form falls back to today in departure mode.
            if (depdate != null) {
                setDatePicked(DateTimeUtils.parseFareCompareDate(depdate));
                setSearchByDepartureDate(true);
            }
            else if (arrdate != null) {
                setDatePicked(DateTimeUtils.parseFareCompareDate(arrdate));
                setSearchByDepartureDate(false);
            }
            else {
                setDatePicked(Calendar.getInstance());
                setSearchByDepartureDate(true);
            }
            String path = data.getPath();
            if (path.equals("/bynumber")) {
                setAirline(data.getQueryParameter("airline"));
                setFlightNumText(data.getQueryParameter("flightnum"));
                mTabHost.setCurrentTabByTag("flightnum");
            }
            else if (path.equals("/byroute")) {
                setAirline(data.getQueryParameter("airline"));
                setDepartureAirport(data.getQueryParameter("origin"));
                setArrivalAirport(data.getQueryParameter("destination"));
                mTabHost.setCurrentTabByTag("route");
            }
            return true;
        }
        return false;
    }

    /**
     * Set the date picked
     */
    public void setDatePicked(Calendar calendar) {
        // Stores the caller's Calendar object itself, so the caller's later changes to it show up
        // in the form.
        mCalendar = calendar;
    }

    public Calendar getDatePicked() {
        return mCalendar;
    }

    public void setSearchByDepartureDate(boolean searchByDepartureDate) {
        mSearchByDepartureDate = searchByDepartureDate;
    }

    /**
     * Read by the date field listener to seed the date panel, and by the search click listener to
     * choose between the departuredate and arrivaldate parameter names.
     */
    public boolean isSearchByDeparterDate() {
        return mSearchByDepartureDate;
    }

    /**
     * Stores the code only. The clear button and the airline text fields change only on the next
     * updateFields or panel redraw.
     */
    public void setAirline(String airline) {
        mAirline = airline;
    }

    /**
     * Unlike the other setters, this one writes straight into the view, because the flight number
     * has no separate field and is read back from the view.
     */
    public void setFlightNumText(String text) {
        mFlightNumText.setText(text);
    }

    public void setDepartureAirport(String airport) {
        mDepartureAirport = airport;
    }

    public void setArrivalAirport(String airport) {
        mArrivalAirport = airport;
    }

    /**
     * Mirrors saveState. The literal keys CALENDAR and SEARCH_BY_DEPARTURE must match the ones
     * written there. A missing CALENDAR entry reads as 0 milliseconds, and a missing flag defaults
     * to departure mode.
     */
    public void restoreState(Bundle inState) {
        mCalendar.setTime(new Date(inState.getLong("CALENDAR")));
        mSearchByDepartureDate = inState.getBoolean("SEARCH_BY_DEPARTURE", true);
        mAirline = inState.getString(AIRLINE);
        mDepartureAirport = inState.getString(DEPARTURE_AIRPORT);
        mArrivalAirport = inState.getString(ARRIVAL_AIRPORT);
        // The empty string passed as the fallback keeps text fields from being set from a missing
        // key.
        mFlightNumText.setText(BundleCompat.getString(inState, FLIGHT_NUMBER, ""));

        // Both airline fields get the single shared airline text, whichever tab it came from.
        mAirlineByFlightEditText.setText(BundleCompat.getString(inState, AIRLINE_INPUT_TEXT, ""));
        mAirlineByRouteEditText.setText(BundleCompat.getString(inState, AIRLINE_INPUT_TEXT, ""));
        mDepartureAirportEditText.setText(BundleCompat.getString(inState, DEPARTURE_INPUT_TEXT, ""));
        mArrivalAirportEditText.setText(BundleCompat.getString(inState, ARRIVAL_INPUT_TEXT, ""));

        // Restores the picked codes so onFocusLost can redraw field labels later. The keys are the
        // enum names as toString returns them, which is how the loop in saveState writes them.
        mSearchPanelValues.put(SearchPanelId.AIRLINE_SEARCH_BY_FLIGHT_PICKER, inState.getString(AIRLINE_SEARCH_BY_FLIGHT_PICKER.toString()));
        mSearchPanelValues.put(SearchPanelId.AIRLINE_SEARCH_BY_ROUTE_PICKER, inState.getString(AIRLINE_SEARCH_BY_ROUTE_PICKER.toString()));
        mSearchPanelValues.put(SearchPanelId.ARRIVAL_AIRPORT_PICKER, inState.getString(ARRIVAL_AIRPORT_PICKER.toString()));
        mSearchPanelValues.put(SearchPanelId.DEPARTURE_AIRPORT_PICKER, inState.getString(DEPARTURE_AIRPORT_PICKER.toString()));

        // A restored tab tag goes through setCurrentTabByTag, which also fires the tab change
        // listener registered in setupStateForSearchAsDialog if that listener is already set.
        if (inState != null && inState.containsKey(CURRENT_TAB)) {
            mTabHost.setCurrentTabByTag(inState.getString(CURRENT_TAB));
        }

        if (inState != null && inState.containsKey(CURRENT_VIEW_ID)) {
            // Only the view is looked up here. The focus itself is applied in the layout listener,
            // which falls back to the flight-tab airline field if no view matches the ID.
            mFocusedView = mRootView.findViewById(inState.getInt(CURRENT_VIEW_ID));
        }
    }

    /**
     * Saves the search state into the given bundle.
     */
    public void saveState(Bundle outState) {
        // Save fields
        outState.putBoolean("SEARCH_BY_DEPARTURE", mSearchByDepartureDate);
        // The date is saved as epoch milliseconds and read back with getLong in restoreState.
        outState.putLong("CALENDAR", mCalendar.getTimeInMillis());
        outState.putString(AIRLINE, mAirline);
        outState.putString(DEPARTURE_AIRPORT, mDepartureAirport);
        outState.putString(ARRIVAL_AIRPORT, mArrivalAirport);
        outState.putString(FLIGHT_NUMBER, mFlightNumText.getText().toString());
        // The tab tag lets restoreState reopen the same tab.
        outState.putString(CURRENT_TAB, mTabHost.getCurrentTabTag());

        // Only panels that have had a pick or a restored value are written. The cast matches the
        // String codes that the update callbacks store.
        for (Entry<SearchPanelId, Object> value : mSearchPanelValues.entrySet()) {
            outState.putString(value.getKey().toString(), (String) value.getValue());
        }

        // The focused view's ID is saved so focus can return to it after restore; a focused view
        // without an ID saves View.NO_ID.
        View findFocus = mRootView.findFocus();
        if (findFocus != null) {
            outState.putInt(CURRENT_VIEW_ID, findFocus.getId());
        }

        // Route text wins over flight text. If both are empty, no airline text is saved and
        // restore falls back to "".
        if (mAirlineByRouteEditText.getText().length() != 0) {
            outState.putString(AIRLINE_INPUT_TEXT, mAirlineByRouteEditText.getText().toString());
        }
        else if (mAirlineByFlightEditText.getText().length() != 0) {
            outState.putString(AIRLINE_INPUT_TEXT, mAirlineByFlightEditText.getText().toString());
        }
        outState.putString(DEPARTURE_INPUT_TEXT, mDepartureAirportEditText.getText().toString());
        outState.putString(ARRIVAL_INPUT_TEXT, mArrivalAirportEditText.getText().toString());

        // The animation helper writes its own keys into the same bundle, so its key names must not
        // clash with the ones above.
        mAnimationHelper.saveState(outState);
    }

    /**
     * Shows a toast saying that the given field is required.
     */
    protected void showMissingFieldToast(int missingFieldStrId) {
        // Fills is_required_template with the missing field's label; for example, the airline
        // label is put into the template.
        String errMsg = mActivity.getString(R.string.is_required_template, mActivity.getString(missingFieldStrId));
        Toast.makeText(mActivity, errMsg, Toast.LENGTH_SHORT).show();
    }

    /**
     * Called to update the fields with new values
     */
    public void updateFields() {
        // Airline
        if (mAirline != null && mAirline.length() > 0) {
            // INVISIBLE rather than GONE keeps the button's space in the layout, so the field
            // beside it does not shift when the airline is cleared.
            mClearAirlineButton.setVisibility(View.VISIBLE);
        }
        else {
            mClearAirlineButton.setVisibility(View.INVISIBLE);
        }

        // One string, formatted in the device's long date style, goes to both tabs' date labels.
        String dateStr = DateFormat.getLongDateFormat(mActivity).format(mCalendar.getTime());
        mDateByFlightTextView.setText(dateStr);
        mDateByRouteTextView.setText(dateStr);

        // The departure flag picks the departs or arrives label, and both tabs show the same one.
        int dateTypeStrId = mSearchByDepartureDate ? R.string.departs : R.string.arrives;
        mDateTypeByFlightText.setText(dateTypeStrId);
        mDateTypeByRouteText.setText(dateTypeStrId);
    }

    /**
     * Call this method when the activity is destroyed.
     */
    public void onDestroy() {
        // Passes the activity teardown on so the animation helper can release what it holds.
        mAnimationHelper.onDestroy();
    }

    //-----------------------------------------------------------
    // Utility methods
    //-----------------------------------------------------------

    /**
     * Configures the search buttons
     */
    private void setupSearchButtonInTabs(View view) {
        // Reference the buttons
        Button searchButton1;
        Button searchButton2;
        // With a null root, the buttons are looked up in the activity's window instead of under
        // the given view.
        if (view != null) {
            searchButton1 = (Button) view.findViewById(R.id.search_button_1);
            searchButton2 = (Button) view.findViewById(R.id.search_button_2);
        }
        else {
            searchButton1 = (Button) mActivity.findViewById(R.id.search_button_1);
            searchButton2 = (Button) mActivity.findViewById(R.id.search_button_2);
        }

        // Set a focus change listener for proper panel hiding in tablet view
        searchButton1.setOnFocusChangeListener(mHidePanelFocusChangeListener);
        // Each tab has its own search button with the same behaviour, so both get the same focus
        // listener and, below, the same click listener.
        searchButton2.setOnFocusChangeListener(mHidePanelFocusChangeListener);

        // Set an on-click listener that creates the URI and notifies the
        // listener of the Flight Search
        View.OnClickListener searchClickListener = new View.OnClickListener() {
            // Builds the URI, checks that the fields the current tab requires are filled, and
            // notifies the listener only when the device is online. A failed check shows a toast
            // and returns without notifying anyone.
            public void onClick(View v) {
                // Construct the URI
                Uri.Builder builder = new Uri.Builder();

                // Calculate the Date
                String dateParam = mSearchByDepartureDate ? "departuredate" : "arrivaldate";
                // The picked date is converted to local time and then formatted, and it goes under
                // departuredate or arrivaldate depending on the flag.
                String date = DateTimeUtils.formatFareCompareDate(DateTimeUtils.getTimeInLocalTimeZone(mCalendar));
                builder.appendQueryParameter(dateParam, date);

                // Start constructing the flight track URI
                builder.scheme("flight");
                builder.authority("search");

                // The airline is added for either tab when present. On the route tab it is
                // optional; on the flight number tab the check below requires it.
                if (mAirline != null && mAirline.length() > 0) {
                    builder.appendQueryParameter("airline", mAirline);
                }

                // The flight number tab needs an airline and a number. Each missing field shows
                // its own toast and stops the search, with the airline checked first.
                if (mTabHost.getCurrentTabTag().equals("flightnum")) {
                    if (mAirline == null || mAirline.length() == 0) {
                        showMissingFieldToast(R.string.airline);
                        return;
                    }

                    String flightNum = mFlightNumText.getText().toString();
                    if (flightNum.length() == 0) {
                        showMissingFieldToast(R.string.flight_num);
                        return;
                    }

                    builder.path("bynumber");
                    builder.appendQueryParameter("flightnum", flightNum);
                }
                else {
                    // The route tab needs both airports. The departure airport is checked first,
                    // so when both are missing only its toast shows.
                    if (mDepartureAirport == null || mDepartureAirport.length() == 0) {
                        showMissingFieldToast(R.string.departs);
                        return;
                    }

                    if (mArrivalAirport == null || mArrivalAirport.length() == 0) {
                        showMissingFieldToast(R.string.arrives);
                        return;
                    }

                    builder.path("byroute");
                    builder.appendQueryParameter("origin", mDepartureAirport);
                    builder.appendQueryParameter("destination", mArrivalAirport);
                }

                // When offline, no URI is sent, and DialogCreatorHelper shows its dialog with ID
                // 101 instead.
                if (!NetUtils.isOnline(mActivity)) {
                    DialogCreatorHelper.getInstance(mActivity.getApplicationContext()).showDialog(mActivity, 101);
                }
                else {
                    // Fire off the event
                    builder.fragment("ignore");
                    mFlightSearchClickListener.onFlightSearchClick(builder.build());
                }
            }
        };
        // Both search buttons share one listener, so either one submits whichever tab is current.
        searchButton1.setOnClickListener(searchClickListener);
        searchButton2.setOnClickListener(searchClickListener);
    }

    /**
     * Initialize variables when this widget should be a dialog.
     */
    private void setupStateForSearchAsDialog(final View view, final Bundle savedInstanceState) {
        // The search fragment receives the items picked in the panels
        try {
            // The panel pick listener is the fragment registered under the FlightSearchFragment
            // class string as its tag. A fragment of another type under that tag throws
            // ClassCastException, which is logged and rethrown, so construction fails. When no
            // fragment is found, mListener stays null.
            mListener = (FlightSearchFragment) ((FragmentActivity) mActivity)
                    .getSupportFragmentManager().findFragmentByTag(FlightSearchFragment.class.toString());
        }
        catch (ClassCastException e) {
            Log.e(this.getClass().getSimpleName() + " must implement "
                    + SearchPanelHelper.OnPanelItemPickedListener.class.getSimpleName());
            throw e;
        }

        // Flight Num
        mFlightNumText = (EditText) view.findViewById(R.id.flight_num_edit_text_view);

        // Airline
        mAirlineByFlightEditText = (EditText) view.findViewById(R.id.airline_by_flight_text_view);
        mAirlineByRouteEditText = (EditText) view.findViewById(R.id.airline_by_route_edit_text);
        // The clear button bound here is wired in setupInputListeners and shown or hidden by
        // updateFields.
        mClearAirlineButton = (ImageButton) view.findViewById(R.id.clear_airline_by_route_button);

        // Airport
        mDepartureAirportEditText = (EditText) view.findViewById(R.id.departs_text_view);
        mArrivalAirportEditText = (EditText) view.findViewById(R.id.arrives_text_view);

        // Date
        mDateByRouteTextView = (TextView) view.findViewById(R.id.date_by_route_button);
        mDateByFlightTextView = (TextView) view.findViewById(R.id.date_by_flight_button);
        mDateTypeByFlightText = (TextView) view.findViewById(R.id.date_type_by_flight_text);
        mDateTypeByRouteText = (TextView) view.findViewById(R.id.date_type_by_route_text);

        // Finish the setup once the picker container has been laid out.
        ViewGroup pickerContainer = (ViewGroup) mRootView.findViewById(R.id.picker_container);
        // Panel restore and input listeners wait until the picker container reports a layout with
        // a nonzero edge, so nothing below runs while the container is still unlaid.
        pickerContainer.addOnLayoutChangeListener(new OnLayoutChangeListener() {
            @Override
            public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop,
                    int oldRight, int oldBottom) {
                // On the first non-empty layout, restore the panel, hook up the
                // inputs and refocus the view, then stop listening.
                if ((left != 0 || top != 0 || (bottom != 0 || right != 0))) {
                    // This runs at most once, because the listener removes itself right after the
                    // panel state is restored.
                    mAnimationHelper.restorePanelState();
                    v.removeOnLayoutChangeListener(this);
                    // Input listeners are attached only at this point, so focus changes before the
                    // first layout open no side panel.
                    setupInputListeners(view, savedInstanceState);

                    // With no saved focus, or a saved ID that matched no view, focus goes to the
                    // flight-tab airline field.
                    if (mFocusedView == null) {
                        mFocusedView = mAirlineByFlightEditText;
                    }
                    // Each step is posted to a later pass of the UI thread. The view first loses
                    // focus and then requests it again, so it gets a fresh focus gain and its
                    // focus listener opens that field's panel.
                    mFocusedView.post(new Runnable() {
                        public void run() {
                            mFocusedView.clearFocus();
                            mFocusedView.post(new Runnable() {
                                public void run() {
                                    mFocusedView.requestFocus();
                                }
                            });
                        }
                    });
                }
            }
        });

        // Restore the saved state
        if (savedInstanceState != null) {
            // Runs after every view is bound and before the layout listener can fire, so a saved
            // focused view is already set when the listener reads mFocusedView.
            restoreState(savedInstanceState);
        }

        // If the tab is changed we want to give the first focus to
        // the appropriate edit text within the tab.
        mTabHost.setOnTabChangedListener(new TabHost.OnTabChangeListener() {
            // Switching tabs focuses that tab's airline field, and that field's focus listener
            // opens the airline panel.
            public void onTabChanged(String tabId) {
                if (tabId == TAB_FLIGHTNUM) {
                    mAirlineByFlightEditText.requestFocus();
                }
                else if (tabId == TAB_ROUTE) {
                    mAirlineByRouteEditText.requestFocus();
                }
            }
        });
    }

    /**
     * Sets up the listeners on the inputs of the search form.
     */
    private void setupInputListeners(View view, Bundle savedInstanceState) {
        // Set up on click/click listeners in the search form
        setupSearchFieldEditText(view, mAirlineByFlightEditText, AIRLINE_SEARCH_BY_FLIGHT_PICKER, savedInstanceState);
        // Airline and airport fields open a text search panel on focus. The two date labels share
        // DATE_PICKER and open the date panel.
        setupSearchFieldEditText(view, mAirlineByRouteEditText, AIRLINE_SEARCH_BY_ROUTE_PICKER, savedInstanceState);

        setupSearchFieldEditText(view, mDepartureAirportEditText, DEPARTURE_AIRPORT_PICKER, savedInstanceState);
        setupSearchFieldEditText(view, mArrivalAirportEditText, ARRIVAL_AIRPORT_PICKER, savedInstanceState);
        setupDateFieldTextView(view, mDateByFlightTextView, DATE_PICKER, savedInstanceState);
        setupDateFieldTextView(view, mDateByRouteTextView, DATE_PICKER, savedInstanceState);

        OnKeyListener dateKeyListener = new OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                // A right arrow press on a date label moves focus into the DatePicker view of the
                // open panel, and the key is consumed. Other keys fall through to normal handling.
                if (keyCode == KeyEvent.KEYCODE_DPAD_RIGHT) {
                    mRootView.findViewById(R.id.DatePicker).requestFocus();
                    return true;
                }
                return false;
            }
        };
        mDateByFlightTextView.setOnKeyListener(dateKeyListener);
        mDateByRouteTextView.setOnKeyListener(dateKeyListener);

        // Clear the airline setting when the X button is tapped
        mClearAirlineButton.setOnClickListener(new View.OnClickListener() {
            // Clearing removes both airline panel entries and the code. It then redraws both
            // airline fields from the null value, and updateFields hides the clear button.
            @Override
            public void onClick(View v) {
                mSearchPanelValues.remove(AIRLINE_SEARCH_BY_FLIGHT_PICKER);
                mSearchPanelValues.remove(AIRLINE_SEARCH_BY_ROUTE_PICKER);
                mAirline = null;
                updateAirlineEditText(mAirline, mAirlineByFlightEditText);
                updateAirlineEditText(mAirline, mAirlineByRouteEditText);
                updateFields();
            }
        });
    }

    /**
     * Given an EditText for one of the fields for airline, flight, etc, energize them. This particular method forces
     * one update to the data per gaining focus.
     */
    private void setupSearchFieldEditText(View root, final TextView view, final SearchPanelId panelId,
            final Bundle savedInstanceState) {
        // Allow the field to be updated one time
        mAcceptUpdates.put(view.getId(), true);

        // Set a focus change listener on the view that ensures
        // that the dialog is shown when this view has focus.
        view.setOnFocusChangeListener(new OnFocusChangeListener() {
            // Opening a panel and redrawing the stored value on focus loss are both driven by this
            // listener, so the field never needs a click handler.
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                // Any text field changing focus drops the active date panel, so onBackPressed
                // stops redirecting focus to a date label.
                mActiveDatePanelHelper = null;
                if (hasFocus) {
                    // Updates are allowed again on every focus gain, which undoes the block a
                    // navigation key set. The text is cleared so typing starts a fresh query.
                    mAcceptUpdates.put(v.getId(), true);
                    ((TextView) v).setText(null);
                    // A panel helper for this panel ID and field ID. Its picks go to the fragment
                    // listener, which calls back into the on...Picked and on...Updated methods.
                    SearchPanelHelper helper = SearchPanelHelper.getInstance(panelId, mActivity, mRootView,
                            view.getId(), savedInstanceState);
                    helper.setOnPanelItemPickedListener(mListener);
                    mAnimationHelper.showSidePanelForInput(helper, view, view);
                    showSoftKeyboard(v);
                    // Kept so onFocusLost can pause and resume this helper's text watcher.
                    mActivePanelHelper = helper;
                }
                else {
                    // If the tag is non-null then a key was pressed previously.
                    // Unless that key was right, the field shows its stored
                    // value again.
                    if (v.getTag() != null) {
                        // The tag holds the last key pressed on the field. Leaving by right arrow,
                        // into the panel, keeps the typed text; any other key redraws the stored
                        // value. Either way, the active text panel is dropped.
                        if (((Integer) v.getTag()) != KeyEvent.KEYCODE_DPAD_RIGHT) {
                            onFocusLost(panelId);
                        }
                        mActivePanelHelper = null;
                    }
                    else {
                        // Losing focus by touch also shows the stored value again.
                        onFocusLost(panelId);
                    }
                }
            }
        });

        // On key listener that is triggered before focus change for a view.
        // This listener allows determining which key was pressed to cause
        // a focus change. It also stops accepting updates when an arrow
        // or tab key is pressed, so that such a key press doesn't update
        // the displayed data immediately.
        view.setOnKeyListener(new OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                // Stores the key code, autoboxed to Integer, for the focus listener. Key listeners
                // run before the focus change that the key causes.
                v.setTag(keyCode);
                switch (keyCode) {
                // Up, down and tab block updates on ACTION_DOWN. The on...Updated callbacks then
                // ignore panel results for this field until it gains focus again.
                case KeyEvent.KEYCODE_DPAD_UP:
                case KeyEvent.KEYCODE_DPAD_DOWN:
                case KeyEvent.KEYCODE_TAB:
                    if (event.getAction() == KeyEvent.ACTION_DOWN) {
                        mAcceptUpdates.put(v.getId(), false);
                    }
                }
                // Returning false lets the key still move focus and reach the field as usual.
                return false;
            }
        });
    }

    /**
     * Given a TextView for one of the date fields, shows the date panel when it gains focus.
     */
    private void setupDateFieldTextView(View root, final TextView view, final SearchPanelId panelId,
            final Bundle savedInstanceState) {
        // Set a focus change listener on the view that ensures
        // that the dialog is shown when this view has focus.
        view.setOnFocusChangeListener(new OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                // Gaining or losing focus on a date label drops the active text panel, so
                // onFocusLost has no helper to pause.
                mActivePanelHelper = null;
                if (hasFocus) {
                    // We provide additional arguments
                    Bundle optionalArgs = new Bundle();
                    // Seeds the date panel with the current date and mode, under the same key
                    // names saveState uses.
                    optionalArgs.putLong("CALENDAR", getDatePicked().getTimeInMillis());
                    optionalArgs.putBoolean("SEARCH_BY_DEPARTURE", isSearchByDeparterDate());

                    SearchPanelHelper helper = SearchPanelHelper.getInstance(panelId, mActivity, mRootView,
                            view.getId(), savedInstanceState, optionalArgs);
                    helper.setOnPanelItemPickedListener(mListener);
                    mAnimationHelper.showSidePanelForInput(helper, view, view);
                    hideSoftKeyboard(v);
                    // Only a DatePickerSearchPanelHelper becomes the active date panel that
                    // onBackPressed checks.
                    if (helper instanceof DatePickerSearchPanelHelper) {
                        mActiveDatePanelHelper = helper;
                    }
                }
                else if (v.getTag() != null) {
                    int keyCode = (Integer) v.getTag();
                    // Leaving by right arrow, which moves into the panel, keeps the date panel
                    // active. Any other key clears it, and losing focus with no key recorded
                    // leaves it unchanged.
                    if (keyCode != KeyEvent.KEYCODE_DPAD_RIGHT) {
                        mActiveDatePanelHelper = null;
                    }
                }
            }
        });

        // On key listener that is triggered before focus change for a view.
        // This listener allows determining which key was pressed to cause
        // a focus change.
        view.setOnKeyListener(new OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                // Records the key for the focus listener and consumes nothing.
                v.setTag(keyCode);
                return false;
            }
        });
    }

    /**
     * Some of our views have to refresh their view at this point
     */
    private void onFocusLost(SearchPanelId panelId) {
        // Pause listening
        if (mActivePanelHelper != null) {
            // The active helper's text watcher is paused around the setText calls below and
            // resumed afterwards.
            mActivePanelHelper.pauseTextWatcher();
        }

        // Airline cases redraw both airline fields, since the tabs share one airline. Airport
        // cases redraw only their own field, and DATE_PICKER falls to the default case without a
        // redraw.
        switch (panelId) {
        case DEPARTURE_AIRPORT_PICKER:
            // A null entry, meaning nothing was picked, goes to updateAirportEditText as null
            // data.
            Object departureData = mSearchPanelValues.get(DEPARTURE_AIRPORT_PICKER);
            updateAirportEditText(departureData, mDepartureAirportEditText);
            break;
        case ARRIVAL_AIRPORT_PICKER:
            Object arrivalData = mSearchPanelValues.get(ARRIVAL_AIRPORT_PICKER);
            updateAirportEditText(arrivalData, mArrivalAirportEditText);
            break;
        case AIRLINE_SEARCH_BY_ROUTE_PICKER:
            Object routeAirlineData = mSearchPanelValues.get(AIRLINE_SEARCH_BY_ROUTE_PICKER);
            updateAirlineEditText(routeAirlineData, mAirlineByFlightEditText);
            updateAirlineEditText(routeAirlineData, mAirlineByRouteEditText);
            break;
        case AIRLINE_SEARCH_BY_FLIGHT_PICKER:
            Object flightAirlineData = mSearchPanelValues.get(AIRLINE_SEARCH_BY_FLIGHT_PICKER);
            updateAirlineEditText(flightAirlineData, mAirlineByFlightEditText);
            updateAirlineEditText(flightAirlineData, mAirlineByRouteEditText);
            break;
        default:
            break;
        }

        // Resume listening
        if (mActivePanelHelper != null) {
            mActivePanelHelper.resumeTextWatcher();
        }
    }

    /**
     * Set up the two cancel buttons for dismissing the dialog.
     */
    private void setupCancelButtonsIfSearchAsDialog(View root) {
        // Reference the buttons
        Button cancelButton1 = (Button) root.findViewById(R.id.cancel_button_1);
        Button cancelButton2 = (Button) root.findViewById(R.id.cancel_button_2);

        // Set a focus change listener for proper panel hiding in tablet view
        cancelButton1.setOnFocusChangeListener(mHidePanelFocusChangeListener);
        // Like the search buttons, the cancel buttons close the side panel when they gain focus.
        cancelButton2.setOnFocusChangeListener(mHidePanelFocusChangeListener);

        // Cancel window on button press
        View.OnClickListener cancelClickListener = new View.OnClickListener() {
            public void onClick(View v) {
                // Uses the same tag lookup as setupStateForSearchAsDialog. When no fragment is
                // found, the error is only logged and nothing is dismissed.
                FlightSearchFragment flightSearchFragment = (FlightSearchFragment) ((FragmentActivity) mActivity)
                        .getSupportFragmentManager().findFragmentByTag(FlightSearchFragment.class.toString());
                if (flightSearchFragment != null) {
                    // If the flight-tab airline field holds exactly "rage" or "calm",
                    // dismissAndEnableEasterEgg is called with true or false before the normal
                    // dismiss. Any other text leads straight to dismiss.
                    String airlineEntry = mAirlineByFlightEditText.getText().toString();
                    if (airlineEntry.equals("rage")) {
                        flightSearchFragment.dismissAndEnableEasterEgg(true);
                    }
                    else if (airlineEntry.equals("calm")) {
                        flightSearchFragment.dismissAndEnableEasterEgg(false);
                    }
                    flightSearchFragment.dismiss();
                }
                else {
                    Log.e("FlightSerachHelper should not be able to exist without FlightSearchFragment");
                }
            }
        };
        cancelButton1.setOnClickListener(cancelClickListener);
        cancelButton2.setOnClickListener(cancelClickListener);
    }

    //-----------------------------------------------------------
    // Callbacks
    //-----------------------------------------------------------

    /**
     * When a date is picked, hide the side panel.
     */
    public void onDatePicked(Object data) {
        // A final pick does the same as a live update and then closes the panel, while
        // onDateUpdated alone leaves the panel open.
        onDateUpdated(data);
        mAnimationHelper.hideSidePanel();
    }

    /**
     * Date is updated.
     */
    public void onDateUpdated(Object data) {
        // The data must be an Object array holding a Date and then a Boolean. Another shape throws
        // ClassCastException, and a null flag throws when it is unboxed in
        // setSearchByDepartureDate.
        Object[] arr = (Object[]) data;
        Date date = (Date) arr[0];
        Boolean isSearchByDepartureDate = (Boolean) arr[1];

        // A new Calendar is stored instead of changing mCalendar, so a Calendar passed in earlier
        // through setDatePicked is left untouched.
        Calendar calendar = new GregorianCalendar();
        calendar.setTime(date);
        setDatePicked(calendar);
        setSearchByDepartureDate(isSearchByDepartureDate);
        updateFields();
    }

    /**
     * When an airline is picked, move the focus to the flight number box
     */
    public void onAirlineByFlightPicked(Object data) {
        // The field text is written even when updates are blocked, but the code is stored only if
        // they are allowed. Moving focus to the flight number field then closes the panel through
        // that field's focus listener.
        updateAirlineEditText(data, mAirlineByFlightEditText);
        onAirlineByFlightUpdated(data);
        mFlightNumText.requestFocus();
    }

    public void onAirlineByFlightUpdated(Object data) {
        // Null when the field's listener has not been set up yet, before the first layout, and
        // then the update is ignored.
        Boolean acceptUpdateToAirlineByFlight = mAcceptUpdates.get(mAirlineByFlightEditText.getId());
        if (acceptUpdateToAirlineByFlight != null && acceptUpdateToAirlineByFlight) {
            String airlineCode = (String) data;
            // Both airline panel entries get the same code, so either tab's field redraws the
            // shared airline.
            mSearchPanelValues.put(AIRLINE_SEARCH_BY_FLIGHT_PICKER, data);
            mSearchPanelValues.put(AIRLINE_SEARCH_BY_ROUTE_PICKER, data);
            setAirline(airlineCode);
            updateFields();
        }
    }

    /**
     * When an airline is picked, move the focus to the departure airport box
     */
    public void onAirlineByRoutePicked(Object data) {
        updateAirlineEditText(data, mAirlineByRouteEditText);
        onAirlineByRouteUpdated(data);
        // Focusing the departure field opens the departure airport panel through its focus
        // listener.
        mDepartureAirportEditText.requestFocus();
    }

    public void onAirlineByRouteUpdated(Object data) {
        Boolean acceptUpdateToAirlineByRoute = mAcceptUpdates.get(mAirlineByRouteEditText.getId());
        if (acceptUpdateToAirlineByRoute != null && acceptUpdateToAirlineByRoute) {
            String airlineCode = (String) data;
            mSearchPanelValues.put(AIRLINE_SEARCH_BY_FLIGHT_PICKER, data);
            mSearchPanelValues.put(AIRLINE_SEARCH_BY_ROUTE_PICKER, data);
            setAirline(airlineCode);
            updateFields();
        }
    }

    /**
     * When a departure airport is picked, move the focus to the arrival airport box
     */
    public void onDepartureAirportPicked(Object data) {
        updateAirportEditText(data, mDepartureAirportEditText);
        onDepartureAirportUpdated(data);
        // Focusing the arrival field opens the arrival airport panel.
        mArrivalAirportEditText.requestFocus();
    }

    public void onDepartureAirportUpdated(Object data) {
        Boolean acceptUpdateToDepartureAirport = mAcceptUpdates.get(mDepartureAirportEditText.getId());
        if (acceptUpdateToDepartureAirport != null && acceptUpdateToDepartureAirport) {
            String airportCode = (String) data;
            // Only the departure entry is stored, because airports are not shared between fields.
            mSearchPanelValues.put(DEPARTURE_AIRPORT_PICKER, data);
            setDepartureAirport(airportCode);
            updateFields();
        }
    }

    /**
     * When an arrival airport is picked, move the focus to date box for searching by
     * route.
     */
    public void onArrivalAirportPicked(Object data) {
        updateAirportEditText(data, mArrivalAirportEditText);
        onArrivalAirportUpdated(data);
        // Focusing the route date label opens the date panel through its focus listener.
        mDateByRouteTextView.requestFocus();
    }

    public void onArrivalAirportUpdated(Object data) {
        Boolean acceptUpdateToArrivalAirport = mAcceptUpdates.get(mArrivalAirportEditText.getId());
        if (acceptUpdateToArrivalAirport != null && acceptUpdateToArrivalAirport) {
            String airportCode = (String) data;
            mSearchPanelValues.put(ARRIVAL_AIRPORT_PICKER, data);
            setArrivalAirport(airportCode);
            updateFields();
        }
    }

    //-----------------------------------------------------------
    // Miscellaneous
    //-----------------------------------------------------------

    protected void launchFlightBoardForAirport(String airportCode) {
        // The airport code and a departures flag travel as extras on a custom action.
        Intent intent = new Intent("com.sollaza.intent.action.OPEN_AIRPORT");
        intent.putExtra("AIRPORT_CODE", airportCode);
        intent.putExtra("DEPARTURES", true);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
        // Only activities matching the default category count. With no match, a long toast is
        // shown instead of starting anything.
        List<ResolveInfo> list = mActivity.getPackageManager().queryIntentActivities(intent,
                PackageManager.MATCH_DEFAULT_ONLY);
        if (list.size() == 0) {
            Toast.makeText(mActivity, "You need FlightBoard 1.3 or newer", Toast.LENGTH_LONG).show();
        }
        else {
            mActivity.startActivity(intent);
        }
    }

    /**
     * Returns true when back was consumed. That happens only while the active date panel holds
     * focus, and then focus returns to the current tab's date label.
     */
    public boolean onBackPressed() {
        boolean isBackKeyHandled = false;
        if (mActiveDatePanelHelper != null && mActiveDatePanelHelper.getView().hasFocus()) {
            if (mTabHost.getCurrentTabTag().equals(TAB_FLIGHTNUM)) {
                mDateByFlightTextView.requestFocus();
            }
            else {
                mDateByRouteTextView.requestFocus();
            }
            isBackKeyHandled = true;
        }
        return isBackKeyHandled;
    }

    private void updateAirlineEditText(Object data, TextView view) {
        // Looks the code up in the airline database. A known airline, such as name N with code XX,
        // shows airline_template filled with N and XX. An unknown non-null code shows the template
        // with the custom_code label and the raw code, and null data empties the field.
        Airline airline = FlightStatsDbUtils.getAirline((String) data);

        // Update the edit text
        if (airline != null && airline.mAirlineName != null && airline.mAirlineCode != null) {
            String str = mActivity.getString(R.string.airline_template, airline.mAirlineName, airline.mAirlineCode);
            view.setText(str);
        }
        else if (data != null) {
            String str = mActivity
                    .getString(R.string.airline_template, mActivity.getString(R.string.custom_code), data);
            view.setText(str);
        }
        else {
            view.setText("");
        }
    }

    private void updateAirportEditText(Object data, TextView view) {
        // Same three cases as updateAirlineEditText, using airport_template with the airport's
        // name and code.
        Airport airport = FlightStatsDbUtils.getAirport((String) data);

        // Update the edit text
        if (airport != null && airport.mName != null && airport.mAirportCode != null) {
            String str = mActivity.getString(R.string.airport_template, airport.mName, airport.mAirportCode);
            view.setText(str);
        }
        else if (data != null) {
            String str = mActivity.getString(R.string.airport_template, mActivity.getString(R.string.custom_code),
                    data);
            view.setText(str);
        }
        else {
            view.setText("");
        }
    }

    private void hideSoftKeyboard(View v) {
        InputMethodManager inputManager = (InputMethodManager) mActivity
                .getSystemService(Context.INPUT_METHOD_SERVICE);
        // The window token comes from the given view, so any view in the form's window works.
        inputManager.hideSoftInputFromWindow(v.getWindowToken(), 0);
    }

    private void showSoftKeyboard(View v) {
        InputMethodManager inputManager = (InputMethodManager) mActivity
                .getSystemService(Context.INPUT_METHOD_SERVICE);
        // Flags 0 asks for the keyboard on the given view without forcing it.
        inputManager.showSoftInput(v, 0);
    }

}
