// Stand-in for the Facebook SDK's CallbackManager: routes activity results to the handler registered for their request code.
package com.facebook;

import android.content.Intent;

import java.util.HashMap;
import java.util.Map;

public class CallbackManager {
	private final Map<Integer, ResultHandler> mHandlers = new HashMap<Integer, ResultHandler>();

	/** What a request (the login) does with its activity result. */
	public interface ResultHandler {
		void onActivityResult(int resultCode, Intent data);
	}

	public static class Factory {
		public static CallbackManager create() {
			return new CallbackManager();
		}
	}

	private CallbackManager() {
	}

	public void registerHandler(int requestCode, ResultHandler handler) {
		mHandlers.put(requestCode, handler);
	}

	/** Returns whether the result belonged to a registered request. */
	public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
		ResultHandler handler = mHandlers.get(requestCode);
		if (handler == null)
			return false;
		handler.onActivityResult(resultCode, data);
		return true;
	}
}
