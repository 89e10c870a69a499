/*
 * Reacts to any broadcast by re-rendering the app's most relevant flight through WidgetUtils and
 * pushing that one view to every single-flight widget. This uses the same path as
 * FlightTrackWidgetProvider.onUpdate, so both show the same content.
 */
package com.sollaza.flighttrack.appwidget;

import android.appwidget.AppWidgetManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.widget.RemoteViews;

import com.sollaza.android.Log;
import com.sollaza.flightlib.data.Flight;
import com.sollaza.flighttrack.app.FlightTrackApp;

public class FlightTrackWidgetReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		Log.i("FlightTrack widget just received an update.");

		FlightTrackApp app = (FlightTrackApp) context.getApplicationContext();
		Flight flight = app.getMostRelevantFlight();
		RemoteViews rv = WidgetUtils.getWidgetRemoteView(context, flight);

		AppWidgetManager gm = AppWidgetManager.getInstance(context);
		// The view is built before the lookup, so it is built even when no widgets exist and the
		// loop does nothing.
		int[] appWidgetIds = gm.getAppWidgetIds(new ComponentName(context, FlightTrackWidgetProvider.class));
		for (int appWidgetId : appWidgetIds) {
			gm.updateAppWidget(appWidgetId, rv);
		}
	}
}
