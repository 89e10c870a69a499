/*
 * Shows an airport's local time, temperature, delays and weather forecast in an existing view
 * tree, filling them in from two background downloads. The constructor resolves the airport from
 * the extras and fills the local time right away. resumeDownload then starts the FlightStats
 * download. Its callback merges the extended data into mAirport, renders it, and starts the
 * wunderground forecast download only when no forecast is left. Both downloads run under fixed
 * keys on the BackgroundDownloader singleton, and the two boolean flags record which downloads
 * have finished.
 */
package com.sollaza.flighttrack.helper;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.sollaza.android.BackgroundDownloader;
import com.sollaza.flightlib.data.Airport;
import com.sollaza.flightlib.data.AirportDelay;
import com.sollaza.flightlib.data.WeatherDayForecast;
import com.sollaza.flightlib.data.sources.FlightStatsDbUtils;
import com.sollaza.flightlib.utils.FormatUtils;
import com.sollaza.flighttrack.R;
import com.sollaza.flighttrack.data.sources.FlightSource;
import com.sollaza.flighttrack.utils.DataUtils;
import com.sollaza.flighttrack.utils.LayoutUtils;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

import org.json.JSONException;

public class AirportInfoHelper {

	/**
	 * These fixed keys identify the downloads on the singleton downloader; the same strings are
	 * used to start, re-register, unregister and cancel them.
	 */
	public static final String DOWNLOAD_FLIGHTSTATS_KEY = "com.sollaza.flighttrack.airportinfo.flightstats";
	public static final String DOWNLOAD_WUNDERGROUND_KEY = "com.sollaza.flighttrack.airportinfo.wunderground";

	private Activity mActivity;
	private View mRootView;

	private Airport mAirport;
	private LayoutInflater mInflater;

	private TextView mLocalTimeText;
	private TextView mLocalTimeExtra;
	private TextView mLocalTimeZone;

	private LinearLayout mDelaysContainer;
	private LinearLayout mForecastContainer;

	/**
	 * Each flag is set as soon as its callback runs, even on a null result, so resumeDownload does
	 * not repeat a finished download.
	 */
	private boolean mDownloadedFlightStatsData;
	private boolean mDownloadedWundergroundData;

	public AirportInfoHelper(Activity activity, View rootView, Bundle extras, Bundle savedInstanceState)
			throws JSONException {
		mActivity = activity;
		mRootView = rootView;

		// Later methods read mAirport without a null check, so the code in the extras must resolve
		// to an airport.
		mAirport = FlightStatsDbUtils.getAirport(extras.getString("AIRPORT_CODE"));

		mInflater = mActivity.getLayoutInflater();

		mLocalTimeText = (TextView) LayoutUtils.findViewById(activity, rootView, R.id.LocalTime);
		mLocalTimeExtra = (TextView) LayoutUtils.findViewById(activity, rootView, R.id.LocalTimeExtra);
		mLocalTimeZone = (TextView) LayoutUtils.findViewById(activity, rootView, R.id.LocalTimeZone);
		// This runs before the delay and forecast containers are looked up; it only touches the
		// three time views.
		updateLocalTime();

		View delayView = LayoutUtils.findViewById(activity, rootView, R.id.DelaysLayout);
		((TextView) delayView.findViewById(R.id.ContainerTitle)).setText(R.string.delays_header);
		mDelaysContainer = (LinearLayout) delayView.findViewById(R.id.Container);

		View forecastView = LayoutUtils.findViewById(activity, rootView, R.id.WeatherLayout);
		((TextView) forecastView.findViewById(R.id.ContainerTitle)).setText(R.string.weather_forecast);
		mForecastContainer = (LinearLayout) forecastView.findViewById(R.id.Container);

		// The saved state holds no downloaded data, so the flags start false even on a restore:
		// nothing is redrawn here, and resumeDownload runs both downloads again.
	}

	public Airport getAirport() {
		return mAirport;
	}

	public void updateLocalTime() {
		if (mAirport.mTimeZone != null) {
			Calendar cal = Calendar.getInstance();
			TimeZone localTz = TimeZone.getDefault();

			// Get the offset
			long now = cal.getTimeInMillis();
			long airportOffset = mAirport.mTimeZone.getOffset(now);
			long localOffset = localTz.getOffset(now);

			// Shift the current time from the device's zone into the airport's zone
			long local = (cal.getTimeInMillis() - localOffset) + airportOffset;

			// The formatter follows the user's 12/24-hour setting, which is why the padding below
			// depends on is24HourFormat.
			java.text.DateFormat timeFormat = android.text.format.DateFormat.getTimeFormat(mActivity);
			String localTimeStr = timeFormat.format(local);

			LayoutUtils.configureTime(mLocalTimeText, mLocalTimeExtra, localTimeStr);
			mLocalTimeZone.setText(FormatUtils.formatTimeZone(mAirport, new Date(local)));

			if (android.text.format.DateFormat.is24HourFormat(mActivity)) {
				// Ten density-independent pixels of left padding, e.g. 20 px at density 2.0,
				// applied only in 24-hour mode.
				mLocalTimeZone.setPadding((int) (mActivity.getResources().getDisplayMetrics().density * 10), 0, 0, 0);
			}
		}
		else {
			// Can't get airport info, so just clear
			mLocalTimeText.setText("--:--");
			mLocalTimeZone.setText("");
			mLocalTimeExtra.setText("");
		}
	}

