/*
 * Hosts the news screen as a tab activity. It loads the first news page for the category, then
 * builds one tab for each news kind that has items. onCreate sets up the header bar and calls
 * getNews, whose cache request answers through onDataReady or onDataError. Both of those only
 * store the result and post a Runnable to the handler, so the views change on the handler's
 * thread. newsReady copies the counts for each kind from the model and calls createTabs, while
 * child list activities read the loaded model through getNewsDataModel and drive the shared
 * refresh button through getHeaderBar.
 */
package com.zalralor.NinjaTune;

import android.app.ActivityGroup;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.RelativeLayout;

import com.zalralor.cache.Cache;
import com.zalralor.framework.AbstractTabActivity;
import com.zalralor.helpers.Logger;
import com.zalralor.helpers.ThemeManager;
import com.zalralor.helpers.Utils;
import com.zalralor.helpers.ViewBuilder;
import com.zalralor.models.NewsDataModel;
import com.zalralor.views.MediaPlayerLayout;
import com.zalralor.views.TabView;
import com.zalralor.views.UtilityBar;

public class News extends AbstractTabActivity {
	public static final String TAG = News.class.getName();
    
	/**
	 * Latest feed result, written by onDataReady. The tab children reuse it for their first page
	 * instead of fetching again.
	 */
	private NewsDataModel newsDataModel;
	private UtilityBar headerBar;
    private MediaPlayerLayout mediaPlayer;
    private RelativeLayout progress;
	private String url;
	/**
	 * Item counts for each news kind, copied from the model in newsReady; a kind whose count is
	 * zero gets no tab.
	 */
	private int officialCount = 0;
	private int twitterCount = 0;
	private int buzzCount = 0;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.tab_layout_header);
		ViewBuilder.windowBackground(findViewById(R.id.window_container));
		super.initBackground();
		progress = (RelativeLayout) findViewById(R.id.progress_component_large);
		mediaPlayer = (MediaPlayerLayout) findViewById(R.id.media_player);
		
		// Page 1 of the category's feed; later pages are fetched by the child lists themselves.
		url = confMan.getNewsUrl(1, categoryId);
        
        super.initTabHost();  
        // Tab index kept across a configuration change, or null on a fresh start; createTabs
        // selects it once and then drops it.
        lastSelectedIdx = (Integer) getLastNonConfigurationInstance();
        
        headerBar = (UtilityBar) findViewById(R.id.header_bar);
        headerBar.setIsHeaderBar(true);
        headerBar.setRefreshButton(true);
		headerBar.setRefreshListener(new OnRefreshClickListener());
		// The activity index from the extras picks the title; if reading it throws, the title
		// without an index is used instead.
		try {
			int idx = extras.getInt("com.zalralor.application.activityIndex", -1);
			headerBar.setHeaderTitle(Utils.getTitle("NewsViewController", context, idx));
		} catch (Exception e) {
			headerBar.setHeaderTitle(Utils.getTitle("NewsViewController", context));
		}
		headerBar.configure(null, null, null);
		
		getNews();	
	}
	
    @Override
    protected String getBackgroundImageUrl() {
        return confMan.getNewsBackgroundUrl();
    }
    
    @Override
    protected void onResume() {
        super.onResume();
        // Null-checked because findViewById gives null when the layout has no player view.
        if (mediaPlayer != null) {
            mediaPlayer.reattach();
        }
    }
	
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The superclass handles the key first; the search key on the second tab then switches to
        // the first, and every key is reported as handled.
        super.onKeyDown(keyCode, event);
        if (mTabHost.getCurrentTab() == 1 && keyCode == KeyEvent.KEYCODE_SEARCH) {
            mTabHost.setCurrentTab(0);
        }
        return true;
    }
    
    private void getNews() {
		// The button stays disabled until newsReady or error enables it again, so it can't start a
		// second request meanwhile.
		headerBar.setRefreshButtonEnabled(false);
		progress.setVisibility(View.VISIBLE);
		// Result comes back through onDataReady or onDataError on a background path; the last
		// argument is the request's timeout of one minute.
		Cache.getInstance().getFeed(url, context, false, "News", this, Cache.TIMEOUT_EXTENDED);
	} 
	
	public NewsDataModel getNewsDataModel() {
		return newsDataModel;
	}
	
	/**
	 * Rebuilds the tabs from scratch in the order official, twitter, buzz, skipping kinds with no
	 * items, so a tab's index depends on which kinds are present: with only twitter and buzz,
	 * twitter is tab 0. Each indicator starts hidden and is shown only when another kind also has
	 * items.
	 */
	private void createTabs() {
		mTabHost.setCurrentTab(0);
	    mTabHost.clearAllTabs();
	    
	    if (officialCount > 0) {
		    Intent officialNewsIntent = new Intent(context, NewsList.class);
			officialNewsIntent.putExtra("com.zalralor.application.newsType", "official");
			officialNewsIntent.putExtra("com.zalralor.application.categoryId", categoryId);
			// The autostart section id is passed to each child tab; failures here are logged and
			// the tab is still added.
			try {
				officialNewsIntent.putExtra("com.zalralor.autostartDetailSectionId", autostartDetailSectionId);
			} catch (Exception e) {
				Logger.loge(TAG, e.getMessage());
			}
	
		    TabView officTabView = new TabView(context);
		    officTabView.setVisibility(View.GONE);
		    officTabView.init(getString(R.string.official), ThemeManager.TAB_ACTIVE);
		    
		    mTabHost.addTab(mTabHost.newTabSpec(getString(R.string.official)).setIndicator(officTabView).setContent(officialNewsIntent));
			
			if (twitterCount > 0 || buzzCount > 0) {
				officTabView.setVisibility(View.VISIBLE);
			}
	    }
			
		if (twitterCount > 0) {
			Intent twitterNewsIntent = new Intent(context, Twitter.class);
			twitterNewsIntent.putExtra("com.zalralor.application.categoryId", categoryId);
			try {
				twitterNewsIntent.putExtra("com.zalralor.autostartDetailSectionId", autostartDetailSectionId);
			} 
			catch (Exception e) {}
			
			TabView twitTabView = new TabView(context);
			twitTabView.setVisibility(View.GONE);
			twitTabView.init("twitter", ThemeManager.TAB_INACTIVE);
			
			mTabHost.addTab(mTabHost.newTabSpec("twitter").setIndicator(twitTabView).setContent(twitterNewsIntent));
			
			// The twitter indicator also shows on its own when the model reports replies.
			if (officialCount > 0 || buzzCount > 0 || newsDataModel.getTwitterReplyCount() > 0) {
				twitTabView.setVisibility(View.VISIBLE);
			}
		}    

		if (buzzCount > 0) {
			Intent buzzNewsIntent = new Intent(context, NewsList.class);
			buzzNewsIntent.putExtra("com.zalralor.application.newsType", "buzz");
			buzzNewsIntent.putExtra("com.zalralor.application.categoryId", categoryId);
			try {
				buzzNewsIntent.putExtra("com.zalralor.autostartDetailSectionId", autostartDetailSectionId);
			} catch (Exception e) {}
			
			TabView buzzTabView = new TabView(context);
			buzzTabView.setVisibility(View.GONE);
			buzzTabView.init("buzz", ThemeManager.TAB_INACTIVE);
			
			mTabHost.addTab(mTabHost.newTabSpec("buzz").setIndicator(buzzTabView).setContent(buzzNewsIntent));
			
			if (officialCount > 0 || twitterCount > 0) {
				buzzTabView.setVisibility(View.VISIBLE);
			}
		}
		
		if (lastSelectedIdx != null) {
			mTabHost.setCurrentTab(lastSelectedIdx);
			lastSelectedIdx = null;
		}
		else {
			mTabHost.setCurrentTab(0);
		}
		
		progress.setVisibility(View.GONE);		
	}
	
	public UtilityBar getHeaderBar() {
		return headerBar;
	}
	
	/**
	 * Forwards refresh to the visible child: a news list reloads directly, while the twitter tab
	 * is an activity group whose current child is the list to reload. On a news list,
	 * getNews(true, true) asks for a fresh page 1, and that list enables the button again when its
	 * result or error arrives.
	 */
	private class OnRefreshClickListener implements View.OnClickListener {
		@Override
		public void onClick(View v) {	
			headerBar.setRefreshButtonEnabled(false);
			String newsList = NewsList.class.getSimpleName();
			String twitter = Twitter.class.getSimpleName();
			String currentActivity = getCurrentActivity().getLocalClassName();
			if (currentActivity.equalsIgnoreCase(newsList)) {
				NewsList activity = (NewsList) getCurrentActivity();
				activity.getNews(true, true);
			}
			else if (currentActivity.equalsIgnoreCase(twitter)) {
				ActivityGroup activity = (ActivityGroup) getCurrentActivity();
				TwitterList list = (TwitterList) activity.getCurrentActivity();
				list.getNews(true, true);
			}
		}
	}
	
	/**
	 * Posted after a failed load: re-enables refresh and hides the progress overlay, leaving any
	 * existing tabs as they were.
	 */
	private Runnable error = new Runnable() {
		@Override
		public void run() {
			headerBar.setRefreshButtonEnabled(true);
			progress.setVisibility(View.GONE);
		}
	};
	
	private Runnable newsReady = new Runnable() {
		@Override
		public void run() {		
			// With a null model the previous counts are kept, and if all three are zero no tabs
			// are built.
			if (newsDataModel != null) {
				officialCount = newsDataModel.getOfficialCount();
				twitterCount = newsDataModel.getTwitterCount();
				buzzCount = newsDataModel.getBuzzCount();
			}	
			if(officialCount != 0 || twitterCount != 0 || buzzCount != 0) {
				createTabs();
			}
			headerBar.setRefreshButtonEnabled(true);			
		}
	};

	@Override
	public void onDataError(Exception e) {
 		// Only posts; the view changes run on the handler's thread.
 		handler.post(error);
	}

	@Override
	public void onDataReady(Object data) {
		newsDataModel = (NewsDataModel) data;
		handler.post(newsReady);
	}
}
