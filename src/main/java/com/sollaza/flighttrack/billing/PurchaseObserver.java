package com.sollaza.flighttrack.billing;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Intent;
import android.content.IntentSender;
import android.os.Handler;
import android.util.Log;

import java.lang.reflect.Method;

/**
 * <p>
 * A {@link PurchaseObserver} is used to get callbacks when Android Market
 * sends messages to this application so that we can update the UI.
 * </p>
 * 
 * <p>
 * Unlike BillingReceiver, instances of this class are created and managed by
 * activities.
 * </p>
 */

public abstract class PurchaseObserver {
	private static final String TAG = "PurchaseObserver";

	private final Activity mActivity;
	private final Handler mHandler;

	/**
	 * startIntentSender is resolved once here; every later startBuyPageActivity call depends on
	 * that result.
	 */
	public PurchaseObserver(Activity activity, Handler handler) {
		mActivity = activity;
		mHandler = handler;
		initCompatibilityLayer();
	}

	/**
	 * This is the callback that is invoked when Android Market reports whether
	 * billing is supported.
	 */
	public abstract void onBillingSupported(boolean supported);

	/**
	 * This is the callback that is invoked when Android Market responds to a
	 * purchase request.
	 * 
	 * @param request
	 *            the request that we initiated
	 * @param responseCode
	 *            the response from Android Market for the request, such as
	 *            {@link Consts.ResponseCode#RESULT_OK} or
	 *            {@link Consts.ResponseCode#RESULT_USER_CANCELED}
	 */
	public abstract void onRequestPurchaseResponse(BillingService.RequestPurchase request,
			Consts.ResponseCode responseCode);

	/**
	 * This is the callback that is invoked when the purchase state of an item
	 * changes.
	 */
	public abstract void onPurchaseStateChange(Consts.PurchaseState purchaseState, String itemId,
			long purchaseTime, String developerPayload);

	/**
	 * This is the callback that is invoked when Android Market responds to a
	 * restore transactions request.
	 */
	public abstract void onRestoreTransactionsResponse(BillingService.RestoreTransactions request,
			Consts.ResponseCode responseCode);

	/**
	 * This is used in the compatibility layer to invoke the method on the
	 * activity class, passed in the constructor, to start a buy page activity.
	 */
	private Method mStartIntentSender;

	/** These are the parameters passed to startIntentSender. */
	private Object[] mStartIntentSenderArgs = new Object[5];

	/** This is the signature of startIntentSender. */
	private static final Class[] START_INTENT_SENDER_SIG = new Class[] {
			IntentSender.class, Intent.class, int.class, int.class, int.class
	};

	/**
	 * This initializes the compatibility layer. It looks up startIntentSender
	 * on the activity class by reflection, leaving it null if unavailable.
	 */
	private void initCompatibilityLayer() {
		// getMethod finds public methods only. A null result makes startBuyPageActivity fall back
		// to PendingIntent.send.
		try {
			mStartIntentSender = mActivity.getClass().getMethod("startIntentSender", START_INTENT_SENDER_SIG);
		}
		catch (SecurityException e) {
			mStartIntentSender = null;
		}
		catch (NoSuchMethodException e) {
			mStartIntentSender = null;
		}
	}

	/**
	 * This is a wrapper for {@link Activity#startIntentSender}. If that method
	 * is not available, the pending intent is sent directly instead.
	 */
	void startBuyPageActivity(PendingIntent pendingIntent, Intent intent) {
		// The argument array is a field reused on each call, so calls on one observer must not
		// overlap.
		if (mStartIntentSender != null) {
			try {
				// This is the equivalent of the following call:
				// activity.startIntentSender(pendingIntent.getIntentSender(),
				// intent, 0, 0, 0);
				mStartIntentSenderArgs[0] = pendingIntent.getIntentSender();
				mStartIntentSenderArgs[1] = intent;
				// These fill the flagsMask, flagsValues and extraFlags parameters; all three are
				// 0, so no intent flags are changed.
				mStartIntentSenderArgs[2] = Integer.valueOf(0);
				mStartIntentSenderArgs[3] = Integer.valueOf(0);
				mStartIntentSenderArgs[4] = Integer.valueOf(0);
				// Any exception from the invoked method is caught below and only logged. Nothing
				// falls back to send.
				mStartIntentSender.invoke(mActivity, mStartIntentSenderArgs);
			}
			catch (Exception e) {
				Log.e(TAG, "error starting activity", e);
			}
		}
		else {
			try {
				// Fallback: the pending intent is sent with the activity as context and the given
				// intent filled in.
				pendingIntent.send(mActivity, 0 /* code */, intent);
			}
			catch (PendingIntent.CanceledException e) {
				Log.e(TAG, "error starting activity", e);
			}
		}
	}

	/**
	 * Posts a purchase state change to the handler so that
	 * {@link #onPurchaseStateChange} runs on the handler's thread.
	 */
	void postPurchaseStateChange(final Consts.PurchaseState purchaseState, final String itemId, final long purchaseTime,
			final String developerPayload) {
		// The callback runs later on the handler's thread, never before this method returns.
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				onPurchaseStateChange(purchaseState, itemId, purchaseTime, developerPayload);
			}

		});
	}
}
