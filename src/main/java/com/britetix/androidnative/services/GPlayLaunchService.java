/*
 * Activity whose job depends on the "launchtype" intent extra. Type 0 looks up a downloaded APK
 * for the "pkg" extra and hands it to the system installer. Type 2 opens the "url" extra with
 * ACTION_VIEW. Both types finish at once. Type 1 shows a layout holding a WebView, loads the
 * "dwnurl" page in onStart and gives it ten seconds to navigate to a Play Store link; whichever
 * comes first, that link or the timer, opens Google Play. The launchedGPlay flag is set when Play
 * opens and is checked by the next onStart, which then closes the activity once the user comes
 * back.
 */
package com.britetix.androidnative.services;

import android.app.Activity;
import android.app.KeyguardManager;
import android.app.NotificationManager;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.SQLException;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Environment;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.britetix.androidnative.R;
import com.britetix.androidnative.dbadapters.RecentInstallDBAdapter;
import com.britetix.androidnative.extras.Utilities;
import com.britetix.androidnative.gui.helpers.ProgressBarHelper;
import com.britetix.androidnative.gui.helpers.VersionHelper;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Calendar;

/**
 * Activity that installs a downloaded APK, opens a URL, or loads a download
 * page and forwards the user to Google Play.
 */
public class GPlayLaunchService extends Activity {

	/**
	 * Package name, stored only by the direct-install type; it is used for tracking, the
	 * recent-install row and the timer's Play launch. The APK-installer branch uses a local of the
	 * same name, so this field stays null there.
	 */
	private String pkg;
	private String appCode;
	private ProgressBarHelper progressBarHelper;
	/**
	 * Created only when onStart loads a usable download page; cancelled once a Play link is caught
	 * and again in onDestroy.
	 */
	private CountDownTimer mCountDownTimer;
	private String dwnurl;
	/**
	 * True from opening Google Play until the next onStart, which calls gplayOut and finishes. It
	 * is only ever set on SDK ECLAIR or later.
	 */
	private boolean launchedGPlay;
	/**
	 * Values of the "launchtype" extra read in onCreate; a missing extra reads as 0, which is
	 * LAUNCH_TYPE_APKINSTALLER.
	 */
	public static final int LAUNCH_TYPE_APKINSTALLER = 0;
	public static final int LAUNCH_TYPE_DIRECTINSTALLER = 1;
	public static final int LAUNCH_TYPE_URL = 2;
	
	/**
	 * Instantiates a new GPlay launch service.
	 */
	public GPlayLaunchService() {
		launchedGPlay = false;
	}

