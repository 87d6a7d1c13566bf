/*
 * Downloads a binary property list through HttpClient and flattens its "official" and "users"
 * arrays into lists of string maps, one map per dictionary entry, which callers read through the
 * public key constants. All parsing happens once in the constructor; the getters only return or
 * combine the two lists it filled. Icon and thumbnail dictionaries are flattened into width,
 * height, @1x and @2x entries, while creator and associated-content dictionaries become nested
 * maps under their own keys. An exception during parsing is logged and stops the walk, and the
 * lists keep the entries finished before it.
 */
package com.zalralor.models;

import android.content.Context;

import com.zalralor.helpers.HttpClient;
import com.zalralor.helpers.Logger;
import com.zalralor.helpers.Utils;
import com.zalralor.plist.NSArray;
import com.zalralor.plist.NSDictionary;
import com.zalralor.plist.NSObject;
import com.zalralor.plist.NSString;
import com.zalralor.plist.PropertyListParser;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * Instances can be serialized whole because the item lists hold only ArrayList, HashMap and String
 * values.
 */
public class RecentActivityDataModel implements Serializable{
	private static final long serialVersionUID = 1L;
	public static final String TAG = RecentActivityDataModel.class.getName();
	
	public static final String OFFICIAL = "official";
	public static final String USERS = "users";
	
	/**
	 * Top-level keys copied from each official entry, but only when the value is an NSString; a
	 * value of any other plist type under one of these keys is left out of the map.
	 */
	private static final String[] OFFICIAL_ACTIVITY_KEYS = {
		"type",
		"created",
		"summary",
		"likes",
		"comments_enabled",
		"comments",
		};
	public static final String TYPE = "type";
	public static final String CREATED = "created";
	public static final String LIKES = "likes";
	public static final String COMMENTS = "comments";
	public static final String MESSAGE = "message";
	public static final String COMMENTS_ENABLED = "comments_enabled";
	public static final String SUMMARY = "summary";
	public static final String ACTION_TITLE = "actionTitle";
	public static final String ACTION_URL = "actionUrl";
	public static final String TITLE_TEXT = "titleText";
	public static final String DETAIL_TEXT = "detailText";
	public static final String ASSOCIATED_CONTENT = "associatedContent";
	public static final String CREATOR = "creator";
	public static final String NAME = "name";
	public static final String ATTRIBUTION = "attribution";
	public static final String LINK = "link";
	public static final String URLS = "urls";
	/**
	 * These two keys are used both to look up the URLs inside an "urls" dictionary and as the
	 * output map keys for those URLs.
	 */
	public static final String ICON_SMALL = "@1x";
	public static final String ICON_LARGE = "@2x";
	public static final String THUMB_IMG = "thumbnail_img";
	public static final String ICON = "icon";
	public static final String WIDTH = "width";
	public static final String HEIGHT = "height";
    public static final String LINK_URL = "linkURL";
	
	/**
	 * Same string-only copying rule as for official entries, with "message" added.
	 */
	private static final String[] USER_ACTIVITY_KEYS = {
		"type",
		"created",
		"likes",
		"comments_enabled",
		"comments",
		"message",
		"summary",
		};
	
	/**
	 * The "thumbnail_img" value is expected to be a dictionary and is flattened into the creator
	 * map instead of being copied as one value.
	 */
	private static final String[] CREATOR_KEYS = {
		"name",
		"thumbnail_img",
        "linkURL"
	};
	
	private static final String[] ASSOCIATED_CONTENT_KEYS = {
		"actionTitle",
		"actionUrl",
		"titleText",
		"detailText",
		"attribution",
		"link",
		"thumbnail_img"};
	
	/**
	 * Filled only by the constructor; getRecentActivity hands out this same list, so changes made
	 * by a caller show up in the model.
	 */
	private ArrayList<HashMap<String, Object>> officialItems = new ArrayList<HashMap<String, Object>>();
	private ArrayList<HashMap<String, Object>> usersItems = new ArrayList<HashMap<String, Object>>();
	
