/*
 * Drives the flight list's options menu under Robolectric and checks the screen each item starts.
 * The open helper builds one list activity on first use, stores it in mList, clicks a menu item,
 * checks that the next started intent names the expected class, and builds that screen from the
 * same intent. The listed helper reads flight numbers back from that same list's adapter, so a
 * test can compare the order before and after a setting changes.
 */
package com.sollaza.flighttrack.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.preference.ListPreference;
import android.preference.PreferenceActivity;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.sollaza.flightlib.data.Flight;
import com.sollaza.flighttrack.R;
import com.sollaza.flighttrack.data.sources.TripIt;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * The screens the phone list's menu opens: settings, About with the newsletter and Pro, and
 * help.
 */
@RunWith(RobolectricTestRunner.class)
public class ListMenuScreensTest extends AppTestBase {

	/**
	 * Null until open or the help test builds it; JUnit makes a new instance per test, so no list
	 * carries over between tests.
	 */
	private ActivityController<FlightListActivity> mList;

	/**
	 * Chooses the menu item in the flight list and starts the screen it opens.
	 */
	private <T extends Activity> T open(int menuItem, Class<T> screen) {
		// Built once, so a test that opens several screens, and listed afterwards, all work on the
		// same list activity.
		if (mList == null) {
			mList = Robolectric.buildActivity(FlightListActivity.class).setup();
			// Lets queued work settle before the menu is used.
			idle();
		}
		// clickMenuItem returns false when no item with that id is handled, so a missing menu
		// entry fails here.
		assertTrue(shadowOf(mList.get()).clickMenuItem(menuItem));
		Intent intent = shadowOf(mList.get()).getNextStartedActivity();
		assertEquals(screen.getName(), intent.getComponent().getClassName());
		// Building from the captured intent passes its extras to the screen; setup runs create
		// through resume.
		return Robolectric.buildActivity(screen, intent).setup().get();
	}

	/**
	 * Rows whose item is not a Flight are skipped, so the result holds only flight numbers, in
	 * adapter order.
	 */
	private List<String> listed() {
		List<String> numbers = new ArrayList<String>();
		ListAdapter rows = mList.get().getListView().getAdapter();
		for (int i = 0; i < rows.getCount(); i++) {
			if (rows.getItem(i) instanceof Flight) {
				numbers.add(((Flight) rows.getItem(i)).getPrimaryFlightCode().mNumber);
			}
		}
		return numbers;
	}

	/**
	 * Newest first, chosen in the settings, turns the list around.
	 */
	@Test
	public void sortOrderSettingReordersTheList() {
		// Two flights are needed: a list of zero or one flight equals its own reverse, so the
		// final check would pass without any reordering.
		mApp.addFlight(serverFlight("DL", "102"));
		mApp.addFlight(serverFlight("AA", "2"));
		PreferenceActivity settings = open(R.id.settings, FlightTrackPreferencesActivity.class);
		List<String> before = listed();
		assertEquals(2, before.size());
		// The delay overlay preference is expected to be absent from this settings screen.
		assertNull(settings.findPreference(mApp.getString(R.string.show_delay_overlay_key)));

		ListPreference sort = (ListPreference) settings.findPreference(mApp.getString(R.string.flight_sort_key));
		ListView rows = settings.getListView();
		// Finds the sort preference's row by identity and clicks it, which opens its dialog of
		// choices.
		for (int i = 0; i < rows.getAdapter().getCount(); i++) {
			if (rows.getAdapter().getItem(i) == sort) {
				rows.performItemClick(null, i, 0);
			}
		}
		AlertDialog choices = ShadowAlertDialog.getLatestAlertDialog();
		// Item 1 is expected to store the newest-first value checked below.
		shadowOf(choices).clickOnItem(1);
		// The pick dismisses the dialog through its window, which Robolectric leaves unattached
		choices.dismiss();
		idle();
		assertEquals(mApp.getString(R.string.newest_flight_first_key), sort.getValue());

		// Pausing and resuming makes the list read the sort setting again.
		mList.pause().resume();
		idle();
		Collections.reverse(before);
		assertEquals(before, listed());
	}

	/**
	 * The newsletter signup goes through the server; the Pro upgrade only finds the market, as
	 * billing is not supported, and Pro stays off.
	 */
	@Test
	public void aboutSignsUpForTheNewsletterAndCannotBuyPro() {
		AboutActivity about = open(R.id.credits, AboutActivity.class);
		about.findViewById(R.id.follow_email_button).performClick();
		AlertDialog signup = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) signup.findViewById(R.id.Email)).setText("traveller@example.com");
		signup.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		String success = mApp.getString(R.string.MailChimpSuccess);
		// The signup completes asynchronously, so this polls until the latest dialog shows the
		// success text; String.valueOf keeps a null message from throwing while waiting.
		waitFor(() -> success.equals(String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage())));
		assertEquals(success, shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());

		// A second About screen is built from a copy of the first intent with DIRECT_TO_UPSELL
		// set, which goes straight to the upgrade.
		Activity upsell = Robolectric.buildActivity(AboutActivity.class,
				new Intent(about.getIntent()).putExtra("DIRECT_TO_UPSELL", true)).setup().get();
		idle();
		assertEquals("market://search?q=pname:com.sollaza.flighttrack.pro", shadowOf(upsell).getNextStartedActivity()
				.getDataString());
		assertFalse(TripIt.canUseTripIt(mApp));
	}

	@Test
	public void helpOpensTheSupportPages() {
		// Built directly rather than through open, because help starts a view intent for a web
		// page instead of an activity class, so open's class name check would fail.
		mList = Robolectric.buildActivity(FlightListActivity.class).setup();
		assertTrue(shadowOf(mList.get()).clickMenuItem(R.id.help));
		Intent help = shadowOf(mList.get()).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, help.getAction());
		assertEquals("http://www.app-support.example/support/help", help.getDataString());
	}
}
