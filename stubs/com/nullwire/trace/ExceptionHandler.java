package com.nullwire.trace;

import android.content.Context;
import android.util.Log;

/**
 * Stand-in for the nullwire crash reporter, which no registry serves: it only logs uncaught
 * exceptions and hands them on to the previous handler.
 */
public final class ExceptionHandler {

	public static void register(Context context, final String url) {
		final Thread.UncaughtExceptionHandler previous = Thread.getDefaultUncaughtExceptionHandler();
		Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
			public void uncaughtException(Thread thread, Throwable e) {
				Log.e("ExceptionHandler", "uncaught exception, not sent to " + url, e);
				if (previous != null) {
					previous.uncaughtException(thread, e);
				}
			}
		});
	}
}
