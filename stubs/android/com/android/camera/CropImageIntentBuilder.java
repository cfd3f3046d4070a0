// Stand-in for the android-crop library's CropImageIntentBuilder: builds the system crop intent (com.android.camera.action.CROP).
package com.android.camera;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.provider.MediaStore;

public class CropImageIntentBuilder {
	public static final String ACTION_CROP = "com.android.camera.action.CROP";

	private final int mOutputX;
	private final int mOutputY;
	private final Uri mSaveUri;
	private Uri mSourceImage;
	private boolean mDoFaceDetection = true;

	public CropImageIntentBuilder(int outputX, int outputY, Uri saveUri) {
		mOutputX = outputX;
		mOutputY = outputY;
		mSaveUri = saveUri;
	}

	public void setSourceImage(Uri sourceImage) {
		mSourceImage = sourceImage;
	}

	public void setDoFaceDetection(boolean doFaceDetection) {
		mDoFaceDetection = doFaceDetection;
	}

	/** The crop of the source image, scaled to outputX x outputY (same aspect), written to the save Uri. */
	public Intent getIntent(Context context) {
		Intent intent = new Intent(ACTION_CROP);
		intent.setDataAndType(mSourceImage, "image/*");
		intent.putExtra("outputX", mOutputX);
		intent.putExtra("outputY", mOutputY);
		intent.putExtra("aspectX", mOutputX);
		intent.putExtra("aspectY", mOutputY);
		intent.putExtra("scale", true);
		intent.putExtra(MediaStore.EXTRA_OUTPUT, mSaveUri);
		intent.putExtra("noFaceDetection", !mDoFaceDetection);
		return intent;
	}
}
