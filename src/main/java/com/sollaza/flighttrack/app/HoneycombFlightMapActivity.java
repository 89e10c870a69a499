/*
 * Shows the user's flights on a map with weather, airport-delay and flight overlays, and keeps a
 * fragment container beside the map for lists, searches and info panels on tablets and Google TV.
 * onCreate builds the map and overlays, then routes the launching intent through
 * doStartupActivities or actOnSourceOfEntry. Fragments and overlay taps report back through
 * onFragmentEvent, which acts at once or posts a message to mHandler so the work runs after the
 * current event. onFlightDataChanged is the shared refresh point: it pushes the application's
 * flight list and any unsaved flight into the flight overlay, then updates the title and the
 * add-flight tip. Receivers are registered in onStart/onResume and removed in onStop/onPause, and
 * the unsaved flight, list state and navigate-home flag survive recreation through
 * onSaveInstanceState.
 */
package com.sollaza.flighttrack.app;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.annotation.TargetApi;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.TypedArray;
import android.graphics.Point;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Parcelable;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.MapController;
import com.google.android.maps.MapView;
import com.google.android.maps.Overlay;
import com.sollaza.android.BackgroundDownloader;
import com.sollaza.android.Log;
import com.sollaza.android.MapUtils;
import com.sollaza.android.hockey.HockeyAppUtil;
import com.sollaza.android.util.AndroidUtils;
import com.sollaza.android.util.TimeSince;
import com.sollaza.android.util.Ui;
import com.sollaza.flightlib.data.Airport;
import com.sollaza.flightlib.data.Flight;
import com.sollaza.flightlib.data.sources.FlightStatsDbUtils;
import com.sollaza.flightlib.utils.DataUtils;
import com.sollaza.flightlib.utils.FormatUtils;
import com.sollaza.flightlib.utils.MOFlightTrackSchemeUtils;
import com.sollaza.flightlib.utils.OpenAirportIntentUtils;
import com.sollaza.flightlib.utils.SocialUtils;
import com.sollaza.flighttrack.R;
import com.sollaza.flighttrack.billing.BillingService;
import com.sollaza.flighttrack.billing.BillingUtils;
import com.sollaza.flighttrack.billing.FTProPurchaseObserver;
import com.sollaza.flighttrack.billing.ResponseHandler;
import com.sollaza.flighttrack.data.MultiSelectData;
import com.sollaza.flighttrack.data.MultiSelectDataForFragment;
import com.sollaza.flighttrack.data.sources.TripIt;
import com.sollaza.flighttrack.helper.DialogCreatorHelper;
import com.sollaza.flighttrack.helper.FlightViewsHelper;
import com.sollaza.flighttrack.helper.HoneycombDialogCreatorHelperImpl;
import com.sollaza.flighttrack.helper.ShareUrlHelper;
import com.sollaza.flighttrack.maps.AirportDelayItemizedOverlay;
import com.sollaza.flighttrack.maps.FlightItemizedOverlay;
import com.sollaza.flighttrack.maps.WeatherOverlay;
import com.sollaza.flighttrack.nfc.FlightCreateNdefMessageComponentsCallback;
import com.sollaza.flighttrack.nfc.NfcCompat;
import com.sollaza.flighttrack.utils.AboutActivityIntentUtils;
import com.sollaza.flighttrack.utils.FragmentUtils;
import com.sollaza.flighttrack.utils.LayoutUtils;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The activity implements the listener interfaces of its fragments, dialogs, share helper and NFC
 * callback, so each of those components calls straight back into this class instead of talking to
 * the others.
 */
