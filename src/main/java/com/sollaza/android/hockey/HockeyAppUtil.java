package com.sollaza.android.hockey;

import android.app.Activity;
import android.content.Context;

import com.sollaza.android.Log;

/**
 * Stand-in for the HockeyApp SDK (a service that offers beta builds as updates and collects
 * crash reports), which no registry serves: the checks only log.
 */
public class HockeyAppUtil {

	/**
	 * Would ask HockeyApp whether a newer beta of appId exists and offer it in activity.
	 */
	public static void checkForUpdatesHockeyApp(Context context, Activity activity, String appId) {
		Log.d("HockeyApp update check skipped for " + appId);
	}

	/**
	 * Would send crash reports saved since the last start of appId to HockeyApp.
	 */
	public static void checkForCrashesHockeyApp(Context context, String appId) {
		Log.d("HockeyApp crash check skipped for " + appId);
	}
}
