package com.sollaza.flightlib.data;

/**
 * One day of an airport's weather forecast.
 */
public class WeatherDayForecast {

	public String mDay;
	public String mForecast;

	public WeatherDayForecast() {
	}

	public boolean hasSufficientData() {
		return mDay != null && mDay.length() > 0 && mForecast != null && mForecast.length() > 0;
	}
}
