/*
 * Shows a chooser panel that starts either a camera capture or a gallery pick through the given
 * Activity's startActivityForResult. The camera uses request code 948 and writes to a newly
 * created file; the gallery uses request code 1722. The Activity receives the results. The capture
 * target URI is held in a static field that all instances share, so getCapturedImageUri and
 * deleteImageFile act on the file generated most recently by any instance. When external storage
 * is not mounted, showPhotoPicker skips the panel and opens the gallery directly.
 */
package com.britetix.androidnative.gui.helpers;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.View;

import com.britetix.androidnative.R;

import java.io.File;
import java.io.IOException;
import java.util.Calendar;

public class PhotoPickerHelper {
	private View pickerLayout;
	/**
	 * Because this field is static, generating a URI in one instance replaces the URI seen by
	 * every other instance.
	 */
	private static Uri capturedImageUri = null;
	private Boolean isShowing = false;

	public PhotoPickerHelper(final Activity mActivity, View pickerLayout) {
		this.pickerLayout = pickerLayout;
		pickerLayout.findViewById(R.id.pickcamera).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// The URI must be generated before the intent is built, because the output extra
				// reads the static field.
				generateImageUri();
				Intent takePicture = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
				takePicture.putExtra(MediaStore.EXTRA_OUTPUT, capturedImageUri);
				mActivity.startActivityForResult(takePicture, 948);
				dismissPhotoPicker();
			}
		});

		pickerLayout.findViewById(R.id.pickgallery).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				Intent pickPhoto = new Intent(Intent.ACTION_PICK, android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
				mActivity.startActivityForResult(pickPhoto, 1722);
				dismissPhotoPicker();
			}
		});
	}

	public void generateImageUri() {
		Calendar cal = Calendar.getInstance();
		File dir = new File(Environment.getExternalStorageDirectory() + "/Pictures/Appszoom");
		// The result of mkdirs is ignored. It also returns false when the directory already
		// exists.
		dir.mkdirs();

		// The name comes from the current time in milliseconds. Two calls in the same millisecond
		// produce the same name, and the else branch then deletes that file and recreates it
		// empty.
		File file = new File(dir, "img_" + cal.getTimeInMillis() + ".jpg");

		if (!file.exists()) {
			try {
				file.createNewFile();
			} catch (IOException e) {
				e.printStackTrace();
			}
		} else {
			file.delete();
			try {
				file.createNewFile();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		// The URI is set even when createNewFile failed, so it can point to a file that does not
		// exist.
		capturedImageUri = Uri.fromFile(file);
	}

	public void deleteImageFile(Activity mActivity) {
		// Requires a prior camera pick; before that the URI is null. The URI is a file URI.
		new File(getCapturedImageUri().getPath()).delete();
	}

	private boolean checkExternalMedia() {
		String state = Environment.getExternalStorageState();
		// Some Android devices might not have external storage
		return Environment.MEDIA_MOUNTED.equals(state);
	}

	public void showPhotoPicker(final Activity mActivity) {
		if (!isShowing) {
			// Without mounted storage the flag stays false and the gallery is opened at once, so
			// isPhotoPickerShowing reports false.
			if (checkExternalMedia()) {
				isShowing = true;
				pickerLayout.setVisibility(View.VISIBLE);
			} else {
				Intent pickPhoto = new Intent(Intent.ACTION_PICK, android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
				mActivity.startActivityForResult(pickPhoto, 1722);
			}
		}
	}

	public Uri getCapturedImageUri() {
		return capturedImageUri;
	}

	public Boolean isPhotoPickerShowing() {
		return isShowing;
	}

	public void dismissPhotoPicker() {
		// Unlike the confirmation helper, this only hides the panel when the flag says it is
		// showing.
		if (isShowing) {
			pickerLayout.setVisibility(View.GONE);
			isShowing = false;
		}
	}
}
