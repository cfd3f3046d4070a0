/*
 * Runs the whole start of the app once and reports what results. The catalog server is started and
 * the launcher intent brings up the main screen. The test then waits for a session id in
 * preferences, for the drawer's first row to change from the built-in label, and for a page to
 * load. After that it prints the toolbar title, every drawer row and the loaded URL, and saves two
 * PNGs, one with the drawer closed and one with it open. It asserts nothing beyond these waits.
 */
package com.britetix.androidnative;

import static com.britetix.androidnative.AppTestSupport.drawerRowNames;
import static com.britetix.androidnative.AppTestSupport.waitFor;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.webkit.WebView;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

import appcatalog.server.CatalogServer;

/**
 * The app's start (mvn -Pstart test): the catalog stand-in comes up, the launcher starts the main
 * screen, the start-up work runs, and what the screen holds is printed and saved as PNGs under target/.
 */
@RunWith(AppTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

	@Test
	public void start() throws Exception {
		CatalogServer.start();
		Context context = RuntimeEnvironment.getApplication();
		Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
		AppsZoomViewActivity activity = Robolectric.buildActivity(AppsZoomViewActivity.class, launch).setup().get();
		ListView rows = (ListView) activity.findViewById(R.id.menuList);
		waitFor("the session id", () -> context.getSharedPreferences("ANDROIDZOOMAPP_PREFS", 0).contains("azsession"));
		String builtInFirstRow = activity.getString(R.string.apps_android);
		// A first row that differs from the built-in one shows that the server's menu has replaced
		// the bundled menu.
		waitFor("the remote menu", () -> !builtInFirstRow.equals(drawerRowNames(rows).get(0)));
		WebView webView = (WebView) activity.findViewById(R.id.webview);
		waitFor("the page", () -> shadowOf(webView).getLastLoadedUrl() != null);

		Toolbar toolbar = (Toolbar) activity.findViewById(R.id.my_awesome_toolbar);
		System.out.println("Title: " + toolbar.getTitle());
		for (String name : drawerRowNames(rows))
			System.out.println("Drawer row: " + name);
		System.out.println("Web view: " + shadowOf(webView).getLastLoadedUrl());
		screenshot(activity, "start-screen.png");
		DrawerLayout drawer = (DrawerLayout) activity.findViewById(R.id.drawer_layout);
		drawer.openDrawer(activity.findViewById(R.id.navigation_drawer));
		// Idling one second of looper time lets the drawer finish opening before the second
		// picture is taken.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		screenshot(activity, "start-drawer.png");
	}

	private static void screenshot(AppsZoomViewActivity activity, String name) throws Exception {
		View root = activity.getWindow().getDecorView().getRootView();
		// The bitmap takes the decor view's laid-out size, and native graphics mode makes draw()
		// render real pixels into it.
		Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		// The file is written under the relative target directory, which must already exist.
		File file = new File("target", name);
		try (FileOutputStream out = new FileOutputStream(file)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("Screenshot: " + file.getAbsolutePath());
	}
}
