/*
 * Builds catalog API urls from constants plus caller data and fetches them as signed JSON requests
 * through JSONfunctions. The static methods return the answer directly to a caller that is already
 * off the main thread. The instance methods start one thread per request, and deliver posts the
 * result, which may be null, to the listener on the main looper. Query strings passed to the
 * instance methods are appended as given, while getDesktopInstall encodes each value itself.
 */
package com.britetix.androidnative.dao;

import android.app.Activity;
import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;

import com.britetix.androidnative.AppsZoomApplication;
import com.britetix.androidnative.core.JSONfunctions;
import com.britetix.androidnative.extras.Constants;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import org.json.JSONObject;

/**
 * Calls to the catalog API. The static methods block and are called off the main thread; the
 * instance methods run the call on a background thread and give the answer (null when there is
 * none) to the listener on the main thread.
 */
public class DAOApps {

	/**
	 * Called on the main thread through deliver; implementations must accept a null argument.
	 */
	public interface DAOListener {
		void onGetJSONFinished(JSONObject json);
	}

	/**
	 * The app object itself (the answer's "data"), which PackageChangeReceiver fills an AppBean from;
	 * null when there is none.
	 */
	public static JSONObject getAppByPackage(String pkg, Context mContext) {
		// A missing answer and an answer without a data object both give null.
		JSONObject answer = JSONfunctions.getJSONfromURLSigned(Constants.URL_GETAPP + Constants.URL_GETAPP_PACKAGE + pkg, mContext);
		return answer == null ? null : answer.optJSONObject("data");
	}

	public static JSONObject getAppByCode(String code, Context mContext) {
		// Unlike getAppByPackage, this returns the whole answer, not its data object.
		return JSONfunctions.getJSONfromURLSigned(Constants.URL_GETAPP + Constants.URL_GETAPP_CODE + code, mContext);
	}

	public static JSONObject getLatestReview(Context mContext) {
		return JSONfunctions.getJSONfromURLSigned(Constants.URL_LATESTREVIEWS, mContext);
	}

	public static JSONObject getNewSessionID(Context mContext) {
		return JSONfunctions.getJSONfromURLSigned(Constants.URL_GETNEWSESSIONID, mContext);
	}

	/**
	 * Redeems the install token made by the catalog's desktop site, sending this device's data.
	 */
	public static JSONObject getDesktopInstall(Context mContext, String installToken, String regId) {
		// The country comes from the current resource locale, e.g. "US" for en_US, and is empty
		// when the locale has no country.
		String country = mContext.getResources().getConfiguration().locale.getCountry();
		// Every value goes through encode, so a null value such as a missing regId is sent as an
		// empty parameter rather than as the text null.
		String url = Constants.URL_GETDESKTOPINSTALL + encode(installToken)
				+ "&" + Constants.URL_GETDESKTOPINSTALL_DEVICEID + "=" + encode(AppsZoomApplication.getOpenUDID())
				+ "&" + Constants.URL_GETDESKTOPINSTALL_DEVICEMANUFACTURER + "=" + encode(Build.MANUFACTURER)
				+ "&" + Constants.URL_GETDESKTOPINSTALL_DEVICEMODEL + "=" + encode(Build.MODEL)
				+ "&" + Constants.URL_GETDESKTOPINSTALL_DEVICEVERSION + "=" + encode(Build.VERSION.RELEASE)
				+ "&" + Constants.URL_GETDESKTOPINSTALL_GCM + "=" + encode(regId)
				+ "&" + Constants.URL_GETDESKTOPINSTALL_DEVICECOUNTRY + "=" + encode(country);
		return JSONfunctions.getJSONfromURLSigned(url, mContext);
	}

	/**
	 * query is appended to the url exactly as given, so the caller must encode its values.
	 */
	public void newLogin(String query, Activity mActivity, DAOListener listener) {
		getJSON(Constants.URL_NEW_LOGIN + query, mActivity, listener);
	}

	public void newLoginDevices(String query, Activity mActivity, DAOListener listener) {
		getJSON(Constants.URL_NEW_LOGIN_DEVICES + query, mActivity, listener);
	}

	public void getUserInfo(Activity mActivity, DAOListener listener) {
		getJSON(Constants.URL_GET_USER_INFO, mActivity, listener);
	}

	public void getNavConfiguration(Activity mActivity, DAOListener listener) {
		getJSON(Constants.URL_GET_NAV_CONGIG, mActivity, listener);
	}

	public void saveComment(String query, Activity mActivity, DAOListener listener) {
		getJSON(Constants.URL_SAVE_COMMENT + query, mActivity, listener);
	}

	public void saveForumReply(String query, Activity mActivity, DAOListener listener) {
		getJSON(Constants.URL_SAVE_FORUM_REPLY + query, mActivity, listener);
	}

	public void saveUserList(String query, Activity mActivity, DAOListener listener) {
		getJSON(Constants.URL_SAVE_USER_LIST + query, mActivity, listener);
	}

	public void saveForumTopic(String query, Activity mActivity, DAOListener listener) {
		getJSON(Constants.URL_SAVE_FORUM_TOPIC + query, mActivity, listener);
	}

	public void saveContentTimeline(String query, Activity mActivity, DAOListener listener) {
		getJSON(Constants.URL_SAVE_TIMELINE_CONTENT + query, mActivity, listener);
	}

	public void saveUserSettings(String query, Activity mActivity, DAOListener listener) {
		getJSON(Constants.URL_SAVE_USER_SETTINGS + query, mActivity, listener);
	}

	/**
	 * Multipart upload of the image file under fieldName, which is also the image type.
	 */
	public void uploadImage(final Activity mActivity, final String filePath, final String fieldName, final DAOListener listener) {
		// The upload blocks, so it runs on its own thread, and its result goes through deliver
		// like any other request.
		new Thread(new Runnable() {
			@Override
			public void run() {
				deliver(JSONfunctions.myUploadFile(Constants.URL_UPLOAD_IMAGE + Constants.URL_IMAGE_TYPE + fieldName,
						filePath, mActivity, fieldName), listener);
			}
		}).start();
	}

	/**
	 * Starts one thread per call; the listener is called on the main thread even when the answer
	 * is null.
	 */
	private void getJSON(final String url, final Activity mActivity, final DAOListener listener) {
		new Thread(new Runnable() {
			@Override
			public void run() {
				deliver(JSONfunctions.getJSONfromURLSigned(url, mActivity), listener);
			}
		}).start();
	}

	private void deliver(final JSONObject json, final DAOListener listener) {
		// A new Handler on the main looper each time; posting to it is what moves the callback off
		// the worker thread.
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				listener.onGetJSONFinished(json);
			}
		});
	}

	private static String encode(String value) {
		try {
			// null becomes the empty string, and spaces become + as form encoding does, e.g.
			// "Galaxy S5" is sent as Galaxy+S5.
			return URLEncoder.encode(value == null ? "" : value, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			// UTF-8 is a charset every Java platform must support, so this fallback to the raw
			// value is not reached in practice.
			return value;
		}
	}
}
