/*
 * Turns an HTTP response holding forecast XML into a list of day forecasts, one for each
 * forecastday element that has enough data. handleResponse first picks the temperature unit from
 * the metric setting. It then attaches SAX listeners along the path
 * forecast/simpleforecast/forecastday and streams the response body through the parser. The
 * listeners share two fields, the forecast being built and its text: both are reset when a
 * forecastday starts and stored when it ends. Any read or parse error returns null instead of a
 * partial list.
 */
package com.sollaza.flighttrack.data.sources;

import android.content.Context;
import android.sax.Element;
import android.sax.EndElementListener;
import android.sax.EndTextElementListener;
import android.sax.RootElement;
import android.sax.StartElementListener;
import android.util.Xml;

import com.sollaza.android.Log;
import com.sollaza.android.net.AndroidHttpClient;
import com.sollaza.flightlib.data.WeatherDayForecast;
import com.sollaza.flightlib.utils.FormatUtils;
import com.sollaza.flighttrack.R;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.ResponseHandler;
import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

public class WundergroundResponseHandler implements ResponseHandler<ArrayList<WeatherDayForecast>> {
	private Context mContext;

	/**
	 * Scratch state for the day being parsed, meaningful only between a forecastday start and end;
	 * two parses running at once on one handler would mix their days.
	 */
	private WeatherDayForecast mCurrentForecast;
	private String mForecastText;

	public WundergroundResponseHandler(Context context) {
		super();
		mContext = context;
	}

	@Override
	public ArrayList<WeatherDayForecast> handleResponse(HttpResponse response) throws ClientProtocolException,
			IOException {
		Log.v("Parsing Wunderground query...");

		ArrayList<WeatherDayForecast> retVal = new ArrayList<WeatherDayForecast>();

		// Anonymous listeners can only capture final locals, and retVal itself is set to null on
		// failure, so the listeners add through this alias.
		final ArrayList<WeatherDayForecast> list = retVal;
		String tempElName;
		final String tempSuffix;
		// Only one unit's child gets a listener; with metric on, high/celsius is read and
		// high/fahrenheit is ignored.
		boolean useMetric = FormatUtils.useMetricSystem(mContext);
		if (useMetric) {
			tempElName = "celsius";
			tempSuffix = mContext.getString(R.string.deg_celsius);
		}
		else {
			tempElName = "fahrenheit";
			tempSuffix = mContext.getString(R.string.deg_fahrenheit);
		}

		// Elements not on these paths have no listener and are skipped by the parser.
		RootElement root = new RootElement("forecast");
		final Element simpleForecastEl = root.getChild("simpleforecast");
		final Element forecastDayEl = simpleForecastEl.getChild("forecastday");
		final Element dateEl = forecastDayEl.getChild("date");
		final Element weekdayEl = dateEl.getChild("weekday");
		final Element conditionsEl = forecastDayEl.getChild("conditions");
		final Element highEl = forecastDayEl.getChild("high");
		final Element highTempEl = highEl.getChild(tempElName);
		final Element lowEl = forecastDayEl.getChild("low");
		final Element lowTempEl = lowEl.getChild(tempElName);
		final Element popEl = forecastDayEl.getChild("pop");

		forecastDayEl.setStartElementListener(new StartElementListener() {
			@Override
			public void start(Attributes attributes) {
				// A fresh object for each day, so no field carries over from the previous
				// forecastday.
				mCurrentForecast = new WeatherDayForecast();
				mForecastText = "";
			}
		});
		forecastDayEl.setEndElementListener(new EndElementListener() {
			@Override
			public void end() {
				// The text is stored even when empty; days failing hasSufficientData are dropped
				// without any log entry.
				mCurrentForecast.mForecast = mForecastText;
				if (mCurrentForecast.hasSufficientData()) {
					list.add(mCurrentForecast);
				}
			}
		});

		weekdayEl.setEndTextElementListener(new EndTextElementListener() {
			@Override
			public void end(String body) {
				mCurrentForecast.mDay = body;
			}
		});
		conditionsEl.setEndTextElementListener(new EndTextElementListener() {
			@Override
			public void end(String body) {
				// Conditions are put in front of any text already built: with earlier text T and
				// body "Cloudy" the result is "Cloudy. T", and with no earlier text it is
				// "Cloudy.".
				String space = mForecastText.length() > 0 ? ". " : ".";
				mForecastText = body + space + mForecastText;
			}
		});
		highTempEl.setEndTextElementListener(new EndTextElementListener() {
			// The label is looked up once, when the listener is created, not once per day.
			private final String HIGH = mContext.getString(R.string.high);

			@Override
			public void end(String body) {
				// A single space separates each appended piece from earlier text; the first piece
				// gets none.
				if (mForecastText.length() > 0) {
					mForecastText += " ";
				}
				mForecastText += mContext.getString(R.string.temperature_template, HIGH, body, tempSuffix);
			}
		});
		lowTempEl.setEndTextElementListener(new EndTextElementListener() {
			private final String LOW = mContext.getString(R.string.low);

			@Override
			public void end(String body) {
				if (mForecastText.length() > 0) {
					mForecastText += " ";
				}
				mForecastText += mContext.getString(R.string.temperature_template, LOW, body, tempSuffix);
			}
		});
		popEl.setEndTextElementListener(new EndTextElementListener() {
			@Override
			public void end(String body) {
				if (mForecastText.length() > 0) {
					mForecastText += " ";
				}
				mForecastText += mContext.getString(R.string.rain_forecast_template, body);
			}
		});

		try {
			// The body goes through getUngzippedContent before it is parsed as UTF-8.
			InputStream in = AndroidHttpClient.getUngzippedContent(response.getEntity());
			Xml.parse(in, Xml.Encoding.UTF_8, root.getContentHandler());
		}
		catch (IOException e) {
			Log.e("Error reading Wunderground stream.", e);
			// Days already added are thrown away with the list, so callers must handle a null
			// result.
			retVal = null;
		}
		catch (SAXException e) {
			Log.e("Error parsing Wunderground results.", e);
			retVal = null;
		}
		catch (AssertionError e) {
			Log.e("Error reading Wunderground stream.", e);
			retVal = null;
		}

		return retVal;
	}
}
