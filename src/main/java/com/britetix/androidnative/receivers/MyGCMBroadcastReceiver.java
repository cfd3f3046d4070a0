/*
 * Forwards each incoming push intent to the app's GCM service, changing only its target.
 */
package com.britetix.androidnative.receivers;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.WakefulBroadcastReceiver;

import com.britetix.androidnative.GCMIntentService;

/**
 * Receives GCM pushes and hands them to GCMIntentService while holding a wake lock, which the
 * service releases with completeWakefulIntent.
 */
public class MyGCMBroadcastReceiver extends WakefulBroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		// Naming the component makes the intent explicit, so only this package's service is
		// started.
		ComponentName service = new ComponentName(context.getPackageName(), GCMIntentService.class.getName());
		startWakefulService(context, intent.setComponent(service));
		// Reports success back to the broadcast sender.
		setResultCode(Activity.RESULT_OK);
	}
}
