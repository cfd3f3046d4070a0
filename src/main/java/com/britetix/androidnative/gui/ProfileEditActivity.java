/*
 * Lets the user replace their profile picture and then saves their settings, finishing with a
 * result code for the caller. An image picked from elsewhere or captured by the camera comes back
 * through onActivityResult into shouldCrop. shouldCrop either accepts a square image of suitable
 * size, rejects one that is too small, or hands it to a 200x200 cropper whose output returns on
 * request code 950. The send action uploads the picture first when newPicture is set and calls
 * saveUserSettings only after a non-null upload reply. Back and up first close an open
 * confirmation view or photo picker, and accepting the confirmation logs the user out.
 */
package com.britetix.androidnative.gui;

import android.content.Intent;
import android.content.SharedPreferences;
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
import android.widget.ImageView;
import android.widget.Toast;

import com.android.camera.CropImageIntentBuilder;
import com.britetix.androidnative.AppsZoomApplication;
import com.britetix.androidnative.R;
import com.britetix.androidnative.beans.UserInfo;
import com.britetix.androidnative.dao.DAOApps;
import com.britetix.androidnative.extras.Utilities;
import com.britetix.androidnative.gui.customviews.DrawerArrowDrawable;
import com.britetix.androidnative.gui.helpers.ConfirmationHelper;
import com.britetix.androidnative.gui.helpers.PhotoPickerHelper;
import com.britetix.androidnative.gui.helpers.ProgressBarHelper;
import com.facebook.login.LoginManager;

import java.io.File;

import org.json.JSONException;
import org.json.JSONObject;

public class ProfileEditActivity extends ActionBarActivity {

