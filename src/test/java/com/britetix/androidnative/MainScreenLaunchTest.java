/*
 * Drives the main screen through its launch paths under Robolectric, against a catalog server that
 * is started and reset before each test. The static helpers build and set up the activity from a
 * given intent, then read back the web view's last loaded URL and request headers through its
 * shadow. az() builds the exact URL the app is expected to load for a catalog path, so each test
 * compares whole URLs. signIn stores a key pair in the app's preferences before launch.
 * installNotes registers a launchable activity with the shadow package manager. page runs a script
 * call on a separate thread named like the web view's bridge thread and then drains the main
 * looper.
 */
package com.britetix.androidnative;

import static com.britetix.androidnative.AppTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import com.britetix.androidnative.beans.AppBean;
import com.britetix.androidnative.beanslocal.MyAppListDBBean;
import com.britetix.androidnative.dao.DAOApps;
import com.britetix.androidnative.dbadapters.RecentInstallDBAdapter;
import com.britetix.androidnative.extras.Utilities;
import com.britetix.androidnative.webapp.WebAppInterface;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.util.ReflectionHelpers;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Map;
import java.util.function.Consumer;

import appcatalog.server.CatalogServer;

@RunWith(AppTestRunner.class)
public class MainScreenLaunchTest {
	static final String HOME = "https://m.appcatalog.example";
	private final Context context = RuntimeEnvironment.getApplication();
	private CatalogServer server;

	@Before
	public void startServer() {
		// Every test starts from a freshly reset server, so users, tokens and tracking from an
		// earlier test do not carry over.
		server = CatalogServer.start();
		server.reset();
	}

	static AppsZoomViewActivity launch(Intent intent) {
		// setup() runs create, start, postCreate, resume and visible, so the launch work has begun
		// when this returns; work handed to other threads may still be pending, which is why the
		// tests poll with waitFor.
		return Robolectric.buildActivity(AppsZoomViewActivity.class, intent).setup().get();
	}

	static Intent launcherIntent() {
		Context c = RuntimeEnvironment.getApplication();
		// The intent is resolved from the manifest's MAIN/LAUNCHER entry, so the activity starts
		// exactly as the home screen would start it.
		return c.getPackageManager().getLaunchIntentForPackage(c.getPackageName());
	}

	static WebView webView(AppsZoomViewActivity activity) {
		return (WebView) activity.findViewById(R.id.webview);
	}

	static String loaded(AppsZoomViewActivity activity) {
		// Returns null while nothing has been loaded, which the no-network test relies on.
		return shadowOf(webView(activity)).getLastLoadedUrl();
	}

	/** A catalog page as the app loads it. */
	static String az(String path) {
		return HOME + path + "?azandroid=1&mobsite=1";
	}

	static ComponentName installNotes() {
		ComponentName notes = new ComponentName("com.example.notespad", "com.example.notespad.Main");
		// The MAIN/LAUNCHER filter makes the package count as an installed, launchable app, which
		// the launch test later expects the app's installed-app list to contain.
		IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
		launcher.addCategory(Intent.CATEGORY_LAUNCHER);
		ShadowPackageManager pm = shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
		pm.addActivityIfNotPresent(notes);
		pm.addIntentFilterForActivity(notes, launcher);
		return notes;
	}

	/** Ann signed in: a key pair bound to her, as the desktop install hands one out. */
	static String signIn(CatalogServer server) throws Exception {
		Context c = RuntimeEnvironment.getApplication();
		// The install token is exchanged through the app's own DAO call, so the keys arrive as the
		// app would receive them; the data object carries publicToken and privateKey.
		JSONObject keys = DAOApps.getDesktopInstall(c, server.createInstallToken("ann.lee@example.com", "nt4k2"), "").getJSONObject("data");
		// commit() writes synchronously, so the keys and the logged flag are in place before any
		// activity launches and reads them.
		c.getSharedPreferences("ANDROIDZOOMAPP_PREFS", 0).edit().putString("public_token", keys.getString("publicToken"))
				.putString("private_token", keys.getString("privateKey")).putString("logged", "true").commit();
		return keys.getString("publicToken");
	}

