/*
 * Parses paged JSON app listings into three lists of AppBean: the main list, a "tl" list and a
 * slider list. Each entry is built with fillApp and kept only when fillApp reports success.
 * fillObject is the entry point: it fills the main list from "data", or the tl list from "tl_apps"
 * when "data" is empty, and then stores the pagination next url unless a drop2Free pass stopped
 * early. hasFeatured and hasSliderFeatured are only ever set to true, never reset, as entries are
 * added. fillObjectLoadMore only updates the next url and hands back the raw array.
 */
package com.britetix.androidnative.beans;

import android.content.Context;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AppsListBean implements Serializable {

	private static final long serialVersionUID = 1L;
	/**
	 * A null value means there is no further page, which is exactly what hasNextUrl tests.
	 */
	private String nextUrl;
	private boolean hasFeatured = false;
	private boolean hasSliderFeatured = false;
	private List<AppBean> appsList = new ArrayList<AppBean>();
	private List<AppBean> tl_AppsList = new ArrayList<AppBean>(5);
	private List<AppBean> slider_AppsList = new ArrayList<AppBean>();

	public final String getNextUrl() {
		return nextUrl;
	}

	// Strips the "/api" part from the pagination url
	public final void setNextUrl(String nextUrl) {
		if (nextUrl != null) {
			// replaceAll treats "/api" as a regular expression and removes every occurrence, so
			// "/api/apps?page=2" becomes "/apps?page=2".
			this.nextUrl = nextUrl.replaceAll("/api", "");
		} else
			this.nextUrl = null;
	}

	public final boolean hasNextUrl() {
		return nextUrl != null;
	}

	public final boolean hasFeatured() {
		return hasFeatured;
	}

	public final boolean hasSliderFeatured() {
		return hasSliderFeatured;
	}

	/**
	 * Returns null instead of throwing for an out-of-range or negative position, so callers must
	 * null-check the result.
	 */
	public final AppBean getApp(int position) {
		AppBean mAppBean = null;
		try {
			mAppBean = appsList.get(position);
		} catch (IndexOutOfBoundsException i) {
			i.printStackTrace();
		}
		return mAppBean;
	}

	public final void removeApp(int position, Context mActivity) {
		appsList.remove(position);
	}

	/**
	 * Unlike getApp, an out-of-range position throws IndexOutOfBoundsException here.
	 */
	public final void removeOneApp(int position) {
		appsList.remove(position);
	}

	/**
	 * Returns fillApp's result; hasFeatured becomes true whenever needSDKTracking holds for the
	 * new bean.
	 */
	public final boolean setApp(JSONObject appObject) {
		boolean appCreated = false;
		AppBean app = new AppBean();
		appCreated = app.fillApp(appObject);
		if (appCreated)
			appsList.add(app);
		if (app.needSDKTracking()) {
			hasFeatured = true;
		}
		return appCreated;
	}

	/**
	 * Returns true only when drop2Free hit a non-free app, which makes fillObject skip pagination.
	 * Example with drop2Free and prices FREE, FREE, "0.99", FREE: the first two are kept, the
	 * third is removed, the fourth is never read, and the result is true.
	 */
	private boolean setAppList(JSONArray appList, boolean drop2Free) {
		int appListLength = appList.length();
		for (int i = 0; i < appListLength; i++) {

			try {
				boolean appCreated = setApp(appList.getJSONObject(i));
				// Only Android apps (platform 1) are kept
				if (appCreated && getApp(appsList.size() - 1).platform != 1) {
					// The last element is the app setApp just appended, so removing size-1 undoes
					// exactly that addition.
					appsList.remove(appsList.size() - 1);
					continue;
				}
				// Any price other than the exact string "FREE" counts as paid, since compareTo is
				// case-sensitive.
				if (appCreated && drop2Free && getApp(appsList.size() - 1).price.compareTo("FREE") != 0) {
					appsList.remove(appsList.size() - 1);
					return true;
				}
			} catch (JSONException e) {
				// A malformed element is skipped and the loop goes on to the next index.
				e.printStackTrace();
			}
		}
		return false;
	}

	public final void setTLApp(JSONObject appObject) {
		AppBean app = new AppBean();
		boolean appCreated = app.fillApp(appObject);
		if (appCreated)
			tl_AppsList.add(app);
		if (app.needSDKTracking()) {
			hasFeatured = true;
		}
	}

	/**
	 * Same early stop as setAppList but without the platform filter; the isEmpty check keeps
	 * get(size-1) from being called on an empty list.
	 */
	private boolean setTLAppList(JSONArray appList, boolean drop2Free) {
		int appListLength = appList.length();
		for (int i = 0; i < appListLength; i++) {
			try {
				setTLApp(appList.getJSONObject(i));
				if (drop2Free && !tl_AppsList.isEmpty() && tl_AppsList.get(tl_AppsList.size() - 1).price.compareTo("FREE") != 0) {
					tl_AppsList.remove(tl_AppsList.size() - 1);
					return true;
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		return false;
	}

	public final void setSliderApp(JSONObject appObject) {
		AppBean app = new AppBean();
		boolean appCreated = app.fillApp(appObject);
		if (appCreated)
			slider_AppsList.add(app);
		if (app.needSDKTracking()) {
			hasSliderFeatured = true;
		}
	}

	/**
	 * Always returns false, since slider entries have no drop2Free stop.
	 */
	private boolean setSliderAppList(JSONArray appList) {
		int appListLength = appList.length();
		for (int i = 0; i < appListLength; i++) {
			try {
				setSliderApp(appList.getJSONObject(i));
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		return false;
	}

	public final AppBean getTLApp(int position) {
		AppBean mTLAppBean = null;
		try {
			mTLAppBean = tl_AppsList.get(position);
		} catch (IndexOutOfBoundsException i) {
			i.printStackTrace();
		}
		return mTLAppBean;
	}
	public final AppBean getSliderApp(int position) {
		AppBean mSliderAppBean = null;
		try {
			mSliderAppBean = slider_AppsList.get(position);
		} catch (IndexOutOfBoundsException i) {
			i.printStackTrace();
		}
		return mSliderAppBean;
	}
	/**
	 * Returns the live list, so changes made by the caller change this bean.
	 */
	public final List<AppBean> getAppList() {
		return appsList;
	}

	public final int getLength() {
		return appsList.size();
	}
	public final int getTLLength() {
		return tl_AppsList.size();
	}
	public final int getSliderLength() {
		return slider_AppsList.size();
	}
	/**
	 * The "data" key is required: if it is missing, the JSONException skips the tl and pagination
	 * steps and nextUrl keeps its old value. Example: an empty "data" plus three "tl_apps" entries
	 * fills only the tl list.
	 */
	public List<AppBean> fillObject(JSONObject jsonObject, boolean drop2Free) {
		boolean endList = false;
		try {
			if (jsonObject != null) {
				JSONArray appList = jsonObject.getJSONArray("data");
				if (appList.length() > 0) {
					endList = setAppList(appList, drop2Free);
				}else if(jsonObject.has("tl_apps")) {
					JSONArray appTLlist = jsonObject.getJSONArray("tl_apps");
					endList = setTLAppList(appTLlist, drop2Free);
				}
				if(jsonObject.has("featured_slider")) {
				}
				// When a drop2Free pass stopped early, this block is skipped and nextUrl stays as
				// it was before the call.
				if (jsonObject.has("pagination") && !endList) {
					JSONObject paginationObject = jsonObject.getJSONObject("pagination");
					if (paginationObject.has("next_url"))
						setNextUrl(paginationObject.getString("next_url"));
					else
						setNextUrl(null);
				}
			} else {
				setNextUrl(null);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}

		// Returns the whole accumulated main list, not only this page's additions, because each
		// call appends.
		return getAppList();
	}

	/**
	 * Adds no apps: returns the "data" array, or null when the input is null or has no "data" key.
	 * In that second case the exception also skips the pagination update.
	 */
	public JSONArray fillObjectLoadMore(JSONObject jsonObject) {
		JSONArray appList = null;
		try {
			if (jsonObject != null) {
				appList = jsonObject.getJSONArray("data");
				if (jsonObject.has("pagination")) {
					JSONObject paginationObject = jsonObject.getJSONObject("pagination");
					if (paginationObject.has("next_url")) {
						setNextUrl(paginationObject.getString("next_url"));
					} else
						setNextUrl(null);
				}
			} else {
				setNextUrl(null);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}

		return appList;
	}

}
