/*
 * Builds a standard about screen out of sections and rows whose layout a subclass supplies through
 * the abstract add and section methods. determineCallingApp records which app is hosting the
 * screen in mCallingApp, and later calls use it to skip that app's own entry, pick its title and
 * map it to a package name. Each app row opens a store or site link on click, chosen from flag
 * bits passed in through the intent. An email signup runs on the shared BackgroundDownloader under
 * one key, with its callback detached in onPause and re-attached in onResume while the download is
 * still running.
 */
package com.sollaza.android.app;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.sollaza.android.BackgroundDownloader;
import com.sollaza.android.Log;
import com.sollaza.android.R;
import com.sollaza.android.SocialUtils;
import com.sollaza.android.net.AndroidHttpClient;
import com.sollaza.android.util.NetUtils;

import java.io.IOException;
import java.util.ArrayList;

import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.utils.URLEncodedUtils;
import org.apache.http.impl.client.BasicResponseHandler;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Generic abstract activity for displaying standard "about" sections within
 * an app.
 */
public abstract class SollazaAboutActivity extends Activity {

	/**
	 * Read back by getAboutHtml and getAboutText, which return null when the intent lacks the
	 * extra.
	 */
	public static final String EXTRA_ABOUT_HTML = "EXTRA_ABOUT_HTML";
	public static final String EXTRA_ABOUT_TEXT = "EXTRA_ABOUT_TEXT";

	//////////////////////////////////////////////////////////////////////////////////////////////////
	// Support for standard-looking About screens

	public static final String EXTRA_TAF_MESSAGE = "EXTRA_TAF_MESSAGE";
	public static final String EXTRA_SUPPORT_URL = "EXTRA_SUPPORT_URL";
	public static final String EXTRA_TAF_SUBJECT = "EXTRA_TAF_SUBJECT";

	/** Integer app ID, see below. */
	public static final String EXTRA_APP = "EXTRA_APP";

	/**
	 * Intent extra holding a bitmask of the F_ constants; addOtherSollazaApps reads it with a
	 * default of 0, so with no extra every row opens a market search.
	 */
	public static final String EXTRA_FLAGS = "EXTRA_FLAGS";

	/**
	 * The signup POST is sent here, and the same address is written to the log together with the
	 * encoded parameters.
	 */
	protected static final String MAILCHIMP_SIGNUP_URL = "http://newsletter.appmaker.example/signup";
	protected static final String LIST_ID = "YOUR_MAILCHIMP_LIST_ID";

	/**
	 * Holds one of the APP_ constants, or 0 when none is known; determineCallingApp sets it, and
	 * addOtherSollazaApps, determinePackageName and getAppNameStrId all read it, so it must be
	 * called before them.
	 */
	protected int mCallingApp;
	/**
	 * Read when a click happens or the download runs, not when a listener is created, so it has to
	 * be set by the time the user first taps a row.
	 */
	protected Context mContext;
	/**
	 * Saved under the key "faultString", and only when it is non-null and non-empty.
	 */
	protected String mFaultString;

	/**
	 * The no-argument addSection passes null here, so subclasses must accept a section without a
	 * title.
	 */
	public abstract ViewGroup addSection(CharSequence title);

	public abstract void addSimpleRow(ViewGroup section, CharSequence title, View.OnClickListener onClick);

	public abstract void addSimpleRow(ViewGroup section, CharSequence title, CharSequence subtitle, View.OnClickListener onClick);

	/**
	 * Every app row inflated by the protected addAppAbout overload is handed to this method as its
	 * last step.
	 */
	public abstract void addRow(ViewGroup section, View row);

	/**
	 * The overload taking an app constant resolves icon, text, package and link and then calls
	 * this one, which decides how the row is built.
	 */
	public abstract void addAppAbout(ViewGroup section, int icon, int titleId, int descriptionId,
			String packageName, String amazonLink, int flags, View.OnClickListener onClick);

	/**
	 * Container that addOtherSollazaApps fills with one row per listed app.
	 */
	protected abstract ViewGroup determineSectionForAboutApps();

	/**
	 * Used both when the signup starts and when onResume re-attaches to a signup that is still
	 * running.
	 */
	public abstract BackgroundDownloader.OnDownloadComplete<MailChimpResult> getMailChimpCallback();

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		if (mFaultString != null && mFaultString.length() > 0) {
			outState.putString("faultString", mFaultString);
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Removes the callback registered under SIGNUP_DOWNLOAD_KEY while the activity is paused;
		// onResume and subscribeEmail must use this same key for the pairing to hold.
		BackgroundDownloader.getInstance().unregisterDownloadCallback(SIGNUP_DOWNLOAD_KEY);
	}

