/*
 * Shows one sub-tab of tweets as a paged list inside the Twitter tab activity, picking rows by the
 * type and the optional sub-type passed in the extras. Page 1 reuses the model the parent already
 * loaded, and each later page is fetched through Cache when scrolling reaches the end. Both paths
 * go through onDataReady to the newsReady runnable, which hands the rows to the adapter and
 * recomputes the row and page totals. isFetching, currPage, rowsCount and pageCount together gate
 * paging, and initialized chooses between the full-screen spinner and the header bar's progress.
 */
package com.zalralor.NinjaTune;

import android.os.Bundle;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ListView;
import android.widget.RelativeLayout;

import com.zalralor.cache.Cache;
import com.zalralor.framework.AbstractAdmobListActivity;
import com.zalralor.helpers.Utils;
import com.zalralor.helpers.ViewBuilder;
import com.zalralor.models.DataRow;
import com.zalralor.models.NewsDataModel;

import java.util.ArrayList;

public class TwitterList extends AbstractAdmobListActivity {

	public static final String TAG = TwitterList.class.getName();

	private RelativeLayout progress;
	private int rowsCount = 0;
	private int pageCount = 0;
	private int currPage = 1;
	private boolean isFetching = false;
	private String url;
	private String newsType;
	private String newsSubType;

	private ArrayList<DataRow> news = new ArrayList<DataRow>();
	private NewsDataModel newsDataModel;
	private TwitterListAdapter twitterListAdapter;
	private boolean initialized;
	private boolean isResuming;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.list_admob);

		// The all tab passes no sub-type, so newsSubType is then null and onDataReady takes the
		// whole type list.
		newsType = extras.getString("com.zalralor.application.newsType");
		newsSubType = extras.getString("com.zalralor.application.newsSubType");

		progress = (RelativeLayout) findViewById(R.id.progress_component_large);
		
		super.initAdmob();
		
		twitterListAdapter = new TwitterListAdapter(context);
		twitterListAdapter.setListHasBackground(hasCustomBgImage());
		ListView lv = ViewBuilder.listView(getListView(), twitterListAdapter);
		lv.setOnScrollListener(this);
		
		getNews(false, false);
	}

	/**
	 * isRefresh restarts at page 1 and always fetches; isFresh is passed on to the cache request.
	 */
	public void getNews(boolean isFresh, boolean isRefresh) {
		((Twitter)getParent()).getHeaderBar().setRefreshButtonEnabled(false);
		
		Twitter parent = (Twitter)getParent();

		// Stops onScroll from starting another page until newsReady or error clears it.
		isFetching = true;
		progressVisibility(View.VISIBLE);

		if (isRefresh) {
			currPage = 1;
			url = confMan.getNewsUrl(currPage, categoryId);
			Cache.getInstance().getFeed(url, context, isFresh, "News", this, Cache.TIMEOUT_EXTENDED);
		} else {
			// Later pages, and any forced-fresh load, are requested with the extended one-minute
			// timeout.
			if ( (currPage > 1) || isFresh ) {
				url = confMan.getNewsUrl(currPage, categoryId);
				Cache.getInstance().getFeed(url, context, isFresh, "News", this, Cache.TIMEOUT_EXTENDED);
			} else if (currPage == 1) {
				// the first page was already loaded by the parent tab
				newsDataModel = parent.getNewsDataModel();
				// Called directly so the parent's model follows the same path as a fetched page.
				onDataReady(newsDataModel);
			}
		}
	}

	@Override
	public boolean hasCustomBgImage(){
		Twitter parent = (Twitter)getParent();
		return parent.hasCustomBgImage();
	}
	
	public void onScroll(AbsListView view, int firstVisibleItem,
			int visibleItemCount, int totalItemCount) {
		// Example: with 65 rows and 3 pages, page 1 showing 30 items and the list scrolled to item
		// 30, all four tests pass and page 2 is requested.
		if ( (firstVisibleItem+visibleItemCount >= totalItemCount) 
			&& (totalItemCount < rowsCount) 
			&& (currPage < pageCount) 
			&& !isFetching ) {
			isFetching = true;
			currPage++;
			getNews(false, false);	
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Row images are released 500 ms after pausing, unless onResume comes first. onResume
		// rebuilds the rows from the kept list.
		handler.postDelayed(delayedRecycle, 500L);
	}
	
	@Override
	public boolean onSearchRequested() {
		return getTwitterTab().onSearchRequested();
	}
	
	private Twitter getTwitterTab() {
		return (Twitter) getParent();
	}

	/**
	 * Releases every cached row's avatar and empties the adapter's row cache.
	 */
	private Runnable delayedRecycle = new Runnable() {
		public void run() {
			twitterListAdapter.recycle(true);
		}
	};

	@Override
	protected void onResume() { 
		super.onResume(); 
		handler.removeCallbacks(delayedRecycle);
		// initialized is cleared first so the full-screen progress is used, then the rows are
		// redrawn from the rows loaded so far.
		if ( initialized ) {
			initialized = false;
			isResuming = true;
			progressVisibility(View.VISIBLE);
			handler.post(newsReady);
		}
	} 

	/**
	 * Before the first rows appear, the large in-list spinner is used; afterwards the header bar
	 * shows progress so the list stays visible.
	 */
	private void progressVisibility(int visible) {
		if ( !initialized ) {
			progress.setVisibility(visible);
		} else {
			getTwitterTab().getHeaderBar().setProgressVisibility(visible);
		}
	}

	private Runnable newsReady = new Runnable() {
		public void run() {
			// Drops the cached row views so getView rebuilds them from the current items.
			if ( initialized ) {
				twitterListAdapter.recycle(true);
			}
			if ( isResuming ) {
				// On resume the items are unchanged, so only a redraw is needed; otherwise page 1
				// replaces the items and later pages are appended.
				twitterListAdapter.notifyDataSetChanged();
			} else {
				twitterListAdapter.setItems(news, currPage);
			}
			isResuming = false;
			isFetching = false;
			rowsCount = newsDataModel.getCount(newsType);
			// rowsCount / 30 is integer division: 65 rows gives 2, plus 0.5 is 2.5, which rounds
			// to 3 pages.
			pageCount = (int) Math.round(rowsCount / 30 + 0.5);
			progressVisibility(View.GONE);
			getTwitterTab().getHeaderBar().setRefreshButtonEnabled(true);
			// Scrolls back to the top when page 1 was loaded; appended pages keep the place.
			if ( currPage == 1 ) {
				getListView().setSelection(0);
			}
			initialized = true;
		}
	};

	private Runnable error = new Runnable() {
		public void run() {
			progressVisibility(View.GONE);
			getTwitterTab().getHeaderBar().setRefreshButtonEnabled(true);
			// The failed page is asked for again on the next scroll.
			if ( currPage > 1 ) {
				currPage--;
			}
			isFetching = false;
		}
	};

	@Override
	public void onDataError(Exception e) {
		// Posted so the progress and button updates run through the handler.
		handler.post(error);
	}

	@Override
	public void onDataReady(Object data) {
		newsDataModel = (NewsDataModel) data;

		// With a sub-type the rows come from getTwitterNewsSubtype; without one, the whole twitter
		// type list is used.
		if( !Utils.isEmpty(newsSubType) ) {
			newsDataModel.getNewsTypeFromData(newsType, newsDataModel.getNewsType("twitter"));
			news = newsDataModel.getTwitterNewsSubtype(newsSubType);
		} else {
			news = newsDataModel.getNewsTypeFromData(newsType, newsDataModel.getNewsType("twitter" )); 
		}
		
		handler.post(newsReady);
	}

}
