/*
 * Drives a confirmation panel built from an existing layout, with a title, a message and accept
 * and cancel labels. Whether the panel is shown is tracked in a flag. Cancel hides the panel and
 * then notifies the callback. Accept only notifies the callback, so the callback has to dismiss
 * the panel for accept. While the panel is showing, further show calls are ignored until
 * dismissConfirmationView clears the flag.
 */
package com.britetix.androidnative.gui.helpers;

import android.content.Context;
import android.view.View;
import android.widget.TextView;

import com.britetix.androidnative.R;

public class ConfirmationHelper {

	private View alertLayout;
	private final TextView titleText, alertText, alertAccept, alertCancel;

	private Boolean isShowing = false;

	/**
	 * The layout must contain all four ids. A missing cancel or accept view gives a null that
	 * fails when its click listener is set.
	 */
	public ConfirmationHelper(View mAlertLayout, final ConfirmationHelperCallback mConfirmationHelperCallback) {
		this.alertLayout = mAlertLayout;
		titleText = (TextView) mAlertLayout.findViewById(R.id.alert_title);
		alertText = (TextView) mAlertLayout.findViewById(R.id.alert_text);

		alertAccept = (TextView) mAlertLayout.findViewById(R.id.confirmationaccept);
		alertCancel = (TextView) mAlertLayout.findViewById(R.id.confirmationcancel);

		alertCancel.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {
				// Dismissing before the callback runs means the callback sees the flag already
				// cleared and can show the panel again.
				dismissConfirmationView();
				mConfirmationHelperCallback.onConfirmationHelperCancelled();
			}
		});

		alertAccept.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {
				// The panel stays visible here. Hiding it is left to the callback.
				mConfirmationHelperCallback.onConfirmationHelperAccept();
			}
		});
	}

	public void showConfirmationView(Context mContext, String title, String message) {
		// A null message throws here. An empty message is replaced by the loading string.
		if (message.isEmpty()) {
			message = AnimationsHelper.randomLoading(mContext);
		}
		// A second call while the panel is showing leaves the earlier title and message in place.
		if (!isShowing) {
			isShowing = true;
			titleText.setText(title);
			alertText.setText(message);
			alertLayout.setVisibility(View.VISIBLE);
		}
	}

	public void showConfirmationView(Context mContext, String title, String message, String accept, String cancel) {
		if (message.isEmpty()) {
			message = AnimationsHelper.randomLoading(mContext);
		}
		if (!isShowing) {
			isShowing = true;
			titleText.setText(title);
			alertText.setText(message);

			// Button labels set here persist into later calls of the three-argument overload,
			// which never resets them.
			alertAccept.setText(accept);
			alertCancel.setText(cancel);

			alertLayout.setVisibility(View.VISIBLE);
		}
	}

	public Boolean isConfirmationViewShowing() {
		return isShowing;
	}

	public void dismissConfirmationView() {
		// The panel is hidden even when the flag is already false.
		alertLayout.setVisibility(View.GONE);
		if (isShowing)
			isShowing = false;
	}

	public interface ConfirmationHelperCallback {

		public abstract void onConfirmationHelperAccept();

		public abstract void onConfirmationHelperCancelled();
	}
}
