/*
 * Presents the live wallpaper's settings screen, backed by one private preferences file named in
 * onCreate. Tapping the airport row opens AirportPickerActivity, and onActivityResult writes the
 * chosen code into that same file. The activity listens to that file from onCreate until
 * onDestroy, so every write reruns updatePreferences, whether it comes from the screen or from the
 * picker. That keeps the airport category enabled only for the airport type and keeps the airport
 * summary current.
 */
package com.sollaza.flighttrack.wallpaper;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceCategory;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;

import com.sollaza.android.Log;
import com.sollaza.flightlib.app.AirportPickerActivity;
import com.sollaza.flightlib.data.Airport;
import com.sollaza.flightlib.data.sources.FlightStatsDbUtils;
import com.sollaza.flightlib.utils.FormatUtils;
import com.sollaza.flighttrack.R;

public class FlightWallpaperSettings extends PreferenceActivity implements SharedPreferences.OnSharedPreferenceChangeListener {

	private static final int REQUEST_AIRPORT = 1;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		PreferenceManager pm = getPreferenceManager();
		// The name must be set before the XML is inflated, so its preferences read and write this
		// file rather than the default one; it has to match the name passed to
		// getSharedPreferences below.
		pm.setSharedPreferencesName("com.sollaza.flighttrack.wallpaper.settings");

		addPreferencesFromResource(R.xml.wallpaper_preferences);

		SharedPreferences prefs = getSharedPreferences("com.sollaza.flighttrack.wallpaper.settings", MODE_PRIVATE);
		prefs.registerOnSharedPreferenceChangeListener(this);

		updatePreferences();
	}

	@Override
	protected void onDestroy() {
		SharedPreferences prefs = getSharedPreferences("com.sollaza.flighttrack.wallpaper.settings", MODE_PRIVATE);
		prefs.unregisterOnSharedPreferenceChangeListener(this);

		super.onDestroy();
	}

	@Override
	public boolean onPreferenceTreeClick(PreferenceScreen preferenceScreen, Preference preference) {
		boolean handled = true;
		String key = preference.getKey();

		// The airport row stores no widget value of its own; it is handled here by launching the
		// picker, and every other row falls through to the default handling.
		if (key.equals(getString(R.string.wallpaper_airport_key))) {
			Intent intent = new Intent(this, AirportPickerActivity.class);
			startActivityForResult(intent, REQUEST_AIRPORT);
		}
		else {
			handled = super.onPreferenceTreeClick(preferenceScreen, preference);
		}

		return handled;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		if (resultCode == RESULT_OK) {
			if (requestCode == REQUEST_AIRPORT) {
				String aptCode = data.getStringExtra("EXTRA_AIRPORT_CODE");

				SharedPreferences prefs = getSharedPreferences("com.sollaza.flighttrack.wallpaper.settings", MODE_PRIVATE);
				SharedPreferences.Editor editor = prefs.edit();
				editor.putString(getString(R.string.wallpaper_airport_key), aptCode);
				// Committing this value fires onSharedPreferenceChanged, which refreshes the
				// summary to the newly picked airport.
				editor.commit();
			}
		}
	}

	private void updatePreferences() {
		SharedPreferences prefs = getPreferenceManager().getSharedPreferences();
		// Until a type is saved the screen acts as if the my-flights type were chosen, so the
		// airport category starts disabled; the airport code falls back to MSP when none is saved.
		String type = prefs.getString(getString(R.string.wallpaper_type_key),
				getString(R.string.wallpaper_type_my_flights_key));
		String airportCode = prefs.getString(getString(R.string.wallpaper_airport_key), "MSP");

		// Update airport settings (enable & summary)
		PreferenceCategory airportSettings = (PreferenceCategory) findPreference(
				getString(R.string.wallpaper_airport_settings_key));
		airportSettings.setEnabled(type.equals(getString(R.string.wallpaper_type_airport_key)));

		Preference pref = findPreference(getString(R.string.wallpaper_airport_key));
		Airport airport = FlightStatsDbUtils.getAirport(airportCode);
		pref.setSummary(getString(R.string.wallpaper_airport_template, FormatUtils.formatAirport(airport, this)));
	}

	@Override
	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
		Log.i("Shared preference changed: " + key);

		updatePreferences();
	}
}