	/** A call from the page's script, on the JavaBridge thread. */
	static void page(AppsZoomViewActivity activity, Consumer<WebAppInterface> call) throws InterruptedException {
		WebAppInterface js = (WebAppInterface) shadowOf(webView(activity)).getJavascriptInterface("AZAndroid");
		// The call runs on its own thread and is joined, so main-thread work the interface posts
		// stays queued; idle() then runs that work, and the caller sees its effects on return.
		Thread bridge = new Thread(() -> call.accept(js), "JavaBridge");
		bridge.start();
		bridge.join();
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void launcherStartUpWorkAndFirstPage() throws Exception {
		String publicToken = signIn(server);
		installNotes();
		SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		RecentInstallDBAdapter downloads = new RecentInstallDBAdapter(context).open();
		// 2 * 86400000L is two days in milliseconds. The entry stamped two days ago is expected to
		// be pruned at launch, while the one stamped now remains.
		downloads.createApp("com.example.old", format.format(new Date(System.currentTimeMillis() - 2 * 86400000L)), null);
		downloads.createApp("com.example.recent", format.format(new Date()), null);

		AppsZoomViewActivity activity = launch(launcherIntent());
		waitFor("the installed apps read back", () -> {
			// myApps is read reflectively from the application because it is filled
			// asynchronously; the wait ends only once it exists and holds the package registered
			// above.
			MyAppListDBBean apps = ReflectionHelpers.getField(context, "myApps");
			return apps != null && apps.containsApp("com.example.notespad") != null;
		});
		waitFor("the user", () -> activity.getAppUser().isUserLogged());
		downloads.open();
		assertFalse(downloads.exists("com.example.old"));
		assertTrue(downloads.exists("com.example.recent"));
		assertTrue(context.getSharedPreferences("AppsZoomViewActivity", 0).getString("registration_id", "").startsWith("reg-"));
		assertEquals("Ann Lee", ((TextView) activity.findViewById(R.id.myuser_name)).getText().toString());

		assertEquals(az(""), loaded(activity));
		Map<String, String> headers = shadowOf(webView(activity)).getLastAdditionalHttpHeaders();
		assertEquals(publicToken, headers.get("aztoken"));
		// The signature is the app's md5 over the query string alone, so changing the appended
		// query changes both the loaded URL and this header.
		assertEquals(Utilities.md5(context, "?azandroid=1&mobsite=1"), headers.get("azsignature"));
		assertEquals(AppsZoomApplication.getOpenUDID(), headers.get("deviceid"));
		assertEquals("1", headers.get("versioncode"));
		assertEquals("en", headers.get("Accept-Language"));
	}

	@Test
	public void deepLinks() {
		String[][] links = {
				{"search?kw=maps%20apps&filter=2&sort=3", "/free_android_applications/maps+apps/by_rating"},
				{"search?author=42&title=My%20App", "/android_developer/My-App_42.html"},
				{"search?kw=maps&sort=new&filter=free", "/android_applications/maps"},
				{"search?cat=7", ""},
				{"app?code=nt4k2", "/android-app/app-name-nt4k2.html"},
				{"url?url=https://m.appcatalog.example/magazine", "/magazine"},
				{"url?url=https://www.elsewhere.example/magazine", ""},
				{"nothing", ""}};
		for (String[] link : links)
			assertEquals(link[0], az(link[1]), loaded(launch(new Intent(Intent.ACTION_VIEW, Uri.parse("azdiscoverer://" + link[0])))));
		// With no // after the scheme the URI is opaque, and the app is expected to load the plain
		// home page.
		assertEquals(az(""), loaded(launch(new Intent(Intent.ACTION_VIEW, Uri.parse("azdiscoverer:search?kw=maps")))));
	}

	@Test
	public void launchExtras() throws Exception {
		AppBean app = new AppBean();
		// The bean carries the app's own page URL, which is loaded with the usual query appended.
		app.fillApp(new JSONObject().put("code", "nt4k2").put("name", "Notes Pad").put("url", HOME + "/app/nt4k2"));
		assertEquals(az("/app/nt4k2"), loaded(launch(launcherIntent().putExtra("widget_package", app))));
		// A plain url extra on the catalog host is loaded the same way, with source passed as 1
		// alongside it.
		assertEquals(az("/magazine"), loaded(launch(launcherIntent().putExtra("url", HOME + "/magazine").putExtra("source", 1))));
	}

	@Test
	public void noNetworkConfirmationClosesTheApp() {
		// A null active network makes the app see no connection at all.
		shadowOf((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		AppsZoomViewActivity activity = launch(launcherIntent());
		assertEquals(View.VISIBLE, activity.findViewById(R.id.confirmationview).getVisibility());
		assertEquals(context.getString(R.string.nointernet), ((TextView) activity.findViewById(R.id.alert_text)).getText().toString());
		// No page is loaded while the alert is showing.
		assertNull(loaded(activity));
		activity.findViewById(R.id.confirmationaccept).performClick();
		assertTrue(activity.isFinishing());
	}
}
