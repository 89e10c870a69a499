/*
 * Extends a shared about screen so the pro entry can start an in-app purchase. onCreate sets up a
 * billing service and registers a purchase observer. addAppAbout wraps the pro entry's click
 * listener with a purchase request and remembers the view it adds. onResume then clicks that view
 * once when the intent asked to go straight to the upsell.
 */
package com.sollaza.flighttrack.app;

import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;

import com.flurry.android.FlurryAgent;
import com.sollaza.flighttrack.billing.BillingService;
import com.sollaza.flighttrack.billing.BillingUtils;
import com.sollaza.flighttrack.billing.FTProPurchaseObserver;
import com.sollaza.flighttrack.billing.ResponseHandler;
import com.sollaza.flighttrack.data.sources.TripIt;

public class AboutActivity extends com.sollaza.android.app.AboutActivity {

	/**
	 * Created in onCreate and dereferenced in addAppAbout, so it must exist before any listing is
	 * added; it is unbound in onDestroy.
	 */
	private BillingService mBillingService;
	private FTProPurchaseObserver mFTPurchaseObserver;
	private Handler mHandler;

	/**
	 * Read from the DIRECT_TO_UPSELL extra and cleared after the first onResume, so the automatic
	 * click happens at most once per extra.
	 */
	private boolean mDirectToUpsell;

	/**
	 * Stays null unless the pro entry was added with neither of the two low flag bits set.
	 */
	private View mUpsellView = null;

	@Override
	public void addAppAbout(ViewGroup parent, int appIconResId, int appNameResId, int appAboutResId, String packageName, String amazonLink, int flags,
			OnClickListener extraOnClick) {
		// When TripIt is usable, no pro entry is added at all, so mUpsellView stays null and no
		// upsell click can happen.
		if (packageName.equals("com.sollaza.flighttrack.pro") && TripIt.canUseTripIt(this)) {
			// Don't show the pro listing if TripIt can already be used
		}
		else {
			// If this is the pro version, add purchase functionality
			if (packageName.equals("com.sollaza.flighttrack.pro") && ((flags & 3) == 0) && (mBillingService.checkBillingSupported())) {

				flags |= 4;

				final OnClickListener extraOnClickFinal = extraOnClick;

				// The wrapper requests the purchase first and then calls any listener passed in,
				// so existing click behaviour is kept.
				extraOnClick = new OnClickListener() {
					@Override
					public void onClick(View v) {
						BillingUtils.requestFTProPurchase(AboutActivity.this, mBillingService);
						if (extraOnClickFinal != null) {
							extraOnClickFinal.onClick(v);
						}
					}
				};

			}

			super.addAppAbout(parent, appIconResId, appNameResId, appAboutResId, packageName, amazonLink, flags, extraOnClick);

			// Remember the pro entry just added so it can be clicked later
			if (packageName.equals("com.sollaza.flighttrack.pro") && ((flags & 3) == 0)) {
				// Relies on the base class appending the new entry as the parent's last child.
				mUpsellView = parent.getChildAt(parent.getChildCount() - 1);
			}
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		mHandler = new Handler();
		mFTPurchaseObserver = new FTProPurchaseObserver(this, mHandler);
		mBillingService = new BillingService();
		mBillingService.setContext(this);
		ResponseHandler.register(mFTPurchaseObserver);

		mDirectToUpsell = getIntent().getBooleanExtra("DIRECT_TO_UPSELL", false);

		super.onCreate(savedInstanceState);

	}

	@Override
	protected void onPause() {
		super.onPause();
		((FlightTrackApp) getApplication()).mIsActive = false;
	}

	@Override
	protected void onResume() {
		super.onResume();
		((FlightTrackApp) getApplication()).mIsActive = true;

		if (mUpsellView != null && mDirectToUpsell) {
			// Posting defers the click to the view's message queue, so it runs after the current
			// resume pass instead of inside it.
			mUpsellView.post(new Runnable() {
				@Override
				public void run() {
					mUpsellView.performClick();
				}
			});
		}
		mDirectToUpsell = false;
		// Removing the extra as well keeps later reads of the same intent from seeing it again.
		getIntent().removeExtra("DIRECT_TO_UPSELL");
	}

	@Override
	protected void onStart() {
		super.onStart();

		FlurryAgent.onStartSession(this, "YOUR_FLURRY_API_KEY");
		FlurryAgent.onEvent(getClass().getSimpleName());
	}

	@Override
	protected void onStop() {
		super.onStop();
		FlurryAgent.onEndSession(this);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();

		if (mBillingService != null) {
			mBillingService.unbind();
		}
	}
}
