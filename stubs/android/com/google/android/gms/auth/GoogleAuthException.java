// Stand-in for Play services' GoogleAuthException: no token could be had for the account and scope.
package com.google.android.gms.auth;

public class GoogleAuthException extends Exception {

	public GoogleAuthException(String message) {
		super(message);
	}
}
