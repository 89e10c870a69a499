package com.sollaza.flighttrack.app;

import android.support.v4.app.FragmentActivity;
import android.view.View;

import com.sollaza.android.Log;

/**
 * Click handler that pops the top entry of the activity's fragment back stack and then tells the
 * activity, through OnFTFragmentEventListener, that a fragment closed. The constructor logs and
 * rethrows the ClassCastException when the activity does not implement that interface.
 */
public class CloseFragmentListener implements View.OnClickListener {

	private FragmentActivity mActivity;
	private OnFTFragmentEventListener mFragmentEventListener;

	public CloseFragmentListener(FragmentActivity activity) {
		mActivity = activity;
		try {
			mFragmentEventListener = (OnFTFragmentEventListener) mActivity;
		}
		catch (ClassCastException e) {
			Log.e(getClass().getSimpleName() + " "
					+ "must implement " + OnFTFragmentEventListener.class.getSimpleName());
			throw (e);
		}
	}

	@Override
	public void onClick(View v) {
		// The pop runs synchronously, so the back stack has already changed when the close event
		// is sent.
		mActivity.getSupportFragmentManager().popBackStackImmediate();
		mFragmentEventListener.onFragmentEvent(OnFTFragmentEventListener.FTFragmentEvent.ON_FRAGMENT_CLOSED, null);
	}
}
