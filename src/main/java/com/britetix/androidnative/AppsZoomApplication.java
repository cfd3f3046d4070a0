/*
 * Holds process-wide state for the app: a per-install device id created once in onCreate and kept
 * in private preferences, the list of installed apps read back from the MyApps database, and an
 * image loader made on first use. onCreate must run before getOpenUDID returns a real id. loadApps
 * is the only writer of the apps list, and it swaps in a fully built list with a single volatile
 * write. The tracking methods only write to the debug log.
 */
package com.britetix.androidnative;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.britetix.androidnative.beanslocal.MyAppListDBBean;
import com.britetix.androidnative.core.MyImageLoader;
import com.britetix.androidnative.dbadapters.MyAppsDBAdapter;
import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.joanzapata.iconify.Iconify;
import com.joanzapata.iconify.fonts.FontAwesomeModule;

import java.util.HashMap;
import java.util.UUID;

/**
 * Application object: device id, installed apps list, image loader. The analytics calls only log,
 * since the analytics services are not part of this build.
 */
public class AppsZoomApplication extends Application {

	private static final String TAG = "AZ - Analytics";
	private static final String UDID_PREFS = "openudid_prefs";
	private static final String UDID_KEY = "openudid";

	/**
	 * Static so the id can be read without a Context; onCreate writes it once per process.
	 */
	private static String openUDID;
	private static AdvertisingIdClient.Info adInfo;

	/**
	 * Volatile because loadApps runs on a background thread, and this write must be visible to
	 * other threads.
	 */
	private volatile MyAppListDBBean myApps;
	private MyImageLoader imageLoader;

	@Override
	public void onCreate() {
		super.onCreate();
		Iconify.with(new FontAwesomeModule());
		// Generated on the first run and kept, so the id stays the same across launches.
		SharedPreferences prefs = getSharedPreferences(UDID_PREFS, Context.MODE_PRIVATE);
		String udid = prefs.getString(UDID_KEY, null);
		if (udid == null) {
			udid = UUID.randomUUID().toString();
			prefs.edit().putString(UDID_KEY, udid).apply();
		}
		openUDID = udid;
	}

	/**
	 * "ERROR" until the application has been created.
	 */
	public static String getOpenUDID() {
		return openUDID != null ? openUDID : "ERROR";
	}

	public static void setAdInfo(AdvertisingIdClient.Info info) {
		adInfo = info;
	}

	public void trackScreen(String screenName) {
		Log.d(TAG, "screen " + screenName);
	}

	public void sendEvent(String category, String action, String label) {
		Log.d(TAG, "event " + category + " / " + action + " / " + label);
	}

	public void kmTrackEvent(String event, HashMap<String, String> properties) {
		Log.d(TAG, "km event " + event + " " + properties);
	}

	/**
	 * Reloads the installed apps list from the MyApps database. Blocking: called off the main
	 * thread.
	 */
	public void loadApps(Context mContext) {
		MyAppsDBAdapter mDbMyAppsHelper = new MyAppsDBAdapter(mContext);
		mDbMyAppsHelper.open();
		// The list is built in a local and only then published, so the field never points to a
		// partly filled list.
		MyAppListDBBean apps = new MyAppListDBBean();
		apps.fillMyAppsList(mDbMyAppsHelper.fetchAllApps());
		mDbMyAppsHelper.close();
		myApps = apps;
	}

	public MyImageLoader getImageLoader() {
		if (imageLoader == null)
			imageLoader = new MyImageLoader();
		return imageLoader;
	}
}