	/**
	 * Image waiting to be uploaded. shouldCrop or a successful crop result sets it, and a failed
	 * or cancelled crop clears it.
	 */
	private Uri newUserPicture;
	/**
	 * Set only after an upload returns a non-null reply. It alone decides whether back or up
	 * finish with RESULT_OK.
	 */
	private boolean pictureUpdated = false;
	/**
	 * Decides whether send uploads the picture before saving or only saves settings.
	 */
	private boolean newPicture = false;
	/**
	 * Blocks a second save request while one is pending. Only failure paths reset it, because
	 * success finishes the activity.
	 */
	private boolean clicked = false;
	private PhotoPickerHelper mPhotoPickerHelper;
	private ProgressBarHelper progressBarHelper;
	private ConfirmationHelper mConfirmationHelper;
	private UserInfo mUserInfo;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.profile_edit);

		Toolbar mToolBar = (Toolbar) findViewById(R.id.my_awesome_toolbar);
		setSupportActionBar(mToolBar);

		// Requires the launching intent to carry a serializable UserInfo under "user_info". With
		// no extras at all, getExtras() returns null and this line throws.
		mUserInfo = (UserInfo) getIntent().getExtras()
				.getSerializable("user_info");

		this.mPhotoPickerHelper = new PhotoPickerHelper(this,
				findViewById(R.id.photopicker));
		this.progressBarHelper = new ProgressBarHelper(
				findViewById(R.id.progressbarlayout));
		// Accepting logs out and finishes the activity. Cancelling does nothing beyond whatever
		// the helper itself does.
		this.mConfirmationHelper = new ConfirmationHelper(
				findViewById(R.id.confirmationview),
				new ConfirmationHelper.ConfirmationHelperCallback() {

					@Override
					public void onConfirmationHelperAccept() {
						logoutNow();
					}

					@Override
					public void onConfirmationHelperCancelled() {
					}

				});

		findViewById(R.id.upload_picture).setOnClickListener(
				new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						mPhotoPickerHelper.showPhotoPicker(ProfileEditActivity.this);
					}

				});

		ActionBar actionBar = getSupportActionBar();
		actionBar.setDisplayHomeAsUpEnabled(true);
		actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD);
		actionBar.setTitle(getResources().getString(R.string.edit_profile));

		/* Indicador del ActionBar */
        final DrawerArrowDrawable mDrawerArrowDrawable = new DrawerArrowDrawable(this) {

            @Override
            public boolean isLayoutRtl() {
                return false;
            }

        };
        mDrawerArrowDrawable.setProgress(1.0f);
        actionBar.setHomeAsUpIndicator(mDrawerArrowDrawable);

		ImageView myUserPicture = (ImageView) findViewById(R.id.attachimage);
		((AppsZoomApplication) getApplicationContext()).getImageLoader()
				.DisplayImage(mUserInfo.picture, myUserPicture, R.drawable.stub);

	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode,
			Intent imageReturnedIntent) {

		super.onActivityResult(requestCode, resultCode, imageReturnedIntent);
		ImageView imageView = (ImageView) findViewById(R.id.attachimage);

		// Code 1722 gets the image URI from the returned intent. Code 948 reads it from the
		// helper's captured URI. Code 950 is the crop started by cropImage.
		switch (requestCode) {
		case 1722:
			if (resultCode == RESULT_OK) {
				// Stays -1 when the query finds no row, and -1 is then passed to decodeFile
				// unchanged.
				int orientation = -1;
				String[] orientationColumn = { MediaStore.Images.Media.ORIENTATION };
				// managedQuery ties the cursor to the activity's lifecycle, so it is not closed
				// here.
				Cursor cur = managedQuery(imageReturnedIntent.getData(),
						orientationColumn, null, null, null);
				if (cur != null && cur.moveToFirst()) {
					orientation = cur.getInt(cur.getColumnIndex(orientationColumn[0]));
				}

				shouldCrop(imageReturnedIntent.getData(), orientation);

			}
			break;
		case 948:
			if (resultCode == RESULT_OK) {

				int orientation = -1;
				String[] orientationColumn = { MediaStore.Images.Media.ORIENTATION };
				Cursor cur = managedQuery(
						mPhotoPickerHelper.getCapturedImageUri(),
						orientationColumn, null, null, null);
				if (cur != null && cur.moveToFirst()) {
					orientation = cur.getInt(cur.getColumnIndex(orientationColumn[0]));
				}

				shouldCrop(mPhotoPickerHelper.getCapturedImageUri(), orientation);

			}
			// A cancelled capture removes the file that was reserved for
			// the photo.
			if (resultCode == RESULT_CANCELED) {
				newPicture = false;
				File file = new File(mPhotoPickerHelper.getCapturedImageUri().getPath());
				file.delete();
			}

			break;

		// The crop writes to the URI that cropImage generated just before launching it, so
		// getCapturedImageUri still points at the cropped file. Any non-OK result drops the
		// pending picture, so send then only saves settings.
		case 950:
			if (resultCode == RESULT_OK) {
				newPicture = true;
				newUserPicture = mPhotoPickerHelper.getCapturedImageUri();

				imageView.setImageURI(mPhotoPickerHelper.getCapturedImageUri());

			} else {
				newPicture = false;
				newUserPicture = null;
			}
			break;
		}

	}

	private void shouldCrop(Uri selectedImage, int orientation) {
		// A new URI is generated before decoding. For code 948 the source is the old captured URI,
		// so the decoded output gets a different URI from its source.
		mPhotoPickerHelper.generateImageUri();
		
		Bitmap bitmap = Utilities.decodeFile(ProfileEditActivity.this, selectedImage,
				mPhotoPickerHelper.getCapturedImageUri(), orientation);

		ImageView imageView;

		// Only a square image strictly between 118 and 512 pixels is used as is. For example,
		// 300x300 is accepted, 100x100 is rejected as too small, and 512x512, 400x300 or exactly
		// 118x118 go to the cropper.
		if ((bitmap.getHeight() == bitmap.getWidth())
				&& (bitmap.getHeight() > 118)
				&& (bitmap.getHeight() < 512)) {

			newPicture = true;
			newUserPicture = mPhotoPickerHelper.getCapturedImageUri();

			imageView = (ImageView) findViewById(R.id.attachimage);
			imageView.setImageURI(newUserPicture);

		} else {
			if ((bitmap.getHeight() < 118)
					) {
				newPicture = false;
				Toast.makeText(
						ProfileEditActivity.this,
						getResources().getString(R.string.image_small),
						Toast.LENGTH_SHORT).show();
			} else {
				// The decoded copy, not the original selection, is the crop source.
				cropImage(mPhotoPickerHelper.getCapturedImageUri());
			}

		}
	}

	private void cropImage(Uri data) {

		// Generates yet another URI so the crop output does not overwrite its own source, then
		// requests a 200x200 result on code 950.
		mPhotoPickerHelper.generateImageUri();
		CropImageIntentBuilder cropImage = new CropImageIntentBuilder(200, 200,
				mPhotoPickerHelper.getCapturedImageUri());
		cropImage.setSourceImage(data);
		cropImage.setDoFaceDetection(false);
		startActivityForResult(cropImage.getIntent(ProfileEditActivity.this),
				950);

	}

	private void uploadPicture() {

		// The listener dismisses this progress bar whether or not the upload succeeds.
		progressBarHelper.showProgressBar(
				ProfileEditActivity.this, getResources().getString(
						R.string.preparing_image));

		DAOApps mDaoApps = new DAOApps();

		// The picture URI is turned into a file path and sent as the "avatarfile" field.
		mDaoApps.uploadImage(ProfileEditActivity.this,
				Utilities.getPath(ProfileEditActivity.this, newUserPicture), "avatarfile",
				new DAOApps.DAOListener() {

					@Override
					public void onGetJSONFinished(JSONObject jObject) {

						if (progressBarHelper.isProgressBarShowing()) {
							progressBarHelper.dismissProgressBar();
						}

						// A null reply counts as failure: the pending picture stays, so pressing
						// send again retries the upload.
						if (jObject != null) {
							pictureUpdated = true;
							saveUserSettings();
						}

						else {
							Toast.makeText(ProfileEditActivity.this,
									getResources().getString(R.string.network_error), Toast.LENGTH_SHORT)
									.show();

						}

					}

				});

	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case R.id.action_send:
			// With a new picture, settings are saved only after the upload's callback. Otherwise
			// they are saved at once.
			if (newPicture) {
				uploadPicture();
			} else {
				saveUserSettings();
			}
			break;
		case android.R.id.home:
			// called when the up affordance/carat in actionbar is pressed
			if (mConfirmationHelper.isConfirmationViewShowing()) {
				mConfirmationHelper.dismissConfirmationView();
			} 
			else if (mPhotoPickerHelper.isPhotoPickerShowing()) {
				mPhotoPickerHelper.dismissPhotoPicker();
			} 
			else {
				// RESULT_OK here depends only on a completed upload, not on whether the settings
				// were saved.
				if (pictureUpdated) {
					setResult(RESULT_OK);
				} else {
					setResult(RESULT_CANCELED);
				}
				finish();
			}
			break;

		default:
			return super.onOptionsItemSelected(item);
		}
		return true;
	}

	private void saveUserSettings() {
		// If an overlay is open, this call only closes it and sends nothing. The user must trigger
		// send again to save.
		if (mConfirmationHelper.isConfirmationViewShowing()) {
			mConfirmationHelper.dismissConfirmationView();
		} 
		else if (mPhotoPickerHelper.isPhotoPickerShowing()) {
			mPhotoPickerHelper.dismissPhotoPicker();
		} 
		else {
			if (clicked == false) {
				clicked = true;
				DAOApps mDaoApps = new DAOApps();

				// The settings request passes an empty string as its first argument.
				mDaoApps.saveUserSettings("",
						ProfileEditActivity.this,
						new DAOApps.DAOListener() {

							@Override
							public void onGetJSONFinished(JSONObject jObject) {

								// A null reply throws NullPointerException at getString. That,
								// like a missing "status" or "message" key, falls to the catch and
								// shows the network error.
								try {
									if (jObject.getString("status")
											.equalsIgnoreCase("success")) {

										if (jObject.has("message")) {
											Toast.makeText(
													ProfileEditActivity.this,
													jObject.getString("message"),
													Toast.LENGTH_LONG).show();
										} else {
											Toast.makeText(
													ProfileEditActivity.this,
													getResources().getString(R.string.saved_changes),
													Toast.LENGTH_LONG).show();
										}

										setResult(RESULT_OK);
										// On success, the activity closes with RESULT_OK, whatever
										// pictureUpdated holds.
										finish();
									}

									else {
										clicked = false;
										Toast.makeText(
												ProfileEditActivity.this,
												jObject.getString("message"),
												Toast.LENGTH_LONG).show();
									}
								} catch (JSONException | NullPointerException e) {
									clicked = false;
									Toast.makeText(ProfileEditActivity.this,
											getResources().getString(R.string.network_error),
											Toast.LENGTH_SHORT).show();
								}

							}

						});

			}
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.new_something, menu);
		return true;
	}

	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		// Handles only the first, non-repeated back event, in the same order as the up button:
		// close the confirmation view, then the picker, and otherwise finish.
		if ((keyCode == KeyEvent.KEYCODE_BACK) && event.getRepeatCount() == 0) {
			if (mConfirmationHelper.isConfirmationViewShowing()) {
				mConfirmationHelper.dismissConfirmationView();
			} 
			else if (mPhotoPickerHelper.isPhotoPickerShowing()) {
				mPhotoPickerHelper.dismissPhotoPicker();
			} 
			else {
				if (pictureUpdated) {
					setResult(RESULT_OK);
				} else {
					setResult(RESULT_CANCELED);
				}
				finish();
			}
			return true;
		} else {
			return super.onKeyUp(keyCode, event);
		}
	}

	private void logoutNow() {

		// Ends the Facebook SDK login session before the locally stored login state is cleared.
		LoginManager.getInstance().logOut();
		
		SharedPreferences myPrefs = getSharedPreferences("ANDROIDZOOMAPP_PREFS",
				MODE_PRIVATE);
		SharedPreferences.Editor myEditor = myPrefs.edit();
		myEditor.remove("logged");
		myEditor.remove("private_token");
		myEditor.remove("public_token");
		if (myPrefs.getString("loggedgplus", null) != null) {
			myEditor.remove("loggedgplus");
		}

		// commit writes synchronously, so the cleared login flags and tokens are stored before the
		// activity finishes.
		myEditor.commit();
		Toast.makeText(ProfileEditActivity.this,
				getResources().getString(R.string.loggedout),
				Toast.LENGTH_LONG).show();
		setResult(RESULT_OK);

		finish();

	}

	@Override
	public void onStart() {
		super.onStart();
		((AppsZoomApplication) getApplication()).trackScreen("User.Settings");
	}
}
