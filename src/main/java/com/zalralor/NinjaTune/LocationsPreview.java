/*
 * Shows one location's detail screen with a header image, header and utility bars for like, share,
 * comment, favorite and contact, and two tabs, info and comments. onCreate configures the bars
 * with the guid from the extras and asks the Cache for the detail feed. onDataReady picks the row
 * with that guid and posts locationReady, which fills the header, sharing text and contact item
 * and then builds the tabs. A missing row or a feed error only hides the progress spinner.
 * headerUrl, item and lastSelectedIdx are shared between these steps, so initAvatar and createTabs
 * see whatever the last feed delivered.
 */
package com.zalralor.NinjaTune;

import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.zalralor.cache.Cache;
import com.zalralor.framework.AbstractTabActivity;
import com.zalralor.helpers.ThemeManager;
import com.zalralor.helpers.Utils;
import com.zalralor.helpers.ViewBuilder;
import com.zalralor.models.DataRow;
import com.zalralor.models.LocationsDataModel;
import com.zalralor.userActions.OnUserActionCommentPost;
import com.zalralor.views.TabView;
import com.zalralor.views.ThreadedImageView;
import com.zalralor.views.UtilityBar;

public class LocationsPreview extends AbstractTabActivity implements OnUserActionCommentPost {
	public static final String TAG = LocationsPreview.class.getName();
	
    private RelativeLayout progress;

    
	private UtilityBar utilityBar;
	private UtilityBar headerBar;
	
	
	private LinearLayout header;
	
	private ThreadedImageView headerImage;
	private String headerUrl;
	
	private LocationsDataModel dataModel;
	
	
	private DataRow item;
	
	private String id;
	
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		setContentView(R.layout.tabbed_detail_view);
		
		ViewBuilder.windowBackground(findViewById(R.id.window_container));
		
		super.initBackground();
		super.initTabHost();
		
		
		// Tab index kept from the previous instance across a configuration restart, or null on a
		// fresh start; createTabs applies it once.
		lastSelectedIdx = (Integer) getLastNonConfigurationInstance();
		
		progress = (RelativeLayout) findViewById(R.id.progress_component_large);
		
		headerImage = (ThreadedImageView) findViewById(R.id.header_image);
		header = (LinearLayout) findViewById(R.id.header_container);
		
		
		// headerUrl is still null here, so this only sets the image's scale and size; the picture
		// is set once the feed arrives.
		initAvatar();
		
		id = extras.getString("com.zalralor.application.guid");
		
		headerBar = (UtilityBar) findViewById(R.id.header_bar);
		headerBar.setIsHeaderBar(true);
		headerBar.setLikeButton(true);
		headerBar.setController("LocationsDetailViewController");
		headerBar.setHeaderTitle(getString(R.string.locations));
		// Both bars use the "locations" comment type and the same guid, so likes, comments and
		// favorites all refer to this location.
		headerBar.configure( confMan.getCommentType("locations"), id, "0");
		