	/**
	 * Loads official and user recent activity from the binary plist at the provided URL.
	 * @param url
	 * @param context
	 */
	public RecentActivityDataModel(String url, Context context){
		HttpClient client = HttpClient.getInstance(context);
        byte[] binaryData = client.getBinaryBytes(url);
        
        NSDictionary rootDict;
		try {
			// The root must be a dictionary with arrays under both "official" and "users". Any
			// other shape throws before either loop starts, and the catch at the end leaves both
			// lists empty.
			rootDict = (NSDictionary) PropertyListParser.parse(binaryData);
		
			NSArray official = (NSArray) rootDict.objectForKey(OFFICIAL);
			NSObject[] officialItemsArray = official.getArray();
		
			NSArray users = (NSArray) rootDict.objectForKey(USERS);
			NSObject[] userItemsArray = users.getArray();
			
			for (NSObject itemObj : officialItemsArray) {
				// Non-dictionary elements are skipped without a placeholder, so list positions may
				// not match positions in the plist array.
				if(itemObj.getClass().equals(NSDictionary.class)){
					NSObject obj = null;
					HashMap<String, Object> itemData = new HashMap<String, Object>();
					
					for (String key : OFFICIAL_ACTIVITY_KEYS) {
						obj = ((NSDictionary) itemObj).objectForKey(key);
						if(obj != null && obj.getClass().equals(NSString.class))
							itemData.put(key, obj.toString());
					}
					
					// The icon block is required. If "icon", its "urls" or any of the four strings
					// is missing, the cast or lookup throws, and parsing of this item, the later
					// official items and every user item ends.
					NSDictionary icon = (NSDictionary) ((NSDictionary) itemObj).objectForKey(ICON);
					NSDictionary urls = (NSDictionary) icon.objectForKey(URLS);
					itemData.put(WIDTH, ((NSString) icon.objectForKey(WIDTH)).toString());
					itemData.put(HEIGHT, ((NSString) icon.objectForKey(HEIGHT)).toString());
					itemData.put(ICON_SMALL, ((NSString) urls.objectForKey(ICON_SMALL)).toString());
					itemData.put(ICON_LARGE, ((NSString) urls.objectForKey(ICON_LARGE)).toString());
					
					HashMap<String, Object> associatedData = new HashMap<String, Object>();
					NSObject values=null;
					{
						// The icon variable is reused here for the associated-content dictionary.
						// An item without one gets no ASSOCIATED_CONTENT entry; an item with one
						// gets a map, which is empty if none of its keys hold usable values.
						icon = (NSDictionary) ((NSDictionary) itemObj).objectForKey(ASSOCIATED_CONTENT);
						if(icon != null){
							for (String key : ASSOCIATED_CONTENT_KEYS) {
								values = icon.objectForKey(key);
								if(values==null)
									continue;
								
								if (key.equals(THUMB_IMG) == true && values.getClass().equals(NSDictionary.class)){
									NSDictionary thumb_img = (NSDictionary)values;
									
									associatedData.put(WIDTH, ((NSString) thumb_img.objectForKey(WIDTH)).toString());
									associatedData.put(HEIGHT, ((NSString) thumb_img.objectForKey(HEIGHT)).toString());
									urls = (NSDictionary) thumb_img.objectForKey(URLS);
									associatedData.put(ICON_SMALL, ((NSString) urls.objectForKey(ICON_SMALL)).toString());
									associatedData.put(ICON_LARGE, ((NSString) urls.objectForKey(ICON_LARGE)).toString());
									
								} else if(values.getClass().equals(NSString.class))
									associatedData.put(key, values.toString());
							}
							itemData.put(ASSOCIATED_CONTENT, associatedData);
						}
					}
					// An entry is added only after all of its nested parts parsed, so a failure
					// never leaves a half-filled map in the list.
					officialItems.add(itemData);
				}
			}
			// Reached only if every official entry parsed; the same dictionary-only filter
			// applies.
			for(NSObject itemObjs:userItemsArray){
				if(itemObjs.getClass().equals(NSDictionary.class)){
					NSObject obj = null;
					HashMap<String, Object> itemData = new HashMap<String, Object>();
					//overall
					for (String key : USER_ACTIVITY_KEYS) {
						obj = ((NSDictionary) itemObjs).objectForKey(key);
						if(obj != null && obj.getClass().equals(NSString.class))
							itemData.put(key, obj.toString());
					}
					//icon
					NSDictionary icon = (NSDictionary) ((NSDictionary) itemObjs).objectForKey(ICON);
					// Same required icon rule as for official entries.
					NSDictionary urls = (NSDictionary) icon.objectForKey(URLS);
					itemData.put(WIDTH, ((NSString) icon.objectForKey(WIDTH)).toString());
					itemData.put(HEIGHT, ((NSString) icon.objectForKey(HEIGHT)).toString());
					itemData.put(ICON_SMALL, ((NSString) urls.objectForKey(ICON_SMALL)).toString());
					itemData.put(ICON_LARGE, ((NSString) urls.objectForKey(ICON_LARGE)).toString());
					//creatordata
					HashMap<String, Object> creatordata = new HashMap<String, Object>();
					// Every user entry must carry a "creator" dictionary; without one, the first
					// lookup in the loop throws and parsing stops.
					NSDictionary creator = (NSDictionary) ((NSDictionary) itemObjs).objectForKey(CREATOR);
					for(String key:CREATOR_KEYS){
						NSObject values = creator.objectForKey(key);
						if(values==null)
							continue;
						// A dictionary thumbnail is flattened, so callers read the creator image
						// from the creator map's width, height, @1x and @2x entries, not from
						// thumbnail_img; a string thumbnail is stored under thumbnail_img as-is.
						if(key.equals(THUMB_IMG)==true && values.getClass().equals(NSDictionary.class)){
							NSDictionary thumb_img = (NSDictionary)values;
							creatordata.put(WIDTH, ((NSString) thumb_img.objectForKey(WIDTH)).toString());
							creatordata.put(HEIGHT, ((NSString) thumb_img.objectForKey(HEIGHT)).toString());
							urls = (NSDictionary) thumb_img.objectForKey(URLS);
							creatordata.put(ICON_SMALL, ((NSString) urls.objectForKey(ICON_SMALL)).toString());
							creatordata.put(ICON_LARGE, ((NSString) urls.objectForKey(ICON_LARGE)).toString());
						}else{
							if(values.getClass().equals(NSString.class))
							creatordata.put(key, values.toString());
						}
					}
					// CREATOR is always set for a parsed user entry, even when the map is empty.
					itemData.put(CREATOR, creatordata);
					
					//associateddata
					HashMap<String, Object> associatedData = new HashMap<String, Object>();
					NSObject values = ((NSDictionary) itemObjs).objectForKey(ASSOCIATED_CONTENT);
					
					// Unlike the official branch, the value is type-checked first, so a missing or
					// non-dictionary associatedContent is ignored instead of throwing, and no
					// ASSOCIATED_CONTENT entry is added.
					if(values!=null && values.getClass()!=null && values.getClass().equals(NSDictionary.class))
					{
						{
							icon = (NSDictionary) ((NSDictionary) itemObjs).objectForKey(ASSOCIATED_CONTENT);
							for (String key : ASSOCIATED_CONTENT_KEYS) {
								values = icon.objectForKey(key);
								if(values==null)
									continue;
								
								if (key.equals(THUMB_IMG) == true && values.getClass().equals(NSDictionary.class)){
									NSDictionary thumb_img = (NSDictionary)values;
									associatedData.put(WIDTH, ((NSString) thumb_img.objectForKey(WIDTH)).toString());
									associatedData.put(HEIGHT, ((NSString) thumb_img.objectForKey(HEIGHT)).toString());
									urls = (NSDictionary) thumb_img.objectForKey(URLS);
									associatedData.put(ICON_SMALL, ((NSString) urls.objectForKey(ICON_SMALL)).toString());
									associatedData.put(ICON_LARGE, ((NSString) urls.objectForKey(ICON_LARGE)).toString());
								} else if(values.getClass().equals(NSString.class))
									associatedData.put(key, values.toString());
							}
							itemData.put(ASSOCIATED_CONTENT, associatedData);
						}
					}
					usersItems.add(itemData); 
				}
			}
		} catch (Exception e) {
			// Parse failures are logged rather than rethrown, so the constructor completes and
			// callers can only tell how far it got from the two counts.
			Logger.loge(TAG, e.getMessage());
		}
	}
	
