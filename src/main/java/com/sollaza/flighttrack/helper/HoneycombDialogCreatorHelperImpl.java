/*
 * Maps integer dialog ids to support-library DialogFragments and shows them on a FragmentActivity,
 * as the Honeycomb implementation of DialogCreatorHelper. showDialog picks a fragment for the id.
 * showDialogFragment attaches the optional arguments and shows the fragment under a tag equal to
 * its class string. removeDialog later looks a fragment up by tag and dismisses it. The nested
 * fragments build an AlertDialog or a ProgressDialog and pass user choices back through
 * OnFTFragmentEventListener events, FlightTrackApp, or methods on HoneycombFlightMapActivity,
 * reading any data from their argument bundle as strings, with flights carried as JSON text.
 */
package com.sollaza.flighttrack.helper;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;

import com.flurry.android.FlurryAgent;
import com.sollaza.android.Log;
import com.sollaza.flightlib.data.Flight;
import com.sollaza.flightlib.utils.FormatUtils;
import com.sollaza.flighttrack.R;
import com.sollaza.flighttrack.app.EditNotesDialogFragment;
import com.sollaza.flighttrack.app.FlightTrackApp;
import com.sollaza.flighttrack.app.HoneycombFlightMapActivity;
import com.sollaza.flighttrack.app.OnFTFragmentEventListener;
import com.sollaza.flighttrack.app.OnFTFragmentEventListener.FTFragmentEvent;
import com.sollaza.flighttrack.app.SimpleDialogFragment;
import com.sollaza.flighttrack.data.sources.TripIt;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Every id goes through showDialogFragment, so the one-dialog-per-class rule and the
 * FragmentActivity requirement apply to all of them.
 */
public class HoneycombDialogCreatorHelperImpl extends DialogCreatorHelper {

	//=====================================================================================================
	// Data
	//=====================================================================================================

	public static final String DIALOG_TITLE_ID = "DIALOG_TITLE_ID";
	public static final String DIALOG_MESSAGE_ID = "DIALOG_MESSAGE_ID";

	//=====================================================================================================
	// Interface
	//=====================================================================================================

	@Override
	public void showDialog(Activity activity, int id) {
		// Passes null, so no arguments are set; ids 22 and 23 read required keys from getArguments
		// and so need the three-argument overload.
		showDialog(activity, id, null);
	}

