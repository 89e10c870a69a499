/*
 * Shows one flight as three stacked panels (details, delay forecast, actions) inside one
 * container, with a notch under the selected tab button that slides to it. onCreateView inflates
 * the layout, wrapped by a HeaderWidget when AndroidUtils.isHoneycombTablet is true.
 * onActivityCreated rebuilds the Flight from the "CURRENT_FLIGHT" JSON argument, builds the
 * helpers and wires the tab buttons. onResume reloads data and registers two broadcast receivers,
 * which onPause unregisters. mFlightInfoHelper holds the shared flight and its saved flag, and
 * onFlightDataChanged pushes that flight to every panel helper. mSelectedTab decides which panel
 * makeSpecifiedViewVisible shows.
 */
package com.sollaza.flighttrack.app;

import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.annotation.TargetApi;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.DecelerateInterpolator;
import android.widget.ImageView;

import com.sollaza.android.Log;
import com.sollaza.android.util.AndroidUtils;
import com.sollaza.flightlib.data.Flight;
import com.sollaza.flightlib.data.Waypoint;
import com.sollaza.flighttrack.R;
import com.sollaza.flighttrack.helper.DialogCreatorHelper;
import com.sollaza.flighttrack.helper.FlightActionsHelper;
import com.sollaza.flighttrack.helper.FlightDelayHelper;
import com.sollaza.flighttrack.helper.FlightDetailsHelper;
import com.sollaza.flighttrack.helper.FlightInfoHelper;
import com.sollaza.flighttrack.helper.ShareUrlHelper;
import com.sollaza.flighttrack.utils.FragmentUtils;
import com.sollaza.flighttrack.utils.LayoutUtils;
import com.sollaza.flighttrack.utils.SVGCache;
import com.sollaza.flighttrack.widget.HeaderWidget;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The host activity must implement OnFTFragmentEventListener, and the arguments must hold
 * "CURRENT_FLIGHT". The helper fields stay null until onActivityCreated reaches setupInfoHelpers,
 * and onResume, onStop and the receivers dereference them.
 */
@TargetApi(Build.VERSION_CODES.HONEYCOMB)
public class FlightInfoFragment extends Fragment {
	private FlightTrackApp mApp;

	/**
	 * Holds "details", "delay" or "actions"; makeSpecifiedViewVisible matches exactly these
	 * strings. It is null until onActivityCreated defaults it, keeps its value on the instance
	 * when the view is rebuilt, and is saved under "SELECTED_TAB".
	 */
	private String mSelectedTab;

	private LayoutInflater mInflater;
	private FlightDetailsHelper mFlightDetailsHelper;
	private FlightDelayHelper mFlightDelayHelper;
	private FlightActionsHelper mFlightActionsHelper;
	/**
	 * Owns the current Flight and its saved flag; the three panel helpers get the flight from it
	 * on every data change.
	 */
	private FlightInfoHelper mFlightInfoHelper;

	private ViewGroup mInfoTabFragmentContainer;
	/**
	 * These three buttons form the segmented control; setupSegmentedControl assigns them and
	 * makeSpecifiedViewVisible reads their measured widths.
	 */
	protected ViewGroup mFlightDetailsButton;
	protected ViewGroup mFlightDelayForecastButton;
	protected ViewGroup mFlightActionsButton;
	/**
	 * Each panel is inflated into the same container, and makeSpecifiedViewVisible leaves exactly
	 * one of them VISIBLE.
	 */
	private View mFlightDetailsView;
	private View mFlightDelayView;
	private View mFlightActionsView;

	/**
	 * Cached background bitmap matching the container's last laid-out size, so the SVG is drawn
	 * again only when that size changes.
	 */
	private Bitmap mBackground = null;

	// For header items
	private HeaderWidget mHeaderWidget;

	// Used so we can respond to delete and save flight events
	private OnFTFragmentEventListener mOnFTFragmentEventListener;

