package net.hockeyapp.android;

import android.content.Context;
import android.util.Log;

/**
 * Stand-in for the HockeyApp SDK's CrashManager, which no registry serves in this form: it only
 * logs.
 */
public class CrashManager {

	private static final String TAG = "HockeyApp";

	public static void register(Context context, String appIdentifier) {
		Log.d(TAG, "crash report check for " + appIdentifier);
	}
}
