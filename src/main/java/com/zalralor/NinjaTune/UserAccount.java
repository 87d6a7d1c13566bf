/*
 * Shows a user's profile and account screen. onResume sets up the header bar and calls
 * getUserProfile, which either asks Cache for the profile feed with this activity as listener or
 * goes straight to the login panel. The onDataReady and onDataError callbacks store the result and
 * post a Runnable to handler, so every view change runs through dataReady, onError or
 * statusPosted. Rows in every table come from getTableRow, and the rowCount counter they share
 * alternates their backgrounds. Status edits go through a managed dialog and a background post,
 * and login or logout callbacks start the fetch again.
 */
package com.zalralor.NinjaTune;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.graphics.drawable.StateListDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TabHost;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.zalralor.cache.Cache;
import com.zalralor.framework.AbstractTabActivity;
import com.zalralor.helpers.HttpClient;
import com.zalralor.helpers.PreferenceManager;
import com.zalralor.helpers.StringHelper;
import com.zalralor.helpers.ThemeManager;
import com.zalralor.helpers.Utils;
import com.zalralor.helpers.ViewBuilder;
import com.zalralor.models.BadgesDataModel;
import com.zalralor.models.DataRow;
import com.zalralor.models.UserProfileDataModel;
import com.zalralor.userActions.OnUserActionLogin;
import com.zalralor.views.HeaderTextView;
import com.zalralor.views.TabView;
import com.zalralor.views.ThreadedImageView;
import com.zalralor.views.UtilityBar;

import java.util.ArrayList;
import java.util.HashMap;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

/**
 * Acts as the login listener so that signing in or out of an account reloads the profile through
 * getUserProfile.
 */
public class UserAccount extends AbstractTabActivity implements OnUserActionLogin {
	public static final String TAG = UserAccount.class.getName();
	
	/**
	 * Set only in onDataReady; item is the single row whose keyed values fill every section, and
	 * badgesModel feeds the recent-badges strip.
	 */
	protected UserProfileDataModel dataModel;
	protected BadgesDataModel badgesModel;
	protected DataRow item;
	
	private LinearLayout loginWrapper;
	private HeaderTextView login;
	private ScrollView scrollWrapper;
	
	private LinearLayout headerWrapper;
	private LinearLayout scoreWrapper;
	private LinearLayout badgesGalleryWrapper;
	private LinearLayout badgesIconsWrapper;
	private RelativeLayout headerDivider;
	private TextView recentActivity;
	private ImageView recentActivityIcon;
	private ThreadedImageView thumb;
	private TextView nickname;
	protected TextView youLabel;
	private TextView loginInfo;
	private TextView activeText;
	private LinearLayout statusWrapper;
	private LinearLayout statusInner;
	private ImageView statusIcon;
	private TextView status;
	
	private HeaderTextView badgesLabel;
	private TextView badgesTitle;
	
	private HeaderTextView statsLabel;
	private TextView moreLabel;

	protected HeaderTextView socialLabel;
	
	private TableLayout loginTable;
	protected TableLayout inviteTable;
	protected TableLayout msgTable;
	protected HeaderTextView friendsLabel;
	protected TableLayout friendsTable;
	protected TableLayout socialTable;
	private TableLayout statsTable;
	private TableLayout badgesTable;
	
	protected UtilityBar headerBar;
	
	protected String url;
	protected String type;
	protected String userGuid;
	/**
	 * Passed to the Badges activity from both badge entry points; no code in this class assigns it
	 * another value.
	 */
	protected String userId = "0";

	protected TabHost tabHost;

	protected LayoutInflater mInflater;

	/**
	 * Picked in initDrawables, translucent when a custom background image is present and opaque
	 * otherwise.
	 */
	protected StateListDrawable tableRowBackgroundOdd;
	protected StateListDrawable tableRowBackgroundEven;
	protected StateListDrawable rightArrowDrawable;
	protected StateListDrawable rightArrowWhiteDrawable;

	protected Drawable sectionHeaderBackground;
	protected GradientDrawable twotoneBoxOverlay;
	protected LayerDrawable twotoneBoxBackground;
	
	/**
	 * Shown on a row while it is pressed, and swapped back out when the touch ends.
	 */
	protected ColorDrawable hightlightDrawable;
	
	protected RelativeLayout progress;

	/**
	 * Parity counter for row backgrounds, advanced once by populateContent and once by each
	 * getTableRow call; only onCreate resets it, so the parity carries over across refreshes.
	 */
	protected int rowCount = 0;
	protected int defaultColor;

	protected PreferenceManager prefMan;

	/**
	 * Dialog id handled by onCreateDialog and opened by tapping the status box.
	 */
	public static final int DIALOG_UPDATE_STATUS = 0;

	private EditText statusEdit;
	protected boolean hasCustomBgImage;
	
	/**
	 * Written by the dialog's Post button on the main thread, then read by the postStatus worker
	 * thread and by statusPosted.
	 */
	private String statusText;

