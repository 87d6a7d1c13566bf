/*
 * Shows the detail screen for one tour date, found by the guid passed in the extras, with info,
 * comments, going/went and photos tabs. onCreate sets up the header and utility bars, then asks
 * the shared Cache for the tours detail feed. onDataReady picks the matching row and posts
 * detailsReady, which copies its values into fields, fills the title, subtitle and flyer, builds
 * the tabs and reconfigures the utility bar with the loaded id. createTabs reads those fields, so
 * it must run after detailsReady has set them; a posted comment rebuilds the tabs. The TourPhotos
 * tab calls this activity's hasCustomBgImage as its parent.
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
import com.zalralor.helpers.ViewBuilder;
import com.zalralor.models.DataRow;
import com.zalralor.models.TourDataModel;
import com.zalralor.userActions.OnUserActionCommentPost;
import com.zalralor.views.TabView;
import com.zalralor.views.ThreadedImageView;
import com.zalralor.views.UtilityBar;

import java.util.ArrayList;

public class TourPreview extends AbstractTabActivity implements OnUserActionCommentPost {

	public static final String TAG = TourPreview.class.getName();
	
	//Data
	private TourDataModel dataModel;
	private DataRow item;
	private ArrayList<String> keys;
	private ArrayList<String> vals;
	private String body;
	private String link;
	private String guid;
	private String lon;
	private String lat;
	private String id;
	private String venue;
	private String date;
	private String city;
	private String state;
	private int type;
	private String mapCaption;
	private String going_count;
	private String image;
	
	
	//UI
	private LinearLayout header;
	private ThreadedImageView imageView;
	private RelativeLayout progress;
	private LinearLayout imageWrapper;
	private UtilityBar utilityBar;
	private UtilityBar headerBar;

	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.items_preview);
		
		//views
		ViewBuilder.windowBackground(findViewById(R.id.window_container));
		super.initBackground();
		super.initTabHost();
		
		//get parameters
		lastSelectedIdx = (Integer) getLastNonConfigurationInstance();
		
		//views
		header = (LinearLayout) findViewById(R.id.header_container);
		imageView = (ThreadedImageView) findViewById(R.id.image);
		imageWrapper = (LinearLayout) findViewById(R.id.image_wrapper);
		progress = (RelativeLayout) findViewById(R.id.progress_component_large);
		guid = extras.getString("com.zalralor.application.guid");
		
		//header bar
		getString(R.string.tour);
		String title;
		if (extras != null) {
			// Falls back to -1 when no activity index was passed.
			int activityIndex = extras.getInt("com.zalralor.application.activityIndex", -1);
			title = Utils.getTitle("Tour", context, activityIndex);
		} else {
			title = Utils.getTitle("Tour", context);
		}
						
		headerBar = (UtilityBar) findViewById(R.id.header_bar);
		headerBar.setIsHeaderBar(true);
		headerBar.setLikeButton(true);
		headerBar.setController("TourBusDetailViewController");
		headerBar.setHeaderTitle(title);
		// The header bar is keyed by the guid from the extras, while the utility bar uses the tour
		// id from the loaded data.
		headerBar.configure(confMan.getCommentType("show"), guid, "0");
		
		
		// Landscape hides the header bar and tightens the header padding.
		if (Utils.isLandscapeMode(context)) {
			headerBar.setVisibility(View.GONE);
			header.setPadding(15, 10, 15, 7);
		} else {
			header.setPadding(15, 15, 15, 15);
		}
		
		// -----utility bar
		utilityBar = (UtilityBar) findViewById(R.id.utility_bar);		
		utilityBar.setSharingButton(true);
		utilityBar.setCommentButton(true);
		utilityBar.setFavoriteButton(true);
		utilityBar.setCommentPostingListener(this);
		utilityBar.setController("TourBusDetailViewController");
		// This is configured again in detailsReady, once id has been read from the loaded row.
		utilityBar.configure(confMan.getCommentType("show"), id, "0");
		
		//get event data
		getTourDetail();
	}

	
	@Override
	protected String getBackgroundImageUrl() {
		return confMan.getEventsBackgroundUrl();
	}
	
	
	/**
	 * Passes isFresh false and the "Tour" key, with this activity as the listener.
	 */
	private void getTourDetail() {
		progress.setVisibility(View.VISIBLE);
		
		String url = confMan.getToursDetailUrl(guid);
		Cache.getInstance().getFeed(url, context, false, "Tour", this);
	}
	
	
	
	private Runnable detailsReady = new Runnable() {
		public void run() {
			body = item.getValue("body");
			link = item.getValue("link");
			lon = item.getValue("lon");
			lat = item.getValue("lat");
			id = item.getValue("id");
			going_count = item.getValue("going");
			venue = item.getValue("venue");
			date = item.getValue("longdate");
			city = item.getValue("city");
			state = item.getValue("state");
			image = item.getValue("flyer_image");
			
			keys = item.getArrayListKeys();
			vals = item.getArrayListValues();
			
			String past = item.getValue("past");
			// Only a past value of "1" counts as past, giving TOUR_TYPE_PAST ("went"); anything
			// else, including empty, gives TOUR_TYPE_UPCOMING ("going").
			if (!Utils.isEmpty(past) && past.equals("1")) {
				type = TourDataModel.TOUR_TYPE_PAST;
			} else {
				type = TourDataModel.TOUR_TYPE_UPCOMING;
			}
			
			TextView locationTxt = (TextView) findViewById(R.id.title);
			// The location is the city alone or "city, state": "Austin" with an empty state gives
			// "Austin", and "Austin" with "TX" gives "Austin, TX".
			StringBuffer location = new StringBuffer(city);
			if (!Utils.isEmpty(state)) {
				location.append(", ").append(state);
			}
			
			locationTxt.setText(location.toString());
						
			StringBuffer sb = new StringBuffer();
			
			if (!Utils.isEmpty(venue)) {
				sb.append(venue).append("\n");
			}
			
			// Taken before the date and showtime are appended, so the map caption is location,
			// "+", then the venue line, e.g. "Austin, TX+Venue\n"; with no venue it ends in "+".
			// TourInfo receives it as the caption.
			mapCaption = StringHelper.buildString(location.toString(), "+", sb.toString()); 

			// The subtitle reads venue line, date, newline, showtime.
			sb.append(date);
			sb.append("\n").append(item.getValue("showtime"));
						
			TextView venueTxt = (TextView) findViewById(R.id.subtitle);
			venueTxt.setText(sb.toString());
			venueTxt.setTextColor(Color.GRAY);
			
			header.setBackgroundColor(confMan.getHeaderColor());

			// Must follow the field assignments above, because every tab's intent is built from
			// those fields.
			createTabs(false);
			
			if (!Utils.isEmpty(image)) {
				// The flyer is 80 by 80, or 60 by 60 in landscape; with an empty image URL the
				// wrapper keeps the visibility the layout gives it.
				int height = 80;
				int width = 80;
				
				if (Utils.isLandscapeMode(context)) {
					height = 60;
					width = 60;
				}
				
				imageView.init(3, -1, width, height);			
				imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
				imageView.setImageUrl(image);
				imageView.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						Intent intent = new Intent(context, ImagePreview.class);
						// Opens the "fullsize" value, not the flyer_image thumbnail.
						intent.putExtra("com.zalralor.application.thumbnail", item.getValue("fullsize"));
						intent.putExtra("com.zalralor.application.id", "");
						intent.putExtra("com.zalralor.application.title", "");
						startActivity(intent);
					}
				});

				imageWrapper.setVisibility(View.VISIBLE);
			}
			
			//-----reset utility bar
			utilityBar.removeAllViews();
			utilityBar.configure(confMan.getCommentType("show"), id, "0");
			// "venue - date" serves as both the share subject and the share text on both bars.
			String val = StringHelper.buildString(venue, " - ", date);
			
			headerBar.setSharingParams(val, val, "like", "Tour");
			utilityBar.setSharingParams(val, val, "text/html", "Tour");
			
			// Only upcoming shows get the calendar option.
			if (type == TourDataModel.TOUR_TYPE_UPCOMING) {
				utilityBar.setCalendarOption(true);
				utilityBar.setCalendarItem(item);
			}
			
			progress.setVisibility(View.GONE);
		}
	};
	

	@Override
	public void onDataReady(Object data) {
		dataModel = (TourDataModel)data;
		// Looks up the one tour matching the guid from the extras in the feed model.
		item = dataModel.getTour(guid);		
		handler.post(detailsReady);
	}
	
	
	@Override
	public void onDataError(Exception e) {
		handler.post(error);
	}
	
	
	private Runnable error = new Runnable() {
		public void run() {
			progress.setVisibility(View.GONE);
		}
	};
	
	
	private void createTabs(boolean isReloadComments) {
		
		// Switches to tab 0 before clearing. The tabs are then added in a fixed order, info,
		// comments, going/went and photos, so a saved index from 0 to 3 maps to them.
		mTabHost.setCurrentTab(0);
		mTabHost.clearAllTabs();
		
		Intent intent;
		String caption;
		
		//------details
		intent = new Intent(context, TourInfo.class);
		intent.putExtra("com.zalralor.application.body", body);			
		intent.putExtra("com.zalralor.application.link", link);
		intent.putExtra("com.zalralor.application.lon", lon);
		intent.putExtra("com.zalralor.application.lat", lat);
		intent.putExtra("com.zalralor.application.caption", mapCaption);

		TabView tabView = new TabView(this);
		caption = getString(R.string.info);
		tabView.init(caption, ThemeManager.TAB_ACTIVE);
		mTabHost.addTab(mTabHost.newTabSpec(caption).setIndicator(tabView).setContent(intent));
		
		
		//------comments
		intent = new Intent(context, CommentsExtension.class);
		if (isReloadComments) {
			// CLEAR_TOP is set only when the tabs are rebuilt after a posted comment.
			intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		}
		intent.putExtra("com.zalralor.application.commentType", confMan.getCommentType("show"));
		// The comments are keyed by the tour id, while the id extra carries the band id.
		intent.putExtra("com.zalralor.application.guid", id);
		intent.putExtra("com.zalralor.application.id", confMan.getBandId());
		intent.putExtra("com.zalralor.application.backgroundparent", true);
		
		TabView commentsTabView = new TabView(this);
		caption = getString(R.string.comments);
		commentsTabView.init(caption, ThemeManager.TAB_INACTIVE);
		mTabHost.addTab(mTabHost.newTabSpec(caption).setIndicator(commentsTabView).setContent(intent));

		
		//-----going/went
		intent = new Intent(context, TourGoing.class);
		intent.putExtra("com.zalralor.application.id", id);
		intent.putExtra("com.zalralor.application.going", going_count);
		intent.putExtra("com.zalralor.application.type", type);
		intent.putStringArrayListExtra("com.zalralor.application.keys", keys);
		intent.putStringArrayListExtra("com.zalralor.application.vals", vals);	
		
		// detailsReady only ever sets PAST or UPCOMING; the default matches the upcoming caption.
		switch (type) {
		case TourDataModel.TOUR_TYPE_PAST:
			caption = getString(R.string.went);
			break;
		case TourDataModel.TOUR_TYPE_UPCOMING:
			caption = getString(R.string.going);
			break;
		default:
			caption = getString(R.string.going);
		}
		
		TabView goingTabView = new TabView(this);
		goingTabView.init(caption, ThemeManager.TAB_INACTIVE);
		mTabHost.addTab(mTabHost.newTabSpec(caption).setIndicator(goingTabView).setContent(intent));
		
		
		//------photos
		intent = new Intent(context, TourPhotos.class);
		intent.putExtra("com.zalralor.application.id", id);
		
		TabView photosTabView = new TabView(this);
		caption = getString(R.string.photos);
		photosTabView.init(caption, ThemeManager.TAB_INACTIVE);
		mTabHost.addTab(mTabHost.newTabSpec(caption).setIndicator(photosTabView).setContent(intent));
		
		
		// The saved index is used once and then cleared, so later rebuilds, such as after a
		// comment post, return to the first tab.
		if (lastSelectedIdx != null) {
			mTabHost.setCurrentTab(lastSelectedIdx);
			lastSelectedIdx = null;
		} else {			
			mTabHost.setCurrentTab(0);
		}		
	}
	@Override
	public void onCommentPostedSuccessfully(String p_deviceId, String p_guid, String parentId, String commentType) {		
		// Rebuilds every tab with isReloadComments true so the comments tab reloads; the user
		// lands on the first tab afterwards.
		createTabs(true);		
	}
	
}
