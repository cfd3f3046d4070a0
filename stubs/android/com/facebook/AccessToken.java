// Stand-in for the Facebook SDK's AccessToken: the token a login answered with, holding the user's profile for Graph requests.
package com.facebook;

import java.util.Date;

public class AccessToken {
	private static volatile AccessToken sCurrent;

	private final String mToken;
	private final Date mExpires;
	/** The user's profile as JSON text, or null; GraphRequest's "me" answers from it. */
	final String mProfile;

	public AccessToken(String token, Date expires, String profile) {
		mToken = token;
		mExpires = expires;
		mProfile = profile;
	}

	public static AccessToken getCurrentAccessToken() {
		return sCurrent;
	}

	/**
	 * Only stores the token here; the Facebook SDK also caches it and broadcasts the change.
	 */
	public static void setCurrentAccessToken(AccessToken accessToken) {
		sCurrent = accessToken;
	}

	public String getToken() {
		return mToken;
	}

	public Date getExpires() {
		return mExpires;
	}
}