	/**
	 * False until dataReady first runs; getUserProfile uses it to choose the full-screen progress
	 * overlay or the header-bar spinner.
	 */
	private boolean initialized;

	@Override
	public void onCreate(Bundle icicle) {
		super.onCreate(icicle);
		// Window features must be requested before content is set, so this call has to come before
		// setContentView.
		requestWindowFeature(Window.FEATURE_NO_TITLE);  
		setContentView(R.layout.user_account);		

		rowCount = 0;
		
		// The viewed account defaults to this device, and populateRecentBadges compares userGuid
		// with deviceId to decide whether single badges react to taps.
		userGuid = deviceId;
		url = confMan.getUserAccountUrl();
		type = "UserAccount";
		
		prefMan = new PreferenceManager(context);
		
		mInflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		
		ViewBuilder.windowBackground(findViewById(R.id.window));
		
		super.initBackground();
		
		// Must run before any population method, because getTableRow, getTwoToneView and the touch
		// listener all read the drawables it fills in.
		initDrawables();

		login = (HeaderTextView) findViewById(R.id.login_label);
		login.setText(getString(R.string.sign_into_account));
		
		loginWrapper = (LinearLayout) findViewById(R.id.login_wrapper);
		scrollWrapper = (ScrollView) findViewById(R.id.content_scroller);
				
		headerWrapper = (LinearLayout) findViewById(R.id.header_wrapper);
		headerDivider = (RelativeLayout) findViewById(R.id.header_divider);

		scoreWrapper = (LinearLayout) findViewById(R.id.score_wrapper);
		badgesGalleryWrapper = (LinearLayout) findViewById(R.id.badges_wrapper);
		badgesIconsWrapper = (LinearLayout) findViewById(R.id.badges_icons_wrapper);

		recentActivity = (TextView) findViewById(R.id.recent_activity);
		recentActivity.setTextColor(ThemeManager.getListTextColorInfo());		
		recentActivity.setTypeface(ViewBuilder.DROID_SERIF_ITALIC);

		recentActivityIcon = (ImageView) findViewById(R.id.recent_activity_icon);

		thumb = (ThreadedImageView) findViewById(R.id.thumb);
		// Profile image box of 100 by 100 with a corner radius of 12.
		thumb.init(null, null, 100, 100);
		thumb.setRoundedCorner(12);

		nickname = (TextView) findViewById(R.id.nickname);
		nickname.setTextColor(ThemeManager.getListTextColorTitle());

		youLabel = (TextView) findViewById(R.id.you_label);
		youLabel.setTextColor(ThemeManager.getListTextColorTitle());

		activeText = (TextView) findViewById(R.id.active_text);
		activeText.setTextColor(ThemeManager.getListTextColorInfo());
		activeText.setTypeface(ViewBuilder.DROID_SERIF_ITALIC);

		statusWrapper = (LinearLayout) findViewById(R.id.status_wrapper);	
		statusInner = (LinearLayout) findViewById(R.id.status_inner);
		status = (TextView) findViewById(R.id.status);
		status.setTextColor(ThemeManager.getListTextColorTitle());
		statusIcon = (ImageView) findViewById(R.id.status_icon);

		msgTable = (TableLayout) findViewById(R.id.msg_table);
				
		badgesLabel = (HeaderTextView) findViewById(R.id.badges_label);
		badgesTitle = (TextView) findViewById(R.id.badges_title);
		badgesTable = (TableLayout) findViewById(R.id.badges_table);
		
		friendsLabel = (HeaderTextView) findViewById(R.id.friends_label);
		inviteTable = (TableLayout) findViewById(R.id.invite_table);
		friendsTable = (TableLayout) findViewById(R.id.friends_table);
		
		socialLabel = (HeaderTextView) findViewById(R.id.social_label);
		socialTable = (TableLayout) findViewById(R.id.social_table);
		
		statsLabel = (HeaderTextView) findViewById(R.id.stats_label);
		statsTable = (TableLayout) findViewById(R.id.stats_table);
		moreLabel = (TextView) findViewById(R.id.more_label);
		
		progress = (RelativeLayout) findViewById(R.id.progress_component_large);

		// Configure Tab Host
		tabHost = getTabHost();
		// Registers one tab whose indicator is GONE, so no tab strip entry shows, and whose
		// content comes from this activity.
		TabView dummy = new TabView(context);
		dummy.setVisibility(View.GONE);
		dummy.init("dummy", ThemeManager.TAB_ACTIVE);
		tabHost.addTab(tabHost.newTabSpec("dummy").setIndicator(dummy).setContent(this));

	}

