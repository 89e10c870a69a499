/*
 * Sets up the settings screen. Before the XML inflates, it stores the default notification sound
 * as the ringtone if no ringtone is set. It then always removes the delay-overlay preference, and
 * removes the holiday preference except on December 24 and 25. Like the other screens, it keeps
 * the app's mIsActive flag and analytics session in step with its lifecycle.
 */
package com.sollaza.flighttrack.app;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceActivity;
import android.preference.PreferenceCategory;
import android.preference.PreferenceManager;
import android.provider.Settings;

import com.flurry.android.FlurryAgent;
import com.sollaza.flighttrack.R;

import java.util.Calendar;

public class FlightTrackPreferencesActivity extends PreferenceActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
		// Seeds the value only when the key is missing, so a chosen ringtone is never overwritten;
		// it runs before addPreferencesFromResource so the ringtone preference shows the stored
		// value. commit writes synchronously.
		if (!prefs.contains(getString(R.string.ringtone_key))) {
			SharedPreferences.Editor editor = prefs.edit();
			editor.putString(getString(R.string.ringtone_key), Settings.System.DEFAULT_NOTIFICATION_URI.toString());
			editor.commit();
		}

		addPreferencesFromResource(R.xml.preferences);

		// Always remove the delay overlay preference
		PreferenceCategory maps = (PreferenceCategory) this.getPreferenceScreen().findPreference(
				getString(R.string.maps_category_key));
		// Both removed preferences are looked up by key inside the maps category, which the XML
		// must contain.
		maps.removePreference(maps.findPreference(getString(R.string.show_delay_overlay_key)));

		// Only show the holiday easter egg preference on December 24 and 25
		Calendar today = Calendar.getInstance();
		int month = today.get(Calendar.MONTH);
		int day = today.get(Calendar.DAY_OF_MONTH);
		// Calendar.MONTH is zero-based and is compared against the DECEMBER constant; example: on
		// December 23 the condition is true and the preference is removed, while on December 24 it
		// stays.
		if (!(month == Calendar.DECEMBER && (day == 24 || day == 25))) {
			maps.removePreference(maps.findPreference(getString(R.string.holiday_easter_egg_key)));
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		((FlightTrackApp) getApplication()).mIsActive = false;
	}

	@Override
	protected void onResume() {
		super.onResume();
		((FlightTrackApp) getApplication()).mIsActive = true;
	}

	@Override
	protected void onStart() {
		super.onStart();
		FlurryAgent.onStartSession(this, "YOUR_FLURRY_API_KEY");

		// Tracking
		FlurryAgent.onEvent(this.getClass().getSimpleName());
	}

	@Override
	protected void onStop() {
		super.onStop();
		FlurryAgent.onEndSession(this);
	}
}
