package com.sollaza.flighttrack.appwidget;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.widget.RemoteViews;

import com.sollaza.android.Log;
import com.sollaza.android.util.AndroidUtils;
import com.sollaza.flighttrack.R;
import com.sollaza.flighttrack.app.FlightTrackApp;
import com.sollaza.flighttrack.app.MyFlightsActivity;
import com.sollaza.flighttrack.data.sources.TripIt;

/**
 * Sets up each list widget: remote adapter, empty view and click intents. It also ties
 * FlightListWidgetReceiver to whether any list widget exists.
 */
public class FlightListWidgetProvider extends AppWidgetProvider {

	@Override
	public void onEnabled(Context context) {
		super.onEnabled(context);

		Log.i("FlightTrack widgets have been enabled.");

		// Enable the receiver (meaning this receiver will now be called by the system)
		PackageManager pm = context.getPackageManager();
		// The receiver is switched on when the first widget is added, so update broadcasts are
		// handled only while a widget is present.
		pm.setComponentEnabledSetting(new ComponentName(context, FlightListWidgetReceiver.class),
				PackageManager.COMPONENT_ENABLED_STATE_ENABLED, PackageManager.DONT_KILL_APP);

		// Schedule updates for all flights we're tracking.
		FlightTrackApp app = (FlightTrackApp) context.getApplicationContext();
		app.scheduleUpdate();
	}

	@Override
	public void onDisabled(Context context) {
		super.onDisabled(context);

		Log.i("FlightTrack widgets have been disabled.");

		// Return the receiver to its default enabled state
		PackageManager pm = context.getPackageManager();
		// DEFAULT restores whatever state the manifest declares for the receiver.
		pm.setComponentEnabledSetting(new ComponentName(context, FlightListWidgetReceiver.class),
				PackageManager.COMPONENT_ENABLED_STATE_DEFAULT, PackageManager.DONT_KILL_APP);
	}

	@Override
	public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
		// setRemoteAdapter needs Honeycomb, so older versions get no update from here.
		if (!AndroidUtils.isHoneycombVersionOrHigher()) {
			// Do nothing
			return;
		}

		super.onUpdate(context, appWidgetManager, appWidgetIds);

		Log.i("Running initial update setup for new widget.");

		final int mCount = appWidgetIds.length;
		for (int i = 0; i < mCount; i++) {

			// Tell the widget to use the service we created for the ListView
			Intent listIntent = new Intent(context, FlightListWidgetService.class);
			listIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetIds[i]);
			// Intent equality ignores extras, so copying the intent's own URI into its data makes
			// each widget's service intent distinct. Without this, the host could share one
			// factory across widgets.
			listIntent.setData(Uri.parse(listIntent.toUri(Intent.URI_INTENT_SCHEME)));
			RemoteViews rv = new RemoteViews(context.getPackageName(), R.layout.widget_flight_list);

			rv.setRemoteAdapter(appWidgetIds[i], R.id.flight_list_view, listIntent);

			// Set the empty view to be displayed if the collection is empty
			rv.setEmptyView(R.id.flight_list_view, R.id.empty_view);

			// Setup a pending intent on an individual item click
			Intent onClickIntent = new Intent(context, MyFlightsActivity.class);
			// The appWidgetID is also stored in the data uri, which keeps the intent distinct per widget.
			onClickIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetIds[i]);
			onClickIntent.setData(Uri.parse(onClickIntent.toUri(Intent.URI_INTENT_SCHEME)));
			onClickIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			// Every PendingIntent here uses request code 0 with FLAG_UPDATE_CURRENT. The distinct
			// data URIs stop one intent's extras from replacing another's.
			PendingIntent onClickPendingIntent = PendingIntent.getActivity(context, 0, onClickIntent,
					PendingIntent.FLAG_UPDATE_CURRENT);
			rv.setPendingIntentTemplate(R.id.flight_list_view, onClickPendingIntent);
			
			// Setup a pending intent for the Add Flights button click. We need to set the Data on
			// the intent in order to avoid having the extras retained from the last instance when
			// clicking another add flights.
			Intent onAddFlightClickIntent = new Intent(context, MyFlightsActivity.class);
			onAddFlightClickIntent.putExtra("ADD_FLIGHT", true);
			onAddFlightClickIntent.setData(Uri.parse(onAddFlightClickIntent.toUri(Intent.URI_INTENT_SCHEME)));
			PendingIntent onAddFlightPendingIntent = PendingIntent.getActivity(context, 0, onAddFlightClickIntent,
					PendingIntent.FLAG_UPDATE_CURRENT);
			rv.setOnClickPendingIntent(R.id.widget_add_flights_button, onAddFlightPendingIntent);

			// Setup a pending intent for the application logo.
			Intent onAppLogoClickIntent = new Intent(context, MyFlightsActivity.class);
			onAppLogoClickIntent.setData(Uri.parse(onAppLogoClickIntent.toUri(Intent.URI_INTENT_SCHEME)));
			PendingIntent onAppLogoClickPendingIntent = PendingIntent.getActivity(context, 0, onAppLogoClickIntent,
					PendingIntent.FLAG_UPDATE_CURRENT);
			rv.setOnClickPendingIntent(R.id.widget_header_app_logo, onAppLogoClickPendingIntent);

			// The header logo and subtitle switch to the pro variant when TripIt can be used.
			if (TripIt.canUseTripIt(context)) {
				rv.setImageViewResource(R.id.widget_header_app_logo, R.drawable.widget_btn_ftpro);
				rv.setTextViewText(R.id.widget_header_subtitle_text_view, context.getString(R.string.app_name_pro));
			}
			else {
				rv.setImageViewResource(R.id.widget_header_app_logo, R.drawable.widget_btn_ft);
				rv.setTextViewText(R.id.widget_header_subtitle_text_view, context.getString(R.string.app_name));
			}

			appWidgetManager.updateAppWidget(appWidgetIds[i], rv);
		}

		super.onUpdate(context, appWidgetManager, appWidgetIds);
	}
}
