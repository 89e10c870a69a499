package com.sollaza.testing;

import android.app.Activity;
import android.nfc.NfcAdapter;

import java.util.Map;
import java.util.WeakHashMap;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowNfcAdapter;

/**
 * Host support for Robolectric: its NFC adapter keeps only the last beam callback set, where
 * Android keeps one for each activity and asks the one of the activity in front.
 */
@Implements(NfcAdapter.class)
public class ShadowNfcBeam extends ShadowNfcAdapter {

	private static final Map<Activity, NfcAdapter.CreateNdefMessageCallback> sCallbacks = new WeakHashMap<Activity, NfcAdapter.CreateNdefMessageCallback>();

	@Implementation
	@Override
	protected void setNdefPushMessageCallback(NfcAdapter.CreateNdefMessageCallback callback, Activity activity,
			Activity... activities) {
		super.setNdefPushMessageCallback(callback, activity, activities);
		sCallbacks.put(activity, callback);
		for (Activity other : activities) {
			sCallbacks.put(other, callback);
		}
	}

	/** The beam callback the activity set, or null. */
	public static NfcAdapter.CreateNdefMessageCallback getCallback(Activity activity) {
		return sCallbacks.get(activity);
	}
}
