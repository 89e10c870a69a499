/*
 * Drives the action buttons of a flight detail screen. The constructor finds the buttons under a
 * root view and wires the repeating toggle plus the caller's listeners. loadFlight then restyles
 * and rebinds the call, seat map, terminal map and FlightBoard buttons for a given flight. A saved
 * flag decides which buttons appear and whether toggling repeat persists the flight list, and
 * markFlightAsSaved can set that flag later. Buttons styled as disabled still answer clicks with a
 * dialog. Fragment dialogs go through the activity's support FragmentManager, so the activity must
 * be a FragmentActivity.
 */
package com.sollaza.flighttrack.helper;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.telephony.PhoneNumberUtils;
import android.view.View;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.ToggleButton;

import com.sollaza.android.util.AndroidUtils;
import com.sollaza.android.util.NetUtils;
import com.sollaza.flightlib.data.Airline;
import com.sollaza.flightlib.data.Airport;
import com.sollaza.flightlib.data.Flight;
import com.sollaza.flightlib.data.sources.FlightStatsDbUtils;
import com.sollaza.flightlib.utils.OpenAirportIntentUtils;
import com.sollaza.flighttrack.R;
import com.sollaza.flighttrack.app.ChooseAirportDialogFragment;
import com.sollaza.flighttrack.app.FTProUpsellDialogFragment;
import com.sollaza.flighttrack.app.FlightBoardUpgradeDialogFragment;
import com.sollaza.flighttrack.app.FlightBoardUpsellActivity;
import com.sollaza.flighttrack.app.FlightTrackApp;
import com.sollaza.flighttrack.app.SimpleDialogFragment;
import com.sollaza.flighttrack.data.sources.TripIt;
import com.sollaza.flighttrack.utils.DataUtils;
import com.sollaza.flighttrack.utils.LayoutUtils;

public class FlightActionsHelper {

	public interface OnSeatGuruButtonClickedListener {
		public void onSeatGuruClicked();
	}

	/**
	 * Passed as the mode argument to ChooseAirportDialogFragment: this one from the terminal maps
	 * flow, the next from the FlightBoard flow.
	 */
	public static final int MODE_TERMINAL_MAPS = 1;
	public static final int MODE_FLIGHTBOARD = 2;

	private Activity mActivity;
	private View mRootView;
	private FlightTrackApp mApp;

	private Flight mFlight;
	/**
	 * Also decides whether the repeating toggle is shown and whether its changes are written
	 * through mApp.saveFlights.
	 */
	private boolean mIsSavedFlight;

	private OnSeatGuruButtonClickedListener mOnSeatGuruClickedListener;
	private View.OnClickListener mFindAlternateFlightsClickedListener;
	private View.OnClickListener mFlightNotesClickedListener;

	private Button mCallAirlineButton;
	private Button mSeatGuruButton;
	private LinearLayout mRepeatingFlightContainer;
	private ToggleButton mRepeatingFlightButton;
	private Button mFindAlternateFlightsButton;
	private Button mTerminalMapsButton;
	private Button mFlightBoardButton;
	private Button mTravelDetailsButton;