	// This will resize the background of the info tab fragment container according to its devised size
	private View.OnLayoutChangeListener mLayoutChangeListener = new View.OnLayoutChangeListener() {
		public void onLayoutChange(View v, int left, int top, int right,
				int bottom, int oldLeft, int oldTop, int oldRight,
				int oldBottom) {
			// For example, a container laid out at 720x1000 and later at 1280x600 fails the size
			// check below, so the old bitmap is recycled and a 1280x600 one is drawn. A layout
			// pass at an unchanged size skips both blocks.
			int height = bottom - top;
			int width = right - left;

			// make a new background bitmap if the old one is invalid
			if (mBackground != null
					&& (mBackground.getHeight() != height || mBackground.getWidth() != width)) {
				// Recycling frees the old pixel memory before the replacement is allocated.
				mBackground.recycle();
				mBackground = null;
			}
			if (mBackground == null) {
				// ARGB_8888 uses four bytes per pixel, so a 720x1000 background takes 2,880,000
				// bytes.
				mBackground = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
				Canvas bgCanvas = new Canvas(mBackground);
				Drawable bg = SVGCache.getPortraitBackground(getResources());
				bg.setBounds(0, 0, width, height);
				bg.draw(bgCanvas);
				v.setBackgroundDrawable(new BitmapDrawable(getResources(), mBackground));
			}
		}
	};

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		mApp = (FlightTrackApp) getActivity().getApplication();
		mInflater = getActivity().getLayoutInflater();

		// Inject our flight detail items into the framelayout
		mInfoTabFragmentContainer = (ViewGroup) getView().findViewById(R.id.infoTabFragment);
		// The listener is added before the panels are inflated, so the container's first layout
		// already produces the background.
		mInfoTabFragmentContainer.addOnLayoutChangeListener(mLayoutChangeListener);
		// With attachToRoot true, each layout is appended to the container. Later children draw
		// over earlier ones, which is why the other panels are set INVISIBLE before one is shown.
		mInflater.inflate(R.layout.flight_details, mInfoTabFragmentContainer, true);
		mInflater.inflate(R.layout.flight_delay, mInfoTabFragmentContainer, true);
		mInflater.inflate(R.layout.flight_actions, mInfoTabFragmentContainer, true);

		// Grab the tab containers and set their layer type to HW Accelerate
		mFlightDetailsView = getView().findViewById(R.id.FlightDetailsView);
		mFlightDelayView = getView().findViewById(R.id.FlightDelayView);
		mFlightActionsView = getView().findViewById(R.id.FlightActionsView);
		// With a hardware layer, the visibility and translation animations below can composite
		// cached layers instead of redrawing every frame.
		mFlightDetailsView.setLayerType(View.LAYER_TYPE_HARDWARE, null);
		mFlightDelayView.setLayerType(View.LAYER_TYPE_HARDWARE, null);
		mFlightActionsView.setLayerType(View.LAYER_TYPE_HARDWARE, null);
		getView().setLayerType(View.LAYER_TYPE_HARDWARE, null);

		try {
			// The cast fails unless the activity implements the interface. The exception is logged
			// and rethrown, so the fragment never runs without a listener.
			mOnFTFragmentEventListener = (OnFTFragmentEventListener) getActivity();
		}
		catch (ClassCastException e) {
			Log.e(getActivity().getClass().toString()
					+ " must implement OnFTFragmentListener", e);
			throw (e);
		}

		// Args should absolutely be passed to here
		Bundle args = getArguments();

		// Figure out which hypothesis is right about the saved state of the
		// current flight we're viewing. Priority list is:
		//   1. Use last known state, if we have it
		//   2. Use saved instance state, if it exists
		//   3. Use arguments
		boolean useSavedState = (savedInstanceState != null);
		boolean isSavedFlight = false;
		// mFlightInfoHelper is non-null here only when onActivityCreated already ran on this same
		// instance, for example after its view was rebuilt. Its live flag then wins, so a flight
		// saved through the Save button stays saved even though the arguments still hold false.
		if (mFlightInfoHelper != null) {
			isSavedFlight = mFlightInfoHelper.isSavedFlight();
		}
		else if (useSavedState) {
			isSavedFlight = savedInstanceState.getBoolean("IS_SAVED_FLIGHT", false);
		}
		else {
			isSavedFlight = args.getBoolean("IS_SAVED_FLIGHT", false);
		}

