/*
 * Shows a user's profile in two tabs, user info and friends, and offers follow, message and block
 * actions when the profile belongs to someone other than the device's own user. onCreate binds the
 * views and hides the tab host. onDataReady receives a UserProfileDataModel and posts
 * profileDataReady, which fills the inherited content and then the follow buttons and the
 * following/followers tables. Each friend action sets the header spinner, makes an HTTP GET on a
 * worker thread, stores the response string in a field and posts a Runnable. That Runnable treats
 * only "true" as success and then reloads through getUserProfile. The rowCount counter is shared
 * by every row built here, so background stripes keep alternating across all the tables.
 */
package com.zalralor.NinjaTune;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;

import com.zalralor.helpers.HttpClient;
import com.zalralor.helpers.Logger;
import com.zalralor.helpers.StringHelper;
import com.zalralor.helpers.ThemeManager;
import com.zalralor.helpers.Utils;
import com.zalralor.helpers.ViewBuilder;
import com.zalralor.models.DataRow;
import com.zalralor.models.UserProfileDataModel;
import com.zalralor.userActions.OnUserActionLogin;
import com.zalralor.views.HeaderTextView;
import com.zalralor.views.TabView;
import com.zalralor.views.ThreadedImageView;

import java.util.ArrayList;
import java.util.Collections;

/**
 * Most state used here is not declared in this class but inherited from UserAccount: extras,
 * confMan, prefMan, tabHost, handler, item, dataModel, deviceId, userGuid and rowCount. This class
 * assigns some of it in onCreate and onDataReady.
 */
public class UserProfile extends UserAccount implements OnUserActionLogin {
	/**
	 * Serves as the log tag in populateFriends and as the prefix of every worker thread name built
	 * with StringHelper.
	 */
	public static final String TAG_USER_PROFILE = UserProfile.class.getName();
	
	private LinearLayout buttonContainer;
	private Button followButton;
	private ImageView followIcon;
	private Button messageButton;
	private ImageView messageIcon;

	private	RelativeLayout buttonContainerWrapper;
	private	RelativeLayout buttonDivider;
	
    private Button blockButton;
    private LinearLayout blockWrapper;

    /**
     * Each field is written by its worker thread just before the matching Runnable is posted, and
     * read only by that Runnable. A null response or any text other than "true" is handled as a
     * failure.
     */
    private String addFriendResult;
    private String deleteFriendResult;
    private String blockFriendResult;
    private String unblockFriendResult;

    private HeaderTextView followingLabel;
	private TableLayout followingTable;
	/**
	 * Each all-table holds a single "All" row that opens the complete list. The plain following
	 * and followers tables hold one row per friend returned in the model.
	 */
	private TableLayout allFollowingTable;
	private HeaderTextView followersLabel;
	private TableLayout followersTable;
	private TableLayout allFollowersTable;
	private RelativeLayout followButtonWrapper;
	private RelativeLayout messageButtonWrapper;
	private RelativeLayout footerDivider;

