package com.sollaza.android;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

/**
 * Opening sites and handing text to other apps: sharing and e-mail.
 */
public class SocialUtils {

	/**
	 * Opens url (http or market://) in whichever app handles it.
	 */
	public static void openSite(Context context, String url) {
		try {
			context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
		}
		catch (ActivityNotFoundException e) {
			Log.w("No activity to open " + url, e);
		}
	}

	/**
	 * Lets the user pick an app to share the text with.
	 */
	public static void share(Context context, String subject, String text) {
		Intent intent = new Intent(Intent.ACTION_SEND);
		intent.setType("text/plain");
		intent.putExtra(Intent.EXTRA_SUBJECT, subject);
		intent.putExtra(Intent.EXTRA_TEXT, text);
		try {
			context.startActivity(Intent.createChooser(intent, null));
		}
		catch (ActivityNotFoundException e) {
			Log.w("No activity to share with", e);
		}
	}

	/**
	 * @return a chooser for the e-mail apps, with subject and body (may be styled HTML text)
	 *         filled in.
	 */
	public static Intent getEmailIntent(Context context, String subject, CharSequence body) {
		Intent intent = new Intent(Intent.ACTION_SEND);
		intent.setType("text/html");
		intent.putExtra(Intent.EXTRA_SUBJECT, subject);
		intent.putExtra(Intent.EXTRA_TEXT, body);
		return Intent.createChooser(intent, null);
	}

	/**
	 * @return a chooser titled title for sharing extraText as plain text.
	 */
	public static Intent getShareIntent(String title, String extraText) {
		Intent intent = new Intent(Intent.ACTION_SEND);
		intent.setType("text/plain");
		intent.putExtra(Intent.EXTRA_TEXT, extraText);
		return Intent.createChooser(intent, title);
	}

	public static void email(Context context, String subject, CharSequence body) {
		try {
			context.startActivity(getEmailIntent(context, subject, body));
		}
		catch (ActivityNotFoundException e) {
			Log.w("No activity to send e-mail", e);
		}
	}
}
