/*
 * Shows a multi-choice AlertDialog of flights; the type chooses both the source list and what the
 * positive button does (share, delete or add). Index i of mSelectedFlights always refers to index
 * i of mSelectableFlights. Both arrays, plus the type, survive a configuration change through
 * getNonConfigurationInstance and the two-argument constructor. show reuses restored lists instead
 * of rebuilding them, so checked items keep their positions. The positive, negative and cancel
 * paths all call clear, so the next show starts fresh.
 */
package com.sollaza.flighttrack.data;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;

import com.sollaza.flightlib.data.Flight;
import com.sollaza.flightlib.utils.FormatUtils;
import com.sollaza.flightlib.utils.SocialUtils;
import com.sollaza.flighttrack.R;
import com.sollaza.flighttrack.app.FlightListActivity;
import com.sollaza.flighttrack.app.FlightTrackApp;
import com.sollaza.flighttrack.helper.DialogCreatorHelper;
import com.sollaza.flighttrack.utils.DataUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class MultiSelectDataForActivity extends MultiSelectData {
	private AlertDialog mMultiSelectFlightsDialog;
	private ArrayList<Flight> mSelectableFlights;
	private boolean[] mSelectedFlights;

	private int mDialogType;

	public MultiSelectDataForActivity(Activity a) {
		super(a);
	}

	/**
	 * savedData must be the array built by getNonConfigurationInstance, in the same order: list,
	 * checked flags, type.
	 */
	public MultiSelectDataForActivity(Activity a, Object[] savedData) {
		super(a);
		// We are loading in previous instance, so restore state.
		mSelectableFlights = (ArrayList<Flight>) savedData[0];
		mSelectedFlights = (boolean[]) savedData[1];
		mDialogType = (Integer) savedData[2];
	}

	public int getDialogType() {
		return mDialogType;
	}

	@Override
	public void show(int positiveStringId, int type, List<Flight> flights) {
		mDialogType = type;

		final FlightTrackApp app = (FlightTrackApp) mActivity.getApplication();

		DialogInterface.OnClickListener onPositiveClickListener = null;
		if (type == TYPE_SHARE) {
			// Rebuilt only when nothing was restored, so a restored checked array still matches
			// its list.
			if (mSelectableFlights == null) {
				// Only flights with sufficient data can be shared
				mSelectableFlights = new ArrayList<Flight>();
				for (Flight flight : app.getFlightList()) {
					if (flight.hasSufficientData()) {
						mSelectableFlights.add(flight);
					}
				}
				DataUtils.sortFlights(mActivity, mSelectableFlights);
			}

			// If we do not have any flights to share, pop up a dialog that tells the user.
			if (mSelectableFlights.isEmpty()) {
				// With nothing to share, another dialog is shown in place of the list, and the
				// state is reset so the next show starts over.
				mActivity.showDialog(13);
				clear();
				return;
			}

			onPositiveClickListener = new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					ArrayList<Flight> chosenFlights = new ArrayList<Flight>();
					// Collects checked flights in sorted order; they are sorted again before
					// sending.
					for (int i = 0; i < mSelectableFlights.size(); i++) {
						if (mSelectedFlights[i]) {
							chosenFlights.add(mSelectableFlights.get(i));
						}
					}

					if (chosenFlights.size() > 0) {
						DataUtils.sortFlights(mActivity, chosenFlights);
						SocialUtils.sendMultipleFlights(mActivity, chosenFlights);
					}

					clear();
				}
			};
		}
		else if (type == TYPE_DELETE) {
			if (mSelectableFlights == null) {
				// Unlike share, the list from getFlightList is used as returned, with no filter or
				// copy made here, and is then sorted.
				mSelectableFlights = app.getFlightList();
				DataUtils.sortFlights(mActivity, mSelectableFlights);
			}

			onPositiveClickListener = new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					ArrayList<Flight> chosenFlights = new ArrayList<Flight>();
					int numFlightsSelected = 0;
					boolean hasTripItFlights = false;
					for (int i = 0, len = mSelectedFlights.length; i < len; i++) {
						if (mSelectedFlights[i]) {
							numFlightsSelected++;
							// Flights for which isTripItFlight is true are counted as selected but
							// never added to chosenFlights, so they are not deleted.
							Flight f = mSelectableFlights.get(i);
							if (f.isTripItFlight()) {
								hasTripItFlights = true;
							}
							else {
								chosenFlights.add(f);
							}
						}
					}

					// TripIt flights are not deleted here; if any were selected, show the information dialog
					if (hasTripItFlights) {
						// The choice depends on the total number selected: one flagged flight
						// alone gives one dialog, and a flagged flight picked with any other
						// flight gives the other.
						if (numFlightsSelected == 1) {
							DialogCreatorHelper.getInstance(mActivity.getApplicationContext()).showDialog(mActivity,
									14);
						}
						else {
							DialogCreatorHelper.getInstance(mActivity.getApplicationContext()).showDialog(mActivity,
									15);
						}
					}

					if (chosenFlights.size() > 0) {
						app.deleteFlights(chosenFlights);
					}

					clear();
				}
			};
		}
		else if (type == TYPE_SAVE) {
			if (mSelectableFlights == null) {
				// Copied so that sorting does not reorder the caller's list.
				mSelectableFlights = new ArrayList<Flight>(flights);
				DataUtils.sortFlights(mActivity, mSelectableFlights);
			}

			onPositiveClickListener = new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					ArrayList<Flight> chosenFlights = new ArrayList<Flight>();
					for (int i = 0, len = mSelectedFlights.length; i < len; i++) {
						if (mSelectedFlights[i]) {
							chosenFlights.add(mSelectableFlights.get(i));
						}
					}

					if (chosenFlights.size() > 0) {
						FlightTrackApp app = (FlightTrackApp) mActivity.getApplication();
						// Navigation runs only when something was added; with no flights checked
						// the dialog just closes.
						app.addFlights(chosenFlights);

						// Go to the flight list, clearing the activities above it.
						Intent intent = new Intent(mActivity, FlightListActivity.class);
						intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
						mActivity.startActivity(intent);
						mActivity.finish();
					}

					clear();
				}
			};
		}

		showMultiSelectDialog(positiveStringId, onPositiveClickListener);
	}

	@Override
	public boolean isShowing() {
		// False after clear, since clear nulls these fields even though it does not dismiss the
		// dialog.
		return mSelectableFlights != null && mSelectedFlights != null && mMultiSelectFlightsDialog != null
				&& mMultiSelectFlightsDialog.isShowing();
	}

	private void showMultiSelectDialog(int positiveStringId, DialogInterface.OnClickListener onPositiveClickListener) {
		int len = mSelectableFlights.size();

		// Setup boolean array
		if (mSelectedFlights == null) {
			// Created only when not restored, with one entry per selectable flight, so earlier
			// checks survive recreation.
			mSelectedFlights = new boolean[len];
			Arrays.fill(mSelectedFlights, false);
		}

		String[] flightNames = new String[len];
		for (int i = 0; i < len; i++) {
			Flight flight = mSelectableFlights.get((i));
			flightNames[i] = FormatUtils.formatFlightNumber(flight, mActivity);
		}

		AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);
		builder.setTitle(R.string.share_multiple_title);
		// Passing the array as checkedItems makes the dialog show restored checks, and the
		// listener writes each change back into it.
		builder.setMultiChoiceItems(flightNames, mSelectedFlights, new DialogInterface.OnMultiChoiceClickListener() {
			public void onClick(DialogInterface dialog, int indexSelected, boolean isChecked) {
				mSelectedFlights[indexSelected] = isChecked;
			}
		});
		// A listener is given so the button is shown; its real handler is attached after show.
		builder.setNeutralButton(android.R.string.selectAll, new DialogInterface.OnClickListener() {
			// The click is handled by the button's own listener below, so the dialog stays open
			public void onClick(DialogInterface dialog, int which) {
			}
		});
		builder.setPositiveButton(positiveStringId, onPositiveClickListener);
		builder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				clear();
			}
		});
		builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				clear();
			}
		});

		mMultiSelectFlightsDialog = builder.create();
		mMultiSelectFlightsDialog.show();

		// Select all items without dismissing the dialog
		Button neutralButton = mMultiSelectFlightsDialog.getButton(DialogInterface.BUTTON_NEUTRAL);
		// AlertDialog buttons exist only after show, and replacing the View listener bypasses the
		// default dismiss-on-click.
		neutralButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				ListView listView = mMultiSelectFlightsDialog.getListView();

				int numFlights = listView.getCount();

				for (int i = 0; i < numFlights; i++) {
					// The visible check and the array must both be set, because the positive
					// listeners read only mSelectedFlights.
					listView.setItemChecked(i, true);
					mSelectedFlights[i] = true;
				}
			}
		});
	}

	/**
	 * Drops references without dismissing anything; mDialogType is kept until the next show sets
	 * it.
	 */
	private void clear() {
		mMultiSelectFlightsDialog = null;
		mSelectableFlights = null;
		mSelectedFlights = null;
	}

	@Override
	public Object[] getNonConfigurationInstance() {
		// The int type is boxed; the two-argument constructor unboxes it in the same slot.
		return new Object[] { mSelectableFlights, mSelectedFlights, mDialogType };
	}
}
