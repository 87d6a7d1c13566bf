// Stand-in for Google's C2DM client library (com.google.android.c2dm), which is not available; the push service is not rebuilt.
package com.google.android.c2dm;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;

import java.io.IOException;

/**
 * Base of the app's push receiver service. Each intent it is started with is dispatched on the
 * service's worker thread: a registration intent (sent by C2DMessaging) to onRegistered,
 * onUnregistered or onError, a message intent to onMessage.
 */
public abstract class C2DMBaseReceiver extends IntentService {

	public static final String TAG = C2DMBaseReceiver.class.getName();

	/** Action of the registration intents. */
	public static final String REGISTRATION_CALLBACK_INTENT = "com.google.android.c2dm.intent.REGISTRATION";

	/** Action of the message intents; the message fields are the intent's extras. */
	public static final String C2DM_INTENT = "com.google.android.c2dm.intent.RECEIVE";

	public static final String EXTRA_REGISTRATION_ID = "registration_id";
	public static final String EXTRA_UNREGISTERED = "unregistered";
	public static final String EXTRA_ERROR = "error";

	/**
	 * @param senderId the account the messages come from, also used as the worker thread name
	 */
	public C2DMBaseReceiver(String senderId) {
		super(senderId);
	}

	/** Called for each message intent. */
	protected abstract void onMessage(Context context, Intent intent);

	/** Called when registering fails, with the error id. */
	public abstract void onError(Context context, String errorId);

	/** Called with the registration id once registered. */
	public void onRegistered(Context context, String registrationId) throws IOException {
	}

	/** Called once unregistered. */
	public void onUnregistered(Context context) {
	}

	/**
	 * Public so that a test can deliver an intent straight to a receiver instance, e.g. a
	 * C2DM_INTENT with the message extras.
	 */
	@Override
	public void onHandleIntent(Intent intent) {
		Context context = getApplicationContext();

		if (REGISTRATION_CALLBACK_INTENT.equals(intent.getAction())) {
			String registrationId = intent.getStringExtra(EXTRA_REGISTRATION_ID);
			String error = intent.getStringExtra(EXTRA_ERROR);

			if (error != null) {
				onError(context, error);
			} else if (intent.getStringExtra(EXTRA_UNREGISTERED) != null) {
				onUnregistered(context);
			} else if (registrationId != null) {
				try {
					onRegistered(context, registrationId);
				} catch (IOException e) {
					onError(context, e.getMessage());
				}
			}
		} else if (C2DM_INTENT.equals(intent.getAction())) {
			onMessage(context, intent);
		}
	}
}
