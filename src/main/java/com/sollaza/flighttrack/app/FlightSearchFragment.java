/*
 * Shows a full-screen flight search dialog, hands the chosen search to
 * FlightSearchLoadingDialogFragment as a Uri under "DATA", and then dismisses itself.
 * onActivityCreated sets up the tabs and creates the FlightSearchHelper, which holds the form
 * state, so the later callbacks for saving state, destroying and picking panel items depend on it
 * already existing. onCreateView reads the shake preference, lines up the clear-airline button
 * once two views have been laid out, and wires the random-flight tip. Shake detection runs between
 * onResume and onPause unless the preference turns it off. A shake or a tap on the tip runs
 * randomFlight, which starts the same loading fragment with a fixed random-search Uri.
 */
package com.sollaza.flighttrack.app;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.hardware.SensorManager;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.DialogFragment;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TabHost;
import android.widget.TextView;

import com.sollaza.android.util.AndroidUtils;
import com.sollaza.android.util.Ui;
import com.sollaza.flighttrack.R;
import com.sollaza.flighttrack.helper.FlightSearchHelper;
import com.sollaza.flighttrack.helper.SearchPanelHelper;
import com.squareup.seismic.ShakeDetector;

public class FlightSearchFragment extends DialogFragment
		implements ShakeDetector.Listener, SearchPanelHelper.OnPanelItemPickedListener {

	/**
	 * Created in onActivityCreated from the tab host and saved state; it receives every picked or
	 * updated panel value and the back-key handling.
	 */
	private FlightSearchHelper mFlightSearchHelper;

	/**
	 * Read from default shared preferences in onCreateView; when true, no detector is started and
	 * the tip asks for a tap instead of a shake.
	 */
	private boolean mDisableShake = false;

	/**
	 * Set by each view's layout listener; the padding is adjusted only once both flags are true,
	 * whichever view lays out first.
	 */
	private boolean mAirlineByRouteLayoutComplete = false;

	private boolean mClearAirlineLayoutComplete = false;

	/**
	 * Created lazily on the first startAccelerometer and reused on each later resume.
	 */
	private ShakeDetector mShakeDetector = null;

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		TabHost tabHost = (TabHost) getView().findViewById(android.R.id.tabhost);
		// A TabHost looked up by id must have setup() called before tabs are added, so this comes
		// before the helper receives it.
		tabHost.setup();

		FlightSearchHelper.OnFlightSearchClickListener flightSearchClickListener = new FlightSearchHelper.OnFlightSearchClickListener() {

			public void onFlightSearchClick(Uri data) {
				// Wraps the helper's search Uri under "DATA", which the loading fragment reads in
				// its onActivityCreated, shows that fragment and then closes this dialog.
				FlightSearchLoadingDialogFragment flightSearchLoadingFragment
					= new FlightSearchLoadingDialogFragment();
				Bundle args = new Bundle();
				args.putParcelable("DATA", data);
				flightSearchLoadingFragment.setArguments(args);
				flightSearchLoadingFragment.show(FlightSearchFragment.this.getFragmentManager(),
						flightSearchLoadingFragment.getClass().toString());
				dismiss();
			}
		};
		// savedInstanceState is passed so the helper can restore what saveState stored, and
		// updateFields then refreshes the views from that state.
		mFlightSearchHelper = new FlightSearchHelper (getActivity(), getView(), tabHost,
				savedInstanceState, flightSearchClickListener);
		mFlightSearchHelper.updateFields();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View dialog = inflater.inflate(R.layout.dialog_flight_search, container, false);

		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
		// Read before the tip text is chosen below, because that text depends on it.
		mDisableShake = prefs.getBoolean(getString(R.string.disable_shake_detection_key), false);

		// Monitor these two things... if both get laid out we can adjust
		// the padding for one of them. Bit of a hack.
		final View airlineByRoute = Ui.findView(dialog, R.id.airline_by_route_edit_text);
		final View clearAirline = Ui.findView(dialog, R.id.clear_airline_by_route_button);

		airlineByRoute.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
			@SuppressWarnings("deprecation")
			public void onGlobalLayout() {
				// Layout callbacks can fire before the view has been measured; the listener waits
				// for a nonzero height and then removes itself, so the flag is set once.
				if (airlineByRoute.getHeight() > 0) {
					airlineByRoute.getViewTreeObserver().removeGlobalOnLayoutListener(this);

					mAirlineByRouteLayoutComplete = true;
					adjustClearAirlinePadding(airlineByRoute, clearAirline);
				}
			}
		});

		clearAirline.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
			@SuppressWarnings("deprecation")
			public void onGlobalLayout() {
				if (clearAirline.getHeight() > 0) {
					clearAirline.getViewTreeObserver().removeGlobalOnLayoutListener(this);

					mClearAirlineLayoutComplete = true;
					adjustClearAirlinePadding(airlineByRoute, clearAirline);
				}
			}
		});

		// When AndroidUtils.isGoogleTv is true the tip is hidden; otherwise both the image and the
		// text start a random flight.
		if (AndroidUtils.isGoogleTv(getActivity())) {
			View tip = dialog.findViewById(R.id.random_tip_container);
			tip.setVisibility(View.GONE);
		} else {
			// Random flights
			View.OnClickListener randomClick = new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					randomFlight();
				}
			};
			dialog.findViewById(R.id.random_tip_image).setOnClickListener(randomClick);
			TextView randomTip = Ui.findView(dialog, R.id.random_tip_text);
			randomTip.setOnClickListener(randomClick);
			randomTip.setText(mDisableShake ? R.string.Tap_for_random_flight : R.string.random_shake);
		}

		return dialog;
	}

	protected void adjustClearAirlinePadding(View airlineByRoute, View clearAirline) {
		// Centres the button vertically against the edit text: a 48px edit text and a 32px button
		// give a top margin of (48-32)/2 = 8, and integer division turns 17 into 8. A taller
		// button gives a negative margin.
		if (mAirlineByRouteLayoutComplete && mClearAirlineLayoutComplete) {
			ViewGroup.MarginLayoutParams lp = (ViewGroup.MarginLayoutParams) clearAirline.getLayoutParams();
			lp.topMargin = (airlineByRoute.getHeight() - clearAirline.getHeight()) / 2;
			clearAirline.requestLayout();
		}
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		// Uses a full-screen theme with no title and a transparent window background, and sizes
		// the window to full width and content height.
		Dialog dialog = new Dialog(getActivity(), R.style.Theme_Light_Fullscreen_Preferences);
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.setContentView(R.layout.dialog_flight_search);
		if (AndroidUtils.isGoogleTv(getActivity())) {
			View tip = dialog.findViewById(R.id.random_tip_container);
			tip.setVisibility(View.GONE);
		}

		ColorDrawable drawable = new ColorDrawable(Color.TRANSPARENT);
		dialog.getWindow().setBackgroundDrawable(drawable);
		dialog.getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT);

		return dialog;
	}

	@Override
	public void onResume() {
		super.onResume();

		if (AndroidUtils.isGoogleTv(getActivity())) {
			// In this mode the dialog can't be cancelled directly; back and escape on key down
			// first go to the helper's onBackPressed, and the dialog is cancelled only when that
			// returns false. Both key-down events are consumed, while other keys and key-up events
			// return false.
			setCancelable(false);

			getDialog().setOnKeyListener(new DialogInterface.OnKeyListener() {
				public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
					boolean returnVal = false;

					switch (keyCode) {
					case KeyEvent.KEYCODE_BACK:
					case KeyEvent.KEYCODE_ESCAPE:
						if (event.getAction() == KeyEvent.ACTION_DOWN) {
							if (!mFlightSearchHelper.onBackPressed()) {
								getDialog().cancel();
							}
							returnVal = true;
						}
						break;
					}

					return returnVal;
				}
			});
		}

		// Runs on every resume so that detection restarts after onPause stopped it.
		startAccelerometer();
	}

	@Override
	public void onPause() {
		// Stopped before super.onPause so that the sensor is not listened to while the fragment is
		// paused.
		stopAccelerometer();
		super.onPause();
	}

	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		super.onSaveInstanceState(savedInstanceState);

		// Writes the helper's state into the same bundle that onActivityCreated later passes back
		// to the helper's constructor.
		mFlightSearchHelper.saveState(savedInstanceState);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();

		mFlightSearchHelper.onDestroy();
	}

	// Shake detection
	private void startAccelerometer() {
		// Does nothing when shake is disabled, which also leaves mShakeDetector null so that
		// stopAccelerometer has nothing to stop.
		if (!mDisableShake) {
			if (mShakeDetector == null) {
				mShakeDetector = new ShakeDetector(this);
			}

			SensorManager sensorManager = (SensorManager) getActivity().getSystemService(Context.SENSOR_SERVICE);
			mShakeDetector.start(sensorManager);
		}
	}

	private void stopAccelerometer() {
		if (mShakeDetector != null) {
			mShakeDetector.stop();
		}
	}

	public void hearShake() {
		// Stops detection first so that further shakes while the dialog closes don't start more
		// random searches.
		stopAccelerometer();
		randomFlight();
	}

	public void dismissAndEnableEasterEgg(boolean successfulItemPicked) {
		// Dismisses the dialog, then passes the flag on only when the host is
		// HoneycombFlightMapActivity; other hosts get just the dismiss.
		dismiss();

		Activity parent = getActivity();
		if (parent instanceof HoneycombFlightMapActivity) {
			((HoneycombFlightMapActivity) parent).setAlternateDelayIcons(successfulItemPicked);
		}
	}

	@Override
	public void onPanelItemPicked(SearchPanelHelper.SearchPanelId panelId, Object data) {
		// Sends each picked value to the helper method for its panel; values from other panel ids
		// are ignored.
		switch (panelId) {
		case DEPARTURE_AIRPORT_PICKER:
			mFlightSearchHelper.onDepartureAirportPicked(data);
			break;
		case ARRIVAL_AIRPORT_PICKER:
			mFlightSearchHelper.onArrivalAirportPicked(data);
			break;
		case AIRLINE_SEARCH_BY_ROUTE_PICKER:
			mFlightSearchHelper.onAirlineByRoutePicked(data);
			break;
		case AIRLINE_SEARCH_BY_FLIGHT_PICKER:
			mFlightSearchHelper.onAirlineByFlightPicked(data);
			break;
		case DATE_PICKER:
			mFlightSearchHelper.onDatePicked(data);
			break;
		}
	}

	@Override
	public void onPanelItemUpdated(SearchPanelHelper.SearchPanelId panelId, Object data) {
		// Updates that arrive before the helper exists are dropped.
		if(mFlightSearchHelper != null) {
			switch (panelId) {
			case DEPARTURE_AIRPORT_PICKER:
				mFlightSearchHelper.onDepartureAirportUpdated(data);
				break;
			case ARRIVAL_AIRPORT_PICKER:
				mFlightSearchHelper.onArrivalAirportUpdated(data);
				break;
			case AIRLINE_SEARCH_BY_ROUTE_PICKER:
				mFlightSearchHelper.onAirlineByRouteUpdated(data);
				break;
			case AIRLINE_SEARCH_BY_FLIGHT_PICKER:
				mFlightSearchHelper.onAirlineByFlightUpdated(data);
				break;
			case DATE_PICKER:
				mFlightSearchHelper.onDateUpdated(data);
				break;
			}
		}
	}

	private void randomFlight() {
		// Build the random flight search uri
		Uri.Builder builder = new Uri.Builder();
		builder.scheme("flight");
		builder.authority("search");
		builder.path("random");
		builder.appendQueryParameter("ignore", "ignore");
		builder.fragment("ignore");

		FlightSearchLoadingDialogFragment flightSearchLoadingFragment
			= new FlightSearchLoadingDialogFragment();
		Bundle args = new Bundle();
		args.putParcelable("DATA", builder.build());
		args.putBoolean("IS_RANDOM_FLIGHT", true);
		flightSearchLoadingFragment.setArguments(args);
		Activity activity = getActivity();
		// The fragment may no longer be attached
		if (activity != null) {
			flightSearchLoadingFragment.show(getFragmentManager(),
					flightSearchLoadingFragment.getClass().toString());

			dismiss();
		}
	}
}
