/*
 * Shows one music track's detail screen. It loads the track by guid through Cache, then fills the
 * header, buy button, utility bars and tabs, and streams the track unless it is locked. Loading is
 * asynchronous: getTrack starts the fetch, and onDataReady or onDataError post the trackReady or
 * error runnable to the handler. trackReady copies row fields into member strings that
 * populateView, createTabs and createTabContent read later. A successful comment post rebuilds the
 * tabs and reloads the comments tab.
 */
package com.zalralor.NinjaTune;

import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TabHost;
import android.widget.TextView;

import com.zalralor.cache.Cache;
import com.zalralor.framework.AbstractTabActivity;
import com.zalralor.helpers.LockedFileManager;
import com.zalralor.helpers.ThemeManager;
import com.zalralor.helpers.Utils;
import com.zalralor.helpers.ViewBuilder;
import com.zalralor.models.DataRow;
import com.zalralor.models.MusicDataModel;
import com.zalralor.streaming.MediaStreamer3;
import com.zalralor.userActions.OnUserActionCommentPost;
import com.zalralor.views.MediaPlayerLayout;
import com.zalralor.views.TabView;
import com.zalralor.views.ThreadedImageViewReflection;
import com.zalralor.views.UtilityBar;

public class MusicPreview extends AbstractTabActivity implements TabHost.TabContentFactory, OnUserActionCommentPost {
	
	public static final String TAG = MusicPreview.class.getName();
	
	private DataRow item;
	private MusicDataModel dataModel;
	private String guid;
	/**
	 * Passed as the parent id to both utility bars' configure calls.
	 */
	private String parentId = "0";
	private String title;
	private String notes;
	private String lyrics;
	private String album;
	private String artist;
	private String sevenDigitalUrl;
	private String thumbUrl;
	private String fullsizeUrl;
	private String headerText;
	private String playCount;
	
	/**
	 * Launch extra; the value "unlock" lets checkForUnlock record an unlock once the track has
	 * loaded.
	 */
	private String initiator;
	private String likes;
	
	private RelativeLayout progress;
	private RelativeLayout topContainer;
	private ThreadedImageViewReflection thumbnailImg;
	private TextView headerTxt;
	private TextView titleTxt;
	private Button buyBtn;
	private MediaPlayerLayout mediaPlayer;
	private UtilityBar headerBar;
	private UtilityBar utilityBar;
	
	private LockedFileManager lockedMan;
	
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		
		setContentView(R.layout.music_preview);
		
		lockedMan = LockedFileManager.getConfig(context);
		
		//get the passed parameters
		if(extras != null) {
			guid = extras.getString("com.zalralor.application.guid");
			initiator = extras.getString("com.zalralor.application.initiator");
		}

		// The tab host must be set up before lastSelectedIdx is restored and before createTabs
		// uses mTabHost.
		super.initTabHost(); //required call
		
		//restore the previous tab that was selected before the rotation
		lastSelectedIdx = (Integer)getLastNonConfigurationInstance();
		
		//grab a reference to the view elements
		progress = (RelativeLayout) findViewById(R.id.progress_component_large);
		topContainer = (RelativeLayout) findViewById(R.id.top_container);
		thumbnailImg = (ThreadedImageViewReflection) findViewById(R.id.thumbnail);
		buyBtn = (Button) findViewById(R.id.buy_button);
		headerTxt = (TextView) findViewById(R.id.header_text);
		titleTxt = (TextView) findViewById(R.id.title_text);
		
		//set some theme stuff
		topContainer.setBackgroundColor(Color.BLACK);
		
		//resize our views to compensate for various screen sizes
		RelativeLayout.LayoutParams avatarParams = (RelativeLayout.LayoutParams)thumbnailImg.getLayoutParams();
		RelativeLayout.LayoutParams buyParams = (RelativeLayout.LayoutParams)buyBtn.getLayoutParams();
		
