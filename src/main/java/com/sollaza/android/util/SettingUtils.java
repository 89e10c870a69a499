package com.sollaza.android.util;

import android.content.Context;
import android.preference.PreferenceManager;

/**
 * Reads settings from the app's default shared preferences.
 */
public class SettingUtils {

	public static boolean get(Context ctx, String key, boolean defValue) {
		return PreferenceManager.getDefaultSharedPreferences(ctx).getBoolean(key, defValue);
	}
}
