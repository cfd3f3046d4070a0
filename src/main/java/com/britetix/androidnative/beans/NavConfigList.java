/*
 * Builds an ordered list of navigation entries plus a names array whose index i names entry i. The
 * list comes from a remote JSON array when every entry has a usable image id. If an entry's
 * imageId is null or "0", or the array cannot be read, remoteNavFailed drops the entries and
 * fillLocallyNavList substitutes a fixed local set built from string resources. getNavRow and
 * getNamesList are then read by position.
 */
package com.britetix.androidnative.beans;

import android.app.Activity;

import com.britetix.androidnative.R;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;

public class NavConfigList implements Serializable {

	private static final long serialVersionUID = 1L;
	private List<NavConfig> navConfigList = new ArrayList<NavConfig>();
	/**
	 * Null until one of the fill methods has run.
	 */
	private String[] mList;
	
	/**
	 * Returns null for an out-of-range position instead of throwing.
	 */
	public final NavConfig getNavRow(int position) {
		NavConfig mNavRow = null;
		try {
			mNavRow = navConfigList.get(position);
		} catch (IndexOutOfBoundsException i) {
			i.printStackTrace();
		}
		return mNavRow;
	}
	public int getCount() {
		return navConfigList.size();
	}
	public final String[] getNamesList() {
		return mList;
	}

	/**
	 * Remote entries are appended to whatever the list already holds. fillNavConfig swallows its
	 * own parse errors, so a missing field shows up here only as a null imageId.
	 */
	public void fillNavList(JSONArray mJsonArray, Activity mActivity) {
		boolean everythingOk;
		try {
			// Normally we always take remote Nav List
			everythingOk = true;
			int arrayLength = mJsonArray.length();
			ArrayList<String> mArrayNames = new ArrayList<String>();
			for (int i = 0; i < arrayLength; i++) {
				NavConfig mNavConfig = new NavConfig();
				mNavConfig.fillNavConfig(mJsonArray.getJSONObject(i));
				// Before adding, we check if the fields are correctly filled
				if (mNavConfig.imageId == null || mNavConfig.imageId.equalsIgnoreCase("0")) {
					// if not, we will use our own navigation list
					everythingOk = false;
					break;
				} else {
					navConfigList.add(mNavConfig);
					mArrayNames.add(mNavConfig.name);
				}

			}
			// This also runs after the break with the partial names; fillLocallyNavList then
			// replaces the array.
			mList = mArrayNames.toArray(new String[mArrayNames.size()]);
		} catch (JSONException j) {
			j.printStackTrace();
			// An element that is not a JSON object lands here and also triggers the local
			// fallback.
			everythingOk = false;
		}
		if (!everythingOk)
			remoteNavFailed(mActivity);
	}
	private void remoteNavFailed(Activity mActivity) {
		// In this case, we reset the NavList
		navConfigList = new ArrayList<NavConfig>();
		// So, we will use fillLocallyNavList
		fillLocallyNavList(mActivity);

	}
	/**
	 * Appends nine entries in this order: a title, five rows, a separator, a second title and one
	 * more row. Icons are given as "{fa-...}" strings, and mList is replaced by the names of these
	 * nine entries only.
	 */
	public void fillLocallyNavList(Activity mActivity) {
		ArrayList<String> mArrayNames = new ArrayList<String>();
		NavConfig nDiscovery = new NavConfig();
		nDiscovery.fillLocallyNavConfig(mActivity.getResources().getString(R.string.apps_android),"/", "{fa-ellipsis-h}", NavConfig.NAVIGATION_TYPE_TITLE);
		navConfigList.add(nDiscovery);
		mArrayNames.add(nDiscovery.name);
		
		NavConfig nTodaysPick = new NavConfig();
		nTodaysPick.fillLocallyNavConfig(mActivity.getResources().getString(R.string.todays_pick),"/android/todays-picks", "{fa-flag}", NavConfig.NAVIGATION_TYPE_ROW);
		navConfigList.add(nTodaysPick);
		mArrayNames.add(nTodaysPick.name);
		
		NavConfig nTopDownloads = new NavConfig();
		nTopDownloads.fillLocallyNavConfig(mActivity.getResources().getString(R.string.top_downloads), "/android/top_downloads_of_the_day", "{fa-download}", NavConfig.NAVIGATION_TYPE_ROW);
		navConfigList.add(nTopDownloads);
		mArrayNames.add(nTopDownloads.name);
		
		NavConfig nBestApps = new NavConfig();
		nBestApps.fillLocallyNavConfig(mActivity.getResources().getString(R.string.best_apps),"/android/best-apps", "{fa-trophy}", NavConfig.NAVIGATION_TYPE_ROW);
		navConfigList.add(nBestApps);
		mArrayNames.add(nBestApps.name);
		
		NavConfig nAllGames = new NavConfig();
		nAllGames.fillLocallyNavConfig(mActivity.getResources().getString(R.string.all_games),"/android-games-categories", "{fa-gamepad}",NavConfig.NAVIGATION_TYPE_ROW);
		navConfigList.add(nAllGames);
		mArrayNames.add(nAllGames.name);
		
		NavConfig nAllApps = new NavConfig();
		nAllApps.fillLocallyNavConfig(mActivity.getResources().getString(R.string.all_apps), "/android-apps-categories", "{fa-th}",NavConfig.NAVIGATION_TYPE_ROW);
		navConfigList.add(nAllApps);
		mArrayNames.add(nAllApps.name);
		
		NavConfig nBlogSeparator = new NavConfig();
		// The separator and the following title share the title_section2 text and have empty url
		// and image.
		nBlogSeparator.fillLocallyNavConfig(mActivity.getResources().getString(R.string.title_section2), "", "", NavConfig.NAVIGATION_TYPE_SEPARATOR);
		navConfigList.add(nBlogSeparator);
		mArrayNames.add(nBlogSeparator.name);
		
		NavConfig nBlogTitle = new NavConfig();
		nBlogTitle.fillLocallyNavConfig(mActivity.getResources().getString(R.string.title_section2),"", "",NavConfig.NAVIGATION_TYPE_TITLE);
		navConfigList.add(nBlogTitle);
		mArrayNames.add(nBlogTitle.name);
		
		NavConfig nBlog = new NavConfig();
		nBlog.fillLocallyNavConfig(mActivity.getResources().getString(R.string.all_articles), "/magazine", "{fa-quote-right}", NavConfig.NAVIGATION_TYPE_ROW);
		navConfigList.add(nBlog);
		mArrayNames.add(nBlog.name);
		
		// Now we have the local list: done
		mList = mArrayNames.toArray(new String[mArrayNames.size()]);
	

	}

}
