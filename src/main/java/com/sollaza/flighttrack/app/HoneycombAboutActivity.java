package com.sollaza.flighttrack.app;

import android.annotation.TargetApi;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.ViewGroup;

import com.flurry.android.FlurryAgent;
import com.sollaza.android.util.AndroidUtils;
import com.sollaza.flighttrack.R;
import com.sollaza.flighttrack.billing.BillingService;
import com.sollaza.flighttrack.billing.BillingUtils;
import com.sollaza.flighttrack.billing.FTProPurchaseObserver;
import com.sollaza.flighttrack.billing.ResponseHandler;
import com.sollaza.flighttrack.data.sources.TripIt;

/**
 * About screen that can sell the Pro upgrade through in-app billing and, when started with
 * DIRECT_TO_UPSELL, opens that purchase straight away.
 */
@TargetApi(Build.VERSION_CODES.HONEYCOMB)
public class HoneycombAboutActivity extends com.sollaza.android.app.HoneycombAboutActivity {

	// Billing support
	private BillingService mBillingService;
	private FTProPurchaseObserver mFTPurchaseObserver;
	private Handler mHandler;

	// If set to true, automatically go into pro upgrade immediately
	private boolean mDirectToUpsell;

	// Upsell view (so that it can be clicked automatically)
	private View mUpsellView;

	public HoneycombAboutActivity() {
		super();
		mUpsellView = null;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Initialize billing support
		mHandler = new Handler();
		// Billing objects are created before super.onCreate because addAppAbout below dereferences
		// mBillingService whenever a section is added.
		mFTPurchaseObserver = new FTProPurchaseObserver(this, mHandler);
		mBillingService = new BillingService();
		mBillingService.setContext(this);

		ResponseHandler.register(mFTPurchaseObserver);

		mDirectToUpsell = getIntent().getBooleanExtra("DIRECT_TO_UPSELL", false);

		super.onCreate(savedInstanceState);

		if (AndroidUtils.isGoogleTv(this)) {
			findViewById(R.id.AboutStandardSectionContainer).requestFocus();
		}

		// Set whether or not to show the TripIt logo
		getActionBar().setDisplayUseLogoEnabled(TripIt.canUseTripIt(this));
	}

	@Override
	public void addAppAbout(ViewGroup section, int iconId, int titleId, int descId, String packageStr,
			String amazonLink, final int flags, final View.OnClickListener extraOnClick) {
		// Skip the Pro entry when TripIt can already be used
		if (!packageStr.equals("com.sollaza.flighttrack.pro") || !TripIt.canUseTripIt(this)) {
			int myFlags = flags;
			View.OnClickListener myExtraOnClick = extraOnClick;

			// Bit 4 and the purchase click handler are added only for the Pro entry, only when
			// neither flag bit 1 nor bit 2 is set, and only when billing is supported.
			if (packageStr.equals("com.sollaza.flighttrack.pro") && (flags & 3) == 0
					&& mBillingService.checkBillingSupported()) {
				// If Google Play in-app billing is supported, offer the purchase directly
				myFlags |= 4;

				// This will allow us to buy Pro directly from About
				myExtraOnClick = new View.OnClickListener() {
					// The purchase request runs first; the caller's own listener, if any, still
					// runs after it.
					public void onClick(View v) {
						BillingUtils.requestFTProPurchase(HoneycombAboutActivity.this, mBillingService);
						if (extraOnClick != null) {
							extraOnClick.onClick(v);
						}
					}
				};
			}

			super.addAppAbout(section, iconId, titleId, descId, packageStr, amazonLink, myFlags,
					myExtraOnClick);

			// Remember the Pro upsell view (the last one added)
			if (packageStr.equals("com.sollaza.flighttrack.pro") && (flags & 3) == 0) {
				// Right after super.addAppAbout, the section's last child is taken as the Pro row
				// just added.
				mUpsellView = section.getChildAt(section.getChildCount() - 1);
			}
		}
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

		// Posting the click defers it until the view is attached.
		if (mUpsellView != null && mDirectToUpsell) {
			// Post will resume the event after the view has been constructed and attached.
			mUpsellView.post(new Runnable() {
				public void run() {
					mUpsellView.performClick();
				}
			});
		}
		// The flag and the extra are cleared so a later onResume never clicks the upsell again.
		mDirectToUpsell = false;
		getIntent().removeExtra("DIRECT_TO_UPSELL");
	}

	@Override
	protected void onStart() {
		super.onStart();

		// Ensure Flurry analytics is running on all activity views.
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

		// Unbind from the billing service, if applicable
		if (mBillingService != null) {
			mBillingService.unbind();
		}
	}
}
