package com.sollaza.flighttrack.app;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Application;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.v4.app.NotificationCompat;
import android.text.format.DateUtils;
import android.widget.Toast;

import com.flurry.android.FlurryAgent;
import com.sollaza.android.DebugUtils;
import com.sollaza.android.Log;
import com.sollaza.android.util.AndroidUtils;
import com.sollaza.android.util.IoUtils;
import com.sollaza.android.util.NetUtils;
import com.sollaza.flightlib.data.Flight;
import com.sollaza.flightlib.data.sources.FlightStatsDbUtils;
import com.sollaza.flightlib.utils.SocialUtils;
import com.sollaza.flighttrack.R;
import com.sollaza.flighttrack.data.AirportFlightsContainer;
import com.sollaza.flighttrack.data.FlightsContainer;
import com.sollaza.flighttrack.data.TripItFlightListTransform;
import com.sollaza.flighttrack.data.sources.TripIt;
import com.sollaza.flighttrack.data.sources.TripItSession;
import com.sollaza.flighttrack.helper.DialogCreatorHelper;
import com.sollaza.flighttrack.maps.OverlayUpdaterService;
import com.sollaza.flighttrack.maps.UpdateableOverlay;
import com.sollaza.flighttrack.utils.DataUtils;
import com.nullwire.trace.ExceptionHandler;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.GregorianCalendar;
import java.util.TimeZone;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * App-wide state: saved flights, TripIt session, update alarms and flight-change notifications.
 * Methods reading flights call loadSavedFlights first.
 */
public class FlightTrackApp extends Application {

	public int mVersion = 1;

	/**
	 * If the last flight landed less than this many milliseconds ago, keep updating at the fast interval.
	 */
	private static final long POST_FAST_UPDATE_CUTOFF = DateUtils.HOUR_IN_MILLIS * 2;
	/**
	 * If the next event is less than this many milliseconds away, update at the fast interval.
	 */
	private static final long FAST_UPDATE_CUTOFF = DateUtils.HOUR_IN_MILLIS * 6;
	/**
	 * If the next event is less than this many milliseconds away, update at the medium interval.
	 */
	private static final long MEDIUM_UPDATE_CUTOFF = DateUtils.DAY_IN_MILLIS;

	// Update intervals
	private static final long FAST_UPDATE_INTERVAL = DateUtils.MINUTE_IN_MILLIS * 5;
	private static final long MEDIUM_UPDATE_INTERVAL = DateUtils.HOUR_IN_MILLIS;
	private static final long SLOW_UPDATE_INTERVAL = DateUtils.HOUR_IN_MILLIS * 6;
	private static final long WALLPAPER_UPDATE_INTERVAL = DateUtils.MINUTE_IN_MILLIS * 15;

	// Flight delay limits
	private static final int FLIGHT_DELAY_MAJOR = 1000 * 60 * 60;

	/**
	 * Time intervals (in milliseconds) for showing the most relevant "day" of flights.
	 * Essentially, this means if the last flight is within 10 minutes, show it. Otherwise, if the next flight is
	 * within 3 hours, show it. Otherwise, show the last flight if it is within 2 hours.
	 */
	private static final long DISPLAY_LAST_FLIGHT_CUTOFF = DateUtils.MINUTE_IN_MILLIS * 10; // 10 min
	private static final long DISPLAY_NEXT_FLIGHT_CUTOFF = DateUtils.HOUR_IN_MILLIS * 3; // 3 hours
	private static final long DISPLAY_LAST_FLIGHT_CUTOFF2 = DateUtils.HOUR_IN_MILLIS * 2; // 2 hours

	public static boolean IS_REVIEW_COPY = false;
	public static String REVIEW_DEADLINE = "20100215";

	public static final boolean IS_AMAZON = false;

	//The data structure to hold all flights (possibly from multiple sources)
	public FlightsContainer mFlightContainer;

	/**
	 * Used with wallpaper to hold all flights for an airport.
	 */
	public AirportFlightsContainer mAirportFlights;

	/**
	 * TripIt add-on data.
	 */
	public TripItSession mTripItAuth;

	private static final String LAUNCH_DATA = "launch.dat";

	private static final String GENERAL_DATA_FILENAME = "flighttrack.dat";

	public static final int LAUNCH_DIALOG_NONE = 0;
	public static final int LAUNCH_DIALOG_UPSELL = 1;
	public static final int LAUNCH_DIALOG_PRO_INSTALLED = 2;
	public static final int LAUNCH_DIALOG_WIDGET = 3;
	public static final int LAUNCH_DIALOG_REVIEW = 4;

	private static final String TRIP_IT_SESSION_FILENAME = "tripit.auth";

	/**
	 * This is the last time FlightTrack was "fully" updated, set after a successful refresh of the flights.
	 */
	public Calendar mLastUpdated;

	/**
	 * The last time FT expects its next update.
	 */
	private Calendar mNextUpdateExpected;

	//The data structure to hold all flights passed over as parameters
	public ArrayList<Flight> mFlightsAsParams;

	// This is used to determine if FlightTrack should schedule its own updates (whenever detect internet connection)
	// or insist on manual refreshing
	public boolean mIsOnline;

	// If this is true, the database is loaded properly. If it is not true, FT cannot function.
	private boolean mDatabaseLoaded;

	// This is set to true when the app is running (i.e. not in background)
	public boolean mIsActive = false;

	// If this is set to false, the standard delay icons that show up when you start a delay will be used.
	// If this is set to true, the "dot" versions of those same icons will be used instead.
	public boolean mUseAlternateDelayIcons = false;

	/**
	 * Set on a background thread by setNotificationUri; null until it finishes.
	 */
	private Uri mNotificationUri = null;

	private static final String SHOW_ADD_FLIGHT_TIP = "SHOW_ADD_FLIGHT_TIP";

	/**
	 * List of overlays that require updating.
	 * More things can be added here if they ever require updating over time.
	 */
	private ArrayList<UpdateableOverlay> mOverlaysToUpdate;

	@Override
	public void onCreate() {
		super.onCreate();

		// Non-release builds log at level 0; release builds with the log enabler log at level 1;
		// other release builds register the crash trace handler and log at level 5.
		boolean loggerInstalled = DebugUtils.isLogEnablerInstalled(this);
		if (!AndroidUtils.isRelease(this)) {
			Log.configureLogging("FlightTrack", 0);
		}
		else if (!loggerInstalled) {
			ExceptionHandler.register(this, "http://www.app-support.example/appsupport/trace.php");
			Log.configureLogging("FlightTrack", 5);
		}
		else {
			Log.configureLogging("FlightTrack", 1);
		}

		initializeApp();
	}