	/**
	 * Shows the dialog fragment matching the given id; args, if not null, become the fragment's arguments.
	 */
	@Override
	public void showDialog(Activity activity, int id, Bundle args) {
		// An id without a case falls out of the switch and no dialog is shown. Most ids map to a
		// SimpleDialogFragment built from a title and a message resource, the rest to a fragment
		// class; args are handed on unchanged in every case.
		switch (id) {
		case 2:
			LoadingDialogFragment lDialog = new LoadingDialogFragment();
			showDialogFragment(activity, lDialog, args);
			break;

		case 4:
			// Unlike the other message cases, 0 is passed where a title resource id goes.
			SimpleDialogFragment refreshErrorDialog = SimpleDialogFragment.newInstance(0, R.string.failed_refresh);
			showDialogFragment(activity, refreshErrorDialog, args);
			break;

		case 5:
			SimpleDialogFragment noNearbyAirportsErrorDialog = SimpleDialogFragment.newInstance(R.string.error,
					R.string.airport_request_error);
			showDialogFragment(activity, noNearbyAirportsErrorDialog, args);
			break;

		case 6:
			TripitAuthorizedDialog tripitDialog = new TripitAuthorizedDialog();
			showDialogFragment(activity, tripitDialog, args);
			break;

		case 7:
			SimpleDialogFragment tripItAuthFailDialog = SimpleDialogFragment.newInstance(R.string.error,
					R.string.tripit_auth_error);
			showDialogFragment(activity, tripItAuthFailDialog, args);
			break;

		case 8:
			TripItLogoutDialogFragment tripitLogoutDialog = new TripItLogoutDialogFragment();
			showDialogFragment(activity, tripitLogoutDialog, args);
			break;

		case 9:
			TripItHelpDialogFragment tripitHelpDialog = new TripItHelpDialogFragment();
			showDialogFragment(activity, tripitHelpDialog, args);
			break;

		case 10:
			FTProUpSellDialogFragment upsellFTPdialog = new FTProUpSellDialogFragment();
			showDialogFragment(activity, upsellFTPdialog, args);
			break;

		case 11:
			EditNotesDialogFragment editNotesDialog = new EditNotesDialogFragment();
			showDialogFragment(activity, editNotesDialog, args);
			break;

		case 12:
			SimpleDialogFragment badFlightDialog = SimpleDialogFragment.newInstance(R.string.bad_flight_title,
					R.string.bad_flight_text);
			showDialogFragment(activity, badFlightDialog, args);
			break;

		case 13:
			SimpleDialogFragment noShareFlightDialog = SimpleDialogFragment.newInstance(R.string.error,
					R.string.no_shareable_flights);
			showDialogFragment(activity, noShareFlightDialog, args);
			break;

		case 14:
			SimpleDialogFragment tripitDeleteErrorDialog = SimpleDialogFragment.newInstance(R.string.error,
					R.string.tripit_cannot_delete);
			showDialogFragment(activity, tripitDeleteErrorDialog, args);
			break;

		case 15:
			SimpleDialogFragment multiDeleteErroDialog = SimpleDialogFragment.newInstance(R.string.error,
					R.string.tripit_cannot_delete_multiple);
			showDialogFragment(activity, multiDeleteErroDialog, args);
			break;

		case 16:
			FTProInstalledDialogFragment ftInstalledDialog = new FTProInstalledDialogFragment();
			showDialogFragment(activity, ftInstalledDialog, args);
			break;

		case 17:
			SimpleDialogFragment widgetInfoDialog = SimpleDialogFragment.newInstance(R.string.widget_information_title,
					R.string.widget_information);
			showDialogFragment(activity, widgetInfoDialog, args);
			break;

		case 101:
			SimpleDialogFragment noInternetDialog = SimpleDialogFragment.newInstance(R.string.error,
					R.string.no_internet_error);
			showDialogFragment(activity, noInternetDialog, args);
			break;

		case 18:
			SimpleDialogFragment noPhoneNumDialog = SimpleDialogFragment.newInstance(R.string.sorry,
					R.string.no_phone_number);
			showDialogFragment(activity, noPhoneNumDialog, args);
			break;

		case 19:
			SimpleDialogFragment noSeatMapDialog = SimpleDialogFragment.newInstance(R.string.sorry, R.string.no_seat_map);
			showDialogFragment(activity, noSeatMapDialog, args);
			break;

		case 20:
			SimpleDialogFragment noSeatMapForYouDialog = SimpleDialogFragment.newInstance(R.string.error,
					R.string.no_internet_for_seat_map);
			showDialogFragment(activity, noSeatMapForYouDialog, args);
			break;

		case 24:
			ReviewNagDialogFragment reviewNagDialog = new ReviewNagDialogFragment();
			showDialogFragment(activity, reviewNagDialog, args);
			break;

		case 22:
			DeleteConfirmDialogFragment deleteConfirmDialog = new DeleteConfirmDialogFragment();
			showDialogFragment(activity, deleteConfirmDialog, args);
			break;

		case 23:
			SaveFlightConfirmationDialogFragment saveFlightConfirmationDialog = new SaveFlightConfirmationDialogFragment();
			showDialogFragment(activity, saveFlightConfirmationDialog, args);
			break;
		}
	}

	@Override
	public void removeDialog(Activity activity, int id, String dialogTag) {
		// The id parameter is ignored and only the tag finds the fragment. showDialogFragment tags
		// with getClass().toString(), e.g. "class
		// com.sollaza.flighttrack.helper.HoneycombDialogCreatorHelperImpl$LoadingDialogFragment",
		// so callers must pass that exact string. The activity must be a FragmentActivity and the
		// found fragment a DialogFragment, or the casts throw.
		DialogFragment dialog = (DialogFragment) ((FragmentActivity) activity).getSupportFragmentManager()
				.findFragmentByTag(dialogTag);

		// A null result means nothing is attached under that tag, and the call does nothing.
		if (dialog != null) {
			dialog.dismiss();
		}
	}

