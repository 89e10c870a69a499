/*
 * Runs the single-flight widget. Enabling the first instance turns on FlightTrackWidgetReceiver
 * and asks the app to schedule updates. Disabling the last instance returns that receiver to its
 * manifest default. onUpdate renders the app's most relevant flight once through WidgetUtils and
 * pushes that same view to every requested widget id.
 */
package com.sollaza.flighttrack.appwidget;

import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.pm.PackageManager;
import android.widget.RemoteViews;

import com.sollaza.android.Log;
import com.sollaza.flightlib.data.Flight;
import com.sollaza.flighttrack.app.FlightTrackApp;

public class FlightTrackWidgetProvider extends AppWidgetProvider {

	@Override
	public void onEnabled(Context context) {
		super.onEnabled(context);

		Log.i("FlightTrack widgets have been enabled.");

		// Enable the receiver (meaning this receiver will now be called by the system)
		PackageManager pm = context.getPackageManager();
		// The receiver is switched on only while widgets exist. onDisabled restores the manifest
		// default rather than forcing the receiver off.
		pm.setComponentEnabledSetting(new ComponentName(context, FlightTrackWidgetReceiver.class),
				PackageManager.COMPONENT_ENABLED_STATE_ENABLED, PackageManager.DONT_KILL_APP);

		// Schedule updates for all flights we're tracking
		FlightTrackApp app = (FlightTrackApp) context.getApplicationContext();
		app.scheduleUpdate();
	}

	@Override
	public void onDisabled(Context context) {
		super.onDisabled(context);

		Log.i("FlightTrack widgets have been disabled.");

		// Return the receiver to its default enabled state
		PackageManager pm = context.getPackageManager();
		pm.setComponentEnabledSetting(new ComponentName(context, FlightTrackWidgetReceiver.class),
				PackageManager.COMPONENT_ENABLED_STATE_DEFAULT, PackageManager.DONT_KILL_APP);
	}

	@Override
	public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
		super.onUpdate(context, appWidgetManager, appWidgetIds);

		Log.i("Running initial update setup for new widget.");

		final int count = appWidgetIds.length;
		FlightTrackApp app = (FlightTrackApp) context.getApplicationContext();
		// The flight is fetched and rendered once, outside the loop, so every instance shows the
		// same flight and the same RemoteViews object.
		Flight flight = app.getMostRelevantFlight();
		RemoteViews rv = WidgetUtils.getWidgetRemoteView(context, flight);

		for (int i = 0; i < count; i++) {
			appWidgetManager.updateAppWidget(appWidgetIds[i], rv);
		}
	}

}
