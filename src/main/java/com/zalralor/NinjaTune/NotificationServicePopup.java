package com.zalralor.NinjaTune;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;

import com.zalralor.helpers.LaunchActionHelper;
import com.zalralor.helpers.Utils;

/**
 * Opened from a push notification (C2DMReceiver): shows the message's title and text in a dialog
 * over the screen below. A message with an action gets a View button that opens it the way a row
 * URL is opened (a section or a link). The notification is removed, and closing the dialog closes
 * this screen.
 */
public class NotificationServicePopup extends Activity {
	public static final String TAG = NotificationServicePopup.class.getName();

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		Bundle extras = getIntent().getExtras();
		// The intent must carry extras. The title, message and notification id are read from them,
		// and the action may be missing.
		String title = extras.getString("com.zalralor.application.title");
		String message = extras.getString("com.zalralor.application.message");
		final String action = extras.getString("com.zalralor.application.action");

		NotificationManager noteMan = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		// A missing id reads as 0, so the id must be the one the notification was posted with.
		noteMan.cancel(extras.getInt("com.zalralor.application.id"));

		AlertDialog.Builder builder = new AlertDialog.Builder(this)
				.setIcon(R.drawable.icon)
				.setTitle(title)
				.setMessage(message);
		// Without an action there is nothing to open, so there is only a Done button.
		if (Utils.isEmpty(action)) {
			builder.setPositiveButton(R.string.done, null);
		} else {
			builder.setPositiveButton(R.string.view, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					// The section opened keeps its own title.
					new LaunchActionHelper(NotificationServicePopup.this, action, "Push", null);
				}
			}).setNegativeButton(R.string.cancel, null);
		}

		AlertDialog dialog = builder.create();
		// Every way out fires this, whether a button or back, so the activity always closes with
		// its dialog. The View button's launch happens before that.
		dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
			public void onDismiss(DialogInterface dialog) {
				finish();
			}
		});
		dialog.show();
	}
}
