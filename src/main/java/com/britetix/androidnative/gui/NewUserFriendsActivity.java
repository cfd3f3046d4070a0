/*
 * Shows the friends step of new-user sign-up in a WebView that has JavaScript and an "AZAndroid"
 * bridge object. Every load on the storefront host goes through myUrlLoader, which adds app flags
 * to the query and attaches token, signature, session, device and language headers. The
 * WebViewClient finishes the activity when a URL signals login success, reloads storefront links
 * through myUrlLoader and opens other hosts in an outside app.
 */
package com.britetix.androidnative.gui;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import com.britetix.androidnative.AppsZoomApplication;
import com.britetix.androidnative.R;
import com.britetix.androidnative.extras.Utilities;
import com.britetix.androidnative.webapp.WebAppInterface;

import java.util.HashMap;
import java.util.Map;

public class NewUserFriendsActivity extends Activity {
	private WebView myWebView = null;

	@SuppressLint({ "SetJavaScriptEnabled", "JavascriptInterface" })
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		// The action bar is hidden when present so the page fills the screen.
		try {
			if (getActionBar() != null)
				getActionBar().hide();

		} catch (NullPointerException e) {
			e.printStackTrace();
		}

		setContentView(R.layout.login);

		myWebView = (WebView) findViewById(R.id.webview);
		myWebView.setWebViewClient(new AZWebViewClient());
		WebAppInterface mWebAppInterface = new WebAppInterface(this);

		WebSettings webSettings = myWebView.getSettings();
		webSettings.setJavaScriptEnabled(true);
		webSettings.setUseWideViewPort(false);
		// Page scripts reach WebAppInterface under the name "AZAndroid".
		myWebView.addJavascriptInterface(mWebAppInterface, "AZAndroid");
		myUrlLoader("https://m.storefront.example/newuser/login_step_friends");
	}

	// Loads the page with the app flags and the signed session headers
	private void myUrlLoader(String url) {

		// For example, path "/newuser/login_step_friends" gives urlPart
		// "/newuser/login_step_friends?azandroid=1&mobsite=1"; the flags always make the query
		// non-empty.
		Uri urlParsed = Uri.parse(url);
		Uri.Builder uri = urlParsed.buildUpon();
		uri.appendQueryParameter("azandroid", "1");
		uri.appendQueryParameter("mobsite", "1");
		urlParsed = uri.build();
		String urlPart = urlParsed.getEncodedPath() + "?" + urlParsed.getEncodedQuery();
		SharedPreferences userPrefs = getSharedPreferences(
				"ANDROIDZOOMAPP_PREFS", Context.MODE_PRIVATE);
		String azSession = userPrefs.getString("azsession", null);
		String publicKey = userPrefs.getString("public_token", null);

		// The signature covers only the path and query, not the host, and is sent only together
		// with a token.
		String apiSignature = Utilities.md5(this, urlPart);

		Map<String, String> extraHeaders = new HashMap<String, String>();

		if (publicKey != null) {
			extraHeaders.put("aztoken", publicKey);
			extraHeaders.put("azsignature", apiSignature);
		}
		if (azSession != null)
			extraHeaders.put("azsession", azSession);

		// The device id header is left out when getOpenUDID reports "ERROR".
		if (!AppsZoomApplication.getOpenUDID().equalsIgnoreCase("ERROR"))
			extraHeaders.put("deviceid", AppsZoomApplication.getOpenUDID());

		try {
			String locale = getResources().getConfiguration().locale
					.getLanguage();

			extraHeaders.put("Accept-Language", locale);
		} catch (NullPointerException e) {
			e.printStackTrace();
		}
		// The page is always requested from the fixed storefront host, because the host of the
		// incoming URL is dropped when urlPart is built.
		myWebView.loadUrl("https://m.storefront.example" + urlPart, extraHeaders);

	}

	private class AZWebViewClient extends WebViewClient {
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {

			// Any URL containing "loginok" counts as a successful login: a toast is shown and the
			// screen closes.
			if (url.equals("azandroidapp://loginok")
					|| url.equals("azandroidapp://loginok#") || url.contains("loginok")) {
				Toast.makeText(NewUserFriendsActivity.this, getResources()
						.getString(R.string.logged), Toast.LENGTH_LONG).show();
				finish();
				return true;
			} else {
				Uri urlParsed = Uri.parse(url);
				boolean storefrontHost = urlParsed.getHost() != null
						&& (urlParsed.getHost().equals("storefront.example") || urlParsed.getHost().endsWith(".storefront.example"));

				// A storefront URL without the azandroid flag is reloaded with headers; once the
				// flag is present, returning false lets the WebView load it, which stops the
				// reload from repeating.
				if (storefrontHost
						&& urlParsed.getQueryParameter("azandroid") == null) {
					myUrlLoader(url);

					return true;
				} else if (!storefrontHost) {
					// Other sites open outside the app, away from the page bridge.
					startActivity(new Intent(Intent.ACTION_VIEW, urlParsed));
					return true;
				}

			}

			return false;
		}

		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon) {

		}

		@Override
		public void onPageFinished(WebView view, String url) {
			super.onPageFinished(view, url);

		}
	}

	@Override
	public void onStop() {
		super.onStop();

	}

	@Override
	public void onDestroy() {
		super.onDestroy();

		// Drops the view reference once the activity is destroyed.
		myWebView = null;

	}

	@Override
	public void onResume() {
		super.onResume();

	}

}
