/*
 * Shows the items of one menu section as a list. onCreate sets up the header bar, hides the
 * utility bar, creates a MenusSectionListAdapter and requests the section feed from Cache with
 * this activity as callback. onDataReady keeps the MenusSectionDataModel and posts itemsReady to
 * handler, which hands it to the adapter and hides the progress view; onDataError only hides the
 * progress view.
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
import com.zalralor.models.MenusSectionDataModel;
import com.zalralor.views.UtilityBar;

/**
 * List section items. 
 */
public class MenusSection extends AbstractListActivity {
    public static final String TAG = MenusSection.class.getName();
	
	private MenusSectionListAdapter sectionListAdapter;
	private MenusSectionDataModel itemDataModel;

	private RelativeLayout progress;
	
	private UtilityBar headerBar;
	
	private String sectionId;
	
	/* (non-Javadoc)
	 * @see android.app.Activity#onCreate(android.os.Bundle)
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.list_utility_bar);
		ViewBuilder.windowBackground(findViewById(R.id.window_container));
		super.initBackground();

		// The title extra wins only when extras exist and the value is non-empty; otherwise the
		// title from Utils.getTitle for MenusViewController is kept.
		String titl = Utils.getTitle("MenusViewController", context);  // make custom title override api title (if exists)
		if (extras != null  &&  !Utils.isEmpty(extras.getString("com.zalralor.application.title"))) {
			titl = extras.getString("com.zalralor.application.title");
		}
		headerBar = (UtilityBar) findViewById(R.id.header_bar);
		headerBar.setIsHeaderBar(true);
		headerBar.setHeaderTitle(titl);
		headerBar.configure(null, null, null);
		
		findViewById(R.id.utility_bar).setVisibility(View.GONE);	
		
		// The section guid sent by MenusListAdapter.showPreview; it is used only to build the feed
		// URL.
		sectionId = extras.getString("com.zalralor.application.guid");
		progress = (RelativeLayout) findViewById(R.id.progress_component_large);
		
		sectionListAdapter = new MenusSectionListAdapter(context);
		// Tells the adapter whether a custom background image is set, before the list is bound to
		// it.
		sectionListAdapter.setListHasBackground(hasCustomBgImage());
		ViewBuilder.listView(getListView(), sectionListAdapter);

		getSectionItems();
	}
	
	
    /**
     *  Set up background. 
     */
    @Override
    protected String getBackgroundImageUrl() {
    	return confMan.getMenusBackgroundUrl();
    }
	
	
	/**
	 * get section items
	 */
	private void getSectionItems() {
		progress.setVisibility(View.VISIBLE);
		// With a String argument String.valueOf picks the Object overload, so a null sectionId
		// becomes the text "null" in the URL instead of throwing.
		String url = confMan.getMenusUrl("section", String.valueOf(sectionId));
		Cache.getInstance().getFeed(url, context, false, "MenusSection", this);
	}
	

	/**
	 * See error
	 */
	private Runnable error = new Runnable() {
		@Override
		public void run() {
			progress.setVisibility(View.GONE);
		}
	};
	
	
	/**
	 * handle items
	 */
	private Runnable itemsReady = new Runnable() {
		@Override
		public void run() {
			sectionListAdapter.setItems(itemDataModel);
			progress.setVisibility(View.GONE);
		}
	};
	

	@Override
	public void onDataError(Exception ex) {
		handler.post(error);
	}
	@Override
	public void onDataReady(Object data) {
		itemDataModel = (MenusSectionDataModel) data;
		handler.post(itemsReady);
	}
}
