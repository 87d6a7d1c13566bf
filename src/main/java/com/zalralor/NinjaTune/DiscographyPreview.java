/*
 * Shows one discography item. onCreate sets up the header and utility bars for the item's guid and
 * starts a feed fetch. The cache calls back onDataReady or onDataError, and both hand their work
 * to handler as Runnables, so views are changed there rather than in the callback. albumReady
 * fills the title, cover image and year/label subtitle from the fetched row, then createTabs
 * builds an info tab and a comments tab. A successful comment post comes back through
 * onCommentPostedSuccessfully and rebuilds the tabs with the comments tab selected. The text
 * fields read in albumReady are shared with createTabs and the cover click listener, so those
 * depend on the row being loaded first.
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
import com.zalralor.helpers.StringHelper;
import com.zalralor.helpers.ThemeManager;
import com.zalralor.helpers.Utils;
import com.zalralor.models.DataRow;
import com.zalralor.models.DiscographyDataModel;
import com.zalralor.userActions.OnUserActionCommentPost;
import com.zalralor.views.TabView;
import com.zalralor.views.ThreadedImageView;
import com.zalralor.views.UtilityBar;

public class DiscographyPreview extends AbstractTabActivity implements OnUserActionCommentPost {

	public static final String TAG = DiscographyPreview.class.getName();
	
	/**
	 * The fetched model and the row picked from it by guid; both are set only in onDataReady.
	 */
	private DiscographyDataModel dataModel;
	private DataRow item;
	private String guid;
	/**
	 * Always 0 in this class; it is passed to ItemsInfo as the item type.
	 */
	private int itemType;
	private RelativeLayout progress;
	private LinearLayout header;
	private ThreadedImageView imageView;
	private LinearLayout imageWrapper;
	private TextView titleTxt;
	private TextView recordLabelTxt;
	private UtilityBar headerBar;
	private UtilityBar utilityBar;
	
	private String title;
	private String description;
	private String sevenDigitalUrl;
	private String coverUrl;
	private String recordLabel;
	private String releaseYear;
	private String fullsize;
	
	@Override
	public void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);
		
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.items_preview);
		
		itemType = 0;
		// guid comes from the launching intent and keys the header bar, the detail URL, the row
		// lookup and both tabs.
		guid = extras.getString("com.zalralor.application.guid");
		
		super.initTabHost();
		
		// Tab index saved across a configuration change, or null on a fresh start; createTabs uses
		// it once and then clears it.
		lastSelectedIdx = (Integer) getLastNonConfigurationInstance();
		
		progress = (RelativeLayout) findViewById(R.id.progress_component_large);
		
		header = (LinearLayout) findViewById(R.id.header_container);
		imageView = (ThreadedImageView) findViewById(R.id.image);
		imageWrapper = (LinearLayout) findViewById(R.id.image_wrapper);
		titleTxt = (TextView) findViewById(R.id.title);
		recordLabelTxt = (TextView) findViewById(R.id.subtitle);
		
		headerBar = (UtilityBar) findViewById(R.id.header_bar);
		headerBar.setIsHeaderBar(true);
		headerBar.setLikeButton(true);
		headerBar.setHeaderTitle(Utils.getTitle("Discography", context));
		// title is not loaded yet at this point; albumReady sets the sharing params again once it
		// is.
		headerBar.setSharingParams(confMan.getBandId(), title, "like", "Discography");
		headerBar.setController("DiscViewController");
		headerBar.configure("Discography", guid, "0");
		
		// In landscape the header bar is hidden and the header gets less vertical padding to save
		// height.
		if(Utils.isLandscapeMode(context)){
			headerBar.setVisibility(View.GONE);
			header.setPadding(15, 10, 15, 7);
		}else{
			header.setPadding(15, 15, 15, 15);
		}
		
		utilityBar = (UtilityBar) findViewById(R.id.utility_bar);
		utilityBar.setCommentButton(true);
		utilityBar.setSharingButton(true);
		utilityBar.setFavoriteButton(true);
		utilityBar.setSharingParams(confMan.getBandId(), title, "text/html", "Discography");
		utilityBar.setCommentPostingListener(this);
		utilityBar.setController("DiscViewController");
		utilityBar.configure("Discography", guid, "0");
		
		getAlbum();
	}
	
	private void getAlbum(){
		// The spinner stays up until createTabs or the error Runnable hides it.
		progress.setVisibility(View.VISIBLE);
		
		String url = confMan.getDiscographyDetailUrl(guid);
        // The activity passes itself as listener, so the result arrives in onDataReady or
        // onDataError.
        Cache.getInstance().getFeed(url, context, false, "Discography", this);
	}
	
	@Override
	public void onDataError(Exception e){
		handler.post(error);
	}
	
	@Override
	public void onDataReady(Object data){
		dataModel = (DiscographyDataModel) data;
		
		// Picks the row for this guid out of the model before albumReady reads its fields.
		item = dataModel.getItem(guid);
		
		handler.post(albumReady);
	}
	
	private Runnable albumReady = new Runnable(){

		@Override
		public void run() {
			title = item.getValue("title");
			sevenDigitalUrl = item.getValue("7digital_url"); 
			coverUrl = item.getValue("cfimage");
			description = item.getValue("description");
			fullsize = item.getValue("fullsize");
			recordLabel = item.getValue("record_label");
			releaseYear = item.getValue("release_year");
			
			if(!Utils.isEmpty(title)){
				titleTxt.setText(title);
			}else{
				titleTxt.setVisibility(View.GONE);
			}
			
			header.setBackgroundColor(confMan.getHeaderColor());
			
			if(!Utils.isEmpty(coverUrl)){
				
				// The cover thumbnail is 80x80, shrunk to 60x60 in landscape to match the tighter
				// header.
				int width = 80;
				int height = 80;
				
				if(Utils.isLandscapeMode(context)){
					width = 60;
					height = 60;
				}
				
				imageView.init(3, Color.WHITE, width, height);
				imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
				imageView.setImageUrl(coverUrl);
				// Tapping the cover opens ImagePreview with the fullsize URL, not the thumbnail
				// URL that is shown here.
				imageView.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						Intent intent = new Intent(context, ImagePreview.class);
						intent.putExtra("com.zalralor.application.thumbnail", fullsize);
						intent.putExtra("com.zalralor.application.id", "");
						intent.putExtra("com.zalralor.application.title", "");
						startActivity(intent);
					}
				});
				
				// The image wrapper is shown only when there is a cover URL.
				imageWrapper.setVisibility(View.VISIBLE);
			}
			
			// Year and label are joined with a space only when both are present, e.g. 1999 and
			// Ninja give "1999 Ninja". Otherwise the subtitle is the year alone, which may be
			// empty.
			if(!Utils.isEmpty(releaseYear) && !Utils.isEmpty(recordLabel)){
				releaseYear = StringHelper.buildString(releaseYear, " ", recordLabel);
			}
			
			recordLabelTxt.setText(releaseYear);
			recordLabelTxt.setTextColor(Color.GRAY);
			
			// Repeats the sharing setup from onCreate now that title holds the loaded value.
			headerBar.setSharingParams(confMan.getBandId(), title, "like", "Discography");
			utilityBar.setSharingParams(confMan.getBandId(), title, "text/html", "Discography");
			
			createTabs(false);
		}
	};
	
	private Runnable error = new Runnable(){

		@Override
		public void run() {
			// On a fetch error only the spinner is hidden; no tabs are built.
			progress.setVisibility(View.GONE);
		}
		
	};
	
	/**
	 * Rebuilds both tabs from scratch; isReloadComments is true only after a comment post.
	 */
	private void createTabs(boolean isReloadComments){
		
		mTabHost.setCurrentTab(0);
        mTabHost.clearAllTabs();
        
        // The info tab gets the description, item type and 7digital URL that albumReady read from
        // the row.
        Intent intent = new Intent(context, ItemsInfo.class);
        
        intent.putExtra("com.zalralor.application.itemId", guid);
        intent.putExtra("com.zalralor.application.description", description);
        intent.putExtra("com.zalralor.application.itemType", itemType);
        intent.putExtra("com.zalralor.application.sevenDigitalUrl", sevenDigitalUrl);
        
        TabView tabView = new TabView(this); 
        String caption = getString(R.string.info);
        tabView.init(caption, ThemeManager.TAB_ACTIVE);
        mTabHost.addTab(mTabHost.newTabSpec(caption).setIndicator(tabView).setContent(intent)); 
        
        
        
        // On reload, CLEAR_TOP asks for the Comments activity to be started afresh rather than
        // reused.
        intent = new Intent(this, Comments.class);
        if(isReloadComments){
        	intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        }
        intent.putExtra("com.zalralor.application.commentType", "Discography");
        intent.putExtra("com.zalralor.application.guid", guid);
        
        tabView = new TabView(this); 
        caption = getString(R.string.comments);
        tabView.init(caption, ThemeManager.TAB_INACTIVE);
        mTabHost.addTab(mTabHost.newTabSpec(caption).setIndicator(tabView).setContent(intent));
        
        // After a comment post the comments tab is selected. Otherwise the index saved before a
        // configuration change is restored once and then cleared, so later rebuilds open on the
        // info tab.
        if(isReloadComments){
        	mTabHost.setCurrentTab(1);
        }else{
        	if(lastSelectedIdx != null){
		        mTabHost.setCurrentTab(lastSelectedIdx);
		        lastSelectedIdx = null;
	        }else{
	        	mTabHost.setCurrentTab(0);
	        }
        }
        
        progress.setVisibility(View.GONE);
        
	}
	
	@Override
	public void onCommentPostedSuccessfully(String deviceId, String commentGuid, String parentId, String commentType) {
   		// Posts through handler so the tab rebuild does not run inside the posting callback.
   		handler.post(reloadComments);
	}
	
	private Runnable reloadComments = new Runnable(){

		@Override
		public void run() {
			createTabs(true);
		}

    };
	
}
