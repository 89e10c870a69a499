package com.sollaza.android;

import android.content.Context;
import android.content.pm.PackageManager;
import android.content.pm.PackageManager.NameNotFoundException;
import android.os.Build;

import java.util.ArrayList;

import org.apache.http.client.methods.HttpPost;
import org.apache.http.message.BasicNameValuePair;

import com.sollaza.android.net.AndroidHttpClient;
import com.sollaza.android.util.NetUtils;

/**
 * Debugging aids: the log enabler check, and diagnostic messages sent to the trace server.
 */
public class DebugUtils {

	/**
	 * A separate package whose presence turns on logging in release builds.
	 */
	public static final String LOG_ENABLER_PACKAGE = "com.sollaza.android.logenabler";

	/**
	 * The trace endpoint the app also gives the crash reporter.
	 */
	public static final String TRACE_URL = "http://www.app-support.example/appsupport/trace.php";

	public static boolean isLogEnablerInstalled(Context context) {
		try {
			context.getPackageManager().getPackageInfo(LOG_ENABLER_PACKAGE, 0);
			return true;
		}
		catch (NameNotFoundException e) {
			return false;
		}
	}

	/**
	 * Sends message with the calling app's package name and version.
	 */
	public static void submitMessage(Context context, String message) {
		String packageName = context.getPackageName();
		String versionName = null;
		try {
			versionName = context.getPackageManager().getPackageInfo(packageName, 0).versionName;
		}
		catch (PackageManager.NameNotFoundException e) {
			Log.w("Could not find own package info", e);
		}
		submitMessage(message, packageName, versionName);
	}

	/**
	 * Sends message as a trace report on a thread of its own; the caller doesn't wait.
	 */
	public static void submitMessage(final String message, final String packageName, final String versionName) {
		new Thread(new Runnable() {
			@Override
			public void run() {
				ArrayList<BasicNameValuePair> params = new ArrayList<BasicNameValuePair>();
				params.add(new BasicNameValuePair("package_name", packageName));
				params.add(new BasicNameValuePair("package_version", versionName));
				params.add(new BasicNameValuePair("phone_model", Build.MODEL));
				params.add(new BasicNameValuePair("android_version", Build.VERSION.RELEASE));
				params.add(new BasicNameValuePair("stacktrace", message));

				HttpPost post = NetUtils.createHttpPost(TRACE_URL, params);
				AndroidHttpClient client = AndroidHttpClient.newInstance("DebugUtils");
				try {
					client.execute(post).getEntity().consumeContent();
					Log.d("Submitted debug message");
				}
				catch (Exception e) {
					Log.w("Could not submit debug message", e);
				}
				finally {
					client.close();
				}
			}
		}, "DebugUtils.submitMessage").start();
	}
}
