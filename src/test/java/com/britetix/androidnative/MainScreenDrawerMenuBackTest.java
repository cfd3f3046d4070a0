/*
 * Tests the main screen's drawer menu, toolbar actions, link handling and back key, using launch
 * and page helpers from MainScreenLaunchTest. Pages report their state through setupView, which
 * decides which toolbar items appear. The tests then select items, follow links through the web
 * view client and read what the web view loaded. Drawer animations advance only while frames
 * drives computeScroll and the looper clock.
 */
package com.britetix.androidnative;

import static com.britetix.androidnative.AppTestSupport.waitFor;
import static com.britetix.androidnative.MainScreenLaunchTest.HOME;
import static com.britetix.androidnative.MainScreenLaunchTest.az;
import static com.britetix.androidnative.MainScreenLaunchTest.launch;
import static com.britetix.androidnative.MainScreenLaunchTest.launcherIntent;
import static com.britetix.androidnative.MainScreenLaunchTest.loaded;
import static com.britetix.androidnative.MainScreenLaunchTest.page;
import static com.britetix.androidnative.MainScreenLaunchTest.signIn;
import static com.britetix.androidnative.MainScreenLaunchTest.webView;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.widget.Toolbar;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.webkit.WebView;
import android.widget.ListView;

import com.britetix.androidnative.beans.UserInfo;
import com.britetix.androidnative.extras.Utilities;
import com.britetix.androidnative.gui.ProfileEditActivity;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;

import appcatalog.server.CatalogServer;

@RunWith(AppTestRunner.class)
public class MainScreenDrawerMenuBackTest {
	private CatalogServer server;

	@Before
	public void startServer() {
		server = CatalogServer.start();
		server.reset();
	}

	/** A second of frames; each frame's draw moves the drawer's slide on (computeScroll). */
	private static void frames(AppsZoomViewActivity activity) {
		// Sixty frames of 16 ms each come to 960 ms on the looper clock.
		for (int frame = 0; frame < 60; frame++) {
			activity.findViewById(R.id.drawer_layout).computeScroll();
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
		}
	}

	@Test
	public void drawerRowsLogoShareAboutUs() throws Exception {
		AppsZoomViewActivity activity = launch(launcherIntent());
		SharedPreferences prefs = activity.getSharedPreferences("ANDROIDZOOMAPP_PREFS", 0);
		// Menu row 1 holds the remote menu's second row only after the remote menu has replaced
		// the built-in one.
		waitFor("the remote menu and the session", () -> "Today's picks".equals(activity.getNavigationDrawerFragment().getNavRow(1).name)
				&& prefs.contains("azsession"));
		// a menu answer without rows keeps the rows there are
		ReflectionHelpers.callInstanceMethod(activity.getNavigationDrawerFragment(), "setupNavigation",
				ReflectionHelpers.ClassParameter.from(JSONObject.class, new JSONObject()));
		((ListView) activity.findViewById(R.id.menuList)).performItemClick(null, 2, 2);
		// Clicking list position 2 opened today's picks, the row read above at menu index 1, which
		// shows that the empty menu answer left the rows in place.
		assertEquals(az("/android/todays-picks"), loaded(activity));
		// The page request carries the stored session id in an azsession header.
		assertEquals(prefs.getString("azsession", null), shadowOf(webView(activity)).getLastAdditionalHttpHeaders().get("azsession"));

		activity.findViewById(R.id.az_logo_not_logged).performClick();
		assertEquals(az("/"), loaded(activity));
		activity.findViewById(R.id.navshare).performClick();
		// Share starts a chooser, and the shared text rides in the wrapped intent under
		// EXTRA_INTENT.
		assertEquals("https://www.apps-portal.example/android_applications/tools/apps-discoverer_download.html", ((Intent)
				shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT)).getStringExtra(Intent.EXTRA_TEXT));