	@Override
	public void onLowMemory() {
		super.onLowMemory();

		// Do some app-wide memory freeing here
		// Not the best solution, since it doesn't deal with multiple weather overlays
		try {
			Class<?> weatherClass = Class.forName("com.sollaza.flighttrack.maps.WeatherOverlay");
			Method clearMethod = weatherClass.getMethod("clearWeatherImage");
			// invoke(null) calls clearWeatherImage as a static method; any failure, including a
			// missing class, is only logged.
			clearMethod.invoke(null);
		}
		catch (Exception e) {
			Log.w("Low memory error - could not clear weather overlay image via reflection.", e);
		}
	}

	@Override
	public void onTerminate() {
		// Android calls onTerminate only in emulated process environments, never on production
		// devices, so this save cannot be counted on; flight edits save where they happen.
		super.onTerminate();
		Log.v("FlightTrack is terminating.");

		Intent updateIntent = new Intent(this, FlightUpdaterService.class);
		stopService(updateIntent);

		// Make sure we have all flights saved
		saveFlights();
	}

	/**
	 * On database failure this returns before the sound lookup, TripIt handling and startup
	 * refresh, leaving mDatabaseLoaded false so isAppInitialized retries.
	 */
	public void initializeApp() {
		mIsOnline = true;

		try {
			// Make sure the user has the database before doing *any* operations
			FlightStatsDbUtils.createDatabaseIfNotExists(this);

			// If we were able to create the database, it means it loaded properly
			mDatabaseLoaded = true;
		}
		catch (IOException e) {
			Log.e("Could not create database!", e);
			DebugUtils.submitMessage(this, "Could not create database on boot:\n" + e.toString());
			mDatabaseLoaded = false;
			return;
		}

		// Load the notification sound on a low-priority background thread
		new Thread(new Runnable() {
			public void run() {
				android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_BACKGROUND);
				setNotificationUri();
			}
		}).start();

		if (TripIt.canUseTripIt(this, true)) {
			loadTripItAuth();
		}
		else {
			deleteTripItDataIfExists();
		}

