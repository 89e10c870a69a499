/*
 * Exercises entry points the Android system triggers, run under Robolectric against the shared
 * mApp. Each test seeds saved flights with addFlight and fires a system event: starting the
 * updater service, creating a widget, delivering an NDEF intent, or sending broadcasts. It then
 * reads the outcome from Robolectric shadows: posted notifications, widget views, the next started
 * activity, scheduled alarms and sent broadcasts. Background work is drained with idle or polled
 * with waitFor before asserting. The widget and beam tests follow the app's launch chain from
 * MyFlightsActivity to FlightListActivity and, where a flight is opened, on to FlightInfoActivity.
 */
package com.sollaza.flighttrack.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.nfc.NdefMessage;
import android.nfc.NfcAdapter;
import android.os.Parcelable;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.RemoteViews;
import android.widget.RemoteViewsService;
import android.widget.TextView;

import com.sollaza.flightlib.data.Flight;
import com.sollaza.flighttrack.R;
import com.sollaza.flighttrack.appwidget.FlightListWidgetProvider;
import com.sollaza.flighttrack.appwidget.FlightListWidgetService;
import com.sollaza.flighttrack.appwidget.FlightTrackWidgetProvider;
import com.sollaza.flighttrack.data.sources.FlightSource;

import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.TimeZone;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowNfcAdapter;

/**
 * What the system starts: the refresh alarm's notification, the next-flight widget, the
 * flight-list widget, an Android Beam between two phones and the boot, background-data and
 * time-zone receivers.
 */
@RunWith(RobolectricTestRunner.class)
public class SystemJobsTest extends AppTestBase {

