/*
 * Opens a screen for starting a private chat and, when the intent carries a serialized UserInfo
 * under "user_info", pre-fills the single-recipient field with that user as a chip. The toolbar
 * shows a fixed arrow-style up indicator. Both the up button and the send action close the screen,
 * and send first shows a "Message sent." toast.
 */
package com.britetix.androidnative.gui;

import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.Toast;

import com.britetix.androidnative.R;
import com.britetix.androidnative.beans.UserInfo;
import com.britetix.androidnative.gui.customviews.ChipsSingleAutoCompleteTextView;
import com.britetix.androidnative.gui.customviews.DrawerArrowDrawable;

public class NewPrivateChatActivity extends ActionBarActivity {
    private UserInfo mUserInfo;
    ChipsSingleAutoCompleteTextView mChipsTextView;

    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The extra is optional; without it mUserInfo stays null and the recipient field starts
        // empty.
        if (getIntent().hasExtra("user_info")) {
            mUserInfo = (UserInfo) getIntent().getExtras().getSerializable("user_info");
        }
        setContentView(R.layout.new_private_chat);
        Toolbar mToolBar = (Toolbar) findViewById(R.id.my_awesome_toolbar);
        setSupportActionBar(mToolBar);
        ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD);
        actionBar.setTitle(getResources().getString(R.string.create_chat));

        // Reporting left-to-right here fixes the direction the drawable uses, whatever the device
        // locale.
        DrawerArrowDrawable mDrawerArrowDrawable = new DrawerArrowDrawable(this) {
            @Override
            public boolean isLayoutRtl() {
                return false;
            }
        };

        // Progress 1.0 puts the drawable at one end of its animation, and nothing here changes it
        // again.
        mDrawerArrowDrawable.setProgress(1.0f);
        actionBar.setHomeAsUpIndicator(mDrawerArrowDrawable);
        mChipsTextView = (ChipsSingleAutoCompleteTextView) findViewById(R.id.multiAutoCompleteTextView1);
        // The name is written into the field first, and then the same user is handed to setChips.
        if (mUserInfo != null) {
            mChipsTextView.setText(mUserInfo.name);
            mChipsTextView.setChips(mUserInfo, this);
        }

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection

        switch (item.getItemId()) {
            // Handled items return true after finish() so the framework does nothing further;
            // other items go to the superclass.
            case android.R.id.home:
                finish();
                break;
            case R.id.action_send:
                Toast.makeText(this, "Message sent.", Toast.LENGTH_LONG).show();
                finish();
                break;
            default:
                return super.onOptionsItemSelected(item);
        }
        return true;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.new_something, menu);
        return true;
    }
}
