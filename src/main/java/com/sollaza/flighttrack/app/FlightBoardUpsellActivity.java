package com.sollaza.flighttrack.app;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.view.Window;

/**
 * Simple wrapper class to contain the FlightBoardUpsellFragment.
 */
public class FlightBoardUpsellActivity extends FragmentActivity {
	FlightBoardUpsellFragment mFragment;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Must be requested before any content is added to the window.
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		// Add the fragment as the root content view, or reuse the restored one
		FragmentManager fm = getSupportFragmentManager();
		// The fragment is added only on first creation. After recreation the fragment manager has
		// already restored it, and adding it again would stack a second copy, so it is looked up
		// by TAG instead.
		if (savedInstanceState == null) {
			mFragment = new FlightBoardUpsellFragment();
			fm.beginTransaction().add(android.R.id.content, mFragment, FlightBoardUpsellFragment.TAG).commit();
		}
		else {
			mFragment = (FlightBoardUpsellFragment) fm.findFragmentByTag(FlightBoardUpsellFragment.TAG);
		}

		// Clears the window background so only the fragment view under android.R.id.content is
		// drawn.
		getWindow().setBackgroundDrawable(null);
	}
}
