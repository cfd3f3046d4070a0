// Stand-in for Google+ PlusClient: hands on to Android's AccountManager; the first "com.google" account is the signed-in user.
// With no such account, the failure's resolution is the platform's account chooser for that type.
package com.google.android.gms.plus;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.PendingIntent;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesClient;
import com.google.android.gms.plus.model.people.Person;

public class PlusClient {
	/** Account type whose first account the client connects as. */
	public static final String ACCOUNT_TYPE = "com.google";
	/** Account user data keys the current person is read from. */
	public static final String KEY_GIVEN_NAME = "given_name";
	public static final String KEY_FAMILY_NAME = "family_name";
	public static final String KEY_GENDER = "gender";
	public static final String KEY_LANGUAGE = "language";
	public static final String KEY_ID = "id";
	public static final String KEY_IMAGE_URL = "image_url";

	private final Context mContext;
	private final GooglePlayServicesClient.ConnectionCallbacks mCallbacks;
	private final GooglePlayServicesClient.OnConnectionFailedListener mFailedListener;
	private final Handler mMainHandler = new Handler(Looper.getMainLooper());
	private volatile Account mAccount;
	private volatile boolean mConnected;
	private boolean mConnecting;

	public interface OnAccessRevokedListener {
		void onAccessRevoked(ConnectionResult status);
	}

	public static class Builder {
		private final Context mContext;
		private final GooglePlayServicesClient.ConnectionCallbacks mCallbacks;
		private final GooglePlayServicesClient.OnConnectionFailedListener mFailedListener;

		public Builder(Context context, GooglePlayServicesClient.ConnectionCallbacks callbacks,
				GooglePlayServicesClient.OnConnectionFailedListener failedListener) {
			mContext = context;
			mCallbacks = callbacks;
			mFailedListener = failedListener;
		}

		public Builder setActions(String... actions) {
			// The actions are ignored in this stub.
			return this;
		}

		public PlusClient build() {
			return new PlusClient(mContext, mCallbacks, mFailedListener);
		}
	}

	private PlusClient(Context context, GooglePlayServicesClient.ConnectionCallbacks callbacks,
			GooglePlayServicesClient.OnConnectionFailedListener failedListener) {
		mContext = context;
		mCallbacks = callbacks;
		mFailedListener = failedListener;
	}

	/**
	 * Answers on the main looper: onConnected when a "com.google" account exists, else onConnectionFailed with the
	 * account chooser as its resolution.
	 */
	public void connect() {
		if (mConnected || mConnecting)
			return;
		mConnecting = true;
		mMainHandler.post(new Runnable() {
			@Override
			public void run() {
				mConnecting = false;
				// The first account is always taken without asking the user, even when the device
				// has several.
				Account[] accounts = AccountManager.get(mContext).getAccountsByType(ACCOUNT_TYPE);
				if (accounts.length > 0) {
					mAccount = accounts[0];
					mConnected = true;
					mCallbacks.onConnected(null);
				} else {
					PendingIntent chooser = PendingIntent.getActivity(mContext, 0, AccountManager.newChooseAccountIntent(null, null,
							new String[] {ACCOUNT_TYPE}, false, null, null, null, null), PendingIntent.FLAG_UPDATE_CURRENT);
					mFailedListener.onConnectionFailed(new ConnectionResult(ConnectionResult.SIGN_IN_REQUIRED, chooser));
				}
			}
		});
	}

	public boolean isConnected() {
		return mConnected;
	}

	public void clearDefaultAccount() {
		// Only the held account is forgotten, so the next connect takes the first account again,
		// where Play services would ask the user to choose.
		mAccount = null;
	}

	public void disconnect() {
		mConnected = false;
	}

	public void revokeAccessAndDisconnect(final OnAccessRevokedListener listener) {
		// Nothing is revoked on any server here; the account is only forgotten, and the listener
		// is always told SUCCESS on the main looper.
		mAccount = null;
		mConnected = false;
		mMainHandler.post(new Runnable() {
			@Override
			public void run() {
				listener.onAccessRevoked(new ConnectionResult(ConnectionResult.SUCCESS, null));
			}
		});
	}

	public String getAccountName() {
		Account account = mAccount;
		return account == null ? null : account.name;
	}

	public Person getCurrentPerson() {
		Account account = mAccount;
		if (account == null)
			return null;
		AccountManager accountManager = AccountManager.get(mContext);
		// Read from the account's AccountManager user data rather than from the Google+ profile; a
		// key that is missing there gives a null field.
		return new Person(
				new Person.Name(accountManager.getUserData(account, KEY_GIVEN_NAME),
						accountManager.getUserData(account, KEY_FAMILY_NAME)),
				accountManager.getUserData(account, KEY_GENDER),
				accountManager.getUserData(account, KEY_LANGUAGE),
				accountManager.getUserData(account, KEY_ID),
				new Person.Image(accountManager.getUserData(account, KEY_IMAGE_URL)));
	}
}
