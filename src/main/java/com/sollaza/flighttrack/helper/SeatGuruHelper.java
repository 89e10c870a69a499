/*
 * Loads the seat-map page for a flight's aircraft into a WebView, showing progress on a progress
 * bar while the page loads. A WebViewClient hides the view when a page starts. When the page
 * finishes, the client runs several JavaScript snippets that centre parts of it, then tells the
 * listener passed to the constructor. Links stay inside the same WebView, and the page is
 * requested only until one load has finished.
 */
package com.sollaza.flighttrack.helper;

import android.app.Activity;
import android.graphics.Bitmap;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

import com.sollaza.flightlib.data.Aircraft;
import com.sollaza.flightlib.data.Flight;
import com.sollaza.flightlib.data.sources.FlightStatsDbUtils;
import com.sollaza.flighttrack.R;

public class SeatGuruHelper {

	private WebView mWebView;
	private ProgressBar mProgressBar;

	private OnSeatGuruMapFinishedLoadingListener mOnSeatGuruMapFinishedLoadingListener;

	/**
	 * Set on the first onPageFinished and never reset, so later flight updates do not reload the
	 * map.
	 */
	boolean mIsLoaded = false;

	public SeatGuruHelper(Activity activity, OnSeatGuruMapFinishedLoadingListener onSeatGuruMapFinishedLoadingListener) {
		mWebView = (WebView) activity.findViewById(R.id.SeatGuruWebView);
		mProgressBar = (ProgressBar) activity.findViewById(R.id.ProgressIndicator);

		mOnSeatGuruMapFinishedLoadingListener = onSeatGuruMapFinishedLoadingListener;

		mWebView.getSettings().setJavaScriptEnabled(true);

		mWebView.setWebChromeClient(new WebChromeClient() {
			@Override
			public void onProgressChanged(WebView view, int progress) {
				mProgressBar.setProgress(progress);
			}
		});
		mWebView.setWebViewClient(new WebViewClient() {
			@Override
			public void onPageStarted(WebView view, String url, Bitmap favicon) {
				// Hide webview until finished loading
				view.setVisibility(View.GONE);
			}

			@Override
			public void onPageFinished(WebView view, String url) {
				mIsLoaded = true;

				// Each javascript: URL runs its snippet in the loaded page. These centre the
				// heading, seat map and alternate maps, and narrow and centre the masthead.
				view.loadUrl("javascript:"
						+ "document.getElementsByTagName('H1')[0].style.textAlign = 'center';");
				view.loadUrl("javascript:"
						+ "document.getElementById('seatmapwrapper').style.textAlign = 'center';");
				view.loadUrl("javascript:"
						+ "document.getElementById('seatmapwrapper').style.marginRight = '10px';");
				view.loadUrl("javascript:"
						+ "document.getElementById('AltSeatmaps').style.textAlign = 'center';");

				view.loadUrl("javascript:"
						+ "var mh = document.getElementById('masthead'); mh.style.width = '250px'; mh.style.marginLeft = 'auto'; mh.style.marginRight= 'auto';");
				view.loadUrl("javascript:"
						+ "var ff = document.getElementById('fastFacts'); ff.style.marginLeft = 'auto'; ff.style.marginRight= 'auto';");

				// Notify the listener that the map finished loading
				mOnSeatGuruMapFinishedLoadingListener.onSeatGuruMapFinishedLoading(view);
			}

			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				// Every link is loaded in this same WebView instead of being handed to another
				// app.
				view.loadUrl(url);
				return true; // then it is not handled by default action
			}
		});
	}

	public void onFlightDataChanged(Flight flight) {
		if (!mIsLoaded) {
			Aircraft aircraft = FlightStatsDbUtils.getAircraft(flight);
			// The aircraft's info URL gets a fixed query string appended before loading.
			mWebView.loadUrl(aircraft.mInfoUrl
					+ "?tpt=slim&p=apropos&source=iphoneapp_flighttrack");
		}
	}

	public interface OnSeatGuruMapFinishedLoadingListener {
		public void onSeatGuruMapFinishedLoading(WebView webView);
	}
}
