/*
 * Exercises push messages from delivery to what the user sees. An ordered broadcast reaches the
 * manifest's receiver, which starts GCMIntentService, and handle() runs that service's
 * onHandleIntent on the test thread. Notifications are read back from the shadow
 * NotificationManager and their content intents are replayed. They go either into the main screen,
 * to find the page it loads, or into GPlayLaunchService, to follow the installer and outside-link
 * paths. setUp resets the catalog server and records every MediaPlayer created, so the installer
 * sound can be checked. The default time zone captured at construction is put back after each
 * test, so a change made in one does not leak into the next.
 */
package com.britetix.androidnative;

import static com.britetix.androidnative.AppTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.os.PowerManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.britetix.androidnative.dbadapters.RecentInstallDBAdapter;
import com.britetix.androidnative.services.GPlayLaunchService;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPowerManager;

import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.TimeZone;

import appcatalog.server.CatalogServer;

@RunWith(AppTestRunner.class)
public class PushMessageTest {
	/**
	 * An installer push naming the app code, its package and the catalog download page that
	 * GPlayLaunchService loads first.
	 */
	static final String INSTALLER = "{\"type\":\"installer\",\"code\":\"nt4k2\",\"pkg\":\"com.example.notespad\","
			+ "\"dwnurl\":\"https://m.appcatalog.example/download/nt4k2\"}";
	private CatalogServer server;
	private Application app;
	private final List<ShadowMediaPlayer> players = new ArrayList<ShadowMediaPlayer>();
	private final TimeZone zone = TimeZone.getDefault();

	@Before
	public void setUp() {
		server = CatalogServer.start();
		server.reset();
		app = RuntimeEnvironment.getApplication();
		// Every data source reports empty media info, so any MediaPlayer the app prepares can go
		// on to start without a real file.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo());
		// Shadows are collected in creation order, so players.get(0) is the first player the app
		// made.
		ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
	}

	@After
	public void restoreTimeZone() {
		TimeZone.setDefault(zone);
	}

