/*
 * Drives the install flows against the catalog server. An install referrer or an installer deep
 * link signs the device in and makes the main screen open DirectInstallActivity.
 * GPlayLaunchService installs a downloaded apk or closes. Robolectric shadows record started
 * activities and web view loads, and reading the next started activity consumes it. The default
 * time zone is restored after each test because deviceClockReads changes it.
 */
package com.britetix.androidnative;

import static com.britetix.androidnative.AppTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Environment;
import android.os.Looper;
import android.text.Html;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.TextView;

import com.britetix.androidnative.core.JSONfunctions;
import com.britetix.androidnative.gui.DirectInstallActivity;
import com.britetix.androidnative.services.GPlayLaunchService;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.time.Duration;
import java.util.TimeZone;
import java.util.concurrent.ThreadPoolExecutor;

import appcatalog.server.CatalogServer;

@RunWith(AppTestRunner.class)
public class InstallFlowTest {
	private CatalogServer server;
	private Application app;
	private SharedPreferences prefs;
	/**
	 * Captured when the test instance is created, before any test changes the zone.
	 */
	private final TimeZone zone = TimeZone.getDefault();

	@Before
	public void setUp() {
		server = CatalogServer.start();
		server.reset();
		app = RuntimeEnvironment.getApplication();
		prefs = app.getSharedPreferences("ANDROIDZOOMAPP_PREFS", 0);
	}

	@After
	public void restoreTimeZone() {
		TimeZone.setDefault(zone);
	}

	private GPlayLaunchService apkInstaller(String pkg) {
		// Launch type 0 with a package name asks the screen to install that package's apk.
		Intent intent = new Intent(app, GPlayLaunchService.class).putExtra("launchtype", 0).putExtra("pkg", pkg);
		return Robolectric.buildActivity(GPlayLaunchService.class, intent).setup().get();
	}

	private static File apk(File folder, String pkg) throws Exception {
		// Creates an empty file named after the package in an appszoomapks folder under the given
		// directory, making any missing parent folders.
		File apk = new File(folder, "appszoomapks/" + pkg + ".apk");
		apk.getParentFile().mkdirs();
		apk.createNewFile();
		return apk;
	}

	private void assertInstalls(File apk, GPlayLaunchService installer) {
		// Takes the next started activity off the shadow's queue, so each install has to be
		// checked right after its installer starts.
		Intent install = shadowOf(app).getNextStartedActivity();
		assertEquals(Intent.ACTION_INSTALL_PACKAGE, install.getAction());
		// The install intent must point at the file through a file: Uri of its path.
		assertEquals("file:" + apk.getPath(), install.getDataString());
		assertTrue(installer.isFinishing());
	}

	@Test
	public void apkInstallerInstallsTheDownloadedApkOrCloses() throws Exception {
		// An apk under external storage is installed.
		File external = apk(Environment.getExternalStorageDirectory(), "com.example.notespad");
		assertInstalls(external, apkInstaller("com.example.notespad"));
		// An apk in the app's data directory is installed as well.
		File data = apk(new File(app.getApplicationInfo().dataDir), "com.example.weathernow");
		assertInstalls(data, apkInstaller("com.example.weathernow"));

		// With no apk for this package, nothing is started and the screen still finishes.
		GPlayLaunchService none = apkInstaller("com.example.runtracker");
		assertNull(shadowOf(app).getNextStartedActivity());
		assertTrue(none.isFinishing());
	}

	private void sendReferrer(String token) {
		// Setting the package delivers the referrer broadcast to this app only; the token travels
		// in the utm_altoken parameter.
		app.sendBroadcast(new Intent("com.android.vending.INSTALL_REFERRER").setPackage(app.getPackageName())
				.putExtra("referrer", "utm_source=catalog&utm_medium=desktop&utm_altoken=" + token));
		// Runs the receiver, which is queued on the main looper.
		shadowOf(Looper.getMainLooper()).idle();
	}

	private AppsZoomViewActivity startMainScreen(Intent intent) {
		return Robolectric.buildActivity(AppsZoomViewActivity.class, intent).setup().get();
	}

	private Intent launcher() {
		return app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
	}

	private static Intent directInstallOpenedBy(AppsZoomViewActivity main) {
		// A one-element array lets the lambda store the intent it finds.
		ShadowActivity.IntentForResult[] next = {null};
		waitFor("the direct install screen", () -> (next[0] = shadowOf(main).getNextStartedActivityForResult()) != null);
		// The screen must be started for result with request code 102, with DirectInstallActivity
		// as the target.
		assertEquals(102, next[0].requestCode);
		assertEquals(DirectInstallActivity.class.getName(), next[0].intent.getComponent().getClassName());
		// Clears the remaining started activities so that later checks see only new ones.
		shadowOf(main).clearNextStartedActivities();
		return next[0].intent;
	}

