/*
 * Loads a feed through Cache and shows it as a list: a playlist's videos when a group id is given,
 * otherwise a category's videos in the requested sort order. onCreate reads the extras, optionally
 * shows a header, picks the enhanced adapter only under a Videos parent in fullscreen style, and
 * requests the feed with this activity as listener. onDataReady runs on another thread, stores the
 * extracted list in videos and posts videosReady, which fills the adapter, hides progress and may
 * open a preview. onPause schedules a recycle that empties an enhanced adapter, and onResume
 * refills it from videos once initialized is set.
 */
package com.zalralor.NinjaTune;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.ListView;
import android.widget.RelativeLayout;

import com.zalralor.cache.Cache;
import com.zalralor.framework.AbstractAdmobListActivity;
import com.zalralor.helpers.Utils;
import com.zalralor.helpers.ViewBuilder;
import com.zalralor.models.DataRow;
import com.zalralor.models.PlaylistDataModel;
import com.zalralor.models.VideosDataModel;
import com.zalralor.views.UtilityBar;

import java.util.ArrayList;
import java.util.Collections;

/**
 * Shows a list of videos, or the videos of a playlist.
 */
public class VideosList extends AbstractAdmobListActivity {

	public final static String TAG = VideosList.class.getName();
	
	public final static int REQUEST_UNLOCK = 0;

	/**
	 * Set by the first videosReady; onResume refills the list only after that.
	 */
	private boolean initialized;
	/**
	 * Bundle.getInt returns 0 when the sort extra is missing.
	 */
	private int sorting;
	private String url;
	private String groupId;
	/**
	 * Replaced on the feed thread in onDataReady and read by videosReady on the handler.
	 */
	private ArrayList<DataRow> videos = new ArrayList<DataRow>();
	private VideosListAdapterAbstract videosListAdapter;
	private RelativeLayout progress;
	private UtilityBar header;
	private VideosDataModel videosDataModel;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);

		setContentView(R.layout.list_admob);

		if (extras != null) {
			sorting = extras.getInt("com.zalralor.application.sortingType");
			groupId = extras.getString("com.zalralor.application.groupId");
			String title = Utils.getTitle("VideosViewController", context);
	
			int activityIndex = extras.getInt("com.zalralor.application.activityIndex", -1);
			if (activityIndex > -1) title = Utils.getTitle("VideosViewController", context, activityIndex);
	
			// The header is shown only when this extra is true; otherwise the field stays null.
			boolean displayHeader = extras.getBoolean("com.zalralor.application.displayHeader", false);
			if (displayHeader) {
				header = (UtilityBar) findViewById(R.id.header_bar);
				header.setIsHeaderBar(true);
				header.setHeaderTitle(title);
				header.configure(null, null, null);
				header.setVisibility(View.VISIBLE);
			}
		}
		
		progress = (RelativeLayout) findViewById(R.id.progress_component_large);

		super.initAdmob();
		
		Activity parent = this.getParent();
		// The enhanced adapter is used only with a Videos parent in fullscreen style, and its list
		// gets zero-height dividers; any other parent uses the plain adapter.
		if (parent instanceof Videos) {
			if (((Videos)parent).isEnhancedView()) {
				videosListAdapter = new VideosListAdapterEnhanced(context, this);
				videosListAdapter.setListHasBackground(this.hasCustomBgImage());
				ListView lv = ViewBuilder.listView(getListView(), videosListAdapter);
				lv.setDividerHeight(0);
			} else {
				videosListAdapter = new VideosListAdapter(context, this);
				videosListAdapter.setListHasBackground(this.hasCustomBgImage());
				ViewBuilder.listView(getListView(), videosListAdapter);
			}
		} else {
			videosListAdapter = new VideosListAdapter(context, this);
			videosListAdapter.setListHasBackground(this.hasCustomBgImage());
			ViewBuilder.listView(getListView(), videosListAdapter);
		}

		getVideos();
	}

	/**
	 * A group id means a playlist feed; otherwise the category's videos are loaded, with the
	 * extended timeout of one minute.
	 */
	private void getVideos() {
		// Stays visible until videosReady or error hides it.
		progress.setVisibility(View.VISIBLE);
		if (!Utils.isEmpty(groupId)) {
			url = confMan.getPlaylistUrl();
			// The playlist URL does not depend on groupId; groupId picks the playlist out of the
			// returned model in onDataReady.
			Cache.getInstance().getFeed(url, context, false, "Playlist", this);
		} else {
			url = confMan.getVideosUrl(categoryId);
			Cache.getInstance().getFeed(url, context, false, "Videos", this, Cache.TIMEOUT_EXTENDED);
		}
	}

	@Override
	public boolean hasCustomBgImage() {
		Activity parent = this.getParent();
		if (parent instanceof Videos) {
			return ((Videos)parent).hasCustomBgImage();
		} else if (parent instanceof Playlist) {
			return ((Playlist)parent).hasCustomBgImage();
		} else {
			return false;
		}
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		// The recycle runs 500 ms after pausing.
		handler.postDelayed(delayedRecycle, 500);			

	}

	@Override
	protected void onResume() {
		super.onResume();
		// Before the first load the pending feed callback fills the list, so only later resumes
		// post videosReady again.
		if (initialized) {
			progress.setVisibility(View.VISIBLE);
			handler.post(videosReady);
		}
	}
	
	// empty the list and recycle an enhanced adapter to free up memory
	private Runnable delayedRecycle = new Runnable() {
		public void run() {
			// Only an enhanced adapter is emptied and recycled; the plain adapter keeps its items.
			if (videosListAdapter instanceof VideosListAdapterEnhanced) {
				videosListAdapter.setItems(Collections.<DataRow>emptyList());
				videosListAdapter.recycle(true);
			}
		}
	};

	private Runnable videosReady = new Runnable() {
		public void run() {
			videosListAdapter.setGroupId(groupId);
			videosListAdapter.setItems(videos);
			progress.setVisibility(View.GONE);
			if (autostartDetailSectionId != null) {
				// -1 means the item is not in the list; the id is cleared either way, so only the
				// first fill can open a preview.
				int position = videosDataModel.getPosition(autostartDetailSectionId, videos);
				if (position != -1) videosListAdapter.openPreview(position);
				autostartDetailSectionId = null;
			}			
			// Each fill schedules an ad request 3 seconds later.
			handler.postDelayed(requestAd, 3000);
			initialized = true;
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
		if (data instanceof PlaylistDataModel) {
			PlaylistDataModel playlistDataModel = (PlaylistDataModel) data;
			// The playlist is chosen by groupId and category videos by sorting; any other data
			// type leaves videos unchanged but still posts videosReady.
			videos = playlistDataModel.getPlaylist(groupId);
		} else if (data instanceof VideosDataModel) { // Videos
			videosDataModel = (VideosDataModel) data;
			videos = videosDataModel.getVideos(sorting);
		}
		handler.post(videosReady);
	}
}
