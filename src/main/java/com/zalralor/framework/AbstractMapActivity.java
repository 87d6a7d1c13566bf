package com.zalralor.framework;

import android.content.Context;
import android.graphics.PixelFormat;
import android.os.Bundle;
import android.os.Handler;

import com.google.android.maps.MapActivity;
import com.zalralor.helpers.ViewBuilder;

/**
 * Base of the map screens. Like AbstractTabActivity it sets up the shared context, extras and
 * handler in onCreate, without setting any content.
 */
public abstract class AbstractMapActivity extends MapActivity {

	protected Context context;
	protected Bundle extras;
	protected Handler handler;

	public AbstractMapActivity() {
		// Handler() binds to the constructing thread's Looper. Activities are constructed on the
		// main thread, so posts run on the UI thread.
		handler = new Handler();
	}

	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		getWindow().setFormat(PixelFormat.RGBA_8888);

		// fall back to this activity's application context if none is set yet
		if (AbstractHome.APPLICATION_CONTEXT == null) {
			AbstractHome.APPLICATION_CONTEXT = this.getApplicationContext();
		}
		// This is the application context, shared by every screen. It has no window, so dialogs
		// need the activity itself.
		context = AbstractHome.APPLICATION_CONTEXT;

		// Null when the starting intent carries no extras.
		this.extras = getIntent().getExtras();

		ViewBuilder.setWindowFlags(this);
	}
}
