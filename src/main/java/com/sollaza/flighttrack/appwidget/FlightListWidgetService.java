/*
 * Gives each list widget's adapter a new FlightListRemoteViewsFactory, built from the application
 * context and the intent that holds the widget id.
 */
package com.sollaza.flighttrack.appwidget;

import android.annotation.TargetApi;
import android.content.Intent;
import android.os.Build;
import android.widget.RemoteViewsService;

@TargetApi(Build.VERSION_CODES.HONEYCOMB)
public class FlightListWidgetService extends RemoteViewsService {

	@Override
	public RemoteViewsFactory onGetViewFactory(Intent intent) {
		return new FlightListRemoteViewsFactory(getApplicationContext(), intent);
	}
}