	@Override
	protected void onResume() {
		super.onResume();
		BackgroundDownloader downloader = BackgroundDownloader.getInstance();
		// Re-attaches only while a signup is still in progress, so a signup started before the
		// pause, or in an earlier instance of the activity, still reports to the current callback.
		if (downloader.isDownloading(SIGNUP_DOWNLOAD_KEY)) {
			downloader.registerDownloadCallback(SIGNUP_DOWNLOAD_KEY, getMailChimpCallback());
		}
	}

	public String getAboutHtml() {
		return getIntent().getStringExtra(EXTRA_ABOUT_HTML);
	}

	public String getAboutText() {
		return getIntent().getStringExtra(EXTRA_ABOUT_TEXT);
	}

	public abstract void addStandardSollazaSection();

	public boolean useDefaultBehavior() {
		return true;
	}

	public ViewGroup addSection() {
		return addSection(null);
	}

	/**
	 * An explicit non-zero EXTRA_APP always wins; with no extra it falls back to the package name,
	 * for example the free package yields APP_FLIGHTTRACKFREE (8), and an unknown package leaves
	 * 0.
	 */
	public int determineCallingApp() {
		mCallingApp = getIntent().getIntExtra(EXTRA_APP, 0);
		if (mCallingApp == 0) {
			String pkg = getPackageName();
			if (pkg.equals("com.expedia.bookings")) {
				mCallingApp = APP_EXPEDIA_BOOKINGS;
			}
			else if (pkg.equals("com.sollaza.flightboard")) {
				mCallingApp = APP_FLIGHTBOARD;
			}
			else if (pkg.equals("com.sollaza.flighttrack")) {
				mCallingApp = APP_FLIGHTTRACK;
			}
			else if (pkg.equals("com.sollaza.flighttrack.free")) {
				mCallingApp = APP_FLIGHTTRACKFREE;
			}
		}
		return mCallingApp;
	}

	/**
	 * With mCallingApp = APP_FLIGHTTRACKFREE this adds APP_FLIGHTTRACK and APP_FLIGHTBOARD, plus
	 * APP_EXPEDIA_BOOKINGS when the resource flag is true; with mCallingApp = 0 every entry is
	 * added apart from that resource-gated one.
	 */
	public void addOtherSollazaApps() {
		ViewGroup viewForAboutApps = determineSectionForAboutApps();
		// The same flags go unchanged to every row, so one store setting covers the whole list.
		int flags = getIntent().getIntExtra(EXTRA_FLAGS, 0);

		// NOTE: No app should be in the "other apps" area that is paid and has an equivalent
		// free version (e.g. FlightTrack Free/Pro) unless paid versions can be bought from
		// within the app (e.g. books).  The exception of course is the app that the user is 
		// in, but that should be specified below as appropriate. 

		if (mCallingApp != APP_FLIGHTTRACKFREE) {
			addAppAbout(viewForAboutApps, APP_FLIGHTTRACKFREE, flags);
		}

		// The plain entry is hidden from both itself and the Pro app.
		if (mCallingApp != APP_FLIGHTTRACK && mCallingApp != APP_FLIGHTTRACKPRO) {
			addAppAbout(viewForAboutApps, APP_FLIGHTTRACK, flags);
		}

		// Pro is hidden from both itself and the free app.
		if (mCallingApp != APP_FLIGHTTRACKPRO && mCallingApp != APP_FLIGHTTRACKFREE) {
			addAppAbout(viewForAboutApps, APP_FLIGHTTRACKPRO, flags);
		}

		if (mCallingApp != APP_FLIGHTBOARD) {
			addAppAbout(viewForAboutApps, APP_FLIGHTBOARD, flags);
		}

		// Besides not being the host, this entry needs the okay_to_show_EH_in_other_apps_list
		// boolean resource to be true.
		if (mCallingApp != APP_EXPEDIA_BOOKINGS && getResources().getBoolean(R.bool.okay_to_show_EH_in_other_apps_list)) {
			addAppAbout(viewForAboutApps, APP_EXPEDIA_BOOKINGS, flags);
		}
	}

	/** Constant for FlightTrack Free. */
	public static final int APP_FLIGHTTRACKFREE = 8;

	/** Constant for Expedia Hotels. */
	public static final int APP_EXPEDIA_BOOKINGS = 7;

	/** Constant for FlightBoard. */
	public static final int APP_FLIGHTBOARD = 6;

	/** Constant for FlightTrack Pro. */
	public static final int APP_FLIGHTTRACKPRO = 2;

	/** Constant for FlightTrack. */
	public static final int APP_FLIGHTTRACK = 1;