	/** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Called before any of the inherited fields below are read.
        super.onCreate(savedInstanceState);
        
        // When no extras came with the intent, userId keeps its previous value and the profile URL
        // is built from that value.
        if(extras != null){
	        userId = extras.getString("com.zalralor.application.userId");
        }
		// Stores the profile endpoint for this userId, along with the "UserProfile" type, in
		// inherited fields.
		url = confMan.getUserProfileUrl(userId);
		type = "UserProfile";
        buttonContainer = (LinearLayout) findViewById(R.id.button_container);
        buttonContainerWrapper	= (RelativeLayout) findViewById(R.id.button_container_wrapper);
        
        followButtonWrapper = (RelativeLayout) findViewById(R.id.follow_wrapper);
        followButton = (Button) findViewById(R.id.follow_button);
        followIcon = (ImageView) findViewById(R.id.follow_icon);
        
        messageButtonWrapper = (RelativeLayout) findViewById(R.id.message_wrapper);
        messageButton = (Button) findViewById(R.id.message_button);
        messageIcon = (ImageView) findViewById(R.id.message_icon);
        
        blockWrapper = (LinearLayout) findViewById(R.id.block_wrapper);
        blockButton = (Button) findViewById(R.id.block_button);
        // The block button is themed once here. The follow and message buttons are styled each
        // time populateProfileContent runs.
        blockButton.setBackgroundDrawable(ThemeManager.Button.background());
        blockButton.setTextColor(ThemeManager.getNavigationTextColor());

        followingLabel = (HeaderTextView) findViewById(R.id.following_label);
        followingTable = (TableLayout) findViewById(R.id.following_table);
        allFollowingTable = (TableLayout) findViewById(R.id.all_following_table);

        followersLabel = (HeaderTextView) findViewById(R.id.followers_label);
        followersTable = (TableLayout) findViewById(R.id.followers_table);
        allFollowersTable = (TableLayout) findViewById(R.id.all_followers_table);

        footerDivider = (RelativeLayout) findViewById(R.id.footer_divider);
		footerDivider.setBackgroundDrawable(listDivider);

		buttonDivider = (RelativeLayout)findViewById(R.id.button_divider);
		buttonDivider.setBackgroundDrawable(ThemeManager.getVerticalDivider());

		LinearLayout friendsTabContent = (LinearLayout) findViewById(R.id.friends_wrapper);
		
		// The friends wrapper is made visible so that it can serve as the content of the second
		// tab.
		friendsTabContent.setVisibility(View.VISIBLE);
		// The listener is attached before the tabs are added, so it sees the tab changes made
		// below.
		tabHost.setOnTabChangedListener(new OnTabChangedListener(tabHost));
		TabView tv = new TabView(this);

        tv.init(getString(R.string.user_info), ThemeManager.TAB_ACTIVE);
		tabHost.addTab(tabHost.newTabSpec(getString(R.string.user_info)).setIndicator(tv).setContent(R.id.userinfo_wrapper));
		
		tv = new TabView(this);
		tv.init(getString(R.string.friends), ThemeManager.TAB_INACTIVE);
		tabHost.addTab(tabHost.newTabSpec(getString(R.string.friends)).setIndicator(tv).setContent(R.id.friends_wrapper));	
		
		// Tab 0 is user info and tab 1 is friends, so the screen opens on friends. The whole tab
		// host stays hidden until profileDataReady makes it visible after data arrives.
		tabHost.setCurrentTab(1);
        tabHost.setVisibility(View.GONE);
    }
    
    @Override
	public void onDataReady(Object data){
        // The cast requires the loader to deliver a UserProfileDataModel; any other type throws
        // ClassCastException. Only the model fields are set here, and all view work is posted
        // through handler.
        dataModel = (UserProfileDataModel)data;
		item = dataModel.getItem();
		badgesModel = dataModel.getBadgesDataModel();
		handler.post(profileDataReady);
    }
    
    /**
     * Populate the main tab 
     */
    private Runnable profileDataReady = new Runnable(){
        public void run() {
    		// userGuid must be set before populateProfileContent, because that method compares it
    		// with deviceId to decide between an own and a foreign profile.
    		userGuid = item.getValue("guid");
			tabHost.setVisibility(View.VISIBLE);
        	populateContent();
        	// Runs after populateContent, so its visibility changes to the message, friends and
        	// invite tables are the last ones applied.
        	populateProfileContent();
			progress.setVisibility(View.GONE);
			headerBar.setProgressVisibility(View.GONE);
        }
    };
    
    
    /**
     * Posted by addFriend's worker thread. On success it toasts with the nickname from the already
     * loaded item and reloads the profile, leaving the header spinner on; profileDataReady is
     * where this class hides it again. On failure it hides the spinner itself.
     */
    private Runnable friendAdded = new Runnable(){
        public void run() {
        	if(addFriendResult != null && addFriendResult.equals("true")){
        		String friendAddedMsg = getString(R.string.friend_added_successfully)+" "+item.getValue("nickname");
        		Toast.makeText(context, friendAddedMsg, Toast.LENGTH_SHORT).show();
        		getUserProfile();		
        	}else{
        		Toast.makeText(context, R.string.error_adding_friend, Toast.LENGTH_SHORT).show();
        		headerBar.setProgressVisibility(View.GONE);
        	}
        }
    };
    
