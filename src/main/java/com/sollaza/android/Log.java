package com.sollaza.android;

/**
 * Logging facade over android.util.Log with one tag for the whole app and a minimum level.
 * 
 * Levels: 0 trace, 1 verbose, 2 debug, 3 info, 4 warn, 5 error. Release builds log errors only;
 * a log enabler turns everything on.
 */
public class Log {

	public static final int TRACE = 0;
	public static final int VERBOSE = 1;
	public static final int DEBUG = 2;
	public static final int INFO = 3;
	public static final int WARN = 4;
	public static final int ERROR = 5;

	private static String sTag = "Sollaza";
	private static int sLevel = ERROR;

	public static void configureLogging(String tag, int level) {
		sTag = tag;
		sLevel = level;
	}

	/**
	 * @return true if more than errors are logged.
	 */
	public static boolean isLoggingEnabled() {
		return sLevel < ERROR;
	}

	public static void t(String format, Object... args) {
		if (sLevel <= TRACE) {
			android.util.Log.v(sTag, String.format(format, args));
		}
	}

	public static void v(String msg) {
		v(sTag, msg, null);
	}

	public static void v(String msg, Throwable t) {
		v(sTag, msg, t);
	}

	public static void v(String tag, String msg) {
		v(tag, msg, null);
	}

	public static void v(String tag, String msg, Throwable t) {
		if (sLevel <= VERBOSE) {
			android.util.Log.v(tag, msg, t);
		}
	}

	public static void d(String msg) {
		d(sTag, msg, null);
	}

	public static void d(String msg, Throwable t) {
		d(sTag, msg, t);
	}

	public static void d(String tag, String msg) {
		d(tag, msg, null);
	}

	public static void d(String tag, String msg, Throwable t) {
		if (sLevel <= DEBUG) {
			android.util.Log.d(tag, msg, t);
		}
	}

	public static void i(String msg) {
		i(sTag, msg, null);
	}

	public static void i(String msg, Throwable t) {
		i(sTag, msg, t);
	}

	public static void i(String tag, String msg) {
		i(tag, msg, null);
	}

	public static void i(String tag, String msg, Throwable t) {
		if (sLevel <= INFO) {
			android.util.Log.i(tag, msg, t);
		}
	}

	public static void w(String msg) {
		w(sTag, msg, null);
	}

	public static void w(String msg, Throwable t) {
		w(sTag, msg, t);
	}

	public static void w(String tag, String msg) {
		w(tag, msg, null);
	}

	public static void w(String tag, String msg, Throwable t) {
		if (sLevel <= WARN) {
			android.util.Log.w(tag, msg, t);
		}
	}

	public static void e(String msg) {
		e(sTag, msg, null);
	}

	public static void e(String msg, Throwable t) {
		e(sTag, msg, t);
	}

	public static void e(String tag, String msg) {
		e(tag, msg, null);
	}

	public static void e(String tag, String msg, Throwable t) {
		if (sLevel <= ERROR) {
			android.util.Log.e(tag, msg, t);
		}
	}
}
