package com.zalralor.views;

import android.content.Context;
import android.view.Gravity;
import android.widget.Toast;

/**
 * Shows a Toast at once, placed with the given gravity. Callers call it on the UI thread.
 */
public class MoroToast {

	public static final String TAG = MoroToast.class.getName();

	/** Gravity used when the caller gives none. */
	public static final int DEFAULT_GRAVITY = Gravity.CENTER_VERTICAL;

	public static void makeText(Context context, int resId, int duration) {
		makeText(context, resId, duration, DEFAULT_GRAVITY);
	}

	public static void makeText(Context context, int resId, int duration, int gravity) {
		// The resource is resolved now; an unknown id throws instead of showing.
		makeText(context, context.getString(resId), duration, gravity);
	}

	public static void makeText(Context context, String text, int duration, int gravity) {
		Toast toast = Toast.makeText(context, text, duration);
		// Zero offsets: the toast sits exactly where the gravity puts it.
		toast.setGravity(gravity, 0, 0);
		toast.show();
	}
}
