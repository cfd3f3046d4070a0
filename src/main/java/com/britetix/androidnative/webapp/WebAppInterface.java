/*
 * Bridge object that page JavaScript calls through the name under which WebViewController
 * registers it. These calls arrive on a WebView background thread, so every method that touches
 * the UI posts its work to mHandler, which is bound to the thread that constructs this object.
 * setupView sets its three action flags directly before posting, and trackScreen calls the
 * application straight away. openApp counts repeated launches of this app itself in launchTimes.
 */
package com.britetix.androidnative.webapp;

import android.app.Activity;
import android.os.Handler;
import android.webkit.JavascriptInterface;
import android.widget.Toast;

import com.britetix.androidnative.AppsZoomApplication;
import com.britetix.androidnative.extras.Utilities;
import com.britetix.androidnative.gui.core.ParallelActivity;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Class to provide JavaScript interface from webpages.
 */
public class WebAppInterface extends ParallelActivity {

	/**
	 * Passed to launchBriteTix before each increment: the first call passes 0, the second 1, and
	 * so on. Other packages do not change it.
	 */
	private int launchTimes;
	/**
	 * Bound to the constructing thread's looper; each Runnable below runs there instead of on the
	 * JavaScript thread.
	 */
	private final Handler mHandler = new Handler();

	/**
	 * Instantiates a new web app interface.
	 *
	 * @param mActivity the m activity
	 */
	public WebAppInterface(Activity mActivity) {
		super(mActivity);
		launchTimes = 0;
	}

	/**
	 * Provide toast message from webpage.
	 * 
	 * @param toast
	 *            the toast
	 */
	@JavascriptInterface
	public void showToast(final String toast) {
		// The toast must be shown from the handler thread, not from the JavaScript thread.
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				Toast.makeText(getActivity(), toast, Toast.LENGTH_SHORT).show();
			}
		});
	}

	@JavascriptInterface
	public void trackScreen(String screenName) {
        ((AppsZoomApplication) getActivity().getApplicationContext()).trackScreen(screenName);
	}

	@JavascriptInterface
	public void setTitle(final String title, final int position) {
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				// Keeps the action bar's current view status and view id and changes only the
				// title and position.
				getActions().setManuallyTitle(title, position, getActions().getViewStatus(), getActions().getViewId());
			}
		});
	}

	@JavascriptInterface
	public void pleaseLogin() {
		mHandler.post(new Runnable() {
			@Override
			public void run() {
                getUser().loginUser(3);
			}
		});
	}

	@JavascriptInterface
	public void setAppInfo(final String appInfo) {
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				try {
					// Malformed JSON is printed and ignored, so NFC keeps its previous state.
					getWebView().setupNFC(new JSONObject(appInfo));
				} catch (JSONException j) {
					j.printStackTrace();
				}
			}
		});
	}

	@JavascriptInterface
	public void setupView(final String view, final String title, final int position, final String data) {
		// Flags are matched as substrings of one view string; for example "catlist showsearch
		// back" turns on search only.
		getActions().setShowEdit(view.contains("showedit"));
		getActions().setShowSearch(view.contains("showsearch"));
		getActions().setShowOrders(view.contains("showorders"));

		// Any view that is not discovery_app clears the NFC app through setupNFC(null) before the
		// title is set.
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				/*
				 * BE CAREFUL WITH INITIALIZATION OF id !!
				 */
				if (!view.contains("discovery_app")) 
					getWebView().setupNFC(null);
				
				// "catlist" gives 1, while "forums_category" or "forums_search" give 0 even next
				// to catlist. A "back" marker then adds 10, so "catlist back" becomes 11 and
				// "forums_search back" becomes 10.
				int id = 0;
				if (view.contains("catlist") || view.contains("forums_category") || view.contains("forums_search")) {
					id = 1;
					if (view.contains("forums_category") || view.contains("forums_search"))
						id = 0;
					try {
						// Null or malformed data is printed and skipped, and the title is still
						// set below.
						JSONArray mJsonArray = new JSONArray(data);
						getActions().setCategoriesList(mJsonArray, view);
					} catch (JSONException | NullPointerException e) {
						e.printStackTrace();
					}
				}
				if (view.contains("back")) {
					id += 10;
				}
				getActions().setManuallyTitle(title, position, id, view);
			}
		});
	}

	@JavascriptInterface
	public void setListPosition(final int position) {
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				getActions().setActionBarListPosition(position);
			}
		});
	}

	@JavascriptInterface
	public void openApp(final String pkg) {
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				// The case-insensitive match sends this app's own package to launchBriteTix; every
				// other package goes to launchApp.
				if (!pkg.equalsIgnoreCase("com.britetix.androidnative"))
					Utilities.launchApp(getActivity(), getActivity().getPackageManager(), pkg);
				else {
					Utilities.launchBriteTix(getActivity(), launchTimes);
					launchTimes++;
				}
			}
		});			
	}	

}