		// Widths and heights are raw pixel values. Landscape puts a 75x100 thumbnail with the buy
		// button beside the title. Portrait uses 125x175, with the buy button right of the
		// thumbnail and below the title.
		if(Utils.isLandscapeMode(context)) {
			avatarParams.width = 75;
			avatarParams.height = 100;
			buyParams.addRule(RelativeLayout.RIGHT_OF, R.id.title_text);
			buyParams.addRule(RelativeLayout.ALIGN_BOTTOM, R.id.title_text);
		} else {
			avatarParams.width = 125;
			avatarParams.height = 175;
			buyParams.addRule(RelativeLayout.RIGHT_OF, R.id.thumbnail);
			buyParams.addRule(RelativeLayout.BELOW, R.id.title_text);
		}
		
		
		//configure the header utility bar
		headerBar = (UtilityBar) findViewById(R.id.header_bar);
		headerBar.setIsHeaderBar(true);
		headerBar.setLikeButton(true);
		headerBar.setController("MusicViewController");
		headerBar.setHeaderTitle(getString(R.string.music));
		// configure comes after the setters so the bar is built with the like button, controller
		// and title already set.
		headerBar.configure(confMan.getCommentType("music"), guid, parentId);

		if(Utils.isLandscapeMode(context)) {
			headerBar.setVisibility(View.GONE);
		}
		
		
		//configure the util utility bar
		utilityBar = (UtilityBar) findViewById(R.id.utility_bar);
		utilityBar.setSharingButton(true);
		utilityBar.setCommentButton(true);
		utilityBar.setFavoriteButton(true);
		// The controller name is looked up from confMan's section map under "Music" instead of
		// given as a literal, as the header bar's is.
		utilityBar.setController(confMan.getAndroidToIPhoneSectionMap().get("Music"));
		utilityBar.setCommentPostingListener(this);
		utilityBar.configure(confMan.getCommentType("music"), guid, parentId);
		
