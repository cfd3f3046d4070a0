package com.britetix.androidnative.gui;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.database.SQLException;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.text.Html;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.TextView;

import com.britetix.androidnative.AppsZoomApplication;
import com.britetix.androidnative.R;
import com.britetix.androidnative.dbadapters.RecentInstallDBAdapter;
import com.britetix.androidnative.extras.Utilities;
import com.britetix.androidnative.gui.helpers.ProgressBarHelper;
import com.britetix.androidnative.gui.helpers.VersionHelper;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class DirectInstallActivity extends Activity {
	private ProgressBarHelper progressBarHelper;
	/**
	 * The next four fields are filled from the installdata JSON in onCreate and read later by the
	 * click handler, the redirect path and the tracking calls.
	 */
	private String dwnurl;
	private String pkg;
	private String appCode;
	private String appName;
	/**
	 * Replaced on each tap. It is cancelled when a market redirect is caught and again in
	 * onDestroy.
	 */
	private CountDownTimer mCountDownTimer;
	/**
	 * Set on API 5 and above once the store has been opened; onStart reads it so that coming back
	 * from the store closes this screen.
	 */
	private boolean launchedGPlay = false;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.directinstalllayout);
		// Nothing in this class changes the result again, so the caller always receives 1.
		setResult(1);
		progressBarHelper = new ProgressBarHelper(findViewById(R.id.progressbarlayout));
		JSONObject data = null;
		appName = "";
		String appLogo = "";
		String userName = "";
		try {
			// getString throws JSONException as soon as any key is missing, leaving the later
			// fields at their defaults. finish() in the catch only schedules the close, and
			// onCreate keeps running.
			data = new JSONObject(getIntent().getExtras().getString("installdata"));
			pkg = data.getString("pkg");
			dwnurl = data.getString("dwnurl");
			appCode = data.getString("code");
			appName = data.getString("name");
			appLogo = data.getString("logo");
			userName = data.getString("username");
	
		} catch (JSONException j) {
			j.printStackTrace();
			finish();
		}

		// If "name" is missing, appName stays "", so this check also ends the screen.
		if(!appName.isEmpty() && !appLogo.isEmpty()) {

			((AppsZoomApplication)getApplication()).getImageLoader().DisplayImage(appLogo, (ImageView) findViewById(R.id.appicon), R.drawable.loadersmall);
			// The string resource is used as a format string with the app name as its argument,
			// and the result is then parsed as HTML.
			String readyString = String.format(getResources().getString(R.string.ready_to_install),appName);
			((TextView) findViewById(R.id.appname)).setText(Html.fromHtml(readyString));
			String welcomeString = String.format(getResources().getString(R.string.welcome_to_appszoom),userName);
			((TextView) findViewById(R.id.welcomeuser)).setText(Html.fromHtml(welcomeString));
		} else {
			finish();
		}

		final WebView myWebView = (WebView) findViewById(R.id.dwnwebview);
		WebViewClient mWebViewClient = new AZWebViewClient();
		myWebView.setWebViewClient(mWebViewClient);
		WebSettings webSettings = myWebView.getSettings(); 

		webSettings.setJavaScriptEnabled(true);
		webSettings.setUseWideViewPort(true);


		findViewById(R.id.viewappdown).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// compareToIgnoreCase rejects the literal text "null" in any case, for example
				// "NULL", as well as the empty string.
				if(dwnurl != null && dwnurl.compareToIgnoreCase("") != 0 && dwnurl.compareToIgnoreCase("null") != 0) {
					progressBarHelper.showProgressBar(DirectInstallActivity.this,getResources().getString(R.string.connecting_gplay));
					myWebView.loadUrl( dwnurl );

					// If the page never redirects to Google Play in time, open it directly. A
					// second tap replaces the first timer.
					if (mCountDownTimer != null)
						mCountDownTimer.cancel();
					// Fires onFinish once after 10000 ms. The 1000 ms ticks do nothing.
					mCountDownTimer = new CountDownTimer(10000, 1000) {
						@Override
						public void onTick(final long millisUntilFinished) {

						}

						@Override
						public void onFinish() {
							myWebView.stopLoading();
							Utilities.launchGplay(DirectInstallActivity.this, pkg, appCode, null,false,null);
							// ECLAIR is API level 5. Below it the flag stays false, so onStart
							// never closes the screen.
							if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.ECLAIR) {
								launchedGPlay = true;
							}
						}                  
					}.start();
					kmTrackApp("DOWNLOAD_DISCOVERERAPP_REFERRER-APP");

				}
			}
		});
		// Sent on every onCreate, including runs that have already called finish().
		kmTrackApp("VISIT_DISCOVERERAPP_REFERRER-APP");

	}

	@Override
	public void onStart() {
		super.onStart();
		// The flag is cleared before finish(), so a second onStart does not call gplayOut again.
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.ECLAIR) {
			if(launchedGPlay) {
				VersionHelper.gplayOut(DirectInstallActivity.this);
				launchedGPlay = false;
				finish();
			}
		}
	}
	/**
	 * Catches the download page's navigation so that store links open in the store app instead of
	 * inside the WebView.
	 */
	private class AZWebViewClient extends WebViewClient {
		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon) {
			super.onPageStarted(view, url, favicon);
		}
		@Override
		public void onPageFinished(WebView view, String url) {

			super.onPageFinished(view, url);
		}
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			boolean returnvalue = false;
			if(url != null && url.startsWith("http://play.google.com/store/apps/")) {
				url = url.replaceFirst("http://play.google.com/store/apps/", "market://");
			}
			if(url != null && url.startsWith("https://play.google.com/store/apps/")) {
				url = url.replaceFirst("https://play.google.com/store/apps/", "market://");
			}
			if(url != null && url.startsWith("market://")) {
				

				returnvalue = true;
				// Cancelling here keeps onFinish from opening the store a second time.
				mCountDownTimer.cancel();
				// The visible progress bar acts as a one-time guard. The first market redirect
				// dismisses it and launches the store; later redirects are only blocked from
				// loading.
				if(progressBarHelper.isProgressBarShowing() && !isFinishing()) {
					progressBarHelper.dismissProgressBar();
					final String url2 = url;
					// Posting defers the launch until after this callback has returned.
					view.post(new Runnable() {
						@Override
						public void run() {
							DirectInstallActivity.this.reallyStartGPlay(view, url2);
						}
					});
				}
			} 
			return returnvalue;
		}
	
		
	}
	private void reallyStartGPlay(final WebView view,  final String url) {
		Utilities.appTracking("d", appCode, DirectInstallActivity.this, false,null,pkg);
		((AppsZoomApplication)getApplicationContext()).sendEvent("App_Download","Download_From","Direct_Install");
		Intent mIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
		try {
			view.getContext().startActivity(mIntent);
		} catch (ActivityNotFoundException e) {
			String s = url.replaceFirst("market://", "https://play.google.com/store/apps/");

			Intent mIntent1 = new Intent(Intent.ACTION_VIEW, Uri.parse(s));
			view.getContext().startActivity(mIntent1);
		}
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.ECLAIR) {
			
			VersionHelper.gplayIn(DirectInstallActivity.this);
			launchedGPlay = true;
		}
		RecentInstallDBAdapter mDbRecentInstallHelper = null;
		mDbRecentInstallHelper = new RecentInstallDBAdapter(DirectInstallActivity.this);
		try {
			Calendar calendar = Calendar.getInstance();
			SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
			String formattedDate = df.format(calendar.getTime());
			// close() sits in finally, so the adapter is closed after a successful insert and
			// after an SQLException alike.
			mDbRecentInstallHelper.open();
			mDbRecentInstallHelper.createApp(pkg, formattedDate, appCode);
		} catch (SQLException s) {
			s.printStackTrace();
		} finally {
			mDbRecentInstallHelper.close();
		}

	}
	/**
	 * Tags each event with the current appName, appCode and a fixed referer value.
	 */
	private void kmTrackApp(String event) {
		  HashMap<String, String> data = new HashMap<String, String>();
		  data.put("app_name", appName);
		  data.put("app_code", appCode);
		  data.put("referer", "desktop-referrer-download");
		  ((AppsZoomApplication)getApplication()).kmTrackEvent(event, data);
	  }

	  @Override
	  public void onResume() {
	    super.onResume();
	  }

	  // A screen left before the timer ran out does not open Play.
	  @Override
	  public void onDestroy() {
	    if (mCountDownTimer != null)
	      mCountDownTimer.cancel();
	    super.onDestroy();
	  }
	  
}
