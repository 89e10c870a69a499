/*
 * Builds and runs a flight-history query for one airport over a time window measured in hours from
 * now. The window bounds are kept as Time values computed by resetTimeSpan from the span offsets,
 * in the airport's time zone when one is known. setTimeSpanAndAirportCode picks the span from the
 * airport's classification before the window is recomputed. runQuery sends the window and the
 * airport code as POST parameters, for either departures or arrivals, and parses the CSV reply
 * through AirportQueryResponseHandler.
 */
package com.sollaza.flightlib.data.sources;

import android.content.Context;
import android.text.format.Time;

import com.sollaza.android.Log;
import com.sollaza.android.net.AndroidHttpClient;
import com.sollaza.android.util.NetUtils;
import com.sollaza.flightlib.data.Airport;
import com.sollaza.flightlib.utils.DateTimeUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.ResponseHandler;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.message.BasicNameValuePair;

public class AirportQuery {

	private static final String BASE_URL = "http://www.pathfinder-xml.com/development/xml";
	private static final String FLIGHTSTATS_GUID = "YOUR_FLIGHTSTATS_GUID";

	/**
	 * Span values are hour offsets from now: a start of 0 and end of 6 give a window from now to
	 * six hours ahead.
	 */
	private static final int DEFAULT_SPAN_START = 0;
	private static final int DEFAULT_SPAN_END = 6;

	private Context mContext;
	private String mAirportCode;
	private boolean mDepartures;

	private Time mMinDate;
	private Time mMaxDate;

	private int mSpanStart;
	private int mSpanEnd;

	public AirportQuery(Context context) {
		this(context, null, true);
	}

	public AirportQuery(Context context, String airportCode) {
		this(context, airportCode, true);
	}

	public AirportQuery(Context context, String airportCode, boolean departures) {
		this(context, airportCode, departures, DEFAULT_SPAN_START, DEFAULT_SPAN_END);
	}

	/**
	 * The fields must be assigned before resetTimeSpan, which reads mAirportCode and both span
	 * values to build the window.
	 */
	public AirportQuery(Context context, String airportCode, boolean departures, int spanStart, int spanEnd) {
		mContext = context;
		mAirportCode = airportCode;
		mDepartures = departures;
		mSpanStart = spanStart;
		mSpanEnd = spanEnd;

		resetTimeSpan();
	}

	public Airport getAirport() {
		return FlightStatsDbUtils.getAirport(mAirportCode);
	}

	public String getAirportCode() {
		return mAirportCode;
	}

	public boolean getDepartures() {
		return mDepartures;
	}

	public Time getMinDate() {
		return mMinDate;
	}

	public Time getMaxDate() {
		return mMaxDate;
	}

	public void setAirportCode(String airportCode) {
		mAirportCode = airportCode;
		// Changing the airport recomputes the window, since its time zone may differ.
		resetTimeSpan();
	}
	
	public void setDepartures(boolean departures) {
		mDepartures = departures;
	}

	/**
	 * The span setters only store the value; the window changes only at the next resetTimeSpan or
	 * setAirportCode.
	 */
	public void setSpanStart(int spanStart) {
		mSpanStart = spanStart;
	}

	public void setSpanEnd(int spanEnd) {
		mSpanEnd = spanEnd;
	}

	/**
	 * Example: classification 1 gives a window from 2 hours ago to 4 hours ahead. An unknown
	 * airport or a null lookup falls to the default of 10 hours ahead. Both spans are set before
	 * setAirportCode, so its resetTimeSpan call uses them.
	 */
	public void setTimeSpanAndAirportCode(String airportCode) {
		Airport airport = FlightStatsDbUtils.getAirport(airportCode);

		// Determine what time window to ask for based on airport size
		switch (airport != null ? airport.mClassification : 0) {
	    case 1:
			setSpanEnd(4);
			break;
		case 2:
	    case 3:
			setSpanEnd(10);
			break;
		case 4:
	    case 5:
			setSpanEnd(22);
			break;
		default:
			setSpanEnd(10);
			break;
		}

		// Include flights from the past 2 hours
		setSpanStart(-2);

		setAirportCode(airportCode);
	}

