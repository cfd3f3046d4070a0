/*
 * Tests Android Beam sharing on the main screen, with NFC hardware and the system feature both
 * switched on in the shadows. setUp fetches an app's JSON from the catalog server, and the test
 * passes it to the page bridge's setAppInfo. That call should register an NDEF push callback whose
 * message carries the JSON under the app's MIME type. The beamed message is then delivered back as
 * an NDEF_DISCOVERED intent resolved through the manifest. A later page that is not an app page
 * should disable the push. Each bridge call is followed by idling the main looper, so the work it
 * posts has run before the assertions.
 */
package com.britetix.androidnative;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.nfc.NdefMessage;
import android.nfc.NfcAdapter;
import android.os.Looper;
import android.webkit.WebView;

import com.britetix.androidnative.dao.DAOApps;
import com.britetix.androidnative.webapp.WebAppInterface;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNfcAdapter;

import appcatalog.server.CatalogServer;

@RunWith(AppTestRunner.class)
public class NfcTest {
	private static final String MIME = "application/com.britetix.androidnative";
	private final Context context = RuntimeEnvironment.getApplication();
	private String app;

	@Before
	public void setUp() {
		CatalogServer.start().reset();
		ShadowNfcAdapter.setNfcHardwareExists(true); // a device with NFC
		shadowOf(context.getPackageManager()).setSystemFeature(PackageManager.FEATURE_NFC, true);
		// toString() gives the JSON text that is later compared with the beamed payload byte for
		// byte.
		app = DAOApps.getAppByPackage("com.example.weathernow", context).toString();
	}

	@Test
	public void anAppPageBeamsTheAppAndTheLaunchByItOpensItsPage() {
		AppsZoomViewActivity sender = start(context.getPackageManager().getLaunchIntentForPackage(context.getPackageName()));
		bridge(sender).setAppInfo(app);
		idle();

		// Calling the registered callback directly builds the message the device would beam; a
		// null event is enough here.
		NdefMessage beamed = shadowOf(NfcAdapter.getDefaultAdapter(sender)).getNdefPushMessageCallback().createNdefMessage(null);
		assertEquals(MIME, beamed.getRecords()[0].toMimeType());
		assertEquals(app, new String(beamed.getRecords()[0].getPayload()));

		Intent discovered = new Intent(NfcAdapter.ACTION_NDEF_DISCOVERED).setType(MIME)
				.putExtra(NfcAdapter.EXTRA_NDEF_MESSAGES, new NdefMessage[] {beamed});
		// Resolving through the package manager shows that the manifest holds an NDEF_DISCOVERED
		// filter for this MIME type, instead of the test naming the activity itself.
		ActivityInfo target = context.getPackageManager().resolveActivity(discovered, 0).activityInfo;
		AppsZoomViewActivity receiver = start(discovered.setClassName(target.packageName, target.name));
		String page = shadowOf((WebView) receiver.findViewById(R.id.webview)).getLastLoadedUrl();
		// The received payload makes the new activity load the catalog page of the beamed app.
		assertTrue(page, page.startsWith("https://m.appcatalog.example/app/wx7m1?"));
	}

	@Test
	public void aPageThatIsNotAnAppPageTurnsItOff() {
		AppsZoomViewActivity activity = start(context.getPackageManager().getLaunchIntentForPackage(context.getPackageName()));
		bridge(activity).setAppInfo(app);
		idle();
		// setupView with a non-app page type ends the beam; the shadow records the activity the
		// adapter was disabled for.
		bridge(activity).setupView("home", "Home", 0, "");
		idle();
		assertSame(activity, shadowOf(NfcAdapter.getDefaultAdapter(activity)).getDisabledActivity());
	}

	private AppsZoomViewActivity start(Intent intent) {
		AppsZoomViewActivity activity = Robolectric.buildActivity(AppsZoomViewActivity.class, intent).setup().get();
		// Idling after setup lets posted start-up work run before the caller uses the activity.
		idle();
		return activity;
	}

	/** The object the page's JavaScript calls as AZAndroid. */
	private WebAppInterface bridge(AppsZoomViewActivity activity) {
		return (WebAppInterface) shadowOf((WebView) activity.findViewById(R.id.webview)).getJavascriptInterface("AZAndroid");
	}

	private static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}
}
