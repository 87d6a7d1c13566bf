// Stand-in for Google's C2DM client library (com.google.android.c2dm), which is not available; the push service is not rebuilt.
package com.google.android.c2dm;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import java.util.UUID;

/**
 * Registration calls of the C2DM client library. No push service is contacted: register makes a
 * local registration id, keeps it in a preference and hands it to the app's C2DMReceiver
 * service; unregister forgets it and tells the receiver.
 */
public class C2DMessaging {

	public static final String TAG = C2DMessaging.class.getName();

	/** Preference file and key holding the registration id. */
	static final String PREFERENCE = "com.google.android.c2dm";
	static final String KEY_REGISTRATION_ID = "dm_registration";

	private C2DMessaging() {
	}

	/**
	 * Registers the application for push. The sender is not used by the stand-in. The receiver's
	 * onRegistered gets the id when the service handles the intent.
	 */
	public static void register(Context context, String senderId) {
		String registrationId = getRegistrationId(context);
		if (registrationId.length() == 0) {
			registrationId = UUID.randomUUID().toString();
			getPreferences(context).edit().putString(KEY_REGISTRATION_ID, registrationId).commit();
		}

		Intent intent = receiverIntent(context);
		intent.putExtra(C2DMBaseReceiver.EXTRA_REGISTRATION_ID, registrationId);
		context.startService(intent);
	}

	/**
	 * Forgets the registration id; the receiver's onUnregistered runs when the service handles the
	 * intent.
	 */
	public static void unregister(Context context) {
		getPreferences(context).edit().remove(KEY_REGISTRATION_ID).commit();

		Intent intent = receiverIntent(context);
		intent.putExtra(C2DMBaseReceiver.EXTRA_UNREGISTERED, context.getPackageName());
		context.startService(intent);
	}

	/**
	 * @return the stored registration id, or "" when the application is not registered
	 */
	public static String getRegistrationId(Context context) {
		return getPreferences(context).getString(KEY_REGISTRATION_ID, "");
	}

	private static SharedPreferences getPreferences(Context context) {
		return context.getSharedPreferences(PREFERENCE, Context.MODE_PRIVATE);
	}

	/**
	 * The library's receiver convention: the app's service is <package>.C2DMReceiver.
	 */
	private static Intent receiverIntent(Context context) {
		Intent intent = new Intent(C2DMBaseReceiver.REGISTRATION_CALLBACK_INTENT);
		intent.setClassName(context, context.getPackageName() + ".C2DMReceiver");
		return intent;
	}
}