    /**
     * Same flow as friendAdded, for the response of deleteFriend.
     */
    private Runnable friendDeleted = new Runnable(){
        public void run() {
        	if(deleteFriendResult != null && deleteFriendResult.equals("true")){
        		String friendDeletedMsg = getString(R.string.friend_deleted_successfully)+" "+item.getValue("nickname");
        		getUserProfile();
        		Toast.makeText(context, friendDeletedMsg, Toast.LENGTH_SHORT).show();
        		
        	}else{
        		Toast.makeText(context, R.string.error_deleting_friend, Toast.LENGTH_SHORT).show();
        		headerBar.setProgressVisibility(View.GONE);
        	}
        }
    };
    
    /**
     * Same flow as friendAdded, for blockFriend's response; the success toast carries no nickname.
     */
    private Runnable friendBlocked = new Runnable(){
        public void run() {
        	if(blockFriendResult != null && blockFriendResult.equals("true")){
        		Toast.makeText(context, R.string.friend_blocked_successfully, Toast.LENGTH_SHORT).show();
        		getUserProfile();
        	}else{
        		Toast.makeText(context, R.string.error_blocking_friend, Toast.LENGTH_SHORT).show();
        		headerBar.setProgressVisibility(View.GONE);
        	}
        }
    };
    
    /**
     * Same flow as friendBlocked, for the response of unblockFriend.
     */
    private Runnable friendUnblocked = new Runnable(){
        public void run() {
        	if(unblockFriendResult != null && unblockFriendResult.equals("true")){
	        	Toast.makeText(context, R.string.friend_unblocked_successfully, Toast.LENGTH_SHORT).show();
	    		getUserProfile();
        	}else{
        		Toast.makeText(context, R.string.error_unblocking_friend, Toast.LENGTH_SHORT).show();
        		headerBar.setProgressVisibility(View.GONE);
        	}
        }
    };
    
    /**
     * Passed to ViewBuilder as the click action of each friend row. It opens a new UserProfile for
     * that friend and finishes the current one, so each opened profile replaces the one it was
     * opened from instead of stacking.
     */
    private class OnFriendClickListener implements Runnable {
    	
    	private String friendId;
    	
    	public OnFriendClickListener(String friendId){
    		this.friendId = friendId;
    	}
    	
		public void run() {
			Intent i = new Intent(context, UserProfile.class);
			i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			// friendId is the friend's device_id taken in populateFriends; it becomes the userId
			// that the new profile's onCreate reads from its extras.
			i.putExtra("com.zalralor.application.userId", friendId);
			finish();
			startActivity(i);
		}
    }
    
