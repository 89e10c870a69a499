package com.sollaza.flighttrack.app;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.Toast;

import com.sollaza.android.Log;
import com.sollaza.flightlib.data.Flight;
import com.sollaza.flightlib.utils.FormatUtils;
import com.sollaza.flightlib.utils.SocialUtils;
import com.sollaza.flighttrack.R;
import com.sollaza.flighttrack.helper.DialogCreatorHelper;
import com.sollaza.flighttrack.helper.ShareUrlHelper;
import com.sollaza.flighttrack.utils.DataUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Multi-choice flight dialog whose positive button shares (DIALOG_TYPE 1), deletes (2) or saves
 * (3) the checked flights. The host activity must implement OnFTFragmentEventListener and
 * MultiFlightActionListener.
 */
public class MultiFlightSelectableDialogFragment extends DialogFragment {

	public MultiFlightSelectableDialogFragment() {
		super();
	}

	// data structures - fragment should eventually save/restore
	public ArrayList<Flight> mSelectableFlights;
	/**
	 * Parallel to mSelectableFlights: entry i tells whether flight i is checked, so both must keep
	 * the same length and order.
	 */
	public boolean[] mSelectedFlights;
	private String[] mFlightList;

	// The flightApp to use
	private FlightTrackApp mApp;

	// AlertDialog Positive String and specialized button click listener
	private int mPositiveStrId;
	private DialogInterface.OnClickListener mOnPositiveClickListener;
	private int mDialogType;
	private MultiFlightActionListener mMultiFlightActionListener;
	private OnFTFragmentEventListener mOnFTFragmentEventListener;

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		try {
			// Data will be NULL if a dialog has been cleared
			if (mSelectableFlights == null || mSelectedFlights == null) {
				return;
			}

			ArrayList<String> selectableFlightsInJson = new ArrayList<String>();
			for (Flight flight : mSelectableFlights) {
				selectableFlightsInJson.add(flight.toJson().toString());
			}

			ArrayList<String> selectedFlightsAssStrings = new ArrayList<String>();
			// Flags are saved as "true"/"false" strings and read back with Boolean.parseBoolean in
			// restoreState.
			for (boolean isSelectedFlight : mSelectedFlights) {
				selectedFlightsAssStrings.add(Boolean.toString(isSelectedFlight));
			}

			outState.putStringArrayList("FLIGHT_LIST", selectableFlightsInJson);
			outState.putStringArrayList("SELECTED_FLIGHT_LIST", selectedFlightsAssStrings);
		}
		catch (Exception e) {
			// Any failure while serializing is only logged, and the state is then not saved.
			Log.e("Unable to save state of multiSelectData ", e);
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		Activity activity = getActivity();
		mApp = (FlightTrackApp) activity.getApplication();

		if (activity instanceof OnFTFragmentEventListener) {
			mOnFTFragmentEventListener = (OnFTFragmentEventListener) activity;
		}
		else {
			throw new IllegalArgumentException("host activity must implement OnFTFragmentEventListener");
		}

		if (activity instanceof MultiFlightActionListener) {
			mMultiFlightActionListener = (MultiFlightActionListener) activity;
		}
		else {
			throw new IllegalArgumentException("host activity must implement MultiFlightActionListener");
		}

		// Look up type and pull out the appropriate values
		mPositiveStrId = getArguments().getInt("POSITIVE_STRING_ID");
		mDialogType = getArguments().getInt("DIALOG_TYPE");

		// Restored lists take priority; each type branch below builds a fresh list only while
		// mSelectableFlights is still null.
		if (savedInstanceState != null) {
			restoreState(savedInstanceState);
		}

		// Get the flights data to use and create the appropriate listener
		if (mDialogType == 1) {
			if (mSelectableFlights == null) {
				mSelectableFlights = new ArrayList<Flight>();

				// Filter out the flights that we cannot share because of insufficient data
				for (Flight flight : mApp.getFlightList()) {
					if (flight.hasSufficientData()) {
						mSelectableFlights.add(flight);
					}
				}

				// Sort the filtered up flights as desired
				DataUtils.sortFlights(activity, mSelectableFlights);
			}

			// If no flights can be shared, show an error dialog
			if (mSelectableFlights.isEmpty()) {
				// An empty list still lets this dialog be created, with no items, alongside the
				// error dialog.
				DialogCreatorHelper.getInstance(activity.getApplicationContext()).showDialog(activity, 13);
			}

			// Setup up the listener needed to augment "On Click"
			mOnPositiveClickListener = new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					// Call the external listener when a share choice has been selected
					ArrayList<Flight> chosenFlights = getSelectedFlightsList();

					if (chosenFlights.size() > 0) {
						// Two or more flights are sorted and sent together. A single flight goes
						// to the host, which must then also implement
						// ShareUrlHelper.ShareFlightListener or the cast fails.
						if (chosenFlights.size() > 1) {
							// Call the send multiple flights routine
							DataUtils.sortFlights(getActivity(), chosenFlights);
							SocialUtils.sendMultipleFlights(getActivity(), chosenFlights);
						}
						else {
							// Call the send single flight routine
							ShareUrlHelper.ShareFlightListener listener = (ShareUrlHelper.ShareFlightListener) getActivity();
							listener.onShareSingleFlight(chosenFlights.get(0));
						}
					}

					// No longer need the selectable flight information
					clear();
				}
			};
		}

		else if (mDialogType == 2) {
			if (mSelectableFlights == null) {
				// For delete, just use the existing list (sorted)
				mSelectableFlights = mApp.getFlightList();
				// This sorts the list returned by getFlightList in place.
				DataUtils.sortFlights(activity, mSelectableFlights);
			}

			// Setup up the listener needed to augment "On Click"
			mOnPositiveClickListener = new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					ArrayList<Flight> chosenFlights = new ArrayList<Flight>();
					boolean includedTripItFlight = false;
					int numFlights = mSelectedFlights.length;
					int chosenFlightCount = 0;
					for (int i = 0; i < numFlights; i++) {
						if (mSelectedFlights[i]) {
							chosenFlightCount++;

							// TripIt flights count toward chosenFlightCount but are never added to
							// chosenFlights. One error dialog is shown when the TripIt flight was
							// the only selection, a different one when other flights were also
							// selected.
							Flight flight = mSelectableFlights.get(i);

							// TripIt flights are not deleted; remember that one was chosen so an error can be shown
							if (flight.isTripItFlight()) {
								includedTripItFlight = true;
							}
							else {
								chosenFlights.add(flight);
							}
						}
					}

					if (includedTripItFlight) {
						if (chosenFlightCount == 1) {
							DialogCreatorHelper.getInstance(getActivity().getApplicationContext()).showDialog(
									getActivity(), 14);
						}
						else {
							DialogCreatorHelper.getInstance(getActivity().getApplicationContext()).showDialog(
									getActivity(), 15);
						}
					}

					// Call the external listener when a "Delete" choice has been selected
					if (chosenFlights.size() > 0) {
						mApp.deleteFlights(chosenFlights);

						// Several deletions get a toast and a DELETE_FLIGHTS event with the list;
						// exactly one gets a DELETE_FLIGHT event with the flight itself.
						if (chosenFlights.size() > 1) {
							String template = getActivity().getString(R.string.num_flights_deleted_template,
									chosenFlights.size());
							Toast.makeText(getActivity(), template, Toast.LENGTH_SHORT).show();
							mOnFTFragmentEventListener.onFragmentEvent(
									OnFTFragmentEventListener.FTFragmentEvent.DELETE_FLIGHTS, chosenFlights);

						}
						else {
							mOnFTFragmentEventListener.onFragmentEvent(
									OnFTFragmentEventListener.FTFragmentEvent.DELETE_FLIGHT, chosenFlights.get(0));
						}
					}

					// No longer need the flight information
					clear();
				}
			};
		}

		else if (mDialogType == 3) {
			if (mSelectableFlights == null) {
				// For save, just use the passed in list
				mSelectableFlights = new ArrayList<Flight>();
				List<String> flightsInJsonString = getArguments().getStringArrayList("FLIGHT_LIST");
				for (String flightInJson : flightsInJsonString) {
					try {
						Flight flightToSave = new Flight(new JSONObject(flightInJson));
						mSelectableFlights.add(flightToSave);
					}
					catch (JSONException e) {
						Log.e("Unable to parse flight information in json format", e);
					}
				}
				// Sort the passed in flights
				DataUtils.sortFlights(activity, mSelectableFlights);
			}

			// Setup up the listener needed to augment "On Click"
			mOnPositiveClickListener = new DialogInterface.OnClickListener() {

				public void onClick(DialogInterface dialog, int which) {
					// Call the external listener when a "Save" choice has been selected
					ArrayList<Flight> chosenFlights = getSelectedFlightsList();
					if (chosenFlights.size() > 0) {
						mMultiFlightActionListener.saveFlights(chosenFlights);
					}

					// No longer need the flight information
					clear();
				}
			};
		}
	}

	/**
	 * Returns the list of selected flights as determined by the mSelectedFlights array and flights as determined in
	 * the mSelectableFlights array.
	 * @return list of selected flights
	 */
	private ArrayList<Flight> getSelectedFlightsList() {
		ArrayList<Flight> chosenFlights = new ArrayList<Flight>();
		// Relies on mSelectedFlights having the same length and order as mSelectableFlights.
		int numFlights = mSelectedFlights.length;
		for (int i = 0; i < numFlights; i++) {
			if (mSelectedFlights[i]) {
				chosenFlights.add(mSelectableFlights.get(i));
			}
		}
		return chosenFlights;
	}

	private void restoreState(Bundle savedInstanceState) {
		ArrayList<String> selectableFlightsInJson = savedInstanceState.getStringArrayList("FLIGHT_LIST");
		ArrayList<String> selectedFlightsInJson = savedInstanceState.getStringArrayList("SELECTED_FLIGHT_LIST");

		mSelectableFlights = new ArrayList<Flight>();

		for (String jsonFlight : selectableFlightsInJson) {
			try {
				Flight flight = new Flight(new JSONObject(jsonFlight));
				mSelectableFlights.add(flight);
			}
			catch (JSONException e) {
				Log.e("Unable to restore state of dialog fragment. Going to start from scratch", e);
				// After clear() both lists are null, so the selection array is skipped below and
				// onCreate rebuilds the list from scratch.
				clear();
				break;
			}
		}

		if (mSelectableFlights != null) {
			mSelectedFlights = new boolean[mSelectableFlights.size()];
			int isSelectedIndex = 0;
			for (String isFlightSelectedString : selectedFlightsInJson) {
				// Flags are restored by position, matching the order of the restored flights.
				mSelectedFlights[isSelectedIndex] = Boolean.parseBoolean(isFlightSelectedString);
				isSelectedIndex++;
			}
		}
	}

	@Override
	public void onStart() {
		// Replace the neutral button's click listener so that when a user clicks select all,
		// the dialog does not close out.
		super.onStart();
		// The dialog's buttons exist only once super.onStart has shown it. Replacing the listener
		// here bypasses AlertDialog's default dismiss-on-click.
		Button neutralButton = ((AlertDialog) getDialog()).getButton(AlertDialog.BUTTON_NEUTRAL);
		neutralButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				AlertDialog d = (AlertDialog) getDialog();
				ListView listView = d.getListView();
				int count = listView.getCount();
				for (int i = 0; i < count; i++) {
					// Both the list view and the selection array are updated, so the array stays
					// in step with what is shown.
					listView.setItemChecked(i, true);
					mSelectedFlights[i] = true;
				}
			}
		});
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {

		// Set up the flight checked lists
		final int numFlights = mSelectableFlights.size();
		// A restored selection is kept; a new all-unchecked array is made only on first creation.
		if (mSelectedFlights == null) {
			mSelectedFlights = new boolean[numFlights];
			Arrays.fill(mSelectedFlights, false);
		}
		mFlightList = new String[numFlights];
		for (int i = 0; i < numFlights; i++) {
			Flight flight = mSelectableFlights.get(i);
			mFlightList[i] = FormatUtils.formatFlightNumber(flight, getActivity());
		}

		// Create the dialog
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setTitle(R.string.share_multiple_title);
		builder.setMultiChoiceItems(mFlightList, mSelectedFlights, new DialogInterface.OnMultiChoiceClickListener() {

			public void onClick(DialogInterface dialog, int which, boolean isChecked) {
				// Just track the fact that it was checked/unchecked.  We will check the whole list on positive
				mSelectedFlights[which] = isChecked;
			}
		});

		builder.setNeutralButton(android.R.string.selectAll, new DialogInterface.OnClickListener() {
			// This is overridden in onStart() to keep the dialog from closing
			public void onClick(DialogInterface dialog, int which) {
			}
		});

		// For any other dialog type the listener is null, so the positive button only dismisses
		// the dialog.
		builder.setPositiveButton(mPositiveStrId, mOnPositiveClickListener);

		builder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {

			public void onClick(DialogInterface dialog, int which) {
				// Clear the flight list, lists, etc
				clear();
			}
		});
		return builder.create();
	}

	@Override
	public void onCancel(DialogInterface dialog) {
		// Clear the flight list, lists, etc
		clear();
		// Cancelling with back or an outside touch also clears, so onSaveInstanceState then saves
		// nothing.
		super.onCancel(dialog);
	}

	/**
	 * Clears relevant data (flights, options, and lists, but not the application).
	 */
	private void clear() {
		mSelectableFlights = null;
		mSelectedFlights = null;
	}
}