	//=====================================================================================================
	// Internal functions for implementation
	//=====================================================================================================

	private void showDialogFragment(final Activity activity, final DialogFragment dialogFragment, final Bundle args) {
		if (args != null) {
			// Arguments are set before the duplicate check and only on the new instance; if a
			// dialog of the same class is already showing, it keeps its old arguments and the new
			// ones are lost.
			dialogFragment.setArguments(args);
		}

		// Only one dialog per class is shown at a time, because the tag is the fragment's class
		// name. All SimpleDialogFragment ids share one tag, so a second error message is dropped
		// while another is still open. The activity must be a FragmentActivity or this cast
		// throws.
		FragmentManager fm = ((FragmentActivity) activity).getSupportFragmentManager();
		FragmentTransaction ft = fm.beginTransaction();
		Fragment prev = fm.findFragmentByTag(dialogFragment.getClass().toString());

		// show() adds the fragment under this tag and commits the transaction.
		if (prev == null) {
			dialogFragment.show(ft, dialogFragment.getClass().toString());
		}
	}

	//=====================================================================================================
	// DialogFragment classes
	//=====================================================================================================

	public static class LoadingDialogFragment extends DialogFragment {

		@Override
		public Dialog onCreateDialog(Bundle savedInstanceState) {

			// Only a message is set; no progress values are given.
			ProgressDialog pDialog = new ProgressDialog(getActivity());
			pDialog.setMessage(getString(R.string.loading));
			// Touches outside the dialog do not dismiss it, so it stays until removeDialog
			// dismisses it or it is otherwise cancelled.
			pDialog.setCanceledOnTouchOutside(false);
			return pDialog;
		}
	};

	public static class TripitAuthorizedDialog extends DialogFragment {

