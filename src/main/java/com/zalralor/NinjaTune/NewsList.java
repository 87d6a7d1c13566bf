/*
 * Shows one kind of news item, chosen by the newsType extra, as a paged list inside the News tab
 * host. getNews either reuses the parent's already loaded first page or requests a page from the
 * cache. Results arrive through onDataReady or onDataError, which post newsReady or error to the
 * handler. newsReady builds the list once, fills or appends rows, works out the page count and
 * opens an autostart item, and onScroll asks for the next page when the end is reached. The
 * adapter caches row views by position and releases their images on scroll, on pause and before a
 * redraw.
 */
package com.zalralor.NinjaTune;

import android.content.Intent;
import android.os.Bundle;
import android.util.SparseArray;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zalralor.cache.Cache;
import com.zalralor.framework.AbstractAdmobListActivity;
import com.zalralor.framework.AbstractListAdapter;
import com.zalralor.helpers.DateUtil;
import com.zalralor.helpers.Utils;
import com.zalralor.helpers.ViewBuilder;
import com.zalralor.models.DataRow;
import com.zalralor.models.NewsDataModel;
import com.zalralor.viewHolders.FullAvatarRowViewHolder;
import com.zalralor.views.ThreadedImageView;

import java.util.ArrayList;

public class NewsList extends AbstractAdmobListActivity {
	public static final String TAG = News.class.getName();
	
