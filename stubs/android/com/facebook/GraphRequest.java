// Stand-in for the Facebook SDK's GraphRequest: the "me" request answers from the profile the access token holds.
package com.facebook;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import org.json.JSONException;
import org.json.JSONObject;

public class GraphRequest {
	private final AccessToken mAccessToken;
	private final GraphJSONObjectCallback mCallback;
	private Bundle mParameters = new Bundle();

	public interface GraphJSONObjectCallback {
		void onCompleted(JSONObject object, GraphResponse response);
	}

	private GraphRequest(AccessToken accessToken, GraphJSONObjectCallback callback) {
		mAccessToken = accessToken;
		mCallback = callback;
	}

	public static GraphRequest newMeRequest(AccessToken accessToken, GraphJSONObjectCallback callback) {
		return new GraphRequest(accessToken, callback);
	}

	public void setParameters(Bundle parameters) {
		mParameters = parameters;
	}

	/** Answers on the main looper with the requested "fields" (default id,name) the profile holds. */
	public void executeAsync() {
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				JSONObject me = null;
				String error = null;
				// Answers from the profile JSON the token carries, with no network call, unlike
				// the Facebook SDK, which asks the Graph API.
				if (mAccessToken == null || mAccessToken.mProfile == null) {
					error = "No user profile for this access token";
				} else {
					try {
						JSONObject profile = new JSONObject(mAccessToken.mProfile);
						me = new JSONObject();
						for (String field : mParameters.getString("fields", "id,name").split(",")) {
							field = field.trim();
							if (profile.has(field))
								me.put(field, profile.get(field));
						}
					} catch (JSONException e) {
						me = null;
						error = "Bad user profile: " + e.getMessage();
					}
				}
				mCallback.onCompleted(me, new GraphResponse(error == null ? null : new FacebookRequestError(error)));
			}
		});
	}
}