		activity.findViewById(R.id.navaboutus).performClick();
		assertEquals(az("/about-us"), loaded(activity));
		page(activity, js -> js.setupView("about_us", "About us", -1, null));
		// Reporting the about_us page marks the about-us drawer item as selected.
		assertTrue(activity.findViewById(R.id.navaboutus).isSelected());
	}

	@Test
	public void globalMenuWhileTheDrawerIsOpenAndTheBackKeyOrder() throws Exception {
		AppsZoomViewActivity activity = launch(launcherIntent());
		ShadowWebView web = shadowOf(webView(activity));
		// Two history entries give the web view a page to go back to.
		web.pushEntryToHistory(az("/"));
		web.pushEntryToHistory(az("/magazine"));
		// The showsearch flag in the page's view state adds the search item.
		page(activity, js -> js.setupView("magazine showsearch", "Magazine", -1, null));
		select(activity, R.id.action_search);
		// Puts up the confirmation view, which the second back press is expected to close.
		activity.getAppUser().showEmailError();
		DrawerLayout drawer = (DrawerLayout) activity.findViewById(R.id.drawer_layout);
		drawer.openDrawer(activity.findViewById(R.id.navigation_drawer));
		// Lets the drawer finish opening.
		frames(activity);
		// While the drawer is open, the page's items are hidden and the toolbar shows the app
		// name.
		assertNull(item(activity, R.id.action_search));
		assertEquals(activity.getString(R.string.app_name), ((Toolbar) activity.findViewById(R.id.my_awesome_toolbar)).getTitle());

		// Back presses close, in order: the drawer, the confirmation view, the search, one page of
		// web history, and finally the screen.
		back(activity);
		assertFalse(drawer.isDrawerOpen(activity.findViewById(R.id.navigation_drawer)));
		assertTrue(activity.getConfirmationHelper().isConfirmationViewShowing());
		back(activity);
		assertFalse(activity.getConfirmationHelper().isConfirmationViewShowing());
		assertTrue(activity.getActions().isSearchVisible());
		back(activity);
		assertFalse(activity.getActions().isSearchVisible());
		// The web view has not gone back yet, because the earlier presses were taken by the drawer
		// and overlays.
		assertEquals(0, web.getGoBackInvocations());
		back(activity);
		assertEquals(1, web.getGoBackInvocations());
		// Going back one history entry keeps the screen open; the next press finishes it.
		assertFalse(activity.isFinishing());
		back(activity);
		assertTrue(activity.isFinishing());
	}

	private static void back(AppsZoomViewActivity activity) {
		// A full key press is sent, down then up, and frames then lets the drawer animation
		// settle.
		activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		frames(activity);
	}

	private static MenuItem item(AppsZoomViewActivity activity, int id) {
		return ((Toolbar) activity.findViewById(R.id.my_awesome_toolbar)).getMenu().findItem(id);
	}

	private static int icon(AppsZoomViewActivity activity) {
		// Reads which drawable resource the search icon was created from.
		return shadowOf(item(activity, R.id.action_search).getIcon()).getCreatedFromResId();
	}

	private static void select(AppsZoomViewActivity activity, int id) {
		activity.onOptionsItemSelected(item(activity, id));
		// Runs whatever the selection posted to the main looper.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** The user follows a link in the page. */
	private static void follow(AppsZoomViewActivity activity, String path) {
		// A true result from the client means the app took over the link.
		shadowOf(webView(activity)).getWebViewClient().shouldOverrideUrlLoading(webView(activity), HOME + path);
	}

	@Test
	public void searchOrderAndShareItems() throws Exception {
		AppsZoomViewActivity activity = launch(launcherIntent());
		page(activity, js -> js.setupView("home showsearch", "Home", 0, null));
		select(activity, R.id.action_search);
		assertTrue(activity.getActions().isSearchVisible());
		// While search is open, its item shows the cancel icon.
		assertEquals(R.drawable.ic_action_cancel, icon(activity));
		select(activity, R.id.action_search);
		// Selecting the item again closes search by running searchToggle in the page.
		assertEquals("javascript: searchToggle();", loaded(activity));
		assertEquals(R.drawable.ic_action_search, icon(activity));

		follow(activity, "/android/best-apps?page=2&order=popularity");
		page(activity, js -> js.setupView("apps showorders", "Best apps", 3, null));
		// The item for the current order is disabled.
		assertFalse(item(activity, R.id.action_orderpopularity).isEnabled());
		select(activity, R.id.action_orderdate);
		// The new order replaces order and drops page, and the app's azandroid and mobsite
		// parameters are appended.
		assertEquals(HOME + "/android/best-apps?order=publication_date&azandroid=1&mobsite=1", loaded(activity));
		page(activity, js -> js.setupView("apps showorders", "Best apps", 3, null));
		assertFalse(item(activity, R.id.action_orderdate).isEnabled());
		assertTrue(item(activity, R.id.action_orderpopularity).isEnabled());

		// Each row holds the path followed, the view name reported, and the subject expected when
		// sharing.
		String[][] pages = {{"/android-app/notes-pad-nt4k2.html", "discovery_app", activity.getString(R.string.app)},
				{"/magazine/post-12", "post_12", activity.getString(R.string.article)}};
		for (String[] shared : pages) {
			follow(activity, shared[0]);
			page(activity, js -> js.setupView(shared[1], "Page", -1, null));
			select(activity, R.id.action_share);
			Intent send = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
			// The shared text is the full address of the followed page.
			assertEquals(HOME + shared[0], send.getStringExtra(Intent.EXTRA_TEXT));
			assertEquals(shared[2], send.getStringExtra(Intent.EXTRA_SUBJECT));
		}
	}

	@Test
	public void pageLinksOffTheCatalogOpenOutsideAndCatalogLinksKeepTheirParts() throws Exception {
		signIn(server);
		AppsZoomViewActivity activity = launch(launcherIntent());
		WebView web = webView(activity);
		// A look-alike host and a tel: link both go to an outside activity, with the address
		// unchanged.
		for (String outside : new String[] {"https://appcatalog.example.elsewhere.example/offer", "tel:5550100"}) {
			assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, outside));
			assertEquals(outside, shadowOf(activity).getNextStartedActivity().getDataString());
		}
		// The web view stays on the page loaded at start.
		assertEquals(az(""), loaded(activity));

		assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "https://m.appcatalog.example:8443/search?kw=a%26b%20c#top"));
		// The app parameters go after the encoded query and before the fragment, and the escaped
		// characters stay as they were.
		assertEquals("https://m.appcatalog.example:8443/search?kw=a%26b%20c&azandroid=1&mobsite=1#top", loaded(activity));
		// The signature covers the path and query with the added parameters, without host, port or
		// fragment.
		assertEquals(Utilities.md5(activity, "/search?kw=a%26b%20c&azandroid=1&mobsite=1"), shadowOf(web).getLastAdditionalHttpHeaders().get("azsignature"));
	}

	@Test
	public void signingInOnATimelineWithNoHistoryReloadsIt() throws Exception {
		AppsZoomViewActivity activity = launch(launcherIntent());
		follow(activity, "/timeline");
		page(activity, js -> js.setupView("timeline", "Timeline", -1, null));
		// With no history to go back to, sign-in has to reload the page.
		shadowOf(webView(activity)).setCanGoBack(false);
		signIn(server);
		// After sign-in, the refresh check reloads the timeline with an aztoken header.
		activity.getWebViewController().checkRefresh();
		assertEquals(az("/timeline"), loaded(activity));
		assertNotNull(shadowOf(webView(activity)).getLastAdditionalHttpHeaders().get("aztoken"));
	}

	@Test
	public void editOnTheProfileOpensProfileEdit() throws Exception {
		signIn(server);
		AppsZoomViewActivity activity = launch(launcherIntent());
		// Waits until the app knows the signed-in user.
		waitFor("the user", () -> activity.getAppUser().isUserLogged());
		page(activity, js -> js.setupView("user_profile showedit", "Ann Lee", -1, null));
		select(activity, R.id.action_edit);
		ShadowActivity.IntentForResult edit = shadowOf(activity).getNextStartedActivityForResult();
		assertEquals(ProfileEditActivity.class.getName(), edit.intent.getComponent().getClassName());
		// Started for result with request code 1458, carrying the signed-in user's info.
		assertEquals(1458, edit.requestCode);
		assertEquals("Ann Lee", ((UserInfo) edit.intent.getSerializableExtra("user_info")).name);
	}
}
