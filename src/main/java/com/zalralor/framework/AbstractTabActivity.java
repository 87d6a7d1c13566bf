/*
 * Base tab-screen activity. onCreate resolves the application-wide context and configuration,
 * reads the device id and category extras, and applies the window flags. After setting a layout, a
 * subclass calls initTabHost or initSubTabHost to install a hidden placeholder tab whose content
 * comes from createTabContent, plus a tab-change listener. The options menu is delegated to the
 * MenuManager singleton. The current tab index is kept across configuration changes by
 * onRetainNonConfigurationInstance. A background image is loaded by initBackground from the URL a
 * subclass returns in getBackgroundImageUrl.
 */
package com.zalralor.framework;

import android.app.TabActivity;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.PixelFormat;
import android.graphics.drawable.LayerDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.TabHost;
import android.widget.TabHost.TabSpec;
import android.widget.TextView;

import com.zalralor.NinjaTune.OnSubTabChangedListener;
import com.zalralor.NinjaTune.OnTabChangedListener;
import com.zalralor.NinjaTune.R;
import com.zalralor.events.OnDataReadyListener;
import com.zalralor.helpers.ConfigurationManager;
import com.zalralor.helpers.MenuManager;
import com.zalralor.helpers.ThemeManager;
import com.zalralor.helpers.Utils;
import com.zalralor.helpers.ViewBuilder;
import com.zalralor.views.TabView;

import java.util.ArrayList;
import java.util.List;

public abstract class AbstractTabActivity extends TabActivity implements
		OnDataReadyListener, TabHost.TabContentFactory {

	protected TabHost mTabHost;
	protected Integer lastSelectedIdx;
	protected Context context;
	protected Bundle extras;
	protected ConfigurationManager confMan;
	protected List<TabHost.OnTabChangeListener> tabChangeListeners;
	protected Handler handler;
	protected String deviceId;
	protected int currentOrientation;
	protected LayerDrawable listDivider;
	protected ImageView backgroundImageView;
	protected String categoryId;
	protected String autostartDetailSectionId;

	/**
	 * The Handler is created during construction, which Android performs on the main thread, so it
	 * posts to the main looper.
	 */
	public AbstractTabActivity() {
		handler = new Handler();
		tabChangeListeners = new ArrayList<TabHost.OnTabChangeListener>();
	}

	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Asks for a 32-bit window surface instead of the platform's default pixel format.
		getWindow().setFormat(PixelFormat.RGBA_8888);

		// fall back to this activity's application context if none is set yet
		if (AbstractHome.APPLICATION_CONTEXT == null) {
			AbstractHome.APPLICATION_CONTEXT = this.getApplicationContext();
		}
		// From here on, configuration lookups, tab views and tab content use the application-wide
		// context rather than this activity.
		context = AbstractHome.APPLICATION_CONTEXT;
		confMan = ConfigurationManager.getConfig(this.context);
		
		deviceId = confMan.getDeviceId();
		
		this.extras = getIntent().getExtras();
		// Get the list divider for use in the lists -- it is a LayerDrawable
		listDivider = ThemeManager.getDivider();

		ViewBuilder.setWindowFlags(this);

		// Extras are null when the activity is started without any; both ids then stay null.
		if (extras != null) {
			this.categoryId = extras
					.getString("com.zalralor.application.categoryId");
			this.autostartDetailSectionId = extras
					.getString("com.zalralor.autostartDetailSectionId");
		}

		// Covers both a missing extras bundle and a missing key, so subclasses can rely on a
		// non-null category id, "0" by default.
		if (this.categoryId == null) {
			this.categoryId = "0";
		}
	}

	/**
	 * Needs a content view that contains the TabHost layout, since getTabHost looks it up. The
	 * placeholder's indicator is GONE and its content is the blank view from
	 * createTabContent("dummy"). Setting the listener replaces any earlier one on the same host.
	 */
	protected void initTabHost() {
		this.mTabHost = getTabHost();
		// hidden placeholder tab
		TabView v = new TabView(this.context);
		v.setVisibility(View.GONE);
		v.init("dummy", ThemeManager.TAB_ACTIVE);

		TabSpec spec = this.mTabHost.newTabSpec("dummy").setIndicator(v)
				.setContent(this);
		this.mTabHost.addTab(spec);
		this.mTabHost
				.setOnTabChangedListener(new OnTabChangedListener(this.mTabHost));
	}

	/**
	 * Same as initTabHost except that the host gets an OnSubTabChangedListener instead of an
	 * OnTabChangedListener.
	 */
	protected void initSubTabHost() {
		this.mTabHost = getTabHost();
		// hidden placeholder tab
		TabView v = new TabView(this.context);
		v.setVisibility(View.GONE);
		v.init("dummy", ThemeManager.TAB_ACTIVE);

		TabSpec spec = this.mTabHost.newTabSpec("dummy").setIndicator(v)
				.setContent(this);
		this.mTabHost.addTab(spec);
		this.mTabHost
				.setOnTabChangedListener(new OnSubTabChangedListener(
						this.mTabHost));
	}

	public void addTabChangeListener(TabHost.OnTabChangeListener listener) {
		this.tabChangeListeners.add(listener);
	}

	/**
	 * The data callbacks do nothing here; subclasses override the ones they need.
	 */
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
	 * Android calls this only for changes the activity declares it handles. With a configuration
	 * tier below 2, for example 1, each such change forces portrait again.
	 */
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		if (confMan.getTier() < 2) {
			this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// addGlobalOptions checks for the Home item first, so repeated calls do not duplicate
		// entries; returning true makes the menu show.
		super.onCreateOptionsMenu(menu);
		MenuManager.getInstance().addGlobalOptions(menu);
		return true;
	}

	/* Handles menu item selections */
	public boolean onOptionsItemSelected(MenuItem item) {

		// MenuManager acts on the item first; the superclass result is returned whatever
		// MenuManager did.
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

	/**
	 * Retain the index of the current tab across configuration changes
	 */
	@Override
	public Object onRetainNonConfigurationInstance() {
		// The boxed tab index is what getLastNonConfigurationInstance returns after a restart;
		// null means initTabHost or initSubTabHost had not run.
		System.gc();
		if (mTabHost == null) {
			return null;
		} else {
			return Integer.valueOf(mTabHost.getCurrentTab());
		}
	}

	/**
	 * Open a view for the tab content
	 * 
	 * @param tag
	 *            The tag of the tab to view.
	 * @return The view of the content of the tab.
	 */
	public View createTabContent(String tag) {
		// Every tag, including the placeholder's "dummy", gets a new blank TextView.
		return new TextView(this.context);
	}

	public boolean hasCustomBgImage() {
		// Stays false unless a subclass overrides getBackgroundImageUrl with a URL that
		// Utils.isEmpty does not reject.
		return !Utils.isEmpty(this.getBackgroundImageUrl());
	}

	protected String getBackgroundImageUrl() {
		return "";
	}

	protected void initBackground() {
		// Needs a layout containing R.id.background_image to be set first; findViewById returns
		// null otherwise.
		backgroundImageView = (ImageView) findViewById(R.id.background_image);
		ViewBuilder.getBackgroundImage(this.getBackgroundImageUrl(),
				backgroundImageView);
	}

}
