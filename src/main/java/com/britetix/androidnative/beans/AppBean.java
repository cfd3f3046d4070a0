/*
 * Holds one catalog app parsed from JSON, and keeps the source JSON as text so the bean stays
 * Serializable and the object can be rebuilt later. fillApp resets every field, so a bean can be
 * refilled; getJSONApp parses the stored text again on each call.
 */
package com.britetix.androidnative.beans;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Bean that contains one catalog application, filled from the app's JSON object.
 */
public class AppBean implements Serializable {

	private static final long serialVersionUID = 1L;

	public String name;
	public String code;
	public String price;
	public int platform;
	public String categorie;
	public ReviewBean review;
	/**
	 * fillApp always stores a non-null value here, from optBoolean's primitive result.
	 */
	public Boolean isInCampaign = false;
	public String url;
	public String pkg;
	public String logo;
	private boolean sdkTracking;
	/**
	 * The JSON the bean was filled from, kept as text because JSONObject is not Serializable.
	 */
	private String jsonApp;

	/**
	 * Optional keys fall back to their defaults. Returns true only when "code" and "name" are
	 * there.
	 */
	public boolean fillApp(JSONObject appObject) {
		jsonApp = appObject.toString();
		code = appObject.optString("code", null);
		name = appObject.optString("name", null);
		pkg = appObject.optString("pkg", null);
		// Unlike the other strings, price falls back to the empty string rather than null.
		price = appObject.optString("price");
		// A missing or non-numeric platform becomes 0.
		platform = appObject.optInt("platform");
		categorie = appObject.optString("categorie", null);
		logo = appObject.optString("logo", null);
		url = appObject.optString("url", null);
		isInCampaign = appObject.optBoolean("in_campaign", false);
		sdkTracking = appObject.optBoolean("sdk_tracking", false);
		// Cleared first so a refilled bean never keeps a review from an earlier object.
		review = null;
		if (appObject.has("review")) {
			ReviewBean mReviewBean = new ReviewBean();
			mReviewBean.fill(appObject);
			// ReviewBean.fill stops at the first missing key; only a review with a title is kept.
			if (mReviewBean.title != null)
				review = mReviewBean;
		}
		return code != null && name != null;
	}

	public boolean needSDKTracking() {
		return sdkTracking;
	}

	public boolean hasCategorie() {
		return categorie != null && !categorie.isEmpty();
	}

	public boolean hasReview() {
		return review != null;
	}

	/**
	 * The same object fillApp read, or null before fillApp.
	 */
	public JSONObject getJSONApp() {
		try {
			// Each call returns a new object, so changes made to it don't reach the bean.
			return jsonApp == null ? null : new JSONObject(jsonApp);
		} catch (JSONException e) {
			e.printStackTrace();
			return null;
		}
	}
}