	/**
	 * A saved DL 102 whose departure gate the server no longer reports is refreshed by the
	 * service the update alarm starts, and the change is notified.
	 */
	@Test
	public void refreshAlarmNotifiesAChangedGate() {
		Flight flight = serverFlight("DL", "102");
		// A gate the server does not report makes the refresh see a changed departure gate.
		flight.mOrigin.setGate("Z99");
		mApp.addFlight(flight);

		// A phone has background data on; Robolectric starts with it off
		ConnectivityManager cm = (ConnectivityManager) mApp.getSystemService(Context.CONNECTIVITY_SERVICE);
		shadowOf(cm).setBackgroundDataSetting(true);
		// Flags 0 and start id 1, as the system would pass for a first start.
		Robolectric.buildService(FlightUpdaterService.class).create().startCommand(0, 1);
		NotificationManager nm = (NotificationManager) mApp.getSystemService(Context.NOTIFICATION_SERVICE);
		// The update runs in the background, so this polls until a notification is posted.
		waitFor(() -> !shadowOf(nm).getAllNotifications().isEmpty());

		Notification notification = shadowOf(nm).getAllNotifications().get(0);
		assertEquals("DL 102", notification.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
		String reason = notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString();
		// The notification text is the change reason stored on the refreshed flight, and it names
		// the gate the refresh stored, not the seeded one.
		assertEquals(mApp.getFlightList().get(0).mChangeReason, reason);
		assertTrue(reason, reason.contains(mApp.getFlightList().get(0).mOrigin.getGate()));
		// The content intent opens MyFlightsActivity and marks that it came from a notification.
		Intent open = shadowOf(notification.contentIntent).getSavedIntent();
		assertEquals(MyFlightsActivity.class.getName(), open.getComponent().getClassName());
		assertTrue(open.getBooleanExtra("OPENED_FROM_NOTIFICATION", false));
	}

	/**
	 * The next-flight widget shows the saved DL 102 with its gate, and a tap on it opens the
	 * flight in the app.
	 */
	@Test
	public void nextFlightWidgetShowsTheFlightAndOpensIt() {
		mApp.addFlight(serverFlight("DL", "102"));
		AppWidgetManager widgets = AppWidgetManager.getInstance(mApp);
		// Creating the widget runs the provider's update, which fills in the widget layout.
		int id = shadowOf(widgets).createWidget(FlightTrackWidgetProvider.class, R.layout.widget);
		View widget = shadowOf(widgets).getViewFor(id);
		Flight flight = mApp.getFlightList().get(0);
		// The widget text is passed as the failure message so a mismatch shows what was drawn.
		assertTrue(text(widget, R.id.Airline), text(widget, R.id.Airline).contains("102"));
		assertTrue(text(widget, R.id.FlightPath).contains("ATL") && text(widget, R.id.FlightPath).contains("JFK"));
		// The widget may show either the departure or the arrival gate, so either one is accepted.
		assertTrue(text(widget, R.id.Gate), Arrays.asList(flight.mOrigin.getGate(), flight.getArrivalWaypoint()
				.getGate()).contains(text(widget, R.id.Gate)));

		widget.findViewById(R.id.root).performClick();
		MyFlightsActivity trampoline = Robolectric.buildActivity(MyFlightsActivity.class,
				shadowOf(mApp).getNextStartedActivity()).create().get();
		FlightListActivity list = Robolectric.buildActivity(FlightListActivity.class,
				shadowOf(trampoline).getNextStartedActivity()).setup().get();
		Intent info = shadowOf(list).getNextStartedActivity();
		assertEquals(FlightInfoActivity.class.getName(), info.getComponent().getClassName());
		// The info screen gets the whole flight as JSON, which must match the saved flight's JSON.
		assertEquals(flight.toJson().toString(), info.getStringExtra("CURRENT_FLIGHT"));
	}

	/**
	 * Throws if the id is missing from the view or is not a TextView.
	 */
	private static String text(View view, int id) {
		return ((TextView) view.findViewById(id)).getText().toString();
	}

	/**
	 * A refresh that changes one flight's status notifies it; its Share action sends the share
	 * chooser (plain text), apart from the E-mail action's.
	 */
	@Test
	public void singleFlightNotificationSharesThroughTheShareChooser() throws Exception {
		Calendar date = Calendar.getInstance();
		// Ten days ahead, so the search asks for a flight that has not yet departed.
		date.add(Calendar.DAY_OF_YEAR, 10);
		// %tY%<tm%<td prints year, month and day of the same Calendar with no separators; the <
		// reuses the previous argument.
		Flight flight = FlightSource.getFlightsByUri(Uri.parse(String.format(
				"flight://search/bynumber?departuredate=%tY%<tm%<td&airline=AA&flightnum=2", date)), mApp).get(0);
		// Saved as landed and long not updated, so the refresh finds it scheduled
		flight.mStatusCode = "L";
		// A last update time of 0 makes the flight count as stale, so the refresh updates it and
		// sees the status change.
		flight.mLastUpdated = 0;
		mApp.addFlight(flight);

		// refreshFlights returns true here; the notification is checked without waiting, so it is
		// expected to be posted by the time the call returns.
		assertTrue(mApp.refreshFlights());

		NotificationManager nm = (NotificationManager) mApp.getSystemService(Context.NOTIFICATION_SERVICE);
		// The first action is expected to be Share.
		Notification.Action[] actions = shadowOf(nm).getAllNotifications().get(0).actions;
		assertEquals(mApp.getString(R.string.Share_Flight), actions[0].title.toString());
		Intent share = shadowOf(actions[0].actionIntent).getSavedIntent();
		assertEquals(Intent.ACTION_CHOOSER, share.getAction());
		// The chooser wraps a plain text intent, which is the intent the Share action sends.
		assertEquals("text/plain", share.<Intent>getParcelableExtra(Intent.EXTRA_INTENT).getType());
	}

	@Test
	public void flightListWidgetShowsTheSavedFlights() {
		mApp.addFlight(serverFlight("DL", "102"));
		AppWidgetManager widgets = AppWidgetManager.getInstance(mApp);
		int id = shadowOf(widgets).createWidget(FlightListWidgetProvider.class, R.layout.widget_flight_list);
		// The list widget's header subtitle shows the app name.
		assertEquals(mApp.getString(R.string.app_name), ((TextView) shadowOf(widgets).getViewFor(id).findViewById(
				R.id.widget_header_subtitle_text_view)).getText().toString());

		// The factory is asked for the rows of this widget id, as the widget host would ask for
		// them.
		RemoteViewsService.RemoteViewsFactory rows = Robolectric.setupService(FlightListWidgetService.class)
				.onGetViewFactory(new Intent().putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id));
		// onCreate must run before getCount, or the factory has no rows loaded.
		rows.onCreate();
		StringBuilder shown = new StringBuilder();
		for (int i = 0; i < rows.getCount(); i++) {
			RemoteViews row = rows.getViewAt(i);
			// Each row is inflated into a throwaway parent; rows without a FlightPath view add
			// nothing to the text.
			TextView path = (TextView) row.apply(mApp, new FrameLayout(mApp)).findViewById(R.id.FlightPath);
			shown.append(path == null ? "" : path.getText());
		}
		assertTrue(shown.toString(), shown.toString().contains("ATL") && shown.toString().contains("JFK"));
	}