	private NewsDataModel newsDataModel;
	private NewsListAdapter newsListAdapter;
	private RelativeLayout progress;
	/**
	 * initialized turns true after the first newsReady; isResuming is set by onResume so the next
	 * newsReady redraws the kept rows instead of adding the model's rows again.
	 */
	private boolean initialized;
	private boolean isResuming;
	private boolean hasFeatured;
	private String newsType;
	private String url;
	/**
	 * rowsCount is the total for this kind reported by the model, pageCount the pages derived from
	 * it and currPage the page last requested. isFetching blocks further page requests until
	 * newsReady or error clears it.
	 */
	private int rowsCount = 0;
	private int pageCount = 0;
	private int currPage = 1;
	private boolean isFetching = false;
	
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.list_admob);
		
		newsType = extras.getString("com.zalralor.application.newsType");
		progress = (RelativeLayout) findViewById(R.id.progress_component_large);
		
		super.initAdmob();
		
		newsListAdapter = new NewsListAdapter(this);
		// Neither fresh nor a refresh: with currPage at 1 this takes the parent's model instead of
		// fetching.
		getNews(false, false);
	}
	
	/**
	 * Attaches the adapter to the list; when the model has a featured image URL, an image header
	 * is added above the rows and hasFeatured is set, which shifts click positions by one.
	 */
	private void createList() {
		ListView lv = getListView();
		String featuredUrl = newsDataModel.getFeaturedImageUrl();
		if (Utils.isEmpty(featuredUrl)) {
			lv = ViewBuilder.listView(lv, newsListAdapter);
		}
		else {
			LinearLayout featureHeader = new LinearLayout(context);
			ThreadedImageView img = new ThreadedImageView(context);
			img.setScaleType(ImageView.ScaleType.FIT_XY);
			img.initFill(null, null);
			img.setImageUrl(featuredUrl);
			featureHeader.addView(img);
			hasFeatured = true;
			lv = ViewBuilder.listViewWithHeader(lv, newsListAdapter, featureHeader, true);
		}
		lv.setOnScrollListener(this);
	}
	
	/**
	 * Disables the parent's refresh button and shows progress, then picks a source. A refresh
	 * resets to page 1 and fetches it, and a later page or a fresh request fetches currPage.
	 * Otherwise page 1 comes straight from the parent's model through onDataReady, and isFresh is
	 * passed through to the cache.
	 */
	public void getNews(boolean isFresh, boolean isRefresh) {
		News parent = (News) getParent();
		parent.getHeaderBar().setRefreshButtonEnabled(false);
		isFetching = true;
		progressVisibility(View.VISIBLE);

		if (isRefresh) {
			currPage = 1;
			url = confMan.getNewsUrl(currPage, categoryId);
			Cache.getInstance().getFeed(url, context, isFresh, "News", this, Cache.TIMEOUT_EXTENDED);
		}
		else if (currPage > 1 || isFresh) {
			url = confMan.getNewsUrl(currPage, categoryId);
			Cache.getInstance().getFeed(url, context, isFresh, "News", this, Cache.TIMEOUT_EXTENDED);
		}
		else if (currPage == 1) {
			// first page is already loaded by the parent tab activity
			newsDataModel = parent.getNewsDataModel();
			onDataReady(newsDataModel);
		}
	} 
	
	@Override
	public boolean hasCustomBgImage() {
		// Row backgrounds follow the parent's background setting.
		News parent = (News) getParent();
		return parent.hasCustomBgImage();
	}
	
	public boolean hasFeatured() {
		return hasFeatured;
	}
	
	private class NewsListAdapter extends AbstractListAdapter {
		private FullAvatarRowViewHolder holder;
		
		public NewsListAdapter(NewsList activity) {
			super(activity.getApplicationContext());
			views = new SparseArray<View>();
		}
		
		/**
		 * Each position's view is built once and kept in views, and an empty item list gives a
		 * blank TextView. Once more than ten views are cached, recycle(false) empties the cache
		 * and releases images of rows above the screen, so later rows are built anew.
		 */
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View rowView;
			if (items.isEmpty()) {
				rowView = new TextView(context);
			}
			else {
				if (views.size() > 10) {
					recycle(false);
				}
				rowView = views.get(position);
				if (rowView == null) {
					// makeView replaces the holder field, which the following lines fill for this
					// row.
					rowView = makeView(parent);
					views.put(position, rowView);
					DataRow row = items.get(position);
					
					holder.avatar.setRoundedCorner(7.0f);
					String val = row.getValue("thumbnail");
					holder.avatar.setImageUrl(val);
					
					ViewBuilder.titleText(holder.title, row.getValue("title"));
					ViewBuilder.bodyText(holder.body, row.getValue("description"));
					holder.body.setMaxLines(4);
					holder.timeago = ViewBuilder.timeAgoText(holder.timeago, DateUtil.getTimeElapsed(row.getValue("pub_date")));
					val = row.getValue("total_comments");
					// The comment bubble opens the same preview as a row click.
					ViewBuilder.commentBubble(holder.commentControl, val, new PreviewRunnable(position));
					
					ViewBuilder.listViewRow(rowView, position, NewsList.this.hasCustomBgImage(), null);
				}
			}
			return rowView;
		}
		
		private View makeView(ViewGroup parent) {
			View rowView = mInflater.inflate(R.layout.full_avatar_row, parent, false);
			holder = new FullAvatarRowViewHolder();
			holder.body = (TextView) rowView.findViewById(R.id.body);
			holder.title = (TextView) rowView.findViewById(R.id.title);
			holder.timeago = (TextView) rowView.findViewById(R.id.timeago);
			holder.avatar = (ThreadedImageView) rowView.findViewById(R.id.avatar);
			holder.avatar.setScaleType(ImageView.ScaleType.CENTER_CROP);
			holder.avatar.init(null, null, 65, 65);
			holder.commentControl = (RelativeLayout) rowView.findViewById(R.id.comment_bubble_control);
			rowView.setTag(holder);
			return rowView;
		}
		
		/**
		 * Releases row images. With recycleAll every avatar is recycled with true; otherwise only
		 * rows whose top lies above the screen (y below 0) are recycled. The cache is emptied in
		 * both cases, so every position is rebuilt when shown again.
		 */
		private void recycle(boolean recycleAll) {
			int key;
			View view;
			int cnt = views.size();

			for (int i=0; i<cnt; i++) {
				key = views.keyAt(i);
				view = views.get(key);
				int[] location = new int[2];
				view.getLocationOnScreen(location);
				if (recycleAll || location[1] < 0) { 
					FullAvatarRowViewHolder vh = (FullAvatarRowViewHolder) view.getTag();
					if (recycleAll) {
						vh.avatar.recycle(true);
					}
					else {
						vh.avatar.recycle();
					}
					vh.avatar = null;
				}	
			}				
			views.clear();
			System.gc();
		}
		
		@Override
		public void onItemClick(AdapterView<?> adapter, View view, int position, long itemId) {	
			// The featured image header comes before the rows and opens nothing.
			int row = hasFeatured() ? position - 1 : position;
			if (row >= 0) {
				new PreviewRunnable(row).run();
			}
		}
		
		/**
		 * Page 1 replaces the rows and later pages append, so a refresh starts the list over while
		 * scrolling grows it.
		 */
		public void setItems(NewsDataModel data, String newsType, int page) {
			ArrayList<DataRow> lItems = data.getNewsType(newsType);
			if (page == 1) {
				items.clear();
			}
			for (DataRow item : lItems) {
				items.add(item);
			}
			notifyDataSetChanged();
		}
		
		public class PreviewRunnable implements Runnable {
			private int position;
			
			public PreviewRunnable(int position) {
				this.position = position;
			}
			
			@Override
			public void run() {
				DataRow row = items.get(position);
				String guid = row.getValue("guid");
				if (!Utils.isEmpty(guid)) {
					Intent intent = new Intent(context, TwitterPreview.class);
					intent.putExtra("com.zalralor.application.id", row.getValue("id"));
					intent.putExtra("com.zalralor.application.guid", guid);
					intent.putExtra("com.zalralor.application.newsType", row.getValue("type"));
					NewsList.this.startActivity(intent);
				}
			}
		}
	}
	
	@Override
	public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {	
		// Fires when the last visible row is the last loaded one and fewer rows are loaded than
		// the model reports; for example, with 30 loaded and rows 20 to 29 visible, 20 + 10
		// reaches 30.
		if (totalItemCount > 0 && ((firstVisibleItem + visibleItemCount) >= totalItemCount) && totalItemCount < rowsCount) {
			if (currPage < pageCount && !isFetching) {
				// isFetching and currPage change before the call so repeated scroll events don't
				// ask for the same page again.
				isFetching = true;
				currPage ++;
				getNews(false, false);
			}
		}
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		// Drops row images half a second after leaving, unless onResume comes first; onResume
		// reposts newsReady to remake the rows loaded so far.
		handler.postDelayed(delayedRecycle, 500);
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		// Cancels a pending delayedRecycle; if the list was already built, newsReady runs with
		// isResuming set and redraws the kept rows.
		handler.removeCallbacks(delayedRecycle);
		isResuming = true;
		if (initialized) {
			progressVisibility(View.VISIBLE);
			handler.post(newsReady);
		}
	}

 	private Runnable delayedRecycle = new Runnable() {
		@Override
		public void run() {
			// recycle(true) also empties the view cache.
			newsListAdapter.recycle(true);
		}
	};

	private Runnable newsReady = new Runnable() {
		@Override
		public void run() {
			// The first run builds the list; later runs release every row image first so the views
			// are rebuilt.
			if (!initialized) {
				createList();
			}
			else {
				newsListAdapter.recycle(true);
				
			}
			// On resume the adapter keeps its rows and is only told to redraw; otherwise the
			// model's rows for currPage are added.
			if (initialized && isResuming) {
				newsListAdapter.notifyDataSetChanged();
			}
			else {
				newsListAdapter.setItems(newsDataModel, newsType, currPage);	
			}
			isFetching = false;
			// The division is integer division: with 45 rows, 45 / 30 is 1, and 1.5 rounds to 2
			// pages; with 0 rows pageCount is 1.
			rowsCount = newsDataModel.getCount(newsType);
			// 30 rows per page
			pageCount = (int) Math.round(((rowsCount / 30) + 0.5));
			progressVisibility(View.GONE);
			initialized = true;
			isResuming = false;
			News parent = (News) getParent();
			parent.getHeaderBar().setRefreshButtonEnabled(true);
			
			// The autostart item is looked up among this kind's rows and opened once; clearing the
			// id keeps later loads from reopening it.
			if (autostartDetailSectionId != null) {
				ArrayList<DataRow> listData = newsDataModel.getNewsType(newsType);
				int position = newsDataModel.getPosition(autostartDetailSectionId, listData);
				if (position != -1) {
					newsListAdapter.new PreviewRunnable(position).run();
				}
				autostartDetailSectionId = null;
			}
			
			// An ad is requested three seconds after each load.
			handler.postDelayed(requestAd, 3000);
		}
	};
	
	private Runnable error = new Runnable() {
		@Override
		public void run() {
			// Hides progress and re-enables refresh; the rows already shown stay.
			progressVisibility(View.GONE);
			
			News parent = (News) getParent();
			parent.getHeaderBar().setRefreshButtonEnabled(true);
			// The failed page is asked for again on the next scroll.
			if (currPage > 1) {
				currPage--;
			}
			isFetching = false;
		}
	};
	
	@Override
	public void onDataError(Exception e) {
		handler.post(error);
	}

	@Override
	public void onDataReady(Object data) {
		// Also called directly by getNews with the parent's model; either way the list changes on
		// the handler's thread.
		newsDataModel = (NewsDataModel) data;
		handler.post(newsReady);
	}
	
	/**
	 * After the first load, a page fetch uses the header bar's indicator and leaves the list
	 * visible; before it, and while resuming, the large overlay is shown.
	 */
	private void progressVisibility(int visibility) {
		News parent = (News) getParent();
		if (initialized && !isResuming) {
			parent.getHeaderBar().setProgressVisibility(visibility);
		}
		else {
			progress.setVisibility(visibility);
		}
	}
}
