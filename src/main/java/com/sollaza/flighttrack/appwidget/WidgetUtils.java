/*
 * Builds the widget's RemoteViews for one flight, or for none when flight is null. It picks a
 * tablet or phone layout, attaches a tap intent that opens MyFlightsActivity with either the
 * flight as JSON or a request to add a flight, then fills the app name, last-updated time, route,
 * flight number, departure and arrival times, status icons and one gate. The last-updated time
 * comes from a Calendar kept on FlightTrackApp. The layout test is repeated further down, so the
 * view ids set later must exist in the layout chosen here.
 */
package com.sollaza.flighttrack.appwidget;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.net.Uri;
import android.view.View;
import android.widget.RemoteViews;

import com.sollaza.android.Log;
import com.sollaza.android.util.AndroidUtils;
import com.sollaza.flightlib.data.Flight;
import com.sollaza.flightlib.utils.DateTimeUtils;
import com.sollaza.flightlib.utils.FormatUtils;
import com.sollaza.flighttrack.R;
import com.sollaza.flighttrack.app.FlightTrackApp;
import com.sollaza.flighttrack.app.MyFlightsActivity;
import com.sollaza.flighttrack.data.sources.TripIt;
import com.sollaza.flighttrack.helper.FlightViewsHelper;

import java.text.DateFormat;
import java.util.Calendar;
import java.util.Date;

public class WidgetUtils {

