/*
 * Hosts the main screen: a navigation drawer over a web view, deep-link handling, and a Google+
 * sign-in that feeds a server login. onCreate starts third-party SDKs, builds the PlusClient,
 * reads launch extras, deep links and NFC intents into the shared Actions object, and then starts
 * a GetUIdAsyncTask. When the PlusClient connects while no user is logged in, onConnected calls
 * azLogin, which fetches a token off the main thread and posts the server login back to it. New
 * accounts go through getNewUserToken to NewUserActivity, whose result returns through
 * onActivityResult. Actions and User are created lazily on first use and shared by the fragments
 * and helpers.
 */
package com.britetix.androidnative;

import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentManager;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.SharedPreferences;
import android.net.Uri;
import android.nfc.NfcAdapter;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarActivity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import com.britetix.androidnative.async.GetUIdAsyncTask;
import com.britetix.androidnative.beans.AppBean;
import com.britetix.androidnative.dao.DAOApps;
import com.britetix.androidnative.extras.Constants;
import com.britetix.androidnative.gui.NewUserActivity;
import com.britetix.androidnative.gui.core.Actions;
import com.britetix.androidnative.gui.core.User;
import com.britetix.androidnative.gui.fragments.NavigationDrawerFragment;
import com.britetix.androidnative.gui.helpers.ConfirmationHelper;
import com.britetix.androidnative.helpers.VersionHelper;
import com.britetix.androidnative.webapp.WebViewController;
import com.appszoom.appszoomsdk.AppsZoom;
import com.facebook.FacebookSdk;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.auth.GoogleAuthException;
import com.google.android.gms.auth.GoogleAuthUtil;
import com.google.android.gms.auth.UserRecoverableAuthException;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesClient;
import com.google.android.gms.plus.PlusClient;
import com.google.android.gms.plus.model.people.Person;
import com.mobonaut.sdk.Mobonaut;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import org.json.JSONException;
import org.json.JSONObject;

