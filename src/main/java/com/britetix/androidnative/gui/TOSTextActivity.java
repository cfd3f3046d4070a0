/*
 * Shows the terms of service title and body, taken from string resources and rendered as HTML, on
 * a screen without a title bar. A back view closes the activity, and each start reports the screen
 * as "TOS".
 */
package com.britetix.androidnative.gui;

import android.app.Activity;
import android.os.Bundle;
import android.text.Html;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import com.britetix.androidnative.AppsZoomApplication;
import com.britetix.androidnative.R;

public class TOSTextActivity extends Activity {
	
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		
		super.onCreate(savedInstanceState);
		
		// Must come before setContentView, because requesting a window feature after the content
		// is set throws.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.tostext);
		
		TextView tosTop, tosTextBody;
		
		
		/*
		 * Menu Top
		 */
		
		
		tosTop=(TextView)findViewById(R.id.tostop);
		// Html.fromHtml turns markup stored in the string resource into styled text instead of
		// showing the raw tags.
		tosTop.setText(Html.fromHtml(getResources().getString(R.string.tos_title)));
		
		tosTextBody=(TextView)findViewById(R.id.tostextbody);
		tosTextBody.setText(Html.fromHtml(getResources().getString(R.string.tos_text2)));
		
			
		

		findViewById(R.id.tostextback).setOnClickListener(new TosBack());
		
	}
	
	private class TosBack implements View.OnClickListener {

		@Override
		public void onClick(View v) {
			
			finish();
			
		}
		
	}
	
	 @Override public void onStart() {
	        super.onStart();    
	        ((AppsZoomApplication) getApplication()).trackScreen("TOS");
	    }

	    @Override
	    public void onStop() {
	        super.onStop();

	    }

	    @Override
	    public void onResume() {
	        super.onResume();

	    }
	

}