	public AirportQueryResponse runQuery() {
		List<BasicNameValuePair> params = new ArrayList<BasicNameValuePair>();

		params.add(new BasicNameValuePair("Service", "FlightHistoryGetRecordsService"));
		params.add(new BasicNameValuePair("login.guid", FLIGHTSTATS_GUID));

		// Convert time to local timezone
		Date minDate = DateTimeUtils.getTimeInLocalTimeZone(mMinDate);
		// The window bounds are converted to Date and formatted as text before they go into the
		// parameters.
		Date maxDate = DateTimeUtils.getTimeInLocalTimeZone(mMaxDate);
		
		String minDateStr = DateTimeUtils.formatFlightStatsDateTime(minDate);
		String maxDateStr = DateTimeUtils.formatFlightStatsDateTime(maxDate);

		// The departure and arrival branches set the same three kinds of parameter (airport code,
		// min time, max time) under different names; only one set is sent per query.
		if (mDepartures) {
			params.add(new BasicNameValuePair("info.specificationDepartures[0].airport.airportCode",
					mAirportCode));

			params.add(new BasicNameValuePair("info.specificationDateRange.departureDateTimeMin",
					minDateStr));

			params.add(new BasicNameValuePair("info.specificationDateRange.departureDateTimeMax",
					maxDateStr));
		}
		else {
			params.add(new BasicNameValuePair("info.specificationArrivals[0].airport.airportCode",
					mAirportCode));

			params.add(new BasicNameValuePair("info.specificationDateRange.arrivalDateTimeMin",
					minDateStr));

			params.add(new BasicNameValuePair("info.specificationDateRange.arrivalDateTimeMax",
					maxDateStr));
		}

		// Requests CSV output, which the handler parses as comma-separated lines after a <Data>
		// marker.
		params.add(new BasicNameValuePair("info.flightHistoryGetRecordsRequestedData.csvFormat", "true"));

		HttpPost post = NetUtils.createHttpPost(BASE_URL, params);
		AndroidHttpClient client = AndroidHttpClient.newInstance("Sollaza/1.0", mContext);

		AndroidHttpClient.modifyRequestToAcceptGzipResponse(post);

		ResponseHandler<AirportQueryResponse> rh = new AirportQueryResponseHandler();

		// A protocol or I/O error is logged and yields null, so callers must check for null as
		// well as getSuccess().
		try {
			Log.i("Querying airport info: " + BASE_URL);
			return client.execute(post, rh);
		}
		catch (ClientProtocolException e) {
			Log.e("ClientProtocolException with request", e);
		}
		catch (IOException e) {
			Log.e("IOException with request", e);
		}
		finally {
			client.close();
		}

		return null;
	}

	/**
	 * Replaces both bounds with new Time objects, so Time values returned earlier by getMinDate or
	 * getMaxDate keep their old values.
	 */
	public void resetTimeSpan() {
		mMinDate = new Time();
		mMaxDate = new Time();

		// Set the timezone of the airport
		Airport airport = FlightStatsDbUtils.getAirport(mAirportCode);
		if (airport != null && airport.mTimeZone != null) {
			String wantTimeZoneName = airport.mTimeZone.getID();
			// The zone is switched before setToNow so that the hour fields hold the airport's
			// local wall-clock time; without a known zone the Time default zone is used.
			mMinDate.switchTimezone(wantTimeZoneName);
			mMaxDate.switchTimezone(wantTimeZoneName);
		}

		// Compute min time
		mMinDate.setToNow();
		// Example: at 23:00 with a span end of 4, hour becomes 27. normalize rolls it over to
		// 03:00 the next day. A start of -2 at 01:00 likewise gives 23:00 the previous day.
		mMinDate.hour += mSpanStart;
		mMinDate.normalize(false);

		// Compute max time
		mMaxDate.setToNow();
		mMaxDate.hour += mSpanEnd;
		mMaxDate.normalize(false);
	}
}