	/**
	 * Watches navigation inside the download page and turns the first Play Store link it meets
	 * into a market intent.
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
			// Both the http and the https Play Store web prefixes are replaced by the market
			// scheme while the rest of the URL is kept (for example a details?id=x tail), so the
			// single market check below catches all three forms.
			if (url != null && url.startsWith("http://play.google.com/store/apps/")) {
				url = url.replaceFirst("http://play.google.com/store/apps/", "market://");
			}
			if (url != null && url.startsWith("https://play.google.com/store/apps/")) {
				url = url.replaceFirst("https://play.google.com/store/apps/", "market://");
			}

			if (url != null && url.startsWith("market://")) {
				// Cancelled first so the timer cannot open Play a second time.
				mCountDownTimer.cancel();
				// Only a market link that arrives while the progress bar is still showing starts
				// Play. Later links, or links after finishing, are swallowed because true is still
				// returned.
				if (progressBarHelper.isProgressBarShowing() && !isFinishing()) {
					progressBarHelper.dismissProgressBar();
					final String marketUrl = url;
					/*
					 * Google Play is launched after the current event has been handled.
					 */
					view.post(new Runnable() {
						@Override
						public void run() {
							reallyStartGPlay(view, marketUrl);
						}
					});
				}
				// Returning true stops the WebView from trying to load the market URL itself.
				return true;
			}

			// Any other URL, such as the redirects that lead to the Play link, loads normally in
			// the WebView.
			return false;
		}
	}

	/**
	 * Sends a "d" tracking event, opens the market URL, and falls back to the https web URL when
	 * no app handles market links. It then marks Play as launched and stores pkg with the current
	 * time in the recent-install table.
	 */
	private void reallyStartGPlay(final WebView view, final String url) {
        Utilities.appTracking("d", appCode, GPlayLaunchService.this, false, null, pkg);
		Intent mIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
		try {
			view.getContext().startActivity(mIntent);
		} catch (ActivityNotFoundException e) {
			/*
			 * Fallback to the web version of Google Play.
			 */
			String s = url.replaceFirst("market://", "https://play.google.com/store/apps/");
			Intent fallbackIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(s));
			view.getContext().startActivity(fallbackIntent);
		}
		/*
		 * Remember that Google Play has been launched.
		 */
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ECLAIR) {
			VersionHelper.gplayIn(GPlayLaunchService.this);
			// onStart reads this after the user returns and closes the activity.
			launchedGPlay = true;
		}

		/*
		 * app is added to recent install list
		 */
		RecentInstallDBAdapter mDbRecentInstallHelper = new RecentInstallDBAdapter(GPlayLaunchService.this);
		try {
			Calendar calendar = Calendar.getInstance();
			// Local time, formatted as year-month-day and then hour:minute:second on a 24-hour
			// clock.
			SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
			String formattedDate = df.format(calendar.getTime());
			mDbRecentInstallHelper.open();
			mDbRecentInstallHelper.createApp(pkg, formattedDate, appCode);
		} catch (SQLException s) {
			s.printStackTrace();
		} finally {
			// Runs in finally, so the adapter is closed even when open or createApp throws
			// SQLException.
			mDbRecentInstallHelper.close();
		}
	}

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        /*
		 * First of all, cancelling the notification.
		 */
        NotificationManager mNotificationManager = 
        (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);
        // Clears the notification with this fixed id before the intent is handled.
        mNotificationManager.cancel(8901);

        int launchType = getIntent().getIntExtra("launchtype", 0);
        try {
            // Needs the pkg extra. A type-0 intent without it matches none of the branches.
            if (launchType == LAUNCH_TYPE_APKINSTALLER && getIntent().hasExtra("pkg")) {
                String pkg = getIntent().getExtras().getString("pkg");
                /*
			 	* Installing the APK that has been downloaded.
				*/
                String filePath = getDirectory(pkg);
                // getDirectory returns null when the APK is found in neither folder; in that case
                // nothing is installed and the activity simply finishes.
                if (filePath != null) {
                    /*
                     * The APK file exists. Installation
                     * needs to be launched now.
                     */
                    /*
                     * appInstaller starts the install and is the
                     * function pre ICS for performing an installation.
                     */
                    if (Build.VERSION.SDK_INT < 14)
                        appInstaller(filePath);
                    else
                        appInstallerICS(filePath);
                }
                // Finishes even when no installer could be started; both install helpers also call
                // finish after starting their intent.
                finish();
            } else if (launchType == LAUNCH_TYPE_DIRECTINSTALLER) {
                // Only this type sets a layout and the fields. The WebView work waits for onStart,
                // which runs only when dwnurl is not null.
                setContentView(R.layout.launchingplay);
                pkg = getIntent().getExtras().getString("pkg");
                appCode = getIntent().getExtras().getString("appCode");
                dwnurl = getIntent().getExtras().getString("dwnurl");
                progressBarHelper = new ProgressBarHelper(findViewById(R.id.progressbarlayout));
            } else if (launchType == LAUNCH_TYPE_URL) {
                // Opens any URL with an external viewer. If no activity can handle it, the
                // activity just closes.
                final String url = getIntent().getExtras().getString("url");
                try {
                    Intent mIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                    startActivity(mIntent);
                    finish();
                } catch (ActivityNotFoundException e) {
                    e.printStackTrace();
                    finish();
                }
            }
        } catch (NullPointerException n) {
            // A missing extras bundle makes getExtras() return null; the resulting
            // NullPointerException ends up here, and the activity closes.
            n.printStackTrace();
            finish();
        }
    }

    /**
	 * Gets the directory.
	 *
	 * @param pkg the package name
	 * @return the directory
	 */
	private String getDirectory(String pkg) {
		
		// Tried first on external storage: for pkg "com.x" the path is the external root plus
		// /appszoomapks/com.x.apk.
		String returnDirectory = Environment.getExternalStorageDirectory() + "/appszoomapks/" + pkg + ".apk";
		File file = new File(returnDirectory);
		
		// Falls back when the file is missing, or when its canonical path leaves the folder, as a
		// pkg containing ".." segments would.
		if (!file.exists() || !isInsideFolder(new File(Environment.getExternalStorageDirectory() + "/appszoomapks"), file)) {
			PackageManager m = getPackageManager();
    		String s = getPackageName();
    		try {
				// Reads this app's own package info only to get its private data directory for the
				// second lookup.
				PackageInfo p = m.getPackageInfo(s, 0);
				returnDirectory = p.applicationInfo.dataDir + "/appszoomapks/" + pkg + ".apk";
				File dataFile = new File(returnDirectory);
				if (dataFile.exists() && isInsideFolder(new File(p.applicationInfo.dataDir + "/appszoomapks"), dataFile))
					return returnDirectory;
				
			} catch (PackageManager.NameNotFoundException e) {
				e.printStackTrace();
			} 
			// Reached when the data-dir copy is also missing or outside its folder, or when the
			// package lookup failed.
			returnDirectory = null;
		}
		
		return returnDirectory;
	}

	/**
	 * Compares canonical paths, which resolve ".." and symbolic links, so /a/b/../c is treated as
	 * /a/c. Appending the separator keeps a sibling such as /a/bx from matching folder /a/b. Any
	 * IOException counts as outside.
	 */
	private static boolean isInsideFolder(File folder, File file) {
		try {
			String base = folder.getCanonicalPath() + File.separator;
			return file.getCanonicalPath().startsWith(base);
		} catch (IOException e) {
			return false;
		}
	}
	
	/**
	 * Application installer for ICS.
	 *
	 * @param filePath the file path
	 */
	private void appInstallerICS(String filePath) {
		// The public install action, available from API 14. It names this app as the installer and
		// marks the source as known; the file URI is built from the absolute path.
		Intent installIntent = new Intent(Intent.ACTION_INSTALL_PACKAGE);
		installIntent.setData(Uri.parse("file:" + filePath));
		installIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		installIntent.putExtra(Intent.EXTRA_INSTALLER_PACKAGE_NAME, "com.britetix.androidnative");
		installIntent.putExtra(Intent.EXTRA_NOT_UNKNOWN_SOURCE, true);
		startActivity(installIntent);
		// Finishes so this activity does not stay behind the installer.
		finish();
	}
	
	/**
	 * Application installer.
	 * 
	 * @param filePath the file path
	 */
	private void appInstaller(String filePath) {
		// Before API 14, the system package-installer activity is addressed by its explicit class
		// name with a plain action string.
		Intent installIntent = new Intent("android.intent.action.PACKAGE_INSTALL");
		installIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		installIntent.setClassName("com.android.packageinstaller", "com.android.packageinstaller.PackageInstallerActivity");
		installIntent.setData(Uri.parse("file:" + filePath));
		startActivity(installIntent);
		finish();
	}

    /**
     * Load the page we want to have in the webview.
     */
    @Override
    public void onStart() {
        super.onStart();
        // Nothing runs while the keyguard restricts input. A locked screen therefore neither
        // finishes the activity nor loads the page; a later onStart does that.
        KeyguardManager myKM = (KeyguardManager) getSystemService(Context.KEYGUARD_SERVICE);
        if( !myKM.inKeyguardRestrictedInputMode() ) {
            // Play was opened earlier and this onStart means the user came back, so the activity
            // closes instead of showing the page again.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ECLAIR && launchedGPlay) {
                VersionHelper.gplayOut(this);
                /*
                 * The user has returned from Google Play,
                 * no reason to show the Launching Google Play page again.
                 */
                launchedGPlay = false;
                finish();
            } else if (dwnurl != null) {
                final WebView myWebView = (WebView) findViewById(R.id.dwnwebview);
                myWebView.setWebViewClient(new AZWebViewClient());
                WebSettings webSettings = myWebView.getSettings();
                webSettings.setJavaScriptEnabled(true);
                webSettings.setUseWideViewPort(true);
                // An empty dwnurl or the literal text "null" is skipped, so no page, progress bar
                // or timer is started.
                if (dwnurl != null && dwnurl.compareToIgnoreCase("") != 0 && dwnurl.compareToIgnoreCase("null") != 0) {
                    progressBarHelper.showProgressBar(this, getResources().getString(R.string.connecting_gplay));
                    myWebView.loadUrl(dwnurl);

                    // Ten seconds in total with unused one-second ticks. If no Play link has been
                    // caught by then, loading stops and Play is opened for pkg through
                    // Utilities.launchGplay.
                    mCountDownTimer = new CountDownTimer(10000, 1000) {
                        @Override
                        public void onTick(long millisUntilFinished) {
                            /*
                             * not using this
                             */
                        }

                        @Override
                        public void onFinish() {
                            myWebView.stopLoading();
                            Utilities.launchGplay(GPlayLaunchService.this, pkg, appCode, null, false, null);
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ECLAIR) {
                                launchedGPlay = true;
                            }
                        }
                    }.start();
                }
            }
        }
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
