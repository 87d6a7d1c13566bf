/*
 * Lists the discography feed as rows of thumbnail and title, as the list counterpart of the
 * Discography coverflow. onCreate sets up the background before the adapter, wires the header
 * toggle back to Discography, and getAlbums starts the cached fetch. onDataReady or onDataError
 * then posts a runnable through handler that either fills the adapter or just hides the progress
 * view. Tapping a row opens DiscographyPreview with that row's "guid".
 */
package com.zalralor.NinjaTune;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.RelativeLayout;

import com.zalralor.cache.Cache;
import com.zalralor.framework.AbstractAdmobListActivity;
import com.zalralor.helpers.Utils;
import com.zalralor.helpers.ViewBuilder;
import com.zalralor.models.DataRow;
import com.zalralor.models.DiscographyDataModel;
import com.zalralor.views.MediaPlayerLayout;
import com.zalralor.views.UtilityBar;

import java.util.ArrayList;

public class DiscographyList extends AbstractAdmobListActivity {
	public static final String TAG = DiscographyList.class.getName();
	private DiscographyListAdapter listAdapter;
	private ArrayList<DataRow> items;
	private RelativeLayout progress;
	private MediaPlayerLayout mediaPlayer;
	private UtilityBar headerBar;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.list_admob);
		// Fetches the same feed and cache key as Discography, so toggling between them can reuse
		// the cached data.
		ViewBuilder.windowBackground(findViewById(R.id.window_container));

		progress = (RelativeLayout) findViewById(R.id.progress_component_large);

		/*
		 * the background has to be initialized before the list adapter, so
		 * that the custom background information can be passed to the adapter
		 */
		super.initBackground();

		listAdapter = new DiscographyListAdapter(context);
		listAdapter.setListHasBackground(hasCustomBgImage());
		ViewBuilder.listView(getListView(), listAdapter, new onDiscographyClickListener());

		mediaPlayer = (MediaPlayerLayout) findViewById(R.id.media_player);

		headerBar = (UtilityBar) findViewById(R.id.header_bar);
		headerBar.setIsHeaderBar(true);
		headerBar.setToggleButton(true);
		headerBar.setToggleCaption(getString(R.string.flow));
		headerBar.setToggleListener(new OnToggleClickListener());
		headerBar.setController("DiscViewController");
		// Unlike Discography, the title ignores any activityIndex extra and always comes from the
		// "Discography" entry.
		headerBar.setHeaderTitle(Utils.getTitle("Discography", context));
		headerBar.configure("Discography", "0", "0");
		headerBar.setVisibility(View.VISIBLE);
		
		getAlbums();
	}
	
	/**
	 * Base-class hook; this screen takes the music background URL from the configuration.
	 */
	@Override
	protected String getBackgroundImageUrl() {
		return confMan.getMusicBackgroundUrl();
	}

	@Override
	protected void onResume() {
		super.onResume();
		if (mediaPlayer != null)
			mediaPlayer.reattach();
	}
	
	@Override
	public void onDataError(Exception e) {
		handler.post(error);
	}

	@Override
	public void onDataReady(Object data) {
		// The model is kept only long enough to take its rows.
		DiscographyDataModel dataModel = (DiscographyDataModel) data;
		this.items = dataModel.getData();

		handler.post(albumsReady);
	}

	private void getAlbums() {
		progress.setVisibility(View.VISIBLE);
		String url = confMan.getDiscographyUrl(categoryId);
		Cache.getInstance().getFeed(url, context, false, "Discography", this, Cache.TIMEOUT_EXTENDED);
	}

	private class OnToggleClickListener implements View.OnClickListener {
		@Override
		public void onClick(View v) {
			Intent intent = new Intent(context, Discography.class);
			intent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
			startActivity(intent);
		}
	}

	private class onDiscographyClickListener implements AdapterView.OnItemClickListener {
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			Intent i = new Intent(context, DiscographyPreview.class);
			// Indexes this activity's items, which match the adapter's rows because albumsReady
			// hands the same list to the adapter.
			i.putExtra("com.zalralor.application.guid", items.get(position).getValue("guid"));
			startActivity(i);
		}
	}

	private Runnable albumsReady = new Runnable() {
		@Override
		public void run() {
			// setItems drops the adapter's cached row views and notifies the list, so rows are
			// rebuilt from the new data.
			listAdapter.setItems(items);
			progress.setVisibility(View.GONE);
		}
	};

	private Runnable error = new Runnable() {
		@Override
		public void run() {
			progress.setVisibility(View.GONE);
		}
	};
}
