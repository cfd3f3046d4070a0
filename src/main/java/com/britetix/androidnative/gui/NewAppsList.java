/*
 * Creates a new user list of apps, or edits an existing one, and saves it through
 * DAOApps.saveUserList. onCreate fills a two-entry privacy spinner. When the Intent carries
 * extras, onCreate preloads the name, description and privacy from a list_info JSON string and
 * keeps the list's catid in listId. The send menu item checks the fields, builds a query string
 * and waits for the JSON reply, closing with RESULT_OK on success. The clicked flag is set before
 * the request and cleared on every failure path, so a second request cannot start while one is
 * pending.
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
import android.widget.Spinner;
import android.widget.Toast;

import com.britetix.androidnative.R;
import com.britetix.androidnative.adapters.MySpinnerAdapter;
import com.britetix.androidnative.dao.DAOApps;
import com.britetix.androidnative.gui.customviews.DrawerArrowDrawable;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import org.json.JSONException;
import org.json.JSONObject;

public class NewAppsList extends ActionBarActivity {

    /**
     * Stays -1 for a new list. It is set from catid when editing, and then the request carries a
     * listid parameter.
     */
    private int listId = -1;
    /**
     * True from the moment a save request starts; only error paths clear it, because success
     * finishes the activity.
     */
    private boolean clicked = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

		setContentView(R.layout.new_apps_list);
		// find the toolbar
        Toolbar mToolBar = (Toolbar)findViewById(R.id.my_awesome_toolbar);
		setSupportActionBar(mToolBar);

        // Position 0 is public and position 1 is private; both the preload below and the send
        // handler depend on this order.
        String lists[] = {"Public list", "Private list"};

        Spinner listspinner = (Spinner)findViewById(R.id.list_type);

        MySpinnerAdapter adapter = new MySpinnerAdapter(this,
                R.layout.contentspinneritem,
                lists);

        listspinner.setAdapter(adapter);

        // Any extras at all lead to the edit preload. A parse failure or a missing key is only
        // logged.
        if (getIntent().getExtras() != null) {

            String list_info = getIntent().getStringExtra("list_info");

            try {
                // A catprivacy of 1 selects position 0 (public), and any other value selects
                // private. Fields are filled one after another, so if a key is missing the fields
                // set before it keep their values and listId stays -1.
                JSONObject mListInfo = new JSONObject(list_info);

                ((Spinner) findViewById(R.id.list_type)).setSelection(mListInfo.getInt("catprivacy") == 1 ? 0 : 1);
                ((EditText) findViewById(R.id.list_name)).setText(mListInfo.getString("name"));
                ((EditText) findViewById(R.id.list_description)).setText(mListInfo.getString("catdesc"));
                listId = mListInfo.getInt("catid");
            }
            catch (JSONException j) {

                j.printStackTrace();

            }

        }

		final ActionBar actionBar = getSupportActionBar();

		actionBar.setDisplayHomeAsUpEnabled(true);
		actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD);
		actionBar.setTitle("Crear lista");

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
            // Turns the spinner position back into the word the request sends: 0 gives public and
            // anything else gives private.
            String listprivacy = ((Spinner)findViewById(R.id.list_type)).getSelectedItemPosition() == 0 ? "public" : "private";
            String listname = ((EditText) findViewById(R.id.list_name)).getText().toString();
            String listdescription = ((EditText) findViewById(R.id.list_description)).getText().toString();

            // The name is checked before the description, so only the first empty field is
            // reported.
            if (listname.isEmpty()) Toast.makeText(NewAppsList.this, "Se necesita un nombre", Toast.LENGTH_SHORT).show();
            else if (listdescription.isEmpty()) Toast.makeText(NewAppsList.this, "Se necesita una descripci\u00f3n", Toast.LENGTH_SHORT).show();
            else {
                // A tap while a request is pending is ignored.
                if (!clicked) {
                    clicked = true;

                    DAOApps mDaoApps = new DAOApps();
                    try {
                        // Example: name "My apps", description "Best", private, editing list 7
                        // gives ?name=My+apps&description=Best&privacy=private&listid=7.
                        String parameters = "?name=" + URLEncoder.encode(listname, "UTF-8");
                        parameters += "&description=" + URLEncoder.encode(listdescription, "UTF-8");
                        parameters += "&privacy=" + URLEncoder.encode(listprivacy, "UTF-8");
                        // Any id from 0 up is sent, while the -1 default marks a new list.
                        if (listId >= 0) parameters += "&listid=" + listId;
                        mDaoApps.saveUserList(parameters, this, new DAOApps.DAOListener() {

                            @Override
                            public void onGetJSONFinished(JSONObject json) {
                                try {
                                    // Status is compared ignoring case. On success the screen
                                    // closes, so clicked is not reset there.
                                    if (json.getString("status").equalsIgnoreCase("success")) {

                                        if (json.has("message")) Toast.makeText(NewAppsList.this, json.getString("message"), Toast.LENGTH_LONG).show();
                                        else Toast.makeText(NewAppsList.this, "Tu lista se ha editado con éxito.", Toast.LENGTH_LONG).show();

                                        setResult(RESULT_OK);
                                        finish();
                                    } else {
                                        // Clearing the flag lets the user correct the fields and
                                        // send again.
                                        clicked = false;
                                        Toast.makeText(NewAppsList.this, json.getString("message"), Toast.LENGTH_LONG).show();
                                    }
                                } catch (JSONException e) {
                                    clicked = false;
                                    Toast.makeText(NewAppsList.this, getResources().getString(R.string.network_error), Toast.LENGTH_SHORT).show();
                                } catch (NullPointerException n) {
                                    clicked = false;
                                    Toast.makeText(NewAppsList.this, getResources().getString(R.string.network_error), Toast.LENGTH_SHORT).show();
                                }
                            }
                        });
                    } catch (UnsupportedEncodingException e) {
                        clicked = false;
                        e.printStackTrace();
                    }
                }
            }
            // The send item is always consumed, whether or not a request was started.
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

    
}
