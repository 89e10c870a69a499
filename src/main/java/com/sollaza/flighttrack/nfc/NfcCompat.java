/*
 * Android Beam calls for sending and receiving flights. isNfcAvailable gates the rest.
 * setNdefPushMessageCallback builds a two-record message each time the activity is beamed: first a
 * MIME record holding the flights from FlightCreateNdefMessageComponentsCallback, then an
 * application record naming this package. The receiving helpers check an intent's action and read
 * the type and payload of the first record of a delivered message.
 */
package com.sollaza.flighttrack.nfc;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.nfc.NdefMessage;
import android.nfc.NdefRecord;
import android.nfc.NfcAdapter;
import android.nfc.NfcEvent;
import android.os.Parcelable;

import java.nio.charset.Charset;

import com.sollaza.android.util.AndroidUtils;

/**
 * Android Beam calls, kept in one class so older devices never load the NFC classes.
 */
public class NfcCompat {

	public static boolean isNfcAvailable(Context context) {
		// The SDK check comes first, so the adapter is looked up only on API 14 and up, where Beam
		// push callbacks exist.
		return AndroidUtils.getSdkVersion() >= 14 && NfcAdapter.getDefaultAdapter(context) != null;
	}

	/**
	 * Beams the flights that the callback's provider supplies whenever the activity is beamed.
	 */
	public static void setNdefPushMessageCallback(final FlightCreateNdefMessageComponentsCallback callback,
			final Activity activity) {
		// Expects isNfcAvailable to have returned true, since the default adapter is null on
		// devices without NFC.
		NfcAdapter.getDefaultAdapter(activity).setNdefPushMessageCallback(new NfcAdapter.CreateNdefMessageCallback() {
			@Override
			public NdefMessage createNdefMessage(NfcEvent event) {
				// Runs on every beam so the current flights are sent; getMimeType and getPayload
				// both read the list this fetches.
				callback.createComponents();
				// The flight record must stay first because the receiving side reads records[0];
				// the MIME type goes in as US-ASCII bytes with an empty record id.
				return new NdefMessage(new NdefRecord[] {
						new NdefRecord(NdefRecord.TNF_MIME_MEDIA,
								callback.getMimeType().getBytes(Charset.forName("US-ASCII")), new byte[0],
								callback.getPayload()),
						NdefRecord.createApplicationRecord(activity.getPackageName())
				});
			}
		}, activity);
	}

	public static boolean isNdefDiscoveredIntent(Intent intent) {
		return NfcAdapter.ACTION_NDEF_DISCOVERED.equals(intent.getAction());
	}

	public static Parcelable[] getNdefMessagesExtraArray(Intent intent) {
		return intent.getParcelableArrayExtra(NfcAdapter.EXTRA_NDEF_MESSAGES);
	}

	/**
	 * Reads record 0, the MIME record the sender puts first; the cast expects an entry of
	 * EXTRA_NDEF_MESSAGES.
	 */
	public static byte[] getTypeFromMessage(Parcelable message) {
		return ((NdefMessage) message).getRecords()[0].getType();
	}

	public static byte[] getPayloadFromMessage(Parcelable message) {
		return ((NdefMessage) message).getRecords()[0].getPayload();
	}
}
