/*
 * Asks the user to pick a login method and reports the choice to the caller as the result code:
 * LOGINTYPE_FACEBOOK, LOGINTYPE_GOOGLE or RESULT_CANCELED, after which the screen closes. Leaving
 * with Back keeps the Activity default result of RESULT_CANCELED. Each onStart records the screen
 * as "Login.Method".
 */
package com.britetix.androidnative.gui;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;

import com.britetix.androidnative.AppsZoomApplication;
import com.britetix.androidnative.R;
import com.britetix.androidnative.extras.Constants;

public class LoginChooserActivity extends Activity{
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.loginchooser);

		findViewById(R.id.newuser_fb).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				//FB
				setResult(Constants.LOGINTYPE_FACEBOOK);
				finish();
				
				
			}
		});
		findViewById(R.id.newuser_gplus).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				//Gplus
				setResult(Constants.LOGINTYPE_GOOGLE);
				finish();
				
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
	@Override
	  public void onStart() {
	    super.onStart();
	    ((AppsZoomApplication)getApplication()).trackScreen("Login.Method");
	  }
}