		@Override
		public Dialog onCreateDialog(Bundle savedInstanceState) {

			AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
			builder.setTitle(R.string.tripit_auth_success_title).setMessage(R.string.tripit_auth_success)
					.setNeutralButton(android.R.string.ok, new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {
							// Calling the fragment's dismiss removes the fragment along with its
							// dialog.
							dismiss();
						}
					});
			return builder.create();
		}

	};

	public static class TripItLogoutDialogFragment extends DialogFragment {

		/**
		 * Set when the dialog is built and used later by the button listener.
		 */
		OnFTFragmentEventListener mOnftFragmentEventListener;

		@Override
		public Dialog onCreateDialog(Bundle loginDialogBundle) {
			try {
				// The host activity must implement OnFTFragmentEventListener. The cast runs each
				// time the dialog is built; on failure the error is logged and the exception
				// rethrown, so no dialog is created.
				mOnftFragmentEventListener = (OnFTFragmentEventListener) getActivity();
			} catch (ClassCastException cce) {
				Log.e(getClass().toString() + " must implement " + OnFTFragmentEventListener.class.toString());
				throw cce;
			}

			AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
			builder.setMessage(R.string.tripit_logout_warning);
			builder.setPositiveButton(R.string.delete_all, new DialogInterface.OnClickListener() {

				public void onClick(DialogInterface dialog, int id) {
					// The positive button only raises ON_TRIPIT_LOGOUT with null data; nothing
					// else is done here.
					mOnftFragmentEventListener.onFragmentEvent(FTFragmentEvent.ON_TRIPIT_LOGOUT, null);
				}
			});

			// A null listener means cancel just closes the dialog.
			builder.setNegativeButton(android.R.string.cancel, null);
			builder.setTitle(R.string.warning);
			return builder.create();
		}

	};

	public static class TripItHelpDialogFragment extends DialogFragment {

		@Override
		public Dialog onCreateDialog(Bundle loginDialogBundle) {
			AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
			builder.setMessage(R.string.tripit_help_offer);
			builder.setPositiveButton(R.string.view, new DialogInterface.OnClickListener() {

				public void onClick(DialogInterface dialog, int id) {
					// Help is started through the application object, which must be a
					// FlightTrackApp.
					FlightTrackApp app = (FlightTrackApp) getActivity().getApplication();
					app.startHelp(getActivity());
				}
			});
			builder.setNegativeButton(android.R.string.cancel, null);
			builder.setTitle(R.string.help);
			return builder.create();
		}

	};

	/**
	 * Dialog prompting users to upgrade to FT Pro
	 */
	public static class FTProUpSellDialogFragment extends DialogFragment {

		@Override
		public Dialog onCreateDialog(Bundle loginDialogBundle) {
			AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
			builder.setMessage(R.string.ft_pro_upsell_message);
			builder.setTitle(R.string.ft_pro_upsell_title);
			builder.setPositiveButton(R.string.upgrade, new DialogInterface.OnClickListener() {

				// This works only when the host is a HoneycombFlightMapActivity; any other host
				// throws ClassCastException on click, before the analytics event is logged.
				public void onClick(DialogInterface dialog, int id) {
					((HoneycombFlightMapActivity) getActivity()).requestFTProPurchase();
					FlurryAgent.onEvent("Upsell Dialog Clicked");
				}
			});
			builder.setNegativeButton(R.string.no_thanks, null);
			return builder.create();
		}
	};

	/**
	 * Dialog telling the user FT Pro is installed and offering the TripIt login
	 */
	public static class FTProInstalledDialogFragment extends DialogFragment {

		@Override
		public Dialog onCreateDialog(Bundle loginDialogBundle) {
			AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
			builder.setTitle(R.string.ft_pro_installed_title);
			builder.setMessage(R.string.ft_pro_installed_msg);
			builder.setPositiveButton(R.string.tripit_login, new DialogInterface.OnClickListener() {

				// This also needs a HoneycombFlightMapActivity host; the TripIt auth task is
				// started by that activity.
				public void onClick(DialogInterface dialog, int id) {
					((HoneycombFlightMapActivity) getActivity()).startTripItAuthTask();
				}
			});
			builder.setNegativeButton(R.string.later, null);
			return builder.create();
		}
	};

	public static class ReviewNagDialogFragment extends DialogFragment {

		@Override
		public Dialog onCreateDialog(Bundle state) {
			AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

			// Figure out which app name we want
			String appName = getResources().getString(
					TripIt.canUseTripIt(getActivity()) ? R.string.app_name_pro : R.string.app_name);

			// Set up the dialog
			builder.setTitle(R.string.rate_application_title);
			// rate_application_message is a format string, and appName fills its argument:
			// app_name_pro when TripIt.canUseTripIt is true, app_name otherwise.
			builder.setMessage(getResources().getString(R.string.rate_application_message, appName));
			builder.setPositiveButton(R.string.leave_a_review, new DialogInterface.OnClickListener() {

				public void onClick(DialogInterface dialog, int whichButton) {
					// Launch the Android Market
					String marketURL = "market://details?id=com.sollaza.flighttrack";
					if (TripIt.canUseTripIt(getActivity())) {
						marketURL += ".pro";
					}

					Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(marketURL));
					// If no installed app handles market: URIs, startActivity throws
					// ActivityNotFoundException.
					startActivity(intent);
				}
			});
			builder.setNegativeButton(R.string.no_thanks, null);

			return builder.create();
		}

	};

	public static class DeleteConfirmDialogFragment extends DialogFragment {
		
		/**
		 * Assigned in onCreate, so it is ready before onCreateDialog builds the delete listener.
		 */
		OnFTFragmentEventListener mOnFTFragmentEventListener;

		@Override
		public void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			try {
				// The other listener fragments cast when their dialog is built; here a wrong host
				// fails as soon as the fragment is created.
				mOnFTFragmentEventListener = (OnFTFragmentEventListener) getActivity();
			} catch (ClassCastException cce) {
				Log.e(getClass().toString() + " must implement OnFTFragmentEventListener", cce);
				throw cce;
			}
		}

		@Override
		public Dialog onCreateDialog(Bundle savedInstanceState) {
			try {
				// The arguments must hold the flight as JSON text under CURRENT_FLIGHT. The parsed
				// Flight is final so the click listener can capture it.
				final Flight flight = new Flight(new JSONObject(getArguments().getString("CURRENT_FLIGHT")));

				AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
				builder.setTitle(R.string.delete_flight);
				builder.setMessage(getString(R.string.delete_confirmation_template,
						FormatUtils.formatFlightNumber(flight, getActivity())));
				// The neutral button has no listener and only closes the dialog.
				builder.setNeutralButton(R.string.dont_delete, null);
				builder.setPositiveButton(R.string.delete, new DialogInterface.OnClickListener() {

					public void onClick(DialogInterface dialog, int whichButton) {
						FlightTrackApp app = (FlightTrackApp) getActivity().getApplication();
						// DELETE_FLIGHT is raised only when the application reports that the
						// delete succeeded; on false nothing else happens.
						if (app.deleteFlight(flight)) {
							
							mOnFTFragmentEventListener.onFragmentEvent(FTFragmentEvent.DELETE_FLIGHT, flight);
						}
					}
				});
				return builder.create();
			} catch (JSONException e) {
				Log.e("Unable to parse from json format in string representation", e);
			}
			// Reached only when the JSON fails to parse: the base DialogFragment dialog is
			// returned, with no title, message or buttons set.
			return super.onCreateDialog(savedInstanceState);
		}

	};

	public static class SaveFlightConfirmationDialogFragment extends DialogFragment {
		
		/**
		 * Assigned in onCreateDialog and used by both button listeners and
		 * navigateToClickedOverlayItem.
		 */
		OnFTFragmentEventListener mOnFTFragmentEventListener;

		@Override
		public Dialog onCreateDialog(Bundle savedInstanceState) {

			try {
				mOnFTFragmentEventListener = (OnFTFragmentEventListener) getActivity();
			} catch (ClassCastException cce) {
				Log.e(getClass().getSimpleName() + " must implement " + OnFTFragmentEventListener.class.getSimpleName());
				throw cce;
			}

			// The arguments must supply DIALOG_TITLE, UNSAVED_FLIGHT, FRAGMENT_EVENT and DATA as
			// strings; only the title is read now, the rest at click time.
			String dialogTitle = getArguments().getString("DIALOG_TITLE");
			AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
			builder.setMessage(R.string.save_confirmation);
			builder.setTitle(dialogTitle);
			// Cancel has no listener, so it closes the dialog without raising any event and
			// without navigating.
			builder.setNeutralButton(android.R.string.cancel, null);
			builder.setPositiveButton(R.string.save, new DialogInterface.OnClickListener() {

				public void onClick(DialogInterface dialog, int whichButton) {
					Flight flightToSave;
					try {
						// The flight is parsed from the arguments again on each click.
						flightToSave = new Flight(new JSONObject(getArguments().getString("UNSAVED_FLIGHT")));
					} catch (JSONException e) {
						Log.e("Cannot parse flight from json to flight object");
						// On a parse failure the click ends here, with no save event and no
						// navigation.
						return;
					}
					
					// Delegate flight saving to activity
					mOnFTFragmentEventListener.onFragmentEvent(FTFragmentEvent.SAVE_FLIGHT_WITH_NO_NAVIGATION,
							flightToSave);
					
					// Navigation runs after the save event, so the activity receives
					// SAVE_FLIGHT_WITH_NO_NAVIGATION first and then the stored event.
					navigateToClickedOverlayItem();
				}
			});
			builder.setNegativeButton(R.string.no_thanks, new DialogInterface.OnClickListener() {

				public void onClick(DialogInterface dialog, int whichButton) {
					// Declining still navigates, but first tells the activity that the unsaved
					// flight is being left.
					mOnFTFragmentEventListener.onFragmentEvent(FTFragmentEvent.NAVIGATE_AWAY_FROM_UNSAVED_FLIGHT, null);
					navigateToClickedOverlayItem();
				}
			});

			return builder.create();
		}

		final void navigateToClickedOverlayItem() {
			// FRAGMENT_EVENT must hold the exact name of an FTFragmentEvent constant. valueOf
			// throws IllegalArgumentException for any other name, and NullPointerException if the
			// key is absent and getString returns null.
			FTFragmentEvent fragmentEvent = FTFragmentEvent.valueOf(getArguments()
					.getString("FRAGMENT_EVENT"));
			String data = getArguments().getString("DATA");
			// DATA is passed on as a String, unlike the Flight objects sent by the other events in
			// this file.
			mOnFTFragmentEventListener.onFragmentEvent(fragmentEvent, data);
		}
	};
}
