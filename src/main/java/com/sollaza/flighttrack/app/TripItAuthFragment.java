package com.sollaza.flighttrack.app;

import android.app.Activity;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.sollaza.android.BackgroundDownloader;
import com.sollaza.android.BackgroundDownloader.Download;
import com.sollaza.android.BackgroundDownloader.OnDownloadComplete;
import com.sollaza.android.util.Ui;
import com.sollaza.flighttrack.R;
import com.sollaza.flighttrack.data.sources.TripItSession;

/**
 * Runs TripIt sign-in in a WebView. The first download gets a request token and the auth page is
 * then loaded. A redirect to a "sollaza" URL carries the token to a second download, which gets
 * the access token. The activity finishes with the outcome.
 */
public class TripItAuthFragment extends Fragment {

	public static final String TAG = TripItAuthFragment.class.getName();

	/**
	 * These keys let the callbacks of running downloads be detached in onPause and attached again
	 * in onResume.
	 */
	private static final String START_AUTH_KEY = "START_AUTH_KEY";
	private static final String FINISH_AUTH_KEY = "FINISH_AUTH_KEY";

	private WebView mWebView;
	private ProgressBar mProgressBar;
	private TextView mLoadingText;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View content = inflater.inflate(R.layout.tripit_auth, container, false);

		mWebView = Ui.findView(content, R.id.tripit_webview);
		mProgressBar = Ui.findView(content, R.id.progress_indicator);
		mLoadingText = Ui.findView(content, R.id.loading_text);

		// Remove cached WebView data
		CookieSyncManager.createInstance(getActivity().getApplicationContext());
		// Every cookie the app's WebViews hold is removed, not only TripIt's, so no earlier
		// sign-in is reused.
		CookieManager.getInstance().removeAllCookie();

		// Configure our WebView to be as secure as possible
		WebSettings settings = mWebView.getSettings();
		settings.setJavaScriptEnabled(true);
		settings.setSaveFormData(false);
		settings.setSavePassword(false);

		mWebView.setWebChromeClient(new WebChromeClient() {
			@Override
			public void onProgressChanged(WebView view, int newProgress) {
				mProgressBar.setProgress(newProgress);
			}
		});

		mWebView.setWebViewClient(new WebViewClient() {
			@Override
			public void onPageFinished(WebView view, String url) {
				mWebView.setVisibility(View.VISIBLE);
				mWebView.requestFocus();
			}

			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				// If we ever get a request token, try to finish and complete authorization
				if (url.startsWith("sollaza")) {
					// Get the request token and finish authentication
					String requestToken = Uri.parse(url).getQueryParameter("oauth_token");
					// getQueryParameter gives null when oauth_token is missing, and that null is
					// passed on unchanged.
					FinishAuthDownload finishDownload = new FinishAuthDownload(requestToken);
					BackgroundDownloader.getInstance().startDownload(FINISH_AUTH_KEY, finishDownload, mFinishAuthComplete);
				}
				else {
					view.loadUrl(url);
				}
				// Returning true after loading the URL ourselves keeps every navigation inside
				// this WebView.
				return true;
			}
		});

		// Immediately start obtaining the auth request token and then loading the webview
		BackgroundDownloader.getInstance().startDownload(START_AUTH_KEY, mStartAuth, mStartAuthComplete);

		// Show the title bar
		Ui.findView(content, R.id.title_bar).setVisibility(View.VISIBLE);
		((TextView) Ui.findView(content, android.R.id.title)).setText(R.string.TripIt_Authentication_TITLE);

		return content;
	}

	@Override
	public void onPause() {
		// Unregister as a listener on pause
		BackgroundDownloader bd = BackgroundDownloader.getInstance();
		// Download callbacks run only between onResume and onPause.
		bd.unregisterDownloadCallback(START_AUTH_KEY);
		bd.unregisterDownloadCallback(FINISH_AUTH_KEY);

		super.onPause();
	}

	@Override
	public void onResume() {
		super.onResume();

		// Register as a listener on resume
		BackgroundDownloader bd = BackgroundDownloader.getInstance();
		bd.registerDownloadCallback(START_AUTH_KEY, mStartAuthComplete);
		bd.registerDownloadCallback(FINISH_AUTH_KEY, mFinishAuthComplete);

		// Give focus back to the WebView if it's showing
		if (mWebView.getVisibility() == View.VISIBLE) {
			mWebView.requestFocus();
		}
	}

	/**
	 * Obtain a request token from TripIt and retrieve the authorization page
	 */
	private Download<Boolean> mStartAuth = new Download<Boolean>() {
		@Override
		public Boolean doDownload() {
			// View changes are posted so they run on the thread that owns the views.
			mProgressBar.post(new Runnable() {
				@Override
				public void run() {
					mLoadingText.setText(R.string.Preparing_TripIt_authorization_DOT);
					mWebView.setVisibility(View.GONE);
					mProgressBar.setIndeterminate(true);
				}
			});

			// Obtain the request token
			FlightTrackApp app = (FlightTrackApp) getActivity().getApplication();
			// Each start replaces any earlier session. getUserAuthUrl and obtainAccessToken later
			// use this same instance.
			app.mTripItAuth = new TripItSession();
			return app.mTripItAuth.obtainRequestToken();
		}
	};

	private OnDownloadComplete<Boolean> mStartAuthComplete = new OnDownloadComplete<Boolean>() {
		@Override
		public void onDownload(Boolean success) {
			// On failure nothing changes: the loading text stays and the WebView stays hidden.
			if (success) {
				mLoadingText.setText(R.string.Loading_TripIt_website_DOT);
				mProgressBar.setIndeterminate(false);

				// We've now got a request token, so load the auth URL
				FlightTrackApp app = (FlightTrackApp) getActivity().getApplication();
				mWebView.loadUrl(app.mTripItAuth.getUserAuthUrl());
			}
		}
	};

	private class FinishAuthDownload implements Download<Boolean> {

		private String mRequestToken;

		public FinishAuthDownload(String requestToken) {
			mRequestToken = requestToken;
		}

		@Override
		public Boolean doDownload() {
			mProgressBar.post(new Runnable() {
				@Override
				public void run() {
					mLoadingText.setText(R.string.Completing_TripIt_authorization_DOT);
					mWebView.setVisibility(View.GONE);
					mProgressBar.setIndeterminate(true);
				}
			});

			// Finish obtaining the access token
			FlightTrackApp app = (FlightTrackApp) getActivity().getApplication();
			boolean gotAccess = app.mTripItAuth.obtainAccessToken(mRequestToken);

			// If this was successful, save the app state and refresh any users trips.
			if (gotAccess) {
				app.saveTripItAuth();

				// True only if both the access token and the flight refresh succeed. A failed
				// refresh still leaves the auth saved but reports RESULT_CANCELED.
				return app.refreshFlights();
			}
			else {
				return false;
			}
		}

	}

	private OnDownloadComplete<Boolean> mFinishAuthComplete = new OnDownloadComplete<Boolean>() {
		@Override
		public void onDownload(Boolean success) {
			Activity activity = getActivity();
			if (success) {
				activity.setResult(Activity.RESULT_OK);
			}
			else {
				activity.setResult(Activity.RESULT_CANCELED);
			}
			// The activity finishes after both success and failure; only the result code differs.
			activity.finish();
		}
	};
}
