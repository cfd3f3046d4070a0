// Stand-in for the Facebook SDK's GraphResponse: carries the error of a failed Graph request, null on success.
package com.facebook;

public class GraphResponse {
	private final FacebookRequestError mError;

	GraphResponse(FacebookRequestError error) {
		mError = error;
	}

	public FacebookRequestError getError() {
		return mError;
	}
}
