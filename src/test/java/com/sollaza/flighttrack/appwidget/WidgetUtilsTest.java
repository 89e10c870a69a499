/*
 * Renders the home-screen widget for a hand-built scheduled UA 0123 flight from SFO to JFK after
 * setting the app's mLastUpdated, and checks that the LastUpdated text carries both the date and
 * the time.
 */
package com.sollaza.flighttrack.appwidget;

import static org.junit.Assert.assertEquals;

import android.widget.FrameLayout;
import android.widget.TextView;

import com.sollaza.flightlib.data.Flight;
import com.sollaza.flightlib.data.FlightCode;
import com.sollaza.flightlib.data.Waypoint;
import com.sollaza.flighttrack.R;
import com.sollaza.flighttrack.app.FlightTrackApp;

import java.util.Calendar;
import java.util.Date;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class WidgetUtilsTest {

	/**
	 * An update from this calendar day of an earlier year is not today, so the widget shows its
	 * date as well as its time.
	 */
	@Test
	public void updateFromSameDayOfEarlierYearShowsTheDate() {
		FlightTrackApp app = (FlightTrackApp) RuntimeEnvironment.getApplication();
		Flight f = new Flight();
		f.mStatusCode = "S";
		FlightCode code = new FlightCode();
		code.mAirlineCode = "UA";
		code.mNumber = "0123";
		f.addFlightCode(code, 3);
		f.mOrigin = new Waypoint(1);
		f.mOrigin.mAirportCode = "SFO";
		f.mOrigin.addDateTime(1, 2, "2012-03-05T10:00");
		f.mDestination = new Waypoint(2);
		f.mDestination.mAirportCode = "JFK";
		f.mDestination.addDateTime(1, 2, "2012-03-05T18:30");

		Calendar lastUpdated = Calendar.getInstance();
		// Today's day of year is read before the year changes and then reapplied to 2012; for day
		// 100 the update lands on day 100 of 2012, a different year and so not today.
		int dayOfYear = lastUpdated.get(Calendar.DAY_OF_YEAR);
		lastUpdated.set(Calendar.YEAR, 2012);
		lastUpdated.set(Calendar.DAY_OF_YEAR, dayOfYear);
		app.mLastUpdated = lastUpdated;

		TextView text = (TextView) WidgetUtils.getWidgetRemoteView(app, f).apply(app, new FrameLayout(app))
				.findViewById(R.id.LastUpdated);
		Date date = lastUpdated.getTime();
		// The expected text uses the app's own date and time formats, so it holds whatever the
		// host locale.
		assertEquals("Updated " + android.text.format.DateFormat.getDateFormat(app).format(date) + " "
				+ android.text.format.DateFormat.getTimeFormat(app).format(date), text.getText().toString());
	}
}
