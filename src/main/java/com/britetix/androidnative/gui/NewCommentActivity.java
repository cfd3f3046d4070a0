/*
 * Lets the user write a comment on an object whose type, id and title come from the launching
 * Intent, and posts it through DAOApps.saveComment. onCreate shows the title and puts focus in the
 * comment box. The send item checks for text, builds the query string and waits for the JSON
 * reply, finishing with RESULT_OK when the status is success. The clicked flag blocks duplicate
 * sends and is cleared once any response has been handled. onStart reports a screen name built
 * from the object type.
 */
package com.britetix.androidnative.gui;

import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.support.v7.widget.Toolbar;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.britetix.androidnative.AppsZoomApplication;
import com.britetix.androidnative.R;
import com.britetix.androidnative.dao.DAOApps;
import com.britetix.androidnative.gui.customviews.DrawerArrowDrawable;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import org.json.JSONException;
import org.json.JSONObject;

public class NewCommentActivity extends ActionBarActivity {

    /**
     * It is -1 when the Intent has no object_id, and it is sent unchanged.
     */
    private int objectId;
    /**
     * Must be present and non-empty, because URLEncoder.encode in the send handler and the
     * substring calls in onStart both use it directly.
     */
    private String objectType;
    /**
     * Set while a comment request is pending, so repeated taps on send are ignored until the
     * response has been handled.
     */
    private boolean clicked = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

		setContentView(R.layout.new_comment);
		// find the toolbar
        Toolbar mToolBar = (Toolbar)findViewById(R.id.my_awesome_toolbar);
		setSupportActionBar(mToolBar);

        String object_title = getIntent().getStringExtra("object_title");
        objectType = getIntent().getStringExtra("object_type");
        objectId = getIntent().getIntExtra("object_id", -1);

        TextView title = (TextView) findViewById(R.id.object_title);
        // A space separates the label from the title; a missing title shows as null.
        title.setText(getResources().getString(R.string.comment_for) + " " + object_title);
		
		final ActionBar actionBar = getSupportActionBar();
		
		actionBar.setDisplayHomeAsUpEnabled(true);
		actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD);
		actionBar.setTitle(getResources().getString(R.string.comment));
		
		DrawerArrowDrawable mDrawerArrowDrawable = new DrawerArrowDrawable(this) {
			  @Override
			  public boolean isLayoutRtl() {
			    return false;
			  }
			};
			mDrawerArrowDrawable.setProgress(1.0f);
		actionBar.setHomeAsUpIndicator(mDrawerArrowDrawable);

        // Focus starts in the comment box.
        findViewById(R.id.commentmessage).requestFocus();
    }
    
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();
		if (id == android.R.id.home) {
            setResult(RESULT_CANCELED);
			finish();
			return true;
		} else if(id==R.id.action_send){
            String comment = ((EditText)findViewById(R.id.commentmessage)).getText().toString();

            // Only a fully empty comment is rejected.
            if (comment.isEmpty()) {

                Toast.makeText(this, getResources().getString(R.string.message_needed), Toast.LENGTH_SHORT).show();

            }
            else {

                if (!clicked) {
                    clicked = true;

                    DAOApps mDaoApps = new DAOApps();

                    try {
                        // Example: object 42 of type app with comment "Nice!" gives
                        // ?object_id=42&object_type=app&comment=Nice%21.
                        String parameters = "?object_id="+objectId;
                        parameters += "&object_type="+URLEncoder.encode(objectType, "UTF-8");
                        parameters += "&comment="+URLEncoder.encode(comment, "UTF-8");

                        // The listener runs on the server's JSON. A status of success, in any
                        // case, closes the screen with RESULT_OK. Any other status shows the
                        // server's message.
                        mDaoApps.saveComment(parameters, this, new DAOApps.DAOListener() {

                            @Override
                            public void onGetJSONFinished(JSONObject json) {

                                try {
                                    if (json.getString("status").equalsIgnoreCase("success")) {

                                        if (json.has("message")) Toast.makeText(NewCommentActivity.this, json.getString("message"), Toast.LENGTH_LONG).show();
                                        else Toast.makeText(NewCommentActivity.this, getResources().getString(R.string.comment_success), Toast.LENGTH_LONG).show();

                                        setResult(RESULT_OK);
                                        finish();

                                    }
                                    else {

                                        Toast.makeText(NewCommentActivity.this, json.getString("message"), Toast.LENGTH_LONG).show();

                                    }
                                } catch (JSONException e) {

                                    // Reached when status is missing, or when a non-success reply
                                    // has no message.
                                    Toast.makeText(NewCommentActivity.this, getResources().getString(R.string.network_error), Toast.LENGTH_SHORT).show();

                                }

                                // Cleared after every handled response, so the user can send again
                                // after an error.
                                clicked = false;

                            }
                        });

                    } catch (UnsupportedEncodingException e) {
                        // Keeps send usable even though UTF-8 encoding is always available.
                        clicked = false;
                        e.printStackTrace();
                    }

                }

            }
            return true;
		}
		return super.onOptionsItemSelected(item);
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		    getMenuInflater().inflate(R.menu.new_something, menu);
		return true;
	}

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {

        // Only the first key-up of the back key cancels; repeats go to the default handling.
        if ((keyCode == KeyEvent.KEYCODE_BACK)
                && event.getRepeatCount() == 0) {
            setResult(RESULT_CANCELED);
            finish();
            return true;
        }
        return super.onKeyUp(keyCode, event);
    }

    @Override
    public void onStart() {
        super.onStart();

        AppsZoomApplication appsZoomApplication = (AppsZoomApplication) getApplication();
        // The first letter of the type is upper-cased and .NewComment is appended, so type app
        // gives App.NewComment.
        appsZoomApplication.trackScreen(objectType.substring(0, 1).toUpperCase() + objectType.substring(1) + ".NewComment");

    }
    
}
