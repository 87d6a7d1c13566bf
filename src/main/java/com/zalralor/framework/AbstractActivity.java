package com.zalralor.framework;

import android.app.Activity;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.PixelFormat;
import android.graphics.drawable.LayerDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.ImageView;

import com.zalralor.NinjaTune.R;
import com.zalralor.events.OnDataReadyListener;
import com.zalralor.helpers.ConfigurationManager;
import com.zalralor.helpers.MenuManager;
import com.zalralor.helpers.ThemeManager;
import com.zalralor.helpers.Utils;
import com.zalralor.helpers.ViewBuilder;

/**
 * Base of the plain (non-list, non-tab) screens. Like AbstractTabActivity it sets up the shared
 * context, configuration, extras and handler in onCreate, without setting any content, so
 * subclasses can still request window features.
 */
public abstract class AbstractActivity extends Activity implements
		OnDataReadyListener {

	public static final String TAG_ = AbstractActivity.class.getName();

	protected Context context;
	protected Bundle extras;
	protected ConfigurationManager confMan;
	protected Handler handler;
	protected String deviceId;
	protected LayerDrawable listDivider;
	protected ImageView backgroundImageView;
	protected String categoryId;
	protected String autostartDetailSectionId;

	public AbstractActivity() {
		// Android creates activities on the main thread, so this handler posts to the UI thread.
		handler = new Handler();
	}

	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Asks for a 32-bit window surface, so background images and gradients keep full colour.
		getWindow().setFormat(PixelFormat.RGBA_8888);

		// fall back to this activity's application context if none is set yet
		if (AbstractHome.APPLICATION_CONTEXT == null) {
			AbstractHome.APPLICATION_CONTEXT = this.getApplicationContext();
		}
		// Every screen uses the application context, which outlives the activity, for the caches
		// and the configuration.
		context = AbstractHome.APPLICATION_CONTEXT;
		confMan = ConfigurationManager.getConfig(this.context);

		deviceId = confMan.getDeviceId();

		// Null when the activity was started without extras; the reads below check for it.
		this.extras = getIntent().getExtras();
		// Get the list divider for use in the lists -- it is a LayerDrawable
		listDivider = ThemeManager.getDivider();

		ViewBuilder.setWindowFlags(this);

		if (extras != null) {
			this.categoryId = extras
					.getString("com.zalralor.application.categoryId");
			this.autostartDetailSectionId = extras
					.getString("com.zalralor.autostartDetailSectionId");
		}

		// categoryId is never null after onCreate: it is "0" when no extra was given.
		if (this.categoryId == null) {
			this.categoryId = "0";
		}
	}

	@Override
	public void onDataReady(Object container) {
	}

	@Override
	public void onDataError(Exception ex, String queryType) {
	}

	@Override
	public void onDataError(Exception ex) {
	}

	/**
	 * Runs only for changes the manifest lets this activity handle itself. Below tier 2 the screen
	 * is then kept in portrait.
	 */
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		if (confMan.getTier() < 2) {
			this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
		MenuManager.getInstance().addGlobalOptions(menu);
		// Returning true makes the menu show.
		return true;
	}

	/* Handles menu item selections */
	public boolean onOptionsItemSelected(MenuItem item) {

		// Every item goes to MenuManager first, then to the superclass.
		MenuManager.getInstance().handleMenuOption(item, this);

		return super.onOptionsItemSelected(item);
	}

	/**
	 * Request a garbage collection when the activity is destroyed
	 */
	@Override
	protected void onDestroy() {
		super.onDestroy();
		System.gc();
	}

	/**
	 * Request a garbage collection when the activity is paused
	 */
	@Override
	protected void onPause() {
		super.onPause();
		System.gc();
	}

	public boolean hasCustomBgImage() {
		return !Utils.isEmpty(this.getBackgroundImageUrl());
	}

	/**
	 * Subclasses override this to supply a background image; hasCustomBgImage and initBackground
	 * both read it.
	 */
	protected String getBackgroundImageUrl() {
		return "";
	}

	protected void initBackground() {
		// Needs R.id.background_image in the layout, so call this after setContentView.
		backgroundImageView = (ImageView) findViewById(R.id.background_image);
		ViewBuilder.getBackgroundImage(this.getBackgroundImageUrl(),
				backgroundImageView);
	}

}