	@Test
	public void installReferrerSignsTheDeviceInAndOffersTheAppOnTheNextStart() throws Exception {
		// Sets the device clock to read hour 16 before the referrer arrives.
		AppTestSupport.deviceClockReads(16);
		// The server issues a token that ties an account to the app code nt4k2.
		sendReferrer(server.createInstallToken("ann.lee@example.com", "nt4k2"));
		Intent directInstall = directInstallOpenedBy(startMainScreen(launcher()));

		// The referrer sign-in sets the logged flag, terms acceptance and notifications.
		assertEquals("true", prefs.getString("logged", null));
		assertEquals("true", prefs.getString("tos_accepted", null));
		assertTrue(prefs.getBoolean("enable_notifications", false));
		// A signed call now succeeds with the new account's keys and returns its name.
		JSONObject user = JSONfunctions.getJSONfromURLSigned("/getUserInfo", app);
		assertEquals("Ann Lee", user.getJSONObject("data").getString("name"));
		assertEquals("ann.lee@example.com", server.stored("getDesktopInstall").get(0).getString("user"));

		ActivityController<DirectInstallActivity> controller = Robolectric.buildActivity(DirectInstallActivity.class, directInstall).setup();
		DirectInstallActivity screen = controller.get();
		// The screen's texts come from HTML-formatted strings, so both sides are compared as plain
		// text.
		assertEquals(Html.fromHtml(app.getString(R.string.ready_to_install, "Notes Pad")).toString(),
				((TextView) screen.findViewById(R.id.appname)).getText().toString());
		assertEquals(Html.fromHtml(app.getString(R.string.welcome_to_appszoom, "Ann Lee")).toString(),
				((TextView) screen.findViewById(R.id.welcomeuser)).getText().toString());
		ImageView logo = (ImageView) screen.findViewById(R.id.appicon);
		// The app icon arrives later; the wait ends once a bitmap 64 pixels wide is shown.
		waitFor("the logo", () -> logo.getDrawable() instanceof BitmapDrawable
				&& ((BitmapDrawable) logo.getDrawable()).getBitmap().getWidth() == 64);

		screen.findViewById(R.id.viewappdown).performClick();
		WebView web = (WebView) screen.findViewById(R.id.dwnwebview);
		// The download button loads the app's download page in the screen's web view.
		assertEquals("https://m.appcatalog.example/download/nt4k2", shadowOf(web).getLastLoadedUrl());
		// No Play app on this device: the link opens Play's web page.
		String webPlay = "https://play.google.com/store/apps/details?id=com.example.notespad";
		ResolveInfo browser = new ResolveInfo();
		browser.activityInfo = new ActivityInfo();
		browser.activityInfo.packageName = "com.example.browser";
		browser.activityInfo.name = "com.example.browser.Browser";
		// Only a browser resolves the store page address. checkActivities(true) makes starting an
		// activity that nothing resolves fail, so the intent started below has to resolve to that
		// browser.
		shadowOf(app.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(webPlay)), browser);
		shadowOf(app).checkActivities(true);
		// True means the app handled the link itself instead of loading it in the web view.
		assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, webPlay));
		PushMessageTest.assertSentToPlay(server, webPlay);

		// Stopping the screen and then restarting it makes it finish.
		controller.pause().stop().restart();
		assertTrue(screen.isFinishing());
	}

	@Test
	public void installScreensLeftBeforeTheirTimerRunsOutOpenNoPlay() throws Exception {
		// Install data in the form DirectInstallActivity reads from its installdata extra.
		JSONObject data = new JSONObject().put("pkg", "com.example.notespad").put("dwnurl", "https://m.appcatalog.example/download/nt4k2")
				.put("code", "nt4k2").put("name", "Notes Pad").put("logo", "https://www.appcatalog.example/images/icon.png").put("username", "Ann Lee");
		ActivityController<DirectInstallActivity> direct = Robolectric.buildActivity(DirectInstallActivity.class,
				new Intent(app, DirectInstallActivity.class).putExtra("installdata", data.toString())).setup();
		direct.get().findViewById(R.id.viewappdown).performClick();
		// Both screens are left and destroyed right after their work starts.
		direct.pause().stop().destroy();
		// Launch type 1 carries the app code and the download address.
		Robolectric.buildActivity(GPlayLaunchService.class, new Intent(app, GPlayLaunchService.class).putExtra("launchtype", 1)
				.putExtra("pkg", "com.example.notespad").putExtra("appCode", "nt4k2").putExtra("dwnurl", data.getString("dwnurl"))).setup()
				.pause().stop().destroy();
		// Advances the main looper's clock by 11 seconds, running any delayed tasks that come due;
		// none of them may start an activity.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(11));
		assertNull(shadowOf(app).getNextStartedActivity());
	}

	@Test
	public void unknownInstallTokenLeavesTheUserSignedOutAndOpensNothing() {
		// A token the server never issued.
		sendReferrer("0123456789abcdef");
		AppsZoomViewActivity main = startMainScreen(launcher());
		// Waits until the referrer preference has been consumed and no AsyncTask is running. It
		// then idles once more so that results posted back run before the checks.
		waitFor("the start-up task", () -> !prefs.contains("az_install_referrer")
				&& ((ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR).getActiveCount() == 0);
		shadowOf(Looper.getMainLooper()).idle();
		assertNull(shadowOf(main).getNextStartedActivityForResult());
		assertNull(prefs.getString("logged", null));
	}

	@Test
	public void installerDeepLinkFeedsTheSameFlow() throws Exception {
		String token = server.createInstallToken("tom.berg@example.com", "wx7m1");
		Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse("azdiscoverer://installer?altoken=" + token))
				.addCategory(Intent.CATEGORY_BROWSABLE);
		// Resolves the activity declared for this link scheme and makes the intent explicit, so
		// buildActivity can start it.
		ActivityInfo target = app.getPackageManager().resolveActivity(link, 0).activityInfo;
		link.setClassName(target.packageName, target.name);

		// The deep link's token drives the same sign-in and the same direct install screen as the
		// referrer.
		JSONObject installData = new JSONObject(directInstallOpenedBy(startMainScreen(link)).getStringExtra("installdata"));
		assertEquals("Weather Now", installData.getString("name"));
		assertEquals("Tom Berg", installData.getString("username"));
		assertEquals("true", prefs.getString("logged", null));
	}
}
