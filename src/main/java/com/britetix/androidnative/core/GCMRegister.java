package com.britetix.androidnative.core;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import com.britetix.androidnative.AppsZoomViewActivity;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.gcm.GoogleCloudMessaging;

import java.io.IOException;

/**
 * Object that does the communication with the GCM service.
 */
public class GCMRegister {
	
	/**
	 * GCM PREF
	 */
	public static final String PROPERTY_REG_ID = "registration_id";
	
	/**
	 * GCM PROPERTY VERSION
	 */
	private static final String PROPERTY_APP_VERSION = "appVersion";
	
	/**
	 * GCM request code
	 */
	private final static int PLAY_SERVICES_RESOLUTION_REQUEST = 9000;
	
	/**
	 * Project sender ID
	 */
	String SENDER_ID = "YOUR_GCM_SENDER_ID";
	
	/**
	 * GCM registration identification and gcm instance as global variables
	 */
	String regId;
    GoogleCloudMessaging gcm;
       
    /**
     * Constructor.
     * @param gcm Instance of the GoogleCloudMessaging service
     */
    public GCMRegister(GoogleCloudMessaging gcm) {
    	// gcm may be null here; an instance is then obtained on the first registration.
    	this.gcm = gcm;
    }
	    
    /**
     * Gets the current registration ID for application on GCM service.
     * <p>
     * If result is empty, the registration has failed.
     * @return registration ID, or empty string if there is no existing
     *         registration ID.
     */
    public String getRegistrationId(Context mContext) {
    	final SharedPreferences prefs = getGCMPreferences(mContext);
        // Throughout this class an empty string means "not registered": callers register again
        // when they get it.
        String registrationId = prefs.getString(PROPERTY_REG_ID, "");
        if (registrationId.isEmpty()) {
            return "";
        }
        // Check if app was updated; if so, it must clear the registration ID
        // since the existing regID is not guaranteed to work with the new
        // app version.
        int registeredVersion = prefs.getInt(PROPERTY_APP_VERSION, Integer.MIN_VALUE);
        int currentVersion = getAppVersion(mContext.getApplicationContext());
        if (registeredVersion != currentVersion) {
            return "";
        }
        return registrationId;
    }
    
    /**
     * Gets the user's GCM preferences, which is just a key/value map of data 
     * needed for GCM plus user data.
     * <p>
     * <code>PROPERTY_REG_ID</code> : The GCM registration ID associated the 
     * application. All data is stored in shared preferences.
     * 
     * @param mContext The application context. 
     */
	private SharedPreferences getGCMPreferences(Context mContext) {
        // The file is named after AppsZoomViewActivity's simple name. Renaming that class switches
        // to a new file and loses the stored ID.
        return mContext.getSharedPreferences(AppsZoomViewActivity.class.getSimpleName(),Context.MODE_PRIVATE);
    }
    
    /**
     * Registers the application with GCM servers.
     * <p>
     * Stores the registration ID and the app versionCode in the application's 
     * shared preferences.
     */
    public String registerInBackground(Context mContext) {
    	try {
            if (gcm == null) {
                gcm = GoogleCloudMessaging.getInstance(mContext);
            }
            // register performs a blocking network call, so this method must run off the main
            // thread.
            regId = gcm.register(SENDER_ID);
            
            // The current version code is stored with the ID so that getRegistrationId discards
            // the ID after an app update.
            storeRegistrationId(mContext, regId);
            
            return regId;
        } catch (IOException ex) {
            ex.printStackTrace();
            // Nothing is stored on failure. The empty result means the same as "not registered".
            return "";
        } 
    }
    
    /**
     * Stores the registration ID and the app versionCode in the application's
     * {@code SharedPreferences}.
     * 
     * @param mContext The application context.
     * @param regId The GCM registration ID
     */
    private void storeRegistrationId(Context mContext, String regId) {
		final SharedPreferences prefs = getGCMPreferences(mContext);
        int appVersion = getAppVersion(mContext);
        
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString(PROPERTY_REG_ID, regId);
        editor.putInt(PROPERTY_APP_VERSION, appVersion);
        // apply writes to disk asynchronously, but later reads in this process see the new values
        // at once.
        editor.apply();
    }
    
    /**
     * Sends the registration ID to the backend. Currently does nothing.
     * 
     * @param context The application context.
     * @param regId The GCM registration ID
     */
    public void sendRegistrationIdToBackend(Context context, String regId) {
    }
    
    
    /**
     * @return Application's version code from the context.
     */
    private static int getAppVersion(Context context) {
        try {
            PackageInfo packageInfo = context.getPackageManager()
                    .getPackageInfo(context.getPackageName(), 0);
            return packageInfo.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            // should never happen
            throw new RuntimeException("Could not get package name: " + e);
        }
    }

    /**
     * Check the device to make sure it has the Google Play Services APK. <br>
     * If it doesn't display an error dialog that allows users to download the APK from the Google Play Store or 
     * enable it in the device's system settings.
     * @param mActivity Activity of the page
     * @return true if Google Play Services is campatible
     */
    public boolean checkPlayServices(Activity mActivity) {
        int resultCode = GooglePlayServicesUtil.isGooglePlayServicesAvailable(mActivity);
        // Only SUCCESS returns true. A recoverable error shows a dialog whose outcome reaches the
        // activity's onActivityResult with request code PLAY_SERVICES_RESOLUTION_REQUEST. Both
        // error branches return false.
        if (resultCode != ConnectionResult.SUCCESS) {
            if (GooglePlayServicesUtil.isUserRecoverableError(resultCode)) {
            	try {
            		GooglePlayServicesUtil.getErrorDialog(resultCode, mActivity,
                        PLAY_SERVICES_RESOLUTION_REQUEST).show();
            	} catch (RuntimeException r){
            		r.printStackTrace();
            	}
            } else {
                return false;
            }
            return false;
        }
        return true;
    }
}
