/*
 * Downloads a comment plist over HTTP and reads out one focal comment from the "comment"
 * dictionary and a list of comments from the "comments" array. It also reads a total count. Each
 * comment is stored twice, as a HashMap and as a DataRow, with only string values copied. Any
 * exception while fetching or parsing is logged and swallowed. The model then keeps whatever was
 * filled before the failure, and total stays 0 if it was not reached.
 */
package com.zalralor.models;

import android.content.Context;

import com.zalralor.helpers.HttpClient;
import com.zalralor.helpers.Logger;
import com.zalralor.plist.NSArray;
import com.zalralor.plist.NSDictionary;
import com.zalralor.plist.NSObject;
import com.zalralor.plist.NSString;
import com.zalralor.plist.PropertyListParser;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;

public class CommentsDataModel implements Serializable {

	private static final long serialVersionUID = 1L;

	public static final String TAG = CommentsDataModel.class.getName();
	
	/**
	 * An instance field built from static constants declared at the end of the class; those
	 * constants are initialised before any instance exists.
	 */
	private String[] COMMENT_KEYS = {
			ID,
            TYPE_ID,
            BODY,
            DEVICE_ID,
            CREATED,
            PARENT_ID,
            ITEM_ID,
            APP_ID,
            IMGPATH,
            LAT,
            LON,
            REPLIES,
            TIMEAGO,
            NICKNAME,
            USER_ID,
            GUID,
            PROFILE_IMAGE,
            THUMBNAIL,
            FULLSIZE
	};
				
	/**
	 * items and itemsDataRow are filled together, so index i refers to the same comment in both
	 * lists.
	 */
	private ArrayList<HashMap<String, Object>> items;
	
	private HashMap<String, Object> item;
	
	private ArrayList<DataRow> itemsDataRow;
	
	private DataRow itemDataRow;
	
	private int total;

	
	public CommentsDataModel(String plistUrl, Context context) {
		
		items = new ArrayList<HashMap<String, Object>>();
		
		item = new HashMap<String, Object>();
		
		itemsDataRow = new ArrayList<DataRow>();
		
		itemDataRow = new DataRow();
	
		try {
			HttpClient http = HttpClient.getInstance(context);
		
			byte[] data = http.getBinaryBytes(plistUrl);
		
			NSDictionary rootDict = (NSDictionary)PropertyListParser.parse(data);
		  		
			// A missing "comment" dictionary is tolerated by the null check below, but a missing
			// "comments" array fails at getArray. The catch block then leaves both lists empty and
			// total at 0.
			NSDictionary commentDict = (NSDictionary)rootDict.objectForKey(COMMENT);		
		
			NSArray pListItems = (NSArray)rootDict.objectForKey(COMMENTS);
		
			NSObject[] propsList = pListItems.getArray();		
		
		if (commentDict != null) {
			
			for (String key : COMMENT_KEYS) {
				
				NSObject obj = commentDict.objectForKey(key);
				
				// Only NSString values are copied, so numeric or nested fields are left out of
				// both the map and the row.
				if (obj != null && obj.getClass().equals(NSString.class)) {
					
					item.put(key, obj.toString());
					itemDataRow.addData(key, obj.toString());
					
				}
				
			}									
		}
		
		for (NSObject o : propsList) {	
			
			// Array elements that are not dictionaries are skipped.
			if (o.getClass().equals(NSDictionary.class)) {	
				
				// This local item hides the field of the same name, and it holds only the current
				// list entry.
				HashMap<String, Object> item = new HashMap<String, Object>();
				DataRow itemData = new DataRow();
				
				for (String key : COMMENT_KEYS) {			
					
					NSObject obj = ((NSDictionary)o).objectForKey(key);
					
					if (obj != null && obj.getClass().equals(NSString.class)) {
						
						item.put(key, obj.toString());
						itemData.addData(key, obj.toString());
						
					}						
					
				}
				
				items.add(item);
				itemsDataRow.add(itemData);
			}								
		}			
		
		NSString totalRec = (NSString)rootDict.objectForKey(TOTAL);
	    
		// If the total is not numeric, the exception is caught, total stays 0, and the lists
		// already filled remain.
		total = Integer.parseInt(totalRec.toString());	 
		
		} catch (Exception e) {
			
			Logger.loge(TAG, e.getMessage());
			
		}		
				
	}
	
	/**
	 * A linear search that returns the position of the first comment with a matching guid, or null
	 * if none matches. A comment that lacks a guid throws NullPointerException at the equals call.
	 */
	public Integer getItemIndex(String guid) {
		
		Integer i = 0;
		
		for (HashMap<String, Object> map : items) {
			
			if (map.get(GUID).equals(guid)) {
				
				return i;
				
			}
			
			i++;
			
		}
		
		return null;
		
	}
	
	public HashMap<String, Object> getComment() {
		
		return item;
		
	}
	
	public ArrayList<HashMap<String, Object>> getComments() {
				
		return items;		
		
	}
	
	public ArrayList<DataRow> getCommentsDataRows() {
		
		return itemsDataRow;
		
	}
	
	public DataRow getCommentDataRow() {
		
		return itemDataRow;
		
	}

	public int getCount() {
		
		int size = 0;
		
		try {	
			
			size = items.size();
			
		} catch (Exception e) {			
			
		}
		
		return size;    	
		
	}
	
	public int getTotal() {
		
		return total;
		
	}
	
	public static final String COMMENT = "comment",
		
			COMMENTS = "comments",
				
			ID = "id",
			TYPE_ID = "type_id",
			BODY = "body",
			DEVICE_ID = "device_id",
			CREATED = "created",
			PARENT_ID = "parent_id",
			ITEM_ID = "item_id",
			APP_ID = "app_id",
			IMGPATH = "imgpath",
			LAT = "lat",
			LON = "lon",
			REPLIES = "replies",
			TIMEAGO = "timeago",
			NICKNAME = "nickname",
			USER_ID = "user_id",
			GUID = "guid",
			PROFILE_IMAGE = "profile_image",
			THUMBNAIL = "thumbnail",
			FULLSIZE = "fullsize",
			
			TOTAL = "total";	

}
