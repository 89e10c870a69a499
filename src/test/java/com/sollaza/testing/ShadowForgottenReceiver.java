package com.sollaza.testing;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import java.util.concurrent.atomic.AtomicBoolean;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowBroadcastReceiver;

import static org.robolectric.Shadows.shadowOf;

/**
 * Host support for Robolectric: it still hands a broadcast already on its way to a receiver that
 * was unregistered meanwhile (a fragment's list after its screen went), where Android drops it.
 */
@Implements(BroadcastReceiver.class)
public class ShadowForgottenReceiver extends ShadowBroadcastReceiver {

	@RealObject
	private BroadcastReceiver mReceiver;

	@Override
	public void onReceive(Context context, Intent intent, AtomicBoolean abort) {
		for (ShadowApplication.Wrapper wrapper : shadowOf(RuntimeEnvironment.getApplication()).getRegisteredReceivers()) {
			if (wrapper.getBroadcastReceiver() == mReceiver) {
				super.onReceive(context, intent, abort);
				return;
			}
		}
		if (mReceiver.getPendingResult() != null) {
			mReceiver.getPendingResult().finish();
		}
	}
}
