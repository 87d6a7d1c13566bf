/*
 * Shows the detail of one badge, whose id comes from the intent extra that BadgesListAdapter sets.
 * onCreate builds the header and the list with its BadgesPreviewListAdapter, then asks Cache for
 * the badge feed with this activity as the callback. The data callbacks do not touch views.
 * onDataReady stores the badge in a field and posts badgeReady, which hands it to the adapter.
 * Both callbacks go through handler, and both hide the progress view.
 */
package com.zalralor.NinjaTune;

import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.RelativeLayout;

import com.zalralor.cache.Cache;
import com.zalralor.framework.AbstractListActivity;
import com.zalralor.helpers.ViewBuilder;
import com.zalralor.models.BadgesPreviewDataModel;
import com.zalralor.views.MediaPlayerLayout;
import com.zalralor.views.UtilityBar;

import java.util.HashMap;

public class BadgesPreview extends AbstractListActivity {
	public static final String TAG = BadgesPreview.class.getName();
	
	private MediaPlayerLayout mediaPlayer;
	private RelativeLayout progress;
	private UtilityBar headerBar;
	private String url;
	private String badgeId;
	private BadgesPreviewListAdapter listAdapter;
	private HashMap<String, Object> badge;

	
	@Override
	public void onCreate(Bundle icicle) {
		super.onCreate(icicle);
		
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.list_utility_bar);

		// This key matches the one BadgesListAdapter.showPreview puts in the intent.
		badgeId = extras.getString("com.zalralor.application.guid");
		
		ViewBuilder.windowBackground(findViewById(R.id.window_container));
        super.initBackground();
        
        headerBar = (UtilityBar)findViewById(R.id.header_bar);
        headerBar.setIsHeaderBar(true);
        headerBar.setHeaderTitle(getString(R.string.badges));
        // The utility bar is hidden on this screen.
        headerBar.configure(null, null, null);
        //hide the utility bar on this screen.
        findViewById(R.id.utility_bar).setVisibility(View.GONE);
        
        progress = (RelativeLayout)findViewById(R.id.progress_component_large);
        
        mediaPlayer = (MediaPlayerLayout)findViewById(R.id.media_player);
		
        listAdapter = new BadgesPreviewListAdapter(context);
		listAdapter.setListHasBackground(hasCustomBgImage());
		ViewBuilder.listView(getListView(), listAdapter);
        
		// Called last, because badgeReady uses listAdapter and progress, which must already exist
		// when the feed returns.
		getBadgesDetail();
	}
	
	
	
	private void getBadgesDetail() {
		progress.setVisibility(View.VISIBLE);
		// The feed URL depends on badgeId and is kept in url.
		url = confMan.getBadgesPreviewUrl(badgeId);
		
		Cache.getInstance().getFeed(url, context, false, "BadgesPreview", this);
	}
	
	
	@Override
	protected String getBackgroundImageUrl() {
		return confMan.getTopuserBackgroundUrl();
	}
	
	
	@Override
	protected void onResume() {
		super.onResume();
		
		// Reattaches the player on every resume. The null check covers a layout lookup that found
		// no player.
		if(mediaPlayer!=null)
			mediaPlayer.reattach();
	}


	@Override
	public void onDataError(Exception e) {
		handler.post(error);
	}


	@Override
	public void onDataReady(Object data) {
		// The result is expected to be a BadgesPreviewDataModel; any other type throws
		// ClassCastException here.
		BadgesPreviewDataModel dataModel = (BadgesPreviewDataModel)data;
		badge = dataModel.getBadgeDetail();
		handler.post(badgeReady);
	}
	
	
	
	/**
	 * Reads the badge field set by onDataReady, so it must be posted after that field is assigned.
	 */
	private Runnable badgeReady = new Runnable(){
		@Override
		public void run() {
			listAdapter.setBadge(badge);
			progress.setVisibility(View.GONE);
		}
	};
	
	
	private Runnable error = new Runnable(){
		@Override
		public void run() {
			progress.setVisibility(View.GONE);
		}
	};
}
