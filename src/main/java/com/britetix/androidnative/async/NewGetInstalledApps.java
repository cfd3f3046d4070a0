/*
 * Rebuilds the MyApps table from the package manager on a new thread. It empties the table, writes
 * one row per non-system package and closes the database. Only then does it ask the application to
 * reload its list, so the reload sees the finished table.
 */
package com.britetix.androidnative.async;

import android.app.Activity;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.SQLException;

import com.britetix.androidnative.AppsZoomApplication;
import com.britetix.androidnative.dbadapters.MyAppsDBAdapter;

/**
 * Records the user (non-system) apps installed in the device in the MyApps database, replacing
 * what was there, then reloads the application's list. Runs on a background thread.
 */
public class NewGetInstalledApps {

    public void getInstalledApps(final Activity mActivity, final PackageManager pm) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                MyAppsDBAdapter mDbMyAppsHelper = new MyAppsDBAdapter(mActivity);
                try {
                    mDbMyAppsHelper.open();
                    // Clearing first drops the rows of packages uninstalled since the last scan;
                    // updateApp then inserts each package again.
                    mDbMyAppsHelper.deleteAllApps();
                    for (PackageInfo pkgInfo : pm.getInstalledPackages(0)) {
                        // Same filter as PackageChangeReceiver uses for a single package
                        if (pkgInfo.applicationInfo != null && (pkgInfo.applicationInfo.flags & ApplicationInfo.FLAG_SYSTEM) == 0) {
                            mDbMyAppsHelper.updateApp(pkgInfo.packageName, pkgInfo.applicationInfo.loadLabel(pm).toString(),
                                    pkgInfo.versionName, "" + pkgInfo.versionCode);
                        }
                    }
                    // Closed before loadApps, which opens its own adapter on the same database
                    // file.
                    mDbMyAppsHelper.close();
                    ((AppsZoomApplication) mActivity.getApplication()).loadApps(mActivity);
                } catch (SQLException e) {
                    e.printStackTrace();
                    mDbMyAppsHelper.close();
                }
            }
        }).start();
    }
}