	/**
	 * Renders all three sections from the given airport; the FlightStats callback passes mAirport
	 * after merging new data into it.
	 */
	public void addExtendedInfo(Airport airport) {
		addTemperatureInfo(airport);
		addDelayInfo(airport);
		addForecastInfo(airport);
	}

	public void addTemperatureInfo(Airport airport) {
		Integer tempFahr = airport.mTempFahrenheit;
		// Celsius is derived from the Fahrenheit value; with no temperature, both containers keep
		// whatever visibility they already have.
		if (tempFahr != null) {
			View tempFahrContainer = LayoutUtils.findViewById(mActivity, mRootView, R.id.TempFahrenheitContainer);
			tempFahrContainer.setVisibility(View.VISIBLE);

			TextView tempFahrView = (TextView) LayoutUtils.findViewById(mActivity, mRootView, R.id.TempFahrenheit);
			tempFahrView.setText(tempFahr.toString());

			View tempCelsiusContainer = LayoutUtils.findViewById(mActivity, mRootView, R.id.TempCelsiusContainer);
			tempCelsiusContainer.setVisibility(View.VISIBLE);

			TextView tempCelsiusView = (TextView) LayoutUtils.findViewById(mActivity, mRootView, R.id.TempCelsius);
			tempCelsiusView.setText(String.valueOf(DataUtils.convertFahrToCel(tempFahr)));
		}

	}

	public void addDelayInfo(Airport airport) {
		ArrayList<AirportDelay> delays = airport.mDelays;
		// Clearing first makes repeated calls replace the rows instead of appending to them.
		mDelaysContainer.removeAllViews();

		// A null or empty delay list yields a single explanatory row.
		if (delays == null || delays.size() <= 0) {
			View row = mInflater.inflate(R.layout.airport_info_row, mDelaysContainer, false);
			((TextView) row.findViewById(R.id.Title)).setText(R.string.no_delay_info_title);
			((TextView) row.findViewById(R.id.Description)).setText(R.string.no_delay_info_body);
			mDelaysContainer.addView(row);
		}
		else {
			int titleColor = mActivity.getResources().getColor(R.color.ft_darkred);
			int size = delays.size();
			for (int a = 0; a < size; a++) {
				AirportDelay delay = delays.get(a);

				View row = mInflater.inflate(R.layout.airport_info_row, mDelaysContainer, false);

				TextView name = (TextView) row.findViewById(R.id.Title);
				name.setText(delay.mTypeStrId);
				name.setTextColor(titleColor);

				TextView description = (TextView) row.findViewById(R.id.Description);
				description.setText(delay.mDescription);

				mDelaysContainer.addView(row);

				// Dividers go only between rows: three delays give three rows and two dividers.
				if (a < size - 1) {
					View divider = mInflater.inflate(R.layout.grey_divider, mDelaysContainer, false);
					mDelaysContainer.addView(divider);
				}
			}
		}
	}

	public void addForecastInfo(Airport airport) {
		if (airport.hasWeatherData()) {
			// The container is cleared only when there is data or a definite failure to show.
			mForecastContainer.removeAllViews();
			ArrayList<WeatherDayForecast> forecasts = airport.mWeatherDayForecasts;
			int titleColor = mActivity.getResources().getColor(R.color.ft_blue);
			int size = forecasts.size();
			for (int a = 0; a < size; a++) {
				WeatherDayForecast forecast = forecasts.get(a);

				View row = mInflater.inflate(R.layout.airport_info_row, mForecastContainer, false);

				TextView name = (TextView) row.findViewById(R.id.Title);
				name.setText(forecast.mDay);
				name.setTextColor(titleColor);

				TextView description = (TextView) row.findViewById(R.id.Description);
				description.setText(forecast.mForecast);

				mForecastContainer.addView(row);

				if (a < size - 1) {
					View divider = mInflater.inflate(R.layout.grey_divider, mForecastContainer, false);
					mForecastContainer.addView(divider);
				}
			}
		}
		else if (mDownloadedWundergroundData) {
			mForecastContainer.removeAllViews();
			View row = mInflater.inflate(R.layout.airport_info_row, mForecastContainer, false);
			((TextView) row.findViewById(R.id.Title)).setText(R.string.no_forecast_title);
			((TextView) row.findViewById(R.id.Description)).setText(R.string.airport_request_error);
			mForecastContainer.addView(row);
		}
	}

	/**
	 * Unlike cancelDownloads, this only unregisters the callbacks for both keys; a later
	 * resumeDownload can reattach through the isDownloading branch.
	 */
	public void unregisterDownloadCallbacks() {
		BackgroundDownloader.getInstance().unregisterDownloadCallback(DOWNLOAD_FLIGHTSTATS_KEY);
		BackgroundDownloader.getInstance().unregisterDownloadCallback(DOWNLOAD_WUNDERGROUND_KEY);
	}

