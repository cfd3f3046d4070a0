/*
 * Keeps the app's local records in step with package broadcasts, doing the work off the main
 * thread. onReceive passes the intent to the SDK package-added receiver, stores the context and
 * starts PackageChangeAsyncTask. The task reads the package name from the intent data and branches
 * on the action. Added or replaced packages update the recent-install and my-apps tables, remove a
 * downloaded APK and may record tracking events. Removed packages are deleted from my-apps, and
 * any other action is only tracked. Old APKs are then purged and the application reloads its app
 * list; an SQLException instead wipes both databases.
 */
package com.britetix.androidnative.receivers;

import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.database.SQLException;
import android.os.AsyncTask;
import android.os.Environment;
import android.util.Log;

import com.britetix.androidnative.AppsZoomApplication;
import com.britetix.androidnative.beans.AppBean;
import com.britetix.androidnative.dao.DAOApps;
import com.britetix.androidnative.dbadapters.MyAppsDBAdapter;
import com.britetix.androidnative.dbadapters.RecentInstallDBAdapter;
import com.britetix.androidnative.extras.Utilities;
import com.appszoom.appszoomsdk.AppsZoomPackageAddedReceiver;

import java.io.File;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;

import org.json.JSONObject;

/**
 * "PackageChangeReceiver" is a class that we use to get the change of status of an app. Used when an app is install, an app is
 * removed, an app status change.
 * 
 */
public class PackageChangeReceiver extends BroadcastReceiver {

	/**
	 * Overwritten by every onReceive and read by the task and the helper methods, so they all use
	 * the context of the latest broadcast.
	 */
	private Context mContext;

	@Override
	public void onReceive(final Context context, final Intent intent) {
		mContext = context;

		// AppsZoom analysis receiver(
		AppsZoomPackageAddedReceiver appsZoomPackageAddedReceiver = new AppsZoomPackageAddedReceiver();
		appsZoomPackageAddedReceiver.onReceive(context, intent);
		
		PackageChangeAsyncTask asyncPackageChange = new PackageChangeAsyncTask(intent);
		asyncPackageChange.execute("");
	}

	private class PackageChangeAsyncTask extends AsyncTask<String, Void, String> {

		private Intent mIntent;

		public PackageChangeAsyncTask(Intent mIntent) {
			super();
			this.mIntent = mIntent;
		}