	/**
	 * One phone beams the flight it shows; the other saves it and opens it, once.
	 */
	@Test
	public void beamedFlightIsSavedAndOpened() {
		// The NFC adapter exists only with both the hardware flag and the system feature set.
		ShadowNfcAdapter.setNfcHardwareExists(true);
		shadowOf(mApp.getPackageManager()).setSystemFeature(PackageManager.FEATURE_NFC, true);
		Intent show = new Intent(mApp, FlightInfoActivity.class).putExtra("CURRENT_FLIGHT",
				serverFlight("DL", "102").toJson().toString());
		FlightInfoActivity sender = Robolectric.buildActivity(FlightInfoActivity.class, show).setup().get();
		// Calls the sender's push callback directly to get the message it would beam; the null
		// argument stands in for the NFC event.
		NdefMessage message = shadowOf(NfcAdapter.getDefaultAdapter(sender)).getNdefPushMessageCallback()
				.createNdefMessage(null);
		// Showing a flight on the sending phone does not save it.
		assertTrue(mApp.getFlightList().isEmpty());

		// The MIME type must be the one the app accepts for a beamed single flight.
		Intent beam = new Intent(NfcAdapter.ACTION_NDEF_DISCOVERED).setType(
				"application/com.sollaza.flighttrack.singleflight").putExtra(NfcAdapter.EXTRA_NDEF_MESSAGES,
				new Parcelable[] { message });
		MyFlightsActivity trampoline = Robolectric.buildActivity(MyFlightsActivity.class, beam).create().get();
		ActivityController<FlightListActivity> list = Robolectric.buildActivity(FlightListActivity.class,
				shadowOf(trampoline).getNextStartedActivity()).setup();
		idle();

		// Reads the stored flights, not only the in-memory list, to show the beamed flight was
		// saved.
		List<Flight> saved = savedFlights();
		assertEquals(1, saved.size());
		assertEquals("102", saved.get(0).getPrimaryFlightCode().mNumber);
		assertEquals(FlightInfoActivity.class.getName(), shadowOf(list.get()).getNextStartedActivity().getComponent()
				.getClassName());

		// Turning the phone does not take the beam again
		list.recreate();
		idle();
		assertEquals(1, mApp.getFlightList().size());
		// No new info screen after recreate shows the beam intent was consumed only once.
		assertNull(shadowOf(list.get()).getNextStartedActivity());
	}

	/**
	 * Background data off cancels the update alarm, a boot sets it again, and a new time zone
	 * moves the last update time to it and redraws.
	 */
	@Test
	public void systemReceiversFollowBootBackgroundDataAndTimeZone() {
		mApp.addFlight(serverFlight("DL", "102"));
		// Gives the time zone receiver a last update time to move to the new zone.
		mApp.mLastUpdated = Calendar.getInstance();
		AlarmManager alarms = (AlarmManager) mApp.getSystemService(Context.ALARM_SERVICE);
		ConnectivityManager cm = (ConnectivityManager) mApp.getSystemService(Context.CONNECTIVITY_SERVICE);

		shadowOf(cm).setBackgroundDataSetting(false);
		// With background data off, the broadcast cancels the update alarm, so no alarm is
		// scheduled.
		mApp.sendBroadcast(new Intent(ConnectivityManager.ACTION_BACKGROUND_DATA_SETTING_CHANGED));
		idle();
		assertNull(shadowOf(alarms).getNextScheduledAlarm());

		mApp.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
		idle();
		// The alarm's PendingIntent starts FlightUpdaterService.
		Intent update = shadowOf(shadowOf(alarms).getNextScheduledAlarm().operation).getSavedIntent();
		assertEquals(FlightUpdaterService.class.getName(), update.getComponent().getClassName());

		// The default time zone is shared by the whole JVM, so it is restored in finally so that
		// later tests do not run in the new zone.
		TimeZone zone = TimeZone.getDefault();
		try {
			TimeZone.setDefault(TimeZone.getTimeZone("Asia/Tokyo"));
			mApp.sendBroadcast(new Intent(Intent.ACTION_TIMEZONE_CHANGED));
			idle();
			assertEquals("Asia/Tokyo", mApp.mLastUpdated.getTimeZone().getID());
		}
		finally {
			TimeZone.setDefault(zone);
		}
		List<Intent> sent = shadowOf(mApp).getBroadcastIntents();
		// The last broadcast is the refreshed-flights action, sent after the time zone change to
		// redraw.
		assertEquals("com.sollaza.flighttrack.REFRESHED_FLIGHTS", sent.get(sent.size() - 1).getAction());
	}
}