    /**
     * Takes the foreign-profile branch when userGuid is empty or differs from deviceId. For
     * example, guid "abc" with deviceId "xyz" shows the follow, message and block controls, while
     * guid "xyz" shows only the "you" badge.
     */
    private void populateProfileContent(){
    	
    	//we only want social / friend buttons for other users; this is your account not another users
    	if (Utils.isEmpty(userGuid) || !userGuid.equals(deviceId)){
    		youLabel.setVisibility(View.GONE);
        	
    		buttonContainer.setBackgroundDrawable(ThemeManager.Button.background());
        	buttonContainer.setPadding(0, 0, 0, 0);
    		buttonContainerWrapper.setBackgroundDrawable(ThemeManager.getListColorStates(1, ThemeManager.LIST_BG_ALPHA, false));  
    		
        	//dont show follow button if blocked or user doesnt have any social logins we want
        	if((item.getValue("is_blocked").equals("1") && followButton.getText().equals(getString(R.string.follow))) ||
        			(!prefMan.getBooleanPreference("isLoggedInTwitter") &&
        			!prefMan.getBooleanPreference("isLoggedInFacebook"))){
            	followButtonWrapper.setVisibility(View.GONE);
            } else {
            	buttonContainer.setVisibility(View.VISIBLE);
            	buttonContainerWrapper.setVisibility(View.VISIBLE);
            	followIcon.setBackgroundResource(R.drawable.invite_beveled2x);
            	
				followButtonWrapper.setVisibility(View.VISIBLE);
				
				followButton.setTextColor(ThemeManager.getNavigationTextColor());
				followButton.setBackgroundColor(Color.TRANSPARENT);

            	// is_friend "1" turns the button into unfollow. The wrapper, the icon and the
            	// button all get the same listener, so a tap anywhere in the area triggers the
            	// action.
            	if(item.getValue("is_friend").equals("1")){
            		followButton.setText(R.string.unfollow);
            		followButtonWrapper.setOnClickListener(new View.OnClickListener(){
            			public void onClick(View v) {
            				deleteFriend();
            			}
                	});
            		followIcon.setOnClickListener(new View.OnClickListener(){
            			public void onClick(View v) {
            				deleteFriend();
            			}
                	});
            		followButton.setOnClickListener(new View.OnClickListener(){
            			public void onClick(View v) {
            				deleteFriend();
            			}
                	});
            	}else{
            		followButton.setText(R.string.follow);
            		followButtonWrapper.setOnClickListener(new View.OnClickListener(){
            			public void onClick(View v) {
            				addFriend();
            			}
                	});
            		followIcon.setOnClickListener(new View.OnClickListener(){
            			public void onClick(View v) {
            				addFriend();
            			}
                	});
            		followButton.setOnClickListener(new View.OnClickListener(){
            			public void onClick(View v) {
            				addFriend();
            			}
                	});
            	}
            }
        	
        	//or direct messaging. if blocked or user cant do both, hide
        	if(item.getValue("direct_messaging").equals("1") &&
            	item.getValue("is_blocked").equals("0") &&
            	(prefMan.getBooleanPreference("isLoggedInTwitter") ||
    			prefMan.getBooleanPreference("isLoggedInFacebook"))){

	        	// Either the follow branch or this branch makes the shared container visible, so
	        	// the container is shown when at least one of the two actions is offered.
	        	buttonContainer.setVisibility(View.VISIBLE);
	        	buttonContainerWrapper.setVisibility(View.VISIBLE);
	        	messageButtonWrapper.setVisibility(View.VISIBLE);
	    		messageIcon.setBackgroundResource(R.drawable.comments_icon_beveled2x);

	    		messageButton.setBackgroundColor(Color.TRANSPARENT);
	        	// Clearing the drawable after setting the color leaves the message button with no
	        	// background of its own inside the themed container.
	        	messageButton.setBackgroundDrawable(null);
	        	messageButton.setText(R.string.send_message);
        			
            	messageButton.setTextColor(ThemeManager.getNavigationTextColor());

	        	// The wrapper, the icon and the button each start DirectMessaging with the same
	        	// extras: deviceId, this profile's userId and a parentId of "0".
	        	messageButtonWrapper.setOnClickListener(new View.OnClickListener() {
	    			public void onClick(View v) {
	    				Intent i = new Intent(context, DirectMessaging.class);
	    				i.putExtra("com.zalralor.application.deviceId", deviceId);
		    			i.putExtra("com.zalralor.application.userId", userId);
		    			i.putExtra("com.zalralor.application.parentId", "0");
	    				startActivity(i);
	    			}
	    		}
	        	);
	        	messageIcon.setOnClickListener(new View.OnClickListener() {
	    			public void onClick(View v) {
	    				Intent i = new Intent(context, DirectMessaging.class);
	        			i.putExtra("com.zalralor.application.deviceId", deviceId);
		    			i.putExtra("com.zalralor.application.userId", userId);
		    			i.putExtra("com.zalralor.application.parentId", "0");
	    				startActivity(i);
	    			}
	    		}
	        	);
	        	messageButton.setOnClickListener(new View.OnClickListener() {
	    			public void onClick(View v) {
	    				Intent i = new Intent(context, DirectMessaging.class);
	        			i.putExtra("com.zalralor.application.deviceId", deviceId);
		    			i.putExtra("com.zalralor.application.userId", userId);
		    			i.putExtra("com.zalralor.application.parentId", "0");
	    				startActivity(i);
	    			}
	    		}
	        	);
        	}else{
        		// Hidden when the user has direct messaging off, is blocked, or has no Twitter or
        		// Facebook login.
        		messageButtonWrapper.setVisibility(View.GONE);
        	}
        	
        	//block option only for logged in twitter / facebook users
        	if(prefMan.getBooleanPreference("isLoggedInTwitter") ||
        			prefMan.getBooleanPreference("isLoggedInFacebook")){
		        // Block and unblock are offered only with a Twitter or Facebook login, and use the
		        // same login test as the follow and message sections.
		        blockWrapper.setVisibility(View.VISIBLE);
		        
		        TextView blockView = (TextView) findViewById(R.id.block_message);

		        ViewBuilder.infoText(blockView, getString(R.string.block_message), true);
				footerDivider.setVisibility(View.VISIBLE);
				blockWrapper.setBackgroundDrawable(ThemeManager.getListColorStates(1, ThemeManager.LIST_BG_ALPHA, false));

	        	// The button label and action follow is_blocked: "1" gives unblock, and any other
	        	// value gives block.
	        	if(item.getValue("is_blocked").equals("1")){
	        		blockButton.setText(getString(R.string.unblock).toUpperCase());
	        		blockButton.setOnClickListener(new View.OnClickListener(){
	        			public void onClick(View v) {
	        				unblockFriend();
	        			}
	            	});
	        		//if they are blocked, hide follow
	        		buttonContainerWrapper.setVisibility(View.GONE);
	        	}else{
	        		blockButton.setText(getString(R.string.block).toUpperCase());
	        		blockButton.setOnClickListener(new View.OnClickListener(){
	        			public void onClick(View v) {
	        				blockFriend();
	        			}
	            	});
	        	}
		    }
    	} else {
    		// On the device's own profile, the social and block controls are hidden and a rounded
    		// "you" badge is shown in the default color.
    		buttonContainer.setVisibility(View.GONE);
    		blockWrapper.setVisibility(View.GONE);
    		youLabel.setText(R.string.you);
    		youLabel.setBackgroundDrawable(ThemeManager.getDrawableWithRoundCorners(defaultColor, defaultColor, 7f,
    				defaultColor, 1, ThemeManager.NO_ALPHA));
    		youLabel.setVisibility(View.VISIBLE);
    	}
    	
        /** hide message table */
		msgTable.setVisibility(View.GONE);

		
		/** hide the friends table */
    	friendsTable.setVisibility(View.GONE);
    	friendsLabel.setVisibility(View.GONE);
    	inviteTable.setVisibility(View.GONE);

    	
    	// The following section shows an "All" row with the count from the item's "following"
    	// value, followed by one row per friend. With no friends, it shows a message instead.
    	ArrayList<DataRow> friends = dataModel.getsFollowing();
        followingLabel.setText(getString(R.string.friends_following));
        if(friends.size() > 0){
        	TableRow row = getTableRow(null, R.string.all, item.getValue("following"), true, false);
        	row.setOnClickListener(new View.OnClickListener() {
    			public void onClick(View v) {
    				Intent i = new Intent(context, FriendsList.class);
    				String url = confMan.getFriendsFollowingListUrl(userGuid);
   					// The extra named deviceId carries this profile's userId. The title is the
   					// all_following format string filled with the nickname.
   					i.putExtra("com.zalralor.application.deviceId", userId);
   					i.putExtra("com.zalralor.application.url", url);
   					i.putExtra("com.zalralor.application.title", String.format(getString(R.string.all_following), item.getValue("nickname")));
   					i.putExtra("com.zalralor.application.edit", "false");
    				startActivity(i);
    			}
    		});
        	// rowCount is read and then incremented. For example, a value of 4 gives the odd
        	// background and leaves 5 for the next row, whatever table that row lands in.
        	if ((rowCount++)%2 == 0){
        		row.setBackgroundDrawable(tableRowBackgroundOdd);
   		 	}else{
   		 		row.setBackgroundDrawable(tableRowBackgroundEven);
   		 	}
        	
        	addTableDivider(allFollowingTable);
			allFollowingTable.removeAllViews();
			allFollowingTable.addView(row);

        	// Clearing the table first keeps a reload, such as one after follow or block, from
        	// adding duplicate friend rows.
        	followingTable.removeAllViews();
        	populateFriends(friends, followingTable);
        	followingTable.setVisibility(View.VISIBLE);
        	findViewById(R.id.following_message).setVisibility(View.GONE);
        }else{
        	followingTable.setVisibility(View.GONE);
        	
        	TextView messageText = (TextView)findViewById(R.id.following_message);
        	messageText.setTextColor(ThemeManager.getListTextColorInfo().getDefaultColor());
        	if (hasCustomBgImage){
        		// The message also consumes a rowCount value, so the stripes continue unbroken
        		// into the followers section.
        		messageText.setBackgroundDrawable(ThemeManager.getListColorStates(rowCount++, ThemeManager.LIST_BG_ALPHA, true));
   		 	} else {
   		 		messageText.setBackgroundDrawable(ThemeManager.getListColorStates(rowCount++, true));
   		 	}
        	
        	messageText.setVisibility(View.VISIBLE);
        }
        

        // The followers section follows the same steps, with the item's "followers" count and a
        // plain all_followers title.
        friends = dataModel.getsFollowers();
        followersLabel.setText(R.string.friends_followers);
        if(friends.size() > 0){
        	TableRow row = getTableRow(null, R.string.all, item.getValue("followers"), true, false);
        	row.setOnClickListener(new View.OnClickListener() {
    			public void onClick(View v) {
    				Intent i = new Intent(context, FriendsList.class);
    				String url = confMan.getFriendsFollowersListUrl(userGuid);
   					i.putExtra("com.zalralor.application.deviceId", userId);
   					i.putExtra("com.zalralor.application.url", url);
   					i.putExtra("com.zalralor.application.title", getString(R.string.all_followers));
   					i.putExtra("com.zalralor.application.edit", "false");
    				startActivity(i);
    			}
    		});
        	if ((rowCount++)%2 == 0){
        		row.setBackgroundDrawable(tableRowBackgroundOdd);
   		 	}else{
   		 		row.setBackgroundDrawable(tableRowBackgroundEven);
   		 	}

        	addTableDivider(allFollowersTable);
			allFollowersTable.removeAllViews();
			allFollowersTable.addView(row);
        	
        	followersTable.removeAllViews();
        	populateFriends(friends, followersTable);
        	followersTable.setVisibility(View.VISIBLE);
        	findViewById(R.id.followers_message).setVisibility(View.GONE);
        }else{
        	followersTable.setVisibility(View.GONE);
        	
        	TextView messageText = (TextView)findViewById(R.id.followers_message);
        	messageText.setTextColor(ThemeManager.getListTextColorInfo().getDefaultColor());
        	if (hasCustomBgImage){
        		messageText.setBackgroundDrawable(ThemeManager.getListColorStates(rowCount++, ThemeManager.LIST_BG_ALPHA, true));
   		 	} else {
   		 		messageText.setBackgroundDrawable(ThemeManager.getListColorStates(rowCount++, true));
   		 	}
        	messageText.setVisibility(View.VISIBLE);
        }
    }
    
