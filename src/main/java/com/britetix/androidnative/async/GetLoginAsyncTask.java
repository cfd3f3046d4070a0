/*
 * Runs Utilities.getPublicPrivateKeys off the main thread, then on the main thread re-enables the
 * Google and Facebook login buttons and either shows a retry dialog or continues the chosen login.
 * For Facebook, it requests the user's profile through the Graph API once the login succeeds,
 * turns it into a query string and passes that to DAOApps.newLogin; the server reply then opens
 * NewUserActivity or commits the login and refreshes user info. A cancel, a login or Graph error,
 * a missing email, or a JSON error while building the query logs the user out. The activity is
 * cast to AppsZoomViewActivity throughout.
 */
package com.britetix.androidnative.async;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;

import com.britetix.androidnative.AppsZoomViewActivity;
import com.britetix.androidnative.R;
import com.britetix.androidnative.dao.DAOApps;
import com.britetix.androidnative.extras.Constants;
import com.britetix.androidnative.extras.Utilities;
import com.britetix.androidnative.gui.NewUserActivity;
import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Arrays;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Fetches the key pair in the background. On the main thread, LOGINTYPE_GOOGLE goes to setPlusConnection and
 * any other type starts a Facebook login.
 */
public class GetLoginAsyncTask extends AsyncTask<Void, Void, String> {

    private Activity mActivity;
    /**
     * Compared with Constants.LOGINTYPE_GOOGLE, and passed on by the retry button so that it
     * restarts the same kind of login.
     */
    private int type;

    public GetLoginAsyncTask(Activity activity, int type) {
        this.mActivity = activity;
        this.type=type;
    }

    @Override
    protected String doInBackground(Void... arg0) {
        // Any value other than true becomes "ERROR", which onPostExecute turns into the
        // unreachable dialog.
        Boolean tokenOk=Utilities.getPublicPrivateKeys(mActivity);
        if (tokenOk)
            return "OK";
        else
            return "ERROR";
    }