	@SuppressWarnings("deprecation")
	public static RemoteViews getWidgetRemoteView(Context context, Flight flight) {

		// Create RemoteViews
		int widgetLayout;
		// The tablet layout has its own view ids (FlightNumber, DepartureGateInfo,
		// ArrivalGateInfo) and the phone layout has others (Airline, GateLabel, Gate), so every
		// later isHoneycombTablet branch must agree with this one.
		if (AndroidUtils.isHoneycombTablet(context)) {
			widgetLayout = R.layout.widget_holo;
		}
		else {
			widgetLayout = R.layout.widget;
		}
		RemoteViews views = new RemoteViews(context.getPackageName(), widgetLayout);

		// Starting intent
		Intent myFlightsIntent = new Intent(context, MyFlightsActivity.class);

		if (flight != null) {

			// The JSON is built before the first putExtra, so if toJson throws, none of the three
			// extras are set and the activity opens with neither a flight nor the ADD_FLIGHT flag.
			try {
				myFlightsIntent.putExtra("CURRENT_FLIGHT", flight.toJson().toString());
				myFlightsIntent.putExtra("IS_SAVED_FLIGHT", true);
				myFlightsIntent.putExtra("OPENED_FROM_WIDGET", true);
			}
			catch (Exception e) {
				Log.e("Could not create JSON Flight for MyFlightsActivity from widget.", e);
			}
		}
		else {
			// With no flight to show, a tap asks MyFlightsActivity to start adding a flight.
			myFlightsIntent.putExtra("ADD_FLIGHT", true);
		}

		// If MyFlightsActivity is already in the task, the activities above it are finished
		// instead of a second copy being stacked on top.
		myFlightsIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

		// Give the intent unique data so each widget gets its own PendingIntent
		myFlightsIntent.setData(Uri.parse(myFlightsIntent.toUri(Intent.URI_INTENT_SCHEME)));

		// Create PendingIntent and attach to the RemoteViews
		PendingIntent activityPendingIntent = PendingIntent.getActivity(context, 0, myFlightsIntent,
				PendingIntent.FLAG_UPDATE_CURRENT);
		// With request code 0 and FLAG_UPDATE_CURRENT, an existing PendingIntent is reused only
		// for an equal intent; the per-flight data URI keeps different flights apart, and reuse
		// replaces the extras.
		views.setOnClickPendingIntent(R.id.root, activityPendingIntent);

		// Set app name properly
		Resources res = context.getResources();
		// The pro app name is shown whenever TripIt.canUseTripIt allows it.
		boolean isPro = TripIt.canUseTripIt(context);
		int appNameId = isPro ? R.string.app_name_pro : R.string.app_name;
		views.setTextViewText(R.id.app_name, res.getString(appNameId));

		// Without a flight, only the no-flights panel shows; the flight details and the updated
		// label are hidden.
		if (flight == null) {
			views.setViewVisibility(R.id.FlightInfo, View.GONE);
			views.setViewVisibility(R.id.NoFlightsInfo, View.VISIBLE);
			views.setViewVisibility(R.id.LastUpdated, View.GONE);
		}
		else {
			views.setViewVisibility(R.id.FlightInfo, View.VISIBLE);
			views.setViewVisibility(R.id.NoFlightsInfo, View.GONE);

			// Date information from the system
			DateFormat timeFormat = android.text.format.DateFormat.getTimeFormat(context);
			DateFormat dateFormat = android.text.format.DateFormat.getDateFormat(context);

			// Updated Time
			Calendar lastUpdated = ((FlightTrackApp) context.getApplicationContext()).mLastUpdated;
			// A null Calendar means no update has been recorded, so the label is hidden.
			if (lastUpdated != null) {
				Calendar today = Calendar.getInstance();
				Date date = lastUpdated.getTime();
				// An update from an earlier day shows date and time; an update from today shows the
				// time alone.
				if (today.get(Calendar.DAY_OF_YEAR) != lastUpdated.get(Calendar.DAY_OF_YEAR)
						|| today.get(Calendar.YEAR) != lastUpdated.get(Calendar.YEAR)) {
					// The year check covers a matching day of year in different years, such as the
					// 64th day of last year against the 64th day of this year.
					views.setTextViewText(R.id.LastUpdated, res.getString(R.string.updated) + " " + dateFormat.format(date)
							+ " " + timeFormat.format(date));

				}
				else {
					views.setTextViewText(R.id.LastUpdated, res.getString(R.string.updated) + " " + timeFormat.format(date));
				}

				views.setViewVisibility(R.id.LastUpdated, View.VISIBLE);
			}
			else {
				views.setViewVisibility(R.id.LastUpdated, View.GONE);
			}

			// Airport Path
			views.setTextViewText(R.id.FlightPath, FormatUtils.formatFlightPath(flight, context));

			// Airline - varies depending on the layout
			if (AndroidUtils.isHoneycombTablet(context)) {
				// The tablet layout shows the short flight number in FlightNumber; the phone
				// layout shows the full form in Airline.
				views.setTextViewText(R.id.FlightNumber, FormatUtils.formatFlightNumberShort(flight, context));
			}
			else {
				views.setTextViewText(R.id.Airline, FormatUtils.formatFlightNumber(flight, context));
			}

			// Departure / Arrival Info
			Date departDate = DateTimeUtils.getTimeInConfiguredTimeZone(context, flight.mOrigin.getMostRelevantDateTime());
			Date arrivalDate = DateTimeUtils.getTimeInConfiguredTimeZone(context, flight.getArrivalWaypoint()
					.getMostRelevantDateTime());

			// Date Info Area
			FlightViewsHelper viewsHelper = new FlightViewsHelper(context);
			views.setTextViewText(R.id.Date, viewsHelper.getDateStatusString(flight));
			views.setTextColor(R.id.Date, viewsHelper.getDateStatusColor(flight));

			// mStatusCode must be non-null here; "A" switches the departure arrow to its departed
			// icon, "L" switches the arrival arrow to its arrived icon, and any other code keeps
			// both normal.
			boolean inAir = flight.mStatusCode.equals("A");
			boolean isLanded = flight.mStatusCode.equals("L");

			int departIcon = R.drawable.arrow_departure_normal;
			int arriveIcon = R.drawable.arrow_arrival_normal;

			if (inAir) {
				departIcon = R.drawable.arrow_departure_departed;
			}
			else if (isLanded) {
				arriveIcon = R.drawable.arrow_arrival_arrived;
			}

			views.setImageViewResource(R.id.DepartureIcon, departIcon);
			views.setImageViewResource(R.id.ArrivalIcon, arriveIcon);

			views.setTextViewText(R.id.DepartureTime, timeFormat.format(departDate));
			views.setTextViewText(R.id.ArrivalTime, timeFormat.format(arrivalDate));

			// Gate Information Area - varies depending on the layout
			boolean hasDepartureGate = flight.mOrigin.hasGate();
			boolean hasArrivalGate = flight.getArrivalWaypoint().hasGate();
			// Trace: departure gate B4, arrival gate C12, status "A" gives the arrival gate; the
			// same gates with a code outside A, D, R and L give B4; an arrival gate with no
			// departure gate is shown whatever the status.
			if (hasArrivalGate || hasDepartureGate) {
				// Make the gate information appear on the arrival track for 
				// certain status codes that indicate you will have arrived. 
				if (!AndroidUtils.isHoneycombTablet(context)) {
					// The phone layout shares one GateLabel and Gate pair and tells the two gates
					// apart by label text; the tablet layout toggles two separate groups below.
					views.setViewVisibility(R.id.GateLabel, View.VISIBLE);
					views.setViewVisibility(R.id.Gate, View.VISIBLE);
				}
				// Show the arrival gate once the flight is under way, or if there is no departure gate
				if (hasArrivalGate
						&& (flight.mStatusCode.equals("A") || flight.mStatusCode.equals("D") || flight.mStatusCode
								.equals("R") || flight.mStatusCode.equals("L") || hasDepartureGate == false)) {
					if (AndroidUtils.isHoneycombTablet(context)) {
						views.setViewVisibility(R.id.ArrivalGateInfo, View.VISIBLE);
						views.setViewVisibility(R.id.DepartureGateInfo, View.GONE);
						views.setTextViewText(R.id.ArrivalGateLabel, context.getString(R.string.Gate));
						views.setTextViewText(R.id.ArrivalGate, flight.getArrivalWaypoint().getGate());
					}
					else {
						views.setTextViewText(R.id.GateLabel, context.getString(R.string.arrival_gate));
						views.setTextViewText(R.id.Gate, flight.getArrivalWaypoint().getGate());
					}

				}
				// Otherwise show the departure gate
				else if (hasDepartureGate) {
					if (AndroidUtils.isHoneycombTablet(context)) {
						views.setViewVisibility(R.id.DepartureGateInfo, View.VISIBLE);
						views.setViewVisibility(R.id.ArrivalGateInfo, View.GONE);
						views.setTextViewText(R.id.DepartureGateLabel, context.getString(R.string.Gate));
						views.setTextViewText(R.id.DepartureGate, flight.mOrigin.getGate());
					}
					else {
						views.setTextViewText(R.id.GateLabel, context.getString(R.string.departure_gate));
						views.setTextViewText(R.id.Gate, flight.mOrigin.getGate());
					}

				}
			}
			else {
				// With neither gate known, every gate view of the current layout is hidden.
				if (AndroidUtils.isHoneycombTablet(context)) {
					views.setViewVisibility(R.id.DepartureGateInfo, View.GONE);
					views.setViewVisibility(R.id.ArrivalGateInfo, View.GONE);
				}
				else {
					views.setViewVisibility(R.id.GateLabel, View.GONE);
					views.setViewVisibility(R.id.Gate, View.GONE);
				}

			}
		}

		return views;
	}
}
