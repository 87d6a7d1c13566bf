/*
 * A detail screen for one item, chosen by the guid and itemType extras. onCreate sets up the
 * header and utility bars and picks a controller and title from itemType. getItem then fetches the
 * detail feed. onDataReady looks up the item and posts itemReady or error to handler. itemReady
 * fills the header image and text, then createTabs builds the Info and Comments tabs. A successful
 * comment post rebuilds the tabs and selects Comments, and a tab index kept across a configuration
 * change is restored once.
 */
package com.zalralor.NinjaTune;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zalralor.cache.Cache;
import com.zalralor.framework.AbstractTabActivity;
import com.zalralor.helpers.ThemeManager;
import com.zalralor.helpers.Utils;
import com.zalralor.helpers.ViewBuilder;
import com.zalralor.models.DataRow;
import com.zalralor.models.ItemsDataModel;
import com.zalralor.userActions.OnUserActionCommentPost;
import com.zalralor.views.TabView;
import com.zalralor.views.ThreadedImageView;
import com.zalralor.views.UtilityBar;

public class ItemsPreview extends AbstractTabActivity implements OnUserActionCommentPost {
	public static final String TAG = ItemsPreview.class.getName();
	private LinearLayout imageWrapper;
	private ThreadedImageView imageView;
	private LinearLayout header;
	private RelativeLayout progress;
	private UtilityBar headerBar;
	private UtilityBar utilityBar;
	private TextView titleTxt;
	private TextView subTitleTxt;	
	private DataRow item;
	private String title;
	private String subtext;
	private String image;
	private String likes;
	private String description;
	private String itemId;
	private int itemType;
	private ItemsDataModel dataModel;


	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.items_preview);

		ViewBuilder.windowBackground(findViewById(R.id.window_container));

		progress = (RelativeLayout) findViewById(R.id.progress_component_large);
		header = (LinearLayout) findViewById(R.id.header_container);
		imageView = (ThreadedImageView) findViewById(R.id.image);
		imageWrapper = (LinearLayout) findViewById(R.id.image_wrapper);
		// Extras are read without a null check, so the screen must be started with them, as
		// ItemsList does.
		itemId = extras.getString("com.zalralor.application.guid");
		itemType = extras.getInt("com.zalralor.application.itemType");
		super.initTabHost();
		// Null on a fresh start. createTabs uses the saved index once and then clears it.
		lastSelectedIdx = (Integer) getLastNonConfigurationInstance();

		headerBar = (UtilityBar) findViewById(R.id.header_bar);        
		headerBar.setIsHeaderBar(true);
		headerBar.setLikeButton(true);		

		// Landscape hides the header bar and uses tighter padding: 10 at the top and 7 at the
		// bottom instead of 15.
		if (Utils.isLandscapeMode(context)) {
			headerBar.setVisibility(View.GONE);
			header.setPadding(15, 10, 15, 7);         
		} else {
			header.setPadding(15, 15, 15, 15);    
		}    

		utilityBar = (UtilityBar) findViewById(R.id.utility_bar);        
		utilityBar.setSharingButton(true);
		utilityBar.setCommentButton(true);
		utilityBar.setFavoriteButton(true);
		utilityBar.setCommentPostingListener(this);
		utilityBar.configure(confMan.getCommentType("item"), itemId, "0");

		String controller;		
		String sectionTitle;

		// Item types 5 and 6 have their own controllers. Type 1 and any unknown value fall back to
		// Items.
		switch (itemType) {
		case 1:
			controller = "ItemsViewController";
			sectionTitle = getString(R.string.items);
			break;
		case 5:
			controller = "SpeakersViewController";
			sectionTitle = getString(R.string.speakers);
			break;
		case 6:
			controller = "DirectoryViewController";
			sectionTitle = getString(R.string.directory);
			break;
		default:
			controller = "ItemsViewController";
			sectionTitle = getString(R.string.items);
			break;
		}

		// A non-empty title extra replaces the type's default title; ItemsList passes its section
		// title here.
		String val = extras.getString("com.zalralor.application.title");
		if (!Utils.isEmpty(val)) {			
			sectionTitle = val;
		}

		headerBar.setHeaderTitle(sectionTitle);
		headerBar.setController(controller);
		// Both bars get the same comment type and item id.
		headerBar.configure(confMan.getCommentType("item"), itemId, "0");        
		utilityBar.setController(controller);

		getItem();
	}

	private void getItem() {
		progress.setVisibility(View.VISIBLE);
		String url = confMan.getItemsDetailUrl(itemId);
		Cache.getInstance().getFeed(url, context, false, "Items", this);
	}

	@Override
	public void onDataError(Exception e) {
		handler.post(error);
	}

	@Override
	public void onDataReady(Object data) {
		dataModel = (ItemsDataModel) data;
		// The item may be missing from the feed; then only the spinner is hidden, as on an error.
		item = dataModel.getItem(itemId);
		handler.post(item != null ? itemReady : error);
	}

	private Runnable itemReady = new Runnable() {
		public void run() {                                 
			// These fields are read later by the image click listener and by createTabs, so they
			// must be filled first.
			image = item.getValue("img");
			title = item.getValue("title");
			subtext = item.getValue("subtext");
			likes = item.getValue("likes");
			description = item.getValue("description");

			header.setBackgroundColor(confMan.getHeaderColor());

			// The image wrapper is only made visible when an image URL exists.
			if (!Utils.isEmpty(image)) {            		
				// Portrait uses an 80 by 80 image; landscape shrinks it to 60 by 60.
				int height = 80;                
				int width = 80;

				if (Utils.isLandscapeMode(context)) {
					height = 60;                    
					width = 60;
				}

				imageView.init(3 , Color.WHITE, width, height);
				imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
				imageView.setImageUrl(image);
				imageView.setOnClickListener(new View.OnClickListener() {                

					@Override
					public void onClick(View v) {
						// ImagePreview receives the image URL with an empty id and title.
						Intent preview = new Intent(context, ImagePreview.class);
						preview.putExtra("com.zalralor.application.thumbnail", image);
						preview.putExtra("com.zalralor.application.id", "");
						preview.putExtra("com.zalralor.application.title", "");
						startActivity(preview);  
					}
				});

				imageWrapper.setVisibility(View.VISIBLE);                
			}   

			titleTxt = (TextView) findViewById(R.id.title);        
			titleTxt.setText(title);

			subTitleTxt = (TextView) findViewById(R.id.subtitle);
			subTitleTxt.setText(subtext);
			subTitleTxt.setTextColor(Color.GRAY);
			// The subtitle is hidden only when empty. Nothing here makes it visible again.
			if (Utils.isEmpty(subtext)) {
				subTitleTxt.setVisibility(View.GONE);
			}

			// Tabs are built before the spinner is hidden, after the fields they pass along are
			// set.
			createTabs(false);				
			progress.setVisibility(View.GONE);

			headerBar.setSharingParams(subtext, title, "like", "Items");
			utilityBar.setSharingParams(subtext, title, "text/html", "Items");	        
		}
	};	

	private Runnable error = new Runnable() {
		public void run() {
			progress.setVisibility(View.GONE);          
		}
	};  

	/**
	 * Rebuilds both tabs in a fixed order: index 0 is Info and index 1 is Comments. The current
	 * tab is reset to 0 before the tabs are cleared.
	 */
	private void createTabs(boolean isReloadComments) {
		mTabHost.setCurrentTab(0);
		mTabHost.clearAllTabs();

		String caption;
		TabView tabView;
		Intent intent;

		// Info Tab        
		intent = new Intent(context, ItemsInfo.class);
		intent.putExtra("com.zalralor.application.itemId", itemId);
		intent.putExtra("com.zalralor.application.description", description);
		intent.putExtra("com.zalralor.application.itemType", itemType);

		tabView = new TabView(this);                       
		caption = getString(R.string.info);
		tabView.init(caption, ThemeManager.TAB_ACTIVE);                       

		mTabHost.addTab(mTabHost.newTabSpec(caption).setIndicator(tabView).setContent(intent));

		// Comments Tab
		intent = new Intent(context, Comments.class);
		// CLEAR_TOP is set only on a reload after posting, for the new Comments content.
		if (isReloadComments) {
			intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);	
		}        
		intent.putExtra("com.zalralor.application.commentType", confMan.getCommentType("item"));
		intent.putExtra("com.zalralor.application.guid", itemId);
		intent.putExtra("com.zalralor.application.initiator", "Items");
		intent.putExtra("com.zalralor.application.likes", likes);

		tabView = new TabView(this);
		caption = getString(R.string.comments);
		tabView.init(caption, ThemeManager.TAB_INACTIVE);

		mTabHost.addTab(mTabHost.newTabSpec(caption).setIndicator(tabView).setContent(intent));        

		// A reload selects Comments (1). Otherwise a saved index is used once; for example, after
		// a rotation with Comments open, lastSelectedIdx is 1, so Comments reopens and the field
		// is cleared. With no saved index, Info (0) is selected.
		if (isReloadComments) {
			mTabHost.setCurrentTab(1);
		} else {
			if (lastSelectedIdx != null) {
				mTabHost.setCurrentTab(lastSelectedIdx);
				lastSelectedIdx = null;    
			} else {
				mTabHost.setCurrentTab(0);
			}
		}
	}

	@Override
	public void onCommentPostedSuccessfully(String deviceId_, String guid, String parentId, String commentType) {
		createTabs(true);		
	}
}
