/*
 * Helpers the screen tests share. signIn must come before opening any screen that needs a user.
 * savedOnClose only makes sense after send, because it blocks until the screen finishes. Each step
 * drives the app through its real code: the key call, the DAOApps login against the catalog
 * server, the Robolectric lifecycle and the options menu.
 */
package com.britetix.androidnative.gui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.britetix.androidnative.AppTestSupport;
import com.britetix.androidnative.R;
import com.britetix.androidnative.dao.DAOApps;
import com.britetix.androidnative.extras.Constants;
import com.britetix.androidnative.extras.Utilities;

import appcatalog.server.CatalogServer;

import java.net.URLEncoder;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowToast;

/** Starts the content screens and taps send; signs a known user in as the app's login leaves it (keys, newLogin, logged). */
final class Screens {
	static void signIn(String email) throws Exception {
		Activity activity = Robolectric.buildActivity(Activity.class).create().get();
		AtomicReference<Boolean> keys = new AtomicReference<>();
		// The key call runs off the test thread and its Boolean is polled: null means it is still
		// running, and false then fails the assert.
		new Thread(() -> keys.set(Utilities.getPublicPrivateKeys(activity))).start();
		AppTestSupport.waitFor("key pair", () -> keys.get() != null);
		assertTrue(keys.get());
		AtomicReference<JSONObject> login = new AtomicReference<>();
		new DAOApps().newLogin("?auth_provider=facebook&email=" + URLEncoder.encode(email, "UTF-8"), activity, login::set);
		AppTestSupport.waitFor("login", () -> login.get() != null);
		assertEquals("success", login.get().getString("status"));
		// The logged flag is written only after the login asserted success, so a failed login
		// never leaves a half signed-in state.
		activity.getSharedPreferences(Constants.PREFS_NAME, 0).edit().putString("logged", "true").commit();
	}

	static <T extends Activity> T open(Class<T> screen, Intent intent) {
		// setClass sends the intent to the given screen whatever it carries, and setup drives the
		// activity through its lifecycle until it is visible.
		return Robolectric.buildActivity(screen, intent.setClass(RuntimeEnvironment.getApplication(), screen)).setup().get();
	}

	/** Taps send; the latest toast. */
	static String send(Activity activity) {
		activity.onOptionsItemSelected(new RoboMenuItem(R.id.action_send));
		return ShadowToast.getTextOfLatestToast();
	}

	/** Once closed with RESULT_OK: the one record the endpoint stored. */
	static String savedOnClose(Activity activity, String endpoint) {
		AppTestSupport.waitFor(endpoint, activity::isFinishing);
		assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
		List<JSONObject> saved = CatalogServer.start().stored(endpoint);
		// Exactly one record: a duplicate send, or none, fails here.
		assertEquals(1, saved.size());
		return saved.get(0).toString();
	}
}