	/** Skips opening the store link when an extra click listener is given. */
	public static final int F_OVERRIDE_CLICK = 1 << 2;

	/** This is an Amazon download. */
	public static final int F_AMAZON = 1 << 0;

	/** This is a Toshiba download. */
	public static final int F_TOSHIBA = 1 << 1;

	/**
	 * Adds an "about" row for a standard app.
	 * <p>
	 * Override {@link #addAppAbout(ViewGroup, int, int, int, String, String, int, View.OnClickListener)} if you need
	 * something different than what this automatic functionality provides.
	 * <p>
	 * The following values are used:
	 * <ul>
	 * <li>{@link #APP_FLIGHTTRACK}</li>
	 * <li>{@link #APP_FLIGHTTRACKPRO}</li>
	 * <li>{@link #APP_FLIGHTTRACKFREE}</li>
	 * <li>{@link #APP_FLIGHTBOARD}</li>
	 * <li>{@link #APP_EXPEDIA_BOOKINGS}</li>
	 * </ul>
	 * Additionally: {@link #F_AMAZON} can be passed to flags if this app was downloaded from Amazon.
	 * 
	 * @param section
	 * @param app
	 */
	public void addAppAbout(ViewGroup section, int app, int flags) {
		// With a null listener a click only opens the app's link.
		addAppAbout(section, app, flags, null);
	}

	@SuppressWarnings("hiding")
	public void addAppAbout(ViewGroup section, int app, int flags, final View.OnClickListener onClick) {
		int icon;
		int titleId;
		int descriptionId;
		String packageName;
		String amazonApk;

		// An app value with no case here returns without adding any row.
		switch (app) {
		case APP_FLIGHTTRACK:
			icon = R.drawable.icon_flighttrack;
			titleId = R.string.FlightTrackTitle;
			descriptionId = R.string.FlightTrackDescription;
			packageName = "com.sollaza.flighttrack";
			amazonApk = "http://www.amazon.com/gp/mas/dl/android?p=com.sollaza.flighttrack";
			break;
		case APP_FLIGHTTRACKPRO:
			icon = R.drawable.icon_flighttrackpro;
			titleId = R.string.FlightTrackProTitleFull;
			descriptionId = R.string.FlightTrackProDescription;
			packageName = "com.sollaza.flighttrack.pro";
			amazonApk = "http://www.amazon.com/gp/mas/dl/android?p=com.sollaza.flighttrack.pro";
			break;
		case APP_FLIGHTTRACKFREE:
			icon = R.drawable.icon_flighttrackfree;
			titleId = R.string.FlightTrack_Free;
			descriptionId = R.string.flighttrack_free_description;
			packageName = "com.sollaza.flighttrack.free";
			amazonApk = "http://www.amazon.com/gp/mas/dl/android?p=com.sollaza.flighttrack.free";
			break;

		case APP_FLIGHTBOARD:
			icon = R.drawable.icon_flightboard;
			titleId = R.string.FlightBoardTitle;
			descriptionId = R.string.FlightBoardDescription;
			packageName = "com.sollaza.flightboard";
			amazonApk = "http://www.amazon.com/gp/mas/dl/android?p=com.sollaza.flightboard";
			break;

		case APP_EXPEDIA_BOOKINGS:
			icon = R.drawable.icon_expedia_hotels;
			titleId = R.string.ExpediaHotelsTitle;
			descriptionId = R.string.ExpediaHotelsDescription;
			packageName = "com.expedia.bookings";
			amazonApk = "http://www.appmaker.example/apps/expediahotels-android";
			break;

		default:
			return;
		}

		// Passes the resolved values to the abstract overload, so a subclass chooses the row
		// layout.
		addAppAbout(section, icon, titleId, descriptionId, packageName, amazonApk, flags, onClick);
	}