    @Override
    protected void onPostExecute(String result) {

        // Built up front but shown only in the failure branch at the end of this method.
        final AlertDialog.Builder alertNoReacheable = new AlertDialog.Builder(mActivity);
        alertNoReacheable.setTitle(mActivity.getResources().getString(R.string.unreachable));
        alertNoReacheable.setMessage(mActivity.getResources().getString(R.string.trylater)).setCancelable(false)
                .setPositiveButton(mActivity.getResources().getString(R.string.retry),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                // Retry creates a new task, because an AsyncTask instance can be
                                // executed only once.
                                GetLoginAsyncTask getLoginAsyncTask=new GetLoginAsyncTask(mActivity,type);
                                getLoginAsyncTask.execute();
                                return;
                            }
                        })
                .setNegativeButton("No", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        return;
                    }
                });

        try {
            // The buttons are re-enabled whatever the result. If the Google view is missing, the
            // exception is caught before the Facebook view is touched.
            LinearLayout notLoggedGoogle=(LinearLayout)mActivity.findViewById(R.id.google_login);
            LinearLayout notLoggedFacebook=(LinearLayout)mActivity.findViewById(R.id.facebook_login);
            notLoggedGoogle.setClickable(true);
            notLoggedFacebook.setClickable(true);

        }
        catch (NullPointerException n){
            n.printStackTrace();
        }


        // Turning a null result or a null activity into "ERROR" keeps the comparison below from
        // failing on null; the failure branch then shows nothing when the activity is null.
        if (result==null || mActivity==null)
            result="ERROR";

        // An activity that is finishing takes the else branch, where the same check stops the
        // dialog, so nothing happens.
        if (result.compareToIgnoreCase("OK") == 0 && (mActivity != null && !mActivity.isFinishing())) {
            if (type==Constants.LOGINTYPE_GOOGLE)
                ((AppsZoomViewActivity)mActivity).setPlusConnection();
            else{

                // onFbLogin puts a fresh CallbackManager on the activity's user, which the next line reads.
                // The login result arrives later through that manager, so registering after
                // starting the login still receives it.
                onFbLogin(mActivity, Arrays.asList("email", "user_friends"));
                LoginManager.getInstance().registerCallback(((AppsZoomViewActivity)mActivity).getAppUser().getCallbackmanager(), new FacebookCallback<LoginResult>() {
                    @Override
                    public void onSuccess(LoginResult loginResult) {
                        GraphRequest graphRequest= GraphRequest.newMeRequest(loginResult.getAccessToken(),
                                new GraphRequest.GraphJSONObjectCallback() {
                                    @Override
                                    public void onCompleted(
                                            JSONObject json,
                                            GraphResponse response) {
                                        // A Graph error logs the user out instead of attempting a
                                        // server login.
                                        if (response.getError()!=null)
                                            ((AppsZoomViewActivity)mActivity).getAppUser().logoutUser(false,false);
                                        else
                                        {
                                            String jsonresult = String.valueOf(json);
                                            System.out.println("JSON Result"+jsonresult);
                                            // A null URL means the profile had no email, or a
                                            // field could not be read or encoded.
                                            String url=encodeLoginUrl(json);
                                            if (url!=null) {
                                                DAOApps mDaoApps=new DAOApps();
                                                try {
                                                    // Read now so it can be handed to NewUserActivity. A
                                                    // missing first_name throws here and leads to logout
                                                    // in the catch below.
                                                    final String userName = json.getString("first_name");
                                                    mDaoApps.newLogin(url, mActivity, new DAOApps.DAOListener() {
                                                        @Override
                                                        public void onGetJSONFinished(JSONObject jsonObject) {
                                                            if (jsonObject != null) {
                                                                // Only the presence of the new_user key matters. The
                                                                // server token and the first name go to
                                                                // NewUserActivity, whose result comes back to the
                                                                // activity under request code 1558.
                                                                if (jsonObject.has("new_user")) {
                                                                    try {
                                                                        Intent mIntent = new Intent(mActivity, NewUserActivity.class);
                                                                        mIntent.putExtra("token", jsonObject.getString("token"));
                                                                        mIntent.putExtra("user_name", userName);
                                                                        mActivity.startActivityForResult(mIntent, 1558);
                                                                    } catch (JSONException j) {
                                                                        j.printStackTrace();
                                                                    }
                                                                }
                                                                else {
                                                                    try {
                                                                        // A status other than success does nothing. A
                                                                        // missing status key is only printed.
                                                                        if (jsonObject.getString("status").equalsIgnoreCase("success")) {
                                                                            ((AppsZoomViewActivity)mActivity).getAppUser().commitLogin(false);
                                                                            // Hides the logged-out panel before user info is
                                                                            // fetched again.
                                                                            mActivity.findViewById(R.id.loggedout_layout).setVisibility(View.GONE);
                                                                            ((AppsZoomViewActivity) mActivity).getAppUser().getUserInfo(false, false);
                                                                        }
                                                                    } catch (JSONException j) {
                                                                        j.printStackTrace();
                                                                    }
                                                                }
                                                            }
                                                        }
                                                    });
                                                 }catch (JSONException e){
                                                    ((AppsZoomViewActivity)mActivity).getAppUser().logoutUser(false,false);
                                                }
                                            }
                                            else{
                                                ((AppsZoomViewActivity)mActivity).getAppUser().logoutUser(false,false);
                                            }
                                        }

                                       }
                                    });
                        // Profile fields requested for the logged in user
                        Bundle parameters = new Bundle();
                        // These fields must include every key that encodeLoginUrl reads with
                        // getString; a missing one makes it return null, which logs the user out.
                        parameters.putString("fields", "id,name,first_name,last_name,email,gender,locale");
                        graphRequest.setParameters(parameters);
                        graphRequest.executeAsync();
                    }

                    @Override
                    public void onCancel() {
                        ((AppsZoomViewActivity)mActivity).getAppUser().logoutUser(false,false);
                    }
                    @Override
                    public void onError(FacebookException exception) {
                        ((AppsZoomViewActivity)mActivity).getAppUser().logoutUser(false,false);
                    }
                });


            }
        }
        else {
            if (mActivity != null && !mActivity.isFinishing()) {
                AlertDialog alertDialog = alertNoReacheable.create();
                // Showing Alert Message
                alertDialog.show();

            }
        }
    }


    private String encodeLoginUrl(JSONObject json){

        String url="?auth_provider=facebook";
        try {
            if (json.has("email")) {
                url += "&email=" + URLEncoder.encode(json.getString("email"), "UTF-8");
                url += "&name=" + URLEncoder.encode(json.getString("name"), "UTF-8");
                url += "&first_name=" + URLEncoder.encode(json.getString("first_name"), "UTF-8");
                url += "&last_name=" + URLEncoder.encode(json.getString("last_name"), "UTF-8");
                url += "&gender=" + URLEncoder.encode(json.getString("gender"), "UTF-8");
                url += "&locale=" + URLEncoder.encode(json.getString("locale"), "UTF-8");
                // The token is taken from the SDK's current token, which the successful login set.
                // The expiry is sent as the text of its Date.
                AccessToken accessToken = AccessToken.getCurrentAccessToken();
                url += "&fb_token=" + URLEncoder.encode(accessToken.getToken(), "UTF-8");
                url += "&fb_expires=" + URLEncoder.encode(accessToken.getExpires().toString(), "UTF-8");
            }
            else
            {
                ((AppsZoomViewActivity) mActivity).getAppUser().showEmailError();
                url=null;
            }
        }
        catch (JSONException | UnsupportedEncodingException e) {
            e.printStackTrace();
            url=null;
        }

        return url;
    }



    /**
     * The callback manager must be stored on the app user before the login starts, because the
     * caller reads it from there to register the result callback. The manager is placed on
     * mActivity's user, while the login is started from the activity argument.
     */
    private  void onFbLogin(Activity activity, List<String> permissions) {
        ((AppsZoomViewActivity) mActivity).getAppUser().setCallbackmanager(CallbackManager.Factory.create());
        LoginManager.getInstance().logInWithReadPermissions(activity, permissions);


    }


}
