/*
 * Builds the intents that open the phone About screen (AboutActivity) or the tablet one
 * (HoneycombAboutActivity). Both pass through fillIn, which adds the same extras: which app to
 * present, the credits text, the support address, the tell-a-friend subject and body, and the
 * flags. The upsell variants build the plain intent and then add DIRECT_TO_UPSELL set to true, so
 * their content matches the plain one exactly.
 */
package com.sollaza.flighttrack.utils;

import android.content.Context;
import android.content.Intent;

import com.sollaza.android.app.SollazaAboutActivity;
import com.sollaza.flighttrack.R;
import com.sollaza.flighttrack.app.AboutActivity;
import com.sollaza.flighttrack.app.FlightTrackApp;
import com.sollaza.flighttrack.app.HoneycombAboutActivity;
import com.sollaza.flighttrack.data.sources.TripIt;

/**
 * Builds the intents that open the About screen, on phones and on tablets, optionally going
 * straight to the FlightTrack Pro upsell.
 */
public class AboutActivityIntentUtils {

	private static final String SUPPORT_URL = "http://www.app-support.example/support/help";

	public static Intent getAboutActivityIntent(Context context) {
		return fillIn(context, new Intent(context, AboutActivity.class));
	}

	public static Intent getAboutActivityIntentForUpsell(Context context) {
		return getAboutActivityIntent(context).putExtra("DIRECT_TO_UPSELL", true);
	}

	public static Intent getHoneycombAboutActivityIntent(Context context) {
		return fillIn(context, new Intent(context, HoneycombAboutActivity.class));
	}

	public static Intent getHoneycombAboutActivityIntentForUpsell(Context context) {
		return getHoneycombAboutActivityIntent(context).putExtra("DIRECT_TO_UPSELL", true);
	}

	private static Intent fillIn(Context context, Intent intent) {
		// The app id follows canUseTripIt: the Pro id when it returns true, the plain FlightTrack
		// id otherwise.
		intent.putExtra(SollazaAboutActivity.EXTRA_APP, TripIt.canUseTripIt(context) ? SollazaAboutActivity.APP_FLIGHTTRACKPRO
				: SollazaAboutActivity.APP_FLIGHTTRACK);
		intent.putExtra(SollazaAboutActivity.EXTRA_ABOUT_TEXT, context.getString(R.string.credits));
		intent.putExtra(SollazaAboutActivity.EXTRA_SUPPORT_URL, SUPPORT_URL);
		intent.putExtra(SollazaAboutActivity.EXTRA_TAF_SUBJECT, context.getString(R.string.tell_a_friend_subject));
		intent.putExtra(SollazaAboutActivity.EXTRA_TAF_MESSAGE, context.getString(R.string.tell_a_friend_body));
		// Flags are 0 unless the IS_AMAZON build constant is set, in which case F_AMAZON is
		// passed.
		intent.putExtra(SollazaAboutActivity.EXTRA_FLAGS, FlightTrackApp.IS_AMAZON ? SollazaAboutActivity.F_AMAZON : 0);
		return intent;
	}
}
