/*
 * Reacts to any broadcast it receives by telling each flight-list widget that its list data
 * changed. That call leads FlightListRemoteViewsFactory.onDataSetChanged to rebuild the rows.
 */
package com.sollaza.flighttrack.appwidget;

import android.appwidget.AppWidgetManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;

import com.sollaza.android.Log;
import com.sollaza.flighttrack.R;

public class FlightListWidgetReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		Log.i("FlightTrack widget just received an update.");

		AppWidgetManager gm = AppWidgetManager.getInstance(context);
		int[] appWidgetIds = gm.getAppWidgetIds(new ComponentName(context, FlightListWidgetProvider.class));
		// When no list widgets exist, the array is empty and nothing is notified.
		for (int appWidgetId : appWidgetIds) {
			gm.notifyAppWidgetViewDataChanged(appWidgetId, R.id.flight_list_view);
		}
	}
}