public class AppsZoomViewActivity extends ActionBarActivity
		implements NavigationDrawerFragment.NavigationDrawerCallbacks,
        GooglePlayServicesClient.ConnectionCallbacks,
        GooglePlayServicesClient.OnConnectionFailedListener {
	/**
	 * Used for both connection-failure resolutions and recoverable auth consent screens; an OK
	 * result for either reconnects the PlusClient in onActivityResult.
	 */
	private static final int REQUEST_CODE_RESOLVE_ERR = 9000;

	/**
	 * Fragment managing the behaviors, interactions and presentation of the
	 * navigation drawer.
	 */
	private NavigationDrawerFragment mNavigationDrawerFragment;

	private Actions mActions;
	private User mUser;

	private PlusClient mPlusClient;
	private String mAccountName;
	private ConnectionResult mConnectionResult;
	/**
	 * Set from outside through setLaunchedGPlay; onStart consumes it once the user returns and
	 * then clears it.
	 */
	private boolean launchedGPlay = false;

	private WebViewController mWebViewController;

	/**
	 * Only the first drawer selection installs the placeholder fragment; every later selection
	 * loads a page in the web view instead.
	 */
	private boolean mFirst = true;

	/**
	 * Holds the server token from a login response that reported a new user; while it is non-null,
	 * azLogin skips the server login and goes straight to getNewUserToken, which clears it after
	 * launching NewUserActivity.
	 */
	private String newUserAZToken;
	private String newUserName;

	private ConfirmationHelper mConfirmationHelper;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		AppsZoom.start(this);
		Mobonaut.startWithDisclosure(this);
		FacebookSdk.sdkInitialize(this.getApplicationContext());
		setContentView(R.layout.activity_apps_zoom_view);

		// Creates the shared Actions early, before the drawer setup and the extras handling below
		// use it.
		getActions();
		mPlusClient = new PlusClient.Builder(this, this, this)
				.setActions("http://schemas.google.com/AddActivity")
				.build();

		mNavigationDrawerFragment = (NavigationDrawerFragment) getFragmentManager()
				.findFragmentById(R.id.navigation_drawer);

		// Set up the drawer.
		mNavigationDrawerFragment.setUp(
				R.id.navigation_drawer,
				(DrawerLayout) findViewById(R.id.drawer_layout));

        mWebViewController = new WebViewController(this);
		Bundle extras = getIntent().getExtras();
		if (extras != null) {
				// Any extras present set both the widget app and the notification URL, even when
				// the keys are absent.
				getActions().setWidgetAppBean((AppBean)extras.getSerializable("widget_package"));
				getActions().setNotifUrl(extras.getString("url"));
			// A missing "source" reads as 0, so any launch with extras but no source is counted as
			// a widget launch.
			if (extras.getInt("source", 0) == 0) {
				((AppsZoomApplication) this.getApplicationContext()).sendEvent("App_Launch", "Launch_Source", "Widget");
			}
			else if (extras.getInt("source", 0) == 1) {
				((AppsZoomApplication) this.getApplicationContext()).sendEvent("App_Launch", "Launch_Source", "Notification");
			}
			else if (extras.getInt("source", 0) == 2) {
				((AppsZoomApplication) this.getApplicationContext()).sendEvent("App_Launch", "Launch_Source", "Appszoom_QR");
			}

		}
		else {
			// Clears any widget app left from an earlier launch, because the Actions instance
			// outlives a single intent.
			getActions().setWidgetAppBean(null);
		}

        Intent intent = getIntent();
        Uri data = intent.getData();
        if (data != null && data.getScheme() != null) {
            if (data.getScheme().equalsIgnoreCase("azdiscoverer")) {
                // An installer link only stores its altoken as the install referrer; every other
                // azdiscoverer host is turned into a catalog URL.
                if (data.getHost() != null && data.getHost().equalsIgnoreCase("installer")) {
                    String altoken = data.getQueryParameter("altoken");
                    if (altoken != null && !altoken.isEmpty()) {
                        SharedPreferences prefs = getSharedPreferences("ANDROIDZOOMAPP_PREFS", MODE_PRIVATE);
                        prefs.edit().putString("az_install_referrer", altoken).apply();
                    }
                }
                else {
                    setUrlDeeplinking(data);
                }
            }
        }
        // An NFC launch overrides the widget app chosen from the extras above; every non-NFC
        // launch is also recorded as Direct.
        if (NfcAdapter.ACTION_NDEF_DISCOVERED.equals(getIntent().getAction())) {
            getActions().setWidgetAppBean(VersionHelper.processIntent(getIntent(), this));
            ((AppsZoomApplication) this.getApplicationContext()).sendEvent("App_Launch", "Launch_Source", "NFC");
        }
        else
            ((AppsZoomApplication) this.getApplicationContext()).sendEvent("App_Launch", "Launch_Source", "Direct");

        GetUIdAsyncTask mGetUIdAsyncTask = new GetUIdAsyncTask(this);
        mGetUIdAsyncTask.execute();
	}

    /**
     * Maps a deep link host to a catalog page URL and stores it as the notification URL; unknown
     * hosts and rejected targets store null.
     */
    private void setUrlDeeplinking(Uri data) {
        // Base address that every built path is appended to; isCatalogUrl also compares targets
        // against it.
        String url = "https://m.appcatalog.example";

        if ("search".equalsIgnoreCase(data.getHost())) {
            String cat = data.getQueryParameter("cat");
            String kw = data.getQueryParameter("kw");
            String author = data.getQueryParameter("author");
            String title = data.getQueryParameter("title");

            String sortString = data.getQueryParameter("sort");
            // An absent or non-numeric sort or filter stays -1, which matches no case and adds
            // nothing.
            int sort = -1;
            try {
                if (sortString != null)
                    sort = Integer.parseInt(sortString);
            } catch (NumberFormatException n) {
                n.printStackTrace();
            }
            String filterString = data.getQueryParameter("filter");
            int filter = -1;
            try {
                if (filterString != null)
                    filter = Integer.parseInt(filterString);
            } catch (NumberFormatException n) {
                n.printStackTrace();
            }
            try {

                String path = "/";
                // The filter prefix only reaches the URL in the kw branch; for example, kw "foo
                // bar", filter 2 and sort 3 give base +
                // "/free_android_applications/foo+bar/by_rating".
                switch (filter) {
                    case 2:
                        path += "free_";
                        break;
                    case 3:
                        path += "paid_";
                        break;
                    case 4:
                        path += "sales_";
                        break;
                }
                // With cat set, url stays the bare base, and the final setNotifUrl replaces this
                // null with it.
                if (cat != null) {
                    getActions().setNotifUrl(null);
                } else if (kw != null) {
                    path += "android_applications/";
                    url += (path + (URLEncoder.encode(kw, "UTF-8")));
                } else if (author != null) {
                    // Author links drop any filter prefix; author "abc" with title "My Dev" gives
                    // base + "/android_developer/My-Dev_abc.html".
                    path = "/android_developer/";
                    url += path;

                    if (title != null)
                        url += title.replace(" ", "-");
                    url += ("_" + author + ".html");
                }

                if (kw != null) {
                    String query = "";
                    switch (sort) {
                        case 0:
                            query += "/by_matching";
                            break;
                        case 1:
                            query += "/by_price";
                            break;
                        case 2:
                            query += "/by_popularity";
                            break;
                        case 3:
                            query += "/by_rating";
                            break;
                        case 4:
                            query += "/by_new";
                            break;
                    }
                    url += query;
                }
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
        }
        else if ("app".equalsIgnoreCase(data.getHost())) {
            String appCode = data.getQueryParameter("code");
            url += ("/android-app/app-name-" + appCode + ".html");
        }
        else if ("url".equalsIgnoreCase(data.getHost())) {
            String target = data.getQueryParameter("url");
            // Only URLs with the same scheme and host as the base are kept, so a link to any other
            // host leaves no notification URL.
            url = isCatalogUrl(target, url) ? target : null;
        }
        else
            url = null;

        getActions().setNotifUrl(url);
    }

    /**
     * A target without a scheme or host makes equalsIgnoreCase compare against null and return
     * false.
     */
    private boolean isCatalogUrl(String target, String base) {
        if (target == null)
            return false;
        Uri baseUri = Uri.parse(base);
        Uri targetUri = Uri.parse(target);
        return baseUri.getScheme().equalsIgnoreCase(targetUri.getScheme())
                && baseUri.getHost().equalsIgnoreCase(targetUri.getHost());
    }

    @Override
	public void onNavigationDrawerItemSelected(int position) {
		// update the main content by replacing fragments
        if (mFirst) {
            FragmentManager fragmentManager = getFragmentManager();
            fragmentManager.beginTransaction()
                    .replace(R.id.container, PlaceholderFragment.newInstance(position - 1))
                    .commit();
            mFirst = false;
        }
        else {
			mWebViewController.loadAZPage(mNavigationDrawerFragment.getNavRow(position-1).url);
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Actions supplies the menu only while the drawer is closed.
		if (!mNavigationDrawerFragment.isDrawerOpen())
			return getActions().onCreateOptionsMenu(menu);
		else
			return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		return getActions().onOptionsItemSelected(item) || super.onOptionsItemSelected(item);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
        // The login SDK's callback manager, when one exists, sees every result before the request
        // codes below are checked.
        if (getAppUser().getCallbackmanager() != null)
            getAppUser().getCallbackmanager().onActivityResult(requestCode, resultCode, data);
		if (requestCode == REQUEST_CODE_RESOLVE_ERR && resultCode == RESULT_OK) {
			mConnectionResult = null;
			mPlusClient.connect();
		}
		switch (requestCode) {
		// Only the two login types log the user in, and the code is passed on unchanged.
		case 1625:
			if (resultCode == Constants.LOGINTYPE_FACEBOOK || resultCode == Constants.LOGINTYPE_GOOGLE)
				getAppUser().loginUser(resultCode);
			break;
		case 933:
			if (resultCode == RESULT_OK) {
				mWebViewController.reloadPage(true);
			}
			break;
		// With an OK result, a logged-in user gets a reload and fresh info, while a logged-out
		// user is sent home and the Google+ account is dropped. Any other result, with no user
		// logged in, also sends the user home and revokes Google+ access.
		case 1458:
			if (resultCode == RESULT_OK) {
				if (getAppUser().isUserLogged()) {
					mWebViewController.reloadPage(true);
					getAppUser().getUserInfo(true, false);
				} else {
					mWebViewController.loadAZPage("/");
					if (mPlusClient.isConnected()) {
						mPlusClient.clearDefaultAccount();
						mPlusClient.disconnect();
					}
				}
			} else {
                if (!getAppUser().isUserLogged()) {
                    mWebViewController.loadAZPage("/");
                    if (mPlusClient.isConnected()) {
                        mPlusClient.clearDefaultAccount();
                        mPlusClient.revokeAccessAndDisconnect(new PlusClient.OnAccessRevokedListener() {
                            @Override
                            public void onAccessRevoked(ConnectionResult status) {

                            }
                        } );

                    }
                }
			}
			break;
		// Request code used by getNewUserToken for NewUserActivity. An accepted token reloads the page;
		// timeline and post views step back first. The caught NullPointerException covers a null
		// view id. User info is refreshed whatever the result code.
		case 1558:
			if (resultCode == Constants.TOKEN_ACCEPTED_CODE) {
				try {
					if (getActions().getViewId().contains("timeline") || getActions().getViewId().contains("post")) {
						mWebViewController.goBack();
						mWebViewController.reloadPage(false);
					}
					else {
						mWebViewController.reloadPage(true);
					}
				} catch (NullPointerException n) {
					n.printStackTrace();
				}
			}
			getAppUser().getUserInfo(false, false);
		}
	}

	@Override
	public void onConnected(Bundle bundle) {
		// The account name is cached from the first connection and not refreshed on later ones.
		if (mAccountName == null)
			mAccountName = mPlusClient.getAccountName();
		// A Google+ connection with no app session starts the server login, so reconnecting after
		// consent resumes the flow.
		if (!getAppUser().isUserLogged())
			azLogin();
	}

	@Override
	public void onDisconnected() {

	}

	@Override
	public void onConnectionFailed(ConnectionResult connectionResult) {
		// Try to resolve the failure if possible and keep the result.
		if (connectionResult.hasResolution()) {
			try {
				connectionResult.startResolutionForResult(this, REQUEST_CODE_RESOLVE_ERR);
			} catch (IntentSender.SendIntentException e) {
				// Try connecting again.
				mPlusClient.connect();
			}
		}
		mConnectionResult = connectionResult;
	}

	@Override
	public boolean onKeyUp (int keyCode, KeyEvent event) {
		boolean result;
		// Back key closes the menu, confirmation view or search first, then navigates back in the web view
		if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
			// When canCloseMenu returns true, the drawer handled the key and nothing else runs.
			if (!mNavigationDrawerFragment.canCloseMenu()) {
                if (mConfirmationHelper != null) {
                    if (mConfirmationHelper.isConfirmationViewShowing()) {
                        mConfirmationHelper.dismissConfirmationView();
                        return true;
                    }
                }
                if (getActions().isSearchVisible()) {
					getActions().toggleSearch();
					return true;
				}
				else if (mWebViewController.goBack()){
					return true;
				}
			}
			else {
				return true;
			}
		}
		// An IllegalStateException from the framework's key handling is swallowed and reported as
		// unhandled.
		try {
			result = super.onKeyUp(keyCode, event);
		} catch (IllegalStateException ex) {
			ex.printStackTrace();
			result = false;
		}
		return result;
	}

    @Override
	public void onStart() {
		super.onStart();
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ECLAIR) {
			if (launchedGPlay) {
				com.britetix.androidnative.gui.helpers.VersionHelper.gplayOut(this);
				launchedGPlay = false;
			}
		}
		SharedPreferences prefs = getSharedPreferences("ANDROIDZOOMAPP_PREFS", MODE_PRIVATE);
		// The presence of "loggedgplus" in the prefs marks an earlier Google+ sign-in, so the
		// client is reconnected on every start.
		if (prefs.getString("loggedgplus", null) != null) {
			if (!mPlusClient.isConnected())
				mPlusClient.connect();
		}
		GoogleAnalytics.getInstance(this).reportActivityStart(this);
	}

    @Override
    public void onStop() {
        super.onStop();
        SharedPreferences prefs = getSharedPreferences("ANDROIDZOOMAPP_PREFS", MODE_PRIVATE);
        if (prefs.getString("loggedgplus", null) != null) {
            if (mPlusClient.isConnected()) {
                // The connection is kept when the activity merely stops, and is only dropped when
                // it is finishing.
                if (isFinishing()) {
                    mPlusClient.disconnect();
                }
            }
        }
		GoogleAnalytics.getInstance(this).reportActivityStop(this);
    }

	public void setLaunchedGPlay () {
		launchedGPlay = true;
	}

	/**
	 * Drops the default account and reconnects, so onConnected runs azLogin again; the else branch
	 * calls azLogin directly only if the client still reports being connected after disconnect.
	 */
	public void setPlusConnection () {
		if (mPlusClient.isConnected()) {
			mPlusClient.clearDefaultAccount();
			mPlusClient.disconnect();
		}
		if (!mPlusClient.isConnected())
			mPlusClient.connect();
		else {
			azLogin();
		}
	}

	private void azLogin () {
		Context context = this.getApplicationContext();
		// The Handler binds to the calling thread's looper, so azLogin must be called on the main
		// thread for the posted login to run there.
		Handler mHandler = new Handler();
		if (newUserAZToken == null) {
			Thread networkThread = new Thread() {
				public void run() {
					String SCOPE = "audience:server:client_id:YOUR_SERVER_CLIENT_ID.apps.googleusercontent.com";
					final String accessToken1;
					try {
						// getToken blocks on the network, which is why it runs on a separate
						// thread; the result is handed to the main thread through mHandler.
						accessToken1 = GoogleAuthUtil.getToken(context, mPlusClient.getAccountName(), SCOPE);
						mHandler.post(new Runnable() {
							@Override
							public void run() {
								DAOApps mDaoApps = new DAOApps();
								String url = encodeLoginUrl(accessToken1);
								// A null URL means encodeLoginUrl could not read the profile, and
								// the login is then skipped silently.
								if (url != null) {
									mDaoApps.newLogin(url, AppsZoomViewActivity.this, new DAOApps.DAOListener() {
										@Override
										public void onGetJSONFinished(JSONObject jsonObject) {
											if (jsonObject != null) {
												// A "new_user" response defers the login until
												// NewUserActivity returns through request code 1558.
												if (jsonObject.has("new_user")) {
													try {
														newUserAZToken = jsonObject.getString("token");
														newUserName = (mPlusClient.getCurrentPerson().getName()).getGivenName();
														getNewUserToken();
													} catch (JSONException | IllegalStateException e) {
														e.printStackTrace();
													}
												} else {
													try {
														String status = jsonObject.getString("status");
														// Only a "success" status commits the login; any
														// other status leaves the user logged out without
														// feedback.
														if (status.equalsIgnoreCase("success")) {
															getAppUser().commitLogin(true);
															findViewById(R.id.loggedout_layout).setVisibility(View.GONE);
															getWebViewController().checkRefresh();
															getAppUser().getUserInfo(false, false);
														}
													} catch (JSONException j) {
														j.printStackTrace();
													}
												}
											}
										}
									});
								}
							}
						});
					} catch (IOException | GoogleAuthException e) {
						e.printStackTrace();
					}
				}
			};
			networkThread.start();
		} else {
			getNewUserToken();
		}
	}

	/**
	 * Requests a server auth code token with email and plus.login scopes, then opens
	 * NewUserActivity with that token, the stored server token and the given name.
	 */
	private void getNewUserToken () {
		Context context = this.getApplicationContext();
		Handler mHandler = new Handler();
		Thread networkThread = new Thread() {
			public void run() {
				try {
					String scope = "oauth2:server:client_id:" + "YOUR_SERVER_CLIENT_ID.apps.googleusercontent.com" + ":api_scope:" + "email" + " " + "https://www.googleapis.com/auth/plus.login";
					final String token = GoogleAuthUtil.getToken(context, mPlusClient.getAccountName(), scope);
					mHandler.post(new Runnable() {
						@Override
						public void run() {
							Intent mIntent = new Intent(AppsZoomViewActivity.this, NewUserActivity.class);
							mIntent.putExtra("token", newUserAZToken);
							mIntent.putExtra("google_auth_token", token);
							mIntent.putExtra("user_name", newUserName);
							startActivityForResult(mIntent, 1558);
							// Clearing the token after launch makes the next azLogin perform a
							// full server login again.
							newUserAZToken = null;
						}
					});
				} catch (UserRecoverableAuthException e) {
					// After the consent screen returns OK, onActivityResult reconnects,
					// onConnected calls azLogin, and since newUserAZToken is still set, this
					// method is retried.
					startActivityForResult(e.getIntent(), REQUEST_CODE_RESOLVE_ERR);
					e.printStackTrace();
				} catch (GoogleAuthException | IOException e) {
					e.printStackTrace();
				}
			}
		};
		networkThread.start();
	}

	/**
	 * Builds the login query from the Google+ profile, for example
	 * "?auth_provider=google&email=a%40b.com&name=...&device=has_device_ap". Gender and device are
	 * appended unencoded.
	 */
	private String encodeLoginUrl (String accessToken) {
		String url = null;
		try {
			url = "?auth_provider=google";
			Person mePerson = mPlusClient.getCurrentPerson();
			url += ("&email=" + URLEncoder.encode(mPlusClient.getAccountName(), "UTF-8"));
			String name;
			// A formatted name is preferred; otherwise the name is given and family names joined
			// by a space.
			if ((mePerson.getName()).hasFormatted())
				name = (mePerson.getName()).getFormatted();
			else
				name = (mePerson.getName()).getGivenName() + " " + (mePerson.getName()).getFamilyName();
			String device;
			// The istablet resource picks "has_device_at" for tablets and "has_device_ap" for
			// other devices.
			if (getResources().getBoolean(R.bool.istablet)) {
				device = "has_device_at";
			}
			else
				device = "has_device_ap";

			url += ("&name=" + URLEncoder.encode(name, "UTF-8"));
			url += ("&first_name=" + URLEncoder.encode((mePerson.getName()).getGivenName(), "UTF-8"));
			url += ("&last_name=" + URLEncoder.encode((mePerson.getName()).getFamilyName(), "UTF-8"));
			url += ("&gender=" + mePerson.getGender());
			url += ("&locale=" + URLEncoder.encode(mePerson.getLanguage(), "UTF-8"));
			url += ("&google_id=" + URLEncoder.encode(mePerson.getId(), "UTF-8"));
			url += ("&google_access_token2=" + URLEncoder.encode(accessToken, "UTF-8"));
			url += ("&picture=" + URLEncoder.encode((mePerson.getImage()).getUrl(), "UTF-8"));
			url += ("&device=" + device);

		} catch (UnsupportedEncodingException | IllegalStateException |NullPointerException e) {
			e.printStackTrace();
			url = null;
		}

		return url;
	}

	/**
	 * Creates the Actions instance lazily on first use; every later call returns the same
	 * instance.
	 */
	public Actions getActions() {
		if (mActions != null) {
			return mActions;
		} else {
			mActions = new Actions(this);
			return mActions;
		}
	}

	public NavigationDrawerFragment getNavigationDrawerFragment() {
		return mNavigationDrawerFragment;
	}

	public WebViewController getWebViewController () {
		return mWebViewController;
	}

	/**
	 * A placeholder fragment containing a simple view.
	 */
	public static class PlaceholderFragment extends Fragment {
		/**
		 * The fragment argument representing the section number for a fragment.
		 */
		private static final String ARG_SECTION_NUMBER = "section_number";

		/**
		 * Returns a new instance of this fragment for the given section number.
		 */
		public static PlaceholderFragment newInstance(int sectionNumber) {
			PlaceholderFragment fragment = new PlaceholderFragment();
			Bundle args = new Bundle();
			args.putInt(ARG_SECTION_NUMBER, sectionNumber);
			fragment.setArguments(args);
			return fragment;
		}

		public PlaceholderFragment() {
		}

		@Override
		public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
			return inflater.inflate(R.layout.fragment_apps_zoom_view, container, false);
		}

		@Override
		public void onAttach(Activity activity) {
			super.onAttach(activity);
			((AppsZoomViewActivity) activity).getActions().setManuallyTitle(null, getArguments().getInt(ARG_SECTION_NUMBER), 0, null);
		}
	}

	/**
	 * Created lazily like Actions, so onActivityResult and the login callbacks always share one
	 * User.
	 */
	public User getAppUser() {
		if (mUser != null) {
			return mUser;
		} else {
			mUser = new User(this);
			return mUser;
		}
	}

	public ConfirmationHelper getConfirmationHelper () {
		return mConfirmationHelper;
	}

	/**
	 * Despite its name, this stores the given helper and returns it; onKeyUp uses the stored
	 * helper to dismiss its view on back.
	 */
	public ConfirmationHelper getConfirmationHelper (ConfirmationHelper mConfirmationHelper) {
		this.mConfirmationHelper = mConfirmationHelper;
		return getConfirmationHelper();
	}
}
