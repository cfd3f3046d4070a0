package com.britetix.androidnative.gui.helpers;

import android.app.Activity;

import com.britetix.androidnative.R;

public class VersionHelper {

	/**
	 * Applies the offer enter transition
	 * 
	 * @param activity
	 */
	public static void gplayIn(Activity activity) {
		// Takes effect only when called right after startActivity or finish. The new screen slides
		// in with offer_in while the current one uses offer_stay.
		activity.overridePendingTransition(R.anim.offer_in, R.anim.offer_stay);
	}

	/**
	 * Applies the offer exit transition
	 * 
	 * @param activity
	 */
	public static void gplayOut(Activity activity) {
		activity.overridePendingTransition(R.anim.offer_stay, R.anim.offer_out);
	}
}
