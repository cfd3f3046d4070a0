/*
 * Robolectric tests of the app's package broadcast receiver. Each test fakes an installed package,
 * a my-apps row or a recent-download row. It then delivers ACTION_PACKAGE_ADDED, REPLACED or
 * REMOVED through the manifest's receiver, and checks the catalog server's tracking events, the
 * analytics log, both databases, the APK folder, the notification and the sent broadcasts.
 * broadcast treats a new object in the application's myApps field as the end of the receiver's
 * work. The database-error test waits on the reset's own effects instead. The default time zone is
 * restored after every test, so one test's clock setting can't leak into the next.
 */
package com.britetix.androidnative.receivers;

import static com.britetix.androidnative.AppTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;

import com.britetix.androidnative.AppTestRunner;
import com.britetix.androidnative.AppTestSupport;
import com.britetix.androidnative.AppsZoomApplication;
import com.britetix.androidnative.beanslocal.MyAppListDBBean;
import com.britetix.androidnative.dbadapters.MyAppsDBAdapter;
import com.britetix.androidnative.dbadapters.RecentInstallDBAdapter;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

import appcatalog.server.CatalogServer;

@RunWith(AppTestRunner.class)
public class PackageChangeReceiverTest {
	private static final String PKG = "com.example.notespad";
	private final AppsZoomApplication app = (AppsZoomApplication) RuntimeEnvironment.getApplication();
	private CatalogServer server;
	/**
	 * Read when the test instance is built, before any test body runs, so restoreTimeZone puts
	 * back the zone the run began with.
	 */
	private final TimeZone zone = TimeZone.getDefault();

	@Before
	public void setUp() {
		// reset clears earlier tests' records, so tracking events and stored rows are only this
		// test's.
		server = CatalogServer.start();
		server.reset();
	}

	@After
	public void restoreTimeZone() {
		TimeZone.setDefault(zone);
	}

	@Test
	public void addedThirteenHoursAfterADownloadHereIsTrackedRecordedAndItsApkFolderDeleted() throws Exception {
		install("Notes Pad", "2.1", 21);
		app.getPackageManager().setInstallerPackageName(PKG, app.getPackageName());
		// the device's clock reads 4 in the morning: the download was 13 hours ago, in yesterday's afternoon
		AppTestSupport.deviceClockReads(4);
		downloaded(new Date(System.currentTimeMillis() - 13 * 3600000L));
		// An empty APK under appszoomapks on external storage; the later assert expects the whole
		// folder gone, not only the file.
		File apk = new File(Environment.getExternalStorageDirectory(), "appszoomapks/" + PKG + ".apk");
		apk.getParentFile().mkdirs();
		apk.createNewFile();
		NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		// A notification under id 8900 that the install must cancel.
		nm.notify(8900, new Notification.Builder(app, "downloads").build());

		broadcast(Intent.ACTION_PACKAGE_ADDED);

		// The tracking event reads i:<app code>:<package>, here i:nt4k2:com.example.notespad, the
		// code coming from the recent-install row made by downloaded.
		waitFor("the install tracked", () -> server.trackingEvents().contains("i:nt4k2:" + PKG));
		assertTrue(kmEvent("INSTALL_DISCOVERERAPP_APP").contains("app_code=nt4k2"));
		assertTrue(kmEvent("INSTALL_DISCOVERERAPP_APK").contains("app_name=Notes Pad"));
		// The recent-install row is consumed by the tracked install.
		assertFalse(recent().exists(PKG));
		Cursor c = myApps().fetchAllApps();
		assertTrue(c.moveToFirst());
		// Columns 1, 3 and 4 of the my-apps row hold label, version name and version code, joined
		// here as Notes Pad|2.1|21.
		assertEquals("Notes Pad|2.1|21", c.getString(1) + "|" + c.getString(3) + "|" + c.getString(4));
		c.close();
		assertFalse(apk.getParentFile().exists());
		assertNull(shadowOf(nm).getNotification(8900));
		// The application's in-memory list, read by reflection, must now know the package.
		assertTrue(((MyAppListDBBean) ReflectionHelpers.getField(app, "myApps")).containsApp(PKG) != null);
		// An INSTALL_REFERRER broadcast aimed at the installed package must have gone out.
		assertTrue(shadowOf(app).getBroadcastIntents().stream().anyMatch(
				i -> "com.android.vending.INSTALL_REFERRER".equals(i.getAction()) && PKG.equals(i.getPackage())));
	}

