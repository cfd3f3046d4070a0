package com.britetix.androidnative.gui.core;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.widget.Toast;

import com.britetix.androidnative.R;
import com.britetix.androidnative.beans.UserInfo;
import com.britetix.androidnative.dao.DAOApps;
import com.britetix.androidnative.gui.LoginChooserActivity;
import com.britetix.androidnative.gui.helpers.ConfirmationHelper;
import com.facebook.CallbackManager;
import com.facebook.login.LoginManager;

import org.json.JSONObject;

/**
 * Tracks the logged-in user. A non-null mUserInfo is what counts as logged in.
 */
public class User extends ParallelActivity {
	private UserInfo mUserInfo;
	/**
	 * Static, so it is shared by every User instance. setCallbackmanager replaces it for all of
	 * them.
	 */
	public static CallbackManager callbackmanager;
	
	public User(Activity mActivity) {
		super(mActivity);
	}


	public boolean isUserLogged(){
		return mUserInfo!=null;
	}

	public UserInfo getUserInfo()
	{
		return getUserInfo(false, false);
	}

	/**
	 * Get user info from webservice or if already get them before return the previous info
	 *
	 * @param refresh boolean value of force reload from webservice
	 * @param local boolean value of local info return
	 *
	 * @return UserInfo object of the user
	 */
	public UserInfo getUserInfo(boolean refresh, boolean local){

		// local=true returns the cached value, even null, without a request. refresh=true forces a
		// request even when cached.
		if(local || (mUserInfo!=null && refresh==false)){
			return mUserInfo;
		}else{
			DAOApps mDaoApps = new DAOApps();

			mDaoApps.getUserInfo(getActivity(), new DAOApps.DAOListener() {

				@Override
				public void onGetJSONFinished(JSONObject jsonObject) {

					if (jsonObject != null) {
						mUserInfo = new UserInfo();
						if (mUserInfo.setUserInfo(jsonObject)) {
							setMenuUserInfo();
						} else {
							// If the server data is rejected, the user is logged out with no toast
							// and no confirmation.
							logoutUser(false, false);
							setMenuNotLogged();
						}
					}
				}
			});
			// Whatever was cached at this point is returned. The listener may not have run yet.
			return mUserInfo;
		}
	}
	public void loginUser(int type) {

		// Only the cached state is checked here, and no request is made.
		if (getUserInfo(false, true) == null) {

			// Types below 3 are handled by the drawer. Other types first clear a stale "logged"
			// preference, then open the chooser.
			if (type < 3) {

				getNavigation().loginRun(type);
			} else {
				if (getSharedPreferences("ANDROIDZOOMAPP_PREFS", Context.MODE_PRIVATE).getString("logged", null) != null) {

					logoutUser(false, false);
					getNavigation().checkLoginStatus();
				}
				Intent mIntent = new Intent(getActivity(), LoginChooserActivity.class);
				// Request code 1625 identifies the login chooser result.
				getActivity().startActivityForResult(mIntent, 1625);

			}

		} else {
			// Already logged in: if the web view can go back, it does and then reloads the page.
			if (getWebView().goBack()) getWebView().reloadPage(false);
		}
	}

	/**
	 * Logs out the user from application
	 *
	 * @param advice if show advice about log
	 * @param confirm if needed a confirmation to exit or not
	 */
	public void logoutUser(boolean advice, boolean confirm) {
		// With confirmation, the user info is cleared only on accept. Cancel leaves the user
		// logged in.
		ConfirmationHelper mConfirmationHelper = getActivity().getConfirmationHelper(new ConfirmationHelper(findViewById(R.id.confirmationview),
			new ConfirmationHelper.ConfirmationHelperCallback() {
				@Override
				public void onConfirmationHelperCancelled() {
				}

				@Override
				public void onConfirmationHelperAccept() {
					// Dismiss confirmation view
					getActivity().getConfirmationHelper().dismissConfirmationView();
					//Set UserInfo to null
					mUserInfo = null;
					//Logs out the user
					logout(advice);				}
		}));
		//Check confirmation before exit
		if (confirm) mConfirmationHelper.showConfirmationView(getActivity(), getString(R.string.logout), getString(R.string.log_out_sure), getString(R.string.yes), getString(R.string.no));
		else {
			mUserInfo = null;
			logout(advice);
		}
	}

	/**
	 * Do the logout of the app and show an advice
	 * depending by set of true/false (advice)
	 *
	 * @param advice boolean value to show the advice
	 */
	private void logout(boolean advice) {
		//Force logout in the Facebook flow
		LoginManager.getInstance().logOut();
		// remove preference
		SharedPreferences userPrefs =getSharedPreferences("ANDROIDZOOMAPP_PREFS", Context.MODE_PRIVATE);
		SharedPreferences.Editor userEditor = userPrefs.edit();
		userEditor.remove("logged");
		userEditor.remove("private_token");
		userEditor.remove("public_token");
		if (userPrefs.getString("loggedgplus", null)!=null) userEditor.remove("loggedgplus");
		// commit() writes synchronously, so the flags are gone before the logout page loads and
		// the drawer rechecks status.
		userEditor.commit();
		getWebView().loadAZPage("/w/user/logout");
		getNavigation().checkLoginStatus();
		if (advice) Toast.makeText(getActivity(), getString(R.string.loggedout), Toast.LENGTH_LONG).show();
	}

	/**
	 * Show email error with Confirmation Helper
	 */
	public void showEmailError() {
		ConfirmationHelper mConfirmationHelper = getActivity().getConfirmationHelper(new ConfirmationHelper(findViewById(R.id.confirmationview),
				new ConfirmationHelper.ConfirmationHelperCallback() {
					@Override
					public void onConfirmationHelperCancelled() {
					}
					@Override
					public void onConfirmationHelperAccept() {
						// Dismiss confirmation view
						getActivity().getConfirmationHelper().dismissConfirmationView();
					}
				}));
		// The empty string leaves the dialog with only the accept option.
		mConfirmationHelper.showConfirmationView(getActivity(), getString(R.string.error), getString(R.string.unable_email), getString(R.string.accept), "");

	}
	/**
	 * Writes only the login flags. The tokens removed by logout are not set here.
	 */
	public void commitLogin(boolean isGoogle) {
		SharedPreferences userPrefs =getSharedPreferences("ANDROIDZOOMAPP_PREFS", Context.MODE_PRIVATE);
		SharedPreferences.Editor userEditor = userPrefs.edit();
		userEditor.putString("logged", "true");
		if (isGoogle) userEditor.putString("loggedgplus", "true");

		userEditor.commit();
	}
	public CallbackManager getCallbackmanager() {
		return callbackmanager;
	}
	public void setCallbackmanager(CallbackManager callbackmanager) {
		User.callbackmanager = callbackmanager;
	}
		
}
