package com.sollaza.flighttrack.app;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.sollaza.android.BackgroundDownloader;
import com.sollaza.android.Log;
import com.sollaza.android.util.AndroidUtils;
import com.sollaza.android.util.Ui;
import com.sollaza.flightlib.data.Airport;
import com.sollaza.flightlib.data.AirportDelay;
import com.sollaza.flightlib.data.WeatherDayForecast;
import com.sollaza.flightlib.data.sources.FlightStatsDbUtils;
import com.sollaza.flightlib.utils.FormatUtils;
import com.sollaza.flightlib.utils.OpenAirportIntentUtils;
import com.sollaza.flighttrack.R;
import com.sollaza.flighttrack.data.sources.FlightSource;
import com.sollaza.flighttrack.data.sources.TripIt;
import com.sollaza.flighttrack.helper.DialogCreatorHelper;
import com.sollaza.flighttrack.utils.DataUtils;
import com.sollaza.flighttrack.utils.LayoutUtils;
import com.sollaza.flighttrack.utils.SVGCache;
import com.sollaza.flighttrack.widget.HeaderWidget;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

/**
 * Shows local time, temperature, delays and forecast for one airport. Extended data comes from
 * FlightStats first, and Wunderground is asked for a forecast only when FlightStats supplies none.
 */
public class AirportInfoFragment extends Fragment {

	/**
	 * Saved-state keys for the download flags, so a recreated fragment neither downloads again nor
	 * loses shown data.
	 */
	private static final String INSTANCE_DL_FS = "DL_FS";
	private static final String INSTANCE_DL_WG = "DL_WG";

	/**
	 * BackgroundDownloader keys. A new instance after rotation finds a running download by the
	 * same key and reattaches instead of starting another.
	 */
	public static final String DOWNLOAD_FLIGHTSTATS_KEY = "com.sollaza.flighttrack.airportinfo.flightstats";
	public static final String DOWNLOAD_WUNDERGROUND_KEY = "com.sollaza.flighttrack.airportinfo.wunderground";

	public static final String TAG = AirportInfoFragment.class.getName();

	/**
	 * Convenience method for creating a new instance of the airport info fragment.
	 */
	public static AirportInfoFragment newInstance(String airportCode) {
		Bundle args = new Bundle();
		// This key must match the one read in onCreateView and written in onSaveInstanceState.
		args.putString("AIRPORT_CODE", airportCode);
		return newInstance(args);
	}

	public static AirportInfoFragment newInstance(Bundle extras) {
		AirportInfoFragment aif = new AirportInfoFragment();
		aif.setArguments(extras);
		return aif;
	}

	///////////////////////////////////////////////////////////////////////////
	// Instance Variables

	// Core
	private Airport mAirport;

	// Views
	private TextView mLocalTimeText;
	private TextView mLocalTimeExtra;
	private TextView mLocalTimeZone;

	private View mTemperatureContainer;
	private TextView mTemperatureFahrenheitTextView;
	private TextView mTemperatureCelsiusTextView;

	private View mDelaysLayout;
	private LinearLayout mDelaysContainer;

	private View mForecastLayout;
	private LinearLayout mForecastContainer;

	private HeaderWidget mHeaderWidget;

	// Utility
	private LayoutInflater mInflater;

	// Have we downloaded extended info already?
	// Important since the user could rotate the screen before they downloaded it
	private boolean mDownloadedFlightStatsData;
	private boolean mDownloadedWundergroundData;

	///////////////////////////////////////////////////////////////////////////
	// Fragment Lifecycle

	@SuppressLint("NewApi")
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		mInflater = inflater;

		Bundle args = null;
		// Saved state wins only when it holds the code. onSaveInstanceState writes it only when
		// mAirport was non-null; otherwise the arguments must carry it.
		if (savedInstanceState != null && savedInstanceState.containsKey("AIRPORT_CODE")) {
			args = savedInstanceState;
		}
		else {
			args = getArguments();
		}
		// Everything below dereferences mAirport without a check, so the lookup must yield an
		// airport for this code.
		mAirport = FlightStatsDbUtils.getAirport(args.getString("AIRPORT_CODE"));

		View content = inflater.inflate(R.layout.airport_info, container, false);

		mLocalTimeText = (TextView) content.findViewById(R.id.LocalTime);
		mLocalTimeExtra = (TextView) content.findViewById(R.id.LocalTimeExtra);
		mLocalTimeZone = (TextView) content.findViewById(R.id.LocalTimeZone);

