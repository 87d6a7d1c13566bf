/*
 * Builds a tabbed video screen with a header, a "recent" tab and a "popular" tab. Each tab hosts
 * VideosList, which receives the sort type, the category id and any autostart id as extras. The
 * header title comes from the section title and is replaced when a valid activity index is passed.
 * isEnhancedView reports the fullscreen preview style; VideosList asks this parent for it to
 * choose its adapter, and onResume reattaches the media player.
 */
package com.zalralor.NinjaTune;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;

import com.zalralor.framework.AbstractTabActivity;
import com.zalralor.helpers.Utils;
import com.zalralor.helpers.ViewBuilder;
import com.zalralor.models.VideosDataModel;
import com.zalralor.views.MediaPlayerLayout;
import com.zalralor.views.TabView;
import com.zalralor.views.UtilityBar;

public class Videos extends AbstractTabActivity {

	public static final String TAG = Videos.class.getName();

	private MediaPlayerLayout mediaPlayer;
	private UtilityBar headerBar;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.tab_layout_header);

		ViewBuilder.windowBackground(findViewById(R.id.window_container));

		// The inherited background is set up only when the fullscreen preview style is off.
		if (!isEnhancedView()) super.initBackground();

		String sectionTitle = Utils.getTitle("VideosViewController", context);

		if (extras != null) {
			int activityIndex = extras.getInt("com.zalralor.application.activityIndex", -1);
			// The default of -1 marks a missing extra, so only a real index changes the title.
			if (activityIndex > -1) sectionTitle = Utils.getTitle("VideosViewController", context, activityIndex);
		}

		headerBar = (UtilityBar) findViewById(R.id.header_bar);
		headerBar.setIsHeaderBar(true);
		headerBar.setHeaderTitle(sectionTitle);
		headerBar.configure(null, null, null);
		
		mediaPlayer = (MediaPlayerLayout) findViewById(R.id.media_player);
		// The large spinner stays hidden here; loading state is shown inside each tab.
		findViewById(R.id.progress_component_large).setVisibility(View.GONE);

		super.initTabHost();
		
		mTabHost.setCurrentTab(0); // set tab to default before you clear all tabs.
		mTabHost.clearAllTabs();

		Intent recentIntent = new Intent(this, VideosList.class);
		recentIntent.putExtra("com.zalralor.application.sortingType", VideosDataModel.SORT_RECENT);
		recentIntent.putExtra("com.zalralor.application.categoryId", categoryId);
		if (this.autostartDetailSectionId != null) recentIntent.putExtra("com.zalralor.autostartDetailSectionId", autostartDetailSectionId);
		
		TabView recentTab = new TabView(this);
		String caption = getString(R.string.recent);
		// Each indicator gets its caption and its tab index, 0 here and 1 for popular.
		recentTab.init( caption, 0 );
		mTabHost.addTab(mTabHost.newTabSpec(caption).setIndicator(recentTab).setContent(recentIntent));

		Intent popularIntent = new Intent(this, VideosList.class);
		popularIntent.putExtra("com.zalralor.application.sortingType", VideosDataModel.SORT_POPULAR);
		popularIntent.putExtra("com.zalralor.application.categoryId", categoryId);
		if (this.autostartDetailSectionId != null) popularIntent.putExtra("com.zalralor.autostartDetailSectionId", autostartDetailSectionId);
		
		TabView popularTab = new TabView(this);
		caption = getString(R.string.popular);
		popularTab.init( caption, 1 );
		mTabHost.addTab(mTabHost.newTabSpec(caption).setIndicator(popularTab).setContent(popularIntent));

		// After a configuration change the retained value brings back the last selected tab and is
		// then cleared; on a fresh start it is null and the first tab is chosen.
		lastSelectedIdx = (Integer) getLastNonConfigurationInstance();
		if (lastSelectedIdx != null) {
			mTabHost.setCurrentTab(lastSelectedIdx);
			lastSelectedIdx = null;
		} else {
			mTabHost.setCurrentTab(0);
		}
	}

	public boolean isEnhancedView() {
		// True only for the fullscreen style name, compared without regard to case.
		return confMan.getMovieStyle().equalsIgnoreCase("MRMoviePreviewStyleFullscreen");
	}
	
	@Override
	protected String getBackgroundImageUrl() {
		return confMan.getVideosBackgroundUrl();
	}

	@Override
	protected void onResume() {
		super.onResume();
		// The player is reattached only when the layout has one.
		if (mediaPlayer != null) mediaPlayer.reattach();
	}
}
