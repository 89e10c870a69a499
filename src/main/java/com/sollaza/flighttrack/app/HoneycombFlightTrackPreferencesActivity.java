/*
 * Shows the app's settings screen from an XML preference resource and adjusts it to the device and
 * the date. Before the screen is built, it stores a default notification ringtone. It then drops
 * the notification settings on Google TV and drops the holiday setting on every day except
 * December 24 and 25. While the screen is visible, the app-wide active flag is set, and an
 * analytics session runs from start to stop. Each change to one of the watched map settings is
 * sent out as a broadcast.
 */
package com.sollaza.flighttrack.app;

import android.annotation.TargetApi;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceCategory;
import android.preference.PreferenceManager;
import android.provider.Settings;

import com.flurry.android.FlurryAgent;
import com.sollaza.android.util.AndroidUtils;
import com.sollaza.flighttrack.R;
import com.sollaza.flighttrack.data.sources.TripIt;

import java.util.Calendar;

@TargetApi(Build.VERSION_CODES.HONEYCOMB)
public class HoneycombFlightTrackPreferencesActivity extends PreferenceActivity implements Preference.OnPreferenceChangeListener {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Ensure the default ringtone is set
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
		// The default is written only when the key is absent, so a ringtone the user chose is
		// never overwritten, and it is written before the XML is inflated so the ringtone
		// preference finds a stored value.
		if (!prefs.contains(getString(R.string.ringtone_key))) {
			SharedPreferences.Editor editor = prefs.edit();
			editor.putString(getString(R.string.ringtone_key), Settings.System.DEFAULT_NOTIFICATION_URI.toString());
			editor.commit();
		}

		addPreferencesFromResource(R.xml.preferences);

		// Remove notifications for Google TV
		if (AndroidUtils.isGoogleTv(this)) {
			PreferenceCategory notificationsCategory = (PreferenceCategory) getPreferenceScreen().findPreference(
					getString(R.string.notifications_category_key));
			notificationsCategory.removePreference(notificationsCategory.findPreference(getString(R.string.ringtone_key)));
			notificationsCategory.removePreference(notificationsCategory.findPreference(getString(R.string.vibrate_key)));
			notificationsCategory.removePreference(notificationsCategory.findPreference(getString(R.string.light_key)));
		}

		// Remove the holiday theme except on December 24 and 25
		Calendar today = Calendar.getInstance();
		int month = today.get(Calendar.MONTH);
		int day = today.get(Calendar.DAY_OF_MONTH);
		// Calendar.MONTH is zero-based, so 11 means December: on December 25 month is 11 and day
		// is 25, so the setting stays; on December 26 or January 24 the condition is true and it
		// is removed.
		if (month != 11 || (day != 24 && day != 25)) {
			PreferenceCategory mapsCategory = (PreferenceCategory) getPreferenceScreen().findPreference(
					getString(R.string.maps_category_key));
			mapsCategory.removePreference(mapsCategory.findPreference(getString(R.string.holiday_easter_egg_key)));
		}

		// Set whether or not to show the TripIt logo
		getActionBar().setDisplayUseLogoEnabled(TripIt.canUseTripIt(this));

		// Use the system dark screen background for the action bar
		getActionBar().setBackgroundDrawable(
				getResources().getDrawable(android.R.drawable.screen_background_dark));
	}

	/**
	 * Paired with onResume, which sets the same application flag back to true.
	 */
	@Override
	public void onPause() {
		super.onPause();

		((FlightTrackApp) getApplication()).mIsActive = false;
	}

	@Override
	public void onResume() {
		super.onResume();

		((FlightTrackApp) getApplication()).mIsActive = true;

		//listener for map view
		PreferenceManager pm = getPreferenceManager();
		// Listeners are attached again on every resume to the preferences found by key in the
		// inflated screen.
		Preference mapPreference = pm.findPreference(getString(R.string.basic_map_view_key));
		Preference delayOverlayPreference = pm.findPreference(getString(R.string.show_delay_overlay_key));
		Preference easterEggPreference = pm.findPreference(getString(R.string.holiday_easter_egg_key));

		mapPreference.setOnPreferenceChangeListener(this);
		delayOverlayPreference.setOnPreferenceChangeListener(this);
		// The holiday preference is null on any date when onCreate removed it, so it is the only
		// one checked before a listener is attached.
		if (easterEggPreference != null) {
			easterEggPreference.setOnPreferenceChangeListener(this);
		}
	}

	@Override
	public void onStart() {
		super.onStart();

		// Each session started here is ended in onStop, so sessions follow the visible lifetime.
		FlurryAgent.onStartSession(this, "YOUR_FLURRY_API_KEY");
		FlurryAgent.onEvent(getClass().getSimpleName());
	}

	@Override
	public void onStop() {
		super.onStop();

		FlurryAgent.onEndSession(this);
	}

	// Inform the interested party that preference has changed
	@Override
	public boolean onPreferenceChange(Preference preference, Object newValue) {
		// Every watched preference sends the same action, and the extra's key tells receivers
		// which setting changed; the cast expects a Boolean value, and returning true lets the new
		// value be stored.
		Intent i = new Intent("com.sollaza.flighttrack.CHANGE_MAP_SATTELITE_VIEW");

		i.putExtra(preference.getKey(), (Boolean) newValue);
		sendBroadcast(i);

		return true;
	}
}