		// Schedule a delayed startup refresh if there is anything to update
		if (getNextUpdateInterval() != -1) {
			Log.i("Scheduling startup refresh from app.");
			scheduleUpdate(DateUtils.SECOND_IN_MILLIS * 30);
		}
	}

	/**
	 * Reruns full initialization on each call until the database loads; false while it still
	 * cannot.
	 */
	public boolean isAppInitialized() {
		if (!mDatabaseLoaded) {
			initializeApp();
		}
		return mDatabaseLoaded;
	}

	/**
	 * At most one dialog per launch, in this order: pro welcome once when the add-on is usable and
	 * TripIt is not authorized; upsell exactly on launch 10 without the add-on; widget help once
	 * from launch 5; review request once from launch 50. Each flag is committed before returning,
	 * so no dialog repeats.
	 */
	public int showLaunchDialog() {
		// Only the launch-10 branch keeps this initial value; every other path returns or
		// reassigns it.
		int dialog = LAUNCH_DIALOG_UPSELL;

		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
		SharedPreferences.Editor editor = prefs.edit();

		// The first time the upgrade is available, show the pro installed dialog
		boolean hasUpgrade = TripIt.canUseTripIt(this, true);
		if (hasUpgrade && !prefs.contains("hasShownProWelcome")) {
			editor.putBoolean("hasShownProWelcome", true);
			editor.commit();

			// If user already has TripIt add-on set up, do not bother showing welcome dialog.
			if (mTripItAuth == null || !mTripItAuth.isAuthorized()) {
				// TripIt add-on was not set up
				return LAUNCH_DIALOG_PRO_INSTALLED;
			}
		}

		int numLaunches = getNumberOfLaunches();

		// On the 10th launch, show the upgrade screen
		if (!hasUpgrade && numLaunches == 10 && !prefs.contains("hasShownProUpsell")) {
			editor.putBoolean("hasShownProUpsell", true);
			editor.commit();
		}
		// From the 5th launch on, show widget dialog once
		else if (numLaunches >= 5 && !prefs.contains("hasShownWidgetHelp")) {
			editor.putBoolean("hasShownWidgetHelp", true);
			editor.commit();

			dialog = LAUNCH_DIALOG_WIDGET;
		}
		// From the 50th launch on, ask for a review once
		else if (numLaunches >= 50 && !prefs.contains("hasShownReviewNag")) {
			editor.putBoolean("hasShownReviewNag", true);
			editor.commit();

			dialog = LAUNCH_DIALOG_REVIEW;
		}
		else {
			dialog = LAUNCH_DIALOG_NONE;
		}

		return dialog;
	}

	/**
	 * A missing or unreadable file counts as 0 launches.
	 */
	public int getNumberOfLaunches() {
		int numLaunches = 0;

		File launchDataFile = getFileStreamPath(LAUNCH_DATA);
		if (launchDataFile.exists()) {
			try {
				String str = IoUtils.readStringFromFile(LAUNCH_DATA, this);
				numLaunches = Integer.parseInt(str);
			}
			catch (IOException e) {
				Log.w("Couldn't read launch data file, too bad.", e);
			}
			catch (NumberFormatException e) {
				Log.w("Couldn't parse launch data file, too bad.", e);
			}
		}

		return numLaunches;
	}

	public void incrementNumLaunches() {
		int numLaunches = getNumberOfLaunches();
		numLaunches++;

		try {
			IoUtils.writeStringToFile(LAUNCH_DATA, numLaunches + "", this);
		}
		catch (IOException e) {
			Log.w("Couldn't write launch data file, too bad.", e);
		}

		Log.d("Number of FT launches: " + numLaunches);
	}

	public boolean toShowAddFlightTip() {
		// Class.toString() yields "class " plus the qualified name, so this file is separate from
		// the default preferences. The tip shows by default.
		return getSharedPreferences(FlightTrackApp.class.toString(), MODE_PRIVATE).getBoolean(SHOW_ADD_FLIGHT_TIP,
				true);
	}

	public void neverShowAddFlightTipAgain() {
		getSharedPreferences(FlightTrackApp.class.toString(), MODE_PRIVATE).edit()
				.putBoolean(SHOW_ADD_FLIGHT_TIP, false).commit();
	}

	/**
	 * Find the flight in the saved flights list for flightToFind and return that element
	 *
	 * @param flightToFind
	 * @return flightToFind, as stored in the saved flights list
	 */
	public Flight getFlight(Flight flightToFind) {
		loadSavedFlights();
		return mFlightContainer.getFlight(flightToFind);
	}

	public void saveTripItAuth() {
		if (mTripItAuth != null) {
			Log.d("Saving TripIt auth information...");
			try {
				IoUtils.writeStringToFile(TRIP_IT_SESSION_FILENAME, mTripItAuth.toJson().toString(), this);
			}
			catch (Exception e) {
				Log.e("Could not save TripIt auth data.", e);
			}
		}
		else {
			Log.w("There is no TripIt auth info, not saving.");
		}
	}

	public void loadTripItAuth() {
		if (getFileStreamPath(TRIP_IT_SESSION_FILENAME).exists()) {
			Log.d("Loading TripIt auth information...");
			try {
				// On any failure mTripItAuth keeps its previous value.
				String authJson = IoUtils.readStringFromFile(TRIP_IT_SESSION_FILENAME, this);
				mTripItAuth = new TripItSession(new JSONObject(authJson));
			}
			catch (Exception e) {
				Log.e("Could not load TripIt auth data.", e);
			}
		}
	}

	public void deleteTripItDataIfExists() {
		// Clean up the now unusued TripIt auth file
		File tripItAuthFile = getFileStreamPath(TRIP_IT_SESSION_FILENAME);
		if (tripItAuthFile.exists()) {
			Log.i("TripIt auth file exists but TripIt add-on is not installed, deleting.");
			tripItAuthFile.delete();
		}

		if (mTripItAuth != null) {
			mTripItAuth.clearAuthorization();
			mTripItAuth = null;
		}

		// Remove all flights with TripIt id (if they exist)
		if (mFlightContainer != null) {
			mFlightContainer.transformFlightList(new TripItFlightListTransform(), this);
			mFlightContainer.saveFlights(this);
		}

		onFlightsChanged();
	}

	public void tripItLogout() {
		deleteTripItDataIfExists();
		Toast.makeText(this, R.string.tripit_deauth_toast, Toast.LENGTH_SHORT).show();
	}

	/**
	 * Both containers must exist, and only loadSavedFlights creates them. The general data file
	 * holds "version" and, when set, "lastUpdated" with its time zone ID; a failure there is
	 * logged after the flight files were written.
	 */
	public synchronized void saveFlights() {
		Log.d("Saving flights to disk...");
		mFlightContainer.saveFlights(this);
		mAirportFlights.saveFlights(this);

		// Save general app data
		try {
			JSONObject obj = new JSONObject();
			obj.put("version", mVersion);

			// Last updated time
			if (mLastUpdated != null) {
				obj.put("lastUpdated", mLastUpdated.getTimeInMillis());
				obj.put("lastUpdatedTimeZone", mLastUpdated.getTimeZone().getID());
			}

			IoUtils.writeStringToFile(GENERAL_DATA_FILENAME, obj.toString(), this);
		}
		catch (IOException e) {
			Log.e("Could not save general app data to file.", e);
		}
		catch (JSONException e) {
			Log.e("Could not create JSON object for saving general app data.", e);
		}

		Log.v("Flights saved.");
	}

	public void loadSavedFlights() {
		Log.v("Retrieving saved flights...");

		// Containers are created once; their own loadSavedFlights still runs on every call.
		if (mFlightContainer == null) {
			mFlightContainer = new FlightsContainer();
		}

		//We always load the saved airport flights so that a reference to this object exists
		// in the case that it is needed.
		if (mAirportFlights == null) {
			mAirportFlights = new AirportFlightsContainer();
		}

		mFlightContainer.loadSavedFlights(this);
		mAirportFlights.loadSavedFlights(this);

		File genData = getFileStreamPath(GENERAL_DATA_FILENAME);
		if (genData.exists()) {
			Log.v("Loading general app data from disk...");

			// Only load the data if it hasn't been loaded previously
			if (mLastUpdated == null) {
				try {
					JSONObject obj = new JSONObject(IoUtils.readStringFromFile(GENERAL_DATA_FILENAME, this));

					// Last updated time
					if (obj.has("lastUpdated")) {
						GregorianCalendar cal = new GregorianCalendar();
						cal.setTimeInMillis(obj.getLong("lastUpdated"));
						// Setting the zone after the millis keeps the same instant. A
						// "lastUpdated" without its zone key throws JSONException and leaves
						// mLastUpdated null.
						cal.setTimeZone(TimeZone.getTimeZone(obj.getString("lastUpdatedTimeZone")));
						mLastUpdated = cal;
					}
				}
				catch (IOException e) {
					Log.d("Failed to load general app data from disk.", e);
				}
				catch (JSONException e) {
					Log.d("Failed to parse general app data JSON.", e);
				}
			}
		}
	}

	/**
	 * Updates all registered overlays and schedules the next overlay update.
	 */
	public synchronized void refreshOverlays() {
		// With no registered overlay nothing is rescheduled, so overlay alarms stop until
		// addOverlayToUpdate runs.
		if (mOverlaysToUpdate == null || mOverlaysToUpdate.size() == 0) {
			return;
		}

		if (NetUtils.isOnline(this) && mIsActive) {
			for (UpdateableOverlay overlay : mOverlaysToUpdate) {
				overlay.update();
			}

			// Schedule the next update!
			scheduleOverlayUpdate(0);
		}
		else {
			// While offline or in the background, overlays wait at least FAST_UPDATE_INTERVAL, 5
			// minutes.
			scheduleOverlayUpdate(FAST_UPDATE_INTERVAL);
		}
	}

	public synchronized boolean refreshFlights() {
		Log.i("Refreshing saved flights...");
		Log.d("Is FT considered active: " + mIsActive);

		loadSavedFlights();

		if (!NetUtils.isOnline(this)) {
			goOffline();
			return false;
		}

		/*
		 * Count the flights that need a notification before and after the refresh;
		 * a notification is shown only when that count has changed.
		 */
		ArrayList<Flight> notifiedFlights = mFlightContainer.getNotificationFlights();
		// Counted before refreshFlights changes the container, so the comparison below reflects
		// this refresh only.
		int numNotifiedFlights = notifiedFlights.size();

		if (!mFlightContainer.refreshFlights(this)) {
			goOffline();
			return false;
		}

		if (DataUtils.isLiveWallpaperRunning()) {
			mAirportFlights.refreshFlights(this);
		}

		mLastUpdated = Calendar.getInstance();
		// Cleared so that onFlightsChanged below, through scheduleUpdate(), records a fresh
		// expected time measured from this refresh; doResumeActivities compares against it.
		mNextUpdateExpected = null;

		mIsOnline = true;

		// Only want to show notifications if it's currently set to true
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);

		notifiedFlights = mFlightContainer.getNotificationFlights();
		int newNumNotifiedFlights = notifiedFlights.size();

		// Only do any of this if the shared preference is true.  Otherwise, no biggie.
		if (prefs.getBoolean(getString(R.string.show_notifications_key), true)) {
			/*
			 * If at least one flight's status has changed, then do what we need to do here.
			 */
			if (numNotifiedFlights != newNumNotifiedFlights && newNumNotifiedFlights > 0) {
				/*
				 * There are two types of notifications here:
				 * 1) If exactly one flight has changed, we want to show that one's information in the notification.
				 * 2) If more than one flight has changed, we'll just do a general "n flights have changed" message.
				 *
				 * foo is the content title and bar is the content text.
				 */

				NotificationManager nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
				// The notification appears when the count changes and some flights remain, e.g. 2
				// to 1 or 0 to 3; 2 to 2 or 3 to 0 show nothing.
				int icon = R.drawable.notification_icon;
				long when = System.currentTimeMillis();
				String foo, bar, tickerText;

				if (newNumNotifiedFlights == 1) {
					Flight singleFlight = notifiedFlights.get(0);
					// Swaps in the instance stored in the saved list; getFlight reloads saved
					// flights first.
					singleFlight = getFlight(singleFlight);

					if (singleFlight.mExtraChangeReasons != null) {
						foo = getString(R.string.reason_title_conjunction,
								singleFlight.getPrimaryFlightCode().formatFlightCode(), singleFlight.mChangeReason);
						bar = singleFlight.mExtraChangeReasons;
					}
					else {
						foo = singleFlight.getPrimaryFlightCode().formatFlightCode();
						bar = singleFlight.mChangeReason;
					}
					tickerText = getString(R.string.changed_template_template,
							singleFlight.getPrimaryFlightCode().formatFlightCode());
				}
				else {
					tickerText = getString(R.string.flights_changed);

					String name = getString(R.string.app_name);
					if (TripIt.canUseTripIt(this)) {
						name = getString(R.string.app_name_pro);
					}
					foo = name;
					bar = getString(R.string.flights_changed_template_template, notifiedFlights.size());
				}

				NotificationCompat.Builder builder = new NotificationCompat.Builder(this);
				builder.setTicker(tickerText);
				builder.setSmallIcon(icon);
				builder.setWhen(when);
				builder.setAutoCancel(true);

				// Set notification sound, if the user desired one
				builder.setSound(getNotificationUri());

				if (prefs.getBoolean(getString(R.string.vibrate_key), true)) {
					builder.setDefaults(android.app.Notification.DEFAULT_VIBRATE);
				}
				if (prefs.getBoolean(getString(R.string.light_key), true)) {
					// The light blinks 300 ms on, 1000 ms off.
					builder.setLights(0xff00b1ea, 300, 1000);
				}

				Intent notificationIntent = new Intent(this, MyFlightsActivity.class);
				notificationIntent.putExtra("OPENED_FROM_NOTIFICATION", true);
				// PendingIntents match on their Intent apart from extras; FLAG_UPDATE_CURRENT
				// makes an existing match carry the extras given here.
				PendingIntent contentIntent = PendingIntent.getActivity(this, 0, notificationIntent,
						PendingIntent.FLAG_UPDATE_CURRENT);
				builder.setContentIntent(contentIntent);

				builder.setLargeIcon(((BitmapDrawable) getResources().getDrawable(R.drawable.notification_large))
						.getBitmap());
				builder.setContentTitle(foo);
				builder.setContentText(bar);

				builder.setNumber(newNumNotifiedFlights);

				// Use inbox style if >1 flights updated
				if (newNumNotifiedFlights > 1) {
					NotificationCompat.InboxStyle inbox = new NotificationCompat.InboxStyle();

					// Set header, and flight change reasons
					inbox.setBigContentTitle(bar);
					// In the inbox style the roles swap: the count text becomes the expanded title
					// and the app name the summary.
					inbox.setSummaryText(foo);
					for (Flight flight : notifiedFlights) {
						inbox.addLine(flight.getPrimaryFlightCode().formatFlightCode() + ": " + flight.mChangeReason);
					}

					builder.setStyle(inbox);
				}
				else { // Otherwise just a regular one
					// Index 0 is the only element, since the count is 1 here.
					Flight flight = notifiedFlights.get(0);

					// Add in sharing options for most cases, or alternate flights button for cancelled/long delay
					if (flight.mStatusCode.equals("C") || isFlightMajorDelayBeforeTakeoff(flight)) {
						Intent alternatesIntent = new Intent(this, FlightSearchActivity.class);
						alternatesIntent.setData(notifiedFlights.get(0).getAlternateData());
						PendingIntent alternatesPendingIntent = PendingIntent.getActivity(this, 0, alternatesIntent,
								PendingIntent.FLAG_UPDATE_CURRENT);
						builder.addAction(R.drawable.ic_notification_find_alternates,
								getString(R.string.find_alternate_flights), alternatesPendingIntent);
					}
					else {
						Intent shareIntent = SocialUtils.getShareFlightIntent(this, flight);
						PendingIntent sharePendingIntent = PendingIntent.getActivity(this, 0, shareIntent,
								PendingIntent.FLAG_UPDATE_CURRENT);
						builder.addAction(R.drawable.ic_notification_share, getString(R.string.Share_Flight),
								sharePendingIntent);

						String appName;
						if (TripIt.canUseTripIt(this)) {
							appName = getResources().getString(R.string.app_name_pro);
						}
						else {
							appName = getResources().getString(R.string.app_name);
						}
						Intent emailIntent = SocialUtils.getEmailFlightIntent(this, flight, 0, null, appName);
						PendingIntent emailPendingIntent = PendingIntent.getActivity(this, 1, emailIntent,
								PendingIntent.FLAG_UPDATE_CURRENT);
						builder.addAction(R.drawable.ic_notification_email, getString(R.string.Email_Flight),
								emailPendingIntent);
					}
				}

				// Really push the notification through
				nm.notify(1234567890, builder.build());
			}
		}

		saveFlights();
		onFlightsChanged();

		return true;
	}

	private boolean isFlightMajorDelayBeforeTakeoff(Flight flight) {
		// Only flights with status "S" qualify. More than FLIGHT_DELAY_MAJOR (3,600,000 ms, one
		// hour) between estimated and scheduled time, at departure or arrival, counts: scheduled
		// 10:00 and estimated 11:05 is true, 11:00 exactly is false. A missing time skips that
		// check.
		if (flight.mStatusCode.equals("S")) {
			// Departure times: scheduled (2) and estimated (3)
			Calendar origScheduledTime = flight.mOrigin.getDateTime(1, 2);
			Calendar origActualTime = flight.mOrigin.getDateTime(1, 3);

			if (origScheduledTime != null && origActualTime != null
					&& origActualTime.getTimeInMillis() - origScheduledTime.getTimeInMillis() > FLIGHT_DELAY_MAJOR) {
				return true;
			}

			// Arrival times: scheduled (2) and estimated (3)
			Calendar destScheduledTime = flight.getArrivalWaypoint().getDateTime(1, 2);
			Calendar destActualTime = flight.getArrivalWaypoint().getDateTime(1, 3);

			if (destScheduledTime != null && destActualTime != null
					&& destActualTime.getTimeInMillis() - destScheduledTime.getTimeInMillis() > FLIGHT_DELAY_MAJOR) {
				return true;
			}
		}

		return false;
	}

	/**
	 * The first call after being online flips the flag and notifies listeners, which also
	 * schedules an update; later calls only reschedule, so an update stays scheduled while
	 * offline.
	 */
	private void goOffline() {
		Log.w("FT is offline because it has no internet connection.");
		if (mIsOnline) {
			mIsOnline = false;
			onFlightsChanged();
		}
		else {
			scheduleUpdate();
		}
	}

	/**
	 * Adds a flight to the list.  Then returns true if successful.
	 *
	 * @param flight
	 * @return
	 */
	public boolean addFlight(Flight flight) {
		// When the container does not add the flight, nothing is saved or broadcast and false is
		// returned. Only the flight container is saved. The tip is turned off after the first
		// successful add.
		Log.i("Adding flight " + flight.mFlightHistoryId + " ...");

		loadSavedFlights();

		// Force save so that this flight is not somehow lost
		boolean needsSave = false;

		// Add if doesn't exist
		if (mFlightContainer.addFlight(flight)) {
			needsSave = true;
		}

		if (needsSave) {
			mFlightContainer.saveFlights(this);
		}

		// Notify listeners
		if (needsSave) {
			onFlightsChanged();
			Log.v("Added flight " + flight.mFlightHistoryId);

			// Disable Add Flight Tip on successful adding of flight
			if (toShowAddFlightTip()) {
				neverShowAddFlightTipAgain();
			}
			return true;
		}
		else {
			return false;
		}
	}

	/**
	 * Use this method to add multiple flights at once, which will avoid several refreshes
	 * and save operations by comparison to addFlight.
	 *
	 * @param flights
	 * @return true if at least one flight was added, false if none were.
	 */
	public boolean addFlights(ArrayList<Flight> flights) {
		// One save and one broadcast for the whole batch; an empty list returns false without
		// saving.
		Log.i("Adding multiple flights at once...");

		loadSavedFlights();

		boolean needsSave = false;
		for (Flight flight : flights) {
			Log.i("Adding flight " + flight.mFlightHistoryId + " ...");

			// Add if doesn't exist
			boolean added = false;
			if (mFlightContainer.addFlight(flight)) {
				needsSave = true;
				added = true;
			}

			if (added) {
				Log.v("Added flight " + flight.mFlightHistoryId);
			}
			else {
				Log.v("Failed to add flight " + flight.mFlightHistoryId);
			}
		}

		// Save if needed
		if (needsSave) {
			mFlightContainer.saveFlights(this);
		}

		// Notify listeners
		if (needsSave) {
			onFlightsChanged();
			return true;
		}
		else {
			return false;
		}
	}

	/**
	 * The bundled sound is used only after setNotificationUri has finished on its background
	 * thread and the user enabled it, which defaults to off; otherwise the ringtone preference,
	 * defaulting to the system notification sound.
	 */
	private Uri getNotificationUri() {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
		if (mNotificationUri != null
				&& prefs.getBoolean(getString(R.string.flighttrack_notification), false) == true) {
			return mNotificationUri;
		}
		else {
			return Uri.parse(prefs.getString(getString(R.string.ringtone_key),
					Settings.System.DEFAULT_NOTIFICATION_URI.toString()));
		}
	}

	private void setNotificationUri() {
		// Looks up the bundled sound by title and artist so repeated starts reuse one MediaStore
		// row instead of inserting another.
		Cursor cursor = getContentResolver().query(MediaStore.Audio.Media.INTERNAL_CONTENT_URI, null,
				MediaStore.MediaColumns.TITLE + " = 'FlightTrack'" + " AND " + MediaStore.Audio.Media.ARTIST
						+ " = 'Example Studio'",
				null, null);

		if (cursor.getCount() <= 0) {
			ContentValues values = new ContentValues();

			// Add the notification sound to file
			int id = R.raw.notification;
			values.put(MediaStore.MediaColumns.DATA, "android.resource://" + getPackageName() + "/" + id);
			values.put(MediaStore.MediaColumns.TITLE, "FlightTrack");
			values.put(MediaStore.MediaColumns.MIME_TYPE, "audio/ogg");
			values.put(MediaStore.Audio.Media.ARTIST, "Example Studio");
			// IS_NOTIFICATION false keeps the row from being flagged as a notification sound.
			values.put(MediaStore.Audio.Media.IS_NOTIFICATION, false);

			mNotificationUri = getContentResolver().insert(MediaStore.Audio.Media.INTERNAL_CONTENT_URI, values);
		}
		else {
			cursor.moveToFirst();
			mNotificationUri = Uri.parse(cursor.getString(cursor.getColumnIndex(MediaStore.MediaColumns.DATA)));
		}
		cursor.close();
	}

	/**
	 * Deletes a flight, assuming the flight is a flight already added.
	 *
	 * @param flight
	 * @return
	 */
	public boolean deleteFlight(Flight flight) {
		// TripIt flights are refused with a toast and false; otherwise saves and broadcasts only
		// when the container removed the flight.
		loadSavedFlights();

		if (flight.isTripItFlight()) {
			Toast.makeText(this, R.string.tripit_cannot_delete, Toast.LENGTH_LONG).show();
		}
		else {
			// Only remove if flight can be deleted (i.e., not modifiable by TripIt)
			boolean needsSave = false;
			if (mFlightContainer.deleteFlight(flight)) {
				mFlightContainer.saveFlights(this);
				needsSave = true;
			}

			if (needsSave) {
				Log.v("Success in deleting flight.");
				// Notify listeners
				onFlightsChanged();
				return true;
			}
			else {
				Log.w("Delete failed, could not find flight to delete.");
				return false;
			}
		}

		return false;
	}

	/**
	 * Use this method to delete multiple flights at once, which will avoid the overhead of
	 * repeated refreshes and save operations compared to deleteFlight.
	 *
	 * @param flights
	 * @return true if at least one flight was deleted, false if none were.
	 */
	public boolean deleteFlights(ArrayList<Flight> flights) {

		Log.i("Deleting multiple flights at once...");

		loadSavedFlights();

		// We can only delete flights that are not associated with TripIt
		// But since that may be more than one, we cannot simply throw up a toast if we encounter one
		ArrayList<Flight> prunedFlights = new ArrayList<Flight>();
		for (Flight flight : flights) {
			if (!flight.isTripItFlight()) {
				prunedFlights.add(flight);
			}
		}

		// If any flights cannot be deleted, display a toast
		if (prunedFlights.size() != flights.size()) {
			int strRes;
			if (flights.size() == 1) {
				strRes = R.string.tripit_cannot_delete;
			}
			else {
				strRes = R.string.tripit_cannot_delete_multiple;
			}
			Toast.makeText(this, strRes, Toast.LENGTH_LONG).show();
		}

		// Only remove if flight can be deleted (i.e., not modifiable by TripIt)
		boolean needsSave = false;
		for (Flight flight : prunedFlights) {
			if (mFlightContainer.deleteFlight(flight)) {
				needsSave = true;
			}
		}

		if (needsSave) {
			Log.v("Success in deleting flights.");
			mFlightContainer.saveFlights(this);
			// Notify listeners
			onFlightsChanged();
			return true;
		}
		else {
			Log.w("Delete failed, could not find flights to delete.");
			return false;
		}
	}

	/**
	 * Runs after every change to the flight list. mFlightContainer must exist, since its emptiness
	 * decides whether TimeChangeReceiver is enabled.
	 */
	private void onFlightsChanged() {
		// Make sure the next update is properly scheduled
		scheduleUpdate();

		// Broadcast to anyone who's listening that FT data has been updated
		Intent refreshedFlightsIntent = new Intent("com.sollaza.flighttrack.REFRESHED_FLIGHTS");
		sendBroadcast(refreshedFlightsIntent);

		// Enable/disable the time change receiver (only needs to run when we have saved flights)
		PackageManager pm = getPackageManager();
		ComponentName receiver = new ComponentName(this, TimeChangeReceiver.class);
		int state;
		if (mFlightContainer.isEmpty()) {
			Log.i("There are zero flights, disabling receivers.");
			state = PackageManager.COMPONENT_ENABLED_STATE_DISABLED;
		}
		else {
			Log.d("There are now flights, enabling receivers.");
			state = PackageManager.COMPONENT_ENABLED_STATE_ENABLED;
		}
		try {
			// DONT_KILL_APP keeps this process alive while the component state changes.
			pm.setComponentEnabledSetting(receiver, state, PackageManager.DONT_KILL_APP);
		}
		catch (Exception e) {
			Log.e("Could not enable/disable time change receiver component.", e);
		}
	}

	/**
	 * Add an updateable overlay to a list held by FlightTrackApp.
	 * Also, this will do a schedule update immediately.
	 *
	 * @param overlay
	 */
	public void addOverlayToUpdate(UpdateableOverlay overlay) {
		if (mOverlaysToUpdate == null) {
			mOverlaysToUpdate = new ArrayList<UpdateableOverlay>();
		}

		// Duplicates are detected with equals, so an overlay registered twice is updated once per
		// pass.
		if (!mOverlaysToUpdate.contains(overlay)) {
			mOverlaysToUpdate.add(overlay);
		}

		// A minimum of 0 schedules at the shortest registered overlay interval, replacing any
		// pending overlay alarm.
		scheduleOverlayUpdate(0);
	}

	/**
	 * Remove an overlay so that it no longer receives updates.
	 *
	 * @param overlay
	 */
	public boolean removeOverlayToUpdate(UpdateableOverlay overlay) {
		if (mOverlaysToUpdate != null) {
			// Any scheduled overlay alarm stays set; once the list is empty refreshOverlays
			// returns without rescheduling.
			return mOverlaysToUpdate.remove(overlay);
		}
		return false;
	}

	/**
	 * Schedules the overlays' update at the shortest overlay interval, but never sooner than the minimum.
	 *
	 * @param minimumInterval
	 */
	public void scheduleOverlayUpdate(long minimumInterval) {
		if (mOverlaysToUpdate == null || mOverlaysToUpdate.size() == 0) {
			return;
		}

		long interval = Long.MAX_VALUE;
		for (UpdateableOverlay overlay : mOverlaysToUpdate) {
			interval = Math.min(interval, overlay.getUpdateInterval());
		}

		// Example: overlays at 2 and 10 minutes with a minimum of 5 give 5 minutes; a minimum of 0
		// gives 2 minutes.
		interval = Math.max(interval, minimumInterval);

		Log.d("About to schedule an overlay update");
		scheduleUpdate(interval, getOverlayUpdatePendingIntent());
	}

	private PendingIntent getOverlayUpdatePendingIntent() {
		Intent updateIntent = new Intent(this, OverlayUpdaterService.class);
		return PendingIntent.getService(this, 0, updateIntent, 0);
	}

	public void scheduleUpdate() {
		// An existing expected time is kept, so rescheduling before a refresh never pushes it
		// later; refreshFlights clears it.
		long interval = getNextUpdateInterval();

		// If there is no expected time, make sure to set it so the app knows
		if (mNextUpdateExpected == null) {
			mNextUpdateExpected = Calendar.getInstance();
			// The cast to int is lossless for every positive interval from getNextUpdateInterval,
			// whose largest value is SLOW_UPDATE_INTERVAL, 6 hours or 21,600,000 ms.
			mNextUpdateExpected.add(Calendar.MILLISECOND, (int) interval);
		}

		scheduleUpdate(interval);
	}

	private PendingIntent getUpdatePendingIntent() {
		Intent updateIntent = new Intent(this, FlightUpdaterService.class);
		return PendingIntent.getService(this, 0, updateIntent, 0);
	}

	public void scheduleUpdate(long interval) {
		Log.d("About to schedule a flight update");
		scheduleUpdate(interval, getUpdatePendingIntent());
	}

	private void scheduleUpdate(long interval, PendingIntent operation) {
		// -1 means nothing needs updating; no alarm is set and any existing one stays in place.
		if (interval != -1) {
			AlarmManager am = (AlarmManager) getSystemService(ALARM_SERVICE);
			// Flight and overlay updates use PendingIntents for different services, so cancelling
			// one never removes the other; cancelling first leaves at most one alarm per
			// operation.
			am.cancel(operation);

			Log.d("Scheduling next operation to occur in " + interval / DateUtils.SECOND_IN_MILLIS + " seconds.");
			// RTC alarms use wall-clock time and do not wake the device; if it sleeps past the
			// time, the alarm runs when it next wakes.
			am.set(AlarmManager.RTC, System.currentTimeMillis() + interval, operation);
		}
	}

	public void cancelUpdates() {
		Log.i("Cancelling all upcoming background updates.");

		AlarmManager am = (AlarmManager) getSystemService(ALARM_SERVICE);

		// Cancel flight updates
		PendingIntent operation = getUpdatePendingIntent();
		am.cancel(operation);

		// Cancel overlay updates
		operation = getOverlayUpdatePendingIntent();
		am.cancel(operation);
	}

	public void startHelp(Activity activity) {
		Intent intent = new Intent(Intent.ACTION_VIEW);
		Uri uri = Uri.parse("http://www.app-support.example/support/help");
		intent.setData(uri);
		activity.startActivity(intent);
	}

	/**
	 * Return the next time in milliseconds in which an update should occur
	 *
	 * @return The next time in milliseconds, or -1 if there will be no next time.
	 */
	public long getNextUpdateInterval() {
		Log.v("Determining when to next run next update...");

		// This return skips flights and wallpaper entirely; it applies only while the app is in
		// the foreground and TripIt is authorized.
		if (mIsActive && TripIt.canUseTripIt(this) && mTripItAuth != null && mTripItAuth.isAuthorized()) {
			// We want to schedule the next update for every 5 minutes if we:
			// 1) Have the TripIt add-on, and
			// 2) It's authorized, and
			// 3) The user is currently using the app
			Log.v("TripIt is enabled, doing TripIt updates.");
			return DateUtils.MINUTE_IN_MILLIS * 5;
		}
		else {
			loadSavedFlights();

			long minUpdateTime = Long.MAX_VALUE;
			/*
			 * If we have a live wallpaper, update at least once per 15 minutes.
			 */
			if (DataUtils.isLiveWallpaperRunning()) {
				Log.v("Airport wallpaper is enabled, should update for at least it.");
				minUpdateTime = WALLPAPER_UPDATE_INTERVAL;
			}

			/*
			 * First, we check to see if a flight is underway or will start soon.
			 * The closer the next event, the more often we update.
			 */
			ArrayList<Flight> flights = getFlightList();
			Flight mostRelevantFlight;

			mostRelevantFlight = getNextFlight(flights);
			if (mostRelevantFlight != null) {
				// Pick the update interval based on how soon the next event is.
				long minTimeToNextEvent = getTimeToNearestEvent(mostRelevantFlight);
				Log.v("Determined that time until next event is " + (minTimeToNextEvent / DateUtils.SECOND_IN_MILLIS)
						+ " seconds");

				if (minTimeToNextEvent < FAST_UPDATE_CUTOFF) {
					minUpdateTime = Math.min(minUpdateTime, FAST_UPDATE_INTERVAL);
				}
				else if (minTimeToNextEvent < MEDIUM_UPDATE_CUTOFF) {
					minUpdateTime = Math.min(minUpdateTime, MEDIUM_UPDATE_INTERVAL);
				}
				else {
					minUpdateTime = Math.min(minUpdateTime, SLOW_UPDATE_INTERVAL);
				}
			}
			else {
				// If there is no next flight, check if the last flight is within some
				// number of hours.
				mostRelevantFlight = getLastFlight(flights);

				if (mostRelevantFlight != null) {
					// Here this is time since arrival, so a flight landed 90 minutes ago keeps
					// 5-minute updates and one landed 3 hours ago adds nothing.
					long minTimeFromLastEvent = getTimeToNearestEvent(mostRelevantFlight);
					if (minTimeFromLastEvent < POST_FAST_UPDATE_CUTOFF) {
						Log.v("Determined that last flight is still within range at "
								+ (minTimeFromLastEvent / DateUtils.SECOND_IN_MILLIS) + " seconds");
						minUpdateTime = Math.min(minUpdateTime, FAST_UPDATE_INTERVAL);
					}
				}
			}

			// Checked independently of next and last flights, so one repeating flight forces 5
			// minutes even with no dated events.
			for (Flight flight : mFlightContainer.getFlightList()) {
				// If we have just one repeating flight, we want the fast update interval
				if (flight.mIsRepeating) {
					Log.d("There is no next event, but since we have repeating flights the time until next event is minimal.");
					minUpdateTime = Math.min(minUpdateTime, FAST_UPDATE_INTERVAL);
					break;
				}
			}

			// If all else fails, there is no next update...
			if (minUpdateTime == Long.MAX_VALUE) {
				Log.d("There is no next flight event, time until next event is infinite.");
				return -1;
			}
			return minUpdateTime;
		}
	}

	/**
	 * Returns the most relevant flight, which is decided using the following algorithm:
	 * 1. If there's less than DISPLAY_LAST_FLIGHT_CUTOFF time to last flight:
	 * --return last flight
	 * 2. Otherwise, if there's less than DISPLAY_NEXT_FLIGHT_CUTOFF time to next flight:
	 * --return next flight
	 * 3. Otherwise, if there's less than DISPLAY_LAST_FLIGHT_CUTOFF2 time to last flight:
	 * --return last flight
	 * 4. Otherwise:
	 * --return next flight
	 *
	 * e.g. if the last flight landed an hour ago and the next flight is leaving in half an hour, we'll show the next flight.
	 * e.g. if the last flight landed an hour ago and there is no next flight, we'll show the last flight.
	 *
	 * @return The most relevant flight
	 */
	public Flight getMostRelevantFlight() {
		Log.v("Getting most relevant flight...");
		loadSavedFlights();
		Collection<Flight> flights = getFlightList();

		Flight lastFlight = getLastFlight(flights);
		Flight nextFlight = getNextFlight(flights);

		Flight mostRelevantFlight;

		// With no flights on either side this returns null.
		if (nextFlight == null) {
			Log.v("There is no next flight, return lastFlight by default.");
			mostRelevantFlight = lastFlight;
		}
		else if (lastFlight == null) {
			Log.v("There is no last flight, returning nextFlight by default.");
			mostRelevantFlight = nextFlight;
		}
		else {
			// Example: last landed 1 h ago, next departs in 4 h. 60 min is not under 10 min, 4 h
			// is not under 3 h, but 60 min is under 2 h, so the last flight is shown. With the
			// next departing in 2 h, the next flight is shown.
			long timeToLastFlight = getTimeToNearestEvent(lastFlight);
			long timeToNextFlight = getTimeToNearestEvent(nextFlight);
			Log.v("Time to last flight: " + timeToLastFlight + " ms; time to next flight: " + timeToNextFlight + " ms.");

			if (timeToLastFlight < DISPLAY_LAST_FLIGHT_CUTOFF) {
				Log.v("Time to last flight within first cutoff, returning last flight.");
				mostRelevantFlight = lastFlight;
			}
			else if (timeToNextFlight < DISPLAY_NEXT_FLIGHT_CUTOFF) {
				Log.v("Time to next flight within first cutoff, returning next flight.");
				mostRelevantFlight = nextFlight;
			}
			else if (timeToLastFlight < DISPLAY_LAST_FLIGHT_CUTOFF2) {
				Log.v("Time to last flight within second cutoff, returning last flight.");
				mostRelevantFlight = lastFlight;
			}
			else {
				Log.v("Last flight too far away, returning next flight by default.");
				mostRelevantFlight = nextFlight;
			}
		}

		return mostRelevantFlight;
	}

	/**
	 * Return the time to the nearest event (i.e. landing or takeoff)
	 *
	 * @param flight The flight to find time for
	 * @return the Time in milliseconds
	 */
	public long getTimeToNearestEvent(Flight flight) {
		// Always a distance, never negative: time until departure before takeoff, time since
		// arrival after landing, 0 in between or when status is "A", Long.MAX_VALUE for null.
		// Because past and future use one measure, callers apply it to both the next and the last
		// flight. Example: departure 14:00, now 13:20, gives 40 min; arrival 16:00, now 17:30,
		// gives 90 min.
		long timeUntilNearestEvent;

		if (flight == null) {
			timeUntilNearestEvent = Long.MAX_VALUE;
		}
		// If a flight is active, we are at the nearest event! Time is 0!
		else if (flight.mStatusCode.equals("A")) {
			timeUntilNearestEvent = 0;
		}
		else {
			Calendar cal = Calendar.getInstance();
			long currentTime = cal.getTimeInMillis();

			// Both waypoints need a most-relevant date time; getNextFlight and getLastFlight only
			// return flights that pass hasSufficientData.
			long departureTime = flight.mOrigin.getMostRelevantDateTime().getTimeInMillis();

			if (currentTime <= departureTime) {
				timeUntilNearestEvent = departureTime - currentTime;
			}
			else {
				long arrivalTime = flight.getArrivalWaypoint().getMostRelevantDateTime().getTimeInMillis();

				if (arrivalTime <= currentTime) {
					timeUntilNearestEvent = currentTime - arrivalTime;
				}
				else {
					// Between takeoff and landing, the flight is underway
					timeUntilNearestEvent = 0;
				}
			}
		}

		return timeUntilNearestEvent;
	}

	/**
	 * Gets the next flight from the given collection, depending on which flight is closest
	 * in terms of time.
	 *
	 * @param flights
	 * @return
	 */
	public Flight getNextFlight(Collection<Flight> flights) {
		// The first flight with status "A" wins outright, in list order. Otherwise the flight with
		// the soonest future departure or arrival wins, so a flight in the air but not marked "A"
		// still competes by its arrival. Null when every event is past or no flight has sufficient
		// data.
		Calendar cal = Calendar.getInstance();
		long currentTime = cal.getTimeInMillis();

		long minDeltaTime = Long.MAX_VALUE;
		Flight nextFlight = null;

		for (Flight flight : flights) {
			if (!flight.hasSufficientData()) {
				continue;
			}

			// If flight is currently active
			if (flight.mStatusCode.equals("A")) {
				return flight;
			}

			long departureTime = flight.mOrigin.getMostRelevantDateTime().getTimeInMillis();

			// If departure time is in the future
			if (currentTime < departureTime && departureTime - currentTime < minDeltaTime) {
				minDeltaTime = departureTime - currentTime;
				nextFlight = flight;
			}

			long arrivalTime = flight.getArrivalWaypoint().getMostRelevantDateTime().getTimeInMillis();

			// If arrival time is in the future
			if (currentTime < arrivalTime && arrivalTime - currentTime < minDeltaTime) {
				minDeltaTime = arrivalTime - currentTime;
				nextFlight = flight;
			}
		}

		return nextFlight;
	}

	/**
	 * Gets the flight with the most recent arrivel time in past from the given list.
	 *
	 * @param flights
	 * @return
	 */
	public Flight getLastFlight(Collection<Flight> flights) {
		// Picks the most recent past arrival, or the first flight with status "A". Such a flight
		// is then both next and last, and getMostRelevantFlight returns it because its time is 0.
		// Null when nothing has landed.
		Calendar cal = Calendar.getInstance();
		long currentTime = cal.getTimeInMillis();

		long minDeltaTime = Long.MAX_VALUE;
		Flight lastFlight = null;

		for (Flight flight : flights) {
			if (!flight.hasSufficientData()) {
				continue;
			}

			// If flight is active right now, it's obviously the last flight
			if (flight.mStatusCode.equals("A")) {
				return flight;
			}

			long arrivalTime = flight.getArrivalWaypoint().getMostRelevantDateTime().getTimeInMillis();

			// If arrival time is in the past
			if (arrivalTime < currentTime && currentTime - arrivalTime < minDeltaTime) {
				minDeltaTime = currentTime - arrivalTime;
				lastFlight = flight;
			}
		}

		return lastFlight;
	}

	public ArrayList<Flight> getFlightList() {
		// A new list, so callers may reorder or remove without touching the container; the Flight
		// objects are shared.
		ArrayList<Flight> flights = new ArrayList<Flight>();
		loadSavedFlights();
		flights.addAll(mFlightContainer.getFlightList());
		return flights;
	}

	public void doStartupActivities(Activity activity, Intent intent) {
		Log.d("FlightTrack just thinks it started up, running startup activities...");

		// Schedule a refresh shortly after startup
		scheduleUpdate(2000);
		Log.i("Scheduling startup refresh from FlightListActivity.");

		// Incremented before showLaunchDialog reads the count, so the first launch counts as 1.
		incrementNumLaunches();
		// Show certain alert dialogs based on number of launches
		switch (showLaunchDialog()) {
		case FlightTrackApp.LAUNCH_DIALOG_UPSELL:
			FlurryAgent.onEvent("Showed Upsell");
			DialogCreatorHelper dialogCreatorHelper = DialogCreatorHelper.getInstance(activity.getApplicationContext());
			dialogCreatorHelper.showDialog(activity, 10);
			break;
		case FlightTrackApp.LAUNCH_DIALOG_PRO_INSTALLED:
			DialogCreatorHelper.getInstance(activity.getApplicationContext()).showDialog(activity,
					16);
			break;
		case FlightTrackApp.LAUNCH_DIALOG_WIDGET:
			DialogCreatorHelper.getInstance(activity.getApplicationContext()).showDialog(activity,
					17);
			break;
		case FlightTrackApp.LAUNCH_DIALOG_REVIEW:
			DialogCreatorHelper.getInstance(activity.getApplicationContext()).showDialog(activity,
					24);
			break;
		}
	}

	/**
	 * Do whatever the "root" activity for this app needs to do when the app
	 * is resumed (MyFlightsActivity or Launcher)
	 */
	public void doResumeActivities() {
		// If the expected update time has passed, schedule an update soon
		if (mNextUpdateExpected != null) {
			// Catches an expected update not yet done, e.g. an RTC alarm held while the device
			// slept.
			Calendar cal = Calendar.getInstance();
			if (cal.after(mNextUpdateExpected)) {
				this.scheduleUpdate(2000);
			}
		}
	}
}