	/**
	 * Retrieves data if the user is logged in (twitter or facebook) or the type is "UserProfile";
	 * otherwise shows the login view.
	 */
	protected void getUserProfile() {
		// Loads only when a Twitter or Facebook login flag is set or type is "UserProfile";
		// otherwise dataReady runs at once and, finding no login flag, shows the login panel.
		if ( prefMan.getBooleanPreference("isLoggedInTwitter") || prefMan.getBooleanPreference("isLoggedInFacebook") || type == "UserProfile") {
			// The first load covers the screen with the progress component, and later reloads only
			// show the header-bar spinner; headerBar is assigned in onResume, which runs before
			// any such reload.
			if (!initialized) {
				progress.setVisibility(View.VISIBLE);
			} else {
				headerBar.setProgressVisibility(View.VISIBLE);
			}
			Cache.getInstance().getFeed(url, context, true, type, this);
		} else {
			// dataReady checks the login flags again, so after a logout an item kept from an
			// earlier fetch does not bring the account view back.
			handler.post(dataReady);
		}
	}

	@Override
	protected void onResume() {
		super.onResume();	
		
		// Title order: a non-empty title extra wins, then a non-negative activityIndex looked up
		// through Utils.getTitle, else the profile string; for example, an empty title with index
		// 2 gives Utils.getTitle("MRUserViewController", context, 2).
		String sectionTitle = getString(R.string.profile);
		if (extras != null) {
			int activityIndex = extras.getInt("com.zalralor.application.activityIndex", -1);
			if (!Utils.isEmpty(extras.getString("com.zalralor.application.title"))) {
				sectionTitle = extras.getString("com.zalralor.application.title");
			} else if (activityIndex > -1) { 
				sectionTitle = Utils.getTitle("MRUserViewController", context, activityIndex);
			}
		}
		// Looked up on every resume before getUserProfile, because both the progress handling and
		// the Runnables call headerBar.
		headerBar = (UtilityBar)findViewById(R.id.header_bar);
		headerBar.setIsHeaderBar(true);		
		headerBar.setHeaderTitle(sectionTitle);
		headerBar.configure(null, null, null);
		
		getUserProfile();
	}

	@Override
	public void onDataError(Exception e) {
		// Only hides the spinners, so whatever content was on screen before stays as it is.
		handler.post(onError);
	}

	@Override
	public void onDataReady(Object data) {		
		// The feed result must be a UserProfileDataModel, or the cast throws; both fields are set
		// before dataReady is posted so the Runnable sees them.
		dataModel = (UserProfileDataModel) data;
		item = dataModel.getItem();
		badgesModel = dataModel.getBadgesDataModel();
		handler.post(dataReady);
	}

	private Runnable dataReady = new Runnable() {
		@Override
		public void run() {
			// Needs both a loaded item and an active Twitter or Facebook login; a "UserProfile"
			// fetch without either login flag still ends on the login panel.
			if (item != null && 
				(prefMan.getBooleanPreference("isLoggedInTwitter") || prefMan.getBooleanPreference("isLoggedInFacebook"))) {
				populateContent();
				populateAccountContent();
			} else {
				// hides account wrapper and shows login wrapper 
				scrollWrapper.setVisibility(View.GONE);
				loginWrapper.setVisibility(View.VISIBLE);
				loginWrapper.setBackgroundDrawable(ThemeManager.getListColorStates(1,ThemeManager.LIST_BG_ALPHA,false));

				// The login panel lists only Facebook and Twitter, because isSocial is false.
				loginTable = (TableLayout) UserAccount.this.findViewById(R.id.login_table);
				populateSocialTable(loginTable, false);
				socialLabel.setText(getString(R.string.sign_into_account));
				
				loginInfo = (TextView) UserAccount.this.findViewById(R.id.account_login_info);
				loginInfo.setTextColor(ThemeManager.getListTextColorInfo());
				loginInfo.setTypeface(ViewBuilder.DROID_SERIF_ITALIC);
			}

			// Hides both indicators whichever one was shown, and sets initialized so the next load
			// uses the header-bar spinner.
			progress.setVisibility(View.GONE);
			headerBar.setProgressVisibility(View.GONE);
			initialized = true;
		}
	};

	private Runnable onError = new Runnable() {
		@Override
		public void run() {
			progress.setVisibility(View.GONE);
			headerBar.setProgressVisibility(View.GONE);
		}
	};

	private Runnable statusPosted = new Runnable() {
		@Override
		public void run() {
			// An empty status falls back to the enter-status prompt text.
			if (Utils.isEmpty(statusText)) {
				status.setText(R.string.enter_status);
			} else {
				status.setText(statusText);
			}
			headerBar.setProgressVisibility(View.GONE);
		}
	};

	/**
	 * The spinner is shown on the calling thread, and the HTTP post runs on a thread named
	 * TAG->postStatus().
	 */
	private void postStatus() {
		headerBar.setProgressVisibility(View.VISIBLE);
		Thread t = new Thread(StringHelper.buildString(TAG, "->", "postStatus()")) {
			@Override
			public void run() {
				String statusUrl = confMan.getStatusPostUrl();
				ArrayList<NameValuePair> params = new ArrayList<NameValuePair>();
				params.add(new BasicNameValuePair("status", statusText));
				HttpClient httpClient = HttpClient.getInstance(context);
				httpClient.postRequest(statusUrl, params);
				// Runs once postRequest returns and shows the statusText that was sent, not a
				// value read back from the server.
				handler.post(statusPosted);
			}
		};
		t.start();
	}