		//commence
		getTrack();
	}
	
	
	
	private Runnable error = new Runnable() {
		@Override
		public void run() {
			progress.setVisibility(View.GONE);
		}
	};
	
	
	
	/**
	 * Runs on the handler after onDataReady has confirmed that item is non-null, so each item read
	 * below has a row to work on.
	 */
	private Runnable trackReady = new Runnable() {
		@Override
		public void run() {
			
			// Happens first, before the row fields are copied and before the lock state check that
			// decides whether to stream.
			checkForUnlock();
			
			//pull out the data elements and hold them in member vars
			title = item.getValue("title");
			notes = item.getValue("description");
			lyrics = item.getValue("lyrics");
			artist = item.getValue("artist");
			album = item.getValue("album");
			sevenDigitalUrl = item.getValue("7digital_url");
			thumbUrl = item.getValue("thumbnail");
			fullsizeUrl = item.getValue("fullsize");
			playCount = item.getValue("plays");
			likes = item.getValue("likes");
			
			// The buy button is shown and wired only when the row has a purchase URL.
			if (Utils.isEmpty(sevenDigitalUrl)) {
				buyBtn.setVisibility(View.GONE);
	         } else {
	        	 buyBtn.setVisibility(View.VISIBLE);
				 ViewBuilder.button(buyBtn, getString(R.string.BUY_MUSIC), new BuyButtonRunnable());
	        }
			
			populateView();
			
			headerBar.setSharingParams(album, title, "like", "Music");
			utilityBar.setSharingParams(album, title, "text/html", "Music");
			
			// false keeps the comments tab unflagged and lets createTabs restore the tab selected
			// before rotation.
			createTabs(false);
				
			//stream only if the track isn't locked
			if(lockedMan.getItemState("mlf237459283",
					item.getValue("hidden"),
					Long.parseLong(item.getValue("guid")),
					item.getValue("unlock_group_id")) != 1) {
				
				// Reached only when the lock state is anything other than 1.
				startStreaming();
			}
		}
	};
	
	
	
	/**
	 * Records an unlock only when launched with initiator "unlock", with a non-empty guid, and for
	 * a row whose hidden value is "1". The band id, guid, group and method go to
	 * LockedFileManager.
	 */
	private void checkForUnlock() {
		
		if(!Utils.isEmpty(initiator) && initiator.equals("unlock")
				&& !Utils.isEmpty(guid)
				&& "1".equals(item.getValue("hidden"))) {
			
			lockedMan.unlockItem("mlf237459283", confMan.getBandId(), guid, item.getValue("unlock_group_id"), item.getValue("unlock_method"));
		}
	}
	
	
	
	
	
	/**
	 * Shows the progress view, which stays visible until the error runnable runs or createTabs
	 * finishes.
	 */
	private void getTrack() {
		progress.setVisibility(View.VISIBLE);
		
		String url = confMan.getMusicDetailUrl(guid);
		Cache.getInstance().getFeed(url, context, false, "Music", this);
	}
	
	
	
	/**
	 * Fetch failures only hide the progress view; nothing else on the screen is filled in.
	 */
	@Override
	public void onDataError(Exception e) {
		handler.post(error);
	}
	
	
	@Override
	public void onDataReady(Object data) {
		dataModel = (MusicDataModel)data;
		// The guid selects the row within the model; a missing row is handled like a load error.
		item = dataModel.getData(guid);
		
		if(item != null) {
			handler.post(trackReady);
		} else {
			handler.post(error);
		}
	}
	
	
	
	
	/**
	 * Any touch event on the thumbnail opens the full-size image preview, passing the play count
	 * and empty id and title. Returning false leaves the event unconsumed.
	 */
	private class OnImageTouchListener implements View.OnTouchListener {
		@Override
		public boolean onTouch(View v, MotionEvent event) {
			Intent intent = new Intent(context, ImagePreview.class);
			intent.putExtra("com.zalralor.application.thumbnail", fullsizeUrl);
			intent.putExtra("com.zalralor.application.id", "");
			intent.putExtra("com.zalralor.application.title", "");
			intent.putExtra("com.zalralor.application.count", playCount);
			startActivity(intent);
			return false;
		}
	}
	
	
	
	/**
	 * Sets up the reflected thumbnail with a 2px gap and translucent-to-clear white colors. The
	 * header text becomes the artist, or stays empty when artist is null.
	 */
	private void populateView() {
		
		thumbnailImg.setGap(2);
		thumbnailImg.setColors(0x55FFFFFF, 0x00FFFFFF);
		thumbnailImg.setImageUrl(thumbUrl);
		thumbnailImg.setOnTouchListener(new OnImageTouchListener());
		topContainer.setVisibility(View.VISIBLE);
		
		headerText = "";
		
		if(artist != null) {
			headerText += (artist);
		}
		
		ViewBuilder.headerTitleText(titleTxt, title);
		ViewBuilder.headerSubTitleText(headerTxt, headerText);
	}
	
	
	
	/**
	 * mediaPlayer is null until startStreaming runs, so a locked or still-loading track skips
	 * reattaching.
	 */
	@Override
	protected void onResume() {
		super.onResume();
		
		if(mediaPlayer != null) mediaPlayer.reattach();
	}
	
	
	

	/**
	 * Binds the player view and starts this track when nothing is playing or paused, or when the
	 * current item's title differs. If that check throws, for example because there is no current
	 * item, the track is started anyway.
	 */
	private void startStreaming() {
		
		//initialize a reference to the streamer
		mediaPlayer = (MediaPlayerLayout)findViewById(R.id.media_player);
		mediaPlayer.reattach(true);
		
		//if there is a streamer instance present and it isn't playing or pausing the current item
		MediaStreamer3 streamer = MediaStreamer3.getInstance();
		if(streamer != null) {
			try {
				if((!streamer.isPlaying() && streamer.getPlayerState() != MediaStreamer3.STATE_PAUSED) || !mediaPlayer.getCurrentPlayingItem().getValue("title").equals(item.getValue("title"))) {
					mediaPlayer.startStreaming(item);
				}
			}catch(Exception e) {
				if(item != null) mediaPlayer.startStreaming(item);
			}
		}
	}
	
	
	
	
	/**
	 * Rebuilds every tab: comments always, notes and lyrics only when their text is non-empty,
	 * with this activity as their content factory. It returns to the first tab before clearing.
	 * The restored index is used once and then set to null, so later rebuilds select the first
	 * tab.
	 */
	private void createTabs(boolean isReloadComments) {
		
		mTabHost.setCurrentTab(0);
        mTabHost.clearAllTabs();
		
		//comments tab
		Intent intent = new Intent(this, Comments.class);
		// On reload, FLAG_ACTIVITY_CLEAR_TOP is set on the Comments intent so the comments tab
		// shows the newly posted comment.
		if(isReloadComments) intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		intent.putExtra("com.zalralor.application.commentType", "Music");
		intent.putExtra("com.zalralor.application.guid", guid);
		intent.putExtra("com.zalralor.application.initiator", "Music");
		intent.putExtra("com.zalralor.application.likes", likes);
		
		TabView comTab = new TabView(this);
		comTab.init(getString(R.string.comments), ThemeManager.TAB_ACTIVE);
		mTabHost.addTab(mTabHost.newTabSpec(getString(R.string.comments))
			   .setIndicator(comTab)
			   .setContent(intent));
		
		if(notes.length() > 0) {
			//notes tab
			TabView noteTab = new TabView(this);
			noteTab.init(getString(R.string.notes), ThemeManager.TAB_INACTIVE);
			mTabHost.addTab(mTabHost.newTabSpec(getString(R.string.notes))
				   .setIndicator(noteTab)
				   .setContent(this));
		}
		
		if(lyrics.length() > 0) {
			//lyrics tab
			TabView lyricsTab = new TabView(this);
			lyricsTab.init(getString(R.string.lyrics), ThemeManager.TAB_INACTIVE);
			mTabHost.addTab(mTabHost.newTabSpec(getString(R.string.lyrics))
				   .setIndicator(lyricsTab)
				   .setContent(this));
		}
		
		if(isReloadComments) {
			mTabHost.setCurrentTab(0);
		} else if(lastSelectedIdx != null) {
			mTabHost.setCurrentTab(lastSelectedIdx);
			lastSelectedIdx = null;
		} else {
			mTabHost.setCurrentTab(0);
		}
		
		progress.setVisibility(View.GONE);
		
	}
	

	
	
	/**
	 * Chooses the text by comparing the tag with the lyrics and notes string resources; any other
	 * tag gets an empty body.
	 */
	@Override
	public View createTabContent(String tag) {
		ScrollView sv = new ScrollView(this);
		sv.setLayoutParams(new ViewGroup.LayoutParams(
				ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT));
		sv.setBackgroundDrawable(ThemeManager.getTabBackground(true, false));
		final TextView tv = new TextView(this);
		String text = "";
		if(tag.equals(getString(R.string.lyrics))) {
			text = lyrics;
			
		} else if(tag.equals(getString(R.string.notes))) {
			text = notes;
			
		}
		ViewBuilder.bodyText(tv, text);
		tv.setPadding(20, 10, 20, 25);
		tv.setLineSpacing(4,  1);
		tv.setBackgroundDrawable(ThemeManager.getTabBackground(true, false));
		sv.addView(tv);
		
		return sv;
	}
	
	
	
	
	/**
	 * Opens the purchase URL copied in trackReady with ACTION_VIEW in a new task.
	 */
	private class BuyButtonRunnable implements Runnable {
		@Override
		public void run() {
			Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(sevenDigitalUrl));
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			startActivity(intent);
		}
	};
	
	
	
	
	/**
	 * The comments tab is recreated with the reload flag, and the first tab is selected.
	 */
	@Override
	public void onCommentPostedSuccessfully(String deviceId, String guid, String parentId, String commentType) {
		createTabs(true);
	}



}
