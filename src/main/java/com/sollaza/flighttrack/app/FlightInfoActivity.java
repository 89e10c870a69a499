/*
 * Shows one flight on a four-tab screen (details, delay, map, actions), where each tab is a child
 * activity started with this activity's intent extras merged in. The flight is rebuilt from the
 * JSON extra "CURRENT_FLIGHT" and, for saved flights, replaced by the app's stored copy. A
 * FlightInfoHelper then holds that flight and drives the shared header, notes and save button.
 * Refresh runs GetUpdatedFlights behind loading dialog 2, and the task is passed across
 * configuration changes as the retained non-configuration instance so its result reaches the new
 * activity. Each onStart, and each refresh broadcast received while resumed, reloads the helper's
 * data.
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
import android.content.res.Resources;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.EditText;
import android.widget.TabHost;
import android.widget.TextView;

import com.sollaza.android.Log;
import com.sollaza.flightlib.data.Flight;
import com.sollaza.flightlib.utils.SocialUtils;
import com.sollaza.flighttrack.R;
import com.sollaza.flighttrack.data.sources.TripIt;
import com.sollaza.flighttrack.helper.FlightInfoHelper;
import com.sollaza.flighttrack.helper.ShareUrlHelper;
import com.sollaza.flighttrack.nfc.FlightCreateNdefMessageComponentsCallback;
import com.sollaza.flighttrack.nfc.NfcCompat;
import com.sollaza.flighttrack.utils.LayoutUtils;
import com.sollaza.flighttrack.utils.SVGCache;

import java.lang.reflect.Method;
import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class FlightInfoActivity extends FTTabActivity implements ShareUrlHelper.ShareUrlListener,
        FlightCreateNdefMessageComponentsCallback.BeamFlightsProvider {

    /**
     * Application object that owns the saved flights; every lookup, add, delete, refresh and save
     * of flights goes through it.
     */
    private FlightTrackApp mApp;
    private ShareUrlHelper mShareUrlHelper;
    private FlightInfoHelper mFlightInfoHelper;

    /**
     * The most recent refresh task, either started from the menu or handed over from the previous
     * instance after a configuration change.
     */
    private GetUpdatedFlights mTask;

    /**
     * Set whenever the framework prepares dialog 2, so onUpdatedFlights removes the loading dialog
     * only when this instance has shown it.
     */
    private boolean mShownDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mApp = (FlightTrackApp) getApplication();

        Intent i = getIntent();

        // Defaults to false when the extra is absent, which treats the flight as a search result.
        Boolean isSavedFlight = i.getBooleanExtra("IS_SAVED_FLIGHT", false);

        Flight flight;
        // Malformed JSON ends the activity here, before any layout or helper is created.
        try {
            flight = new Flight(new JSONObject(i.getStringExtra("CURRENT_FLIGHT")));

            // If it's a saved flight, fetch it from the app (it has more data)
            if (isSavedFlight) {
                // The parsed flight is only a key for the lookup; a null result keeps the copy
                // from the intent.
                Flight newFlightData = mApp.getFlight(flight);
                if (newFlightData != null) {
                    flight = newFlightData;
                }
            }
        }
        catch (JSONException e) {
            Log.e("Could not recreate Flight from JSON.", e);
            finish();
            return;
        }

        // Window features must be requested before setContentView, or the framework throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.flight_info);

        // This view is handed to the helper, which fills in the update time.
        TextView lastUpdatedTime = (TextView) findViewById(R.id.LastUpdatedTime);
        findViewById(R.id.LastUpdatedText).setVisibility(View.VISIBLE);

        // Set the background
        getWindow().setBackgroundDrawable(SVGCache.getRenderedBackground(getResources()));

        TabHost tabHost = getTabHost();

        // fillIn merges the extras of i, so every tab activity reads the same CURRENT_FLIGHT and
        // IS_SAVED_FLIGHT values.
        Intent detailsIntent = new Intent(this, FlightDetailsActivity.class);
        detailsIntent.fillIn(i, 0);
        Intent delayIntent = new Intent(this, FlightDelayActivity.class);
        delayIntent.fillIn(i, 0);
        Intent mapIntent = new Intent(this, FlightMapActivity.class);
        mapIntent.fillIn(i, 0);
        Intent actionsIntent = new Intent(this, FlightActionsActivity.class);
        actionsIntent.fillIn(i, 0);

        TabHost.TabSpec detailsSpec = tabHost.newTabSpec("details").setContent(detailsIntent);
        TabHost.TabSpec delaySpec = tabHost.newTabSpec("delay").setContent(delayIntent);
        TabHost.TabSpec mapSpec = tabHost.newTabSpec("map").setContent(mapIntent);
        TabHost.TabSpec actionsSpec = tabHost.newTabSpec("actions").setContent(actionsIntent);

        try {
            // Look up setIndicator(View) by reflection so custom tab indicators are used where available
            Method method = TabHost.TabSpec.class.getMethod("setIndicator", View.class);

            View details = LayoutUtils.createTabIndicator(this, R.drawable.tab_icon_plane, 0, true);
            View delay = LayoutUtils.createTabIndicator(this, R.drawable.tab_icon_delay, 0, true);
            View map = LayoutUtils.createTabIndicator(this, R.drawable.tab_icon_map, 0, true);
            View actions = LayoutUtils.createTabIndicator(this, R.drawable.tab_icon_actions, 0, false);

            method.invoke(detailsSpec, details);
            method.invoke(delaySpec, delay);
            method.invoke(mapSpec, map);
            method.invoke(actionsSpec, actions);
        }
        catch (Exception ex) {
            // Custom indicator views aren't available, so fall back to simple icon indicators
            Resources res = getResources();
            detailsSpec.setIndicator(null, res.getDrawable(R.drawable.tab_icon_plane));
            delaySpec.setIndicator(null, res.getDrawable(R.drawable.tab_icon_delay));
            mapSpec.setIndicator(null, res.getDrawable(R.drawable.tab_icon_map));
            actionsSpec.setIndicator(null, res.getDrawable(R.drawable.tab_icon_actions));
        }

        // The order of adding fixes the tab indices saved as SELECTED_TAB: 0 details, 1 delay, 2
        // map, 3 actions.
        tabHost.addTab(detailsSpec);
        tabHost.addTab(delaySpec);
        tabHost.addTab(mapSpec);
        tabHost.addTab(actionsSpec);

        // A tab index restored later in onRestoreInstanceState overrides this choice.
        if (i.getBooleanExtra("GOTO_MAP", false)) {
            tabHost.setCurrentTabByTag("map");
        }

        // A refresh that was running during a rotation comes back here. setActivity reattaches it
        // and replays its result at once if it finished while detached.
        Object retained = getLastNonConfigurationInstance();
        if (retained instanceof GetUpdatedFlights) {
            GetUpdatedFlights flights = (GetUpdatedFlights) retained;
            mTask = flights;
            mTask.setActivity(this);
        }

        View.OnClickListener saveFlightButtonListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                saveFlight();
            }
        };

        // The helper is built only after a flight was parsed, so every later lifecycle method can
        // assume mFlightInfoHelper is set.
        mFlightInfoHelper = new FlightInfoHelper(this, null, isSavedFlight, flight, saveFlightButtonListener,
                lastUpdatedTime);
        mShareUrlHelper = new ShareUrlHelper(this, flight, this);

        if (NfcCompat.isNfcAvailable(this)) {
            // On Beam the callback asks this activity for flights through getFlightsForBeam.
            NfcCompat.setNdefPushMessageCallback(new FlightCreateNdefMessageComponentsCallback(this), this);
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        outState.putInt("SELECTED_TAB", getTabHost().getCurrentTab());
        // The helper adds its own state to the same bundle under its own keys.
        mFlightInfoHelper.onSaveState(outState);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);

        // Without a stored index the tab chosen in onCreate stays selected.
        if (savedInstanceState != null && savedInstanceState.containsKey("SELECTED_TAB")) {
            TabHost tabHost = getTabHost();
            tabHost.setCurrentTab(savedInstanceState.getInt("SELECTED_TAB", 0));
        }

        mFlightInfoHelper.onRestoreState(savedInstanceState);
    }

    @Override
    protected void onPause() {
        super.onPause();
        try {
            // The receiver is registered only in onResume; unregisterReceiver throws
            // IllegalArgumentException for a receiver that is not registered.
            unregisterReceiver(mRefreshReceiver);
        }
        catch (IllegalArgumentException e) {
            Log.w("Tried to unregister reciever before it was even registered - how?", e);
        }
        mShareUrlHelper.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Broadcasts sent while paused are missed, but onStart reloads the data when the screen
        // comes back from being stopped.
        registerReceiver(mRefreshReceiver, new IntentFilter("com.sollaza.flighttrack.REFRESHED_FLIGHTS"));
        mShareUrlHelper.onResume();
    }

    @Override
    protected void onStop() {
        super.onStop();
        mFlightInfoHelper.stopViewFlipper();
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Reloads on every start so changes made while the screen was hidden appear.
        onFlightDataChanged();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Null when onCreate returned early on bad JSON.
        if (mShareUrlHelper != null) {
            mShareUrlHelper.onDestroy();
        }
    }

    private BroadcastReceiver mRefreshReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            onFlightDataChanged();
        }
    };

    /**
     * Order matters: the helper first swaps in the app's newest copy of a saved flight, marks it
     * read, and only then redraws the views and the title.
     */
    protected void onFlightDataChanged() {
        mFlightInfoHelper.loadFlightFromAppIfSaved();
        mFlightInfoHelper.markFlightAsRead();
        loadData();
    }

    private void loadData() {
        mFlightInfoHelper.loadData();

        // Also set the page title
        TextView flightPath = (TextView) findViewById(android.R.id.title);
        flightPath.setText(mFlightInfoHelper.getFlight().getLabel(this));
    }

    //----------------------------------
    // ACTION BAR MENU
    //----------------------------------

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.flight_info_menu, menu);

        // Exactly one of the two menu groups is made visible: the saved-flight group for saved
        // flights, the search group otherwise.
        if (mFlightInfoHelper.isSavedFlight()) {
            menu.setGroupVisible(R.id.saved_flight_items, true);
        }
        else {
            menu.setGroupVisible(R.id.search_flight_items, true);
        }

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        Intent i;
        boolean isHandled = true;
        switch (item.getItemId()) {
        case R.id.Refresh:
            // Each Refresh starts a new task and replaces the reference to any earlier one.
            mTask = new GetUpdatedFlights(this);
            mTask.execute();
            break;
        case R.id.AddFlight:
            i = new Intent(this, FlightSearchActivity.class);
            startActivity(i);
            break;
        case R.id.DeleteFlight:
            // TripIt flights are not deleted here; dialog 14 tells the user why. For other flights
            // the screen closes only when the app reports a successful delete.
            if (mFlightInfoHelper.getFlight().isTripItFlight()) {
                showDialog(14);
            }
            else {
                boolean success = mApp.deleteFlight(mFlightInfoHelper.getFlight());
                if (success) {
                    finish();
                }
            }
            break;
        case R.id.SaveFlight:
            saveFlight();
            break;
        case R.id.mail_flight:
            // Progress dialog 25 stays up until onShareUrlRetrieved removes it and sends the mail.
            showDialog(25);
            mShareUrlHelper.startUrlRetrieval();
            break;
        default:
            isHandled = super.onOptionsItemSelected(item);
            break;
        }

        return isHandled;
    }

    public void saveFlight() {
        // Adds the flight to the app's saved list, then opens the flight list. With CLEAR_TOP an
        // existing list activity in the task is brought forward and the activities above it are
        // closed, and finish closes this one as well.
        mApp.addFlight(mFlightInfoHelper.getFlight());

        // Take the user over to the flight list
        Intent i = new Intent(this, FlightListActivity.class);
        i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(i);

        // Close out this activity
        finish();
    }

    //----------------------------------
    // DIALOGS
    //----------------------------------

    @Override
    protected Dialog onCreateDialog(int id) {
        // Dialog ids: 2 loading, 4 refresh failed, 11 notes editor, 14 TripIt delete error, 25
        // share progress. Any other id returns null.
        Dialog dialog = null;
        switch (id) {
        case 2:
            ProgressDialog dialogGetUpdatedFlights = new ProgressDialog(this);
            dialogGetUpdatedFlights.setMessage(getString(R.string.loading));
            dialog = dialogGetUpdatedFlights;
            break;
        case 4: {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle(R.string.error) //
                    .setMessage(getString(R.string.failed_refresh)) //
                    .setNeutralButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            // removeDialog discards the cached dialog, so the next showDialog
                            // builds it again from scratch.
                            removeDialog(4);
                        }
                    });
            dialog = builder.create();
            break;
        }
        case 11: {
            LayoutInflater layoutInflater = getLayoutInflater();
            View editTextView = layoutInflater.inflate(R.layout.dialog_edit_notes, null);
            final EditText editText = (EditText) editTextView.findViewById(R.id.Notes);
            // Saved notes fill the box first, and an unsaved draft held by the helper replaces
            // them when present, for example text typed before a rotation.
            String forWhichFlight = mFlightInfoHelper.getUserNotes();
            if (forWhichFlight != null) {
                editText.setText(forWhichFlight);
            }
            if (mFlightInfoHelper.getNoteText() != null) {
                editText.setText(mFlightInfoHelper.getNoteText());
            }

            // Every edit is copied into the helper as a draft, so the typed text outlives a
            // recreated dialog.
            editText.addTextChangedListener(new TextWatcher() {
                public void afterTextChanged(Editable s) {
                    mFlightInfoHelper.setNoteText(editText.getText().toString());
                }

                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                    /* unused */
                }

                public void onTextChanged(CharSequence s, int start, int before, int count) {
                    /* unused */
                }
            });

            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle(R.string.flight_notes);
            builder.setView(editTextView);
            builder.setPositiveButton(R.string.save, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    String notes = editText.getText().toString();
                    // An empty box clears the notes to null instead of storing an empty string.
                    if (notes.length() == 0) {
                        mFlightInfoHelper.setUserNotes(null);
                    }
                    else {
                        mFlightInfoHelper.setUserNotes(notes);
                    }

                    // Wipe out temp notes since they are now saved
                    mFlightInfoHelper.setNoteText(null);

                    // Writes all flights through the app, which stores the new notes.
                    mApp.saveFlights();

                    removeDialog(11);
                }
            });
            builder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    // Cancel discards the draft, so reopening shows the saved notes again.
                    mFlightInfoHelper.setNoteText(null);
                    removeDialog(11);
                }
            });
            // Backing out only removes the dialog and keeps the draft, so the next open shows the
            // unsaved text.
            builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
                public void onCancel(DialogInterface dialog) {
                    removeDialog(11);
                }
            });
            dialog = builder.create();
            break;
        }
        case 14:
            dialog = LayoutUtils.createSimpleDialog(this, 14, R.string.error,
                    R.string.tripit_cannot_delete);
            break;
        case 25:
            // The share helper owns this progress dialog.
            dialog = mShareUrlHelper.getProgressDialog();
            break;
        }

        return dialog;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == 2) {
            // Keep track of whether the loading dialog has been shown
            mShownDialog = true;
        }
    }

    //----------------------------------
    // ASYNC METHODS
    //----------------------------------

    private class GetUpdatedFlights extends AsyncTask<Object, String, Boolean> {
        /**
         * Null while the task is between a destroyed activity and its replacement.
         */
        private FlightInfoActivity mActivity;
        private boolean mSuccess;
        private boolean mCompleted = false;

        public GetUpdatedFlights(FlightInfoActivity activity) {
            mActivity = activity;
        }

        @Override
        protected void onPreExecute() {
            // Runs on the activity that created the task, before the background work starts.
            showDialog(2);
        }

        @Override
        protected Boolean doInBackground(Object... args) {
            return mApp.refreshFlights();
        }

        @Override
        protected void onPostExecute(Boolean result) {
            // The result is stored before delivery so that setActivity can replay it if no
            // activity is attached now.
            mSuccess = result.booleanValue();
            mCompleted = true;
            if (mActivity != null) {
                mActivity.onUpdatedFlights(mSuccess);
            }
        }

        /**
         * Called with null on detach and with the new activity on reattach; a task that has
         * already finished calls onUpdatedFlights right away.
         */
        public void setActivity(FlightInfoActivity activity) {
            mActivity = activity;
            if (mCompleted && mActivity != null) {
                mActivity.onUpdatedFlights(mSuccess);
            }
        }
    }

    @Override
    public Object onRetainNonConfigurationInstance() {
        // Returns null when no refresh was started. A task is detached first so it does not call
        // back into the activity being destroyed.
        GetUpdatedFlights task = null;

        if (mTask != null) {
            mTask.setActivity(null);
            task = mTask;
        }

        return task;
    }

    public void onUpdatedFlights(boolean success) {
        // Remove dialog
        if (mShownDialog) {
            removeDialog(2);
        }

        // On failure dialog 4 is shown, unless the activity is already finishing.
        if (!success) {
            if (!isFinishing()) {
                showDialog(4);
            }
        }
    }

    @Override
    public void onShareUrlRetrieved(String url) {
        removeDialog(25);

        String appName;
        // The app name placed in the mail depends on whether TripIt can be used.
        if (TripIt.canUseTripIt(this)) {
            appName = getResources().getString(R.string.app_name_pro);
        }
        else {
            appName = getResources().getString(R.string.app_name);
        }

        SocialUtils.sendFlightInfo(this, mFlightInfoHelper.getFlight(), url, appName);
    }

    @Override
    public ArrayList<Flight> getFlightsForBeam() {
        // Beam always sends a list holding just the flight currently shown.
        ArrayList<Flight> beamFlights = new ArrayList<Flight>();
        beamFlights.add(mFlightInfoHelper.getFlight());
        return beamFlights;
    }
}