	/**
	 * Get a merged list of official and user items, or null if either list
	 * holds fewer than limit items.
 	 * @param limit
	 */
	public ArrayList<HashMap<String, Object>> getMergedRecentActivity(int limit){
		ArrayList<HashMap<String, Object>> items = null;
		try{
			items = new ArrayList<HashMap<String, Object>>();
			for(int i = 0;i<limit;i++){
				items.add(officialItems.get(i));
			}
			for(int i = 0;i<limit;i++){
				items.add(usersItems.get(i));
			}
		}catch(Exception e){
			Logger.loge(TAG, e.getMessage());
			items = null;
		}
		return items;
	}
	
	/**
	 * Get recent activity items by type.
	 * Valid types OFFICIAL and USERS;
	 * @param type
	 * @return
	 */
	public ArrayList<HashMap<String, Object>> getRecentActivity(String type){
		// Returns the internal list itself, not a copy. The comparison is case-sensitive, so
		// "Official" falls through to null.
		try{
			if(Utils.isEmpty(type))
				return null;
			
			if(type.equals(OFFICIAL))
				return officialItems;
			else if(type.equals(USERS))
				return usersItems;
		}catch(Exception e){
			Logger.loge(TAG, e.getMessage());
		}
		return null;
	}
	
	/**
	 * Counts only entries that finished parsing before any failure.
	 */
	public int getOfficialCount(){
		return officialItems.size();
	}
	
	public int getUserCount(){
		return usersItems.size();
	}
	
}
