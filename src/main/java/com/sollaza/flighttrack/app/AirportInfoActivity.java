/*
 * Hosts an airport-info fragment on a title-less window with a cached rendered background. It
 * shows an error dialog for id 5. When the pro-upsell dialog's learn-more option is chosen, it
 * starts the intent built by AboutActivityIntentUtils.getAboutActivityIntentForUpsell.
 */
package com.sollaza.flighttrack.app;

import android.app.Dialog;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.view.Window;

import com.sollaza.android.util.DialogUtils;
import com.sollaza.flighttrack.R;
import com.sollaza.flighttrack.utils.AboutActivityIntentUtils;
import com.sollaza.flighttrack.utils.SVGCache;

public class AirportInfoActivity extends FTActivity implements FTProUpsellDialogFragment.FTProUpsellListener {

	private AirportInfoFragment mFragment;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// This must run before any content is added to the window; the fragment transaction below
		// commits later, so the order holds.
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		FragmentManager fm = getSupportFragmentManager();
		// On first creation the fragment is built from the intent extras and added under its tag.
		// After a restore, the fragment manager has already re-added it, so it is only looked up
		// by tag, which avoids adding a duplicate.
		if (savedInstanceState == null) {
			mFragment = AirportInfoFragment.newInstance(getIntent().getExtras());
			fm.beginTransaction().add(android.R.id.content, mFragment, AirportInfoFragment.TAG).commit();
		}
		else {
			mFragment = (AirportInfoFragment) fm.findFragmentByTag(AirportInfoFragment.TAG);
		}

		getWindow().setBackgroundDrawable(SVGCache.getRenderedBackground(getResources()));
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;
		switch (id) {
		case 5:
			// Id 5 gets a simple error dialog with the airport request message; any other id falls
			// back to the base class.
			dialog = DialogUtils.createSimpleDialog(this, id, R.string.error, R.string.airport_request_error);
			break;
		default:
			dialog = super.onCreateDialog(id);
			break;
		}
		return dialog;
	}

	@Override
	public void onFTProUpsellNoThanks() {
		// Do nothing.
	}

	@Override
	public void onFTProUpsellLearnMore() {
		startActivity(AboutActivityIntentUtils.getAboutActivityIntentForUpsell(this));
	}
}
