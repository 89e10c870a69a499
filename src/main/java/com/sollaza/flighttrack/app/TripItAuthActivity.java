package com.sollaza.flighttrack.app;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;

import com.sollaza.flighttrack.R;

/**
 * Hosts the TripItAuthFragment, which signs in to TripIt, sets the result and finishes.
 */
public class TripItAuthActivity extends FragmentActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setTitle(R.string.TripIt_Authentication_TITLE);

		// After a restore the fragment manager brings the fragment back by itself.
		FragmentManager fm = getSupportFragmentManager();
		if (fm.findFragmentByTag(TripItAuthFragment.TAG) == null) {
			fm.beginTransaction().add(android.R.id.content, new TripItAuthFragment(), TripItAuthFragment.TAG).commit();
		}
	}
}