		mTemperatureContainer = content.findViewById(R.id.temperature_container);
		mTemperatureFahrenheitTextView = (TextView) content.findViewById(R.id.TempFahrenheit);
		mTemperatureCelsiusTextView = (TextView) content.findViewById(R.id.TempCelsius);

		mDelaysLayout = content.findViewById(R.id.DelaysLayout);
		mDelaysContainer = (LinearLayout) mDelaysLayout.findViewById(R.id.Container);

		mForecastLayout = content.findViewById(R.id.WeatherLayout);
		mForecastContainer = (LinearLayout) mForecastLayout.findViewById(R.id.Container);

		// Needs the three time views assigned just above.
		updateLocalTime();

		// Terminal maps button
		TextView terminalMapsButton = Ui.findView(content, R.id.terminal_maps_button);
		terminalMapsButton.setOnClickListener(mTerminalMapClickListener);
		// The button stays clickable when it looks disabled; its listener shows the "unavailable"
		// dialog instead.
		if (!mAirport.hasAirportMaps()) {
			terminalMapsButton.setTextColor(getActivity().getResources().getColor(R.color.ft_grey));
			terminalMapsButton.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_action_terminal_maps_disabled, 0,
					0, 0);
		}

		// FlightBoard button
		content.findViewById(R.id.flightboard_button).setOnClickListener(mFlightBoardClickListener);

		// Set the titles on these container views
		setInfoListTitle(mDelaysLayout, R.string.delays_header);
		setInfoListTitle(mForecastLayout, R.string.weather_forecast);

		// If we already have data, show it
		if (savedInstanceState != null) {
			// Restored so onResume does not fetch again. Data already downloaded is redrawn from
			// mAirport right away.
			mDownloadedFlightStatsData = savedInstanceState.getBoolean(INSTANCE_DL_FS, false);
			mDownloadedWundergroundData = savedInstanceState.getBoolean(INSTANCE_DL_WG, false);
			if (mDownloadedFlightStatsData || mDownloadedWundergroundData) {
				addExtendedInfo(mAirport);
			}
		}

		// On tablets the content is wrapped by a header widget, and the widget's root is returned
		// instead of the inflated layout.
		if (AndroidUtils.isHoneycombTablet(getActivity())) {
			View scroller = content.findViewById(R.id.airport_info_scroller);
			scroller.setBackgroundDrawable(SVGCache.getPortraitBackground(getResources()));
			scroller.setLayerType(View.LAYER_TYPE_SOFTWARE, null); // Eliminates the fading edge

			// Set up the header
			mHeaderWidget = new HeaderWidget(getActivity(), container, content);
			mHeaderWidget.setHeaderTitle(FormatUtils.formatAirport(mAirport, getActivity()));
			mHeaderWidget.addActionBarItem(R.drawable.ic_actionbar_close_btn, new CloseFragmentListener(
					getActivity()));
			content = mHeaderWidget.getRoot();
		}
		else {
			TextView titleView = (TextView) content.findViewById(android.R.id.title);
			titleView.setEllipsize(TextUtils.TruncateAt.MIDDLE);
			titleView.setSingleLine(true);
			titleView.setText(FormatUtils.formatAirport(mAirport, getActivity()));
		}

		return content;
	}

	@Override
	public void onResume() {
		super.onResume();

		// Register the UI to tick along with the minutes
		getActivity().registerReceiver(mTimeTickReceiver, new IntentFilter(Intent.ACTION_TIME_TICK));
		// Hack to unfocus the list items (since the changed screen orientation would cause it to be focused, but it
		// shouldn't be)
		getView().findViewById(R.id.airport_info_scroller).requestFocus();

		// FlightStats comes first and triggers Wunderground itself when needed. Wunderground is
		// started here only when FlightStats already finished without weather and no attempt was
		// made.
		if (!mDownloadedFlightStatsData) {
			// Download the info from FlightStats, and if Wunderground
			// data is needed, it will be downloaded as well.
			downloadFlightStatsData();
		}
		else if (!mAirport.hasWeatherData() && !mDownloadedWundergroundData) {
			// If we already downloaded FlightStats data but not Wunderground
			// data, then download it now.
			downloadWundergroundData();
		}
	}

	@Override
	public void onPause() {
		super.onPause();
		// Callbacks are dropped while paused so a finishing download does not touch views.
		// Downloads keep running, and onResume reattaches through the isDownloading branch.
		BackgroundDownloader.getInstance().unregisterDownloadCallback(DOWNLOAD_FLIGHTSTATS_KEY);
		BackgroundDownloader.getInstance().unregisterDownloadCallback(DOWNLOAD_WUNDERGROUND_KEY);
		try {
			// unregisterReceiver throws IllegalArgumentException for a receiver that is not
			// registered, e.g. when onResume failed before registering.
			getActivity().unregisterReceiver(mTimeTickReceiver);
		}
		catch (IllegalArgumentException e) {
			Log.w("Tried to unregister reciever before it was even registered - how?", e);
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();

		// Only cancel the downloads when the activity is actually finishing
		if (getActivity().isFinishing()) {
			Log.v("AirportInfoActivity finishing, removing background downloads.");
			BackgroundDownloader bd = BackgroundDownloader.getInstance();
			bd.cancelDownload(DOWNLOAD_FLIGHTSTATS_KEY);
			bd.cancelDownload(DOWNLOAD_WUNDERGROUND_KEY);
		}
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putBoolean(INSTANCE_DL_FS, mDownloadedFlightStatsData);
		outState.putBoolean(INSTANCE_DL_WG, mDownloadedWundergroundData);
		if (mAirport != null) {
			// Without an airport the code is not saved, and onCreateView then reads it from the
			// arguments.
			outState.putString("AIRPORT_CODE", mAirport.mAirportCode);
		}
	}

	public Airport getAirport() {
		return mAirport;
	}

	///////////////////////////////////////////////////////////////////////////
	// UI Callbacks

	private BroadcastReceiver mTimeTickReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			updateLocalTime();
		}
	};

	/**
	 * Terminal maps need TripIt access; without it an upsell dialog is shown.
	 */
	private View.OnClickListener mTerminalMapClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// FT Pro - terminal maps
			if (TripIt.canUseTripIt(getActivity())) {
				// If we have no terminal map for this airport pull up an error
				if (mAirport.hasAirportMaps()) {
					Intent intent = new Intent(getActivity(), TerminalMapActivity.class);
					intent.putExtra("AIRPORT_CODE", mAirport.mAirportCode);
					startActivity(intent);
				}
				else {
					SimpleDialogFragment f = SimpleDialogFragment.newInstance(R.string.sorry,
							R.string.Terminal_maps_unavailable_for_airport_MESSAGE);
					f.show(getFragmentManager(), "SimpleDialogFragment");
				}
			}
			else {
				FTProUpsellDialogFragment f = FTProUpsellDialogFragment.newInstance(R.string.ft_pro_upgrade_short,
						R.string.ft_pro_upgrade);
				f.show(getFragmentManager(), "FTProUpsellDialogFragment");
			}
		}
	};

	private View.OnClickListener mFlightBoardClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// FT Pro - FlightBoard Integration
			if (OpenAirportIntentUtils.isIntentHandlerAvailable(getActivity())) {
				// Send the user to FlightBoard
				startActivity(OpenAirportIntentUtils.getIntent(mAirport.mAirportCode, true));
			}
			else if (OpenAirportIntentUtils.isFlightBoardInstalled(getActivity())) {
				// If they have FlightBoard installed but don't have up to
				// date version, ask them to update
				FlightBoardUpgradeDialogFragment f = new FlightBoardUpgradeDialogFragment();
				f.show(getFragmentManager(), "FlightBoardUpgradeDialog");
			}
			else {
				// Show a FlightBoard upsell if they do not have it installed
				startActivity(new Intent(getActivity(), FlightBoardUpsellActivity.class));
			}
		}
	};

	///////////////////////////////////////////////////////////////////////////
	// UI Updates

	public void setInfoListTitle(View layout, int title) {
		TextView titleTextView = (TextView) layout.findViewById(R.id.ContainerTitle);
		titleTextView.setText(title);
	}

	/**
	 * Shifts the current instant so formatting in the device zone shows the airport's wall clock.
	 * Example: device at UTC-5 (-18,000,000 ms), airport at UTC+1 (3,600,000 ms). Local = now +
	 * 18,000,000 + 3,600,000, i.e. six hours ahead.
	 */
	public void updateLocalTime() {
		if (mAirport.mTimeZone != null) {
			Calendar cal = Calendar.getInstance();
			// Time zone offsets take into account daylight savings, do this for each time for correctness
			TimeZone localTz = TimeZone.getDefault();
			long now = cal.getTimeInMillis();
			long airportOffset = mAirport.mTimeZone.getOffset(now);
			long localOffset = localTz.getOffset(now);
			long local = cal.getTimeInMillis() - localOffset + airportOffset;

			// Formatter will use 12 vs. 24 based on the OS settings for the device
			DateFormat timeFormat = android.text.format.DateFormat.getTimeFormat(getActivity());
			String localTimeStr = timeFormat.format(local);
			LayoutUtils.configureTime(mLocalTimeText, mLocalTimeExtra, localTimeStr);
			mLocalTimeZone.setText(FormatUtils.formatTimeZone(mAirport, new Date(local), 6));

			// This padding is set only in 24-hour mode and is not cleared when the format changes
			// back.
			if (android.text.format.DateFormat.is24HourFormat(getActivity())) {
				// We need to offset to match the right edge of the localTimeExtra view
				mLocalTimeZone
						.setPadding((int) getResources().getDisplayMetrics().density * 10, 0, 0,
								0);
			}
		}
		else {
			// With no airport time zone, placeholders are shown instead of a time.
			mLocalTimeText.setText("--:--");
			mLocalTimeZone.setText("");
			mLocalTimeExtra.setText("");
		}
	}

	public void addExtendedInfo(Airport airport) {
		addTemperatureInfo(airport);
		addDelayInfo(airport);
		addForecastInfo(airport);
	}

	/**
	 * The temperature is shown only when one is known; Celsius is derived from the Fahrenheit
	 * value.
	 */
	public void addTemperatureInfo(Airport airport) {
		Integer tempFahr = airport.mTempFahrenheit;
		if (tempFahr != null) {
			mTemperatureContainer.setVisibility(View.VISIBLE);
			mTemperatureFahrenheitTextView.setText(tempFahr.toString());
			mTemperatureCelsiusTextView.setText(DataUtils.convertFahrToCel(tempFahr) + "");
		}
		// Intentionally not resetting the temperature, there's no clean chain of events
		// for when it should be reset, unlike with forecast info and delay info.
	}

	public void addDelayInfo(Airport airport) {
		ArrayList<AirportDelay> delays = airport.mDelays;
		// Cleared on every call so repeated calls, after a restore and again after a download, do
		// not duplicate rows.
		mDelaysContainer.removeAllViews();
		// A null or empty list shows a single "no delay info" row.
		if (delays == null || delays.size() <= 0) {
			View row = mInflater.inflate(R.layout.airport_info_row, mDelaysContainer, false);

			TextView name = (TextView) row.findViewById(R.id.Title);
			name.setText(R.string.no_delay_info_title);

			TextView description = (TextView) row.findViewById(R.id.Description);
			description.setText(R.string.no_delay_info_body);

			mDelaysContainer.addView(row);
		}
		else {
			int titleColor = getResources().getColor(R.color.ft_darkred);
			int size = delays.size();
			for (int i = 0; i < size; i++) {
				AirportDelay delay = delays.get(i);
				// Build the individual row
				View row = mInflater.inflate(R.layout.airport_info_row, mDelaysContainer, false);

				TextView name = (TextView) row.findViewById(R.id.Title);
				name.setText(delay.mTypeStrId);
				name.setTextColor(titleColor);

				TextView description = (TextView) row.findViewById(R.id.Description);
				description.setText(delay.mDescription);
				mDelaysContainer.addView(row);

				// Build the divider
				if (i < (size - 1)) {
					View divider = mInflater.inflate(R.layout.grey_divider, mDelaysContainer, false);
					mDelaysContainer.addView(divider);
				}
			}
		}
	}

	public void addForecastInfo(Airport airport) {
		// With no weather and no Wunderground attempt yet, the container is left as it is.
		if (airport.hasWeatherData()) {
			// Reset the weather if it exists
			mForecastContainer.removeAllViews();

			ArrayList<WeatherDayForecast> forecasts = airport.mWeatherDayForecasts;
			int titleColor = getResources().getColor(R.color.ft_blue);
			int size = forecasts.size();
			for (int i = 0; i < size; i++) {
				WeatherDayForecast forecast = forecasts.get(i);

				// Build the individual row
				View row = mInflater.inflate(R.layout.airport_info_row, mForecastContainer, false);

				TextView name = (TextView) row.findViewById(R.id.Title);
				name.setText(forecast.mDay);
				name.setTextColor(titleColor);

				TextView description = (TextView) row.findViewById(R.id.Description);
				description.setText(forecast.mForecast);
				mForecastContainer.addView(row);

				// Build the divider
				if (i < (size - 1)) {
					View divider = mInflater.inflate(R.layout.grey_divider, mForecastContainer, false);
					mForecastContainer.addView(divider);
				}
			}
		}
		else if (mDownloadedWundergroundData) {
			// If there is no forecast and we've attempted to download it,
			// show an error
			mForecastContainer.removeAllViews();

			// Build the individual row
			View row = mInflater.inflate(R.layout.airport_info_row, mForecastContainer, false);

			TextView name = (TextView) row.findViewById(R.id.Title);
			name.setText(R.string.no_forecast_title);

			TextView description = (TextView) row.findViewById(R.id.Description);
			description.setText(R.string.airport_request_error);
			mForecastContainer.addView(row);
		}
	}

	///////////////////////////////////////////////////////////////////////////
	// Data Downloading

	private void downloadFlightStatsData() {
		// Start the background download
		BackgroundDownloader bd = BackgroundDownloader.getInstance();

		// Cancel Wunderground download since we don't know if we're going to have to do it.
		bd.cancelDownload(DOWNLOAD_WUNDERGROUND_KEY);

		// Download used if we're not already downloading FlightStats data
		BackgroundDownloader.Download<Airport> download = new BackgroundDownloader.Download<Airport>() {
			@Override
			public Airport doDownload() {
				return FlightSource.getExtendedAirportInformation(mAirport.mAirportCode);
			}
		};

		// Code that executes off of download
		BackgroundDownloader.OnDownloadComplete<Airport> callback = new BackgroundDownloader.OnDownloadComplete<Airport>() {
			@Override
			public void onDownload(Airport airport) {
				// Set before the null check, so a failed download still counts as attempted and
				// onResume does not retry it.
				mDownloadedFlightStatsData = true;

				Activity activity = getActivity();

				// A null result is treated as a failure. Delays and forecast are hidden, and the
				// error dialog is shown unless the activity is finishing.
				if (airport == null) {
					// Only show the error dialog if the activity is valid
					if (!activity.isFinishing()) {
						DialogCreatorHelper.getInstance(activity.getApplicationContext())
								.showDialog(activity, 5);
						mDelaysLayout.setVisibility(View.GONE);
						mForecastLayout.setVisibility(View.GONE);
					}
				}
				else {
					mAirport.addExtendedData(airport);

					if (FormatUtils.useMetricSystem(activity)) {
						// In metric mode the FlightStats forecast is discarded. The Wunderground
						// request below then supplies one if hasWeatherData reports none.
						mAirport.mWeatherDayForecasts = null;
					}

					// Add the extended info to the fragment
					addExtendedInfo(mAirport);

					// Fetch the forecast from Wunderground if FlightStats didn't supply it
					if (!mAirport.hasWeatherData()) {
						downloadWundergroundData();
					}
				}
			}
		};
		// If a download under this key is already running, e.g. after rotation, only the new
		// callback is attached.
		if (bd.isDownloading(DOWNLOAD_FLIGHTSTATS_KEY)) {
			bd.registerDownloadCallback(DOWNLOAD_FLIGHTSTATS_KEY, callback);
		}
		else {
			bd.startDownload(DOWNLOAD_FLIGHTSTATS_KEY, download, callback);
		}
	}

	private void downloadWundergroundData() {
		BackgroundDownloader bd = BackgroundDownloader.getInstance();

		// Code that executes off of download
		BackgroundDownloader.OnDownloadComplete<ArrayList<WeatherDayForecast>> callback = new BackgroundDownloader.OnDownloadComplete<ArrayList<WeatherDayForecast>>() {
			@Override
			public void onDownload(ArrayList<WeatherDayForecast> results) {
				// Marked attempted even on failure, which lets addForecastInfo show the error row
				// later.
				mDownloadedWundergroundData = true;

				Activity activity = getActivity();

				if (results == null) {
					// Only show the error dialog if the activity is valid
					if (!activity.isFinishing()) {
						DialogCreatorHelper.getInstance(activity.getApplicationContext())
								.showDialog(activity, 5);
						mForecastLayout.setVisibility(View.GONE);
					}
				}
				else {
					// The result replaces any forecast on the airport before the section is
					// redrawn.
					mAirport.mWeatherDayForecasts = results;
					addForecastInfo(mAirport);
				}
			}
		};
		// As with FlightStats, a running download is reused rather than restarted.
		if (bd.isDownloading(DOWNLOAD_WUNDERGROUND_KEY)) {
			bd.registerDownloadCallback(DOWNLOAD_WUNDERGROUND_KEY, callback);
		}
		else {
			BackgroundDownloader.Download<ArrayList<WeatherDayForecast>> download = new BackgroundDownloader.Download<ArrayList<WeatherDayForecast>>() {
				@Override
				public ArrayList<WeatherDayForecast> doDownload() {
					return FlightSource.getWundergroundForecast(getActivity(), mAirport);
				}
			};
			bd.startDownload(DOWNLOAD_WUNDERGROUND_KEY, download, callback);
		}
	}
}
