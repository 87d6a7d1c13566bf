package com.zalralor.NinjaTune;

import android.content.Context;
import android.content.Intent;
import android.view.View;

/**
 * Opens the social page of an avatar's author in SocialProfile: the account page by userId, or,
 * without a userId, the Twitter page by userName.
 */
public class OnAvatarClickListener implements View.OnClickListener {

	public static final String TAG = OnAvatarClickListener.class.getName();

	private Context context;
	private String userId;
	private String userName;

	public OnAvatarClickListener(Context context, String userId, String userName) {
		this.context = context;
		this.userId = userId;
		this.userName = userName;
	}

	@Override
	public void onClick(View v) {
		Intent intent = new Intent(context, SocialProfile.class);
		// The context may not be an Activity, so starting from it needs a new task flag.
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		intent.putExtra("com.zalralor.application.userId", userId);
		// Both extras are sent as given, and either may be null.
		intent.putExtra("com.zalralor.application.userName", userName);
		context.startActivity(intent);
	}
}
