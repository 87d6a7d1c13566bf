package com.zalralor.NinjaTune;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.widget.Toast;

import com.zalralor.factory.ThreadFactory;
import com.zalralor.framework.AbstractHome;
import com.zalralor.helpers.ConfigurationManager;
import com.zalralor.views.MoroToast;

/**
 * The app's start: sets the application context, gets the configuration off the UI thread and
 * opens the home screen of its tier, as MenuManager's Home item does. When the configuration
 * can't be had it says so and ends.
 */
public class Launcher extends Activity {

	public static final String TAG = Launcher.class.getName();

	private Handler handler = new Handler();

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Set before the thread starts, as getConfig and the error toast both use it.
		AbstractHome.APPLICATION_CONTEXT = getApplicationContext();

		ThreadFactory.newThread(new Runnable() {

			@Override
			public void run() {
				// Fetched off the UI thread; the screen is chosen on the UI thread through the
				// handler.
				final ConfigurationManager confMan = ConfigurationManager.getConfig(AbstractHome.APPLICATION_CONTEXT);
				handler.post(new Runnable() {

					@Override
					public void run() {
						if (confMan == null) {
							MoroToast.makeText(AbstractHome.APPLICATION_CONTEXT, R.string.config_error, Toast.LENGTH_LONG);
						} else if (confMan.getTier() == 2) {
							startActivity(new Intent(Launcher.this, HomePro.class));
						} else {
							startActivity(new Intent(Launcher.this, Home.class));
						}
						// The launcher finishes on every path, including the configuration error.
						finish();
					}
				});
			}
		}, TAG).start();
	}
}
