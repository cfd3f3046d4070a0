// Stand-in for Play services' ConnectionResult: a status code and an optional resolution intent.
package com.google.android.gms.common;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.IntentSender;

public class ConnectionResult {
	public static final int SUCCESS = 0;
	/** No usable account on the device (the stand-in's only failure; its resolution is the account chooser). */
	public static final int SIGN_IN_REQUIRED = 4;

	private final int mStatusCode;
	private final PendingIntent mResolution;

	public ConnectionResult(int statusCode, PendingIntent resolution) {
		mStatusCode = statusCode;
		mResolution = resolution;
	}

	public boolean hasResolution() {
		return mStatusCode != SUCCESS && mResolution != null;
	}

	public void startResolutionForResult(Activity activity, int requestCode) throws IntentSender.SendIntentException {
		if (hasResolution())
			activity.startIntentSenderForResult(mResolution.getIntentSender(), requestCode, null, 0, 0, 0);
	}
}
