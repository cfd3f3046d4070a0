/*
 * Lets the user start a forum discussion in one of the categories passed in the Intent as a JSON
 * array, and posts it through DAOApps.saveForumTopic. onCreate parses the array into two parallel
 * lists of names and ids, gives the names to a spinner and keeps categoryId in step with the
 * selected position through the spinner's listener. With one category or none, the spinner is
 * hidden and the first id, if there is one, is used directly. The send item checks the title, tags
 * and message, builds the query string and uses clicked to block double sends; only failure paths
 * clear clicked.
 */
package com.britetix.androidnative.gui;

import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.support.v7.widget.Toolbar;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.Toast;

import com.britetix.androidnative.AppsZoomApplication;
import com.britetix.androidnative.R;
import com.britetix.androidnative.adapters.MySpinnerAdapter;
import com.britetix.androidnative.dao.DAOApps;
import com.britetix.androidnative.gui.customviews.DrawerArrowDrawable;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class NewForumThreadActivity extends ActionBarActivity {

    /**
     * Parsed from the category_list extra in onCreate and read only there.
     */
    private JSONArray mForumCategories;
    /**
     * Holds the catid string of the chosen category. It stays null when the array is empty or
     * cannot be parsed, and string concatenation then sends it as the text null.
     */
    private String categoryId;
    private boolean clicked = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

		setContentView(R.layout.new_forum_thread);
		// find the toolbar
        Toolbar mToolBar = (Toolbar)findViewById(R.id.my_awesome_toolbar);
		setSupportActionBar(mToolBar);

        String categories = getIntent().getStringExtra("category_list");

        try {

            mForumCategories = new JSONArray(categories);
            int countCategories = mForumCategories.length();

            // Names and ids share indices, so spinner position i maps to mArrayIds.get(i).
            final ArrayList<String> mArrayNames = new ArrayList<>();
            final ArrayList<String> mArrayIds = new ArrayList<>();

            for (int i = 0; i < countCategories; i++) {

                JSONObject category = mForumCategories.getJSONObject(i);

                mArrayNames.add(category.getString("name"));
                // Each entry needs both name and catid. A missing key throws JSONException, which
                // skips the rest of the setup and leaves the spinner without an adapter.
                mArrayIds.add(category.getString("catid"));

            }

            String[] newString = mArrayNames.toArray(new String[mArrayNames.size()]);

            Spinner categories_spinner = (Spinner)findViewById(R.id.categories_spinner);

            MySpinnerAdapter adapter = new MySpinnerAdapter(this,
                    R.layout.contentspinneritem,
                    newString);

            categories_spinner.setAdapter(adapter);

            // A Spinner also reports its initial selection after layout, so with several
            // categories categoryId gets the first id without a tap.
            categories_spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {

                    categoryId = mArrayIds.get(i);

                }

                @Override
                public void onNothingSelected(AdapterView<?> adapterView) {

                }
            });

            // Example: an array with one category hides the spinner and takes its id. An empty
            // array makes get(0) throw IndexOutOfBoundsException, which is caught and logged,
            // leaving categoryId null.
            if (countCategories <= 1) {

                try {
                    categories_spinner.setVisibility(View.GONE);
                    categoryId = mArrayIds.get(0);

                }
                catch (NullPointerException | IndexOutOfBoundsException n) {

                    n.printStackTrace();

                }

            }
            else {

                categories_spinner.setVisibility(View.VISIBLE);

            }

        } catch (JSONException j) {

            // A category_list that fails to parse ends here after logging, with no adapter set and
            // categoryId still null.
            j.printStackTrace();

        }

		final ActionBar actionBar = getSupportActionBar();
		
		actionBar.setDisplayHomeAsUpEnabled(true);
		actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD);
		actionBar.setTitle(getResources().getString(R.string.create_discussion));
		
		DrawerArrowDrawable mDrawerArrowDrawable = new DrawerArrowDrawable(this) {
			  @Override
			  public boolean isLayoutRtl() {
			    return false;
			  }
			};
			mDrawerArrowDrawable.setProgress(1.0f);
		actionBar.setHomeAsUpIndicator(mDrawerArrowDrawable);
    }
    
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();
		if (id == android.R.id.home) {
            setResult(RESULT_CANCELED);
			finish();
			return true;
		} else if(id==R.id.action_send){
			String title = ((EditText)findViewById(R.id.topic_title)).getText().toString();
			String tags = ((EditText)findViewById(R.id.topic_tags)).getText().toString();
			String message = ((EditText)findViewById(R.id.topic_message)).getText().toString();
			
			// Fields are checked in the order title, tags, message, and only the first empty one
			// is reported.
			if (title.isEmpty()) {
				
				Toast.makeText(this, getResources().getString(R.string.title_needed), Toast.LENGTH_SHORT).show();
				
			}
			else if (tags.isEmpty()) {
				
				Toast.makeText(this, getResources().getString(R.string.tags_needed), Toast.LENGTH_SHORT).show();
				
			}
			else if (message.isEmpty()) {
				
				Toast.makeText(this, getResources().getString(R.string.message_needed), Toast.LENGTH_SHORT).show();
				
			}
			else {

                // A tap while a request is pending does nothing.
                if (!clicked) {
                    clicked = true;

                    DAOApps mDaoApps = new DAOApps();

                    try {
                        // Example: title "Hi there", message "Hello", tags "a,b" and category 3
                        // give ?title=Hi+there&text_message=Hello&tags=a%2Cb&category_id=3.
                        String parameters = "?title="+URLEncoder.encode(title, "UTF-8");
                        parameters += "&text_message="+URLEncoder.encode(message, "UTF-8");
                        parameters += "&tags="+URLEncoder.encode(tags, "UTF-8");
                        // The category id is appended as read from the JSON, without URL encoding.
                        parameters += "&category_id="+categoryId;

                        mDaoApps.saveForumTopic(parameters, this, new DAOApps.DAOListener() {

                            @Override
                            public void onGetJSONFinished(JSONObject json) {

                                try {
                                    // On success the screen closes with RESULT_OK, so clicked is
                                    // left set.
                                    if (json.getString("status").equalsIgnoreCase("success")) {

                                        if (json.has("message")) Toast.makeText(NewForumThreadActivity.this, json.getString("message"), Toast.LENGTH_LONG).show();
                                        else Toast.makeText(NewForumThreadActivity.this, getResources().getString(R.string.discussion_success), Toast.LENGTH_LONG).show();

                                        setResult(RESULT_OK);
                                        finish();

                                    }
                                    else {
                                        // Cleared so the user can change the fields and send again
                                        // after the server refuses.
                                        clicked = false;
                                        Toast.makeText(NewForumThreadActivity.this, json.getString("message"), Toast.LENGTH_LONG).show();

                                    }
                                } catch (JSONException | NullPointerException e) {

                                    // Missing keys and a null json response both land here;
                                    // clearing clicked keeps send usable.
                                    clicked = false;
                                    Toast.makeText(NewForumThreadActivity.this, getResources().getString(R.string.network_error), Toast.LENGTH_SHORT).show();

                                }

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
		    // The send handler expects an item with id action_send in this menu.
		    getMenuInflater().inflate(R.menu.new_something, menu);
		return true;
	}

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {

        // Only the first key-up of the back key cancels with RESULT_CANCELED; repeats go to the
        // default handling.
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
        // Each time the screen starts, it passes the fixed name Forums.NewTopic to the
        // application's trackScreen.
        appsZoomApplication.trackScreen("Forums.NewTopic");

    }
    
}