    private void populateFriends(ArrayList<DataRow> friends, TableLayout table){
    	// Every friend row is preceded by a divider. An exception while building one friend's row
    	// is logged and skipped, so the remaining friends are still added.
    	for(DataRow friend : friends ){
    		try{
    			String id = friend.getValue("device_id");
    			// This local holds the friend's guid and shadows the profile's userGuid field
    			// inside the loop.
    			String userGuid = friend.getValue("guid");
    			String nickname = friend.getValue("nickname");
                String profileImage = friend.getValue("profile_image");
                TableRow row = getFriendsTableRow(profileImage, nickname, id, userGuid);
        		addTableDivider(table);
        		table.addView(row);
        	}catch(Exception e){
        		Logger.logd(TAG_USER_PROFILE, e.getMessage());
        	}
    	}
    }
    
    protected TableRow getFriendsTableRow(String image, String nickname, String friendId, String friendsGuid){
        TableRow row = (TableRow)mInflater.inflate(R.layout.friends_table_row, null);

        ImageView next = (ImageView)row.findViewById(R.id.right_arrow);

    	// ViewBuilder receives the next stripe index (rowCount is incremented here), the arrow
    	// view and the click Runnable that opens the friend's profile.
    	ViewBuilder.viewListColorHighlight(row, rowCount++, hasCustomBgImage, new OnFriendClickListener(friendId), next, Collections.EMPTY_LIST);

        // The avatar is loaded only when a URL is present, at 50 by 50 with an overlay and rounded
        // corners; otherwise the layout's default image stays.
        if(!Utils.isEmpty(image)) {
            ThreadedImageView img = (ThreadedImageView) row.findViewById(R.id.avatar);
            img.init(null, null, 50, 50);
            img.setChildImage(R.drawable.icon_overlay);
            img.setImageUrl(image);
            img.setRoundedCorner(12f);
        }        
        
        TextView nicknameLabel = (TextView)row.findViewById(R.id.nickname);
        nicknameLabel.setText(nickname);
        nicknameLabel.setTextColor(ThemeManager.getListTextColorTitle());

        // Uses the same guid-to-deviceId test as populateProfileContent, so the device's own user
        // is marked "you" wherever it appears in someone's list.
        if (!Utils.isEmpty(friendsGuid) && deviceId.equals(friendsGuid)){
        	TextView youLabelRow = (TextView) row.findViewById(R.id.you_row_label);
        	youLabelRow.setTextColor(ThemeManager.getListTextColorTitle());
        	youLabelRow.setText(R.string.you);
        	youLabelRow.setBackgroundDrawable(ThemeManager.getDrawableWithRoundCorners(defaultColor, defaultColor, 7f, 
        			defaultColor, 1, ThemeManager.NO_ALPHA));
        	youLabelRow.setVisibility(View.VISIBLE);
        } 
        return row;
    }
    
