/*
 * Shows the current flight's seat map. CurrentFlightHelper reports flight changes to this
 * activity, which hands each one to SeatGuruHelper. When SeatGuruHelper reports that the map has
 * loaded, the progress indicator is hidden and the WebView is shown. The current-flight helper is
 * resumed and paused together with the activity.
 */
package com.sollaza.flighttrack.app;

import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;

import com.sollaza.flightlib.data.Flight;
import com.sollaza.flighttrack.R;
import com.sollaza.flighttrack.helper.CurrentFlightHelper;
import com.sollaza.flighttrack.helper.SeatGuruHelper;

/**
 * Shows the seat map of the current flight's aircraft.
 */
public class SeatGuruActivity extends FTActivity implements CurrentFlightHelper.CurrentFlightChangedListener,
		SeatGuruHelper.OnSeatGuruMapFinishedLoadingListener {

	private CurrentFlightHelper mCurrentFlightHelper;
	private SeatGuruHelper mSeatGuruHelper;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mCurrentFlightHelper = new CurrentFlightHelper(this, this);

		setContentView(R.layout.seatguru);
		mSeatGuruHelper = new SeatGuruHelper(this, this);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Updates are only wanted while the activity is in the foreground, so this call is paired
		// with the one in onPause.
		mCurrentFlightHelper.onResume();
	}

	@Override
	protected void onPause() {
		super.onPause();
		mCurrentFlightHelper.onPause();
	}

	@Override
	public void onFlightDataChanged(Flight flight) {
		mSeatGuruHelper.onFlightDataChanged(flight);
	}

	@Override
	public void onSeatGuruMapFinishedLoading(WebView webView) {
		// The spinner is replaced by the map only once loading ends, so a half-loaded page is
		// never shown.
		findViewById(R.id.ProgressIndicator).setVisibility(View.GONE);
		webView.setVisibility(View.VISIBLE);
		// Focus moves to the map so that key input reaches it.
		webView.requestFocus();
	}
}
