/*
 * Shows and hides a progress panel that has a single message text. A flag guards the panel: a show
 * call while it is visible does not change the text, and dismiss hides the panel only when the
 * flag is set. An empty message is replaced by the shared loading string, and a null message
 * throws.
 */
package com.britetix.androidnative.gui.helpers;

import android.content.Context;
import android.view.View;
import android.widget.TextView;

import com.britetix.androidnative.R;

public class ProgressBarHelper {

	private View progressBarLayout;
	private final TextView genericProgressBarText;

	private Boolean isShowing = false;

	public ProgressBarHelper(View mProgressLayout) {
		this.progressBarLayout = mProgressLayout;
		genericProgressBarText = (TextView) mProgressLayout.findViewById(R.id.genericprogressbartext);
	}

	public void showProgressBar(Context mContext, String message) {

		if (message.isEmpty()) {
			message = AnimationsHelper.randomLoading(mContext);
		}
		// The first message is kept until dismissProgressBar clears the flag. Later messages
		// passed in the meantime are dropped.
		if (!isShowing) {
			isShowing = true;
			genericProgressBarText.setText(message);
			progressBarLayout.setVisibility(View.VISIBLE);
		}
	}

	public Boolean isProgressBarShowing() {
		return isShowing;
	}

	public void dismissProgressBar() {
		if (isShowing) {
			progressBarLayout.setVisibility(View.GONE);
			isShowing = false;
		}
	}
}
