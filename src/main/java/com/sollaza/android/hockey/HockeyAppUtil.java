package com.sollaza.android.hockey;

import android.app.Activity;
import android.content.Context;

import net.hockeyapp.android.CrashManager;
import net.hockeyapp.android.UpdateManager;

/**
 * Registers a beta build with HockeyApp, which offers newer betas as updates and collects crash
 * reports.
 */
public class HockeyAppUtil {

	/**
	 * Lets HockeyApp look for a newer beta of appId and offer it in activity.
	 */
	public static void checkForUpdatesHockeyApp(Context context, Activity activity, String appId) {
		UpdateManager.register(activity, appId);
	}

	/**
	 * Lets HockeyApp send the crash reports of appId saved since the last start.
	 */
	public static void checkForCrashesHockeyApp(Context context, String appId) {
		CrashManager.register(context, appId);
	}
}
