package com.sollaza.flighttrack.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.preference.PreferenceManager;
import android.webkit.WebView;

import com.sollaza.flightlib.data.Flight;
import com.sollaza.flighttrack.R;
import com.sollaza.flighttrack.utils.Params;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * TripIt: with Pro bought, signing in through the server's TripIt stand-in brings the
 * account's trip flights into the list; logging out takes them out again.
 */
@RunWith(RobolectricTestRunner.class)
public class TripItTest extends AppTestBase {

	@Test
	public void signInImportsTheTripsAndLogoutRemovesThem() throws Exception {
		// What the billing code records for a bought Pro
		PreferenceManager.getDefaultSharedPreferences(mApp).edit().putBoolean(Params.Settings.FT_PRO_PURCHASED, true)
				.commit();
		FlightListActivity list = Robolectric.buildActivity(FlightListActivity.class).setup().get();
		idle();

		assertTrue(shadowOf(list).clickMenuItem(R.id.tripit_login));
		IntentForResult request = shadowOf(list).getNextStartedActivityForResult();
		Activity auth = Robolectric.buildActivity(TripItAuthActivity.class, request.intent).setup().get();
		WebView web = (WebView) auth.findViewById(R.id.tripit_webview);
		waitFor(() -> shadowOf(web).getLastLoadedUrl() != null);

		// The web view loads TripIt's page, which sends it on to the app's callback
		HttpURLConnection page = (HttpURLConnection) new URL(shadowOf(web).getLastLoadedUrl()).openConnection();
		page.setInstanceFollowRedirects(false);
		String callback = page.getHeaderField("Location");
		assertTrue(callback, callback.startsWith("sollaza"));
		shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, callback);
		waitFor(auth::isFinishing);
		assertEquals(Activity.RESULT_OK, shadowOf(auth).getResultCode());
		shadowOf(list).receiveResult(request.intent, Activity.RESULT_OK, null);
		idle();

		List<Flight> saved = savedFlights();
		List<String> codes = new ArrayList<String>();
		for (Flight flight : saved) {
			assertTrue(flight.isTripItFlight());
			codes.add(flight.getPrimaryFlightCode().formatFlightCode());
		}
		// The account's flights from today on; yesterday's DL 102 only while it landed less than a day ago
		assertTrue(codes.toString(), codes.containsAll(Arrays.asList("UA 2", "UA 1", "BA 10", "BA 9", "DL 103")));
		assertTrue(list.getListView().getAdapter().getCount() >= saved.size());

		assertTrue(shadowOf(list).clickMenuItem(R.id.tripit_logout));
		AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
		confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		assertTrue(savedFlights().isEmpty());
		assertFalse(mApp.getFileStreamPath("tripit.auth").exists());
		assertEquals(mApp.getString(R.string.tripit_deauth_toast), ShadowToast.getTextOfLatestToast());
	}
}
