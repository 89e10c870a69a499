package com.sollaza.flightlib.data;

import java.util.ArrayList;
import java.util.TimeZone;

/**
 * An airport from the database, possibly with the extended data (weather, delays) FlightStats
 * reports for it.
 */
public class Airport implements Location {

	public String mAirportCode;
	public String mName;
	public String mCity;
	public String mStateCode;
	public String mCountryCode;

	public int mLatE6;
	public int mLonE6;

	// Null when unknown
	public TimeZone mTimeZone;

	// Size of the airport, 1 (largest hubs) to 5
	public int mClassification;

	// Current temperature, null when unknown
	public Integer mTempFahrenheit;

	public ArrayList<AirportDelay> mDelays;
	public ArrayList<WeatherDayForecast> mWeatherDayForecasts;

	// Terminal maps
	public ArrayList<AirportMap> mAirportMaps;

	// FlightStats delay index, 0 to 5; null when unknown
	public Float mDelayIndexScore;

	@Override
	public int getLatE6() {
		return mLatE6;
	}

	@Override
	public int getLonE6() {
		return mLonE6;
	}

	/**
	 * Takes the temperature, delays and forecasts of other, plus any name, city, state, country or
	 * position this airport lacks.
	 */
	public void addExtendedData(Airport other) {
		mTempFahrenheit = other.mTempFahrenheit;
		mDelays = other.mDelays;
		mWeatherDayForecasts = other.mWeatherDayForecasts;

		if (mName == null) {
			mName = other.mName;
		}
		if (mCity == null) {
			mCity = other.mCity;
		}
		if (mStateCode == null) {
			mStateCode = other.mStateCode;
		}
		if (mCountryCode == null) {
			mCountryCode = other.mCountryCode;
		}
		if (mLatE6 == 0 && mLonE6 == 0) {
			mLatE6 = other.mLatE6;
			mLonE6 = other.mLonE6;
		}
	}

	public boolean hasWeatherData() {
		return mWeatherDayForecasts != null && mWeatherDayForecasts.size() > 0;
	}

	public boolean hasAirportMaps() {
		return mAirportMaps != null && mAirportMaps.size() > 0;
	}

	public boolean hasSufficientData() {
		return mAirportCode != null && mName != null;
	}
}
