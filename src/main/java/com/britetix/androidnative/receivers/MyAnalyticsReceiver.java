/*
 * Handles install-referrer broadcasts. The "referrer" extra is read as a query string, and its
 * utm_altoken value is saved in shared preferences. The same intent then goes to the Google
 * Analytics campaign receiver and to the SDK referrer receiver. That hand-off happens even when
 * the intent has no extras or parsing throws.
 */
package com.britetix.androidnative.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;

import com.appszoom.appszoomsdk.AppsZoomReferrerReceiver;
import com.google.android.gms.analytics.CampaignTrackingReceiver;

public class MyAnalyticsReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		Bundle extras = intent.getExtras();
		if (extras != null) {
			try {
				String referrer = extras.getString("referrer");

				// Parse the referrerString and create a Uri from it
				Uri uri = Uri.parse("?" + referrer);

				// Get the campaign parameters utm_source, utm_medium and utm_altoken
				String utmSource = uri
						.getQueryParameter("utm_source");
				String utmMedium = uri
						.getQueryParameter("utm_medium");
				String utmToken = uri.getQueryParameter("utm_altoken");

				// Fills in placeholders so both values are non-null from here on: with neither
				// present they become (direct) and (none), and with only medium present the source
				// becomes google.
				if (utmSource == null && utmMedium == null) {
					utmSource = "(direct)";
					utmMedium = "(none)";
				} else if (utmSource == null) {
					utmSource = "google";
				} else if (utmMedium == null) {
					utmMedium = "(not set)";
				}

				if (utmSource.compareToIgnoreCase("null") == 0 && utmMedium.compareToIgnoreCase("null") == 0) {

				}else if (utmSource.compareToIgnoreCase("null") == 0 && utmMedium.compareToIgnoreCase("null") != 0) {
				} else if (utmSource.compareToIgnoreCase("null") != 0 && utmMedium.compareToIgnoreCase("null") == 0) {
				}else{
				}

				// Store the referrer token to use it from now on
				if (utmToken != null) {
					// The token is stored under az_install_referrer, and apply writes it
					// asynchronously.
					SharedPreferences sp = context.getSharedPreferences(
							"ANDROIDZOOMAPP_PREFS",
							Context.MODE_PRIVATE);
					sp.edit()
							.putString("az_install_referrer", utmToken)
							.apply();
				}
			} catch (Exception e) {
				// Any parsing or storage failure is only logged, so the forwarding below still
				// runs.
				e.printStackTrace();
			}
		}

		CampaignTrackingReceiver appsZoomCampaignTrackingReceiver = new CampaignTrackingReceiver();
		appsZoomCampaignTrackingReceiver.onReceive(context, intent);
		
		// AppsZoom analysis receiver
		AppsZoomReferrerReceiver appsZoomAnalyticsReceiver = new AppsZoomReferrerReceiver();
		appsZoomAnalyticsReceiver.onReceive(context, intent);
	}

}