@TargetApi(Build.VERSION_CODES.HONEYCOMB)
public class HoneycombFlightMapActivity extends FTFragmentMapActivity implements OnFTFragmentEventListener,
		TravelDetailsFragment.TravelDetailsFragmentListener, MultiFlightActionListener,
		ChooseAirportDialogFragment.ChooseAirportDialogListener, FTProUpsellDialogFragment.FTProUpsellListener,
		ShareUrlHelper.ShareUrlListener, ShareUrlHelper.ShareFlightListener,
		ShareUrlProgressDialogFragment.ShareUrlProgressDialogListener,
		FlightCreateNdefMessageComponentsCallback.BeamFlightsProvider {
	/**
	 * Bundle key for mFlightListOpen; onSaveInstanceState writes it and onCreate reads it,
	 * defaulting to false.
	 */
	private final static String IS_FLIGHT_LIST_OPEN = "IS_FLIGHT_LIST_OPEN";

	/**
	 * Bundle key for the flight overlay's tapped item position; restoreState reads it with a
	 * default of -1 when it is absent.
	 */
	private static final String TAPPED_OVERLAY_ITEM_POSITION = "TAPPED_OVERLAY_ITEM_POSITION";

	/**
	 * Bundle key for mNavigateHomeOnFragmentClose, so a pending navigate-home survives recreation.
	 */
	private static final String TO_NAVIGATE_HOME_ON_FRAGMENT_CLOSE = "TO_NAVIGATE_HOME_ON_FRAGMENT_CLOSE";

	/**
	 * Key for the unsaved flight serialized as JSON, used both in the saved-state bundle and in
	 * the arguments of the save-flight confirmation dialog.
	 */
	private static final String UNSAVED_FLIGHT = "UNSAVED_FLIGHT";

	/**
	 * onActivityResult matches this code to tell the TripIt authorization result apart from
	 * results that go to the superclass.
	 */
	private static final int REQUEST_CODE_TRIPIT_AUTH = 1;

	// Dialog ids used with DialogCreatorHelper
	private static final int DIALOG_SYNCING_FLIGHTS = 2;
	private static final int DIALOG_SYNCING_FAILED = 4;
	private static final int DIALOG_TRIPIT_LOGIN = 6;
	private static final int DIALOG_TRIPIT_FAILED_LOGIN = 7;
	private static final int DIALOG_TRIPIT_REMOVE_CONFIRMATION = 8;
	/**
	 * This dialog takes an argument bundle built by showSaveFlightConfirmation rather than being
	 * shown by id alone.
	 */
	private static final int DIALOG_SAVE_FLIGHT_AND_DO_FRAGMENT_EVENT = 23;

	/**
	 * Passed to the HockeyApp update check in onCreate and the crash check in onResume, both of
	 * which run only on non-release builds.
	 */
	private static final String HOCKEY_APP_ID = "YOUR_HOCKEYAPP_APP_ID";

	/**
	 * Application object, cast from getApplicationContext; it owns the flight list, online state,
	 * last-update time and the set of overlays that receive data updates.
	 */
	private FlightTrackApp mApp;

	/**
	 * Use this to delete or email multiple flights at a time.
	 */
	private MultiSelectData mMultiSelectData;

	/**
	 * Our MapView, which we use as an overlay container.
	 */
	private MapView mMapView;

	/**
	 * Our FlightOverlay for adding/modifying flights.
	 */
	private FlightItemizedOverlay mFlightOverlay;

	// Overlay showing weather on the map
	private WeatherOverlay mWeatherOverlay;

	// Overlay showing airport delays on the map
	private AirportDelayItemizedOverlay mDelaysOverlay;

	// Whether the flight list is open or not
	private boolean mFlightListOpen;

	// Mechanism to determine if a flight needs to be navigated to.
	private boolean mWasFlightAdded = false;

	// The flight that was just added and should be navigated to.
	private Flight mFlightAdded = null;

	/**
	 * Flight being viewed but not yet saved; it is drawn next to the saved flights through
	 * setFlights(list, unsaved), cleared when saved or navigated away from, and persisted as JSON
	 * across recreation.
	 */
	private Flight mUnsavedFlight = null;

	// Mechanism to determine if unsaved flight was tapped upon.
	private boolean mUnSavedFlightTapped = false;

	/**
	 * When true, the next fragment close sends the fragment stack home; the
	 * NAVIGATE_HOME_ON_FRAGMENT_CLOSE event sets it and navigateHomeOnFragmentClose clears it
	 * after acting.
	 */
	private boolean mNavigateHomeOnFragmentClose;

	// Background drawable for the Add Flight button
	private Drawable mAddFlightBackground;

	// View that houses the "Tap here to add a flight" tip
	private View mAddTipBox;

	// The container for fragments that appear between the map and the edge of the screen
	private View mFragmentContainer;

	/**
	 * Use this to make downloads for shareable urls of flights.
	 */
	private ShareUrlHelper mShareUrlHelper;

	/**
	 * Refers to the activity from inside anonymous classes, where this would name the inner
	 * object.
	 */
	private final Context mContext = this;

	/**
	 * Registered with ResponseHandler in onCreate and given mHandler, so purchase results are
	 * handled on the main thread.
	 */
	private FTProPurchaseObserver mFTPurchaseObserver;

	/**
	 * Created and given this activity as context in onCreate; onDestroy unbinds it.
	 */
	private BillingService mBillingService;

	/**
	 * Message code handled by mHandler; it must differ from DISPLAY_UNSAVED_FLIGHT_ON_MAP and
	 * SAVE_FLIGHT because all three share one switch. The dialog ids live in a separate space, so
	 * their overlapping values do not matter.
	 */
	private static final int ON_FLIGHT_BALLOON_TAPPED = 3;

	/**
	 * Built during construction, before onCreate, and shared by the delays overlay and the flight
	 * overlay; its methods only read fields when a balloon is tapped, by which time onCreate has
	 * set them.
	 */
	private FlightItemizedOverlay.OnBalloonTappedListener mOnBalloonTappedListener = setupOnBalloonTappedListener();

	/**
	 * One key ties together startDownload, registerDownloadCallback and
	 * unregisterDownloadCallback, so a refresh started before a pause can hand its result to the
	 * callback re-registered in onResume.
	 */
	private static final String REFRESH_FLIGHTS_KEY = "com.sollaza.flighttrack.app.HoneycombFlightMapActivity:RefreshFlightsTask";

	/**
	 * Starts true so the first onFlightDataChanged with a non-empty list rebuilds the options menu
	 * once; it records whether the menu was last built for an empty flight list.
	 */
	private boolean mIsRefreshActionItemDisabled = true;

	/**
	 * Used to be notified of changes in flight data
	 */
	private BroadcastReceiver mRefreshReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// Registered in onResume for the refreshed-flights broadcast and removed in onPause,
			// so flight changes are only drawn while the activity is in the foreground.
			onFlightDataChanged();
		}
	};

	/**
	 * Fires when a map view button is switched in settings page.
	 */
	private BroadcastReceiver mMapViewSwitchedReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// Satellite mode is the inverse of the basic-map setting: a basic-map value of true
			// turns satellite off, and false turns it on.
			if (intent.hasExtra(getString(R.string.basic_map_view_key))) {
				mMapView
						.setSatellite(!intent.getBooleanExtra(getString(R.string.basic_map_view_key), false)
								? true : false);
			}

			// Only present extras are acted on, so one broadcast can change any subset of the
			// three settings.
			if (intent.hasExtra(getString(R.string.show_delay_overlay_key))) {
				boolean showOverlay = intent
						.getBooleanExtra(getString(R.string.show_delay_overlay_key), true);
				showAirportDelaysOverlay(showOverlay);
			}

			// Turning the holiday setting off reverts icons at once; turning it on does nothing
			// here.
			if (intent.hasExtra(getString(R.string.holiday_easter_egg_key))) {
				boolean showEasterEgg = intent.getBooleanExtra(getString(R.string.holiday_easter_egg_key), true);
				if (!showEasterEgg) {
					mFlightOverlay.revertAnyAlternatePlaneIcons();
				}
			}
		}
	};

	/**
	 * Fires when an overlay item is updated (new airport data)
	 */
	private BroadcastReceiver mMapOverlayUpdatedReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// Refresh map
			mMapView.invalidate();
		}
	};

	/**
	 * This is the callback that gets activated when we are finished refreshing flights in a background task
	 */
	private BackgroundDownloader.OnDownloadComplete<Boolean> mRefreshFlightsTaskCallback = new BackgroundDownloader.OnDownloadComplete<Boolean>() {
		// Runs when the refresh task finishes, or when the callback is re-registered in onResume
		// after the task has already completed.
		@Override
		public void onDownload(Boolean success) {
			// Remove the loading dialog
			DialogCreatorHelper.getInstance(getApplicationContext()).removeDialog(HoneycombFlightMapActivity.this,
					DIALOG_SYNCING_FLIGHTS,
					HoneycombDialogCreatorHelperImpl.LoadingDialogFragment.class.toString());
			// On success the screen is refreshed; on failure a sync-failed dialog is shown unless
			// the activity is finishing.
			onUpdatedFlights(success);
			setLastUpdatedTime();
		}
	};

	private static final int DISPLAY_UNSAVED_FLIGHT_ON_MAP = 1;

	private static final int SAVE_FLIGHT = 2;

	/**
	 * Runs flight actions that were posted as messages
	 */
	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case DISPLAY_UNSAVED_FLIGHT_ON_MAP:
				// msg.obj carries the Flight in all three cases; the sender must put a Flight
				// there.
				onUnsavedFlightClicked((Flight) msg.obj);
				break;
			case SAVE_FLIGHT:
				saveFlight((Flight) msg.obj, true);
				break;
			case ON_FLIGHT_BALLOON_TAPPED:
				openFlightDetailsFragment((Flight) msg.obj);
				break;
			default:
				break;
			}
		}
	};

	/**
	 * Fires every minute to update the times on the status bar
	 */
	private BroadcastReceiver mTimeTickReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// Both setters only touch views on Google TV; they are run through runOnUiThread
			// because they update text views.
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					setLastUpdatedTime();
					setLocalTime();
				}
			});
		}
	};

	/**
	 * Adds or removes the delays overlay and its data-update registration; each branch checks
	 * current membership, so repeated calls with the same value do nothing.
	 */
	private void showAirportDelaysOverlay(boolean showOverlay) {
		List<Overlay> overlays = mMapView.getOverlays();
		if (showOverlay) {
			if (!overlays.contains(mDelaysOverlay)) {
				// Keep the delays below the flights
				overlays.add(overlays.indexOf(mFlightOverlay), mDelaysOverlay);
				mApp.addOverlayToUpdate(mDelaysOverlay);
				mMapView.invalidate();
			}
		}
		else if (overlays.contains(mDelaysOverlay)) {
			overlays.remove(mDelaysOverlay);
			// Hiding the balloon keeps a balloon from a removed overlay from staying on screen.
			mDelaysOverlay.hideBalloon();
			mApp.removeOverlayToUpdate(mDelaysOverlay);
			mMapView.invalidate();
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mApp = (FlightTrackApp) getApplicationContext();
		mShareUrlHelper = new ShareUrlHelper(this, null, this);

		// Only the list-open flag is read here; the rest of the saved state is applied by
		// restoreState once the overlays exist.
		mFlightListOpen = savedInstanceState != null ? savedInstanceState.getBoolean(IS_FLIGHT_LIST_OPEN,
				false) : false;

		// Setup our in-app billing infrastructure
		mFTPurchaseObserver = new FTProPurchaseObserver(this, mHandler);
		mBillingService = new BillingService();
		mBillingService.setContext(this);
		ResponseHandler.register(mFTPurchaseObserver);

		// On the first launch, when the launch count is still zero, previous purchases are
		// restored from the billing service.
		if (mApp.getNumberOfLaunches() == 0) {
			Log.d("Restoring previous FT Pro transaction");
			mBillingService.restoreTransactions();
		}

		// Calling finish() inside onCreate leads straight to onDestroy, which only uses
		// mBillingService and mShareUrlHelper, both already created above.
		if (!mApp.isAppInitialized()) {
			//Memory low, cannot initialize Flight Track, let's exit gracefully
			Toast.makeText(this, R.string.not_enough_space, Toast.LENGTH_LONG).show();
			finish();
		}
		else {
			// requestFeature must come before setContentView; the platform rejects it once content
			// has been set.
			getWindow().requestFeature(Window.FEATURE_ACTION_BAR_OVERLAY);

			if (AndroidUtils.isGoogleTv(this)) {
				setContentView(R.layout.flight_map_googletv);
			}
			else {
				setContentView(R.layout.flight_map_tablet);
			}

			// Set the action bar background drawable
			getActionBar().setBackgroundDrawable(getResources().getDrawable(R.color.black_translucent));

			// Set the Flight Track PRO icon depending on Pro version or not.
			setProIconVisibility();

			mFragmentContainer = findViewById(R.id.fragment_container);
			// These layout params are changed in place below; the new top margin applies at the
			// next layout pass.
			final RelativeLayout.LayoutParams currentLayoutParams = (RelativeLayout.LayoutParams) mFragmentContainer
					.getLayoutParams();

			// Dynamically position the Add Flight Tip box at the bottom of the actionbar
			mAddTipBox = findViewById(R.id.add_tip_frame);
			// The tip box may be missing from the inflated layout; removeAddFlightFocus and
			// focusOnAddFlightButton check it for null.
			if (mAddTipBox != null) {
				mAddTipBox.setBackgroundResource(R.drawable.add_tip_animating_bg);
				float density = getResources().getDisplayMetrics().density;
				// Worked example: at density 2.0 with a 96 px action bar, topMargin becomes 30 +
				// 96 = 126 px and the tip box is shifted down 10 + 96 = 106 px, so both sit just
				// below the overlaid action bar.
				int extraTopPadding = (int) (15 * density);
				int extraTopTranslation = (int) (5 * density);
				TypedArray actionBarSize = obtainStyledAttributes(new int[] { android.R.attr.actionBarSize });
				// If the theme lacks actionBarSize the default 0 is used, and only the extra
				// padding remains.
				int actionBarHeight = actionBarSize.getDimensionPixelSize(0, 0);
				// The TypedArray is recycled right after the single value is read.
				actionBarSize.recycle();
				currentLayoutParams.topMargin = extraTopPadding + actionBarHeight;
				mAddTipBox.setTranslationY(extraTopTranslation + actionBarHeight);
			}

			// Create and configure the map
			mMapView = MapUtils.createMapView(this);

			mMapView.setBuiltInZoomControls(true);
			mMapView.setReticleDrawMode(MapView.ReticleDrawMode.DRAW_RETICLE_NEVER);
			mMapView.setLayerType(View.LAYER_TYPE_HARDWARE, null);
			mMapView.setBackgroundColor(getResources().getColor(android.R.color.black));
			mMapView.setClickable(true);

			// Add MapView to the root view container
			ViewGroup container = (ViewGroup) Ui.findView(this, R.id.map_container);
			// Any placeholder children in map_container are cleared so the new MapView is its only
			// child.
			container.removeAllViews();
			container.addView(mMapView);

			// Add map overlays and show routes
			List<Overlay> overlays = mMapView.getOverlays();

			// The weather overlay is added first, so it draws underneath the delays and flight
			// overlays.
			mWeatherOverlay = new WeatherOverlay(this);
			overlays.add(mWeatherOverlay);

			mDelaysOverlay = new AirportDelayItemizedOverlay(this, mMapView, mOnBalloonTappedListener);
			setAlternateDelayIcons(mApp.mUseAlternateDelayIcons);
			mFlightOverlay = new FlightItemizedOverlay(this, mMapView, this, mOnBalloonTappedListener);
			mFlightOverlay.setShowChevron(true);

			mFlightOverlay.setOnTapListener(new FlightItemizedOverlay.OnFlightOverlayItemTappedListener() {
				@Override
				public void onFlightOverlayItemTapped(FlightItemizedOverlay.FlightOverlayItem flightOverlayItem) {
					// The action and data pair is computed before branching, because both the
					// save-confirmation path and the balloon path use it.
					final Object[] pair = determineOverlayItemToNavigateTo(flightOverlayItem);
					// When an unsaved flight is on the map and the user taps a saved item, the
					// user is asked to save first; the pair goes into the dialog arguments so the
					// tap's action can follow the answer.
					if (mFlightOverlay.isUnsavedFlightOnMap() && flightOverlayItem.mIsFlightSaved) {

						if (mUnsavedFlight != null) {
							showSaveFlightConfirmation(mUnsavedFlight, pair);
						}
						else {
							Log.w("mFlightOverlay.isUnsavedFlightOnMap is true, but mUnsavedFlight is null?");
						}
					}
					else {
						// The balloon is shown first so its view exists and can be laid out before
						// the map is repositioned.
						mFlightOverlay.showBalloonForItem(flightOverlayItem);

						final View fragmentContainer = findViewById(R.id.fragment_container);
						final int actionBarHeight = getActionBar().getHeight();
						final View balloonView = mFlightOverlay.getBalloonView();
						// If no balloon view exists, neither the map adjustment nor the fragment
						// event below runs.
						if (balloonView != null) {
							// Once the balloon is laid out, move the map so that the balloon is fully visible
							balloonView
									.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
										@Override
										public void onLayoutChange(View v, int left, int top, int right,
												int bottom, int oldLeft, int oldTop, int oldRight,
												int oldBottom) {
											// The listener fires on every layout; an all-zero
											// rectangle means the balloon is not placed yet, so it
											// waits for a real layout and then removes itself so
											// the map pans only once.
											if (left != 0 || top != 0 || right != 0 || bottom != 0) {
												GeoPoint mapCenter = mMapView.getMapCenter();
												Point mapCenterInPixels = mMapView
														.getProjection()
														.toPixels(mapCenter, null);

												// Worked example: if the fragment container ends at
												// x=400 and the balloon starts at x=300, the center
												// moves 100 px left, which shifts the map content
												// and the balloon 100 px right to clear the
												// container.
												if (fragmentContainer.getRight() > balloonView.getLeft()) {
													mapCenterInPixels.x -= (fragmentContainer.getRight() - balloonView
															.getLeft());
												}
												// Same idea vertically: a balloon top at 20 px under
												// a 56 px action bar moves the center up 36 px so
												// the balloon slides below the bar.
												if (balloonView.getTop() < actionBarHeight) {
													mapCenterInPixels.y -= (actionBarHeight - balloonView
															.getTop());
												}
												// For overflow past the right or bottom edge, the
												// center moves by half the balloon's width or
												// height, pulling the balloon back toward the map.
												if (balloonView.getRight() > mMapView.getRight()) {
													mapCenterInPixels.x += (balloonView.getWidth() / 2);
												}
												if (balloonView.getBottom() > mMapView.getBottom()) {
													mapCenterInPixels.y += (balloonView.getHeight() / 2);
												}
												if (balloonView.getLeft() < 0) {
													mapCenterInPixels.x -= (fragmentContainer.getWidth() / 2);
												}
												// The balloon is made visible before the pan
												// animation starts, so it moves with the map.
												balloonView.setVisibility(View.VISIBLE);
												mMapView.getController().animateTo(
														mMapView.getProjection().fromPixels(
																mapCenterInPixels.x, mapCenterInPixels.y));
												balloonView.removeOnLayoutChangeListener(this);
											}
										}
									});

							// Only saved items forward the event; onFragmentEvent then swaps an
							// already open info fragment for the tapped flight or airport.
							if (flightOverlayItem.mIsFlightSaved) {
								onFragmentEvent((FTFragmentEvent) pair[0], pair[1]);
							}
						}
					}
				}
			});

			// Initial overlay content is just the saved list; restoreState later adds the unsaved
			// flight if one was saved.
			mFlightOverlay.setFlights(mApp.getFlightList());
			overlays.add(mFlightOverlay);

			MapController mc = mMapView.getController();
			mc.setCenter(mFlightOverlay.getCenter());
			int latSpan = mFlightOverlay.getLatSpanE6();
			int lonSpan = mFlightOverlay.getLonSpanE6();
			// Spans are in millionths of a degree; an empty list or a longitude span wider than
			// DataUtils.STRAIGHT_LINE_IN_DEGREES_E6 falls back to zoom level 3 instead of fitting
			// the span.
			if (mApp.getFlightList().isEmpty() || lonSpan > DataUtils.STRAIGHT_LINE_IN_DEGREES_E6) {
				mc.setZoom(3);
			}
			else {
				mc.zoomToSpan(latSpan, lonSpan);
			}

			// Add the FlightsButtonFragment if it isn't there yet
			FlightsButtonFragment flightsButtonFragment = (FlightsButtonFragment) getSupportFragmentManager()
					.findFragmentByTag(FlightsButtonFragment.class.toString());
			// After recreation the fragment manager restores fragments by tag, so adding again
			// would duplicate the button; every lookup in this class uses the class's toString()
			// as the tag.
			if (flightsButtonFragment == null) {
				flightsButtonFragment = new FlightsButtonFragment();
				Bundle args = new Bundle();
				flightsButtonFragment.setArguments(args);
				getSupportFragmentManager()
						.beginTransaction()
						.add(R.id.fragment_container, flightsButtonFragment,
								FlightsButtonFragment.class.toString()).commit();
			}

			// Only do startup activities on a fresh start
			if (savedInstanceState == null || savedInstanceState.getBoolean("STARTUP", true)) {
				doStartupActivities(getIntent());
			}
			else {
				actOnSourceOfEntry(getIntent());
			}

			mMultiSelectData = new MultiSelectDataForFragment(this);

			// MapView Specific Assignments for Google TV
			if (AndroidUtils.isGoogleTv(this)) {
				setupActionBar();
				setupStatusBar();

				// Show the shadows that appear above and to left of the MapView
				findViewById(R.id.action_bar_right_shadow).setVisibility(View.VISIBLE);
				findViewById(R.id.fragment_right_shadow).setVisibility(View.VISIBLE);

				// Assures the focus highlight has proper size
				findViewById(R.id.map_focus_highlight).setBackgroundResource(R.drawable.map_focus_highlight);
				((ImageView) findViewById(R.id.leave_map_tip)).setImageResource(R.drawable.leave_map);

				mMapView.setFocusable(true);
				mMapView.setFocusableInTouchMode(true);
				mMapView.setOnFocusChangeListener(new View.OnFocusChangeListener() {
					@Override
					public void onFocusChange(View v, boolean hasFocus) {
						if (hasFocus) {
							focusMap();
						}
						else {
							removeFocusFromMap(false);
						}
					}
				});
				mMapView.setOnKeyListener(new View.OnKeyListener() {
					@Override
					public boolean onKey(View v, int keyCode, KeyEvent event) {
						// Returning true consumes the key; cases that must let the system see the
						// key set this to false.
						boolean cancel = true;

						// Focus on the map upon ANY key press
						focusMap();

						switch (keyCode) {
						case KeyEvent.KEYCODE_DPAD_LEFT:
							// Only ACTION_DOWN scrolls, but the key is consumed for both down and
							// up so the system does not also move focus.
							if (event.getAction() == KeyEvent.ACTION_DOWN) {
								((MapView) v).getController().scrollBy(
										-getMapScrollAmount(event.getRepeatCount(), event.isShiftPressed()),
										0);
							}
							break;
						case KeyEvent.KEYCODE_DPAD_RIGHT:
							if (event.getAction() == KeyEvent.ACTION_DOWN) {
								((MapView) v).getController().scrollBy(
										getMapScrollAmount(event.getRepeatCount(), event.isShiftPressed()),
										0);
							}
							break;
						case KeyEvent.KEYCODE_DPAD_UP:
							if (event.getAction() == KeyEvent.ACTION_DOWN) {
								((MapView) v).getController().scrollBy(
										0,
										-getMapScrollAmount(event.getRepeatCount(), event.isShiftPressed()));
							}
							break;
						case KeyEvent.KEYCODE_DPAD_DOWN:
							if (event.getAction() == KeyEvent.ACTION_DOWN) {
								((MapView) v).getController().scrollBy(
										0,
										getMapScrollAmount(event.getRepeatCount(), event.isShiftPressed()));
							}
							break;
						case KeyEvent.KEYCODE_DPAD_CENTER:
							if (event.getAction() == KeyEvent.ACTION_DOWN) {
								removeFocusFromMap(true);
							}
							break;
						case KeyEvent.KEYCODE_TAB:
							if (event.getAction() == KeyEvent.ACTION_DOWN) {
								removeFocusFromMap(false);
							}
							// Let the tab key move the focus
							cancel = false;
							break;
						case KeyEvent.KEYCODE_ZOOM_IN:
							if (event.getAction() == KeyEvent.ACTION_DOWN) {
								((MapView) v).getController().zoomIn();
							}
							break;
						case KeyEvent.KEYCODE_ZOOM_OUT:
							if (event.getAction() == KeyEvent.ACTION_DOWN) {
								((MapView) v).getController().zoomOut();
							}
							break;
						default:
							// Keys not listed here are passed on to the system.
							cancel = false;
							break;
						}

						return cancel;
					}
				});

				// If the app can have TripIt, show the TripIt Pro Logo on
				// Google TV
				if (TripIt.canUseTripIt(this)) {
					((ImageView) findViewById(R.id.app_icon)).setImageResource(R.drawable.launcher_icon_pro);
				}

				// Reset margins on the fragment_container
				ViewGroup.MarginLayoutParams marginParams = new ViewGroup.MarginLayoutParams(
						mFragmentContainer.getLayoutParams());
				marginParams.setMargins(0, 0, 0, 0);
				RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(marginParams);
				layoutParams.addRule(RelativeLayout.RIGHT_OF, R.id.action_bar);
				mFragmentContainer.setLayoutParams(layoutParams);
				mFragmentContainer.setVisibility(View.GONE);

				// Hide the actionbar
				getActionBar().hide();

				// The button fragment was either found or created above, so this check always
				// passes; its removal is committed after the earlier add.
				if (flightsButtonFragment != null) {
					// Remove the FlightsButtonFragment since we can't actually see it
					getSupportFragmentManager().beginTransaction().remove(flightsButtonFragment).commit();
				}

				// Place the My Flights fragment on top of the MapView
				MyFlightsFragment flightListFragment = (MyFlightsFragment) getSupportFragmentManager()
						.findFragmentByTag(MyFlightsFragment.class.toString());
				// The flight list fragment is placed directly in the container on Google TV, so
				// the custom flights button only shows or hides it.
				if (flightListFragment == null) {
					flightListFragment = new MyFlightsFragment();
					getSupportFragmentManager()
							.beginTransaction()
							.add(R.id.fragment_container, flightListFragment,
									MyFlightsFragment.class.toString()).commit();
				}
			}

			// Restoring state after the overlays exist matters because restoreState writes to
			// mFlightOverlay.
			if (savedInstanceState != null) {
				restoreState(savedInstanceState);
			}

			if (NfcCompat.isNfcAvailable(this)) {
				// Beam asks getFlightsForBeam for the flights to send when a transfer starts.
				NfcCompat.setNdefPushMessageCallback(new FlightCreateNdefMessageComponentsCallback(this), this);
			}

			if (!AndroidUtils.isRelease(mContext)) {
				HockeyAppUtil.checkForUpdatesHockeyApp(mContext, this, HOCKEY_APP_ID);
			}
		}
	}

	/**
	 * Determines how much the map should scroll for a D-pad key press on Google TV.
	 * 
	 * The amount grows with the square of the repeat count and is capped.
	 * Holding shift starts at a larger amount and raises the cap.
	 * 
	 * @param repeatCount
	 * @param shiftPressed
	 * @return the scroll amount in pixels
	 */
	private int getMapScrollAmount(final int repeatCount, boolean shiftPressed) {
		// Worked example without shift: repeat 0 scrolls 10 px, repeat 5 scrolls 10 + 25 = 35 px,
		// and repeat 10 would be 110 but is capped at 100. With shift: repeat 0 scrolls 50 px,
		// repeat 12 scrolls 194 px, and repeat 13 would be 219, capped at 200.
		int maxScroll = shiftPressed ? 200 : 100;
		int amount = shiftPressed ? 50 : 10;
		amount += repeatCount * repeatCount;
		return Math.min(maxScroll, amount);
	}

	@Override
	public void onNewIntent(Intent newIntent) {
		super.onNewIntent(newIntent);

		// Need to manually handle all intents
		if (newIntent.getAction() == null || !newIntent.getAction().equals(Intent.ACTION_MAIN)) {
			actOnSourceOfEntry(newIntent);
		}
		else {
			doStartupActivities(newIntent);
			setProIconVisibility();
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.my_flights_menu_tablet, menu);
		return true;
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		super.onPrepareOptionsMenu(menu);
		// The menu's items depend on whether any flights are saved; onFlightDataChanged calls
		// invalidateOptionsMenu when that state changes, which leads back here.
		LayoutUtils.setupMenu(this, menu, !mApp.getFlightList().isEmpty());

		// Make the Add Flight item shiny and jazzy when flight list is empty
		View addFlightItem = findViewById(R.id.add_flight);
		if (addFlightItem != null) {
			// The original background is captured once, before the glow replaces it, so it can be
			// restored when flights exist again.
			if (mAddFlightBackground == null) {
				mAddFlightBackground = addFlightItem.getBackground();
			}

			if (mApp.getFlightList().isEmpty()) {
				addFlightItem.setBackgroundResource(R.drawable.ic_actionbar_add_flight_withglow);
			}
			else if (mAddFlightBackground != null) {
				addFlightItem.setBackgroundDrawable(mAddFlightBackground);
			}

			addFlightItem.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
				@Override
				public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft,
						int oldTop, int oldRight, int oldBottom) {
					if (left != 0 || top != 0 || bottom != 0 || right != 0) {
						// Centers the tip box under the add item. Example: parent left 800, item
						// width 64, tip width 200 gives 800 + 32 - 100 = 732 px.
						mAddTipBox.setTranslationX(((View) v.getParent()).getLeft() + (v.getWidth() / 2)
								- (mAddTipBox.getWidth() / 2));
						animateAddTipBox();
						// The listener removes itself after the first real layout so the tip is
						// positioned and animated once per menu preparation.
						v.removeOnLayoutChangeListener(this);
					}
				}
			});
		}

		return true;
	}

	@Override
	protected void onPause() {
		super.onPause();

		// The application reads this flag to know whether the map screen is in the foreground.
		mApp.mIsActive = false;

		// Overlays stop their own work and are dropped from the update set; onResume reverses each
		// step.
		mWeatherOverlay.onPause();
		mDelaysOverlay.onPause();
		mApp.removeOverlayToUpdate(mWeatherOverlay);
		mApp.removeOverlayToUpdate(mDelaysOverlay);

		// Clear the onDownloadComplete since we're on the way out
		BackgroundDownloader bd = BackgroundDownloader.getInstance();
		// With the callback unregistered, a refresh that finishes while paused does not touch this
		// activity's dialogs or views until onResume re-registers.
		bd.unregisterDownloadCallback(REFRESH_FLIGHTS_KEY, mRefreshFlightsTaskCallback);

		// The refresh and time-tick receivers are paired with onResume and onPause. The map-view
		// and overlay receivers are paired with onStart and onStop.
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
	protected void onStart() {
		super.onStart();
		// These receivers are tied to onStart/onStop, so settings changes and overlay updates
		// still reach the map while it is visible but paused behind a dialog.
		registerReceiver(mMapViewSwitchedReceiver,
				new IntentFilter("com.sollaza.flighttrack.CHANGE_MAP_SATTELITE_VIEW"));
		registerReceiver(mMapOverlayUpdatedReceiver,
				new IntentFilter("com.sollaza.flighttrack.MAP_OVERLAY_UPDATED"));
	}

	@Override
	protected void onStop() {
		super.onStop();
		try {
			unregisterReceiver(mMapViewSwitchedReceiver);
			unregisterReceiver(mMapOverlayUpdatedReceiver);
		}
		catch (IllegalArgumentException e) {
			Log.w("Tried to unregister reciever before it was even registered - how?", e);
		}
	}

	@Override
	protected void onResume() {
		super.onResume();

		mApp.mIsActive = true;

		// Preferences are re-read on every resume because settings may have changed while another
		// activity was in front.
		mMapView.setSatellite(!PreferenceManager.getDefaultSharedPreferences(this).getBoolean(
				getString(R.string.basic_map_view_key), false) ? true : false);

		if (!PreferenceManager.getDefaultSharedPreferences(this).getBoolean(
				getString(R.string.holiday_easter_egg_key), true)) {
			mFlightOverlay.revertAnyAlternatePlaneIcons();
		}

		// showAirportDelaysOverlay only registers the overlay for updates when it inserts it, so
		// an overlay already on the map must be registered again here after onPause removed it.
		if (mMapView.getOverlays().contains(mDelaysOverlay)) {
			mApp.addOverlayToUpdate(mDelaysOverlay);
		}

		// Show/hide airport delays overlay depending on pref
		showAirportDelaysOverlay(PreferenceManager.getDefaultSharedPreferences(this).getBoolean(
				getString(R.string.show_delay_overlay_key), true));

		mApp.addOverlayToUpdate(mWeatherOverlay);
		mDelaysOverlay.onResume();
		mWeatherOverlay.onResume();

		mApp.doResumeActivities();

		// A download may have finished while we were out of
		// the activity, so re-register for the callback
		BackgroundDownloader bd = BackgroundDownloader.getInstance();
		// Registering also delivers a result that finished while the activity was paused, so the
		// syncing dialog gets dismissed.
		bd.registerDownloadCallback(REFRESH_FLIGHTS_KEY, mRefreshFlightsTaskCallback);

		registerReceiver(mRefreshReceiver, new IntentFilter("com.sollaza.flighttrack.REFRESHED_FLIGHTS"));
		registerReceiver(mTimeTickReceiver, new IntentFilter(Intent.ACTION_TIME_TICK));

		// Check if flights were updated, "reset" actionbar since Pro status could have changed.
		onFlightDataChanged();

		mShareUrlHelper.onResume();

		if (!AndroidUtils.isRelease(mContext)) {
			HockeyAppUtil.checkForCrashesHockeyApp(mContext, HOCKEY_APP_ID);
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();

		// The null check covers the case where onCreate never reached the billing setup.
		if (mBillingService != null) {
			mBillingService.unbind();
		}

		mShareUrlHelper.onDestroy();
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		// Only simple flags, the unsaved flight's JSON and the tapped item index are stored; saved
		// flights come from the application on restore.
		outState.putBoolean(IS_FLIGHT_LIST_OPEN, mFlightListOpen);

		outState.putBoolean(TO_NAVIGATE_HOME_ON_FRAGMENT_CLOSE, mNavigateHomeOnFragmentClose);

		if (mUnsavedFlight != null) {
			outState.putString(UNSAVED_FLIGHT, mUnsavedFlight.toJson().toString());
		}

		outState.putInt(TAPPED_OVERLAY_ITEM_POSITION, mFlightOverlay.getTappedItemPosition());

		super.onSaveInstanceState(outState);
		// STARTUP is put after the superclass call, but into the same bundle, so it is still saved
		// and tells onCreate to skip startup work.
		outState.putBoolean("STARTUP", false);
	}

	/**
	 * Refreshes the title, the map and the add flight tip after flight data changed
	 */
	protected void onFlightDataChanged() {
		// Four titles are possible: Pro or standard, each with an online or offline form.
		int titleId;
		if (TripIt.canUseTripIt(this)) {
			titleId = mApp.mIsOnline ? R.string.app_name_pro : R.string.app_name_pro_offline;
		}
		else {
			titleId = mApp.mIsOnline ? R.string.app_name : R.string.app_name_offline;
		}
		getActionBar().setTitle(titleId);

		// Rebuilding the overlay from the application's list on every change keeps the map in step
		// with adds, deletes and refreshes.
		mFlightOverlay.setFlights(mApp.getFlightList(), mUnsavedFlight);

		// A tapped unsaved flight takes priority over a newly added one; each flag is cleared once
		// used so the map navigates only once.
		if (mUnSavedFlightTapped) {
			mFlightOverlay.navigateMapToFlight(mUnsavedFlight);
			mUnSavedFlightTapped = false;
		}
		else if (mWasFlightAdded) {
			mFlightOverlay.navigateMapToFlight(mFlightAdded);
			mFlightAdded = null;
			mWasFlightAdded = false;
		}
		mMapView.invalidate();

		// With no flights, Google TV shows the container and focuses the custom add button, while
		// tablets show the add tip and rebuild the menu.
		if (mApp.getFlightList().isEmpty()) {
			// Show add flight tip
			// focus on + button
			if (AndroidUtils.isGoogleTv(this)) {
				mFragmentContainer.setVisibility(View.VISIBLE);
				findViewById(R.id.action_bar_add_flight_button).requestFocus();
			}
			else {
				focusOnAddFlightButton();
				invalidateOptionsMenu();
				mIsRefreshActionItemDisabled = true;
			}
		}
		else {
			// The menu is rebuilt only on the change from empty to non-empty, not on every
			// refresh.
			if (mIsRefreshActionItemDisabled) {
				invalidateOptionsMenu();
				mIsRefreshActionItemDisabled = false;
			}
			removeAddFlightFocus();
		}
	}

	@Override
	protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
		// Check to see if we are authed on TripIt on return.
		if (requestCode == REQUEST_CODE_TRIPIT_AUTH) {
			// Posting defers the dialog work until after onActivityResult has returned; only a
			// RESULT_OK result counts as authorized.
			mMapView.post(new Runnable() {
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

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result = true;

		switch (item.getItemId()) {

		// The small FTIcon at top left.
		case android.R.id.home: {
			// if we were look at unsaved flight, remove the unsaved
			// flight from map
			if (mUnsavedFlight != null) {
				// Clearing the unsaved flight before going home keeps it off the reset map.
				removeUnsavedFlightFromOverlay();
			}

			// The default behavior is to navigate up. We have
			// over-ridden this behavior so that we return home.
			mMapView.getController().setZoom(3);
			mMapView.getController().setCenter(mFlightOverlay.getCenter());
			FragmentUtils.navigateHomeImmediate(this);
			break;
		}

		case R.id.settings: {
			Intent i = new Intent(this, HoneycombFlightTrackPreferencesActivity.class);
			startActivity(i);
			overridePendingTransition(0, 0);
			break;
		}

		default:
			result = super.onOptionsItemSelected(item);
			break;

		case R.id.tripit_login: {
			startTripItAuthTask();
			break;
		}

		case R.id.tripit_logout: {
			// With TripIt flights present the user must confirm, since logging out affects them;
			// otherwise logout runs at once.
			if (mApp.mFlightContainer.hasTripItFlights()) {
				DialogCreatorHelper.getInstance(getApplicationContext()).showDialog(this,
						DIALOG_TRIPIT_REMOVE_CONFIRMATION);
			}
			else {
				mApp.tripItLogout();
			}
			break;
		}

		case R.id.credits: {
			Intent creditsIntent = AboutActivityIntentUtils.getHoneycombAboutActivityIntent(this);
			startActivity(creditsIntent);
			break;
		}

		case R.id.add_flight: {
			FlightSearchFragment flightSearchFragment = new FlightSearchFragment();
			FragmentUtils.showDialogFragment(getSupportFragmentManager(), flightSearchFragment);
			// The add tip is faded out once the search dialog opens.
			removeAddFlightFocus();
			break;
		}

		case R.id.refresh_flights: {
			startRefreshFlightsTask();
			break;
		}

		case R.id.mail_multiple_flights: {
			mMultiSelectData.show(android.R.string.ok, 1, null);
			break;
		}

		case R.id.delete_flights: {
			mMultiSelectData.show(R.string.delete, 2, null);
			break;
		}
		}

		return result;
	}

	/**
	 * Refreshes the screen after the flights were updated, or shows an error dialog if the update failed
	 * 
	 * @param success
	 */
	public void onUpdatedFlights(boolean success) {
		if (success) {
			onFlightDataChanged();
		}
		else {
			// A failure while finishing skips the dialog instead of showing it on a closing
			// activity.
			if (!isFinishing()) {
				DialogCreatorHelper.getInstance(getApplicationContext()).showDialog(this,
						DIALOG_SYNCING_FAILED);
			}
		}
	}

	/*
	 * HELPERS
	 */

	private void startRefreshFlightsTask() {
		// doDownload runs off the main thread and returns the application's refresh result, which
		// arrives in mRefreshFlightsTaskCallback.
		BackgroundDownloader.Download<Boolean> refreshFlightsTask = new BackgroundDownloader.Download<Boolean>() {
			@Override
			public Boolean doDownload() {
				return mApp.refreshFlights();
			}
		};

		// The loading dialog is shown before the task starts; the callback removes it under the
		// same id.
		DialogCreatorHelper.getInstance(getApplicationContext()).showDialog(this,
				DIALOG_SYNCING_FLIGHTS);

		BackgroundDownloader.getInstance().startDownload(REFRESH_FLIGHTS_KEY, refreshFlightsTask,
				mRefreshFlightsTaskCallback);
	}

	/**
	 * Given the overlay item, this determines what action should happen next
	 * and what data should be passed to this action:
	 * 
	 * - airport: [ON_BALLOON_OPENED_FOR_AIRPORT, airport code]
	 * - flight: [ON_BALLOON_OPENED_FOR_FLIGHT, flight in json format]
	 * - otherwise null
	 * 
	 * @param overlayItem
	 * @return
	 */
	private Object[] determineOverlayItemToNavigateTo(FlightItemizedOverlay.FlightOverlayItem overlayItem) {
		Object[] pair;
		// Items of any type other than airport or flight give null, which callers must handle
		// before indexing the pair.
		switch (overlayItem.mOverlayItemType) {
		case AIRPORT:
			FlightItemizedOverlay.AirportOverlayItem aoi = (FlightItemizedOverlay.AirportOverlayItem) overlayItem;
			pair = new Object[] { FTFragmentEvent.ON_BALLOON_OPENED_FOR_AIRPORT, aoi.mAirport.mAirportCode };
			break;
		case FLIGHT:
			pair = new Object[] { FTFragmentEvent.ON_BALLOON_OPENED_FOR_FLIGHT,
					overlayItem.mFlight.toJson().toString() };
			break;
		default:
			pair = null;
			break;
		}

		return pair;
	}

	private void showSaveFlightConfirmation(Flight unsavedFlight, Object[] pair) {
		// The title reads as the formatted flight number, a colon, then the formatted route.
		String saveTitle = new StringBuilder().append(FormatUtils.formatFlightNumber(unsavedFlight, this))
				.append(": ").append(FormatUtils.formatFlightPath(unsavedFlight, this)).toString();
		Bundle args = new Bundle();
		// The event travels as its enum name and the data as a string, because bundle arguments
		// must be parcelable values.
		args.putString("FRAGMENT_EVENT", pair[0].toString());
		args.putString(UNSAVED_FLIGHT, unsavedFlight.toJson().toString());
		args.putString("DIALOG_TITLE", saveTitle);
		args.putString("DATA", (String) pair[1]);
		DialogCreatorHelper.getInstance(mContext).showDialog(this,
				DIALOG_SAVE_FLIGHT_AND_DO_FRAGMENT_EVENT, args);
	}

	private void onFinishedTripItAuth(boolean isAuthed) {
		// Remove the loading dialog
		DialogCreatorHelper.getInstance(getApplicationContext()).removeDialog(this,
				DIALOG_SYNCING_FLIGHTS,
				HoneycombDialogCreatorHelperImpl.LoadingDialogFragment.class.toString());
		// The loading dialog is removed first, then a success or failure dialog follows unless the
		// activity is finishing.
		if (isAuthed) {
			if (!isFinishing()) {
				DialogCreatorHelper.getInstance(getApplicationContext()).showDialog(this,
						DIALOG_TRIPIT_LOGIN);
			}
		}
		else {
			if (!isFinishing()) {
				DialogCreatorHelper.getInstance(getApplicationContext()).showDialog(this,
						DIALOG_TRIPIT_FAILED_LOGIN);
			}
		}
	}

	private void restoreState(Bundle savedInstanceState) {
		try {
			if (savedInstanceState.containsKey(UNSAVED_FLIGHT)) {
				// A JSON error leaves mUnsavedFlight null and the overlay without an unsaved
				// flight.
				mUnsavedFlight = new Flight(new JSONObject(savedInstanceState.getString(UNSAVED_FLIGHT)));
				mFlightOverlay.setFlights(mApp.getFlightList(), mUnsavedFlight);
			}
		}
		catch (JSONException e) {
			// not a real issue
		}
		// The overlay receives -1 when no tapped position was saved.
		mFlightOverlay.navigateToOverlayItem(savedInstanceState.getInt(TAPPED_OVERLAY_ITEM_POSITION, -1));

		// The flag defaults to false when absent.
		mNavigateHomeOnFragmentClose = savedInstanceState
				.getBoolean(TO_NAVIGATE_HOME_ON_FRAGMENT_CLOSE.toString());
	}

	/*
	 * ACTION LISTENERS
	 */

	private void notifyMyFlightsFragmentOfDataSetChange() {
		MyFlightsFragment flightListFragment = (MyFlightsFragment) getSupportFragmentManager()
				.findFragmentByTag(MyFlightsFragment.class.toString());
		// Only a visible flight list is told to reload; a hidden one is left as it is.
		if (flightListFragment != null && flightListFragment.isVisible()) {
			flightListFragment.onFlightDataChanged();
		}
	}

	private FlightItemizedOverlay.OnBalloonTappedListener setupOnBalloonTappedListener() {
		FlightItemizedOverlay.OnBalloonTappedListener listener = new FlightItemizedOverlay.OnBalloonTappedListener() {
			/**
			 * Show flight information for the selected flight.
			 */
			@Override
			public boolean onFlightBalloonTapped(Flight flight) {
				FlightInfoFragment infoFragment = (FlightInfoFragment) getSupportFragmentManager()
						.findFragmentByTag(FlightInfoFragment.class.toString());
				// When the same flight's info is already resumed no message is posted; otherwise
				// the return value is the result of sendMessage.
				boolean sendMessage = true;
				if (infoFragment != null && infoFragment.isVisible() && infoFragment.isResumed()
						&& flight.equals(infoFragment.getFlightInfoHelper().getFlight())) {
					// Do nothing if flight info is already open for the selected flight
					sendMessage = true;
				}
				else {
					if (AndroidUtils.isGoogleTv(mContext)) {
						// On Google TV the container is revealed first so the info fragment it
						// receives can be seen.
						runOnUiThread(new Runnable() {
							@Override
							public void run() {
								((HoneycombFlightMapActivity) mContext).showFragmentContainer();
							}
						});
					}
					// Opening the fragment through the handler defers it until the current tap has
					// been fully handled.
					sendMessage = mHandler.sendMessage(Message.obtain(mHandler, ON_FLIGHT_BALLOON_TAPPED,
							flight));
				}

				return sendMessage;
			}

			@Override
			public boolean onAiportBalloonTapped(Airport airport) {
				AirportInfoFragment airportFragment = (AirportInfoFragment) getSupportFragmentManager()
						.findFragmentByTag(AirportInfoFragment.class.toString());
				// A new airport fragment is added unless a visible, resumed one already shows this
				// same airport.
				if (airportFragment == null || !airportFragment.isVisible() || !airportFragment.isResumed()
						|| !airport.equals(airportFragment.getAirport())) {

					Fragment infoFragment = new AirportInfoFragment();

					Bundle args = new Bundle();
					args.putString("AIRPORT_CODE", airport.mAirportCode);
					infoFragment.setArguments(args);

					// navigateHome's result decides whether the new fragment is added with a
					// transition animation.
					boolean toUseAnimationTransition = FragmentUtils.navigateHome(HoneycombFlightMapActivity.this);

					FragmentUtils.addFragment(getSupportFragmentManager(), infoFragment, null,
							toUseAnimationTransition);

					if (AndroidUtils.isGoogleTv(mContext)) {
						runOnUiThread(new Runnable() {
							@Override
							public void run() {
								((HoneycombFlightMapActivity) mContext).showFragmentContainer();
							}
						});
					}

				}
				// else do nothing since same airport info is already open.

				return true;
			}
		};

		return listener;
	}

	private void openFlightDetailsFragment(Flight flight) {
		FlightInfoFragment infoFragment = new FlightInfoFragment();

		Bundle args = new Bundle();
		args.putString("CURRENT_FLIGHT", flight.toJson().toString());
		// Fragments opened this way are treated as saved flights.
		args.putBoolean("IS_SAVED_FLIGHT", true);
		infoFragment.setArguments(args);
		boolean toUseAnimationTransition = FragmentUtils.navigateHome(this);

		FragmentUtils.addFragment(getSupportFragmentManager(), infoFragment, null, toUseAnimationTransition);
	}

	@Override
	public void onFragmentEvent(FTFragmentEvent event, Object data) {
		switch (event) {
		// SAVE_FLIGHT is deferred through the handler, which saves and marks the flight for
		// navigation, while SAVE_FLIGHT_WITH_NO_NAVIGATION saves at once without moving the map.
		case SAVE_FLIGHT: {
			mHandler.sendMessage(Message.obtain(mHandler, SAVE_FLIGHT, data));
			break;
		}
		case SAVE_FLIGHT_WITH_NO_NAVIGATION: {
			saveFlight((Flight) data, false);
			break;
		}
		case ON_FLIGHTS_SAVED: {
			mFlightOverlay.hideBalloon();
			notifyMyFlightsFragmentOfDataSetChange();
			break;
		}
		case DELETE_FLIGHT: {
			deleteFlight((Flight) data);
			break;
		}
		case DELETE_FLIGHTS: {
			// The sender must pass a List of Flight; the unchecked cast is not verified.
			deleteFlights((List<Flight>) data);
			break;
		}
		case ON_TRIPIT_LOGOUT: {
			onTripItLogout();
			break;
		}
		case ON_FLIGHT_CLICKED_IN_LIST: {
			mFlightOverlay.navigateMapToFlight((Flight) data);
			break;
		}
		case ON_UNSAVED_FLIGHT_OPENED: {
			// Deferred through the handler so the map shows the unsaved flight after the opening
			// fragment's event has finished.
			mHandler.sendMessage(Message.obtain(mHandler, DISPLAY_UNSAVED_FLIGHT_ON_MAP, data));
			break;
		}
		case NAVIGATE_AWAY_FROM_UNSAVED_FLIGHT: {
			removeUnsavedFlightFromOverlay();
			break;
		}
		case NAVIGATE_HOME_ON_FRAGMENT_CLOSE: {
			mNavigateHomeOnFragmentClose = true;
			break;
		}
		case ON_AIRPORT_CLICKED_IN_LIST: {
			mFlightOverlay.navigateMapToAirport((Airport) data);
			break;
		}
		case ON_FLIGHT_NOTES_SAVED: {
			// Data for this event is a two-element array: the Flight, then the note text.
			Object[] arguments = (Object[]) data;
			Flight flight = (Flight) arguments[0];
			String text = (String) arguments[1];
			onFlightNotesSaved(flight, text);
			break;
		}
		case ON_BALLOON_OPENED_FOR_AIRPORT: {
			onBalloonOpenedForAirport((String) data);
			break;
		}
		case ON_BALLOON_OPENED_FOR_FLIGHT: {
			onBalloonOpenedForFlight((String) data);
			break;
		}
		case ON_FLIGHT_LIST_FRAGMENT_OPENED: {
			mFlightListOpen = true;
			removeAddFlightFocus();
			break;
		}
		case ON_FLIGHT_LIST_FRAGMENT_CLOSED: {
			mFlightListOpen = false;
			// Closing the list with no flights brings back the add-flight tip.
			if (mApp.getFlightList().isEmpty()) {
				focusOnAddFlightButton();
			}
			break;
		}
		case ON_FRAGMENT_CLOSED: {
			onFragmentClosed();
			break;
		}
		default:
			break;
		}
	}

	@Override
	public void onBackPressed() {
		int backStackCount = getSupportFragmentManager().getBackStackEntryCount();

		// Google TV-specific controls
		if (AndroidUtils.isGoogleTv(this)) {
			// On Google TV, Back first leaves the map focus, then closes the fragment container
			// when the back stack is empty, and only then falls through to normal back handling.
			if (mMapView.hasFocus()) {
				removeFocusFromMap(true);
				return;
			}
			else if (backStackCount == 0 && mFragmentContainer.getVisibility() != View.GONE) {
				hideFragmentContainer();

				// After hiding the container, focus is moved to the flights button unless one of
				// the four action bar buttons already has it.
				boolean validFocus = findViewById(R.id.action_bar_flights_button).hasFocus()
						|| findViewById(R.id.action_bar_add_flight_button).hasFocus()
						|| findViewById(R.id.action_bar_refresh_button).hasFocus()
						|| findViewById(R.id.action_bar_menu_button).hasFocus();
				if (!validFocus) {
					findViewById(R.id.action_bar_flights_button).requestFocus();
				}
				return;
			}
		}

		// When the only back-stack entry is closed while the flight list exists, the list is
		// closing, so the flag is cleared to stop onFragmentClosed from reopening it.
		if (backStackCount == 1 && getSupportFragmentManager()
				.findFragmentByTag(MyFlightsFragment.class.toString()) != null) {
			mFlightListOpen = false;
		}

		super.onBackPressed();
		// onFragmentClosed runs after the superclass has popped the stack, so its lookups see the
		// state after the pop.
		onFragmentClosed();
	}

	private void focusMap() {
		View focusView = findViewById(R.id.map_focus_highlight);
		View leaveMapView = findViewById(R.id.leave_map_tip);

		// Showing the highlight only when it is gone avoids redundant visibility changes on every
		// key press.
		if (focusView.getVisibility() == View.GONE) {
			focusView.setVisibility(View.VISIBLE);
			leaveMapView.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * With moveFocus true, focus goes to the top fragment's view, to the container, or to the
	 * flights button; in every case the highlight and tip are hidden.
	 */
	private void removeFocusFromMap(boolean moveFocus) {
		if (moveFocus) {
			View fragmentContainer;
			if ((fragmentContainer = findViewById(R.id.fragment_container)) != null
					&& fragmentContainer.getVisibility() == View.VISIBLE) {
				Fragment fragment = getFragmentOnTop();
				if (fragment != null) {
					// An empty flight list sends focus to the flights button instead of the list's
					// view.
					if (fragment instanceof MyFlightsFragment && mApp.getFlightList().size() == 0) {
						findViewById(R.id.action_bar_flights_button).requestFocus();
					}
					else {
						fragment.getView().requestFocus();
					}
				}
				else {
					fragmentContainer.requestFocus();
				}
			}
			else {
				findViewById(R.id.action_bar_flights_button).requestFocus();
			}
		}

		View focusView = findViewById(R.id.map_focus_highlight);
		View leaveMapView = findViewById(R.id.leave_map_tip);
		focusView.setVisibility(View.GONE);
		leaveMapView.setVisibility(View.GONE);
	}

	private Fragment getFragmentOnTop() {
		// Checks a fixed priority order of flight info, search results, flight list, then airport
		// info, and returns the first one that is resumed; that is not necessarily the one drawn
		// on top.
		Fragment fragment = null;
		FragmentManager mgr = getSupportFragmentManager();

		if ((fragment = mgr.findFragmentByTag(FlightInfoFragment.class.toString())) != null
				&& fragment.isResumed()) {
			return fragment;
		}
		else if ((fragment = mgr.findFragmentByTag(FlightSearchResultsFragment.class.toString())) != null
				&& fragment.isResumed()) {
			return fragment;
		}
		else if ((fragment = mgr.findFragmentByTag(MyFlightsFragment.class.toString())) != null
				&& fragment.isResumed()) {
			return fragment;
		}
		else if ((fragment = mgr.findFragmentByTag(AirportInfoFragment.class.toString())) != null
				&& fragment.isResumed()) {
			return fragment;
		}
		return null;
	}

	private void onFragmentClosed() {
		// If we are viewing the unsaved flight, remove it from the map and show
		// all flights when we back from FlightInfoFragment
		if (mUnsavedFlight != null) {
			Fragment fragment = getSupportFragmentManager().findFragmentByTag(
					FlightInfoFragment.class.toString());
			// The unsaved flight is kept only while a flight info fragment still exists to show
			// it.
			if (fragment == null) {
				removeUnsavedFlightFromOverlay();
			}
		}

		Fragment fiFragment = getSupportFragmentManager().findFragmentByTag(
				FlightInfoFragment.class.toString());
		// A flight info fragment that is being removed counts as gone, so alternate plane icons
		// are reverted.
		if (fiFragment == null || fiFragment.isRemoving()) {
			mFlightOverlay.revertAnyAlternatePlaneIcons();
		}

		navigateHomeOnFragmentClose();

		// If the list was open before this fragment covered it and the stack is now empty, the
		// list comes back: re-added on tablets, refocused on Google TV.
		if (mFlightListOpen && getSupportFragmentManager().getBackStackEntryCount() == 0) {
			if (AndroidUtils.isGoogleTv(this)) {
				Fragment fragment = getSupportFragmentManager().findFragmentByTag(
						MyFlightsFragment.class.toString());
				if (fragment != null) {
					fragment.getView().requestFocus();
				}
			}
			else {
				Fragment flightListFragment = new MyFlightsFragment();
				FragmentUtils.addFragment(getSupportFragmentManager(), flightListFragment, null, false);
			}
		}
	}

	/**
	 * Navigates home only if mNavigateHomeOnFragmentClose is true.
	 * mNavigateHomeOnFragmentClose is
	 * set to whether or not the currently top-most fragment was opened from the map
	 * 
	 * @return true if it navigated home.
	 */
	private boolean navigateHomeOnFragmentClose() {
		// Returns true only when the flag was set; the flag is cleared so the navigation happens
		// once.
		boolean navigated = false;
		if (mNavigateHomeOnFragmentClose) {
			FragmentUtils.navigateHomeImmediate(this);
			mNavigateHomeOnFragmentClose = false;
			navigated = true;
		}
		return navigated;
	}

	private void removeUnsavedFlightFromOverlay() {
		mFlightOverlay.hideBalloon();
		// Clearing the field before onFlightDataChanged makes the overlay rebuild without the
		// unsaved flight.
		mUnsavedFlight = null;
		onFlightDataChanged();
	}

	// Saves the flight, optionally navigating the map to it.
	private void saveFlight(Flight flight, boolean makeFlightInfoFragment) {
		mFlightOverlay.hideBalloon();
		if (makeFlightInfoFragment) {
			// mWasFlightAdded takes addFlight's result; the next onFlightDataChanged moves the map
			// to mFlightAdded only when it is true.
			mWasFlightAdded = mApp.addFlight(flight);
			mFlightAdded = flight;
		}
		else {
			mApp.addFlight(flight);
		}

		// Reset the unsaved flight since we saved it
		mUnsavedFlight = null;
		notifyMyFlightsFragmentOfDataSetChange();

		String flightSavedMsg = getString(R.string.flight_saved_template,
				FormatUtils.formatFlightNumber(flight, this));
		Toast.makeText(this, flightSavedMsg, Toast.LENGTH_SHORT).show();
	}

	@Override
	public void saveFlights(ArrayList<Flight> flights) {
		// A single flight gets no toast here.
		if (flights.size() > 1) {
			String flightsSavedMsg = getString(R.string.num_flights_saved_template, flights.size());
			Toast.makeText(this, flightsSavedMsg, Toast.LENGTH_SHORT).show();
		}

		mApp.addFlights(flights);

		// If navigateHome reports true, the saved-flights event hides the balloon and refreshes
		// the list; otherwise a new flight list fragment is added under the name "base".
		if (FragmentUtils.navigateHome(this)) {
			onFragmentEvent(FTFragmentEvent.ON_FLIGHTS_SAVED, null);
		}
		else {
			MyFlightsFragment frag = new MyFlightsFragment();
			FragmentUtils.addFragment(getSupportFragmentManager(), frag, null, "base", false);
		}
	}

	private void onUnsavedFlightClicked(Flight unsavedFlight) {
		// Setting the tapped flag before refreshing makes onFlightDataChanged navigate to this
		// flight once it is on the overlay.
		mUnsavedFlight = unsavedFlight;
		mUnSavedFlightTapped = true;
		onFlightDataChanged();
	}

	private void removeAddFlightFocus() {
		// The visibility check stops repeated calls from restarting the fade; the tip ends at
		// alpha 0 and INVISIBLE, and focusOnAddFlightButton fades it back to 1.
		if (mAddTipBox != null && mAddTipBox.getVisibility() != View.INVISIBLE) {
			Animator.AnimatorListener animatorListener = new Animator.AnimatorListener() {

				@Override
				public void onAnimationStart(Animator animation) {
				}

				@Override
				public void onAnimationRepeat(Animator animation) {
				}

				@Override
				public void onAnimationEnd(Animator animation) {
					mAddTipBox.setVisibility(View.INVISIBLE);
				}

				@Override
				public void onAnimationCancel(Animator animation) {
				}
			};
			ObjectAnimator tipBoxAnimator = ObjectAnimator.ofFloat(mAddTipBox, "alpha", 0f);
			tipBoxAnimator.setDuration(350);
			tipBoxAnimator.start();
			// The listener is attached right after start(); the animation ends on a later frame,
			// so onAnimationEnd is still delivered.
			tipBoxAnimator.addListener(animatorListener);
		}
	}

	private void focusOnAddFlightButton() {
		// The tip appears only when the box exists, is not already visible and the application
		// allows it, and not while the search dialog or a visible flight list is on screen.
		if (mAddTipBox != null && mAddTipBox.getVisibility() != View.VISIBLE && mApp.toShowAddFlightTip()) {

			Fragment addFlightsDialog = getSupportFragmentManager().findFragmentByTag(
					FlightSearchFragment.class.toString());

			if (addFlightsDialog == null || !addFlightsDialog.isAdded()) {
				Fragment myFlights = getSupportFragmentManager().findFragmentByTag(
						MyFlightsFragment.class.toString());
				if (myFlights == null || !myFlights.isVisible()) {
					mAddTipBox.setVisibility(View.VISIBLE);

					// The fade-in waits for the box's next layout so it animates at its real size
					// and position, then the listener removes itself.
					mAddTipBox.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
						@Override
						public void onLayoutChange(View v, int left, int top, int right, int bottom,
								int oldLeft, int oldTop, int oldRight, int oldBottom) {

							// Animate it in
							Animator.AnimatorListener animatorListener = new Animator.AnimatorListener() {
								@Override
								public void onAnimationStart(Animator animation) {
								}

								@Override
								public void onAnimationRepeat(Animator animation) {
								}

								@Override
								public void onAnimationEnd(Animator animation) {
									mAddTipBox.setVisibility(View.VISIBLE);
									animateAddTipBox();
								}

								@Override
								public void onAnimationCancel(Animator animation) {
								}
							};
							ObjectAnimator tipBoxAnimator = ObjectAnimator.ofFloat(mAddTipBox, "alpha", 1f);
							tipBoxAnimator.setDuration(350);
							tipBoxAnimator.start();
							tipBoxAnimator.addListener(animatorListener);

							// Remove this layout change listener
							mAddTipBox.removeOnLayoutChangeListener(this);
						}
					});
				}
			}

		}
	}

	private void animateAddTipBox() {
		// The background was set to an animating drawable in onCreate; the cast relies on that
		// resource being an AnimationDrawable.
		AnimationDrawable animationDrawable = (AnimationDrawable) mAddTipBox.getBackground();
		animationDrawable.start();
	}

	private void deleteFlight(Flight flight) {
		// The empty-list check is evaluated before the overlay deletes the flight, so a last
		// flight being deleted still sees a non-empty list here.
		FragmentUtils
				.navigateHomeImmediate(HoneycombFlightMapActivity.this, mApp.getFlightList().isEmpty());

		// The toast text is built before the deletion, from the flight passed in.
		String flightDeletedMsg = getString(R.string.flight_deleted_template,
				FormatUtils.formatFlightNumber(flight, this));

		mFlightOverlay.hideBalloon();
		mFlightOverlay.deleteFlight(flight);

		mMapView.invalidate();

		notifyMyFlightsFragmentOfDataSetChange();
		Toast.makeText(this, flightDeletedMsg, Toast.LENGTH_SHORT).show();
	}

	private void deleteFlights(List<Flight> flights) {
		mFlightOverlay.hideBalloon();

		// Each flight is deleted separately through the overlay; an empty list only hides the
		// balloon and goes home.
		for (Flight flight : flights) {
			mFlightOverlay.deleteFlight(flight);
		}

		// Unlike deleteFlight, the empty-list check here runs after the deletions.
		FragmentUtils.navigateHome(HoneycombFlightMapActivity.this, mApp.getFlightList().isEmpty());

		notifyMyFlightsFragmentOfDataSetChange();
		mMapView.invalidate();
	}

	private void onTripItLogout() {
		mApp.tripItLogout();
		// The screen is refreshed after logout so TripIt flights leave the map before the stack is
		// cleared.
		onFlightDataChanged();
		// Make sure we are back home
		FragmentUtils.navigateHome(this, mApp.getFlightList().isEmpty());
		notifyMyFlightsFragmentOfDataSetChange();
	}

	private void onFlightNotesSaved(Flight flight, String text) {
		// Notes are written to the instance stored by the application, not to the copy passed in,
		// and then all flights are saved.
		Flight actualFlight = mApp.getFlight(flight);
		// An empty string clears the notes by storing null.
		if (text.length() == 0) {
			actualFlight.mUserNotes = null;
		}
		else {
			actualFlight.mUserNotes = text;
		}
		mApp.saveFlights();
	}

	private void onBalloonOpenedForAirport(String airportCode) {
		Airport airport = FlightStatsDbUtils.getAirport(airportCode);
		AirportInfoFragment airportFragment = (AirportInfoFragment) getSupportFragmentManager()
				.findFragmentByTag(AirportInfoFragment.class.toString());
		FlightInfoFragment fragment = (FlightInfoFragment) getSupportFragmentManager().findFragmentByTag(
				FlightInfoFragment.class.toString());

		boolean toNavigateToAirport = false;
		// Only when a flight info or a different airport info is resumed does the airport's info
		// replace it; otherwise only the balloon stays open.
		if (fragment != null && fragment.isResumed()) {
			FragmentUtils.navigateHome(this, true);
			toNavigateToAirport = true;
		}
		else if (airportFragment != null && airportFragment.isResumed()) {
			if (airport.equals(airportFragment.getAirport())) {
				return;
			}
			FragmentUtils.navigateHome(this, true);
			toNavigateToAirport = true;
		}

		if (toNavigateToAirport) {
			Fragment infoFragment = new AirportInfoFragment();

			Bundle args = new Bundle();
			args.putString("AIRPORT_CODE", airport.mAirportCode);
			infoFragment.setArguments(args);
			FragmentUtils.addFragment(getSupportFragmentManager(), infoFragment, null, false);
			// The map then pans to the airport; the second argument is passed through as true.
			mFlightOverlay.navigateMapToAirport(airport, true);
		}
	}

	private void onBalloonOpenedForFlight(String flightInJsonFormat) {
		Flight flight = null;
		try {
			flight = new Flight(new JSONObject(flightInJsonFormat));
		}
		catch (JSONException e) {
			Log.e("Unable to parse flight in json format to flight object");
			return;
		}

		FlightInfoFragment fragment = (FlightInfoFragment) getSupportFragmentManager().findFragmentByTag(
				FlightInfoFragment.class.toString());
		AirportInfoFragment airportFragment = (AirportInfoFragment) getSupportFragmentManager()
				.findFragmentByTag(AirportInfoFragment.class.toString());

		boolean toNavigateToFlight = false;
		// The same flight's info already resumed ends here; another flight's info or any resumed
		// airport info is replaced by this flight's info.
		if (fragment != null && fragment.isResumed()) {
			if (flight.equals(fragment.getFlightInfoHelper().getFlight())) {
				return;
			}
			FragmentUtils.navigateHome(this, true);
			toNavigateToFlight = true;
		}
		else if (airportFragment != null && airportFragment.isResumed()) {
			FragmentUtils.navigateHome(this, true);
			toNavigateToFlight = true;
		}

		if (toNavigateToFlight) {
			FlightInfoFragment infoFragment = new FlightInfoFragment();

			Bundle args = new Bundle();
			args.putString("CURRENT_FLIGHT", flight.toJson().toString());
			args.putBoolean("IS_SAVED_FLIGHT", true);
			infoFragment.setArguments(args);
			FragmentUtils.addFragment(getSupportFragmentManager(), infoFragment, null, false);

			mFlightOverlay.navigateMapToFlight(flight, true);
		}
	}

	/**
	 * This method is called to do operations that should be executed when the app is started from any entry point.
	 */
	private void doStartupActivities(Intent intent) {
		// The application's startup work runs before the intent is routed, so the flight list is
		// ready for any fragment the intent opens.
		mApp.doStartupActivities(this, intent);
		actOnSourceOfEntry(intent);
	}

	/**
	 * actOnSourceOfEntry
	 * i.e. Act on any intent passed in to this activity
	 * <p/>
	 * This determines what the source of opening the activity is: (stored in the
	 * intent)
	 * 1. Flight search or add flights actions, or a shared http url
	 * 2. nfc
	 * 3. Clicking on a notification
	 * 4. Opened from widget
	 * 5. Help menu as intent to add flight
	 * 6. Starting as home
	 */
	private void actOnSourceOfEntry(Intent intent) {
		// Custom-scheme intents are rewritten first so they take the add-flights path below.
		MOFlightTrackSchemeUtils.modifyMOFlightTrackIntentToAddFlightsIntent(intent);

		String action = intent.getAction();
		Uri intentData = intent.getData();
		boolean isShareUrlIntercept = false;
		// Any http data URI is treated as a shared flight link and searched like a find or add
		// request.
		if (intentData != null && "http".equals(intentData.getScheme())) {
			isShareUrlIntercept = true;
		}

		if ("com.sollaza.intent.action.FIND_FLIGHTS".equals(action)
				|| "com.sollaza.intent.action.ADD_FLIGHTS".equals(action) || isShareUrlIntercept) {
			final Bundle argsToService = new Bundle();
			argsToService.putString("ACTION", action);
			argsToService.putParcelable("DATA", intentData);
			if (intent.getExtras() != null) {
				// AUTO_SAVE is copied only when extras exist and defaults to false.
				argsToService.putBoolean("AUTO_SAVE", intent.getExtras().getBoolean("AUTO_SAVE", false));
			}

			Runnable runnable = new Runnable() {
				@Override
				public void run() {
					FragmentUtils.navigateHomeImmediate(HoneycombFlightMapActivity.this, true);
					FlightSearchLoadingDialogFragment flightSearchLoadingDialogFragment = new FlightSearchLoadingDialogFragment();
					flightSearchLoadingDialogFragment.setArguments(argsToService);
					flightSearchLoadingDialogFragment.show(getSupportFragmentManager(),
							flightSearchLoadingDialogFragment.getClass().toString());
				}
			};
			// Posted to the map view so the fragment work runs on the main thread after onCreate
			// or onNewIntent has returned.
			mMapView.post(runnable);

			// Clearing the action stops a recreated activity, which reruns this method on
			// getIntent(), from starting the search again.
			intent.setAction("");
		}
		else {
			if (NfcCompat.isNdefDiscoveredIntent(intent)) {

				Parcelable[] rawMsgs = NfcCompat.getNdefMessagesExtraArray(intent);

				// Only the first NDEF message is read, and its type bytes are compared as a MIME
				// string.
				String mimeType = new String(NfcCompat.getTypeFromMessage(rawMsgs[0]));
				if ("application/com.sollaza.flighttrack.singleflight".equals(mimeType)) {
					try {
						final Flight nfcFlight = new Flight(new JSONObject(new String(
								NfcCompat.getPayloadFromMessage(rawMsgs[0]))));

						// Add flight to the application
						mApp.addFlight(nfcFlight);
						mApp.saveFlights();

						mMapView.post(new Runnable() {
							@Override
							public void run() {
								boolean toUseAnimationTransition = FragmentUtils
										.navigateHome(HoneycombFlightMapActivity.this);

								FlightInfoFragment infoFragment = new FlightInfoFragment();
								Bundle args = new Bundle();
								args.putBoolean("IS_SAVED_FLIGHT", true);
								args.putString("CURRENT_FLIGHT",
										nfcFlight.toJson().toString());
								infoFragment.setArguments(args);
								FragmentUtils.addFragment(getSupportFragmentManager(), infoFragment, null,
										toUseAnimationTransition);

								// We may have replaced some old copy of this flight, and so we need to find it to get
								// the actual Flight that is being used
								Flight flightToShow = nfcFlight;
								Flight newFlightData = mApp.getFlight(nfcFlight);
								if (newFlightData != null) {
									flightToShow = newFlightData;
								}

								mFlightOverlay.navigateMapToFlight(flightToShow);
							}
						});
					}
					catch (JSONException e) {
						Log.w("failed to parse flight from NdefMessage", e);
					}
				}
				else if ("application/com.sollaza.flighttrack.multiflight".equals(mimeType)) {
					try {
						JSONArray jsonFlights = new JSONArray(new String(
								NfcCompat.getPayloadFromMessage(rawMsgs[0])));
						ArrayList<Flight> nfcFlights = new ArrayList<Flight>();
						for (int i = 0; i < jsonFlights.length(); i++) {
							nfcFlights.add(new Flight(jsonFlights.getJSONObject(i)));
						}
						// An empty array adds nothing and leaves the screen as it is, though the
						// action is still cleared.
						if (nfcFlights.size() > 0) {
							// Add each flight to the application
							mApp.addFlights(nfcFlights);
							mApp.saveFlights();

							mMapView.post(new Runnable() {
								@Override
								public void run() {
									clearStackAndShowFlightList();
								}
							});
						}
					}
					catch (JSONException e) {
						Log.w("failed to parse flight from NdefMessage", e);
					}
				}

				// The action is cleared whatever the payload type, so the same beam is not
				// imported twice.
				intent.setAction("");
			}
			else if (intent.getBooleanExtra("OPENED_FROM_NOTIFICATION", false)) {
				mMapView.post(new Runnable() {
					@Override
					public void run() {
						clearStackAndShowFlightList();
					}
				});

				// Remove the "notification" flags off the intent, otherwise if the user clicks Home, then
				// opens the app normally again, we'd start extracting that info again
				// through this logic block.
				intent.removeExtra("OPENED_FROM_NOTIFICATION");
			}
			else if (intent.getBooleanExtra("OPENED_FROM_WIDGET", false)) {
				final Bundle args = new Bundle();
				args.putBoolean("IS_SAVED_FLIGHT", true);
				// The widget supplies the flight as JSON; the fragment receives it unchanged, and
				// the map pans to the stored copy when the application has one.
				args.putString("CURRENT_FLIGHT", intent.getStringExtra("CURRENT_FLIGHT"));

				mMapView.post(new Runnable() {
					@Override
					public void run() {
						boolean toUseAnimationTransition = FragmentUtils
								.navigateHome(HoneycombFlightMapActivity.this);

						FlightInfoFragment infoFragment = new FlightInfoFragment();
						infoFragment.setArguments(args);
						FragmentUtils.addFragment(getSupportFragmentManager(), infoFragment, null,
								toUseAnimationTransition);

						try {
							String flightInJson = args.getString("CURRENT_FLIGHT");
							Flight flight = new Flight(new JSONObject(flightInJson));

							Flight newFlightData = mApp.getFlight(flight);
							if (newFlightData != null) {
								flight = newFlightData;
							}

							mFlightOverlay.navigateMapToFlight(flight);
						}
						catch (JSONException e) {
							Log.e("Could not recreate Flight from JSON.", e);
						}
					}
				});

				intent.removeExtra("OPENED_FROM_WIDGET");
				intent.removeExtra("CURRENT_FLIGHT");
				intent.removeExtra("IS_SAVED_FLIGHT");
			}
			else if (intent.getBooleanExtra("ADD_FLIGHT", false)) {
				mMapView.post(new Runnable() {
					@Override
					public void run() {
						FragmentUtils.navigateHome(HoneycombFlightMapActivity.this);

						// remove any FlightSearchFragment already being attached to fragment manager
						FlightSearchFragment findTheFlightFrag = (FlightSearchFragment) getSupportFragmentManager()
								.findFragmentByTag(FlightSearchFragment.class.toString());
						// An existing search fragment is removed before a new one is shown, so
						// only one is attached.
						if (findTheFlightFrag != null) {
							getSupportFragmentManager().beginTransaction().remove(findTheFlightFrag)
									.commit();
						}

						FragmentUtils.showDialogFragment(getSupportFragmentManager(),
								new FlightSearchFragment());
					}
				});

				intent.removeExtra("ADD_FLIGHT");
			}
			else {
				// Clear change reasons the user has already seen
				for (Flight flight : mApp.getFlightList()) {
					if (flight.mChangeReason != null && flight.mChangeReason.length() > 0
							&& flight.mHasSeenChange) {
						flight.mChangeReason = null;
						flight.mHasSeenChange = false;
					}
				}
			}
		}
	}

	private void clearStackAndShowFlightList() {
		// The stack is cleared, then the list is added without animation while the flights button
		// fragment is hidden.
		FragmentUtils.navigateHomeImmediate(HoneycombFlightMapActivity.this, true);
		MyFlightsFragment fragment = new MyFlightsFragment();
		Fragment fragmentToHide = getSupportFragmentManager().findFragmentByTag(
				FlightsButtonFragment.class.toString());
		boolean toUseAnimationTransition = false;
		FragmentUtils.addFragment(getSupportFragmentManager(), fragment, fragmentToHide,
				"base", toUseAnimationTransition);
	}

	public void requestFTProPurchase() {
		BillingUtils.requestFTProPurchase(this, mBillingService);
	}

	public void setProIconVisibility() {
		// The logo, which carries the Pro mark, is shown only when TripIt can be used.
		getActionBar().setDisplayUseLogoEnabled(TripIt.canUseTripIt(this));
	}

	public void startTripItAuthTask() {
		Intent i = new Intent(this, TripItAuthActivity.class);
		startActivityForResult(i, REQUEST_CODE_TRIPIT_AUTH);
	}

	public void setAlternateDelayIcons(boolean tableIsChecked) {
		// The choice is also stored on the application so later delay overlays start with it.
		mApp.mUseAlternateDelayIcons = tableIsChecked;
		mDelaysOverlay.setAlternateIcons(tableIsChecked);
		mMapView.invalidate();
	}

	/**
	 * Shows/hides the fragment container
	 * If showing, sets focus to the container
	 */
	private void toggleFragmentContainer() {
		View fragmentContainer = findViewById(R.id.fragment_container);

		// An INVISIBLE container is left unchanged; only VISIBLE and GONE are toggled.
		switch (fragmentContainer.getVisibility()) {
		case View.VISIBLE:
			hideFragmentContainer();
			break;
		case View.GONE:
			showFragmentContainer();
			break;
		}
	}

	private void hideFragmentContainer() {
		mFragmentContainer = findViewById(R.id.fragment_container);

		// Do not run the animation if already animated
		Animation oldAnimation = mFragmentContainer.getAnimation();
		// A running slide is not interrupted; the call simply returns.
		if (oldAnimation != null && !oldAnimation.hasEnded()) {
			return;
		}

		Animation animation = AnimationUtils.loadAnimation(this, R.anim.slide_out_left);

		animation.setAnimationListener(new Animation.AnimationListener() {

			@Override
			public void onAnimationStart(Animation animation) {
			}

			@Override
			public void onAnimationRepeat(Animation animation) {
			}

			@Override
			public void onAnimationEnd(Animation animation) {
				// The container becomes GONE only after the slide finishes, so it stays visible
				// while animating out.
				mFragmentContainer.setVisibility(View.GONE);
			}
		});

		mFragmentContainer.startAnimation(animation);
	}

	public void showFragmentContainer() {
		mFragmentContainer = findViewById(R.id.fragment_container);

		// Do not run the animation if already animated
		Animation oldAnimation = mFragmentContainer.getAnimation();
		if (oldAnimation != null && !oldAnimation.hasEnded()) {
			return;
		}

		Animation animation = AnimationUtils.loadAnimation(this, R.anim.slide_in_right);

		// The container is made visible before the slide starts so the animation can be seen, then
		// focus moves into it.
		mFragmentContainer.setVisibility(View.VISIBLE);
		mFragmentContainer.startAnimation(animation);
		mFragmentContainer.requestFocus();
	}

	private void setLastUpdatedTime() {
		Calendar cal = mApp.mLastUpdated;
		// Nothing is shown before the first update time exists, or on devices other than Google
		// TV.
		if (cal != null) {
			if (AndroidUtils.isGoogleTv(this)) {
				TextView lastUpdatedTextView = (TextView) findViewById(R.id.last_updated_text_view);
				// Offline shows the clock time of the last update; online shows relative elapsed
				// time from TimeSince.
				if (!mApp.mIsOnline) {
					Date d = cal.getTime();
					DateFormat timeFormat = android.text.format.DateFormat.getTimeFormat(this);
					lastUpdatedTextView.setText(getString(R.string.time_updated_template_offline,
							timeFormat.format(d)));
				}
				else {
					long d = cal.getTimeInMillis();
					lastUpdatedTextView.setText(getString(R.string.time_updated_template,
							TimeSince.getTimeSince(this, d)));
				}
			}
		}
	}

	/**
	 * Sets the local time on the status bar
	 */
	private void setLocalTime() {
		if (AndroidUtils.isGoogleTv(this)) {
			// The current time is formatted with FlightViewsHelper's time format.
			FlightViewsHelper helper = new FlightViewsHelper(this);
			TextView localTimeTextView = (TextView) findViewById(R.id.local_time_text_view);
			Date localTime = new Date();
			localTimeTextView.setText(helper.getTimeFormat().format(localTime));
		}
	}

	/**
	 * Sets up the action bar for Google TV
	 */
	private void setupActionBar() {
		findViewById(R.id.action_bar).setVisibility(View.VISIBLE);

		// Moves the focus from the buttons to the fragment on top on D-pad right
		View.OnKeyListener actionButtonKeyListener = new View.OnKeyListener() {
			@Override
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				// Returning false lets the system handle D-pad right normally; true means focus
				// was moved into the top fragment.
				boolean interceptHandled = false;
				switch (keyCode) {
				case KeyEvent.KEYCODE_DPAD_RIGHT:
					if (event.getAction() == KeyEvent.ACTION_DOWN) {
						View fragmentContainer;
						if ((fragmentContainer = findViewById(R.id.fragment_container)) != null
								&& fragmentContainer.getVisibility() == View.VISIBLE) {
							Fragment fragment = getFragmentOnTop();
							if (fragment != null) {
								if (fragment instanceof MyFlightsFragment
										&& mApp.getFlightList().size() == 0) {
									// With an empty flight list, break leaves interceptHandled
									// false, so the normal focus search runs.
									break;
								}

								fragment.getView().requestFocus();
								interceptHandled = true;
							}
						}
					}
					break;
				}
				return interceptHandled;
			}
		};

		View fragmentButton = findViewById(R.id.action_bar_flights_button);
		fragmentButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				toggleFragmentContainer();
			}
		});
		// All four buttons share the same key listener, so D-pad right from any of them enters the
		// top fragment.
		fragmentButton.setOnKeyListener(actionButtonKeyListener);

		View addFlightButton = findViewById(R.id.action_bar_add_flight_button);
		addFlightButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				FlightSearchFragment flightSearchFragment = new FlightSearchFragment();
				FragmentUtils.showDialogFragment(getSupportFragmentManager(), flightSearchFragment);
			}
		});
		addFlightButton.setOnKeyListener(actionButtonKeyListener);

		View refreshButton = findViewById(R.id.action_bar_refresh_button);
		refreshButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				startRefreshFlightsTask();
			}
		});
		refreshButton.setOnKeyListener(actionButtonKeyListener);

		View menuButton = findViewById(R.id.action_bar_menu_button);
		menuButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				openOptionsMenu();
			}
		});
		menuButton.setOnKeyListener(actionButtonKeyListener);

		// The flights button holds the initial focus when the Google TV action bar appears.
		fragmentButton.requestFocus();
	}

	/**
	 * Sets up the status bar for Google TV
	 */
	private void setupStatusBar() {
		findViewById(R.id.status_bar).setVisibility(View.VISIBLE);

		setLastUpdatedTime();
		setLocalTime();
	}

	/*
	 * CALLBACK METHODS
	 */

	@Override
	public void onEditTripItField() {
		CannotEditTripItDialogFragment frag = new CannotEditTripItDialogFragment();
		// Shown instead of an editor, since TripIt fields cannot be edited.
		frag.show(getSupportFragmentManager(), CannotEditTripItDialogFragment.TAG);
	}

	@Override
	public void onAirportSelected(int action, String airportCode) {
		switch (action) {
		// Terminal map
		case 1: {
			Intent intent = new Intent(this, TerminalMapActivity.class);
			intent.putExtra("AIRPORT_CODE", airportCode);
			startActivity(intent);
			break;
		}
		// Flight board
		case 2: {
			// Three outcomes: open the board through a handler when one is available, offer an
			// upgrade when the board app is installed without one, or open the upsell screen
			// otherwise.
			if (OpenAirportIntentUtils.isIntentHandlerAvailable(this)) {
				Intent intent = OpenAirportIntentUtils.getIntent(airportCode, true);
				startActivity(intent);
			}
			else if (OpenAirportIntentUtils.isFlightBoardInstalled(this)) {
				FlightBoardUpgradeDialogFragment fragment = new FlightBoardUpgradeDialogFragment();
				fragment.show(getSupportFragmentManager(), "FlightBoardUpgradeDialog");
			}
			else {
				Intent intent = new Intent(this, FlightBoardUpsellActivity.class);
				startActivity(intent);
			}
			break;
		}
		}
	}

	@Override
	public void onFTProUpsellLearnMore() {
		Intent aboutIntent = AboutActivityIntentUtils.getHoneycombAboutActivityIntentForUpsell(this);
		startActivity(aboutIntent);
	}

	@Override
	public void onFTProUpsellNoThanks() {
		// Do nothing
	}

	@Override
	public void onShareSingleFlight(Flight flight) {
		// The flight is set before retrieval starts so onShareUrlRetrieved can read it back from
		// the helper.
		mShareUrlHelper.setFlight(flight);

		// The progress dialog is tagged so onShareUrlRetrieved can find and remove it.
		new ShareUrlProgressDialogFragment().show(getSupportFragmentManager(), "ShareUrlProgressDialogFragment");
		mShareUrlHelper.startUrlRetrieval();
	}

	@Override
	public ProgressDialog getShareUrlProgressDialog() {
		return mShareUrlHelper.getProgressDialog();
	}

	@Override
	public void onShareUrlRetrieved(String url) {
		FragmentManager fm = getSupportFragmentManager();
		Fragment progressDialogFragment = fm.findFragmentByTag("ShareUrlProgressDialogFragment");
		if (progressDialogFragment != null) {
			// The progress dialog is removed before the share chooser opens.
			fm.beginTransaction().remove(progressDialogFragment).commit();
		}

		// Get the application title
		String appName;
		if (TripIt.canUseTripIt(this)) {
			appName = getResources().getString(R.string.app_name_pro);
		}
		else {
			appName = getResources().getString(R.string.app_name);
		}

		// The app name matches the title variant: Pro when TripIt is usable, standard otherwise.
		SocialUtils.sendFlightInfo(this, mShareUrlHelper.getFlight(), url, appName);
	}

	@Override
	public ArrayList<Flight> getFlightsForBeam() {
		FlightInfoFragment infoFragment = (FlightInfoFragment) getSupportFragmentManager().findFragmentByTag(
				FlightInfoFragment.class.toString());
		ArrayList<Flight> flights;
		// A visible flight info fragment limits the beam to its one flight; otherwise the
		// application's full saved list is returned as given.
		if (infoFragment != null && infoFragment.isVisible()) {
			// Open flight information is being viewed, send that flight details
			flights = new ArrayList<Flight>();
			flights.add(infoFragment.getFlightInfoHelper().getFlight());
		}
		else {
			// Open flight information is not being viewed, send all saved flights
			flights = mApp.getFlightList();
		}

		return flights;
	}
}