	/**
	 * The inflated layout must have a LinearLayout root and views with ids AppIcon, AppTitle and
	 * AppDescription, or the casts and setters here fail.
	 */
	protected void addAppAbout(ViewGroup section, int layout, int icon, int titleId, int descriptionId, final String packageName,
			final String amazonLink, final int flags, final View.OnClickListener extraOnClick) {
		LinearLayout otherLayout = (LinearLayout) getLayoutInflater().inflate(layout, null);
		ImageView iconImage = (ImageView) otherLayout.findViewById(R.id.AppIcon);
		iconImage.setImageResource(icon);

		TextView title = (TextView) otherLayout.findViewById(R.id.AppTitle);
		title.setText(titleId);

		TextView description = (TextView) otherLayout.findViewById(R.id.AppDescription);
		description.setText(descriptionId);

		// Captured because inside the anonymous listener "this" refers to the listener and not to
		// the activity.
		final SollazaAboutActivity activity = this;
		otherLayout.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				String URL = null;

				// F_AMAZON is tested first, so flags = 3 (F_AMAZON | F_TOSHIBA) opens amazonLink.
				if ((flags & F_AMAZON) != 0) {
					URL = amazonLink;
				}
				else if ((flags & F_TOSHIBA) != 0) {
					URL = "http://www.appmaker.example/apps/" + packageName;
				}
				else { // Fall-through case
					// With neither store bit set, a market search by package name is opened.
					URL = "market://search?q=pname:" + packageName;
				}

				boolean shouldOpen = true;
				// Suppression needs both a listener and F_OVERRIDE_CLICK: flags = 4 with a null
				// listener still opens the link, while flags = 5 with a listener runs only the
				// listener.
				if (extraOnClick != null && (flags & F_OVERRIDE_CLICK) != 0) {
					shouldOpen = false;
				}

				if (shouldOpen) {
					SocialUtils.openSite(activity, URL);
				}

				// The extra listener runs after the link, whether the link was opened or not.
				if (extraOnClick != null) {
					extraOnClick.onClick(v);
				}
			}
		});

		addRow(section, otherLayout);
	}

	public void addHiringPitch(ViewGroup section) {
		addHiringPitch(section, null);
	}

	/**
	 * The row opens the careers page first and then runs the optional listener.
	 */
	public void addHiringPitch(ViewGroup section, final View.OnClickListener onClick) {
		addSimpleRow(section, getString(R.string.WereHiring), new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				SocialUtils.openSite(mContext, "http://www.appmaker.example/careers");
				if (onClick != null) {
					onClick.onClick(v);
				}
			}
		});
	}

	/**
	 * Returns an empty string when mCallingApp is 0 or matches no case.
	 */
	protected String determinePackageName() {
		String name = "";
		switch (mCallingApp) {
		case APP_FLIGHTTRACK:
			name = "com.sollaza.flighttrack";
			break;
		case APP_FLIGHTTRACKPRO:
			name = "com.sollaza.flighttrack";
			break;
		case APP_FLIGHTBOARD:
			name = "com.sollaza.flightboard";
			break;
		case APP_EXPEDIA_BOOKINGS:
			name = "com.expedia.bookings";
			break;
		case APP_FLIGHTTRACKFREE:
			name = "com.sollaza.flighttrack.free";
			break;
		}
		return name;
	}

	/**
	 * Falls back to R.string.DefaultTitle when mCallingApp is 0 or unknown.
	 */
	protected int getAppNameStrId() {
		int id;
		switch (mCallingApp) {
		case APP_FLIGHTTRACK:
			id = R.string.FlightTrackTitle;
			break;
		case APP_FLIGHTTRACKPRO:
			id = R.string.FlightTrackProTitle;
			break;
		case APP_FLIGHTBOARD:
			id = R.string.FlightBoardTitle;
			break;
		case APP_EXPEDIA_BOOKINGS:
			id = R.string.ExpediaHotelsTitle;
			break;
		case APP_FLIGHTTRACKFREE:
			id = R.string.FlightTrack_Free;
			break;
		default:
			id = R.string.DefaultTitle;
			break;
		}
		return id;
	}

	/**
	 * Any failure to look up the package is logged as a warning and turned into an empty string.
	 */
	protected String getAppVersionNumber(String packageName) {
		String versionNumber;
		try {
			PackageInfo pInfo = getPackageManager().getPackageInfo(packageName, 0);
			versionNumber = pInfo.versionName;
		}
		catch (Exception e) {
			Log.w("androidutils", "Couldn't get package info in order to show version #!", e);
			versionNumber = "";
		}
		return versionNumber;
	}

	/**
	 * The integer versionCode is returned as a decimal string, for example 42 becomes "42", and a
	 * failed lookup gives an empty string.
	 */
	protected String getAppVersionCode(String packageName) {
		String versionCode;
		try {
			PackageInfo pInfo = getPackageManager().getPackageInfo(packageName, 0);
			versionCode = Integer.toString(pInfo.versionCode);
		}
		catch (Exception e) {
			Log.w("androidutils", "Couldn't get package info in order to show version code!", e);
			versionCode = "";
		}
		return versionCode;
	}

	/**
	 * The URL is captured now, while mContext is read only when the click happens.
	 */
	protected View.OnClickListener getOpenSiteClickedListener(final String supportUrl) {
		View.OnClickListener supportClicked = new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				SocialUtils.openSite(SollazaAboutActivity.this.mContext, supportUrl);
			}
		};
		return supportClicked;
	}

	protected View.OnClickListener getTellAFriendClickedListener(final String tafSubject, final String tafMessage) {
		View.OnClickListener tafClicked = new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				SocialUtils.share(SollazaAboutActivity.this.mContext, tafSubject, tafMessage);
			}
		};
		return tafClicked;
	}

	protected View.OnClickListener getTwitterButtonClickedListener() {
		View.OnClickListener twitterClicked = new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				SocialUtils.openSite(mContext, "https://twitter.com/intent/user?screen_name=appmaker");
			}
		};
		return twitterClicked;
	}

	protected View.OnClickListener getFacebookButtonClickedListener() {
		return new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				SocialUtils.openSite(mContext, "http://www.facebook.com/pages/AppMaker/00000000000");
			}
		};
	}

	/**
	 * Carries the signup outcome to the callback: mErrorMessage is null on success and holds
	 * localized text on failure.
	 */
	protected static class MailChimpResult {
		public boolean mSuccess;
		public String mErrorMessage;
	}

	/**
	 * Shared by subscribeEmail, onPause and onResume, so there is one signup slot in the
	 * downloader at a time.
	 */
	protected static final String SIGNUP_DOWNLOAD_KEY = "mailchimpdownload";

	/**
	 * The anonymous Download runs the POST; its MailChimpResult goes to the callback from
	 * getMailChimpCallback.
	 */
	protected void subscribeEmail(final String email) {
		// Sign up to MailChimp in the background
		BackgroundDownloader downloader = BackgroundDownloader.getInstance();
		BackgroundDownloader.Download<MailChimpResult> download = new BackgroundDownloader.Download<MailChimpResult>() {
			public MailChimpResult doDownload() {
				ArrayList<BasicNameValuePair> params = new ArrayList<BasicNameValuePair>();
				params.add(new BasicNameValuePair("email", email));

				// The email is the only form parameter in the request body.
				HttpPost post = NetUtils.createHttpPost(MAILCHIMP_SIGNUP_URL, params);

				AndroidHttpClient httpClient = AndroidHttpClient.newInstance("AppMaker/1.0", mContext);

				// Starts with mSuccess false and a null message; every branch below sets both
				// fields.
				MailChimpResult result = new MailChimpResult();

				try {
					Log.i("calling chimp service: " + MAILCHIMP_SIGNUP_URL + "?" + URLEncodedUtils.format(params, "UTF-8"));
					String responseStr = httpClient.execute(post, new BasicResponseHandler());
					JSONObject json = new JSONObject(responseStr);
					// A "success" key is checked before "error"; a body with neither key counts as
					// a generic failure.
					if (json.has("success")) {
						if (json.getBoolean("success")) {
							result.mSuccess = true;
							result.mErrorMessage = null;
						}
						else {
							result.mSuccess = false;
							result.mErrorMessage = getString(R.string.MailChimpFailure);
						}
					}
					else if (json.has("error")) {
						result.mSuccess = false;
						// Code 214 is checked before the error name, so such a response always
						// gets the already-subscribed message formatted with the email.
						if (json.has("code") && json.getInt("code") == 214) {
							result.mErrorMessage = getString(R.string.Mailing_List_Already_Subscribed_Error, email);
						}
						else if (json.getString("error").equals("InvalidEmailException")) {
							result.mErrorMessage = getString(R.string.Invalid_Email_Error);
						}
						else {
							result.mErrorMessage = getString(R.string.MailChimpFailure);
						}
					}
					else {
						result.mSuccess = false;
						result.mErrorMessage = getString(R.string.MailChimpFailure);
					}
				}
				catch (ClientProtocolException cpe) {
					Log.e("ClientProtocolException with chimp request", cpe);
					result.mSuccess = false;
					result.mErrorMessage = getString(R.string.MailChimpFailure);
				}
				catch (IOException ioe) {
					Log.e("IOException with chimp request", ioe);
					result.mSuccess = false;
					result.mErrorMessage = getString(R.string.MailChimpFailure);
				}
				catch (JSONException jsone) {
					Log.e("Invalid response from chimp server", jsone);
					result.mSuccess = false;
					result.mErrorMessage = getString(R.string.MailChimpFailure);
				}
				finally {
					// Runs on every path, including a failed parse, so the client is always closed
					// before the result returns.
					httpClient.close();
				}

				return result;
			}
		};

		// Started under SIGNUP_DOWNLOAD_KEY, so isDownloading in onResume can find it again.
		downloader.startDownload(SIGNUP_DOWNLOAD_KEY, download, getMailChimpCallback());
	}

}
