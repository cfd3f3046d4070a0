/*
 * Shows the settings from R.xml.preferences. The preference manager is pointed at the app's shared
 * preferences file before inflating, so every value is read from and written to that file rather
 * than the default one.
 */
package com.britetix.androidnative.gui;

import android.os.Bundle;
import android.preference.PreferenceActivity;

import com.britetix.androidnative.R;
import com.britetix.androidnative.extras.Constants;

/**
 * Settings screen. The preferences are stored in the app's own preferences file, where
 * GCMIntentService reads enable_notifications.
 */
public class PreferencesActivity extends PreferenceActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getPreferenceManager().setSharedPreferencesName(Constants.PREFS_NAME);
		addPreferencesFromResource(R.xml.preferences);
	}
}
