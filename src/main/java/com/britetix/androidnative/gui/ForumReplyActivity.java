/*
 * Lets the user write a reply to a forum topic, optionally quoting an earlier message, and posts
 * it through DAOApps.saveForumReply. onCreate reads the topic text, quote, topic id and reply id
 * from the launching Intent, shows the quote in a WebView and puts focus in the reply box. The
 * send menu item checks the text, builds a URL query string and waits for the server's JSON. The
 * clicked field is shared by the send handler and the response listener so that only one request
 * runs at a time. Every exit sets RESULT_OK or RESULT_CANCELED, so the caller can tell whether a
 * reply was posted.
 */
package com.britetix.androidnative.gui;

import android.graphics.Color;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.support.v7.widget.Toolbar;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.webkit.WebView;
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

public class ForumReplyActivity extends ActionBarActivity {

    /**
     * Read from the Intent in onCreate; it is -1 when the topic_id extra is absent, and it is sent
     * as is.
     */
    private int topicId;
    /**
     * Only a value above zero adds the quoted_reply_id parameter, so both the -1 default and 0
     * leave the quote out of the request.
     */
    private int replyId;
    /**
     * Set when a send request starts and cleared once its response has been handled, so extra taps
     * on send while waiting do nothing.
     */
    private boolean clicked = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

		setContentView(R.layout.reply_topic);
		// find the toolbar
        Toolbar mToolBar = (Toolbar)findViewById(R.id.my_awesome_toolbar);
		setSupportActionBar(mToolBar);

        String topic_message = getIntent().getStringExtra("topic_message");
        String topic_quote = getIntent().getStringExtra("topic_quote");
        topicId = getIntent().getIntExtra("topic_id", -1);
        replyId = getIntent().getIntExtra("reply_id", -1);

        TextView title = (TextView) findViewById(R.id.topic_title);
        // The label and the topic text are joined with no separator added here; a missing extra
        // shows as the text null.
        title.setText(getResources().getString(R.string.replying_to) + topic_message);

        WebView message = (WebView) findViewById(R.id.quoted_message);
        message.getSettings().setJavaScriptEnabled(false);

        if (topic_quote != null) {

            // The stylesheet path is relative, so it resolves against the asset base URL given to
            // loadDataWithBaseURL below; the second link loads an icon font stylesheet from a
            // remote host.
            String stylesCss = "<LINK href=\"styles.css\" type=\"text/css\" rel=\"stylesheet\"/>";
            String fontCss = "<LINK type=\"text/css\" rel=\"stylesheet\" href=\"http://cdnjs.cloudflare.com/ajax/libs/font-awesome/4.1.0/css/font-awesome.min.css\"/>";
            String head = "<HEAD>"+stylesCss + fontCss +"</HEAD>";
            // The quote is inserted into the markup without escaping, so any HTML tags in it are
            // rendered rather than shown as text.
            String text_quote = "<blockquote class=\"forum-quote\"><cite> "+topic_quote+"</cite></blockquote>";
            String body = "<body>"+text_quote+"</body>";
            String html = "<HTML>" + head + body + "</HTML>";

            message.loadDataWithBaseURL("file:///android_asset/", html, "text/html", "utf-8", null);

            // Set after loading so the layout behind the WebView shows through around the quote.
            message.setBackgroundColor(Color.TRANSPARENT);

        }
        else {

            // With no quote, the WebView is removed from the layout and takes no space.
            message.setVisibility(View.GONE);

        }

		final ActionBar actionBar = getSupportActionBar();

		actionBar.setDisplayHomeAsUpEnabled(true);
		actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD);
		actionBar.setTitle(getResources().getString(R.string.reply));

		// An anonymous subclass always answers false to isLayoutRtl, and the drawable's progress
		// is set to 1.0f before it becomes the up indicator.
		DrawerArrowDrawable mDrawerArrowDrawable = new DrawerArrowDrawable(this) {
			@Override
			public boolean isLayoutRtl() {
				return false;
			}
		};
		mDrawerArrowDrawable.setProgress(1.0f);
		actionBar.setHomeAsUpIndicator(mDrawerArrowDrawable);

        // Focus starts in the reply box, so the user can type right away.
        findViewById(R.id.replymessage).requestFocus();

    }

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();
		// The toolbar's up button cancels, the same way the back key does in onKeyUp.
		if (id == android.R.id.home) {
            setResult(RESULT_CANCELED);
			finish();
			return true;
		} else if (id == R.id.action_send) {
            String message_text = ((EditText)findViewById(R.id.replymessage)).getText().toString();

            // Only a fully empty text is rejected; text made only of spaces is still sent.
            if (message_text.isEmpty()) {

                Toast.makeText(this, getResources().getString(R.string.message_needed), Toast.LENGTH_SHORT).show();

            }
            else {

                // While a request is pending, the tap falls through to return true and does
                // nothing.
                if (!clicked) {
                    clicked = true;

                    DAOApps mDaoApps = new DAOApps();

                    try {
                        // Example: topic 12, text "a b" and reply 5 give
                        // ?topic_id=12&text_message=a+b&quoted_reply_id=5, because URLEncoder
                        // turns spaces into plus signs.
                        String parameters = "?topic_id="+topicId;
                        parameters += "&text_message="+ URLEncoder.encode(message_text, "UTF-8");
                        if (replyId > 0) {

                            parameters += "&quoted_reply_id="+replyId;

                        }

                        // The listener runs when the DAO delivers the server's JSON. A status of
                        // success, in any letter case, closes the screen with RESULT_OK. Any other
                        // status shows the server's message and keeps the screen open.
                        mDaoApps.saveForumReply(parameters, this, new DAOApps.DAOListener() {

                            @Override
                            public void onGetJSONFinished(JSONObject json) {

                                try {
                                    if (json.getString("status").equalsIgnoreCase("success")) {

                                        // The server's own message is preferred, and the local
                                        // success string is used when it sends none.
                                        if (json.has("message")) Toast.makeText(ForumReplyActivity.this, json.getString("message"), Toast.LENGTH_LONG).show();
                                        else Toast.makeText(ForumReplyActivity.this, getResources().getString(R.string.reply_success), Toast.LENGTH_LONG).show();

                                        setResult(RESULT_OK);
                                        finish();

                                    }
                                    else {

                                        Toast.makeText(ForumReplyActivity.this, json.getString("message"), Toast.LENGTH_LONG).show();

                                    }
                                } catch (JSONException e) {

                                    // Reached when the response has no status, or has a
                                    // non-success status and no message.
                                    Toast.makeText(ForumReplyActivity.this, getResources().getString(R.string.network_error), Toast.LENGTH_SHORT).show();

                                }

                                // Cleared after every handled response, so the user can send again
                                // after an error.
                                clicked = false;

                            }
                        });

                    } catch (UnsupportedEncodingException e) {
                        // UTF-8 is always supported in Java, but the flag is cleared here as well
                        // so that send never stays blocked.
                        clicked = false;
                        e.printStackTrace();
                    }

                }

            }
            // The send item is always consumed, even when validation fails or a request is already
            // running.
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
        // Each time the screen starts, it passes the fixed screen name Forums.Reply to the
        // application's trackScreen.
        appsZoomApplication.trackScreen("Forums.Reply");

    }

    
}
