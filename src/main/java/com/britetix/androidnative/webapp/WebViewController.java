/*
 * Owns the catalog WebView. setupWebView configures it once, registers WebAppInterface as
 * AZAndroid and loads the first page. Every catalog navigation goes through customUrlLoader, which
 * appends the azandroid and mobsite query flags and sends token, signature, session, device and
 * version headers. AZWebViewClient hands mailto and Play links to other apps, sends other hosts to
 * the browser, and reroutes catalog URLs that lack a flag. goBack saves the flag-free URL in
 * prevUrl for reloadPage(false), and setupNFC keeps appBean for the app page.
 */
package com.britetix.androidnative.webapp;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.nfc.NfcAdapter;
import android.os.Build;
import android.util.Log;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.britetix.androidnative.AppsZoomApplication;
import com.britetix.androidnative.R;
import com.britetix.androidnative.beans.AppBean;
import com.britetix.androidnative.extras.Utilities;
import com.britetix.androidnative.gui.core.ParallelActivity;
import com.britetix.androidnative.gui.helpers.ConfirmationHelper;
import com.britetix.androidnative.helpers.VersionHelper;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class WebViewController extends ParallelActivity {

	/**
	 * Written only by goBack and null until then; reloadPage(false) loads it.
	 */
	private String prevUrl;
	
	/**
	 * Non-null while an app page is shown. It stops history clearing in onPageFinished and selects
	 * app-page tracking for market links.
	 */
	private AppBean appBean;
	private NfcAdapter nfcAdapter;

	/**
	 * Base URL picked by locale in setupWebView; loadAZPage appends a path to it.
	 */
	private String mUrl;
	private WebView myWebView = null;

	public WebViewController(Activity mActivity) {
		super(mActivity);
	}
	
	public void setupWebView(String url) {
		// Stays empty if reading the configuration locale throws.
		String locale = "";
		try {
			locale = getResources().getConfiguration().locale.getLanguage();
		} catch (NullPointerException n) {
			n.printStackTrace();
		}
		mUrl = "https://m.appcatalog.example";
		// Only Spanish selects a language subdomain; every other language keeps the default base.
		if (!locale.isEmpty() && locale.equalsIgnoreCase("es"))
			mUrl = "https://" + locale + ".appcatalog.example";
		
		try {
	        // This guard makes later calls do nothing, so a url passed on a second call is not
	        // loaded.
	        if (myWebView == null) {
				myWebView = (WebView) findViewById(R.id.webview);
		        myWebView.setWebViewClient(new AZWebViewClient());
				WebAppInterface mWebAppInterface = new WebAppInterface(getActivity());
				WebSettings webSettings = myWebView.getSettings();
				webSettings.setJavaScriptEnabled(true);
				webSettings.setUseWideViewPort(false);
				webSettings.setBuiltInZoomControls(false);
				webSettings.setSupportZoom(false);
				// Makes the bridge visible to page scripts; the onclick injected by isInstalledApp
				// calls it by this name.
				myWebView.addJavascriptInterface(mWebAppInterface, "AZAndroid");
				// When offline, the error dialog is shown and no page is loaded.
				if (Utilities.isOnline(getActivity())) {
					if (!url.isEmpty())	customUrlLoader(url);
					else customUrlLoader(mUrl);
				}
				else showInternetError();
	        }
		} catch (NullPointerException n) {
			n.printStackTrace();
		}
	}

	public void loadAZPage(String urlPart) {
		customUrlLoader(mUrl + urlPart);
	}

	public void loadAZUrl(String url) {
		customUrlLoader(url);
	}
	
	public void loadUrl(String url) {
    	if (myWebView != null)
    		myWebView.loadUrl(url);
	}
	
	/**
	 * Parses twice so that the original scheme, authority and fragment survive while the second
	 * copy gets the two flags appended.
	 */
	private void customUrlLoader(String url) {
		Uri urlParsedOriginal = Uri.parse(url);
		Uri urlParsed = Uri.parse(url);
		
        Uri.Builder uri = urlParsed.buildUpon();
        uri.appendQueryParameter("azandroid", "1");
        uri.appendQueryParameter("mobsite", "1");
        urlParsed = uri.build();
		// Only the path and query are signed; for example "/apps?x=1" becomes
		// "/apps?x=1&azandroid=1&mobsite=1", and that string is hashed by Utilities.md5.
		url = urlParsed.getEncodedPath() + "?" + urlParsed.getEncodedQuery();
		SharedPreferences userPrefs = getSharedPreferences("ANDROIDZOOMAPP_PREFS", Context.MODE_PRIVATE);
		String azSession = userPrefs.getString("azsession", null);
		String publicKey = userPrefs.getString("public_token", null);
		String apiSignature = Utilities.md5(getActivity(), url);
		
		Map<String, String> extraHeaders = new HashMap<String, String>();
		// Token and signature are sent together, and only when a public_token is stored.
		if (publicKey != null) {
			extraHeaders.put("aztoken", publicKey);
			extraHeaders.put("azsignature", apiSignature);
		}
		
		if (azSession != null) extraHeaders.put("azsession", azSession);
		
		// The device id header is left out when getOpenUDID returns "ERROR".
		if (!AppsZoomApplication.getOpenUDID().equalsIgnoreCase("ERROR")) extraHeaders.put("deviceid", AppsZoomApplication.getOpenUDID());
		try {
			extraHeaders.put("versioncode", "" + getActivity().getPackageManager().getPackageInfo(getActivity().getPackageName(), 0).versionCode);
		} catch (NullPointerException | PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		
        try {
			String locale = getResources().getConfiguration().locale.getLanguage();
			extraHeaders.put("Accept-Language", locale);
		} catch (NullPointerException n) {
			n.printStackTrace();
		}
		
		// Rebuilt as the scheme, "://", the authority, the signed path and query, and then any
		// original fragment, so the fragment is not covered by the signature.
		myWebView.loadUrl(urlParsedOriginal.getScheme() + "://" + urlParsedOriginal.getEncodedAuthority() + url
				+ (urlParsedOriginal.getEncodedFragment() != null ? "#" + urlParsedOriginal.getEncodedFragment() : ""), extraHeaders);
	}

	/**
	 * Saves the current URL before stepping back, so prevUrl holds the page being left. Returns
	 * false when there is no history, or when the WebView or its URL is null.
	 */
	public boolean goBack() {
		try {
			// For "/p?azandroid=1&mobsite=1" the chain below gives "/p?mobsite=1" and then "/p".
			// The "?flag&" form is replaced first so the next parameter keeps its "?".
			String url = myWebView.getUrl();
	        /*
	         * Remove the query parameters added by customUrlLoader from the URL
	         * kept for reloading. Without history it is the page to reload.
	         */
	        String newUrl = url.replaceAll("\\?azandroid=1&", "?").replaceAll("&azandroid=1", "").replaceAll("\\?azandroid=1", "").replaceAll("\\?mobsite=1&", "?").replaceAll("&mobsite=1", "").replaceAll("\\?mobsite=1", "");
			prevUrl = newUrl;
			if (myWebView.canGoBack()) {
				myWebView.goBack();
				return true;
			}
		} catch (NullPointerException n) {
			n.printStackTrace();
		}
		return false;
	}

	/**
	 * false reloads prevUrl through customUrlLoader, which adds the flags and headers again; true
	 * reloads the current page unchanged.
	 */
	public void reloadPage(boolean realReload) {
		if (realReload)	myWebView.reload();
		else customUrlLoader(prevUrl);
	}
	
	/**
	 * Valid JSON with a live activity stores the app, updates the download button and, from API
	 * 14, builds the NFC message from the app JSON. Any other call disables foreground dispatch on
	 * the adapter stored earlier.
	 */
	public void setupNFC(JSONObject mJsonObject) {
		if (mJsonObject != null && getActivity() != null && !getActivity().isFinishing()) {
			appBean = new AppBean();
			appBean.fillApp(mJsonObject);
			isInstalledApp();
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
				nfcAdapter = VersionHelper.onCreateNfc(getActivity(), appBean.getJSONApp().toString());
			}
		} else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
			VersionHelper.onDisableForegroundDispatch(getActivity(), nfcAdapter);
		}
	}
	
	/**
	 * getPackageInfo throws NameNotFoundException when the package is absent; that exception is
	 * the not-installed signal.
	 */
	private void isInstalledApp() {
		PackageManager pm = getActivity().getPackageManager();
		boolean app_installed = false;
		try {
		    pm.getPackageInfo(appBean.pkg, PackageManager.GET_ACTIVITIES);
		    app_installed = true;
		}
		catch (PackageManager.NameNotFoundException e) {
		    app_installed = false;
		}
		if (app_installed) {
			/*
			 * The name goes into a single-quoted JavaScript string.
			 */
			String appName = String.valueOf(appBean.name).replace("\\", "\\\\").replace("'", "\\'");
			// Replaces the download button's content with the Open label and the app name,
			// disables its link, and makes a tap call AZAndroid.openApp with the package.
			myWebView.loadUrl("javascript: $('.download-big').empty();" +
					"$('.download-big').append('" + 
					getString(R.string.open) + 
					"<span class=\"app-name\">" + appName +
					"</span>');" +
					"$('.download-big').attr" +
					"(\"href\", \"javascript:void(0);\");"+
					"$('.download-big').attr" +
					"(\"onclick\", \"AZAndroid.openApp('" + appBean.pkg + "');\");");
			// This app's own page gets its button greyed out as well.
			if (appBean.pkg.equalsIgnoreCase("com.britetix.androidnative"))
				myWebView.loadUrl("javascript: $('.download-big').css({'background-color': '#CCC', 'border-bottom': '3px solid #A5A5A5'});");
		}
	}
	
	public void unsetApp() {
		appBean = null;
	}
	
	/**
	 * Returns the "order" query value of the current page, or null when the page has none.
	 */
	public String getOrder() {
		String url = myWebView.getUrl();
		Uri urlParsed = Uri.parse(url);
		String pageOrder = urlParsed.getQueryParameter("order");
		return pageOrder;
	}
	
	public String getUrl() {
		return myWebView.getUrl();
	}

	/**
	 * Applies the same flag-stripping chain as goBack to the current URL.
	 */
	public String getUrlWithoutParameters() {
		return myWebView.getUrl().replaceAll("\\?azandroid=1&", "?").replaceAll("&azandroid=1", "").replaceAll("\\?azandroid=1", "").replaceAll("\\?mobsite=1&", "?").replaceAll("&mobsite=1", "").replaceAll("\\?mobsite=1", "");
	}
	
	/**
	 * Shows and hides progress around each load and decides which URLs stay inside the WebView.
	 */
	private class AZWebViewClient extends WebViewClient {

		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon) {
			 Log.v("az - discoverer", url);
			 /*
			  * Search is hidden while a page is loading.
			  */
			 getActions().setIsSearchVisible(false);
			 // The progress bar shown here is hidden again in onPageFinished.
			 getActions().showProgressBar();
		}

		@Override
		public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);
            getActions().hideProgressBar();

            Uri urlParsed = Uri.parse(url);
    		String urlPath = urlParsed.getPath();
            
            try {
            	// With no app page active, finishing the catalog home (no path, "/" or "/android")
            	// clears history, so Back cannot go behind the home page. A null host throws, and
            	// the exception is caught below.
            	if (appBean == null && urlParsed.getHost().contains("appcatalog") &&
            		(urlPath == null || urlPath.equalsIgnoreCase("/") || urlPath.equalsIgnoreCase("/android")) ) {
            		myWebView.clearHistory();
            	}
            	
            } catch (NullPointerException n) {
            	n.printStackTrace();
            }

            /*
             * Refresh the options menu for the page that has been loaded.
             */
            getActivity().invalidateOptionsMenu();
        }

		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			boolean isOverriden = false;
			// mailto links go to an external app and never load in the WebView.
			if (url != null && url.startsWith("mailto:")) {
				view.getContext().startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
				isOverriden = true;
			} else {
				if (url != null && url.startsWith("http://play.google.com/store/apps/")) {
					url = url.replaceFirst("http://play.google.com/store/apps/", "market://");
				}
				if (url != null && url.startsWith("https://play.google.com/store/apps/")) {
					url = url.replaceFirst("https://play.google.com/store/apps/", "market://");
				}
				
				// A set appBean means the link came from an app page: a download is tracked for
				// its code and package and reported as App_Page. Otherwise it is reported as
				// Home_Page.
				if (url != null && url.startsWith("market://")) {
					if (appBean != null) {
						Utilities.appTracking("d", appBean.code, getActivity(), false, "discoverer", appBean.pkg);
						((AppsZoomApplication)getActivity().getApplicationContext()).sendEvent("App_Download", "Download_From", "App_Page");
					} else {
						((AppsZoomApplication)getActivity().getApplicationContext()).sendEvent("App_Download", "Download_From", "Home_Page");
					}
					try {
						view.getContext().startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
					} catch (ActivityNotFoundException e) {
						/*
						 * Fallback to the web version of Google Play.
						 */
						url = url.replaceFirst("market://", "https://play.google.com/store/apps/");
						view.getContext().startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
					}
					// Records the launch both through gplayIn and on the hosting activity.
					com.britetix.androidnative.gui.helpers.VersionHelper.gplayIn(getActivity());
					getActivity().setLaunchedGPlay();
					isOverriden = true;
				} else {
					// A catalog URL missing either flag is sent again through customUrlLoader,
					// which adds the flags and headers. A catalog URL with both flags falls
					// through to false, and the WebView loads it itself, which stops the reroute
					// from repeating.
					Uri urlParsed = Uri.parse(url);
					boolean catalogHost = Utilities.isCatalogHost(urlParsed.getHost());
					if (catalogHost && urlParsed.getQueryParameter("azandroid") == null) {
						customUrlLoader(url);
						isOverriden = true;
					} else if (catalogHost && urlParsed.getQueryParameter("mobsite") == null) {
						/*
						 * If a query parameter is missing, don't load the URL
						 * directly in WebView, but call customUrlLoader.
						 */
						customUrlLoader(url);
						isOverriden = true;
					}
					else if (!catalogHost) {
						/*
						 * Open other domains in external browser.
						 */
						view.getContext().startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
						// Other hosts open in an external browser.
						isOverriden = true;
					}
				}
			}
			return isOverriden;
		}

        @Override
        public void onReceivedError (WebView view, int errorCode, String description, String failingUrl) {
            Log.i("WEB_VIEW_TEST", "error code:" + errorCode);
            view.loadUrl("");
            super.onReceivedError(view, errorCode, description, failingUrl);
        }
	}

	/**
	 * For timeline or post views, goBack stores the current page in prevUrl and steps back;
	 * reloadPage(false) then loads that stored URL again through customUrlLoader.
	 */
	public void checkRefresh() {
		if (getActions().getViewId() != null && 
			(getActions().getViewId().contains("timeline") || getActions().getViewId().contains("post"))) {
			goBack();
			reloadPage(false);
		}
	}
	
	/**
	 * Accept closes the dialog and finishes the activity; the cancel callback does nothing.
	 */
	public void showInternetError() {
		ConfirmationHelper mConfirmationHelper = getActivity().getConfirmationHelper(new ConfirmationHelper(findViewById(R.id.confirmationview), new ConfirmationHelper.ConfirmationHelperCallback () {
			@Override
			public void onConfirmationHelperAccept() {
				getActivity().getConfirmationHelper().dismissConfirmationView();
				getActivity().finish();
			}

			@Override
			public void onConfirmationHelperCancelled() {
			}
		}));
		mConfirmationHelper.showConfirmationView(getActivity(), getString(R.string.error), getString(R.string.nointernet), getString(R.string.accept), "");
	}

}