		@Override
		protected String doInBackground(final String... arg0) {
			MyAppsDBAdapter mDbMyAppsHelper = new MyAppsDBAdapter(mContext);
			PackageManager packageManager = mContext.getPackageManager();

			String receiverData = mIntent.getData().toString();
			String p1 = "^.*?:";
			String p2 = "";
			// Strips everything up to and including the first colon, so data
			// "package:com.example.app" gives "com.example.app".
			String pkg = receiverData.replaceAll(p1, p2);

			RecentInstallDBAdapter mDbRecentInstallHelper = new RecentInstallDBAdapter(mContext);

			try {
				mDbMyAppsHelper.open();

				// an app is updated
				if (mIntent.getAction().compareToIgnoreCase(Intent.ACTION_PACKAGE_REPLACED) == 0
						|| mIntent.getAction().compareToIgnoreCase(Intent.ACTION_PACKAGE_ADDED) == 0) {

					mDbRecentInstallHelper.open();

					// Only packages listed in the recent-install table are checked for tracking,
					// and their row is deleted afterwards whatever the result.
					if (mDbRecentInstallHelper.exists(pkg)) {
						Calendar cal = Calendar.getInstance();
						// The cutoff is one day ago, formatted and reparsed with the same pattern
						// as the stored download time so both compare at whole-second precision.
						cal.add(Calendar.DAY_OF_YEAR, -1);
						SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
						String dateString = sdf.format(cal.getTime());

						try {
							// Tracks only when the stored download time is after the cutoff; for
							// example, a download 3 hours ago is tracked and one 2 days ago is
							// not. An unparsable stored time skips tracking.
							if (sdf.parse(dateString).before(sdf.parse(mDbRecentInstallHelper.getDownloadTime(pkg)))) {
								Utilities.appTracking("i", mDbRecentInstallHelper
										.getAppCode(pkg), mContext, false, null, pkg);

								JSONObject app = DAOApps.getAppByPackage(pkg, mContext);
								if (app != null) {
									AppBean appBean = new AppBean();
									appBean.fillApp(app);
									kmTrackApk("INSTALL_DISCOVERERAPP_APP", appBean);
								}
							}
						} catch (ParseException e) {
							e.printStackTrace();
						}

						mDbRecentInstallHelper.deleteApp(pkg);
					}

					mDbRecentInstallHelper.close();

					// Check if the application is on the phone and if update
					// the data.
					try {
						android.content.pm.PackageInfo pkgInfo = packageManager.getPackageInfo(pkg, android.content.pm.PackageManager.GET_META_DATA);
						// Only non-system packages get their label, versionName and versionCode
						// written to the my-apps table.
						if (pkgInfo.applicationInfo != null && (pkgInfo.applicationInfo.flags & ApplicationInfo.FLAG_SYSTEM) == 0) {

							/*
							 * we have to catch a NameNotFountException there but it
							 * will work as we already have the value from upper
							 */
							try {
								// Each of these calls fetches the package info again with flags 0;
								// the outer lookup has already shown that the package exists.
								mDbMyAppsHelper.updateApp(pkg, packageManager.getPackageInfo(pkg, 0).applicationInfo.loadLabel(
										packageManager).toString(), packageManager.getPackageInfo(pkg, 0).versionName, ""
										+ packageManager.getPackageInfo(pkg, 0).versionCode);

							} catch (PackageManager.NameNotFoundException e) {
								e.printStackTrace();
							}
						}
					} catch (PackageManager.NameNotFoundException e) {
						e.printStackTrace();
					}
					// Null when no APK for this package exists in either storage location.
					File file = getDirectory(pkg);

					try {
						// delete APK
						if (packageManager.getInstallerPackageName(pkg) != null
								&& packageManager.getInstallerPackageName(pkg).equals("com.britetix.androidnative")) {

							// Runs when this app is the recorded installer and its APK was found.
							// It deletes the file, cancels the notification, sends a referrer
							// broadcast to the new package and tracks an APK install event.
							if (file != null) {
								if (file.delete()) {
									// Deleting the folder only succeeds once it is empty, so other
									// pending APKs keep it in place.
									file.getParentFile().delete();
								}

								// delete notification
								NotificationManager nm = (NotificationManager) mContext.getSystemService(
										Context.NOTIFICATION_SERVICE);
								nm.cancel(8900);

								Intent i = new Intent("com.android.vending.INSTALL_REFERRER");
								i.setPackage(pkg);
								i.putExtra("referrer", "utm_source%3Dappszoom%26utm_medium%3Dapk_download%26utm_campaign%3Dappszoom");
								List<ResolveInfo> receivers = packageManager.queryBroadcastReceivers(i, 0);
								// Targets the first receiver that the package declares for this
								// action. With none, the broadcast is still sent, limited to pkg
								// by setPackage.
								if (receivers != null && receivers.size() != 0) {
									i.setClassName(receivers.get(0).activityInfo.packageName, receivers.get(0).activityInfo.name);
								} else {
									Log.v("AZ - AD", "No broadcast receivers found! Nothing is likely to happen");
								}
								mContext.sendBroadcast(i);

								
								JSONObject app = DAOApps.getAppByPackage(pkg, mContext);
								if (app != null) {
									AppBean appBean = new AppBean();
									appBean.fillApp(app);
									kmTrackApk("INSTALL_DISCOVERERAPP_APK", appBean);
								}
							}
						} else {
							// For other installers the APK is still deleted, but no referrer is
							// sent and nothing is tracked.
							if (file != null) {
								if (file.delete()) {
									file.getParentFile().delete();
								}
							}
						}
					} catch (IllegalArgumentException e) {
						// A problem with the apk file; only log it.
						e.printStackTrace();
					}

				} else if (mIntent.getAction().compareToIgnoreCase(Intent.ACTION_PACKAGE_REMOVED) == 0) {
					// A removed package is dropped only from my-apps; the recent-install table is
					// left as it is.
					mDbMyAppsHelper.deleteApp(pkg);
				} else {
					// an app is installed
					Log.d("AZ - AD", "App install tracking");
					// Tracks with a null app code, since no recorded download exists on this path.
					Utilities
							.appTracking("i", null, mContext, false, null, pkg);
				}

				// Delete old APK file
				deleteOldFiles();

				// The app list is reloaded only when no SQLException was thrown above.
				mDbMyAppsHelper.close();
				((AppsZoomApplication) mContext.getApplicationContext()).loadApps(mContext);
			} catch (SQLException exception) {

				// On a database error the stored update_date is removed, both databases are
				// deleted and both helpers are closed.
				SharedPreferences sp = mContext.getSharedPreferences("ANDROIDZOOMAPP_PREFS",
						Context.MODE_PRIVATE);
				SharedPreferences.Editor spe = sp.edit();
				spe.remove("update_date");
				spe.apply();

				mDbMyAppsHelper.deleteDB(mContext);
				mDbRecentInstallHelper.deleteDB(mContext);
				mDbMyAppsHelper.close();
				mDbRecentInstallHelper.close();
			}
			return "";
		}
	}

