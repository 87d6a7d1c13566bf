/*
 * Loads the first page of the category's news feed through Cache and, once the model arrives,
 * rebuilds the sub-tabs, each hosting a TwitterList. It always adds an "all" tab, adds an
 * "official" tab when both the official and reply counts are positive, and adds a "mentions" tab
 * when the reply count is positive. Child lists read the stored model through getNewsDataModel and
 * reach the header bar through this activity, which forwards to the parent News. A tab index kept
 * across a configuration change is restored on the first rebuild that shows more than one tab.
 */
package com.zalralor.NinjaTune;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.zalralor.cache.Cache;
import com.zalralor.framework.AbstractTabActivity;
import com.zalralor.helpers.ThemeManager;
import com.zalralor.models.NewsDataModel;
import com.zalralor.views.SubTabView;
import com.zalralor.views.UtilityBar;

public class Twitter extends AbstractTabActivity {

	public static final String TAG = Twitter.class.getName();
	private String url;
	private NewsDataModel newsDataModel;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.tab_layout_simple);
		super.initSubTabHost();

		// Null when no instance was retained; createTabs restores this index and then clears it.
		lastSelectedIdx = (Integer) getLastNonConfigurationInstance();
		
		url = confMan.getNewsUrl(1, categoryId);
		getNews();

	}

	private void getNews() {
		// Disabled while the feed loads; the child list's ready and error handlers turn it back
		// on.
		getHeaderBar().setRefreshButtonEnabled(false);
		
		Cache.getInstance().getFeed(url, context, false, "News", this);
	}

	@Override
	public boolean hasCustomBgImage() {
		// The hosting activity must be a News, or the cast throws.
		News parent = (News)getParent();
		return parent.hasCustomBgImage();
	}

	public NewsDataModel getNewsDataModel() {
		return newsDataModel;
	}

	public UtilityBar getHeaderBar() {
		News parent = (News) getParent();
		return parent.getHeaderBar();
	}
	
	private Runnable newsReady = new Runnable() {
		public void run() {
			createTabs();
		}
	};
	
	private void createTabs() {
		mTabHost.setCurrentTab(0);
		mTabHost.clearAllTabs();
				
		// Counts the tabs added, starting at one for the all tab.
		int tabCnt = 1;
		int twitterReplyCount = newsDataModel.getTwitterReplyCount();
		
		Intent intent = new Intent(this, TwitterList.class);
		intent.putExtra("com.zalralor.application.newsType", "twitter");
		intent.putExtra("com.zalralor.application.categoryId", categoryId);
		
		SubTabView all = new SubTabView(this);
		all.setVisibility(View.GONE);
		
		String caption = getString(R.string.all_tweets);	
		all.init(caption, ThemeManager.TAB_ACTIVE);		
		mTabHost.addTab(mTabHost.newTabSpec(caption)
				.setIndicator(all)
				.setContent(intent));
		
		// Example: 3 official and 0 replies adds neither extra tab, so tabCnt stays 1 and the all
		// tab stays hidden.
		if ( newsDataModel.getTwitterOfficialCount() > 0 && twitterReplyCount > 0 ) {
			Intent officialIntent = new Intent(this, TwitterList.class);
			officialIntent.putExtra("com.zalralor.application.newsType", "twitter");
			officialIntent.putExtra("com.zalralor.application.newsSubType", "official");
			officialIntent.putExtra("com.zalralor.application.categoryId", categoryId);
			
			SubTabView tabView = new SubTabView(this);

			caption = getString(R.string.official);
			tabView.init(caption, ThemeManager.TAB_INACTIVE);						
			mTabHost.addTab(mTabHost.newTabSpec(caption)
					.setIndicator(tabView)
					.setContent(officialIntent));
			tabCnt++;
		}
		
		if( twitterReplyCount > 0 ) {
			Intent replyIntent = new Intent(this, TwitterList.class);
			replyIntent.putExtra("com.zalralor.application.newsType", "twitter");
			replyIntent.putExtra("com.zalralor.application.newsSubType", "reply");
			replyIntent.putExtra("com.zalralor.application.categoryId", categoryId);

			SubTabView tabView = new SubTabView(this);

			caption = getString(R.string.mentions);
			tabView.init(caption, ThemeManager.TAB_INACTIVE);
			mTabHost.addTab(mTabHost.newTabSpec(caption)
					.setIndicator(tabView)
					.setContent(replyIntent));
			tabCnt++;
		}

		// the "all" tab is only shown when there are other tabs to choose from
		if ( tabCnt > 1 ) {
			all.setVisibility(View.VISIBLE);

			// Used only once, so rebuilds after later refreshes start at the first tab.
			if( lastSelectedIdx != null ) {
				mTabHost.setCurrentTab(lastSelectedIdx);
				lastSelectedIdx = null;
			} else {
				mTabHost.setCurrentTab(0);
			}
		}
	}

	@Override
	public void onDataReady(Object data) {								
		// Stored before posting, so createTabs, run later through the handler, reads this model.
		newsDataModel = (NewsDataModel) data;
		handler.post(newsReady);
	}


}
