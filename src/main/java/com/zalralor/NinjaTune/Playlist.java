/*
 * Sets up the header and the tab host, then asks the feed cache for the playlist feed. onDataReady
 * stores the model and posts playlistsReady, which rebuilds the tabs through createTabs and hides
 * the spinner. onDataError only hides the spinner. A tab index retained across a configuration
 * change is applied the first time the tabs are built, then dropped.
 */
package com.zalralor.NinjaTune;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.RelativeLayout;

import com.zalralor.cache.Cache;
import com.zalralor.framework.AbstractTabActivity;
import com.zalralor.helpers.Utils;
import com.zalralor.helpers.ViewBuilder;
import com.zalralor.models.DataRow;
import com.zalralor.models.PlaylistDataModel;
import com.zalralor.views.MediaPlayerLayout;
import com.zalralor.views.TabView;
import com.zalralor.views.UtilityBar;

/**
 * Tab host for the playlists: loads the playlist feed, then shows one tab per playlist, each
 * showing VideosList with that playlist's group id.
 */
public class Playlist extends AbstractTabActivity {

	public static final String TAG = Playlist.class.getName();

	private MediaPlayerLayout mediaPlayer;
	private UtilityBar headerBar;
	private RelativeLayout progress;
	private PlaylistDataModel playlistDataModel;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.tab_layout_header);

		ViewBuilder.windowBackground(findViewById(R.id.window_container));
		super.initBackground();

		String sectionTitle = Utils.getTitle("PlaylistsViewController", context);

		// Without the activityIndex extra, or with a negative one, the title looked up without an
		// index is kept.
		if (extras != null) {
			int activityIndex = extras.getInt("com.zalralor.application.activityIndex", -1);
			if (activityIndex > -1) sectionTitle = Utils.getTitle("PlaylistsViewController", context, activityIndex);
		}

		headerBar = (UtilityBar) findViewById(R.id.header_bar);
		headerBar.setIsHeaderBar(true);
		headerBar.setHeaderTitle(sectionTitle);
		headerBar.configure(null, null, null);

		mediaPlayer = (MediaPlayerLayout) findViewById(R.id.media_player);
		progress = (RelativeLayout) findViewById(R.id.progress_component_large);

		super.initTabHost();

		// Keeps the selected tab across a configuration change; null on a fresh start.
		lastSelectedIdx = (Integer) getLastNonConfigurationInstance();

		getPlaylists();
	}

	private void getPlaylists() {
		progress.setVisibility(View.VISIBLE);
		Cache.getInstance().getFeed(confMan.getPlaylistUrl(), context, false, "Playlist", this);
	}

	/**
	 * One VideosList tab per playlist, captioned with the playlist's title.
	 */
	private void createTabs() {
		mTabHost.setCurrentTab(0); // set tab to default before you clear all tabs.
		mTabHost.clearAllTabs();

		// Gives each TabView its position, counting from 0 in the model's order of playlists.
		int index = 0;
		for (DataRow group : playlistDataModel.getPlaylistGroups()) {
			Intent playlistIntent = new Intent(this, VideosList.class);
			// Each tab's VideosList gets that playlist's id as its group id, plus this screen's
			// category id.
			playlistIntent.putExtra("com.zalralor.application.groupId", group.getValue(PlaylistDataModel.PLAYLIST_ID));
			playlistIntent.putExtra("com.zalralor.application.categoryId", categoryId);

			TabView playlistTab = new TabView(this);
			String caption = group.getValue(PlaylistDataModel.PLAYLIST_TITLE);
			playlistTab.init(caption, index++);
			// The caption is also the tab's tag, so two playlists with the same title share a tag.
			mTabHost.addTab(mTabHost.newTabSpec(caption).setIndicator(playlistTab).setContent(playlistIntent));
		}

		// A saved index is applied once and then cleared, so any later rebuild opens on the first
		// tab. For example, with three playlists and a saved index of 2, the third tab opens.
		if (lastSelectedIdx != null) {
			mTabHost.setCurrentTab(lastSelectedIdx);
			lastSelectedIdx = null;
		} else {
			mTabHost.setCurrentTab(0);
		}
	}

	private Runnable playlistsReady = new Runnable() {
		public void run() {
			createTabs();
			progress.setVisibility(View.GONE);
		}
	};

	private Runnable error = new Runnable() {
		public void run() {
			progress.setVisibility(View.GONE);
		}
	};

	@Override
	public void onDataError(Exception e) { handler.post(error); }

	// this method is called from another thread. do not update ui from here.
	@Override
	public void onDataReady(Object data) {
		// Only the model is stored here; the tabs are built in playlistsReady once it runs on the
		// handler.
		playlistDataModel = (PlaylistDataModel) data;
		handler.post(playlistsReady);
	}

	@Override
	protected String getBackgroundImageUrl() {
		return confMan.getVideosBackgroundUrl();
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Runs on every return to this screen after the superclass's resume; it is skipped when
		// the layout has no media player view.
		if (mediaPlayer != null) mediaPlayer.reattach();
	}
}
