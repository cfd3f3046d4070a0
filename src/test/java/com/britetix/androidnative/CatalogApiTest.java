/*
 * Exercises the app's calls to the catalog server under Robolectric; the server is started and
 * reset before each test. Requests go through DAOApps. The call helper collects each request's
 * listener answer and waits for it with waitFor, and the main screen is launched through the
 * package's launch intent.
 */
package com.britetix.androidnative;

import static com.britetix.androidnative.AppTestSupport.drawerRowNames;
import static com.britetix.androidnative.AppTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.widget.ListView;

import com.britetix.androidnative.dao.DAOApps;
import com.britetix.androidnative.extras.Utilities;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.Consumer;

import appcatalog.server.CatalogServer;

@RunWith(AppTestRunner.class)
public class CatalogApiTest {
	private CatalogServer server;

	@Before
	public void startServer() {
		server = CatalogServer.start();
		server.reset();
	}

	@Test
	public void keyPairSignsCallsAndATamperedKeyIsRefused() throws Exception {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		// Creates the key pair and stores it in the app preferences; the signed calls below depend
		// on it.
		assertTrue(Utilities.getPublicPrivateKeys(activity));
		SharedPreferences prefs = activity.getSharedPreferences("ANDROIDZOOMAPP_PREFS", Context.MODE_PRIVATE);
		DAOApps dao = new DAOApps();
		// The address in the query is URL-encoded, with %40 standing for the at sign.
		assertEquals("success", call(l -> dao.newLogin("?email=ann.lee%40example.com", activity, l)).getString("status"));
		String comment = "?object_id=nt4k2&object_type=app&comment=Nice";
		assertEquals("success", call(l -> dao.saveComment(comment, activity, l)).getString("status"));
		// The server records the comment under the account that signed in just before.
		assertEquals("ann.lee@example.com", server.stored("saveComment").get(0).getString("user"));

		// Appending a character to the stored private key makes later signatures fail to verify.
		prefs.edit().putString("private_token", prefs.getString("private_token", "") + "0").commit();
		JSONObject refused = call(l -> dao.saveComment(comment, activity, l));
		assertEquals("error", refused.getString("status"));
		assertEquals("bad signature", refused.getString("message"));
		// The refused comment is not stored, so the count stays at one.
		assertEquals(1, server.stored("saveComment").size());
	}

	@Test
	public void mainScreenStartStoresTheSessionId() {
		SharedPreferences prefs = launchMainScreen().getSharedPreferences("ANDROIDZOOMAPP_PREFS", Context.MODE_PRIVATE);
		waitFor("the session id", () -> prefs.contains("azsession"));
		// The session id must be 32 lowercase hex characters.
		assertTrue(prefs.getString("azsession", "").matches("[0-9a-f]{32}"));
	}

	@Test
	public void remoteNavConfigReplacesTheBuiltInDrawerMenu() {
		ListView rows = (ListView) launchMainScreen().findViewById(R.id.menuList);
		// The built-in menu is shown first, so the wait ends only once the remote menu's first row
		// has arrived.
		waitFor("the remote menu", () -> "Discover".equals(drawerRowNames(rows).get(0)));
		assertEquals(Arrays.asList("Discover", "Today's picks", "Top downloads", "Latest reviews", "Magazine"), drawerRowNames(rows));
	}

	private static AppsZoomViewActivity launchMainScreen() {
		Context context = RuntimeEnvironment.getApplication();
		// Using the launch intent starts the screen the way the home launcher would.
		Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
		return Robolectric.buildActivity(AppsZoomViewActivity.class, launch).setup().get();
	}

	private static JSONObject call(Consumer<DAOApps.DAOListener> request) {
		List<JSONObject> answer = new ArrayList<JSONObject>();
		// The list's add method serves as the listener, and only the first answer is returned.
		request.accept(answer::add);
		waitFor("the answer", () -> !answer.isEmpty());
		return answer.get(0);
	}
}