	@Override
	public void onUserLoginSuccessfully(String p_deviceId) {
		// Login and logout both rerun the fetch, and the flag checks in getUserProfile and
		// dataReady decide which panel appears.
		getUserProfile();
	}

	@Override
	public void onUserLogoutSuccessfully(String p_deviceId) {
		getUserProfile();
	}
	
	@Override
	protected String getBackgroundImageUrl() {
		return confMan.getTopuserBackgroundUrl();
	}

	private void initDrawables() {
		sectionHeaderBackground = ThemeManager.getSectionHeaderBackground();		
		
		// A custom background image switches the rows to the translucent variants, built with the
		// alpha LIST_BG_ALPHA, so the image shows through.
		hasCustomBgImage = hasCustomBgImage();
		// hasCustomBgImage is stored in the field as well, so later code can read the result
		// without asking again.
		if(hasCustomBgImage){
			tableRowBackgroundEven = ThemeManager.getListColorStates(0, ThemeManager.LIST_BG_ALPHA, false);
			tableRowBackgroundOdd = ThemeManager.getListColorStates(1, ThemeManager.LIST_BG_ALPHA, false);
		}else {
			tableRowBackgroundEven = ThemeManager.getListColorStates(0, false);
			tableRowBackgroundOdd = ThemeManager.getListColorStates(1, false);
		}
		hightlightDrawable = ThemeManager.getHighlightDrawable();
		rightArrowDrawable = ThemeManager.getArrowRight();
		rightArrowWhiteDrawable = ThemeManager.getArrowRight();

		twotoneBoxOverlay = ThemeManager.getTwoToneBoxBackgroundColor(true);
		twotoneBoxBackground = ThemeManager.getCalendarBoxBackground();
		// The default info text colour, kept as an int for the rounded "you" badge in
		// populateAccountContent.
		defaultColor = ThemeManager.getListTextColorInfo().getDefaultColor();
	}

	/**
	 * Inserts a spacer row two pixels high drawn with listDivider; it never touches rowCount, so
	 * divider rows don't change the alternation.
	 */
	protected void addTableDivider(TableLayout table) {
		TableRow dividerRow = new TableRow(context);
		dividerRow.setBackgroundDrawable(listDivider);
		TextView spacer = new TextView(context);
		spacer.setHeight(2);
		dividerRow.addView(spacer);
		table.addView(dividerRow);
	}