	/**
	 * Builds the event properties from the bean and passes them to the application's kmTrackEvent.
	 * Category and review rating are added only when present, a price of FREE is sent as 0, and
	 * referer is always from-app.
	 */
	private void kmTrackApk(String trackEvent, AppBean appBean) {
		HashMap<String, String> properties = new HashMap<>();
		if (appBean.hasCategorie())
			properties.put("app_categorie", "" + appBean.categorie); //putCategorie
		properties.put("app_has_review", appBean.hasReview() ? "yes" : "no");
		if (appBean.hasReview())
			properties.put("app_review_note", "" + appBean.review.rating);
		properties.put("app_price", appBean.price.equals("FREE") ? "0" : appBean.price); // putPrice
		properties.put("app_name", appBean.name); //put app name
		properties.put("app_code", appBean.code); //put id
		properties.put("app_in_campaign", appBean.isInCampaign.booleanValue() ? "yes" : "no");
		properties.put("referer", "from-app");
		((AppsZoomApplication) mContext.getApplicationContext()).kmTrackEvent(trackEvent, properties);
	}

	/**
	 * This function is used to get the directory of the APK.
	 * 
	 * @param pkg
	 * @return File
	 */
	@SuppressWarnings("null")
	private File getDirectory(final String pkg) {
		// Looks in external storage first, then in this app's private data directory. Returns the
		// first file that exists, or null.
		File file = new File(Environment.getExternalStorageDirectory() + "/appszoomapks/" + pkg + ".apk");
		if (!file.exists()) {
			PackageManager m = mContext.getPackageManager();
			String s = mContext.getPackageName();
			try {
				PackageInfo p = m.getPackageInfo(s, 0);
				file = new File(p.applicationInfo.dataDir + "/appszoomapks/" + pkg + ".apk");
				if (file.exists()) {
					return file;
				}
			} catch (PackageManager.NameNotFoundException e) {
				e.printStackTrace();
			}
			return null;
		}
		return file;
	}

	/**
	 * This function is used to check file that are old and delete it.
	 */
	private void deleteOldFiles() {
		// Delete old APK files
		Calendar c = Calendar.getInstance();
		Calendar fileLastMod = Calendar.getInstance();
		// The cutoff is 24 hours before now, and files last modified earlier are deleted.
		c.add(Calendar.DAY_OF_YEAR, -1);

		File dir = new File(Environment.getExternalStorageDirectory() + "/appszoomapks/");
		// Only the external-storage folder is scanned; APKs in the private data directory are left
		// alone.
		if (dir.isDirectory()) {
			String[] children = dir.list();
			for (String aChildren : children) {
				File file = new File(dir, aChildren);
				fileLastMod.setTimeInMillis(file.lastModified());
				if (fileLastMod.before(c)) {
					file.delete();
				}
			}
		}
	}
}
