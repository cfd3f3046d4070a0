/*
 * On a background thread, clears unused download records and, when Play Services is available,
 * fetches the advertising id and a GCM registration id. It then loads apps and requests a new
 * session id from the server, saving it as azsession in ANDROIDZOOMAPP_PREFS. If an install
 * referrer was saved, it also asks the server for a desktop install record, which may store login
 * tokens and mark the user as logged in. On the main thread, the result code chooses between
 * scanning installed apps and opening DirectInstallActivity, and any stored "logged" value then
 * triggers a user info refresh. installData carries the record from the background step to
 * onPostExecute.
 */
package com.britetix.androidnative.async;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;

import com.britetix.androidnative.AppsZoomApplication;
import com.britetix.androidnative.AppsZoomViewActivity;
import com.britetix.androidnative.core.GCMRegister;
import com.britetix.androidnative.dao.DAOApps;
import com.britetix.androidnative.dbadapters.RecentInstallDBAdapter;
import com.britetix.androidnative.extras.Constants;
import com.britetix.androidnative.gui.DirectInstallActivity;
import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;
import com.google.android.gms.gcm.GoogleCloudMessaging;

import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

public class GetUIdAsyncTask extends AsyncTask<Void, Void, Integer> {
    private Activity mActivity;
    /**
     * FAILED_SOMETHING starts neither follow-up step in onPostExecute; only the logged check still
     * runs.
     */
    private static final int FAILED_SOMETHING=0;
    private static final int NORMAL_OK=1;
    private static final int DIRECT_INSTALL_OK=2;
    /**
     * Set only on the direct-install path and read in onPostExecute when the result is
     * DIRECT_INSTALL_OK.
     */
    private JSONObject installData;


    public GetUIdAsyncTask(Activity mActivity) {
        this.mActivity = mActivity;
    }

    @Override
    protected Integer doInBackground(Void... arg0) {
        // Stays FAILED_SOMETHING unless the server reply contains azsession.
        int result=FAILED_SOMETHING;
        deleteUnusedDownloads();
        SharedPreferences prefs = mActivity.getSharedPreferences("ANDROIDZOOMAPP_PREFS", Context.MODE_PRIVATE);
        // Stays empty when Play Services is unavailable, which skips sending the id to the backend
        // below.
        String regId="";
        GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(mActivity);
        GCMRegister mGcmRegister=new GCMRegister(gcm);
        if (mGcmRegister.checkPlayServices(mActivity))
        {
            //Daca am gasit play service atunci vad daca exista regID....daca nu il generez!
            try {
                // Stored on the application; any Play Services or IO failure simply leaves it
                // unset and the task continues.
                AdvertisingIdClient.Info adInfo = AdvertisingIdClient.getAdvertisingIdInfo(mActivity.getApplicationContext());
                AppsZoomApplication.setAdInfo(adInfo);

            } catch (IOException | GooglePlayServicesNotAvailableException | GooglePlayServicesRepairableException e) {

                // Unrecoverable error connecting to Google Play services; the advertising id stays unset.
            }
            catch (SecurityException s){
                s.printStackTrace();
            }
            regId = mGcmRegister.getRegistrationId(mActivity);

            // A new id is registered only when none is stored.
            if (regId.isEmpty()){
                regId=mGcmRegister.registerInBackground(mActivity);
            }
        }


        ((AppsZoomApplication)mActivity.getApplication()).loadApps(mActivity);
        JSONObject jsonObject = DAOApps.getNewSessionID(mActivity);

        if (jsonObject != null) {
            try {

                if (jsonObject.has("azsession")) {
                    String azSession = jsonObject.getString("azsession");
                    SharedPreferences.Editor editor = prefs.edit();
                    editor.putString("azsession", azSession);
                    editor.apply();
                    result=NORMAL_OK;
                    // A saved referrer is handled once. Its removal and the flags below go into
                    // the same editor, which is applied again further down.
                    String installReferrer=prefs.getString("az_install_referrer","");
                    if (!installReferrer.isEmpty()) {
                        editor.putString("tos_accepted", "true");
                        editor.putBoolean("enable_notifications",true);
                        jsonObject=DAOApps.getDesktopInstall(mActivity,installReferrer,regId);
                        editor.remove("az_install_referrer");
                        if (jsonObject!=null && jsonObject.has("result")) {
                            if (jsonObject.getString("result").equalsIgnoreCase("ok")) {
                                //Instalare pentru desktopdownload + push
                                installData=jsonObject.getJSONObject("data");
                                // Without both keys, the result is still DIRECT_INSTALL_OK but no
                                // login tokens are stored.
                                if (installData.has("publicToken") && installData.has("privateKey")) {
                                    editor.putString("public_token", installData.getString("publicToken"));
                                    editor.putString("private_token",installData.getString("privateKey"));
                                    editor.putString("logged","true");
                                    // The id is read again after the tokens are saved, and
                                    // registered if still empty.
                                    regId = mGcmRegister.getRegistrationId(mActivity);
                                    if (regId.isEmpty()){
                                        regId=mGcmRegister.registerInBackground(mActivity);
                                    }
                                }
                                result=DIRECT_INSTALL_OK;

                            }
                        }
                        editor.apply();
                    }


                    // The id is sent only after a session was obtained.
                    if (!regId.isEmpty()){
                        //Daca am reusit sa obtin un reg id atunci il salvez in baza de date!
                        mGcmRegister.sendRegistrationIdToBackend(mActivity,regId);
                    }

                }


            } catch (JSONException e) {
                e.printStackTrace();
                // A JSON error resets the result even if azsession was already saved, so neither
                // follow-up step runs.
                result=FAILED_SOMETHING;
            }
        }



        return result;
    }

    @Override
    protected void onPostExecute(Integer result) {
        // NORMAL_OK scans installed apps. DIRECT_INSTALL_OK opens DirectInstallActivity with the
        // install data as a JSON string under DIRECT_INSTALL_REQUEST_CODE.
        if (result==NORMAL_OK) {
            NewGetInstalledApps newGetInstalledApps=new NewGetInstalledApps();
            newGetInstalledApps.getInstalledApps(mActivity,mActivity.getPackageManager());
        }
        else if (result==DIRECT_INSTALL_OK){
            //Direct Install

                    Intent mIntent=new Intent(mActivity, DirectInstallActivity.class);
                    // The record is passed as its JSON text, and DirectInstallActivity reports
                    // back under DIRECT_INSTALL_REQUEST_CODE.
                    mIntent.putExtra("installdata",installData.toString());
                    mActivity.startActivityForResult(mIntent, Constants.DIRECT_INSTALL_REQUEST_CODE);


        }

        // Runs for every result, so a user already logged in is refreshed even when the session
        // request failed.
        SharedPreferences prefs = mActivity.getSharedPreferences("ANDROIDZOOMAPP_PREFS", Context.MODE_PRIVATE);
        String logged=prefs.getString("logged", null);
        if (logged!=null) {
            ((AppsZoomViewActivity)mActivity).getAppUser().getUserInfo(false,false);
        }


    }

    /**
     * Opens the recent-install database, deletes unused downloads and closes it. Any exception
     * during these steps deletes the whole database through deleteDB instead.
     */
    private void deleteUnusedDownloads() {
        RecentInstallDBAdapter  mDbRecentInstallHelper= new RecentInstallDBAdapter(mActivity);
        try {

            mDbRecentInstallHelper.open();
            mDbRecentInstallHelper.deleteUnusedDownloads();
            mDbRecentInstallHelper.close();

        } catch (Exception e) {
            mDbRecentInstallHelper.deleteDB(mActivity);
            e.printStackTrace();
        }
    }

}
