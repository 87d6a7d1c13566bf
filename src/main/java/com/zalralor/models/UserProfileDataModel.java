/*
 * Loads one user's profile from a plist at a URL: the profile fields, who they follow, who follows
 * them, and their badges. The constructor parses once and fills the single data row from the
 * "user" dictionary. It then builds the following and followers lists and a BadgesDataModel from
 * the same parsed properties. Each of those three later steps has its own try, so a failure there
 * is logged and leaves that part empty or null while the rest still loads.
 */
package com.zalralor.models;

import android.content.Context;

import com.zalralor.helpers.Logger;
import com.zalralor.xml.AbstractReader;
import com.zalralor.xml.PlistFactory;
import com.zalralor.xml.PlistProperties;
import com.zalralor.xml.PlistReaderException;

import java.io.IOException;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Vector;

public class UserProfileDataModel implements Serializable {
	
	private static final long serialVersionUID = 1L;
	
	public static final String TAG = UserProfileDataModel.class.getName();

	public static final String TOTAL_MESSAGES= "total_messages";
	public static final String TOTAL_SENT= "total_sent";
	public static final String RANK= "rank";
	public static final String BADGES_COUNT= "badges_count";
	public static final String TOTAL_APPS= "total_apps";
	public static final String TOTAL_BADGES= "total_badges";
	public static final String TOTAL_POINTS= "total_points";
	public static final String TOTAL_COMMENTS= "total_comments";
	public static final String TOTAL_LIKES= "total_likes";
	public static final String TOTAL_SHARED= "total_shared";
	public static final String TOTAL_FANWALL= "total_fanwall";
	public static final String TOTAL_FOLLOWING= "following";
	public static final String TOTAL_FOLLOWERS= "followers";
	public static final String TOTAL_BLOCKED= "blocked";
	public static final String USER= "user";
	public static final String GUID= "guid";
	public static final String DEVICE_ID = "device_id";
	public static final String NICKNAME = "nickname";
	public static final String TWITTER_ID = "twitter_id";
	public static final String FACEBOOK_ID = "facebook_id";
	public static final String FOURSQUARE_ID = "foursquare_id";
	public static final String GOWALLA_ID = "gowalla_id";
	public static final String IS_FRIEND = "is_friend";
	public static final String IS_BLOCKED = "is_blocked";
	public static final String DIRECT_MESSAGING = "direct_messaging";
	public static final String FRIENDS_ONLY = "friends_only";
	public static final String EMAIL_UPDATES = "email_updates";
	public static final String SAVE_LOCATION = "save_location";
	public static final String CREATED = "created";
	public static final String STATUS = "status";
	public static final String ACTIVITY = "activity";
	public static final String PROFILE_IMAGE = "profile_image";
	public static final String DEVICE_PROFILE = "device_profile";
	public static final String BLOCKED = "blocked";
	public static final String FOLLOWING_LIST= "following_list";
	public static final String FOLLOWERS_LIST= "followers_list";
	public static final String SINCE= "since";
	public static final String BADGES= "badges"; 
	public static final String EMAIL= "email"; 
	public static final String TITLE= "title"; 
	public static final String APP_LIST= "app_list";
	public static final String APP_ID= "app_id";
	
	/**
	 * Profile fields read into the single data row; a name's position is its value's index.
	 */
	private static final String[] KEYS = new String[]{
			GUID,DEVICE_ID,NICKNAME,EMAIL,STATUS,ACTIVITY,PROFILE_IMAGE,TOTAL_APPS,TOTAL_MESSAGES,TOTAL_SENT,RANK,BADGES_COUNT,TOTAL_BADGES,
			TOTAL_POINTS,TOTAL_COMMENTS,TOTAL_LIKES,TOTAL_SHARED,TOTAL_FANWALL,TOTAL_FOLLOWING,TOTAL_FOLLOWERS,TOTAL_BLOCKED,TWITTER_ID,
			FACEBOOK_ID,FOURSQUARE_ID,GOWALLA_ID,IS_FRIEND,IS_BLOCKED,DIRECT_MESSAGING,FRIENDS_ONLY,EMAIL_UPDATES,
			SAVE_LOCATION,CREATED,DEVICE_PROFILE
		};

	/**
	 * Fields read for each following or followers entry; both lists share this layout.
	 */
	private static final String[] FRIENDS_KEYS = new String[]{
				DEVICE_ID,GUID,BLOCKED,NICKNAME,PROFILE_IMAGE,TWITTER_ID,FACEBOOK_ID,FOURSQUARE_ID,GOWALLA_ID,SINCE
		};	
	