    @Override
    protected void populateSocialTable(TableLayout socialTable, boolean showAll){
    	// The table is cleared first because the rows below are added again on every call.
    	socialTable.removeAllViews();

        // An empty id becomes 0 and its row is skipped. A non-numeric value makes parsing throw
        // out of this method. Facebook is parsed as a Long, while Twitter and Foursquare are
        // parsed as Integers.
        Integer twitterId = Utils.isEmpty(item.getValue("twitter_id")) ? 0 : Integer.parseInt(item.getValue("twitter_id"));
    	Integer foursquareId = Utils.isEmpty(item.getValue("foursquare_id")) ? 0 : Integer.parseInt(item.getValue("foursquare_id"));
    	Long facebookId = Utils.isEmpty(item.getValue("facebook_id")) ? 0L : Long.parseLong(item.getValue("facebook_id"));
    	boolean needsTableDivider = false;

    	// Rows are added in a fixed order: Facebook, Twitter, then Foursquare only when showAll is
    	// set. needsTableDivider puts dividers only between rows; with Facebook and Twitter both
    	// present, the result is row, divider, row.
    	if(facebookId != null && facebookId > 0){
            TableRow row = getTableRow(R.drawable.facebookicon, R.string.facebook, null, true, false);
	       	row.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					// Each social row opens SocialProfile for this userId, with the network name
					// as the type extra.
					Intent i = new Intent(context, SocialProfile.class);
					i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					i.putExtra("com.zalralor.application.userId", userId);
					i.putExtra("com.zalralor.application.type", "facebook");
					startActivity(i);
				}
			});

			if(needsTableDivider){
        		addTableDivider(socialTable);
            }
			needsTableDivider = true;
			socialTable.addView(row);
    	}
    	
    	if(twitterId != null && twitterId > 0){
            TableRow row = getTableRow(R.drawable.twittericon, R.string.twitter, null, true, false);
	       	row.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					Intent i = new Intent(context, SocialProfile.class);
					i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					i.putExtra("com.zalralor.application.userId", userId);
					i.putExtra("com.zalralor.application.type", "twitter");
					startActivity(i);
				}
			});

			if(needsTableDivider){
        		addTableDivider(socialTable);
            }
			needsTableDivider = true;
			socialTable.addView(row);
    	}

    	if(showAll && foursquareId != null && foursquareId > 0){
            TableRow row = getTableRow(R.drawable.foursquareicon, R.string.foursquare, null, true, false);
	       	row.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					Intent i = new Intent(context, SocialProfile.class);
					i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					i.putExtra("com.zalralor.application.userId", userId);
					i.putExtra("com.zalralor.application.type", "foursquare");
					startActivity(i);
				}
			});

			if(needsTableDivider){
        		addTableDivider(socialTable);
            }
			
			// Foursquare is always the last row, so needsTableDivider is not updated after it.
			socialTable.addView(row);
    	}
    }
    
    private void addFriend(){
    	// The header spinner is shown on the calling thread before the worker starts; friendAdded
    	// hides it on failure.
    	headerBar.setProgressVisibility(View.VISIBLE);
    	Thread t = new Thread(StringHelper.buildString(TAG_USER_PROFILE, "->", "addFriend()")){
            public void run(){  
            	String lUrl;
    			lUrl = confMan.getFriendsAddUrl(userId);
                HttpClient httpClient = HttpClient.getInstance(context);                         
            	// The response string is stored before friendAdded is posted, so the Runnable
            	// reads this request's result.
            	addFriendResult = httpClient.makeHttpGetRequestGetString(lUrl);
            	
            	handler.post(friendAdded);
            }            
        };
        t.start();
    }
    
    private void deleteFriend(){
    	// Same pattern as addFriend, using the delete URL and friendDeleted.
    	headerBar.setProgressVisibility(View.VISIBLE);
    	Thread t = new Thread(StringHelper.buildString(TAG_USER_PROFILE, "->", "deleteFriend()")){
            public void run(){            
            	String lUrl;
    			lUrl = confMan.getFriendsDeleteUrl(userId);
                HttpClient httpClient = HttpClient.getInstance(context);       
            	deleteFriendResult = httpClient.makeHttpGetRequestGetString(lUrl);
            	
            	handler.post(friendDeleted);
            }            
        };
        t.start();
    }

    private void blockFriend(){
    	// Same pattern as addFriend, using the block URL and friendBlocked.
    	headerBar.setProgressVisibility(View.VISIBLE);
    	Thread t = new Thread(StringHelper.buildString(TAG_USER_PROFILE, "->", "blockFriend()")){
            public void run(){            
            	String lUrl;
    			lUrl = confMan.getFriendsBlockUrl(userId);
                HttpClient httpClient = HttpClient.getInstance(context);       
            	blockFriendResult = httpClient.makeHttpGetRequestGetString(lUrl);
            	
            	handler.post(friendBlocked);
            }            
        };
        t.start();
    }
    
    private void unblockFriend(){
    	// Same pattern as addFriend, using the unblock URL and friendUnblocked.
    	headerBar.setProgressVisibility(View.VISIBLE);
    	Thread t = new Thread(StringHelper.buildString(TAG_USER_PROFILE, "->", "unblockFriend()")){
            public void run(){            
            	String lUrl;
    			lUrl = confMan.getFriendsUnblockUrl(userId);
                HttpClient httpClient = HttpClient.getInstance(context);       
            	unblockFriendResult = httpClient.makeHttpGetRequestGetString(lUrl);
            	
            	handler.post(friendUnblocked);
            }            
        };
        t.start();
    }

}
