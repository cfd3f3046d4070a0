// Stand-in for Play services' GoogleAuthUtil: the token is the AccountManager auth token the "com.google" account holds for the scope.
package com.google.android.gms.auth;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;

import java.io.IOException;

public class GoogleAuthUtil {
	public static final String ACCOUNT_TYPE = "com.google";

	public static String getToken(Context context, String accountName, String scope)
			throws IOException, UserRecoverableAuthException, GoogleAuthException {
		if (accountName == null)
			throw new GoogleAuthException("No account");
		// This stub only reads a token already cached in AccountManager and never throws
		// UserRecoverableAuthException, unlike Play services, which fetches a token and asks for
		// consent.
		String token = AccountManager.get(context).peekAuthToken(new Account(accountName, ACCOUNT_TYPE), scope);
		if (token == null)
			throw new GoogleAuthException("No auth token for " + accountName + " and scope " + scope);
		return token;
	}
}