		utilityBar = (UtilityBar) findViewById(R.id.utility_bar);
		utilityBar.setSharingButton(true);
		utilityBar.setCommentButton(true);
		utilityBar.setFavoriteButton(true);
		utilityBar.setCommentPostingListener(this);
		utilityBar.setController("LocationsDetailViewController");
		utilityBar.setContactOption(true);
		utilityBar.configure( confMan.getCommentType("locations") , id, "0");
		
		
		getLocation();
		
	}
	
	
	/**
	 * get the feed
	 */
	private void getLocation() {
		progress.setVisibility(View.VISIBLE);		
		
		String url = confMan.getLocationsDetailUrl(id);

		// Results come back through onDataReady or onDataError on this activity; the progress
		// stays visible until one of them posts a runnable that hides it.
		Cache.getInstance().getFeed(
				url, 
				context,
				false,
				"Locations",
				LocationsPreview.this,
				Cache.TIMEOUT_EXTENDED
		);
	}
	
	
	
	/**
	 * create the background url
	 */
	@Override
	protected String getBackgroundImageUrl() {
		return confMan.getLocationsBackgroundUrl();
	}
	
	
	
	/**
	 * fill the header and sharing data from the loaded location
	 */
	private Runnable locationReady = new Runnable() {
		public void run() {
			headerUrl = item.getValue( "imgurl" );
			// "0" is handled like an empty url: the header is hidden instead of loading an image.
			if(Utils.isEmpty(headerUrl) || headerUrl.equals("0")) {
				header.setVisibility(View.GONE);
			} else {
				initAvatar();
			}
			
			
			String name		= item.getValue( "name" );
			String address	= item.getValue( "address" );
			String city		= item.getValue( "city" );
			String state	= item.getValue( "state" );
			String country	= item.getValue( "country" );
			String postal	= item.getValue( "postal_code" );
			
			headerBar.setHeaderTitle( name );
			
			// E.g. address "1 Main St ", city "Springfield", state "IL", postal "62701" and
			// country "US" give "1 Main St\nSpringfield, IL  62701\nUS". Without a state, the city
			// and postal code run together as "Springfield62701".
			StringBuffer sb = new StringBuffer( address.trim() ).append("\n");
    		sb.append( city );

    		if( ! Utils.isEmpty(state) ) {
    			sb.append(", ").append( state ).append("  ");
    		}
    		
    		sb.append( postal );
			
    		if( ! Utils.isEmpty( country ) ) {
    			sb.append("\n").append( country );
			}
    		
    		// The sharing text is the name, " - ", then the address block built above.
    		StringBuffer sbName = new StringBuffer(name).append(" - ").append(sb);
			
			headerBar.setSharingParams(name, sbName.toString(), "like", "Locations");
			utilityBar.setSharingParams(name, sbName.toString(), "text/html", "Locations");
			
			
			utilityBar.setContactItem( item );
			
			
			// Tabs are built only once the item is known, since the info tab carries it as an
			// extra.
			createTabs(false);
			
			progress.setVisibility(View.GONE);
		}
	};
	
	
	private Runnable error = new Runnable() {
		public void run() {
			progress.setVisibility(View.GONE);
		}
	};
	
	
	/**
	 * on data ready callback
	 */
	public void onDataReady(Object objData) {
		dataModel = (LocationsDataModel) objData;
		
		// item is null if the feed has no row for this id; then only the progress is hidden.
		item = dataModel.getLocation(id);
		
		handler.post(item != null ? locationReady : error);
	}
	
	
	
	/**
	 * on data error callback
	 */
	public void onDataError(Exception e){
		handler.post(error);
	}
	
	
	
	/**
	 * Detect screen orientation changes
	 * return: none 
	 */
	@Override
	public void onConfigurationChanged(Configuration newConfig){
		super.onConfigurationChanged(newConfig);
		int orientation = newConfig.orientation;
		// Only a real orientation change re-inits the header, switching between the landscape and
		// portrait image settings.
		if ( orientation!=currentOrientation ){
			currentOrientation = newConfig.orientation;
			initAvatar();
		}
	}


	@Override
	public void onCommentPostedSuccessfully(String deviceId_, String guid, String parentId, String commentType) {
		// Rebuilds the tabs in frozen mode, which adds FLAG_ACTIVITY_CLEAR_TOP to the comments
		// intent and selects the comments tab.
		createTabs(true);
	}

	
	
	/**
	 * init the avatar
	 */
	private void initAvatar() {
		// Clearing first lets this run again on each orientation change without stacking child
		// views.
		headerImage.removeAllViews();
		
		// Landscape stretches the image with FIT_XY and passes 90 to init; portrait crops with
		// CENTER_CROP and passes 130.
		if( Utils.isLandscapeMode(context) ) {
			headerImage.setScaleType(ImageView.ScaleType.FIT_XY);
			headerImage.init(null, null, null, 90);
		} else {
			headerImage.setScaleType(ImageView.ScaleType.CENTER_CROP);
			headerImage.init(null, null, null, 130);
		}
		
		
		if( ! Utils.isEmpty(headerUrl) && ! headerUrl.equals("0") ) {
			headerImage.setImageUrl(headerUrl);
		} 
	}


	/**
	 * create the tabs
	 */
	private void createTabs(boolean frozen){
		TabView tabView;
		String caption;
		
		//CLEAR THE VIEW - ENSURES THERE IS NO DUPLICATION!
		mTabHost.setCurrentTab(0);
		mTabHost.clearAllTabs();
		
		//SET THE LIST DATA ON THE INFO TAB
		Intent intent = new Intent(context, LocationsInfo.class);
		// The info tab receives the loaded row itself under the object key, not the guid.
		intent.putExtra("com.zalralor.application.object", item);

		tabView = new TabView(this);
		caption = getString(R.string.info);
		tabView.init(caption, ThemeManager.TAB_ACTIVE);
		mTabHost.addTab(mTabHost.newTabSpec(caption).setIndicator(tabView).setContent(intent));

		
		Intent commentsIntent = new Intent(context, CommentsExtension.class);
		if (frozen) commentsIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		commentsIntent.putExtra("com.zalralor.application.commentType", confMan.getCommentType("locations"));
		commentsIntent.putExtra("com.zalralor.application.guid", id);
		//SEND IT THE HIERARCHY
		commentsIntent.putExtra("com.zalralor.application.backgroundparent", true);
		tabView = new TabView(this);
		caption = getString(R.string.comments);
		tabView.init(caption, ThemeManager.TAB_INACTIVE);
		mTabHost.addTab(mTabHost.newTabSpec(caption).setIndicator(tabView).setContent(commentsIntent));

		//THIS IS HOW TO HANDLE IT POST COMMENT
		if( frozen ){
			mTabHost.setCurrentTab(1);
		} else {
			// A retained index applies only to the first build after a restart. It is then
			// cleared, so later non-frozen builds open on the info tab at index 0, while frozen
			// builds open on the comments tab at index 1.
			if( lastSelectedIdx != null ){
				mTabHost.setCurrentTab(lastSelectedIdx);
				lastSelectedIdx = null;
			} else 
				mTabHost.setCurrentTab(0);
		}
	}
	
}