	/**
	 * Both lists are filled only by the constructor; each stays empty when its list cannot be
	 * read, and the getters hand out these same lists.
	 */
	private ArrayList<DataRow> following = new ArrayList<DataRow>();
	private ArrayList<DataRow> followers = new ArrayList<DataRow>();
	private DataRow data;
	/**
	 * Null when building badges throws; getBadgesDataModel then returns null.
	 */
	private BadgesDataModel badgesDataModel;

	public UserProfileDataModel(String url,Context ctx) throws PlistReaderException, IOException{
		
		
			PlistProperties dict;
			AbstractReader reader = PlistFactory.createReader();
			PlistProperties props = reader.parse(url,ctx);
			
			// The cast assumes "user" holds a dictionary; this read is not guarded, so a failure
			// here propagates out of the constructor.
			dict = (PlistProperties) props.getProperty(USER);
			
			data = new DataRow();
			data.values = new String[KEYS.length];
			data.keys = new String[KEYS.length];		
			
			for(int j = 0; j < KEYS.length; j++) {
				try {
					// A field absent from the dictionary leaves both its key and its value null,
					// so the row's keys array can have gaps.
					if(dict.getProperty(KEYS[j]) != null){
						data.values[j] = (String)dict.getProperty(KEYS[j]);
						data.keys[j] = KEYS[j];
					}
					
				} catch (PlistReaderException e) {
					Logger.loge(TAG, e.getMessage()); 
					
				}
			}

			try{
				// Searched from the root of the parsed document; any failure is logged with the
				// url as the log tag and does not stop the constructor.
				Vector<PlistProperties> dicts = (Vector<PlistProperties>) props.getPropertyRecursive(FOLLOWING_LIST);
				setFollowing(dicts);
			}catch(Exception e){
				Logger.loge(url, e.getMessage());
				
			}
			
			try{
				Vector<PlistProperties> dicts = (Vector<PlistProperties>) props.getPropertyRecursive(FOLLOWERS_LIST);
				setFollowers(dicts);
			}catch(Exception e){
				Logger.loge(url, e.getMessage());
				
			}
			
			try {
				// Built from the whole parsed document rather than the user dictionary; any
				// exception is logged and leaves badgesDataModel null.
				badgesDataModel=new BadgesDataModel(props);
			} catch (Exception e) {
				Logger.loge(TAG, "Error occured fetching user badges");
			}
			
		
	}

	
	/**
	 * Appends one row per entry in FRIENDS_KEYS order; the key is set before the read, so a failed
	 * read or cast leaves only that value null.
	 */
	private void setFollowing(Vector<PlistProperties> dicts){
		
		for(int i = 0; i < dicts.size(); i++) {
			DataRow row = new DataRow();
			
			row.values = new String[FRIENDS_KEYS.length];
			row.keys = new String[FRIENDS_KEYS.length];		
			
			for(int j = 0; j < FRIENDS_KEYS.length; j++) {
				row.keys[j] = FRIENDS_KEYS[j]; 
				try {
					row.values[j] = (String)dicts.get(i).getProperty(FRIENDS_KEYS[j]);
					
					
				} catch (Exception e) {
					Logger.loge(TAG, e.getMessage());
					
				}
			}
			
			this.following.add(row);
		}
	}
	
	
	public ArrayList<DataRow> getsFollowing(){
		return following;
	}
	
	
	/**
	 * Same conversion as setFollowing, appending to followers.
	 */
	private void setFollowers(Vector<PlistProperties> dicts){
		
		for(int i = 0; i < dicts.size(); i++) {
			DataRow row = new DataRow();
			
			row.values = new String[FRIENDS_KEYS.length];
			row.keys = new String[FRIENDS_KEYS.length];		
			
			for(int j = 0; j < FRIENDS_KEYS.length; j++) {
				row.keys[j] = FRIENDS_KEYS[j]; 
				try {
					row.values[j] = (String)dicts.get(i).getProperty(FRIENDS_KEYS[j]);
					
					
				} catch (Exception e) {
					Logger.loge(TAG, e.getMessage());
					
				}
			}
			
			this.followers.add(row);
		}
	}
	
	public ArrayList<DataRow> getsFollowers(){
		return followers;
	}
	public BadgesDataModel getBadgesDataModel(){
		return badgesDataModel;
	}
	
	/**
	 * The single profile row, with null key gaps for fields the user dictionary lacks.
	 */
	public DataRow getItem() {
		return data;
	}

}
