/*
 * Sends and receives an app description over NFC as NDEF messages. onCreateNfc registers a
 * callback that builds a message with a single MIME record, whose payload is the given app string.
 * processIntent reads the first record of the first received message, parses its payload as JSON
 * and fills an AppBean. Both methods that take an adapter accept null and return it unchanged,
 * which is the case on devices without NFC.
 */
package com.britetix.androidnative.helpers;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Intent;
import android.nfc.NdefMessage;
import android.nfc.NdefRecord;
import android.nfc.NfcAdapter;
import android.nfc.NfcEvent;
import android.os.Parcelable;

import com.britetix.androidnative.beans.AppBean;

import java.nio.charset.Charset;

import org.json.JSONException;
import org.json.JSONObject;

public class VersionHelper {

	/**
	 * A convenience util for creating a new {@link NdefRecord} with a MIME type.
	 *
	 * @param mimeType the MIME type such as "text/plain"
	 * @param payload the data
	 * @return a {@link NdefRecord} with its TNF set to {@link NdefRecord#TNF_MIME_MEDIA}
	 */
	public static NdefRecord createMimeRecord(String mimeType, byte[] payload) {
		// The MIME type is encoded as US-ASCII and the record is given an empty id.
		byte[] mimeBytes = mimeType.getBytes(Charset.forName("US-ASCII"));
		return new NdefRecord(
				NdefRecord.TNF_MIME_MEDIA, mimeBytes, new byte[0], payload);
	}

	public static NfcAdapter onCreateNfc(Activity mActivity, final String app) {
		NfcAdapter nfcAdapter = NfcAdapter.getDefaultAdapter(mActivity);
		if(nfcAdapter != null) {
			nfcAdapter.setNdefPushMessageCallback(new NfcAdapter.CreateNdefMessageCallback() {

				@Override
				public NdefMessage createNdefMessage(NfcEvent event) {

					NdefMessage ndefMessage = new NdefMessage(
							new NdefRecord[] { createMimeRecord(
									"application/com.britetix.androidnative", app.getBytes())
									});
					return ndefMessage;
				}
			}, mActivity);
		}
		return nfcAdapter;
	}

	public static NfcAdapter onDisableForegroundDispatch(Activity mActivity, NfcAdapter nfcAdapter) {
		if(nfcAdapter != null) {
			try {
				nfcAdapter.disableForegroundDispatch(mActivity);
			} catch(IllegalStateException i) {
				i.printStackTrace();
			}
		}
		return nfcAdapter;
	}

	@TargetApi(9)
	public static AppBean processIntent(Intent intent, Activity mActivity) {

		Parcelable[] rawMsgs = intent.getParcelableArrayExtra(
				NfcAdapter.EXTRA_NDEF_MESSAGES);
		if (rawMsgs != null) {
			// Only the first message and its first record are read. An empty array or an empty
			// record list would throw an exception that is not caught here.
			NdefMessage msg = (NdefMessage) rawMsgs[0];
			try {
				JSONObject jsonApp = new JSONObject(new String(msg.getRecords()[0].getPayload()));
				AppBean bean = new AppBean();
				bean.fillApp(jsonApp);
				return bean;
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}

		// The result is null when the intent has no NDEF extra or when the payload is not valid
		// JSON.
		return null;
	}
}