	/**
	 * Only one download is started per call; the FlightStats callback chains the forecast download
	 * when it is needed.
	 */
	public void resumeDownload() {
		// If we haven't already downloaded FlightStats data, then download it. Otherwise check if we still need
		// the wunderground forecast.
		if (!mDownloadedFlightStatsData) {
			downloadFlightStatsData();
		}
		else if (!mAirport.hasWeatherData() && !mDownloadedWundergroundData) {
			downloadWundergroundData();
		}
	}

	public void cancelDownloads() {
		BackgroundDownloader bd = BackgroundDownloader.getInstance();
		bd.cancelDownload(DOWNLOAD_FLIGHTSTATS_KEY);
		bd.cancelDownload(DOWNLOAD_WUNDERGROUND_KEY);
	}

	/**
	 * Only the airport code is written, under the same key the constructor reads from its extras.
	 */
	public void saveDownloadedData(Bundle outState) {
		if (mAirport != null) {
			outState.putString("AIRPORT_CODE", mAirport.mAirportCode);
		}
	}

	///////////////////////////////////////////////////////////////////////////
	// Downloads

	private void downloadFlightStatsData() {
		BackgroundDownloader bd = BackgroundDownloader.getInstance();
		// Any forecast download in progress is cancelled, because the FlightStats callback decides
		// afresh whether a forecast is still needed.
		bd.cancelDownload(DOWNLOAD_WUNDERGROUND_KEY);

		// Set up the download callback
		final Context context = mActivity;
		BackgroundDownloader.OnDownloadComplete callback = new BackgroundDownloader.OnDownloadComplete() {
			@Override
			public void onDownload(Object results) {
				// This is set before the null check, so a failed download counts as done and
				// resumeDownload will not retry it.
				mDownloadedFlightStatsData = true;

				Airport airport = (Airport) results;
				if (airport == null) {
					if (!mActivity.isFinishing()) {
						// On failure, both the delay and weather sections are hidden instead of
						// being left empty.
						DialogCreatorHelper.getInstance(mActivity.getApplicationContext()).showDialog(mActivity, 5);

						LayoutUtils.findViewById(mActivity, mRootView, R.id.DelaysLayout).setVisibility(View.GONE);
						LayoutUtils.findViewById(mActivity, mRootView, R.id.WeatherLayout).setVisibility(View.GONE);
					}
				}
				else {
					mAirport.addExtendedData(airport);

					// Drop the FlightStats forecast when using metric units
					if (FormatUtils.useMetricSystem(context)) {
						mAirport.mWeatherDayForecasts = null;
					}

					// Add extended info with the latest data
					addExtendedInfo(mAirport);

					if (!mAirport.hasWeatherData()) {
						// Fetch the forecast from wunderground only if there isn't one yet
						downloadWundergroundData();
					}
				}
			}
		};

		// If a download under this key is already running, only the callback is registered for it;
		// otherwise a new download is started.
		if (bd.isDownloading(DOWNLOAD_FLIGHTSTATS_KEY)) {
			bd.registerDownloadCallback(DOWNLOAD_FLIGHTSTATS_KEY, callback);
		}
		else {
			BackgroundDownloader.Download download = new BackgroundDownloader.Download() {
				@Override
				public Object doDownload() {
					return FlightSource.getExtendedAirportInformation(mAirport.mAirportCode);
				}
			};

			bd.startDownload(DOWNLOAD_FLIGHTSTATS_KEY, download, callback);
		}
	}

	private void downloadWundergroundData() {
		BackgroundDownloader bd = BackgroundDownloader.getInstance();

		BackgroundDownloader.OnDownloadComplete callback = new BackgroundDownloader.OnDownloadComplete() {
			@Override
			public void onDownload(Object results) {
				// Set that we've downloaded the weather data even if an error occurs.
				mDownloadedWundergroundData = true;

				// Set the weather data
				if (results == null) {
					if (!mActivity.isFinishing()) {
						DialogCreatorHelper.getInstance(mActivity.getApplicationContext()).showDialog(mActivity, 5);
						LayoutUtils.findViewById(mActivity, mRootView, R.id.WeatherLayout).setVisibility(View.GONE);
					}
				}
				else {
					// A non-null result is taken to be the list of day forecasts and is rendered
					// at once.
					mAirport.mWeatherDayForecasts = (ArrayList<WeatherDayForecast>) results;
					addForecastInfo(mAirport);
				}
			}
		};

		if (bd.isDownloading(DOWNLOAD_WUNDERGROUND_KEY)) {
			bd.registerDownloadCallback(DOWNLOAD_WUNDERGROUND_KEY, callback);
		}
		else {
			final Context context = mActivity;
			BackgroundDownloader.Download download = new BackgroundDownloader.Download() {
				@Override
				public Object doDownload() {
					return FlightSource.getWundergroundForecast(context, mAirport);
				}
			};
			bd.startDownload(DOWNLOAD_WUNDERGROUND_KEY, download, callback);
		}
	}
}
