// Stand-in for the Facebook SDK's LoginManager: login is an activity started for result, whose answer (through CallbackManager) carries the token and the user's profile.
package com.facebook.login;

import android.app.Activity;
import android.content.Intent;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;

public class LoginManager {
	/** Action of the login intent started for result. */
	public static final String ACTION_LOGIN = "com.facebook.stub.LOGIN";
	/** Request code of the login intent; its result must reach CallbackManager.onActivityResult. */
	public static final int REQUEST_CODE_LOGIN = 6402;
	/** Login intent extra: the requested read permissions (ArrayList of String). */
	public static final String EXTRA_PERMISSIONS = "permissions";
	/** Answer extras (RESULT_OK): the token (String), its expiry (long, ms since the epoch; absent = never), the profile (JSON String). */
	public static final String EXTRA_ACCESS_TOKEN = "access_token";
	public static final String EXTRA_EXPIRES = "expires";
	public static final String EXTRA_PROFILE = "profile";

	private static LoginManager sInstance;

	private LoginManager() {
	}

	public static synchronized LoginManager getInstance() {
		if (sInstance == null)
			sInstance = new LoginManager();
		return sInstance;
	}

	/**
	 * Clears only the current token in this stub; the Facebook SDK's logOut also clears the
	 * current Profile.
	 */
	public void logOut() {
		AccessToken.setCurrentAccessToken(null);
	}

	public void logInWithReadPermissions(Activity activity, Collection<String> permissions) {
		// Starts an activity for this stub's own action, where the Facebook SDK opens its login
		// activity or the Facebook app.
		Intent intent = new Intent(ACTION_LOGIN);
		intent.putStringArrayListExtra(EXTRA_PERMISSIONS, new ArrayList<String>(permissions));
		activity.startActivityForResult(intent, REQUEST_CODE_LOGIN);
	}

	public void registerCallback(CallbackManager callbackManager, final FacebookCallback<LoginResult> callback) {
		callbackManager.registerHandler(REQUEST_CODE_LOGIN, new CallbackManager.ResultHandler() {
			@Override
			public void onActivityResult(int resultCode, Intent data) {
				if (resultCode == Activity.RESULT_CANCELED) {
					callback.onCancel();
					return;
				}
				String token = data == null ? null : data.getStringExtra(EXTRA_ACCESS_TOKEN);
				if (resultCode != Activity.RESULT_OK || token == null) {
					callback.onError(new FacebookException("Login answered without an access token"));
					return;
				}
				AccessToken accessToken = new AccessToken(token,
						new Date(data.getLongExtra(EXTRA_EXPIRES, Long.MAX_VALUE)),
						data.getStringExtra(EXTRA_PROFILE));
				AccessToken.setCurrentAccessToken(accessToken);
				callback.onSuccess(new LoginResult(accessToken));
			}
		});
	}
}