		// Make flight
		Flight flight;
		try {
			// The flight itself always comes from the arguments, even when restoring; saved state
			// only supplies the saved flag.
			String extra = args.getString("CURRENT_FLIGHT");
			JSONObject jsonData = new JSONObject(extra);
			flight = new Flight(jsonData);

			// If the flight is a saved flight, get the refreshed data from Application
			if (isSavedFlight) {
				// The parsed flight is used as the lookup key. A null result keeps the parsed
				// copy.
				Flight appFlight = mApp.getFlight(flight);
				if (appFlight != null) {
					flight = appFlight;
				}
			}
		}
		catch (JSONException e) {
			Log.e("Could not recreate Flight from JSON.", e);
			// Returning here skips all later setup, so no helpers, tab buttons or header items are
			// created.
			return;
		}

		// setup my helper classes with the data they need
		setupInfoHelpers(isSavedFlight, flight);

		// set up the segmented control
		setupSegmentedControl();

		// Defaults the tab only when the instance has none yet; a saved SELECTED_TAB below
		// overrides either value.
		if (mSelectedTab == null) {
			mSelectedTab = "details";
		}

		// Restore the selected tab, if we have one saved
		if (savedInstanceState != null) {
			if (savedInstanceState.containsKey("SELECTED_TAB")) {
				mSelectedTab = savedInstanceState.getString("SELECTED_TAB");
			}
		}

