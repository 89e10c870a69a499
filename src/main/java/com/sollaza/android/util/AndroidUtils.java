package com.sollaza.android.util;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.os.Build;

/**
 * Facts about the device and the build the app runs on.
 */
public class AndroidUtils {

	public static int getSdkVersion() {
		return Build.VERSION.SDK_INT;
	}

	public static boolean isHoneycombVersionOrHigher() {
		return getSdkVersion() >= 11;
	}

	/**
	 * @return true unless the app is a debuggable build.
	 */
	public static boolean isRelease(Context ctx) {
		return (ctx.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) == 0;
	}

	public static boolean isGoogleTv(Context ctx) {
		return ctx.getPackageManager().hasSystemFeature("com.google.android.tv");
	}

	/**
	 * @return true on Honeycomb or later with a large or extra large screen, and on Google TV.
	 */
	public static boolean isHoneycombTablet(Context ctx) {
		if (!isHoneycombVersionOrHigher()) {
			return false;
		}
		int size = ctx.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;
		return size >= Configuration.SCREENLAYOUT_SIZE_LARGE || isGoogleTv(ctx);
	}

	public static boolean hasTelephonyFeature(Context ctx) {
		return ctx.getPackageManager().hasSystemFeature(PackageManager.FEATURE_TELEPHONY);
	}
}
