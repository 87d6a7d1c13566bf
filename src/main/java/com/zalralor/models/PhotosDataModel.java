/*
 * Downloads a binary or XML plist of photos through the shared HttpClient and turns each
 * dictionary entry into a DataRow. Only string values for the listed keys are kept, so a row holds
 * just the keys that were present as strings. Lookups by guid scan the list in order and report a
 * match as the row, a nullable index, or a plain position.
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

public class PhotosDataModel implements Serializable {
	private static final long serialVersionUID = 1L;

	public static final String TAG = PhotosDataModel.class.getName();
	
	public static final String PHOTOS = "photos";
	public static final String GUID = "guid";
	public static final String CAPTION = "caption";
	public static final String COMMENTS = "comments";
	public static final String TYPE = "type";
	public static final String WIDTH = "width";
	public static final String HEIGHT = "height";
	public static final String THUMBNAIL = "thumbnail";
	public static final String ALLOW_SAVE = "allowSave";
	public static final String FULLSIZE = "fullsize";
	
	public static final String KEY_HIDDEN = "hidden";
	public static final String KEY_UNLOCK_GROUP_ID = "unlock_group_id";
	public static final String KEY_UNLOCK_METHOD = "unlock_method";
	
	public static final int PHOTO_NORMAL = 0;
	public static final int PHOTO_LOCKED = 1;
	public static final int PHOTO_UNLOCKED = 2;

	private String[] KEYS = {GUID,CAPTION,COMMENTS,TYPE,ALLOW_SAVE,WIDTH,HEIGHT,THUMBNAIL,FULLSIZE,KEY_HIDDEN,KEY_UNLOCK_GROUP_ID, KEY_UNLOCK_METHOD};

	private ArrayList<DataRow> items = new ArrayList<DataRow>();

	public PhotosDataModel(String url, Context ctx) {
    	// Any failure, whether download, parse or cast, is only logged. The model then keeps
    	// whatever rows were added before the failure, possibly none.
    	try {
			HttpClient httpClient = HttpClient.getInstance(ctx);
    		
    		byte[] bytes = httpClient.getBinaryBytes(url);

	    	NSDictionary rootDict = (NSDictionary)PropertyListParser.parse(bytes);
	    	NSArray array = (NSArray) rootDict.objectForKey(PHOTOS);
	    	
	    	for( NSObject obj: array.getArray()){
	    		// Entries in the photos array that aren't dictionaries are skipped without a row.
	    		if( obj.getClass().equals(NSDictionary.class) ){
	    			NSDictionary dict = (NSDictionary)obj;
	    			
	    			DataRow row = new DataRow();
	    			for( String key: KEYS ){
	    				obj = dict.objectForKey(key);
	    				// Non-string values, such as numbers or booleans, are left out of the row.
	    				if( obj != null && obj.getClass().equals(NSString.class)){
	    					String value = obj.toString();
	    					row.addData(key, value );
	    				}
	    			}
	    			items.add(row);
	    		}
	    	}
    	} catch (Exception e) {
			Logger.loge(TAG, e.getMessage());
		}
	}
	
	public ArrayList<DataRow> getData(){
		return items;
	}
	
	public DataRow getItem(String guid){
		DataRow out = null;
		
		for( DataRow row: items ){
			if( row.getValue(GUID).equals(guid)){
				out = row;
				break;
			}
		}
		
		return out;
	}
	
	/**
	 * Returns null rather than -1 when no row has this guid.
	 */
	public Integer getItemIndex(String guid){
		int i = 0;
		for( DataRow row: items ){
			if( row.getValue(GUID).equals(guid)){
				return i;
			}
			i+=1;
		}
		
		return null;
	}
	
	/**
	 * When no guid matches, the loop runs to the end, so the result equals items.size() rather
	 * than a sentinel.
	 */
	public int getPosition(String guid){
		int i = 0;
		
		for( DataRow row: items ){
			if( row.getValue(GUID).equals(guid)){
				break;
			}
			i +=1;
		}
		
		return i;
	}

}
