/*
 * Builds a BottomNavigation on a worker thread and, when it is ready, adds it to the given
 * container through a handler on the thread that created this object. A missing config or tier 2
 * and above hides the container and builds nothing.
 */
package com.zalralor.views;

import android.content.Context;
import android.os.Handler;
import android.view.View;
import android.widget.LinearLayout;

import com.zalralor.helpers.ConfigurationManager;
import com.zalralor.helpers.StringHelper;
import com.zalralor.helpers.ThemeManager;

public class NavigationBar {
	public static final String TAG = NavigationBar.class.getName();

	private BottomNavigation navigation;
	private String section;
	private LinearLayout navigationContainer;
	private ConfigurationManager confMan;
	private Handler handler = new Handler();

	public NavigationBar(Context context, String section, LinearLayout navContainer) { 
		confMan = ConfigurationManager.getConfig(context);

		// Returning early leaves navigation and the handler runnable unused.
		if (confMan == null || confMan.getTier() >= 2) { 
			navContainer.setVisibility(View.GONE); 
			return;
		}

		this.section = section;
		navigationContainer = navContainer;
		navigationContainer.setBackgroundDrawable(ThemeManager.getNavigationBarTilePlain());

		navigation = new BottomNavigation(context);

		Thread navigBar = new Thread(StringHelper.buildString(TAG, "->", "constructor")) {
			public void run() {
				// Sections the config marks as belonging to "More" initialise the bar as "More"
				// instead of under their own name.
				if (confMan.isSectionMore(NavigationBar.this.section)) {
					navigation.init("More");
				}
				else { 
					navigation.init(NavigationBar.this.section);
				}

				handler.post(navigBarReady);
			}
		};

		navigBar.start();
	}

	/**
	 * Posted from the worker thread, so addView runs on the handler's thread rather than on the
	 * worker.
	 */
	private final Runnable navigBarReady = new Runnable() {
		public void run() {
			navigationContainer.addView(navigation);  
		}
	};
	
	 
	
}
