package com.zalralor.framework;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.google.android.c2dm.C2DMessaging;
import com.zalralor.NinjaTune.C2DMConfig;
import com.zalralor.NinjaTune.R;
import com.zalralor.cache.Cache;
import com.zalralor.cache.ImageCache;
import com.zalralor.factory.ThreadFactory;
import com.zalralor.helpers.PreferenceManager;
import com.zalralor.helpers.StringHelper;
import com.zalralor.helpers.Utils;
import com.zalralor.helpers.ViewBuilder;
import com.zalralor.models.DataRow;
import com.zalralor.models.HomePhotosDataModel;

import java.util.ArrayList;

/**
 * Base of the home screens (Home and HomePro). It publishes the application context for the rest
 * of the app, and sets up the background, the window container, the home photos, the search
 * button and the one-time push notification prompt. Subclasses call the init methods in that
 * order after setContentView.
 */
public abstract class AbstractHome extends AbstractActivity {

	/** The application context, shared with code that has no Activity at hand. */
	public static Context APPLICATION_CONTEXT;

	// preference set once the push prompt has been shown
	private static final String PUSH_PROMPT_SHOWN = "push_prompt_shown";

	protected WindowManager winMgr;
	protected RelativeLayout windowContainer;
	protected View searchButton;

	/**
	 * Asks the user once whether to receive push notifications, unless this device is already
	 * registered, and registers through C2DM on acceptance. Posted by the subclasses.
	 */
	protected Runnable pushNotificationPrompt = new Runnable() {
		public void run() {
			// The prompt is posted, so the activity may already be finishing when it runs.
			if (isFinishing() || !confMan.isNotificationEnabled()) {
				return;
			}
			PreferenceManager prefMan = new PreferenceManager(context);
			// Shown at most once, and never to a device that already has a C2DM registration id.
			if (prefMan.getBooleanPreference(PUSH_PROMPT_SHOWN)
					|| !Utils.isEmpty(C2DMessaging.getRegistrationId(context))) {
				return;
			}
			// Marked before the dialog shows, so cancelling or leaving the screen still counts as
			// shown.
			prefMan.setBooleanPreference(PUSH_PROMPT_SHOWN, true);

			new AlertDialog.Builder(AbstractHome.this)
					.setTitle(confMan.getAppName())
					.setMessage(R.string.push_settings)
					.setPositiveButton(R.string.yes,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int which) {
									// registerForPush starts its own thread, so the click returns
									// at once.
									registerForPush();
								}
							}).setNegativeButton(R.string.cancel, null)
					.show();
		}
	};

	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		// set before anything reads it, ThemeManager and MenuManager copy it when loaded
		APPLICATION_CONTEXT = getApplicationContext();

		// super.onCreate sets context from APPLICATION_CONTEXT and loads confMan; both are used
		// below.
		super.onCreate(savedInstanceState);

		winMgr = getWindowManager();

		// read by C2DMReceiver to title push notifications
		new PreferenceManager(context).setStringPreference("appName",
				confMan.getAppName());
	}

	@Override
	protected String getBackgroundImageUrl() {
		return confMan.getLauncherBackgroundUrl();
	}

	protected void initWindowContainer() {
		windowContainer = (RelativeLayout) findViewById(R.id.window_container);
		ViewBuilder.windowBackground(windowContainer);
	}

	/**
	 * Loads the home photos. Without a launcher background image the first photo is shown as the
	 * background of the home screen.
	 */
	protected void initHomePhotos() {
		// The result comes back to onDataReady on a cache thread.
		Cache.getInstance().getFeed(confMan.getHomePicturesUrl(), context,
				false, "Home", this);
	}

	/**
	 * Adds the search button to the top right of the window container, below the header bar if
	 * the layout has one there. It is hidden for tier 0, which offers no search.
	 */
	protected void initSearchControls() {
		ImageButton button = new ImageButton(this);
		button.setImageResource(R.drawable.ic_menu_search);
		button.setBackgroundDrawable(null);
		button.setContentDescription(getString(R.string.search));
		button.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				onSearchRequested();
			}
		});

		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
				ViewGroup.LayoutParams.WRAP_CONTENT,
				ViewGroup.LayoutParams.WRAP_CONTENT);
		params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
		// If the layout has no header_bar, RelativeLayout ignores this rule and the button sits at
		// the top.
		params.addRule(RelativeLayout.BELOW, R.id.header_bar);
		windowContainer.addView(button, params);

		// The button is added and then hidden instead of skipped, so searchButton is set for every
		// tier.
		if (confMan.getTier() == 0) {
			button.setVisibility(View.GONE);
		}
		searchButton = button;
	}

	/**
	 * Receives the home photos on a cache thread.
	 */
	@Override
	public void onDataReady(Object data) {
		// A launcher background image takes precedence over the photos, and other data models are
		// ignored.
		if (!(data instanceof HomePhotosDataModel) || hasCustomBgImage()) {
			return;
		}
		ArrayList<DataRow> photos = ((HomePhotosDataModel) data).getData();
		if (photos.isEmpty()) {
			return;
		}
		// Blocks on the disk or network, which is why this runs off the UI thread and posts the
		// result.
		final Bitmap photo = ImageCache.getInstance().getImage(
				photos.get(0).getValue(HomePhotosDataModel.FULLSIZE), context);
		if (photo == null) {
			return;
		}
		handler.post(new Runnable() {
			public void run() {
				ImageView background = (ImageView) findViewById(R.id.background_image);
				// Null when the layout has no background image view.
				if (background != null) {
					background.setScaleType(ImageView.ScaleType.CENTER_CROP);
					background.setImageBitmap(photo);
					background.setVisibility(View.VISIBLE);
				}
			}
		});
	}

	private void registerForPush() {
		ThreadFactory.newThread(new Runnable() {
			public void run() {
				C2DMessaging.register(context, C2DMConfig.C2DM_SENDER);
			}
		}, StringHelper.buildString(TAG_, "->", "registerForPush()")).start();
	}

}
