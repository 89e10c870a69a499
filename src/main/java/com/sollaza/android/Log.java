/*
 * Every method reads the same static tag and minimum level, which configureLogging replaces for
 * all callers at once. The level methods all funnel into log, which drops any message whose level
 * is below sLevel. Overloads without a tag use sTag. t stands apart: it formats its arguments only
 * after the level check and logs at the platform's verbose priority, since TRACE has no priority
 * of its own.
 */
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
	/**
	 * Until configureLogging runs, only ERROR messages pass.
	 */
	private static int sLevel = ERROR;

	/**
	 * A level above ERROR, such as 6, silences even errors, because log requires sLevel <= level.
	 */
	public static void configureLogging(String tag, int level) {
		sTag = tag;
		sLevel = level;
	}

	/**
	 * @return true if more than errors are logged.
	 */
	public static boolean isLoggingEnabled() {
		// For example, with sLevel at DEBUG (2) this returns true; at ERROR (5) it returns false.
		return sLevel < ERROR;
	}

	public static void t(String format, Object... args) {
		// The level is checked before String.format, so a disabled trace call never pays for
		// formatting.
		if (sLevel <= TRACE) {
			android.util.Log.v(sTag, String.format(format, args));
		}
	}

	public static void v(String msg) {
		log(VERBOSE, sTag, msg, null);
	}

	public static void v(String msg, Throwable t) {
		log(VERBOSE, sTag, msg, t);
	}

	public static void v(String tag, String msg) {
		log(VERBOSE, tag, msg, null);
	}

	public static void v(String tag, String msg, Throwable t) {
		log(VERBOSE, tag, msg, t);
	}

	public static void d(String msg) {
		log(DEBUG, sTag, msg, null);
	}

	public static void d(String msg, Throwable t) {
		log(DEBUG, sTag, msg, t);
	}

	public static void d(String tag, String msg) {
		log(DEBUG, tag, msg, null);
	}

	public static void d(String tag, String msg, Throwable t) {
		log(DEBUG, tag, msg, t);
	}

	public static void i(String msg) {
		log(INFO, sTag, msg, null);
	}

	public static void i(String msg, Throwable t) {
		log(INFO, sTag, msg, t);
	}

	public static void i(String tag, String msg) {
		log(INFO, tag, msg, null);
	}

	public static void i(String tag, String msg, Throwable t) {
		log(INFO, tag, msg, t);
	}

	public static void w(String msg) {
		log(WARN, sTag, msg, null);
	}

	public static void w(String msg, Throwable t) {
		log(WARN, sTag, msg, t);
	}

	public static void w(String tag, String msg) {
		log(WARN, tag, msg, null);
	}

	public static void w(String tag, String msg, Throwable t) {
		log(WARN, tag, msg, t);
	}

	public static void e(String msg) {
		log(ERROR, sTag, msg, null);
	}

	public static void e(String msg, Throwable t) {
		log(ERROR, sTag, msg, t);
	}

	public static void e(String tag, String msg) {
		log(ERROR, tag, msg, null);
	}

	public static void e(String tag, String msg, Throwable t) {
		log(ERROR, tag, msg, t);
	}

	/**
	 * Logs at android.util.Log's priority for the level (VERBOSE is 2 ... ERROR is 6).
	 */
	private static void log(int level, String tag, String msg, Throwable t) {
		if (sLevel <= level) {
			// For example, WARN (4) prints at priority 5. A throwable's stack trace goes on the
			// next line of the same message.
			android.util.Log.println(level + 1, tag, t == null ? msg : msg + '\n' + android.util.Log.getStackTraceString(t));
		}
	}
}
