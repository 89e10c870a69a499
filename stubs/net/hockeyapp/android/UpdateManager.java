package net.hockeyapp.android;

import android.app.Activity;
import android.util.Log;

/**
 * Stand-in for the HockeyApp SDK's UpdateManager, which no registry serves in this form: it only
 * logs.
 */
public class UpdateManager {

	private static final String TAG = "HockeyApp";

	public static void register(Activity activity, String appIdentifier) {
		Log.d(TAG, "update check for " + appIdentifier + " in " + activity.getClass().getSimpleName());
	}
}
