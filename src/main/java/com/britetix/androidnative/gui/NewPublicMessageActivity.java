/*
 * Composes a public timeline post made of text and at most one image, which can come from a share
 * intent, the camera or the gallery. Shared and gallery images go through shouldRotate, which
 * writes a copy to a new PhotoPickerHelper URI; a camera picture is shown from the captured URI as
 * it is. Each route previews the image in the attach view and sets newPicture. On send, a pending
 * image is uploaded first and the returned URL is appended to the text before saveContentTimeline
 * posts it; otherwise the text is posted directly. The clicked flag holds off a second post while
 * one is in flight.
 */
package com.britetix.androidnative.gui;

import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.support.v7.widget.Toolbar;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Toast;

import com.britetix.androidnative.AppsZoomApplication;
import com.britetix.androidnative.R;
import com.britetix.androidnative.dao.DAOApps;
import com.britetix.androidnative.extras.Utilities;
import com.britetix.androidnative.gui.customviews.DrawerArrowDrawable;
import com.britetix.androidnative.gui.helpers.PhotoPickerHelper;
import com.britetix.androidnative.gui.helpers.ProgressBarHelper;

import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import org.json.JSONException;
import org.json.JSONObject;

public class NewPublicMessageActivity extends ActionBarActivity {

    /**
     * Set while a post request is outstanding so repeated send taps don't post twice; reset on
     * every failure path, and left set on success because the activity finishes.
     */
    private boolean clicked = false;
    private PhotoPickerHelper mPhotoPickerHelper;
    /**
     * URI of the image to upload; newPicture records that such an image exists and decides whether
     * send uploads first.
     */
    private Uri newUserPicture;
    private boolean newPicture = false;
    private ProgressBarHelper progressBarHelper;
    /**
     * Server URL of the uploaded image with spaces turned into %20; once set, it is appended to
     * the post text.
     */
    private String imageUrl;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.new_public_message);

        Toolbar mToolBar = (Toolbar) findViewById(R.id.my_awesome_toolbar);
        setSupportActionBar(mToolBar);
        mPhotoPickerHelper = new PhotoPickerHelper(this, findViewById(R.id.photopicker));
        progressBarHelper = new ProgressBarHelper(findViewById(R.id.progressbarlayout));

        // Any extras are treated as a share: the MIME type decides whether EXTRA_TEXT fills the
        // content box and whether EXTRA_STREAM is taken as the image, and the two checks run
        // independently.
        if (getIntent().getExtras() != null) {
            if (getIntent().getType().contains("text/")) {
                String sharedText = getIntent().getExtras().getString(Intent.EXTRA_TEXT);
                if (sharedText != null) {
                    ((EditText) findViewById(R.id.timeline_content)).setText(sharedText);
                }
            }
            if (getIntent().getType().contains("image/")) {
                Uri sharedImage = (Uri) getIntent().getExtras().get(Intent.EXTRA_STREAM);
                if (sharedImage != null) {
                    String[] orientationColumn = {MediaStore.Images.Media.ORIENTATION};
                    Cursor cur = managedQuery(sharedImage, orientationColumn,
                            null, null, null);
                    // Stays -1 when the query yields no row, and is passed to shouldRotate
                    // unchanged.
                    int orientation = -1;
                    if (cur != null && cur.moveToFirst()) {
                        orientation = cur.getInt(cur.getColumnIndex(orientationColumn[0]));
                    }
                    shouldRotate(sharedImage, orientation);
                }
            }
        }

        // The preview and the upload placeholder both open the same picker, so a chosen image can
        // be replaced later.
        findViewById(R.id.attachimage).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mPhotoPickerHelper.showPhotoPicker(NewPublicMessageActivity.this);
            }
        });

        findViewById(R.id.upload_picture).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                mPhotoPickerHelper.showPhotoPicker(NewPublicMessageActivity.this);
            }
        });

        ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD);
        actionBar.setTitle(getResources().getString(R.string.new_timeline));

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
    protected void onActivityResult(int requestCode, int resultCode,
                                    final Intent imageReturnedIntent) {
        super.onActivityResult(requestCode, resultCode, imageReturnedIntent);

        // The attach view doubles as the preview for whichever image was picked.
        final ImageView imageView = (ImageView) findViewById(R.id.attachimage);

        switch (requestCode) {
            // Picture taken with the camera
            case 948:

                // No orientation lookup is made here: the bitmap at the captured URI is shown as
                // it is, the placeholder is hidden and that URI becomes the upload source. If
                // getBitmap throws, only a stack trace is logged and any earlier selection stays
                // in effect.
                if (resultCode == RESULT_OK) {

                    try {
                        Bitmap bitmap = MediaStore.Images.Media.getBitmap(
                                getApplicationContext().getContentResolver(),
                                mPhotoPickerHelper.getCapturedImageUri());
                        imageView.setImageBitmap(bitmap);
                        imageView.setVisibility(View.VISIBLE);

                        findViewById(R.id.upload_picture).setVisibility(View.GONE);
                        newUserPicture = mPhotoPickerHelper.getCapturedImageUri();
                        newPicture = true;
                    } catch (IOException e) {
                        e.printStackTrace();
                    }

                }
                // A cancelled capture deletes the file at the captured URI's path.
                if (resultCode == RESULT_CANCELED) {
                    File file = new File(mPhotoPickerHelper.getCapturedImageUri().getPath());
                    file.delete();
                }

                break;
            // Picture picked from the gallery
            case 1722:
                if (resultCode == RESULT_OK) {

                    // Uses the same orientation lookup as a shared image, then the same
                    // copy-and-preview path.
                    Uri selectedImage = imageReturnedIntent.getData();
                    String[] orientationColumn = {MediaStore.Images.Media.ORIENTATION};
                    Cursor cur = managedQuery(selectedImage, orientationColumn,
                            null, null, null);
                    int orientation = -1;
                    if (cur != null && cur.moveToFirst()) {
                        orientation = cur.getInt(cur.getColumnIndex(orientationColumn[0]));
                    }
                    shouldRotate(selectedImage, orientation);

                }
                break;

        }

    }

    /**
     * generateImageUri runs before getCapturedImageUri, so decodeFile writes into the freshly
     * generated destination, and that one URI then serves as both preview and upload source.
     */
    private void shouldRotate(Uri selectedImage, int orientation) {
        mPhotoPickerHelper.generateImageUri();
        Utilities.decodeFile(this, selectedImage, mPhotoPickerHelper.getCapturedImageUri(), orientation);
        newUserPicture = mPhotoPickerHelper.getCapturedImageUri();

        ImageView imageView = (ImageView) findViewById(R.id.attachimage);
        imageView.setImageURI(newUserPicture);
        imageView.setVisibility(View.VISIBLE);
        findViewById(R.id.upload_picture).setVisibility(View.GONE);
        newPicture = true;

    }

    /**
     * Shows a progress bar, resolves the image URI to a file path and uploads it as
     * "timelinefile". The callback always closes the bar. A "picture" field leads straight to
     * posting. A null response or a missing field shows a network error and leaves newPicture set,
     * so send retries the upload. A JSONException is only logged.
     */
    private void uploadPicture() {
        progressBarHelper.showProgressBar(this, getResources().getString(
                R.string.preparing_image));

        DAOApps mDaoApps = new DAOApps();
        mDaoApps.uploadImage(this, Utilities.getPath(
                NewPublicMessageActivity.this, newUserPicture),
                "timelinefile", new DAOApps.DAOListener() {
                    @Override
                    public void onGetJSONFinished(JSONObject jsonObject) {
                        if (progressBarHelper.isProgressBarShowing())
                            progressBarHelper.dismissProgressBar();
                        if (jsonObject != null) {
                            try {
                                if (jsonObject.has("picture")) {
                                    // For example, "a b.jpg" becomes "a%20b.jpg"; only spaces are
                                    // escaped.
                                    imageUrl = jsonObject.getString("picture").replace(" ", "%20");
                                    saveContentTimeline();
                                } else {
                                    Toast.makeText(NewPublicMessageActivity.this,
                                            getResources().getString(R.string.network_error),
                                            Toast.LENGTH_SHORT
                                    ).show();
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        } else {
                            Toast.makeText(NewPublicMessageActivity.this,
                                    getResources().getString(R.string.network_error),
                                    Toast.LENGTH_SHORT
                            ).show();
                        }
                    }
                });
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection

        switch (item.getItemId()) {
            case android.R.id.home:
                // Home first closes an open picker, and only on a later press cancels and closes
                // the screen.
                if (mPhotoPickerHelper.isPhotoPickerShowing())
                    mPhotoPickerHelper.dismissPhotoPicker();
                else {
                    setResult(RESULT_CANCELED);
                    finish();
                }
                break;

            case R.id.action_send:

                // With an image attached, the post is made only from the upload callback, after
                // the URL is known.
                if (newPicture) {
                    uploadPicture();
                } else {
                    saveContentTimeline();
                }

                break;

            default:
                return super.onOptionsItemSelected(item);

        }
        return true;
    }

    private void saveContentTimeline() {

        // An open picker is only closed and nothing is posted, so the user must send again; this
        // also happens when called from the upload callback.
        if (mPhotoPickerHelper.isPhotoPickerShowing()) {
            mPhotoPickerHelper.dismissPhotoPicker();
            return;
        }
        String content = ((EditText) findViewById(R.id.timeline_content)).getText().toString();
        // Text is required even when an image is attached; the image URL is appended only after
        // this check.
        if (content.isEmpty()) {
            Toast.makeText(NewPublicMessageActivity.this,
                    getResources().getString(R.string.message_needed),
                    Toast.LENGTH_SHORT).show();
        } else {
            if (!clicked) {
                clicked = true;
                DAOApps mDaoApps = new DAOApps();
                try {

                    // For example, content "hello" and imageUrl "x/a%20b.jpg" give "hello
                    // x/a%20b.jpg" before encoding.
                    if(imageUrl!=null) {
                        content+=" "+imageUrl;
                    }

                    // URLEncoder uses form encoding, so "hi there" becomes "?content=hi+there" and
                    // an existing "%20" becomes "%2520".
                    String url = "?content=" + URLEncoder.encode(content, "UTF-8");

                    mDaoApps.saveContentTimeline(url, NewPublicMessageActivity.this, new DAOApps.DAOListener() {
                        @Override
                        public void onGetJSONFinished(JSONObject jsonObject) {

                            try {
                                // The status is compared ignoring case. On success the server's
                                // own message is shown if there is one, otherwise a default text,
                                // and RESULT_OK goes back to the caller.
                                if (jsonObject.getString("status").equalsIgnoreCase("success")) {
                                    if (jsonObject.has("message"))
                                        Toast.makeText(NewPublicMessageActivity.this,
                                                jsonObject.getString("message"),
                                                Toast.LENGTH_LONG
                                        ).show();
                                    else
                                        Toast.makeText(NewPublicMessageActivity.this,
                                                getResources().getString(R.string.message_success),
                                                Toast.LENGTH_LONG
                                        ).show();
                                    setResult(RESULT_OK);
                                    finish();

                                } else {
                                    // A rejected post re-enables sending; if "message" is missing,
                                    // getString throws and the handler below shows a network
                                    // error.
                                    clicked = false;

                                    Toast.makeText(NewPublicMessageActivity.this,
                                            jsonObject.getString("message"),
                                            Toast.LENGTH_LONG
                                    ).show();
                                }

                            } catch (JSONException | NullPointerException e) {

                                // A null response or a missing "status" ends up here, and clicked
                                // is reset so another send can be tried.
                                clicked = false;

                                Toast.makeText(NewPublicMessageActivity.this,
                                        getResources().getString(R.string.network_error),
                                        Toast.LENGTH_SHORT
                                ).show();

                            }
                        }
                    });

                } catch (UnsupportedEncodingException e) {
                    // UTF-8 is always supported on the platform, so this only resets the flag for
                    // completeness.
                    clicked = false;
                    e.printStackTrace();
                }

            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.new_something, menu);
        return true;
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        // Back is handled on key up and only for a non-repeated press, with the same picker-first
        // behaviour as the home button.
        if ((keyCode == KeyEvent.KEYCODE_BACK) && event.getRepeatCount() == 0) {

            if (mPhotoPickerHelper.isPhotoPickerShowing())
                mPhotoPickerHelper.dismissPhotoPicker();
            else {
                setResult(RESULT_CANCELED);
                finish();
            }
            return true;

        } else {
            return super.onKeyUp(keyCode, event);
        }

    }

    @Override
    public void onStart() {
        super.onStart();
        // Reports this screen to the application's tracking under the name "Timeline.NewMessage"
        // each time it becomes visible.
        AppsZoomApplication application = (AppsZoomApplication) getApplication();
        application.trackScreen("Timeline.NewMessage");
    }

}
