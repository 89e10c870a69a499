package com.sollaza.flighttrack.utils;

import android.os.Bundle;

/**
 * Bundle reads with a default, which Bundle itself has only from Honeycomb MR1.
 */
public class BundleCompat {

	/**
	 * @return the string under key, or def when the bundle is null or holds no string there.
	 */
	public static String getString(Bundle b, String key, String def) {
		String value = b == null ? null : b.getString(key);
		return value == null ? def : value;
	}

	public static boolean getBoolean(Bundle b, String key, boolean def) {
		return b == null ? def : b.getBoolean(key, def);
	}
}
