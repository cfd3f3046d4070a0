/*
 * Drives the main activity's JavaScript bridge through the shared `page` helper and checks what
 * changes on the native side. Covered are the toolbar title with markup rendered out, menu items
 * shown by mode words, and the category spinner that calls back into the page. Also covered are
 * the back arrow that steps the web view history, app-info script injection, launching installed
 * apps, toasts, and drawer row checks. Every test starts against a freshly reset catalog server.
 */
package com.britetix.androidnative;

import static com.britetix.androidnative.MainScreenLaunchTest.az;
import static com.britetix.androidnative.MainScreenLaunchTest.installNotes;
import static com.britetix.androidnative.MainScreenLaunchTest.launch;
import static com.britetix.androidnative.MainScreenLaunchTest.launcherIntent;
import static com.britetix.androidnative.MainScreenLaunchTest.loaded;
import static com.britetix.androidnative.MainScreenLaunchTest.page;
import static com.britetix.androidnative.MainScreenLaunchTest.webView;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.os.Looper;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.Spinner;

import com.britetix.androidnative.gui.customviews.DrawerArrowDrawable;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

import java.time.Duration;

import appcatalog.server.CatalogServer;

@RunWith(AppTestRunner.class)
public class WebAppInterfaceTest {

	@Before
	public void startServer() {
		// Resetting before each test keeps server state from one test out of the next, whatever
		// order they run in.
		CatalogServer.start().reset();
	}

	/**
	 * Searches only the toolbar's direct children and returns the first view of the requested
	 * type, or null when there is none.
	 */
	private static <T extends View> T child(Toolbar toolbar, Class<T> type) {
		for (int i = 0; i < toolbar.getChildCount(); i++)
			if (type.isInstance(toolbar.getChildAt(i)))
				return type.cast(toolbar.getChildAt(i));
		return null;
	}

	@Test
	public void setupViewListPositionAndBackMode() throws Exception {
		AppsZoomViewActivity activity = launch(launcherIntent());
		Toolbar toolbar = (Toolbar) activity.findViewById(R.id.my_awesome_toolbar);
		// The title arrives as HTML, so "Best <b>apps</b>" must show as "Best apps". The
		// "showsearch" mode word makes the search item visible while edit stays hidden.
		page(activity, js -> js.setupView("home showsearch", "Best <b>apps</b>", 3, null));
		assertEquals("Best apps", toolbar.getTitle().toString());
		assertTrue(toolbar.getMenu().findItem(R.id.action_search).isVisible());
		assertFalse(toolbar.getMenu().findItem(R.id.action_edit).isVisible());

		// Mode "catlist" with a JSON array builds a category spinner. Selecting row 1 (catid 7,
		// "Top Games") must load categoryClick(7, 'top-games'), with the name lower-cased and its
		// space turned into a hyphen.
		page(activity, js -> js.setupView("catlist", "Games", 4, "[{\"name\":\"All games\",\"catid\":0},{\"name\":\"Top Games\",\"catid\":7}]"));
		Spinner categories = child(toolbar, Spinner.class);
		categories.setSelection(1);
		// The selection callback runs through the main looper, so it is idled before the loaded
		// URL is read.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		assertEquals("javascript: categoryClick(7, 'top-games');", loaded(activity));
		// A position set from the page must move the native spinner back to row 0.
		page(activity, js -> js.setListPosition(0));
		assertEquals(0, categories.getSelectedItemPosition());

		// Two history entries are pushed so that a back step exists for the navigation button to
		// take.
		ShadowWebView web = shadowOf(webView(activity));
		web.pushEntryToHistory(az("/"));
		web.pushEntryToHistory(az("/app/nt4k2"));
		page(activity, js -> js.setupView("discovery_app back", "Notes Pad", -1, null));
		// A second of idling lets the drawer arrow animation finish; progress 1 means the icon is
		// fully the back arrow.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		assertEquals(1f, ((DrawerArrowDrawable) toolbar.getNavigationIcon()).getProgress(), 0f);
		// In back mode a tap on the navigation button must call goBack on the web view exactly
		// once.
		child(toolbar, ImageButton.class).performClick();
		assertEquals(1, web.getGoBackInvocations());
	}

	@Test
	public void setAppInfoAndOpenApp() throws Exception {
		ComponentName notes = installNotes();
		AppsZoomViewActivity activity = launch(launcherIntent());
		page(activity, js -> js.setAppInfo("{\"code\":\"nt4k2\",\"pkg\":\"com.example.notespad\",\"name\":\"Notes Pad\"}"));
		// The injected script rewires the big download button's onclick to call openApp with the
		// app's package.
		assertTrue(loaded(activity).contains("$('.download-big').attr(\"onclick\", \"AZAndroid.openApp('com.example.notespad');\");"));
		page(activity, js -> js.openApp("com.example.notespad"));
		assertEquals(notes, shadowOf(activity).getNextStartedActivity().getComponent());
		// Opening this app's own package must show a toast instead of starting anything.
		page(activity, js -> js.openApp(activity.getPackageName()));
		assertEquals("You are already using it.", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void showToastAndSetTitle() throws Exception {
		AppsZoomViewActivity activity = launch(launcherIntent());
		Toolbar toolbar = (Toolbar) activity.findViewById(R.id.my_awesome_toolbar);
		ListView rows = (ListView) activity.findViewById(R.id.menuList);
		page(activity, js -> js.showToast("List saved"));
		assertEquals("List saved", ShadowToast.getTextOfLatestToast());

		page(activity, js -> js.setTitle("Top <b>downloads</b>", 2));
		assertEquals("Top downloads", toolbar.getTitle().toString());
		// Page position 2 checks drawer row 3, so drawer rows sit one ahead of page positions. A
		// position of -1 clears the check, giving INVALID_POSITION.
		assertEquals(3, rows.getCheckedItemPosition());
		page(activity, js -> js.setTitle("Search", -1));
		assertEquals("Search", toolbar.getTitle().toString());
		assertEquals(ListView.INVALID_POSITION, rows.getCheckedItemPosition());
	}
}
