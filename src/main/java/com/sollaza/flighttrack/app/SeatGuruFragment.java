/*
 * Shows an aircraft's seat map page in a WebView for the current flight. CurrentFlightHelper reads
 * the fragment arguments and calls onFlightDataChanged, which loads the aircraft's info URL until
 * the first page finishes. The WebView is hidden while each page loads, then shown after a script
 * injection re-centres elements of the page. Lifecycle calls are forwarded to the helper in
 * onResume and onPause.
 */
package com.sollaza.flighttrack.app;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.sollaza.android.util.AndroidUtils;
import com.sollaza.flightlib.data.Aircraft;
import com.sollaza.flightlib.data.Flight;
import com.sollaza.flightlib.data.sources.FlightStatsDbUtils;
import com.sollaza.flighttrack.R;
import com.sollaza.flighttrack.helper.CurrentFlightHelper;
import com.sollaza.flighttrack.widget.HeaderWidget;

public class SeatGuruFragment extends Fragment implements CurrentFlightHelper.CurrentFlightChangedListener {

	public static final String TAG = SeatGuruFragment.class.getName();

	private WebView mWebView;
	private ProgressBar mProgressBar;
	private HeaderWidget mHeaderWidget;
	private CurrentFlightHelper mCurrentFlightHelper;

	/**
	 * Set once any page finishes loading, and never cleared, so later flight updates do not reload
	 * the page.
	 */
	boolean mIsLoaded = false;

	/**
	 * The extras become the fragment arguments that CurrentFlightHelper reads in onCreateView.
	 */
	public static SeatGuruFragment newInstance(Bundle extras) {
		SeatGuruFragment fragment = new SeatGuruFragment();
		fragment.setArguments(extras);
		return fragment;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		mCurrentFlightHelper = new CurrentFlightHelper(getActivity(), getArguments(), this);

		View content = inflater.inflate(R.layout.seatguru, container, false);

		mWebView = (WebView) content.findViewById(R.id.SeatGuruWebView);
		mProgressBar = (ProgressBar) content.findViewById(R.id.ProgressIndicator);

		// JavaScript is enabled so that the javascript: URLs loaded in onPageFinished can restyle
		// the page.
		mWebView.getSettings().setJavaScriptEnabled(true);
		mWebView.setWebChromeClient(new WebChromeClient() {
			@Override
			public void onProgressChanged(WebView view, int newProgress) {
				mProgressBar.setProgress(newProgress);
			}
		});
		mWebView.setWebViewClient(new WebViewClient() {

			@Override
			public void onPageStarted(WebView view, String url, Bitmap favicon) {
				// Hide the webview while the page loads
				view.setVisibility(View.GONE);
			}

			@Override
			public void onPageFinished(WebView view, String url) {
				mIsLoaded = true;

				// Each javascript: URL runs in the loaded page and centres or resizes an element
				// located by tag name or id.
				view.loadUrl("javascript:document.getElementsByTagName('H1')[0].style.textAlign = 'center';");
				view.loadUrl("javascript:document.getElementById('seatmapwrapper').style.textAlign = 'center';");
				view.loadUrl("javascript:document.getElementById('seatmapwrapper').style.marginRight = '10px';");
				view.loadUrl("javascript:document.getElementById('AltSeatmaps').style.textAlign = 'center';");
				view.loadUrl("javascript:var mh = document.getElementById('masthead'); "
						+ "mh.style.width = '250px'; mh.style.marginLeft = 'auto'; mh.style.marginRight= 'auto';");
				view.loadUrl("javascript:var ff = document.getElementById('fastFacts'); "
						+ "ff.style.marginLeft = 'auto'; ff.style.marginRight= 'auto';");

				// Show the webview
				mWebView.setVisibility(View.VISIBLE);
				mWebView.requestFocus();
			}

			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				// Links open in this WebView rather than being handed to another app.
				view.loadUrl(url);
				return true;
			}
		});

		// Tablets get a HeaderWidget with a title and close button, while other devices set the
		// title on the layout's own title view.
		if (AndroidUtils.isHoneycombTablet(getActivity())) {
			mHeaderWidget = new HeaderWidget(getActivity(), container, content);
			mHeaderWidget.setHeaderTitle(R.string.seatguru_title);
			mHeaderWidget.addActionBarItem(R.drawable.ic_actionbar_close_btn,
					new CloseFragmentListener(getActivity()));
			content = mHeaderWidget.getRoot();
		}
		else {
			((TextView) content.findViewById(android.R.id.title)).setText(R.string.seatguru_title);
		}

		return content;
	}

	@Override
	public void onResume() {
		super.onResume();
		// Focus is restored only if a page has already been shown.
		if (mWebView.getVisibility() == View.VISIBLE) {
			mWebView.requestFocus();
		}
		mCurrentFlightHelper.onResume();
	}

	@Override
	public void onPause() {
		super.onPause();
		mCurrentFlightHelper.onPause();
	}

	@Override
	public void onFlightDataChanged(Flight currentFlight) {
		// Appends fixed query parameters to the aircraft's mInfoUrl on every load.
		if (!mIsLoaded) {
			Aircraft aircraft = FlightStatsDbUtils.getAircraft(currentFlight);
			mWebView.loadUrl(aircraft.mInfoUrl + "?tpt=slim&p=apropos&source=iphoneapp_flighttrack");
		}
	}
}
