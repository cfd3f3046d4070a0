/*
 * Keeps an ordered, serializable list of MyAppDBBean entries, filled either from a database cursor
 * or from activities resolved through the PackageManager. Both fill methods append to the same
 * list without clearing it, so entries from successive calls accumulate. Entries are read back by
 * index or looked up by package name, ignoring case.
 */
package com.britetix.androidnative.beanslocal;

import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * Bean that contains a list of installed applications ({@link MyAppDBBean})
 */
public class MyAppListDBBean implements Serializable{
	private static final long serialVersionUID = 1L;

	/* Variables */
	private List<MyAppDBBean> appsList = new ArrayList<>(32);
	
	/**
	 * Get the app who is in the given position.
	 * @param position Position of the Applications List
	 * @return {@link MyAppDBBean} Installed application
	 */
	public final MyAppDBBean getApp(final int position) {
		return appsList.get(position);
	}
	
	/**
	 * Get the length of the Applications List.
	 * @return int Length of the Applications List
	 */
	public final int getLength() {
		return appsList.size();
	}
	
	/**
	 * Scans the list in order and returns the first entry whose package name matches pkgName
	 * ignoring case, or null if none does; each stored entry needs a non-null package name for the
	 * comparison.
	 */
	public MyAppDBBean containsApp(String pkgName) {
		MyAppDBBean result = null;
		
		int length = getLength();
		for (int i=0; i<length; i++) {
			if (appsList.get(i).getPackageName().equalsIgnoreCase(pkgName)) {
				result = appsList.get(i);
				break;
			}
		}
		
		return result;
	}

	public void fillMyAppsList(Cursor c) {
		c.moveToFirst();		
		// The result of moveToFirst is ignored, so this count check is what stops the do-while
		// from reading a row from an empty cursor.
		if (c.getCount() != 0) {
			do {
					MyAppDBBean mMyAppDBBean = new MyAppDBBean();		
						
					mMyAppDBBean.setName(c.getString(
							c.getColumnIndex("name")));
					mMyAppDBBean.setPackageName(c.getString(
							c.getColumnIndex("apppackage")));
					mMyAppDBBean.setVersionName(c.getString(
							c.getColumnIndex("versionname")));
					mMyAppDBBean.setVersionCode(c.getString(
							c.getColumnIndex("versioncode")));
					// If reading the "appbeaninfo" column fails, the row is still added, with
					// appBean left null.
					try {
						mMyAppDBBean.setAppBean(c.getString(
								c.getColumnIndex("appbeaninfo")));
					} catch (IllegalStateException i) {
						i.printStackTrace();
					}
						
					appsList.add(mMyAppDBBean);
	
				} while (c.moveToNext()); 
		}
		
		// The cursor is closed here, so the caller must not use it after this call.
		c.close();
	}
	
	/**
	 * Each ActivityInfo becomes one entry, named by its loaded label; if the package is not found,
	 * the version fields stay null but the entry is still added.
	 */
	public void fillMyRecentTasks(List<ActivityInfo> appList, PackageManager pm) {
		MyAppDBBean mMyAppDBBean = null;
		
		for(int i=0, l=appList.size(); i<l; i++){
			mMyAppDBBean = new MyAppDBBean();		
			
			mMyAppDBBean.setName(appList.get(i).loadLabel(pm).toString());
			mMyAppDBBean.setPackageName(appList.get(i).packageName);
			try {
				mMyAppDBBean.setVersionName(pm.getPackageInfo(appList.get(i).packageName, 0).versionName);
				mMyAppDBBean.setVersionCode(""+pm.getPackageInfo(appList.get(i).packageName, 0).versionCode);
			} catch (PackageManager.NameNotFoundException e) {
				e.printStackTrace();
			}
			appsList.add(mMyAppDBBean);
		}
	}
}
