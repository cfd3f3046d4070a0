// Stand-in for the Mobonaut SDK: the ad SDK is not rebuilt, starting it does nothing.
package com.mobonaut.sdk;

import android.app.Activity;

public class Mobonaut {

	public static void startWithDisclosure(Activity activity) {
	}
}
