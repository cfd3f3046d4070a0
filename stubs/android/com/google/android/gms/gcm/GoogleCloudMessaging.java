// Stand-in for Play services' GoogleCloudMessaging: message types come from the intent's "message_type" extra, register hands out a fresh id.
package com.google.android.gms.gcm;

import android.content.Context;
import android.content.Intent;

import java.io.IOException;
import java.util.UUID;

public class GoogleCloudMessaging {
	public static final String MESSAGE_TYPE_MESSAGE = "gcm";
	public static final String MESSAGE_TYPE_DELETED = "deleted_messages";
	public static final String MESSAGE_TYPE_SEND_ERROR = "send_error";
	/** Extra of a received push intent that names its type; absent means MESSAGE_TYPE_MESSAGE. */
	public static final String EXTRA_MESSAGE_TYPE = "message_type";

	private static GoogleCloudMessaging sInstance;

	private GoogleCloudMessaging() {
	}

	public static synchronized GoogleCloudMessaging getInstance(Context context) {
		if (sInstance == null)
			sInstance = new GoogleCloudMessaging();
		return sInstance;
	}

	public String getMessageType(Intent intent) {
		// The intent's action is not checked here; the GCM library returns null for intents that
		// are not push receives.
		String type = intent.getStringExtra(EXTRA_MESSAGE_TYPE);
		return type == null ? MESSAGE_TYPE_MESSAGE : type;
	}

	public String register(String... senderIds) throws IOException {
		// The senderIds are ignored here and no network call is made; each call gives a new id.
		return "reg-" + UUID.randomUUID();
	}
}
