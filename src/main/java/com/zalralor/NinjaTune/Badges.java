/*
 * Shows a user's badges in a list with a header bar and a spinner. onCreate reads the user id from
 * the extras, hides the utility bar and sets up the adapter, then getBadges builds the URL for
 * that user and asks Cache for the feed with this activity as listener. onDataReady stores the
 * badges and posts badgesReady, which fills the adapter, while onDataError only hides the spinner.
 */
package com.zalralor.NinjaTune;

import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.RelativeLayout;

import com.zalralor.cache.Cache;
import com.zalralor.framework.AbstractListActivity;
import com.zalralor.helpers.Utils;
import com.zalralor.helpers.ViewBuilder;
import com.zalralor.models.BadgesDataModel;
import com.zalralor.views.MediaPlayerLayout;
import com.zalralor.views.UtilityBar;

import java.util.ArrayList;
import java.util.HashMap;

public class Badges extends AbstractListActivity {
	public static final String			TAG = Badges.class.getName();
	private ArrayList<HashMap<String, Object>> badges;
	private String						url;
	/**
	 * Used when no extras arrive or the passed id is empty.
	 */
	private String						userId = "0";
	private BadgesListAdapter			listAdapter;
	private UtilityBar					headerBar;
	private MediaPlayerLayout			mediaPlayer;
	private RelativeLayout				progress;
	
	@Override
	public void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.list_utility_bar);
		
		if(extras!=null){
			if(!Utils.isEmpty(extras.getString("com.zalralor.application.userId"))){
				userId = extras.getString("com.zalralor.application.userId");
			}
		}
		
		ViewBuilder.windowBackground(findViewById(R.id.window_container));
		super.initBackground();
		
		headerBar = (UtilityBar)findViewById(R.id.header_bar);
		headerBar.setIsHeaderBar(true);
		headerBar.setHeaderTitle(getString(R.string.badges));
		headerBar.configure(null, null, null);
		
		findViewById(R.id.utility_bar).setVisibility(View.GONE);
		
		progress = (RelativeLayout)findViewById(R.id.progress_component_large);
		mediaPlayer = (MediaPlayerLayout)findViewById(R.id.media_player);
		
		listAdapter = new BadgesListAdapter(context);
		// The adapter is told about a custom background before the list view is set up with it.
		listAdapter.setListHasBackground(hasCustomBgImage());
        ViewBuilder.listView(getListView(), listAdapter);
        
        getBadges();
	}
	
	@Override
	protected String getBackgroundImageUrl() {
		return confMan.getTopuserBackgroundUrl();
	}
	
	@Override
	protected void onResume(){
		super.onResume();
		if(mediaPlayer!=null) mediaPlayer.reattach();
	}
	
	private void getBadges(){
		progress.setVisibility(View.VISIBLE);
		// The URL is rebuilt from the current userId on each fetch.
		url = confMan.getBadgesUrl(userId);
		Cache.getInstance().getFeed(url, context, false, "Badges", this);
		
	}
	
	private Runnable badgesReady = new Runnable(){
		public void run(){
			listAdapter.setItems(badges);
			progress.setVisibility(View.GONE);
		}
	};
	
	/**
	 * On failure the list stays as it was and only the spinner goes away.
	 */
	private Runnable error = new Runnable(){
		public void run(){
			progress.setVisibility(View.GONE);
		}
	};
	
	@Override
	public void onDataError(Exception e){
		handler.post(error);
	}
	
	@Override
	public void onDataReady(Object data){
		// The badges are kept in a field, and the adapter is filled later on the handler's thread
		// through badgesReady.
		BadgesDataModel dataModel = (BadgesDataModel)data;
	    badges = dataModel.getAllBadges();
		handler.post(badgesReady);
	}

}