	/**
	 * General c'tor for all other Flight stuff
	 * 
	 * @param activity
	 * @param rootView
	 * @param f
	 * @param saved
	 */
	public FlightActionsHelper(Activity activity, View rootView, Flight f, boolean saved,
			View.OnClickListener alternateFlightsListener, View.OnClickListener notesListener,
			OnSeatGuruButtonClickedListener seatguruListener) {
		mActivity = activity;
		mRootView = rootView;
		// The cast requires the application class to be FlightTrackApp.
		mApp = (FlightTrackApp) activity.getApplication();

		mFlight = f;
		mIsSavedFlight = saved;
		mFindAlternateFlightsClickedListener = alternateFlightsListener;
		mFlightNotesClickedListener = notesListener;
		mOnSeatGuruClickedListener = seatguruListener;

		mCallAirlineButton = (Button) LayoutUtils.findViewById(mActivity, rootView, R.id.CallAirlineButton);
		mSeatGuruButton = (Button) LayoutUtils.findViewById(mActivity, rootView, R.id.SeatGuruButton);
		
		mRepeatingFlightContainer = (LinearLayout) LayoutUtils.findViewById(mActivity, rootView, R.id.repeating_container);
		mRepeatingFlightButton = (ToggleButton) LayoutUtils.findViewById(mActivity, rootView, R.id.RepeatingFlightToggle);
		mFindAlternateFlightsButton = (Button) LayoutUtils.findViewById(mActivity, rootView, R.id.FindAlternatesButton);

		mTerminalMapsButton = (Button) LayoutUtils.findViewById(mActivity, rootView, R.id.TerminalMapsButton);
		mFlightBoardButton = (Button) LayoutUtils.findViewById(mActivity, rootView, R.id.FlightBoardButton);
		mTravelDetailsButton = (Button) LayoutUtils.findViewById(mActivity, rootView, R.id.TravelDetailsButton);

		// Some people can't call (no phone), so hide the button if they don't have telephony
		if (!AndroidUtils.hasTelephonyFeature(activity)) {
			mCallAirlineButton.setVisibility(View.GONE);
		}

		mRepeatingFlightButton.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				// The guard skips work when the flight already matches, so loadFlight's setChecked
				// with the stored value never triggers a save. For unsaved flights the flag
				// changes in memory only.
				if (mFlight.mIsRepeating != isChecked) {
					mFlight.mIsRepeating = isChecked;
					if (mIsSavedFlight) {
						mApp.saveFlights();
					}
				}
			}
		});

		// Both listeners come from the caller. These buttons are made visible only for saved
		// flights, here or in markFlightAsSaved; otherwise their visibility is whatever the layout
		// sets.
		mFindAlternateFlightsButton.setOnClickListener(mFindAlternateFlightsClickedListener);

		mTravelDetailsButton.setOnClickListener(mFlightNotesClickedListener);
		
		if (mIsSavedFlight) {
			mFindAlternateFlightsButton.setVisibility(View.VISIBLE);
			mTravelDetailsButton.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Shows the saved-only buttons at once, but the repeating toggle container is updated only by
	 * the next loadFlight call.
	 */
	public void markFlightAsSaved() {
		mIsSavedFlight = true;
		mFindAlternateFlightsButton.setVisibility(View.VISIBLE);
		mTravelDetailsButton.setVisibility(View.VISIBLE);
	}

	/**
	 * Must run after construction to give the call, seat, terminal maps and FlightBoard buttons
	 * their click listeners. Calling it again with another flight rebinds them and replaces the
	 * mFlight used by the repeating toggle and the click handlers.
	 */
	public void loadFlight(Flight f) {
		final Resources res = mActivity.getResources();
		mFlight = f;

		// Without telephony the constructor already hid this button, so it is left unbound.
		if (AndroidUtils.hasTelephonyFeature(mActivity)) {
			final Airline airline = (Airline) f.getPrimaryFlightCode().getAirline();
			mCallAirlineButton.setText(mActivity.getString(R.string.call_airline_template, airline.mAirlineName));

			// When the airline has no phone number, the button is greyed and a click shows dialog
			// id 18 instead of dialing.
			boolean buttonEnabled = airline.mPhone != null;
			int color;
			Drawable icon;

			if (buttonEnabled) {
				color = android.R.color.black;
				icon = res.getDrawable(R.drawable.ic_action_call);
				mCallAirlineButton.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						Intent callAirlineIntent = new Intent(Intent.ACTION_VIEW);

						Uri.Builder builder = new Uri.Builder();
						builder.scheme("tel");
						String phone = airline.mPhone;
						// Keypad letters become digits before the tel URI is built; for example,
						// 1-800-FLY becomes 1-800-359.
						phone = PhoneNumberUtils.convertKeypadLettersToDigits(phone);
						builder.path(phone);

						// Workaround for dialing on Android 1.5
						if (DataUtils.isAndroid15()) {
							builder.authority("ignore");
							builder.appendQueryParameter("ignore", "ignore");
							builder.fragment("ignore");
						}

						callAirlineIntent.setData(builder.build());
						mActivity.startActivity(callAirlineIntent);
					}
				});
			}
			else {
				color = R.color.ft_grey;
				icon = res.getDrawable(R.drawable.ic_action_call_disabled);
				mCallAirlineButton.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						DialogCreatorHelper.getInstance(mActivity.getApplicationContext()).showDialog(mActivity,
								18);
					}
				});
			}

			mCallAirlineButton.setTextColor(res.getColor(color));
			mCallAirlineButton.setCompoundDrawablesWithIntrinsicBounds(icon, null, null, null);
		}

		// The seat button counts as available only when an aircraft is found for the flight.
		// Network state is checked at click time: an offline click shows dialog id 20, and a click
		// on the unavailable button shows dialog id 19.
		boolean buttonEnabled = FlightStatsDbUtils.getAircraft(f) != null;
		int color = (buttonEnabled) ? R.color.ft_etched_grey : R.color.ft_grey;
		Drawable icon = (buttonEnabled) ? res.getDrawable(R.drawable.ic_action_seats) : res
				.getDrawable(R.drawable.ic_action_seats_disabled);
		mSeatGuruButton.setTextColor(res.getColor(color));
		mSeatGuruButton.setCompoundDrawablesWithIntrinsicBounds(icon, null, null, null);

		if (buttonEnabled) {
			final Context context = mActivity;
			mSeatGuruButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (!NetUtils.isOnline(context)) {
						DialogCreatorHelper.getInstance(mActivity.getApplicationContext()).showDialog(mActivity,
								20);
					}
					else {
						// Reached only when online; what the seat map shows is left to the
						// caller's listener.
						mOnSeatGuruClickedListener.onSeatGuruClicked();
					}
				}
			});
		}
		else {
			mSeatGuruButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					DialogCreatorHelper.getInstance(mActivity.getApplicationContext()).showDialog(mActivity,
							19);
				}
			});
		}

		// Terminal Maps & FlightBoard buttons
		Airport originAirport = mFlight.mOrigin.getAirport();
		Airport arrivalAirport = mFlight.getArrivalWaypoint().getAirport();
		// Terminal maps look enabled if either end has maps, but the button is bound either way
		// and onTerminalMapsButtonClicked repeats the check.
		boolean shouldEnableTerminalMaps = (originAirport.hasAirportMaps() || arrivalAirport.hasAirportMaps());
		
		if (!shouldEnableTerminalMaps) {
			color = R.color.ft_grey;
			icon = res.getDrawable(R.drawable.ic_action_terminal_maps_disabled);
		} else {
			color = R.color.ft_etched_grey;
			icon = res.getDrawable(R.drawable.ic_action_terminal_maps);
		}
		mTerminalMapsButton.setTextColor(res.getColor(color));
		mTerminalMapsButton.setCompoundDrawablesWithIntrinsicBounds(icon, null, null, null);

		mTerminalMapsButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onTerminalMapsButtonClicked();
			}
		});

		// FlightBoard always looks enabled; onFlightBoardButtonClicked decides between the
		// chooser, the upgrade prompt and the upsell screen.
		color = R.color.ft_etched_grey;
		icon = res.getDrawable(R.drawable.ic_action_flightboard);
		mFlightBoardButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onFlightBoardButtonClicked();
			}
		});
		mFlightBoardButton.setTextColor(res.getColor(color));
		mFlightBoardButton.setCompoundDrawablesWithIntrinsicBounds(icon, null, null, null);


		// The repeating toggle is shown only for saved flights whose isTripItFlight is false. Its
		// checked state is loaded from the flight, so the listener's guard prevents a save.
		if(f.isTripItFlight() || !mIsSavedFlight){
			mRepeatingFlightContainer.setVisibility(View.GONE);
		}
		else{
			mRepeatingFlightContainer.setVisibility(View.VISIBLE);
			mRepeatingFlightButton.setChecked(f.mIsRepeating);
		}
	}
		
	/**
	 * The activity must be a FragmentActivity, or this cast throws.
	 */
	private FragmentManager getSupportFragmentManager() {
		return ((FragmentActivity) mActivity).getSupportFragmentManager();
	}

	private void onTerminalMapsButtonClicked() {
		// Terminal maps depend on TripIt.canUseTripIt; otherwise an upsell dialog appears. Each
		// airport code is passed only if that airport has maps, so an origin with maps and an
		// arrival without gives the chooser the origin code and null.
		if (TripIt.canUseTripIt(mActivity)) {
			Airport originAirport = mFlight.mOrigin.getAirport();
			Airport arrivalAirport = mFlight.getArrivalWaypoint().getAirport();
			if (!originAirport.hasAirportMaps() && !arrivalAirport.hasAirportMaps()) {
				SimpleDialogFragment f = SimpleDialogFragment.newInstance(R.string.sorry,
						R.string.Terminal_maps_unavailable_for_flight_MESSAGE);
				f.show(getSupportFragmentManager(), "SimpleDialogFragment");
			}
			else {
				ChooseAirportDialogFragment f = ChooseAirportDialogFragment
						.newInstance(
								mActivity.getString(R.string.Choose_Airport_Terminal_Maps_TITLE),
								originAirport.hasAirportMaps() ? originAirport.mAirportCode : null,
								arrivalAirport.hasAirportMaps() ? arrivalAirport.mAirportCode : null, MODE_TERMINAL_MAPS);
				f.show(getSupportFragmentManager(), "ChooseAirportDialogFragment");
			}
		}
		else {
			FTProUpsellDialogFragment f = FTProUpsellDialogFragment.newInstance(R.string.ft_pro_upgrade_short,
					R.string.ft_pro_upgrade);
			f.show(getSupportFragmentManager(), "FTProUpsellDialogFragment");
		}
	}

	private void onFlightBoardButtonClicked() {
		// Checked in order: if an app handles the airport intent, the chooser opens with both
		// airport codes. Otherwise, if FlightBoard is installed, an upgrade dialog appears. If
		// neither holds, the upsell activity starts.
		if (OpenAirportIntentUtils.isIntentHandlerAvailable(mActivity)) {
			ChooseAirportDialogFragment f = ChooseAirportDialogFragment.newInstance(
					mActivity.getString(R.string.Choose_Airport_FlightBoard_TITLE), mFlight.mOrigin.mAirportCode,
					mFlight.getArrivalWaypoint().mAirportCode, MODE_FLIGHTBOARD);
			f.show(getSupportFragmentManager(), "ChooseAirportDialogFragment");
		}
		else if (OpenAirportIntentUtils.isFlightBoardInstalled(mActivity)) {
			FlightBoardUpgradeDialogFragment dialog = new FlightBoardUpgradeDialogFragment();
			dialog.show(((FragmentActivity) mActivity).getSupportFragmentManager(), "FlightBoardUpgradeDialog");
		}
		else {
			mActivity.startActivity(new Intent(mActivity, FlightBoardUpsellActivity.class));
		}
	}
}
