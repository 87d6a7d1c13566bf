/*
 * A list screen for items fetched from a feed URL built from itemType and categoryId. Extras can
 * override the controller, section and item type; otherwise the defaults apply. onCreate sets up
 * the views, then getItems shows a spinner and asks Cache for the feed. Cache replies through
 * onDataReady or onDataError, and both post a runnable to handler, so view changes happen there.
 * Tapping a row opens ItemsPreview for that row. The header toggle opens the screen that matches
 * the controller.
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
import com.zalralor.models.ItemsDataModel;
import com.zalralor.views.MediaPlayerLayout;
import com.zalralor.views.UtilityBar;

import java.util.ArrayList;

public class ItemsList extends AbstractAdmobListActivity {
	public static final String TAG = ItemsList.class.getName();
	/**
	 * Used both for the header bar and for picking the toggle target, so it must be one of the
	 * three names OnToggleClickListener knows for the toggle to do anything.
	 */
	private String controller = "ItemsViewController";
	private String section = "Items";	
	private ItemsListAdapter listAdapter;
	private String sectionTitle;
	private UtilityBar headerBar;
	private MediaPlayerLayout mediaPlayer;
	private RelativeLayout progress;
	/**
	 * Defaults to 1 and goes into the feed URL and the preview intent. ItemsPreview maps 1, 5 and
	 * 6 to controllers.
	 */
	private int itemType = 1;
	/**
	 * Set in onDataReady and read by dataReady and the click listener. ItemsListAdapter keeps this
	 * same list reference, so click positions line up with the rows shown.
	 */
	private ArrayList<DataRow> items;
	
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.list_admob);
		
		ViewBuilder.windowBackground(findViewById(R.id.window_container));
		
		progress = (RelativeLayout) findViewById(R.id.progress_component_large);
		
		super.initBackground();
		listAdapter = new ItemsListAdapter(context);
		listAdapter.setListHasBackground(hasCustomBgImage());
		
		ViewBuilder.listView(getListView(), listAdapter, new onItemsItemClickListener());
		mediaPlayer = (MediaPlayerLayout) findViewById(R.id.media_player);

		if (extras != null) {
			// An empty string counts as absent and leaves the default in place.
			if (!Utils.isEmpty(extras.getString("com.zalralor.application.controller"))) {
				controller = extras.getString("com.zalralor.application.controller");				
			}
			
			if (!Utils.isEmpty(extras.getString("com.zalralor.application.section"))) {
				section = extras.getString("com.zalralor.application.section");
			}
			
			// containsKey is needed because getInt returns 0 for a missing key, which would
			// replace the default of 1.
			if (extras.containsKey("com.zalralor.application.itemType")) {
				itemType = extras.getInt("com.zalralor.application.itemType");
			}
		}
		
		sectionTitle = Utils.getTitle(section, context);
		
		// activityIndex defaults to -1, so only an index of 0 or more switches to the
		// three-argument getTitle. For example, 2 gives getTitle(section, context, 2).
		if (extras != null) {
			int activityIndex = extras.getInt("com.zalralor.application.activityIndex", -1);
			if (activityIndex > -1) {
				sectionTitle = Utils.getTitle(section, context, activityIndex);
			}
		}
        
        headerBar = (UtilityBar) findViewById(R.id.header_bar);        
        headerBar.setIsHeaderBar(true);
        headerBar.setToggleButton(true);
        headerBar.setToggleCaption(getString(R.string.flow));
        headerBar.setToggleListener(new OnToggleClickListener());    
        headerBar.setController(controller);
        headerBar.setHeaderTitle(sectionTitle);
        headerBar.configure(section, "0", "0");
        headerBar.setVisibility(View.VISIBLE);        
		
		getItems();
	}
	
	
	@Override
	protected String getBackgroundImageUrl() {
		return confMan.getMusicBackgroundUrl();
	}


	@Override
	protected void onResume() {
		super.onResume();
		// findViewById returns null when the layout lacks the view, hence the guard.
		if (mediaPlayer != null) {
			mediaPlayer.reattach();
		}
	}

	@Override
	public void onDataError(Exception e) {
		handler.post(error);
	}

	@Override
	public void onDataReady(Object data) {
		// The cast assumes the "Items" feed is parsed into an ItemsDataModel. Any other type
		// throws ClassCastException here. Cache decides which thread calls this, so the view
		// update is posted to handler.
		ItemsDataModel dataModel = (ItemsDataModel) data;
		items = dataModel.getItems();				
		handler.post(dataReady);
	}

	private void getItems() {
		progress.setVisibility(View.VISIBLE);		
		String url = confMan.getItemsUrl(itemType, categoryId);
		// The fetch may take up to the extended timeout of one minute.
		Cache.getInstance().getFeed(url, context, false, "Items", this, Cache.TIMEOUT_EXTENDED);
	}

	/**
	 * Hands the list to the adapter, then hides the spinner.
	 */
	private Runnable dataReady = new Runnable() {
		public void run() {
			listAdapter.setItems(items);						
			progress.setVisibility(View.GONE);
		}
	};

	/**
	 * On failure only the spinner is hidden, and the list keeps whatever it showed before.
	 */
	private Runnable error = new Runnable() {
		public void run() {
			progress.setVisibility(View.GONE);			
		}
	};


	/**
	 * An unknown controller leaves intent null, so the tap does nothing. CLEAR_TOP brings back an
	 * existing instance of the target instead of stacking a new one.
	 */
	private class OnToggleClickListener implements View.OnClickListener {
		public void onClick(View v) {
			Intent intent = null;
			if ("ItemsViewController".equals(controller)) {
				intent = new Intent(context, Items.class);	
			} else if ("SpeakersViewController".equals(controller)) {
				intent = new Intent(context, Speakers.class);	
			} else if ("DirectoryViewController".equals(controller)) {
				intent = new Intent(context, Directory.class);	
			}
			
			if (intent != null) {
				intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivity(intent);
			}
		}
	}
	
	
	private class onItemsItemClickListener implements AdapterView.OnItemClickListener {
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			Intent intent = new Intent(context, ItemsPreview.class);
			// position indexes items directly, which works because the adapter's count comes from
			// the same list.
			intent.putExtra("com.zalralor.application.guid", items.get(position).getValue("id"));			
			intent.putExtra("com.zalralor.application.itemType", itemType);
			intent.putExtra("com.zalralor.application.title", sectionTitle);
			startActivity(intent);
		}
	}
}