	protected void populateContent() {
		loginWrapper.setVisibility(View.GONE);
		scrollWrapper.setVisibility(View.VISIBLE);

		headerWrapper.setBackgroundDrawable(ThemeManager.getListColorStates(1,ThemeManager.LIST_BG_ALPHA,false));
		activeText.setText(String.format(getString(R.string.active_since), item.getValue("created")));
		// The active-since line takes one parity slot: with rowCount at 0 it gets
		// tableRowBackgroundOdd and the counter becomes 1, so the first table row after it gets
		// tableRowBackgroundEven.
		if (rowCount++%2 == 0) {			
			activeText.setBackgroundDrawable( tableRowBackgroundOdd );
		} else {				
			activeText.setBackgroundDrawable( tableRowBackgroundEven );
		}
		thumb.setChildImage(R.drawable.icon_overlay);
		thumb.setImageUrl(item.getValue("profile_image"));

		nickname.setText(item.getValue("nickname"));
		nickname.setSelected(true);

		if (!Utils.isEmpty(item.getValue("activity"))) {
			recentActivity.setText(item.getValue("activity"));
		} else {
			recentActivity.setText(R.string.no_activity);
		}
		recentActivityIcon.setBackgroundDrawable(ThemeManager.getColoredBitmap(R.drawable.activity_icon, true));

		// Cleared before adding, so a reload does not stack a second pair of points and rank
		// boxes.
		scoreWrapper.removeAllViews();
		scoreWrapper.addView(getTwoToneView(getString(R.string.points).toLowerCase(), item.getValue("total_points")));
		scoreWrapper.addView(getTwoToneView(getString(R.string.rank).toLowerCase(), item.getValue("rank")));
		
		headerDivider.setBackgroundDrawable(listDivider);
		
		statusWrapper.setBackgroundDrawable(ThemeManager.getListColorStates(0,ThemeManager.LIST_BG_ALPHA,false));
		statusInner.setBackgroundDrawable(ThemeManager.getMediaBoxBackground());
		statusIcon.setImageDrawable(ThemeManager.getColoredBitmap(R.drawable.update_status_icon, false));
		statusIcon.setVisibility(View.VISIBLE);
		
		// An empty status shows the prompt on the own-account screen; for any other type the
		// status box and the divider above it are hidden.
		if (Utils.isEmpty(item.getValue("status"))) {
			if ("UserAccount".equals(type)) {
				status.setText(R.string.enter_status);	
			} else {
				headerDivider.setVisibility(View.GONE);
				statusWrapper.setVisibility(View.GONE);
			}
		} else {
			status.setText(item.getValue("status"));
		}
	
		String totBadges = item.getValue("total_badges");
		// Badges are hidden when the configuration has none, or when total_badges is empty or "0".
		if (!confMan.hasBadges() || Utils.isEmpty(totBadges) || "0".equals(totBadges)) {
			badgesLabel.setVisibility(View.GONE);
			badgesTable.setVisibility(View.GONE);
			badgesGalleryWrapper.setVisibility(View.GONE);
		} else {
			badgesLabel.setText(getString(R.string.badges));
			
			populateRecentBadges();	
			
			badgesTable.removeAllViews();
			
			// Builds text such as "3 of 12" from badges_count 3 and total_badges 12, with "of"
			// taken from resources.
			StringBuffer value = new StringBuffer();
			value.append(item.getValue("badges_count"));
			value.append(" ").append(getString(R.string.of)).append(" ");
			value.append(totBadges);
			
			TableRow badgesRow = getTableRow(R.drawable.achievement_icon2x, R.string.total_badges,
					value.toString(), true, true);
			badgesRow.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Intent intent = new Intent(context, Badges.class);
					intent.putExtra("com.zalralor.application.userId", userId);
					startActivity(intent);
				}
			});
			// Here the divider goes above the badge row.
			addTableDivider(badgesTable);
			badgesTable.addView(badgesRow);
			badgesLabel.setVisibility(View.VISIBLE);
			badgesTable.setVisibility(View.VISIBLE);			
		}

		// The account view lists all three services, Foursquare included.
		populateSocialTable(socialTable, true);
		socialLabel.setText(getString(R.string.accounts));
		
		statsTable.removeAllViews();
		statsLabel.setText(getString(R.string.my_stats));
			
		// Five stat rows with tinted icons and no arrows, split by dividers, with no divider after
		// the last one.
		statsTable.addView(getTableRow(R.drawable.points_icon_med, R.string.points, 
				item.getValue("total_points"), false, true));
		addTableDivider(statsTable);
		
		statsTable.addView(getTableRow(R.drawable.comment_icon_med, R.string.comments, 
				item.getValue("total_comments"), false, true));
		addTableDivider(statsTable);
		
		statsTable.addView(getTableRow(R.drawable.like_icon_med, R.string.likes, 
				item.getValue("total_likes"), false, true));
		addTableDivider(statsTable);
		
		statsTable.addView(getTableRow(R.drawable.comment_icon_med, R.string.fan_wall_posts, 
				item.getValue("total_fanwall"), false, true));
		addTableDivider(statsTable);
		
		statsTable.addView(getTableRow(R.drawable.share_icon_med, R.string.shares, 
				item.getValue("total_shared"), false, true));

		moreLabel.setText(getString(R.string.more));
	}

	private void populateAccountContent() {	
		youLabel.setText(R.string.you);
		youLabel.setSelected(true);
		// Rounded background built from defaultColor, the info text colour captured in
		// initDrawables.
		youLabel.setBackgroundDrawable(ThemeManager.getDrawableWithRoundCorners(defaultColor, defaultColor, 7, defaultColor, 1, ThemeManager.NO_ALPHA));

		// showDialog builds the dialog through onCreateDialog the first time and reuses the
		// managed instance after that.
		statusInner.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showDialog(DIALOG_UPDATE_STATUS);
			}
		});

		// Rebuilt each time: a Foursquare check-in row if that login flag is set, a Facebook
		// check-in row if its flag is set, then the messages row; each has a divider above it.
		msgTable.removeAllViews();
		if ( prefMan.getBooleanPreference( "isLoggedInFoursquare" ) ) {
			TableRow checkinRow = getTableRow(R.drawable.foursquareicon, R.string.checkin_with_foursquare, "", true, false);
			checkinRow.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Intent intent = new Intent(context, VenueList.class);
					intent.putExtra("com.zalralor.application.type", "foursquare");
					startActivity(intent);
				}
			});
			addTableDivider(msgTable);
			msgTable.addView(checkinRow);
		}
		
		if ( prefMan.getBooleanPreference( "isLoggedInFacebook" ) ) {
			TableRow checkinRow = getTableRow(R.drawable.facebookicon, R.string.checkin_with_facebook, "", true, false);
			checkinRow.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Intent intent = new Intent(context, VenueList.class);
					intent.putExtra("com.zalralor.application.type", "facebook");
					startActivity(intent);
				}
			});
			addTableDivider(msgTable);
			msgTable.addView(checkinRow);
		}

		TableRow msgRow = getTableRow(R.drawable.comment_icon_med, R.string.messages, item.getValue("total_messages"), true, true);
		msgRow.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(context, MessageList.class);
				intent.putExtra("com.zalralor.application.deviceId", deviceId);
				intent.putExtra("com.zalralor.application.title", getString(R.string.messages));
				startActivity(intent);
			}
		});		
		addTableDivider(msgTable);
		msgTable.addView(msgRow);

		friendsLabel.setText(getString(R.string.friends));
		
		inviteTable.removeAllViews();
		// A null value hides the right-hand text, so the invite row shows only icon, label and
		// arrow.
		TableRow friendsRow = getTableRow(R.drawable.invite_icon_med, R.string.invite_friends, null, true, true);
		friendsRow.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(context, FriendsInvite.class);		
				intent.putExtra("com.zalralor.application.title", getTitle());				
				intent.putExtra("com.zalralor.application.deviceId", deviceId);
				startActivity(intent);
			}
		});
		inviteTable.addView(friendsRow);
		addTableDivider(inviteTable);

		friendsTable.removeAllViews();
		// The following, followers and blocked rows pass no icon; each opens FriendsList with a
		// list URL built by confMan for this deviceId, and only followers and blocked also pass
		// edit "false".
		friendsRow = getTableRow(null, R.string.friends_following, item.getValue("following"), true, false);
		friendsRow.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(context, FriendsList.class);
				String friendsFollowingUrl = confMan.getFriendsFollowingListUrl(deviceId);
				intent.putExtra("com.zalralor.application.deviceId", deviceId);
				intent.putExtra("com.zalralor.application.url", friendsFollowingUrl);
				intent.putExtra("com.zalralor.application.title", getString(R.string.friends_following));
				startActivity(intent);
			}
		});
		friendsTable.addView(friendsRow);
		addTableDivider(friendsTable);
		
		friendsRow = getTableRow(null, R.string.friends_followers, item.getValue("followers"), true, false);
		friendsRow.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(context, FriendsList.class);
				String friendsFollowersUrl = confMan.getFriendsFollowersListUrl(deviceId);
				intent.putExtra("com.zalralor.application.deviceId", deviceId);
				intent.putExtra("com.zalralor.application.url", friendsFollowersUrl);
				intent.putExtra("com.zalralor.application.edit", "false");
				intent.putExtra("com.zalralor.application.title", getString(R.string.friends_followers));
				startActivity(intent);
			}
		});
		friendsTable.addView(friendsRow);
		addTableDivider(friendsTable);
		
		friendsRow = getTableRow(null, R.string.friends_blocked, item.getValue("blocked"), true, false);
		friendsRow.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(context, FriendsList.class);
				String friendsBlockedUrl = confMan.getFriendsBlockedListUrl(deviceId);
				intent.putExtra("com.zalralor.application.deviceId", deviceId);
				intent.putExtra("com.zalralor.application.url", friendsBlockedUrl);
				intent.putExtra("com.zalralor.application.edit", "false");
				intent.putExtra("com.zalralor.application.title", getString(R.string.friends_blocked));
				startActivity(intent);
			}
		});
		friendsTable.addView(friendsRow);
	}

	protected void populateRecentBadges() {
		// Runs only with a model holding at least one badge; otherwise the gallery and its title
		// are hidden.
		if (badgesModel != null &&  badgesModel.getCount() > 0) {
			badgesIconsWrapper.removeAllViews();
			
			ArrayList<HashMap<String, Object>> badges = badgesModel.getAllBadges();
			if (!Utils.isEmpty(badges)) {
				for (HashMap<String, Object> badge : badges) {
					// Only badges whose thumbnail_img is a map are drawn; the image comes from its
					// "urls" map under "@1x", and a value that is not a String leaves the URL
					// empty.
					if (badge.get("thumbnail_img") instanceof HashMap) {
						@SuppressWarnings("unchecked")
						HashMap<String, Object> badgeUrls = (HashMap<String, Object>) ((HashMap<String,Object>)badge.get("thumbnail_img")).get("urls");
						String badgeUrl = "";
						Object urlValue = badgeUrls.get("@1x");
						if (urlValue instanceof String) {
							badgeUrl = (String)urlValue;
						}
						
						// Each badge gets an outer box with 20 of right padding around a
						// media-style inner box with 10 of padding on all sides, holding a 50 by
						// 50 image that is added only when a URL exists.
						LinearLayout outterContainer = new LinearLayout(context);
						outterContainer.setPadding(0, 0, 20, 0);		    	
						
				    	LinearLayout innerContainer = new LinearLayout(context);
				    	innerContainer.setBackgroundDrawable(ThemeManager.getMediaBoxBackground());
				    	
				    	if (!Utils.isEmpty(badgeUrl)) {
				    		ThreadedImageView icon = new ThreadedImageView(context);
				    		icon.setScaleType(ImageView.ScaleType.CENTER_CROP);
				    		icon.init(null, null, 50, 50);		    		
				    		icon.setImageUrl(badgeUrl);
				    		innerContainer.addView(icon);
				    	}
				    	
				    	innerContainer.setPadding(10, 10, 10, 10);
				    	
				    	// A badge becomes tappable when type is "UserAccount" or when the viewed
				    	// guid equals this device; a tap previews that badge_id.
				    	if (type == "UserAccount" || (!Utils.isEmpty(userGuid) && userGuid.equals(deviceId))) {
				    		innerContainer.setOnClickListener(new OnRecentBadgesClickListener((String)badge.get("badge_id")));
				    	}
				    	
				    	outterContainer.addView(innerContainer);
				    	
				    	badgesIconsWrapper.addView(outterContainer);
					}
					
					// This runs on every loop pass, including for badges whose thumbnail is not a
					// map, so any badge in the list makes the gallery and its "most recent" title
					// show.
					badgesGalleryWrapper.setBackgroundDrawable(ThemeManager.getListColorStates(1,ThemeManager.LIST_BG_ALPHA,false));
					badgesGalleryWrapper.setVisibility(View.VISIBLE);

					badgesTitle.setText(getString(R.string.most_recent));
					badgesTitle.setTextColor(ThemeManager.getListTextColorTitle());
				}
				
				// The background colour is set to transparent after the highlight call.
				ViewBuilder.viewListColorHighlight(badgesIconsWrapper, 0, false);		
				badgesIconsWrapper.setBackgroundColor(Color.TRANSPARENT);
				
				// Tapping the strip itself opens the full Badges list for userId.
				badgesIconsWrapper.setOnClickListener(new View.OnClickListener() {							
					@Override
					public void onClick(View v) {
						Intent intent = new Intent(context, Badges.class);
						intent.putExtra("com.zalralor.application.userId", userId);
						startActivity(intent);							
					}
				});
			} else {
				badgesGalleryWrapper.setVisibility(View.GONE);
				badgesTitle.setVisibility(View.GONE);
			}

			
		} else {
			badgesGalleryWrapper.setVisibility(View.GONE);
			badgesTitle.setVisibility(View.GONE);
		}
	}	

	/**
	 * Inflates one label and value box, for example "points" over total_points; every box shares
	 * the same twotoneBoxBackground and twotoneBoxOverlay drawables from initDrawables.
	 */
	protected RelativeLayout getTwoToneView(String key, String value) {
		RelativeLayout twotoneLayout = (RelativeLayout) mInflater.inflate(R.layout.twotone_box_control, null);
		
		twotoneLayout.setPadding(7, 0, 7, 0);
		RelativeLayout innerLayout = (RelativeLayout) twotoneLayout.findViewById(R.id.twotone_control);
		innerLayout.setBackgroundDrawable(twotoneBoxBackground);
		innerLayout.setPadding(0, 0, 0, 0);

		TextView label = (TextView) twotoneLayout.findViewById(R.id.label);
		label.setTextColor(ThemeManager.getListTextColorInfo());
		label.setText(key);

		TextView copy = (TextView) twotoneLayout.findViewById(R.id.value);
		copy.setTextColor(ThemeManager.getListTextColorTitle());
		copy.setText(value);

		ImageView bgColor = (ImageView) twotoneLayout.findViewById(R.id.background_color);
		bgColor.setBackgroundDrawable(twotoneBoxOverlay);

		return twotoneLayout;
	}

	/**
	 * Builds one row from the table_row template; the background is picked from rowCount before it
	 * advances, so counts 0, 2 and 4 get tableRowBackgroundOdd and 1, 3 and 5 get
	 * tableRowBackgroundEven.
	 */
	protected TableRow getTableRow(Integer iconId, Integer labelId, String value, boolean hasArrow, boolean tintIcon) {		
		TableRow row = (TableRow) mInflater.inflate(R.layout.table_row, null);
		
		if (rowCount%2 == 0) {			
			row.setBackgroundDrawable( tableRowBackgroundOdd );
		} else {				
			row.setBackgroundDrawable( tableRowBackgroundEven );
		}

		ImageView rowIcon = (ImageView) row.findViewById(R.id.icon);
		if (iconId != null) {			
			// A tinted icon goes through ThemeManager.getColoredBitmap, and an untinted one is set
			// straight from the resource.
			if (tintIcon) {
				rowIcon.setImageDrawable(ThemeManager.getColoredBitmap(iconId, false));
			} else {			
				rowIcon.setImageResource(iconId);
			}
			rowIcon.setVisibility(View.VISIBLE);
		}

		TextView label = (TextView) row.findViewById(R.id.label);
		if(labelId != null) {
			label.setText(labelId);
			label.setTextColor(ThemeManager.getListTextColorTitle());
		}

		TextView rightCopy = (TextView) row.findViewById(R.id.right_copy);
		// A null value hides the right text; otherwise its right padding is 14 beside an arrow and
		// 7 without one.
		if(value != null) {
			rightCopy.setText(value);
			rightCopy.setTextColor(ThemeManager.getListTextColorInfo());
			rightCopy.setTypeface(ViewBuilder.DROID_SERIF_ITALIC);
			if (hasArrow) {
				rightCopy.setPadding(0, 0, 14, 0);
			} else {
				rightCopy.setPadding(0, 0, 7, 0);
			}
		} else {
			rightCopy.setVisibility(View.GONE);
		}

		ImageView rightArrow = (ImageView) row.findViewById(R.id.right_arrow);
		if (hasArrow) {
			rightArrow.setVisibility(View.VISIBLE);
			rightArrow.setBackgroundDrawable( rightArrowDrawable );
			// Down and move events show the highlight and the white arrow, and the background is
			// saved only on down; any other action, such as up or cancel, restores the saved
			// background and the normal arrow.
			row.setOnTouchListener(new View.OnTouchListener() {
				// the row's own background, kept at touch down
				private Drawable background;

				@Override
				public boolean onTouch(View v, MotionEvent event) {
					ImageView arrow = (ImageView) v.findViewById(R.id.right_arrow);
					if (event.getAction() == MotionEvent.ACTION_DOWN || event.getAction() == MotionEvent.ACTION_MOVE) {
						if (event.getAction() == MotionEvent.ACTION_DOWN) {
							background = v.getBackground();
						}
						v.setBackgroundDrawable(hightlightDrawable);						
						arrow.setBackgroundDrawable(rightArrowWhiteDrawable);	
					} else {
						// The restored background is the one the row had when the touch began.
						v.setBackgroundDrawable( background );
						arrow.setBackgroundDrawable( rightArrowDrawable );						
					}
					// Returning false leaves the event unconsumed, so the row's click listener
					// still fires.
					return false;
				}
			});
		}
		
		// Advanced once per row after the background is chosen, so the next row gets the other
		// drawable.
		rowCount++;

		return row;
	}

	/**
	 * Lists Facebook and Twitter always and Foursquare only when isSocial is true; each row shows
	 * the disabled icon when that service's login flag is false, and opens SocialAccounts as a new
	 * task with the matching accountType.
	 */
	protected void populateSocialTable(TableLayout table, boolean isSocial) {
		table.removeAllViews();
		
		TableRow socialRow;
		
		if (!prefMan.getBooleanPreference("isLoggedInFacebook")) {
			socialRow = getTableRow(R.drawable.facebookicon_disabled, R.string.facebook, null, true, false);
		} else {
			socialRow = getTableRow(R.drawable.facebookicon, R.string.facebook, null, true, false);
		}
		socialRow.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(context, SocialAccounts.class);
				intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				intent.putExtra("com.zalralor.application.accountType", "facebook");
				startActivity(intent);
			}
		});
		table.addView(socialRow);		
		addTableDivider(table);
		
		if (!prefMan.getBooleanPreference("isLoggedInTwitter")) {
			socialRow = getTableRow(R.drawable.twittericon_disabled, R.string.twitter, null, true, false);
		} else {
			socialRow = getTableRow(R.drawable.twittericon, R.string.twitter, null, true, false);
		}
		socialRow.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(context, SocialAccounts.class);
				intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				intent.putExtra("com.zalralor.application.accountType", "twitter");
				startActivity(intent);
			}
		});
		table.addView(socialRow);		
		addTableDivider(table);
		
		if (isSocial) {
			if (!prefMan.getBooleanPreference("isLoggedInFoursquare")) {
				socialRow = getTableRow(R.drawable.foursquareicon_disabled, R.string.foursquare, null, true, false);
			} else {
				socialRow = getTableRow(R.drawable.foursquareicon, R.string.foursquare, null, true, false);
			}
			socialRow.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Intent intent = new Intent(context, SocialAccounts.class);
					intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					intent.putExtra("com.zalralor.application.accountType", "foursquare");
					startActivity(intent);
				}
			});
			table.addView(socialRow);
		}
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;
		LayoutInflater factory = LayoutInflater.from(context);

		switch(id) {
		case DIALOG_UPDATE_STATUS: {		
			View updateStatus = factory.inflate(R.layout.dialog_update_status, null);
			statusEdit = (EditText) updateStatus.findViewById(R.id.status_edit);

			Button clearText = (Button) updateStatus.findViewById(R.id.status_clear);
			clearText.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					statusEdit.setText("");
				}
			});

			dialog = new AlertDialog.Builder(this)
			.setIcon(R.drawable.icon)
			.setTitle(R.string.enter_status)
			.setView(updateStatus)
			.setPositiveButton(R.string.post, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int whichButton) {
					// The text is trimmed before the check, so " hi " is sent as "hi"; text that
					// contains the prompt string is not posted.
					statusText = statusEdit.getText().toString().trim();
					if (statusText.indexOf(getString(R.string.enter_status)) < 0) {
						postStatus();
					}
				}
			})
			.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int whichButton) {
					// Dismissing keeps the managed dialog, and the next showDialog shows that same
					// dialog again.
					dismissDialog(DIALOG_UPDATE_STATUS);
				}
			})
			.create();
			break;
		}
		}
		return dialog;
	}

	/**
	 * Keeps the badge_id of one recent badge and opens BadgesPreview for it as a new task through
	 * context.
	 */
	private class OnRecentBadgesClickListener implements View.OnClickListener {
		private String badgeId;
		
		public OnRecentBadgesClickListener (String id) {
			this.badgeId = id;
		}
		
		@Override
		public void onClick(View v) {
			Intent intent = new Intent(context, BadgesPreview.class);
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			intent.putExtra("com.zalralor.application.guid", badgeId);
			context.startActivity(intent);
		}		
	}
	
}