	/** Delivers a push as GCM does: an ordered broadcast to the manifest's receiver. Returns the service intent it started. */
	private Intent push(String message) {
		Intent gcm = new Intent("com.google.android.c2dm.intent.RECEIVE").addCategory(app.getPackageName()).putExtra("message", message);
		// A one-slot array lets the anonymous receiver hand the final result code back out.
		int[] result = {0};
		// The final receiver runs last in the ordered broadcast and sees the result code the app's
		// receiver left; RESULT_OK shows that the push was accepted.
		app.sendOrderedBroadcast(gcm, null, new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				result[0] = getResultCode();
			}
		}, null, 0, null, null);
		// Idling delivers the broadcast to every receiver before the result is checked.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(Activity.RESULT_OK, result[0]);
		return shadowOf(app).getNextStartedService();
	}

	private void handle(Intent started) {
		// onHandleIntent is called directly and synchronously on the test thread, not on the
		// service's own worker.
		Robolectric.buildService(GCMIntentService.class, started).create().get().onHandleIntent(started);
	}

	private List<Notification> notifications() {
		return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
	}

	private Notification shown() {
		// The notification may be posted from another thread, so this polls for it, then returns
		// the first one.
		waitFor("the notification", () -> !notifications().isEmpty());
		return notifications().get(0);
	}

	private static Intent opens(Notification notification) {
		// The saved intent is the one the PendingIntent would send when the notification is
		// tapped.
		return shadowOf(notification.contentIntent).getSavedIntent();
	}

	/** The page the main screen loads when started with this intent. */
	private static String mainScreenPage(Intent intent) {
		// Fails early if the notification does not target the main screen.
		assertEquals(AppsZoomViewActivity.class.getName(), intent.getComponent().getClassName());
		AppsZoomViewActivity activity = Robolectric.buildActivity(AppsZoomViewActivity.class, intent).setup().get();
		WebView web = (WebView) activity.findViewById(R.id.webview);
		waitFor("the page", () -> shadowOf(web).getLastLoadedUrl() != null);
		return shadowOf(web).getLastLoadedUrl();
	}

	private static String template(Notification notification) {
		return notification.extras.getString(Notification.EXTRA_TEMPLATE);
	}

	private static int largeIconWidth(Notification notification) {
		return notification.getLargeIcon().getBitmap().getWidth();
	}

	@Test
	public void receiverHandsThePushToTheServiceUnderAWakeLock() {
		// Any message will do here; only the wake lock is followed.
		Intent started = push("{\"type\":\"other\"}");
		assertEquals(GCMIntentService.class.getName(), started.getComponent().getClassName());
		// The receiver takes the wake lock before starting the service, and handling releases it,
		// so the lock is held only between these two calls.
		PowerManager.WakeLock lock = ShadowPowerManager.getLatestWakeLock();
		assertTrue(lock.isHeld());
		handle(started);
		assertFalse(lock.isHeld());
	}

	@Test
	public void viewAppShowsTheAppAndItsReviewAndOpensItsPage() {
		handle(push("{\"type\":\"viewapp\",\"code\":\"nt4k2\"}"));
		Notification notification = shown();
		assertEquals("Notes Pad", notification.extras.getString(Notification.EXTRA_TITLE));
		assertEquals("\"Notes Pad: quick notes that stay put\"", notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
		// A push with no icon size gives a large icon 48 pixels wide; the next test gets 32 from
		// the :w32h32 suffix on its icon URL.
		assertEquals(48, largeIconWidth(notification));
		assertEquals(Uri.parse("android.resource://com.britetix.androidnative/" + R.raw.dong), notification.sound);
		assertTrue(mainScreenPage(opens(notification)).startsWith("https://m.appcatalog.example/app/nt4k2?"));
	}

	@Test
	public void catalogMessageWithPicturesIsExpandedAndOpensInTheApp() {
		handle(push("{\"type\":\"viewmessage\",\"url\":\"https://m.appcatalog.example/magazine\",\"section\":\"news\","
				+ "\"content_title\":\"New issue\",\"big_picture\":\"https://www.appcatalog.example/images/promo.png\","
				+ "\"large_icon\":\"https://www.appcatalog.example/images/icon.png:w32h32\"}"));
		Notification notification = shown();
		assertEquals("New issue", notification.extras.getString(Notification.EXTRA_TITLE));
		// A big_picture field selects BigPictureStyle, while big_text in a later test selects
		// BigTextStyle.
		assertEquals(Notification.BigPictureStyle.class.getName(), template(notification));
		assertEquals(32, largeIconWidth(notification));
		assertTrue(mainScreenPage(opens(notification)).startsWith("https://m.appcatalog.example/magazine?"));
	}

	@Test
	public void theNotificationOnScreenOpensTheLatestPush() {
		handle(push("{\"type\":\"viewmessage\",\"url\":\"https://m.appcatalog.example/magazine\",\"section\":\"news\",\"content_title\":\"New issue\"}"));
		shown();
		handle(push("{\"type\":\"viewmessage\",\"url\":\"https://m.appcatalog.example/post/autumn-picks\",\"section\":\"news\",\"content_title\":\"Autumn picks\"}"));
		// The second push replaces the first instead of adding one, so exactly one notification
		// remains, and it opens the second link.
		waitFor("the second push shown", () -> "Autumn picks".equals(shown().extras.getString(Notification.EXTRA_TITLE)));
		assertEquals(1, notifications().size());
		assertTrue(mainScreenPage(opens(shown())).startsWith("https://m.appcatalog.example/post/autumn-picks?"));
	}

	@Test
	public void outsideMessageWithBigTextOpensTheLinkOutside() {
		handle(push("{\"type\":\"viewmessage\",\"url\":\"https://news.example.org/a\",\"section\":\"news\",\"big_text\":\"All the news\"}"));
		Notification notification = shown();
		assertEquals(Notification.BigTextStyle.class.getName(), template(notification));
		assertEquals("All the news", notification.extras.getCharSequence(Notification.EXTRA_BIG_TEXT).toString());
		// Started with the saved intent, the opener fires an ACTION_VIEW for the outside link and
		// finishes itself.
		GPlayLaunchService opener = Robolectric.buildActivity(GPlayLaunchService.class, opens(notification)).setup().get();
		Intent view = shadowOf(app).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		assertEquals("https://news.example.org/a", view.getDataString());
		assertTrue(opener.isFinishing());
	}

	@Test
	public void messageLinksOffTheCatalogHostOrWithNoHostGoToTheLinkOpener() {
		// The first host merely starts with the catalog's name, and the second link has no host at
		// all. Neither counts as the catalog, so both go to the link opener with the URL passed on
		// unchanged.
		for (String url : new String[] {"https://appcatalog.example.news.example.org/a", "/magazine"}) {
			handle(push("{\"type\":\"viewmessage\",\"url\":\"" + url + "\",\"section\":\"news\",\"content_title\":\"News\"}"));
			Intent open = opens(shown());
			assertEquals(GPlayLaunchService.class.getName(), open.getComponent().getClassName());
			assertEquals(url, open.getStringExtra("url"));
			((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).cancelAll();
		}
	}

	@Test
	public void otherMessagesOpenTheMainScreenUnlessNotificationsAreOff() {
		handle(push("{\"type\":\"hello\",\"content_title\":\"Hi\"}"));
		Intent open = opens(shown());
		assertEquals(AppsZoomViewActivity.class.getName(), open.getComponent().getClassName());
		// With no url and no app extra, the main screen takes its default start.
		assertNull(open.getStringExtra("url"));
		assertNull(open.getSerializableExtra("widget_package"));

		((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).cancelAll();
		// Once enable_notifications is false, the same kind of push posts nothing.
		app.getSharedPreferences("ANDROIDZOOMAPP_PREFS", 0).edit().putBoolean("enable_notifications", false).commit();
		handle(push("{\"type\":\"hello\"}"));
		assertTrue(notifications().isEmpty());
	}

	/** After a Play link: Play was opened for the app, which is in the recent installs (at this time) and tracked as a download. */
	static void assertSentToPlay(CatalogServer server, String expectedPlayUrl) throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		// Idling first lets pending main-thread work start Play before the started-activity queue
		// is read.
		shadowOf(Looper.getMainLooper()).idle();
		Intent play = shadowOf(app).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, play.getAction());
		assertEquals(expectedPlayUrl, play.getDataString());
		// Exactly one activity was started for the link.
		assertNull(shadowOf(app).getNextStartedActivity());
		RecentInstallDBAdapter recent = new RecentInstallDBAdapter(app).open();
		assertEquals("nt4k2", recent.getAppCode("com.example.notespad"));
		// The stored download time is parsed with the same pattern it was written in, and it must
		// lie within a minute of now.
		long recorded = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse(recent.getDownloadTime("com.example.notespad")).getTime();
		assertTrue(Math.abs(System.currentTimeMillis() - recorded) < 60000);
		recent.close();
		// Tracking reaches the server asynchronously, so the event string d:code:package is polled
		// for.
		waitFor("the download tracking", () -> server.trackingEvents().contains("d:nt4k2:com.example.notespad"));
	}

	@Test
	public void installerMessagePlaysTheSoundAndSendsTheFirstPlayLinkToPlay() throws Exception {
		AppTestSupport.deviceClockReads(16);
		handle(push(INSTALLER));
		// The installer push plays its sound on the first player created.
		assertEquals(ShadowMediaPlayer.State.STARTED, players.get(0).getState());
		ActivityController<GPlayLaunchService> launcher =
				Robolectric.buildActivity(GPlayLaunchService.class, shadowOf(app).getNextStartedActivity()).setup();
		WebView web = (WebView) launcher.get().findViewById(R.id.dwnwebview);
		assertEquals("https://m.appcatalog.example/download/nt4k2", shadowOf(web).getLastLoadedUrl());
		WebViewClient client = shadowOf(web).getWebViewClient();
		// Play web links and market: links are intercepted whatever package they name, while a
		// catalog URL stays in the web view. Only the first intercepted link opens Play, so
		// exactly one market link for the installer's package is started.
		assertTrue(client.shouldOverrideUrlLoading(web, "https://play.google.com/store/apps/details?id=com.example.notespad"));
		assertTrue(client.shouldOverrideUrlLoading(web, "market://details?id=com.example.other"));
		assertFalse(client.shouldOverrideUrlLoading(web, "https://m.appcatalog.example/other"));
		assertSentToPlay(server, "market://details?id=com.example.notespad");

		// Coming back after being stopped, the launcher finishes instead of staying on screen.
		launcher.pause().stop().restart();
		assertTrue(launcher.get().isFinishing());
	}

	@Test
	public void installerOpensPlayItselfWhenNoPlayLinkComesIn10Seconds() throws Exception {
		handle(push(INSTALLER));
		Robolectric.buildActivity(GPlayLaunchService.class, shadowOf(app).getNextStartedActivity()).setup();
		// Advancing the main looper clock by 11 seconds passes the 10-second wait, so the launcher
		// opens Play on its own without any link from the page.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(11));
		assertSentToPlay(server, "market://details?id=com.example.notespad");
	}
}
