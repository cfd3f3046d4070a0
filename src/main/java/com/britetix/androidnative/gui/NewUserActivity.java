/*
 * Finishes a new user's login by having them pick the kinds of devices they own and accept the
 * terms. Five tiles toggle their selected state, and the state drives each tile's white or black
 * icon. On accept, checkEverything validates the form. encodeUrl then turns the token and the
 * selections into a query string for DAOApps.newLoginDevices. A "success" status stores the
 * logged-in flag and returns TOKEN_ACCEPTED_CODE. Cancel returns RESULT_CANCELED.
 */
package com.britetix.androidnative.gui;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.britetix.androidnative.AppsZoomApplication;
import com.britetix.androidnative.R;
import com.britetix.androidnative.dao.DAOApps;
import com.britetix.androidnative.extras.Constants;

import org.json.JSONException;
import org.json.JSONObject;

public class NewUserActivity extends Activity {
	/**
	 * The tiles' isSelected() state is the only record of the user's choice; encodeUrl and
	 * checkEverything read it directly.
	 */
	private RelativeLayout deviceIPhone;
	private RelativeLayout deviceIPad;
	private RelativeLayout deviceAndroid;
	private RelativeLayout deviceAndroidT;
	private RelativeLayout deviceOthers;
	/**
	 * Required "token" extra, placed into the query string as given.
	 */
	private String token;
	/**
	 * Optional. When it is null, encodeUrl leaves out the google_access_token parameter.
	 */
	private String googleToken;
	@Override
	public void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);
		setContentView(R.layout.new_user);
		token = getIntent().getExtras().getString("token");
		googleToken = getIntent().getExtras().getString("google_auth_token");
		String userName  = getIntent().getExtras().getString("user_name");
		// The which_devices resource is used as a format string filled with the user name.
		String whichText = String.format(getResources().getString(R.string.which_devices), userName);
		((TextView)findViewById(R.id.newuser_which_devices)).setText(whichText);
		deviceIPhone = (RelativeLayout)findViewById(R.id.newuser_iphone);
		deviceIPhone.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Each click flips the state, then shows the white icon when selected and the
				// black one when not. The other four tiles follow the same pattern.
				deviceIPhone.setSelected(!deviceIPhone.isSelected());
				if(deviceIPhone.isSelected()) {
					((ImageView)findViewById(R.id.newuser_deviceiphone)).setImageDrawable(getResources().getDrawable(R.drawable.iphone_white));
				} else {
					((ImageView)findViewById(R.id.newuser_deviceiphone)).setImageDrawable(getResources().getDrawable(R.drawable.iphone_black));
				}
			}
		});
		
		deviceIPad = (RelativeLayout)findViewById(R.id.newuser_ipad);
		deviceIPad.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				deviceIPad.setSelected(!deviceIPad.isSelected());
				if(deviceIPad.isSelected()) {
					((ImageView)findViewById(R.id.newuser_deviceipad)).setImageDrawable(getResources().getDrawable(R.drawable.ipad_white));
				} else {
					((ImageView)findViewById(R.id.newuser_deviceipad)).setImageDrawable(getResources().getDrawable(R.drawable.ipad_black));
				}
			}
		});
		
		deviceAndroid = (RelativeLayout)findViewById(R.id.newuser_android);
		deviceAndroid.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				deviceAndroid.setSelected(!deviceAndroid.isSelected());
				if(deviceAndroid.isSelected()) {
					((ImageView)findViewById(R.id.newuser_deviceandroid)).setImageDrawable(getResources().getDrawable(R.drawable.androidp_white));
				} else {
					((ImageView)findViewById(R.id.newuser_deviceandroid)).setImageDrawable(getResources().getDrawable(R.drawable.androidp_black));
				}
			}
		});
		
		deviceAndroidT = (RelativeLayout)findViewById(R.id.newuser_androidt);
		deviceAndroidT.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				deviceAndroidT.setSelected(!deviceAndroidT.isSelected());
				if(deviceAndroidT.isSelected()) {
					((ImageView)findViewById(R.id.newuser_deviceandroidt)).setImageDrawable(getResources().getDrawable(R.drawable.androidt_white));
				} else {
					((ImageView)findViewById(R.id.newuser_deviceandroidt)).setImageDrawable(getResources().getDrawable(R.drawable.androidt_black));
				}
			}
		});
		
		deviceOthers = (RelativeLayout)findViewById(R.id.newuser_other);
		deviceOthers.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				deviceOthers.setSelected(!deviceOthers.isSelected());
				if(deviceOthers.isSelected()) {
					((ImageView)findViewById(R.id.newuser_deviceother)).setImageDrawable(getResources().getDrawable(R.drawable.others_white));
				} else {
					((ImageView)findViewById(R.id.newuser_deviceother)).setImageDrawable(getResources().getDrawable(R.drawable.others_black));
				}
			}
		});
		
		// Exactly one Android tile starts selected. For example, if istablet is true, the tablet
		// tile is selected and the phone tile is not.
		deviceAndroid.setSelected(!getResources().getBoolean(R.bool.istablet));
		deviceAndroidT.setSelected(getResources().getBoolean(R.bool.istablet));
		// setSelected does not trigger the click listeners, so the starting icons have to be set
		// here by hand.
		if(deviceAndroid.isSelected()) {
			((ImageView)findViewById(R.id.newuser_deviceandroid)).setImageDrawable(getResources().getDrawable(R.drawable.androidp_white));
		} else {
			((ImageView)findViewById(R.id.newuser_deviceandroid)).setImageDrawable(getResources().getDrawable(R.drawable.androidp_black));
		}
		if(deviceAndroidT.isSelected()) {
			((ImageView)findViewById(R.id.newuser_deviceandroidt)).setImageDrawable(getResources().getDrawable(R.drawable.androidt_white));
		} else {
			((ImageView)findViewById(R.id.newuser_deviceandroidt)).setImageDrawable(getResources().getDrawable(R.drawable.androidt_black));
		}

		TextView tosLink = (TextView) findViewById(R.id.toslink);
		String linkTxt = getResources().getString(R.string.i_accept);
		// Parsing the text as HTML and adding LinkMovementMethod makes the links in the i_accept
		// text tappable.
		tosLink.setText(Html.fromHtml(linkTxt));
		tosLink.setMovementMethod(LinkMovementMethod.getInstance());
		
		findViewById(R.id.newuser_accept).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// When a check fails, checkEverything has already shown its toast, so nothing is
				// sent.
				if(checkEverything()) {
					DAOApps mDaoApps = new DAOApps();
					// Only the query part is built here; newLoginDevices receives it as is.
					String url = encodeUrl();
					mDaoApps.newLoginDevices(url, NewUserActivity.this, new DAOApps.DAOListener() {
						
						@Override
						public void onGetJSONFinished(JSONObject result) {
							try {
								// A null result or any status other than "success" leaves the
								// screen open with no message.
								if(result != null) {
									// getString throws JSONException if "status" is missing; the
									// catch below only logs it.
									if(result.getString("status").equalsIgnoreCase("success")) {
										// The flag is written before finish(), so it is in place
										// when the caller handles the result.
										commitLogin();
										setResult(Constants.TOKEN_ACCEPTED_CODE);
										finish();
									}
								}
							} catch (JSONException j)  {
								j.printStackTrace();
							}
						}
					});
				}
				
			}
		});
		
		findViewById(R.id.newuser_cancel).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				setResult(RESULT_CANCELED);
				finish();
				
			}
		});
	}
	
	
	/**
	 * Builds the query in a fixed order: token, optional Google token, then "=1" for each selected
	 * tile. For example, token "abc", no Google token and only the Android phone tile gives
	 * "?token=abc&ap=1".
	 */
	private String encodeUrl() {
		String url = "?token="+token;
		if(googleToken != null) {
			url += "&google_access_token="+googleToken;
		}
		if(deviceIPhone.isSelected()) {
			url += "&ip=1";
		}
		if(deviceIPad.isSelected()) {
			url += "&it=1";
		}
		if(deviceAndroid.isSelected()) {
			url += "&ap=1";
		}
		if(deviceAndroidT.isSelected()) {
			url += "&at=1";
		}
		if(deviceOthers.isSelected()) {
			url += "&oth=1";
		}
		return url;
	}
	
	/**
	 * The terms checkbox is checked first, so at most one toast appears: the device check runs
	 * only once the terms are accepted.
	 */
	private boolean checkEverything()  {
		boolean returnvalue = true;
		if (!(((CheckBox)findViewById(R.id.tosacceptcheck)).isChecked())) {
			Toast.makeText(NewUserActivity.this, getResources().getString(R.string.please_accept), Toast.LENGTH_LONG).show();
			returnvalue = false;
		} else if(!deviceIPhone.isSelected() && !deviceIPad.isSelected() && !deviceAndroid.isSelected() && !deviceAndroidT.isSelected() && !deviceOthers.isSelected()) {
			Toast.makeText(NewUserActivity.this, getResources().getString(R.string.please_devices), Toast.LENGTH_LONG).show();
			returnvalue = false;
		}
		return returnvalue;
	}
	
	/**
	 * Stores the text "true", not a boolean, under LOGGED_KEY. commit() writes synchronously
	 * before returning.
	 */
	private void commitLogin () {
		SharedPreferences userPrefs = getSharedPreferences(Constants.PREFS_NAME, MODE_PRIVATE);
		SharedPreferences.Editor userEditor = userPrefs.edit();
		userEditor.putString(Constants.LOGGED_KEY,"true");
		userEditor.commit();
	
	}
	@Override
	public void onStart() {
		// Records the screen as "Login.Devices" on every start.
		super.onStart();
		((AppsZoomApplication)getApplication()).trackScreen("Login.Devices");

	}
}