	@Test
	public void replacedAfterAnOldDownloadIsNotTracked() {
		install("Notes Pad", "2.2", 22);
		// A download two days old counts as not from here: the row is still removed, but no km
		// event may be logged.
		downloaded(new Date(System.currentTimeMillis() - 2 * 86400000L));

		broadcast(Intent.ACTION_PACKAGE_REPLACED);

		assertFalse(recent().exists(PKG));
		// Counts every km event line under the analytics tag; any at all fails.
		assertEquals(0, ShadowLog.getLogsForTag("AZ - Analytics").stream().filter(l -> l.msg.startsWith("km event")).count());
	}

	@Test
	public void removedDeletesItsRow() {
		// The row to be deleted; the receiver takes the package name from the intent's package:
		// data.
		myApps().updateApp(PKG, "Notes Pad", "2.1", "21");

		broadcast(Intent.ACTION_PACKAGE_REMOVED);

		assertFalse(myApps().fetchAllApps().moveToFirst());
	}

	@Test
	public void aDatabaseErrorResetsBothDatabasesAndTheUpdateDate() {
		downloaded(new Date());
		app.getSharedPreferences("ANDROIDZOOMAPP_PREFS", 0).edit().putString("update_date", "2024-06-01").commit();
		app.getDatabasePath("myapps.db").mkdirs(); // a directory where the database should be: it can't open

		// send rather than broadcast, because this test waits on the reset's effects rather than
		// on myApps being reloaded.
		send(Intent.ACTION_PACKAGE_REMOVED);
		waitFor("the reset", () -> !app.getSharedPreferences("ANDROIDZOOMAPP_PREFS", 0).contains("update_date"));
		waitFor("the databases deleted", () -> !app.getDatabasePath("myapps.db").exists()
				&& !app.getDatabasePath("recentinstall.db").exists());
	}

	/**
	 * Registers the package with the shadow package manager; nonLocalizedLabel is the label the
	 * receiver stores, and versionCode the int version it records.
	 */
	private void install(String label, String versionName, int versionCode) {
		PackageInfo info = new PackageInfo();
		info.packageName = PKG;
		info.versionName = versionName;
		info.versionCode = versionCode;
		info.applicationInfo = new ApplicationInfo();
		info.applicationInfo.packageName = PKG;
		info.applicationInfo.nonLocalizedLabel = label;
		shadowOf(app.getPackageManager()).installPackage(info);
	}

	private void downloaded(Date when) {
		// Stored as local time of the default zone in yyyy-MM-dd HH:mm:ss, with nt4k2 as the app
		// code, so the device clock and time zone decide what text is written.
		recent().createApp(PKG, new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(when), "nt4k2");
	}

	/** Sends the package broadcast and waits for the receiver's task to end, where it loads the apps again. */
	private void broadcast(String action) {
		// Compared by identity below: the field must hold a new object, not merely changed
		// contents.
		Object before = ReflectionHelpers.getField(app, "myApps");
		send(action);
		waitFor("the installed apps loaded again", () -> ReflectionHelpers.getField(app, "myApps") != before);
	}

	/**
	 * Robolectric registers manifest receivers by their actions only, so no intent with data reaches them:
	 * the package manager resolves it against the manifest's filter, as the system does, and it goes there.
	 */
	private void send(String action) {
		// A package: data Uri carrying the package name, as the system's package broadcasts have.
		Intent intent = new Intent(action, Uri.parse("package:" + PKG));
		// get(0) throws if no manifest filter matches the action and package scheme, so a changed
		// filter fails here.
		ActivityInfo receiver = app.getPackageManager().queryBroadcastReceivers(intent, 0).get(0).activityInfo;
		app.sendBroadcast(intent.setClassName(receiver.packageName, receiver.name));
	}

	private String kmEvent(String event) {
		// The first analytics message that starts with km event and the event name, or empty text,
		// so a contains check fails plainly when the event was never logged.
		return ShadowLog.getLogsForTag("AZ - Analytics").stream().map(l -> l.msg)
				.filter(m -> m.startsWith("km event " + event)).findFirst().orElse("");
	}

	private RecentInstallDBAdapter recent() {
		return new RecentInstallDBAdapter(app).open();
	}

	private MyAppsDBAdapter myApps() {
		return new MyAppsDBAdapter(app).open();
	}
}
