/*
 * Robolectric tests of the home-screen widget. setUp creates one widget for MyWidgetProvider and
 * sends the system's update broadcast for it. refresh then starts the UpdateWidgetService the
 * provider asked for and runs its first task. AsyncTask work is captured in a queue rather than
 * run, so each test decides when a page fill or logo load happens. The widget's views are read
 * back through the shadow AppWidgetManager for the created id.
 */
package com.britetix.androidnative.widget;

import static com.britetix.androidnative.AppTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.TextView;

import com.britetix.androidnative.AppTestRunner;
import com.britetix.androidnative.AppsZoomViewActivity;
import com.britetix.androidnative.R;
import com.britetix.androidnative.beans.AppsListBean;
import com.britetix.androidnative.providers.MyWidgetProvider;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.IOException;
import java.net.ContentHandler;
import java.net.URLConnection;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

import appcatalog.server.CatalogServer;

@RunWith(AppTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class UpdateWidgetServiceTest {
	static {
		// As on Android, URL.getContent() of an image is its stream (the JDK would give an AWT image source).
		try {
			URLConnection.setContentHandlerFactory(type -> !type.startsWith("image/") ? null : new ContentHandler() {
				@Override
				public Object getContent(URLConnection connection) throws IOException {
					return connection.getInputStream();
				}
			});
		} catch (Error setByAnEarlierSandbox) {
		}
	}

	private final Application app = RuntimeEnvironment.getApplication();
	private final AppWidgetManager widgets = AppWidgetManager.getInstance(app);
	/**
	 * Receives each task the service hands to AsyncTask; refresh and runTask take them from the
	 * head one at a time.
	 */
	private final BlockingQueue<Runnable> tasks = new LinkedBlockingQueue<>();
	/**
	 * The id createWidget returned; view reads every view through it.
	 */
	private int id;

	@Before
	public void setUp() {
		CatalogServer.start().reset();
		ShadowPausedAsyncTask.overrideExecutor(tasks::add); // the service's tasks run one by one, when the test says
		id = shadowOf(widgets).createWidget(MyWidgetProvider.class, R.layout.widget_layout);
		shadowOf(app).clearStartedServices(); // createWidget called onUpdate itself; the system's broadcast follows
		// Names only this widget's id, so the provider handles exactly one widget and asks for the
		// service that refresh starts.
		app.sendBroadcast(new Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE)
				.setComponent(new ComponentName(app, MyWidgetProvider.class))
				.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, new int[] {id}));
	}

	@Test
	public void updateFetchesTheLatestReviewsAndShowsFourAppsWithStubsThenRoundedLogos() {
		refresh();
		assertEquals(Arrays.asList("Run Tracker", "Weather Now", "Notes Pad", "Puzzle Blocks"), names());
		Bitmap stub = ((BitmapDrawable) app.getDrawable(R.drawable.stub)).getBitmap();
		// Before any logo task runs, the picture matches the stub drawable pixel for pixel.
		assertTrue(picture().sameAs(stub));

		// The next queued task is the logo load for the shown app.
		runTask();
		Bitmap logo = picture();
		assertEquals(56, logo.getWidth()); // asked for with ":w56h56" (56 dp, density 1)
		// Rounded corners: the corner pixel (0,0) is fully transparent while the centre (28,28) of
		// the 56-pixel logo is opaque.
		assertEquals(0, Color.alpha(logo.getPixel(0, 0)));
		assertEquals(255, Color.alpha(logo.getPixel(28, 28)));
		// A centre unlike the stub's shows the loaded logo replaced it.
		assertNotEquals(stub.getPixel(28, 28), logo.getPixel(28, 28));

		// The picture's click intent opens the main activity, whose web view must load the page
		// for app code rn5t6.
		AppsZoomViewActivity main = Robolectric.buildActivity(AppsZoomViewActivity.class, click(R.id.picturelayout)).setup().get();
		// Idling the main looper lets the posted load reach the WebView before its last URL is
		// read.
		shadowOf(Looper.getMainLooper()).idle();
		String page = shadowOf((WebView) main.findViewById(R.id.webview)).getLastLoadedUrl();
		assertTrue(page, page.startsWith("https://m.appcatalog.example/app/rn5t6?"));

		Intent logoButton = click(R.id.britetix);
		assertTrue(logoButton.hasCategory(Intent.CATEGORY_LAUNCHER));
		assertEquals(AppsZoomViewActivity.class.getName(), logoButton.getComponent().getClassName());
	}

	@Test
	public void backAndNextPageByFourWrappingAround() {
		refresh();
		view(R.id.backgroup).performClick();
		List<Intent> sent = shadowOf(app).getBroadcastIntents();
		assertNotNull(sent.get(sent.size() - 1).getSerializableExtra("jsonarray")); // the list goes back with the index
		// The back click's broadcast carried the list and the new index, and the provider asked
		// for the service again, which refresh runs.
		refresh();
		assertEquals(Arrays.asList("Chess Coach", "Habit Loop", "Tide Tables", "Word Search"), names());
		view(R.id.nextgroup).performClick();
		// From the last page, next wraps to the first page (Run Tracker), and next once more shows
		// the second page, which starts with Photo Crop.
		refresh();
		assertEquals("Run Tracker", names().get(0));
		view(R.id.nextgroup).performClick();
		refresh();
		assertEquals("Photo Crop", names().get(0));
	}

	@Test
	public void aShortListFillsTheSlotsItHasAndStaysWired() {
		refresh();
		view(R.id.nextgroup).performClick();
		List<Intent> sent = shadowOf(app).getBroadcastIntents();
		AppsListBean list = (AppsListBean) sent.get(sent.size() - 1).getSerializableExtra("jsonarray");
		// The test relies on the sent bean being the object the service reads: clearing from index
		// 6 leaves six apps, so page two has only slots for Photo Crop (index 4) and index 5.
		list.getAppList().subList(6, list.getLength()).clear();
		refresh();
		assertEquals(Arrays.asList("Photo Crop", list.getApp(5).name), names().subList(0, 2));
		// Next stays wired even on a partial page.
		assertTrue(view(R.id.nextgroup).hasOnClickListeners());
	}

	@Test
	public void aTopListWhoseFirstEntryFailsToParseIsCutAtTheFirstPaidApp() throws Exception {
		AppsListBean list = new AppsListBean();
		// The first top-list entry has no code and fails to parse; what remains is kept up to the
		// first paid app, so FREE Notes Pad stays and Puzzle Blocks at 1.99 ends the list, leaving
		// one.
		list.fillObject(new JSONObject("{\"data\":[],\"tl_apps\":[{\"name\":\"No code\"},"
				+ "{\"code\":\"nt4k2\",\"name\":\"Notes Pad\",\"price\":\"FREE\"},{\"code\":\"pz9b3\",\"name\":\"Puzzle Blocks\",\"price\":\"1.99\"}]}"), true);
		assertEquals(1, list.getTLLength());
		assertEquals("Notes Pad", list.getTLApp(0).name);
	}

	@Test
	public void offlineOnlyTheLogoButtonIsWired() {
		// No active network: the fill leaves all four names empty and wires only the logo button.
		shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		refresh();
		assertTrue(view(R.id.britetix).hasOnClickListeners());
		assertFalse(view(R.id.picturelayout).hasOnClickListeners());
		assertFalse(view(R.id.nextgroup).hasOnClickListeners());
		assertEquals(Arrays.asList("", "", "", ""), names());
	}

	/** The system starts the service the provider asked for; its first task fills the widget (earlier logo loads dropped). */
	private void refresh() {
		// Clearing first means runTask below takes this start's first task, not a logo load left
		// from the previous fill.
		tasks.clear();
		// Idling delivers the pending broadcast to the provider, which then asks for the service.
		shadowOf(Looper.getMainLooper()).idle();
		// startCommand(0, 1) passes no flags and start id 1.
		Robolectric.buildService(UpdateWidgetService.class, shadowOf(app).getNextStartedService()).create().startCommand(0, 1);
		runTask();
	}

	private void runTask() {
		// Waits for the service to queue a task, then runs only the oldest one, on the test
		// thread.
		waitFor("the widget's task", () -> !tasks.isEmpty());
		tasks.remove().run();
	}

	private Intent click(int viewId) {
		view(viewId).performClick();
		// getNextStartedActivity consumes the intent the click started, so each click is read
		// once.
		return shadowOf(app).getNextStartedActivity();
	}

	private View view(int viewId) {
		// Reads from the shadow's inflated copy of the widget, which carries every RemoteViews
		// update applied so far.
		return shadowOf(widgets).getViewFor(id).findViewById(viewId);
	}

	private Bitmap picture() {
		return ((BitmapDrawable) ((ImageView) view(R.id.picture)).getDrawable()).getBitmap();
	}

	private List<String> names() {
		return Arrays.asList(text(R.id.featuredapptext), text(R.id.featuredapptext2), text(R.id.featuredapptext3),
				text(R.id.featuredapptext4));
	}

	private String text(int viewId) {
		return ((TextView) view(viewId)).getText().toString();
	}
}
