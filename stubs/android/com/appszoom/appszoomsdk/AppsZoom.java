// Stand-in for the AppsZoom SDK's entry point: the SDK is not rebuilt, starting it does nothing.
package com.appszoom.appszoomsdk;

import android.app.Activity;

public class AppsZoom {

	public static void start(Activity activity) {
	}
}
