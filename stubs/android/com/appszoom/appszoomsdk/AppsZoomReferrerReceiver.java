// Stand-in for the AppsZoom SDK's install referrer receiver: the SDK is not rebuilt, it ignores the broadcast.
package com.appszoom.appszoomsdk;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class AppsZoomReferrerReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
	}
}