		// Hack: Make the notch animate in AFTER we can guarantee the flight tabs container has been laid out
		final ViewGroup flightDetailTabsContainer = (ViewGroup) getView().findViewById(R.id.FlightDetailTabs);
		flightDetailTabsContainer.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
			@Override
			public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop,
					int oldRight, int oldBottom) {
				// makeSpecifiedViewVisible reads the button and notch widths, which are zero
				// before a real layout, so it waits for a non-empty rectangle. The listener then
				// removes itself, which makes this run once. Passing true for an unsaved flight
				// also slides in the save warning.
				if (left != 0 || top != 0 || right != 0 || bottom != 0) {
					makeSpecifiedViewVisible(!mFlightInfoHelper.isSavedFlight());
					flightDetailTabsContainer.removeOnLayoutChangeListener(this);
				}
			}
		});
		// Runs after setupInfoHelpers, so the new helper receives the state; a null bundle is
		// passed through as is.
		mFlightInfoHelper.onRestoreState(savedInstanceState);

		// Setup ActionBar items. This needs to be done since we just set our isSavedFlight status if it didn't exist before
		setupFragmentHeaderItems();

		// Report that an unsaved flight was opened
		if (!mFlightInfoHelper.isSavedFlight()) {
			// The event carries the helper's flight, which may be the refreshed copy taken from
			// the application.
			mOnFTFragmentEventListener.onFragmentEvent(OnFTFragmentEventListener.FTFragmentEvent.ON_UNSAVED_FLIGHT_OPENED,
					mFlightInfoHelper.getFlight());
		}

		// We need to show a "Save this flight" prompt on GoogleTV.
		if (AndroidUtils.isGoogleTv(getActivity()) && !mFlightInfoHelper.isSavedFlight()) {
			// This container is looked up in the activity's views, not this fragment's view.
			final View saveFlightContainer = getActivity().findViewById(R.id.SaveFlightContainer);
			saveFlightContainer.setVisibility(View.VISIBLE);
			View.OnClickListener saveFlightButtonListener = new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Order matters here. The warning slides away, the listener saves the flight,
					// both helper flags flip, and the header is rebuilt with share and delete
					// items. Focus then moves to the details button so D-pad navigation starts
					// from a visible view.
					removeSaveFlightWarning();

					mOnFTFragmentEventListener.onFragmentEvent(OnFTFragmentEventListener.FTFragmentEvent.SAVE_FLIGHT,
							mFlightInfoHelper.getFlight());
					markFlightAsSaved();
					setupFragmentHeaderItems();

					saveFlightContainer.setVisibility(View.GONE);
					mFlightDetailsButton.requestFocus();
				}
			};
			getActivity().findViewById(R.id.SaveFlightButton).setOnClickListener(saveFlightButtonListener);
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// attachToRoot is false because the fragment manager attaches the returned view itself.
		View content = inflater.inflate(R.layout.fragment_flight_info, container, false);

		if (AndroidUtils.isHoneycombTablet(getActivity())) {
			// On Honeycomb tablets the HeaderWidget wraps the content, and its root becomes the
			// fragment's view.
			mHeaderWidget = new HeaderWidget(getActivity(), container, content);
			content = mHeaderWidget.getRoot();
		}

		return content;
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		// Save info helper state
		if (mFlightInfoHelper != null) {
			mFlightInfoHelper.onSaveState(outState);
		}

		if (mSelectedTab != null) {
			outState.putString("SELECTED_TAB", mSelectedTab);
		}
	}

	@Override
	public void onPause() {
		super.onPause();

		try {
			// These calls pair with the registrations in onResume.
			getActivity().unregisterReceiver(mTickReceiver);
			getActivity().unregisterReceiver(mRefreshReceiver);
		}
		catch (IllegalArgumentException e) {
			// Receiver was unregistered when not registered
			Log.w("Tried to unregister reciever before it was even registered - how?", e);
		}
	}

	@Override
	public void onStop() {
		super.onStop();
		// The view flipper is stopped in onStop, while the receivers are released earlier in
		// onPause.
		mFlightInfoHelper.stopViewFlipper();
	}

	@Override
	public void onResume() {
		super.onResume();

		// Load flight data from state/fragment arguments and grab fresh data from disk
		mFlightInfoHelper.loadFlightFromAppIfSaved();

		// Propagate data through all data consumers
		onFlightDataChanged();

		// Reapplies the current tab without the save-warning animation.
		makeSpecifiedViewVisible();

		// Listen for flight refreshes so we can update
		getActivity().registerReceiver(mRefreshReceiver,
				new IntentFilter("com.sollaza.flighttrack.REFRESHED_FLIGHTS"));

		// Listen for time ticks so we can update
		getActivity().registerReceiver(mTickReceiver, new IntentFilter(Intent.ACTION_TIME_TICK));

		// The delay animation restarts only when the delay panel is the one shown.
		if (mFlightDelayView.getVisibility() == View.VISIBLE) {
			mFlightDelayHelper.startAnimation();
		}

		mFlightDetailsButton.requestFocus();
	}

	/**
	 * The action bar is cleared first, so calling this again after a save rebuilds it without
	 * duplicate items. A saved flight gets close, share and delete items; an unsaved one gets
	 * close plus a text Save item and shows the save warning.
	 */
	private void setupFragmentHeaderItems() {
		mHeaderWidget.clearActionBar();
		mHeaderWidget.addActionBarItem(R.drawable.ic_actionbar_close_btn,
				new CloseFragmentListener(getActivity()));

		if (mFlightInfoHelper.isSavedFlight()) {
			mHeaderWidget.addActionBarItem(R.drawable.ic_actionbar_share_btn, new View.OnClickListener() {
				public void onClick(View v) {
					((ShareUrlHelper.ShareFlightListener) getActivity()).onShareSingleFlight(mFlightInfoHelper.getFlight());
				}
			});
			mHeaderWidget.addActionBarItem(R.drawable.ic_actionbar_delete_btn, new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Bundle args = new Bundle();
					// The dialog receives the flight as JSON under the same key this fragment
					// reads from its arguments.
					args.putString("CURRENT_FLIGHT", mFlightInfoHelper.getFlight()
							.toJson().toString());
					DialogCreatorHelper.getInstance(getActivity().getApplicationContext())
							.showDialog(getActivity(), 22,
									args);
				}
			});
		}
		else {
			mHeaderWidget.addActionBarItem(getActivity().getString(R.string.save), new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Same sequence as the save button in onActivityCreated, without hiding that
					// container.
					removeSaveFlightWarning();

					mOnFTFragmentEventListener.onFragmentEvent(OnFTFragmentEventListener.FTFragmentEvent.SAVE_FLIGHT,
							mFlightInfoHelper.getFlight());
					markFlightAsSaved();
					setupFragmentHeaderItems();
				}
			});
			LayoutUtils.findViewById(getActivity(), getView(), R.id.SaveFlightWarningContainer).setVisibility(
					View.VISIBLE);
		}
	}

	private void markFlightAsSaved() {
		// Both helpers keep their own saved flag, so both are updated.
		mFlightInfoHelper.markFlightAsSaved();
		mFlightActionsHelper.markFlightAsSaved();

		// Go "home"
		mOnFTFragmentEventListener.onFragmentEvent(OnFTFragmentEventListener.FTFragmentEvent.NAVIGATE_HOME_ON_FRAGMENT_CLOSE,
				null);
	}

	private void setupSegmentedControl() {
		mFlightDetailsButton = (ViewGroup) getView().findViewById(R.id.FlightDetailsButton);
		// The touch listener returns true for every MotionEvent, so it consumes touches and the
		// tab switches on the first event rather than on release. The click listener handles key
		// and D-pad activation, which does not pass through onTouch.
		mFlightDetailsButton.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				mSelectedTab = "details";
				makeSpecifiedViewVisible();
				return true;
			}
		});
		mFlightDetailsButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				mSelectedTab = "details";
				makeSpecifiedViewVisible();
			}
		});

		mFlightDelayForecastButton = (ViewGroup) getView().findViewById(R.id.FlightDelayButton);
		mFlightDelayForecastButton.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				mSelectedTab = "delay";
				makeSpecifiedViewVisible();
				// The touch listener also runs on move and up events, so one tap on this tab can
				// call startAnimation several times.
				mFlightDelayHelper.startAnimation();
				return true;
			}
		});
		mFlightDelayForecastButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				mSelectedTab = "delay";
				makeSpecifiedViewVisible();
				mFlightDelayHelper.startAnimation();
			}
		});

		mFlightActionsButton = (ViewGroup) getView().findViewById(R.id.FlightActionsButton);
		mFlightActionsButton.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				mSelectedTab = "actions";
				makeSpecifiedViewVisible();
				return true;
			}
		});
		mFlightActionsButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				mSelectedTab = "actions";
				makeSpecifiedViewVisible();
			}
		});
	}

	// ///////////////////////////////////////////////////////////////////////////////////////////////////
	// Helpers

	private void setupInfoHelpers(boolean isSavedFlight, Flight flight) {
		//Set up the flight details listener
		FlightDetailsHelper.OnAirportDetailsClickedListener airportListener = new FlightDetailsHelper.OnAirportDetailsClickedListener() {
			// Opens the airport fragment with the waypoint's code, then reports the click with the
			// waypoint's airport object.
			@Override
			public void onAirportClickedListener(Waypoint wp) {
				String airportCode = wp.mAirportCode;
				Bundle args = new Bundle();
				args.putString("AIRPORT_CODE", airportCode);
				navigateToFragment(args, new AirportInfoFragment());
				mOnFTFragmentEventListener.onFragmentEvent(OnFTFragmentEventListener.FTFragmentEvent.ON_AIRPORT_CLICKED_IN_LIST,
						wp.getAirport());
			}
		};

		// Create the find alternate flights listener
		View.OnClickListener findAlternatesFlightsClickedListener = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Kick off the search for alternate flights
				Bundle args = new Bundle();
				// mFlightInfoHelper is read when the click happens, so the search uses the latest
				// flight and not the one passed to setupInfoHelpers.
				args.putParcelable("DATA",
						mFlightInfoHelper.getFlight().getAlternateData());
				args.putBoolean("IS_SEARCHING_ALTERNATE_FLIGHTS", true);
				FlightSearchLoadingDialogFragment frag = new FlightSearchLoadingDialogFragment();
				frag.setArguments(args);
				frag.show(getFragmentManager(), FlightSearchLoadingDialogFragment.class.toString());
			}
		};

		// Create the flight notes listener
		View.OnClickListener flightNotesClickedListener = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				TravelDetailsFragment travelDetailsFragment = TravelDetailsFragment.newInstance(mFlightInfoHelper.getFlight());
				// This fragment is passed as the one to hide on every device, unlike
				// navigateToFragment.
				FragmentUtils.addFragment(getFragmentManager(), travelDetailsFragment, FlightInfoFragment.this);
			}
		};

		// Create the SeatGuru listener
		FlightActionsHelper.OnSeatGuruButtonClickedListener onSeatGuruButtonClickedListener = new FlightActionsHelper.OnSeatGuruButtonClickedListener() {
			@Override
			public void onSeatGuruClicked() {
				Bundle args = new Bundle();
				// Uses the same "CURRENT_FLIGHT" and "IS_SAVED_FLIGHT" keys this fragment reads in
				// onActivityCreated.
				args.putString("CURRENT_FLIGHT",
						mFlightInfoHelper.getFlight().toJson().toString());
				args.putBoolean("IS_SAVED_FLIGHT", mFlightInfoHelper.isSavedFlight());
				navigateToFragment(args, new SeatGuruFragment());
			}
		};

		// Instantiate the helper classes
		mFlightInfoHelper = new FlightInfoHelper(getActivity(), getView(), isSavedFlight, flight, null, null);
		mFlightDetailsHelper = new FlightDetailsHelper(getActivity(), mFlightDetailsView, airportListener);
		mFlightDelayHelper = new FlightDelayHelper(getActivity(), mFlightDelayView);
		// The actions helper starts with the initial flight and flag; later changes reach it
		// through loadFlight and markFlightAsSaved.
		mFlightActionsHelper = new FlightActionsHelper(getActivity(), mFlightActionsView, flight, isSavedFlight,
				findAlternatesFlightsClickedListener, flightNotesClickedListener, onSeatGuruButtonClickedListener);
	}

	public FlightInfoHelper getFlightInfoHelper() {
		return mFlightInfoHelper;
	}

	///////////////////////////////////////////////////////////////////////////
	// Data Management

	private BroadcastReceiver mRefreshReceiver = new BroadcastReceiver() {
		// Reloads the flight first so every helper then receives the refreshed copy.
		public void onReceive(Context context, Intent intent) {
			// Reload the refreshed flight data
			mFlightInfoHelper.loadFlightFromAppIfSaved();

			onFlightDataChanged();
		}
	};

	private BroadcastReceiver mTickReceiver = new BroadcastReceiver() {
		// ACTION_TIME_TICK arrives once a minute. It runs only loadData, which refreshes the info
		// helper and title, not the three panel helpers.
		public void onReceive(Context context, Intent intent) {
			// Update time-sensitive portions of the UI
			loadData();
		}
	};

	/**
	 * Pushes the helper's current flight to every consumer. If hasSufficientData fails, it shows a
	 * dialog (unless the activity is finishing) and pops the back stack instead of loading
	 * anything.
	 */
	protected void onFlightDataChanged() {
		Flight flight = mFlightInfoHelper.getFlight();

		// If we have insufficient data, we need to exit this fragment
		if (!flight.hasSufficientData()) {
			Log.w("FlightInfoFragment attempted to resume with flight which has insufficient data");

			// Show the dialog before popping the fragment
			if (!getActivity().isFinishing()) {
				DialogCreatorHelper.getInstance(getActivity()).showDialog(getActivity(), 12);
			}
			getFragmentManager().popBackStack();
		}
		else {
			// If we're a saved flight, let's mark it as read
			if (mFlightInfoHelper.isSavedFlight() && flight != null) {
				// Only saved flights are marked as read.
				mFlightInfoHelper.markFlightAsRead();
			}

			loadData();

			mFlightDetailsHelper.loadData(flight);
			mFlightDelayHelper.configureViews(flight);
			mFlightActionsHelper.loadFlight(flight);
		}
	}

	/**
	 * This is the lighter refresh shared by onFlightDataChanged and the time-tick receiver.
	 */
	private void loadData() {
		// Set up the info helper
		mFlightInfoHelper.loadData();

		// Set the title widget on the action bar
		mHeaderWidget.setHeaderTitle(mFlightInfoHelper.getFlight().getLabel(getActivity()));
	}

	///////////////////////////////////////////////////////////////////////////////////////////////////
	// Make the specified view visible based off the selected tab

	private void makeSpecifiedViewVisible(boolean animateUnsavedFlightTip) {
		mFlightDetailsView.setVisibility(View.INVISIBLE);
		mFlightDelayView.setVisibility(View.INVISIBLE);
		mFlightActionsView.setVisibility(View.INVISIBLE);

		float positionToAnimateTo = 0;
		View viewToMakeVisible = null;

		if (mSelectedTab.equals("details")) {
			positionToAnimateTo = (float) (mFlightDetailsButton.getMeasuredWidth() / 2.0);
			viewToMakeVisible = mFlightDetailsView;

			// Disabling the selected button blocks its own touch and click listeners, so it cannot
			// switch again, while setPressed keeps it drawn as selected.
			mFlightDetailsButton.setEnabled(false);
			mFlightDelayForecastButton.setEnabled(true);
			mFlightActionsButton.setEnabled(true);

			mFlightDetailsButton.setPressed(true);
			mFlightDelayForecastButton.setPressed(false);
			mFlightActionsButton.setPressed(false);

			// Makes D-pad down from any tab button go to the panel now shown.
			mFlightDetailsButton.setNextFocusDownId(mFlightDetailsView.getId());
			mFlightDelayForecastButton.setNextFocusDownId(mFlightDetailsView.getId());
			mFlightActionsButton.setNextFocusDownId(mFlightDetailsView.getId());

		}
		else if (mSelectedTab.equals("delay")) {
			positionToAnimateTo = (float) (mFlightDetailsButton.getMeasuredWidth() + mFlightDelayForecastButton.getMeasuredWidth() / 2.0);
			viewToMakeVisible = mFlightDelayView;

			mFlightDelayForecastButton.setEnabled(false);
			mFlightDetailsButton.setEnabled(true);
			mFlightActionsButton.setEnabled(true);

			mFlightDelayForecastButton.setPressed(true);
			mFlightDetailsButton.setPressed(false);
			mFlightActionsButton.setPressed(false);

			mFlightDetailsButton.setNextFocusDownId(mFlightDelayView.getId());
			mFlightDelayForecastButton.setNextFocusDownId(mFlightDelayView.getId());
			mFlightActionsButton.setNextFocusDownId(mFlightDelayView.getId());

		}
		else if (mSelectedTab.equals("actions")) {
			positionToAnimateTo = (float) (mFlightDetailsButton.getMeasuredWidth()
					+ mFlightDelayForecastButton.getMeasuredWidth() + mFlightActionsButton.getMeasuredWidth() / 2.0);
			viewToMakeVisible = mFlightActionsView;

			mFlightActionsButton.setEnabled(false);
			mFlightDetailsButton.setEnabled(true);
			mFlightDelayForecastButton.setEnabled(true);

			mFlightActionsButton.setPressed(true);
			mFlightDetailsButton.setPressed(false);
			mFlightDelayForecastButton.setPressed(false);

			mFlightDetailsButton.setNextFocusDownId(mFlightActionsView.getId());
			mFlightDelayForecastButton.setNextFocusDownId(mFlightActionsView.getId());
			mFlightActionsButton.setNextFocusDownId(mFlightActionsView.getId());
		}

		ImageView notch = (ImageView) getView().findViewById(R.id.TabNotch);
		// Animating from the current translationX lets the notch move from wherever it is now,
		// including a partly finished slide.
		float notchPos = notch.getTranslationX();
		positionToAnimateTo -= notch.getWidth() / 2.0F;

		viewToMakeVisible.setVisibility(View.VISIBLE);
		final ObjectAnimator notchAnimator = ObjectAnimator.ofFloat(notch, "translationX", notchPos, positionToAnimateTo);

		// The save warning is hidden until it lays out. Its measured height then moves the
		// warning, the tab container and the notch together over 350 ms, and the listener removes
		// itself so this happens once.
		if (animateUnsavedFlightTip) {
			final View warningContainer = LayoutUtils.findViewById(getActivity(), getView(), R.id.SaveFlightWarningContainer);
			final View tabView = LayoutUtils.findViewById(getActivity(), getView(), R.id.infoTabFragment);
			warningContainer.setVisibility(View.INVISIBLE);

			warningContainer.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
				@Override
				public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop,
						int oldRight, int oldBottom) {
					warningContainer.setVisibility(View.VISIBLE);
					ObjectAnimator tabAnimator = ObjectAnimator
							.ofFloat(tabView, "translationY", warningContainer.getMeasuredHeight());
					ObjectAnimator animator = ObjectAnimator.ofFloat(warningContainer, "translationY",
							warningContainer.getMeasuredHeight());
					AnimatorSet animatorSet = new AnimatorSet();
					animatorSet.playTogether(animator, tabAnimator, notchAnimator);
					animatorSet.setDuration(350);
					animatorSet.setInterpolator(new DecelerateInterpolator());
					animatorSet.start();

					warningContainer.removeOnLayoutChangeListener(this);
				}
			});
		}
		else {
			notchAnimator.setInterpolator(new DecelerateInterpolator());
			notchAnimator.setDuration(350);
			notchAnimator.start();
		}
	}

	private void makeSpecifiedViewVisible() {
		makeSpecifiedViewVisible(false);
	}

	///////////////////////////////////////////////////////////////////////////
	// Navigation

	// Navigate to the specified fragment and add to backstack
	private void navigateToFragment(Bundle args, Fragment fragment) {
		// With null args, the fragment keeps whatever arguments it already has.
		if (args != null) {
			fragment.setArguments(args);
		}

		Fragment fragmentToHide = null;
		// This fragment is named for hiding only when AndroidUtils.isGoogleTv is true and the
		// target is another fragment; otherwise null is passed.
		if (AndroidUtils.isGoogleTv(getActivity()) && fragment != this) {
			fragmentToHide = this;
		}
		FragmentUtils.addFragment(getFragmentManager(), fragment, fragmentToHide);
	}

	private void removeSaveFlightWarning() {
		final View warningContainer = LayoutUtils.findViewById(getActivity(), getView(), R.id.SaveFlightWarningContainer);
		final View tabView = LayoutUtils.findViewById(getActivity(), getView(), R.id.infoTabFragment);
		// With a single value, ObjectAnimator animates from the current translation to 0. This
		// reverses the slide-in from makeSpecifiedViewVisible over 500 ms.
		ObjectAnimator tabAnimator = ObjectAnimator.ofFloat(tabView, "translationY", 0);
		ObjectAnimator animator = ObjectAnimator.ofFloat(warningContainer, "translationY", 0);
		AnimatorSet animatorSet = new AnimatorSet();
		animatorSet.playTogether(tabAnimator, animator);
		animatorSet.setDuration(500);
		animatorSet.setInterpolator(new DecelerateInterpolator());
		animatorSet.start();
	}
}
