/*
 * Shows one menu item in a two-tab detail screen, an info tab and a comments tab, under a header
 * bar and a utility bar. onCreate reads the item guid from the extras, configures both bars and
 * asks Cache for the item's feed, with this activity as the callback. onDataReady stores the item
 * and posts itemReady through handler, which fills the header image, builds the tabs and sets the
 * sharing details; onDataError posts error, which only hides the progress view. A successful
 * comment post rebuilds the tabs so the comments tab is reloaded.
 */
package com.zalralor.NinjaTune;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.zalralor.cache.Cache;
import com.zalralor.framework.AbstractTabActivity;
import com.zalralor.helpers.ThemeManager;
import com.zalralor.helpers.Utils;
import com.zalralor.helpers.ViewBuilder;
import com.zalralor.models.DataRow;
import com.zalralor.models.MenusItemDataModel;
import com.zalralor.userActions.OnUserActionCommentPost;
import com.zalralor.views.TabView;
import com.zalralor.views.ThreadedImageView;
import com.zalralor.views.UtilityBar;

public class MenusItemPreview extends AbstractTabActivity implements OnUserActionCommentPost {
    public static final String TAG = MenusItemPreview.class.getName();

	private String guid; // menus item unique id	
	private String title;
	
	private DataRow item;
	
	private MenusItemDataModel dataModel;
	
	private UtilityBar headerBar;
	private UtilityBar utilityBar;

	private RelativeLayout progress;
	
	
	/* (non-Javadoc)
	 * @see android.app.ActivityGroup#onCreate(android.os.Bundle)
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.tabbed_detail_view);
		super.initTabHost();
		
		progress = (RelativeLayout) findViewById(R.id.progress_component_large);
		ViewBuilder.windowBackground(findViewById(R.id.window_container));
		
		// extras is used without a null check, so this screen expects to be started with the guid
		// extra, as MenusSectionListAdapter.showPreview does.
		guid = extras.getString("com.zalralor.application.guid");
		
		// Header bar
		headerBar = (UtilityBar) findViewById(R.id.header_bar);
		headerBar.setIsHeaderBar(true);
		headerBar.setLikeButton(true);
		headerBar.setController("MenusViewController");
		headerBar.setHeaderTitle(getString(R.string.menus));
		headerBar.configure(confMan.getCommentType("menus"), guid, "0");
		
		// Utility bar
		utilityBar = (UtilityBar) findViewById(R.id.utility_bar);
		utilityBar.setSharingButton(true);
		utilityBar.setCommentButton(true);
		utilityBar.setFavoriteButton(true);
		utilityBar.setController("MenusViewController");
		utilityBar.setContactOption(false);
		// Registers this activity so onCommentPostedSuccessfully runs after a comment is posted
		// from the utility bar.
		utilityBar.setCommentPostingListener(this);
		utilityBar.configure(confMan.getCommentType("menus"), guid, "0");
		

		getItem();
	}


	private void getItem() {
		// The progress view stays visible until itemReady or error hides it.
		progress.setVisibility(View.VISIBLE);
		
		String url = confMan.getMenusUrl("itemDetail", guid);
		
		Cache.getInstance().getFeed(url, context, false, "MenusItemPreview", this);
		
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
	 * Fill the header image, tabs and share bars.
	 */
	private Runnable itemReady = new Runnable() {
		@Override
		public void run() {			
			// Runs only after onDataReady has set item; the image container is made visible only
			// when the "fullsize" URL is non-empty, otherwise it keeps the visibility the layout
			// gives it.
			title = item.getValue("name");

			ThreadedImageView headerImg = (ThreadedImageView) findViewById(R.id.header_image);
			LinearLayout imageContainer = (LinearLayout) findViewById(R.id.header_container); 
			headerImg.init(null, null, null,   150);
			String imageUrl = item.getValue("fullsize");
			if (!Utils.isEmpty(imageUrl)){
				headerImg.setImageUrl(imageUrl);
				imageContainer.setVisibility(View.VISIBLE);
			}
			
			createTabs(false);

			// fill the header share bar
			headerBar.setSharingParams(title, title, "like", "Menus");

			// fill the footer share bar
			utilityBar.setSharingParams(title, title, "text/html", "Menus");	
			utilityBar.setContactItem(item);
			
			progress.setVisibility(View.GONE);	
		}
	};
	

	@Override
	public void onDataError(Exception e) {
		handler.post(error);
	}

	@Override
	public void onDataReady(Object data) {
		// Called by Cache with the loaded model; the view work is posted to handler instead of
		// being done here.
		dataModel = (MenusItemDataModel) data;
		item = dataModel.getItem();
		handler.post(itemReady);
	}


	/**
	 * set up the tabs
	 * @param reloadComments reload comments count
	 */
	private void createTabs(boolean reloadComments) {
		// Selects the first tab before clearing, then rebuilds both tabs from scratch, so a second
		// call replaces the old tabs instead of adding more; it reads item, so it relies on
		// onDataReady having run.
		mTabHost.setCurrentTab(0);
		mTabHost.clearAllTabs();
		
		TabView tabView;
		String caption;
		//content
		Intent curIntent = new Intent(context, MenusItemInfo.class);
		// The info tab receives the whole DataRow as an extra for MenusItemInfo.
		curIntent.putExtra("com.zalralor.application.dataRowObjects", item);	
		
		tabView = new TabView(this);// info tab
		caption = getString(R.string.info);
		tabView.init(caption, ThemeManager.TAB_ACTIVE);
		mTabHost.addTab(mTabHost.newTabSpec(caption).setIndicator(tabView).setContent(curIntent));
		
		// comments tab
		Intent commentsIntent = new Intent(context, Comments.class);
					
		if (reloadComments) commentsIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP); // clear top to force refresh
		
		commentsIntent.putExtra("com.zalralor.application.commentType", confMan.getCommentType("menus"));
		commentsIntent.putExtra("com.zalralor.application.guid", guid);
		commentsIntent.putExtra("com.zalralor.application.id", confMan.getBandId()); 

		tabView = new TabView(this);
		caption = getString(R.string.comments);
		// Only the info tab is drawn active, matching the setCurrentTab(0) at the end.
		tabView.init(caption, ThemeManager.TAB_INACTIVE);
		mTabHost.addTab(mTabHost.newTabSpec(caption).setIndicator(tabView).setContent(commentsIntent));
		
		// Set the current
		mTabHost.setCurrentTab(0);
	}	
	

	@Override
	public void onCommentPostedSuccessfully(String deviceId, String guid, String id, String type) {
		// Rebuilds the tabs with reloadComments true, so the comments intent carries
		// FLAG_ACTIVITY_CLEAR_TOP.
		createTabs(true);
	}	
}
