/*
 * Loads a friend list from a plist at a URL into DataRow objects, one per dictionary found under
 * "friends", with the fields listed in keys. A failed lookup reaches the caller as
 * PlistReaderException, and an empty list raises EmptyPlistException. A field that cannot be read
 * is logged and left null. getFriend finds a friend by device id, and the static getAccountTypes
 * builds a fixed pair of account rows from app resources without reading any plist.
 */
package com.zalralor.models;

import android.content.Context;

import com.zalralor.NinjaTune.R;
import com.zalralor.helpers.Logger;
import com.zalralor.xml.AbstractReader;
import com.zalralor.xml.PlistFactory;
import com.zalralor.xml.PlistProperties;
import com.zalralor.xml.PlistReaderException;

import java.io.IOException;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Vector;

public class FriendsDataModel implements Serializable {

	private static final long	serialVersionUID	= 1L;
		
	public static final String	TAG					      = FriendsDataModel.class.getName();
	public static final String	FRIENDS				    = "friends";
	public static final String	DEVICE_ID 	      = "device_id";
	public static final String	NICKNAME			    = "nickname";
	public static final String	ACCOUNT_NAME			= "account_name";
	public static final String	ACCOUNT_ICON			= "account_icon";
	public static final String	NAME				      = "name";
	public static final String	TWITTER_ID		    = "twitter_id";
	public static final String	FACEBOOK_ID			  = "facebook_id";
	public static final String	FOURSQUARE_ID			= "foursquare_id";
	public static final String	GOWALLA_ID			  = "gowalla_id";
	public static final String	PROFILE_IMAGE			= "profile_image";
	public static final String	FOLLOWING_SINCE			= "since";
	
	/**
	 * ACCOUNT_NAME and ACCOUNT_ICON are absent here; only getAccountTypes uses them.
	 */
	private String[] keys = {
	                            DEVICE_ID, NICKNAME, NAME,
	                            TWITTER_ID, FACEBOOK_ID, FOURSQUARE_ID, GOWALLA_ID,
	                            PROFILE_IMAGE, FOLLOWING_SINCE
	                        };
		
	private ArrayList<DataRow> items = new ArrayList<DataRow>();
	
	public FriendsDataModel(String url, Context context) throws PlistReaderException, IOException, EmptyPlistException {
		
        AbstractReader reader 	= PlistFactory.createReader();
        PlistProperties props	  = reader.parse(url, context);
        Vector<PlistProperties> dicts;
        
        dicts = (Vector<PlistProperties>) props.getPropertyRecursive(FRIENDS);
          
        if (dicts.isEmpty())
          throw new EmptyPlistException();
        
        for (int i = 0; i < dicts.size(); i++) {
        	DataRow data = new DataRow();
        	data.values	= new String[keys.length];
        	data.keys   = new String[keys.length];
        	
        	for (int j = 0; j < keys.length; j++) {
        	  // The key is set first, so every column stays named even when its read fails;
        	  // catching Exception also covers a value that is not a String.
        	  data.keys[j] = keys[j];
        	  try {
        		data.values[j] = (String) dicts.get(i).getProperty(keys[j]);
        	  } catch (Exception e) {
        	    Logger.loge(TAG, e.getMessage());
        	  }
        	}
        	
        	items.add(data);
        
        }
	}
	
	public ArrayList<DataRow> getFriends() {
		return items;
	}
	
	/**
	 * The values are resource ids turned into decimal strings, so they must be parsed back to int
	 * before use as resources; the twitter row comes first, then foursquare.
	 */
	public static ArrayList<DataRow> getAccountTypes() {
		ArrayList<DataRow> accountTypes = new ArrayList<DataRow>();
		
		DataRow data = new DataRow();
		data.keys   = new String[] {ACCOUNT_NAME, ACCOUNT_ICON};
		data.values = new String[] {String.valueOf(R.string.twitter), String.valueOf(R.drawable.twittericon)};
		accountTypes.add(data);
		
		data = new DataRow();
		data.keys   = new String[] {ACCOUNT_NAME, ACCOUNT_ICON};
		data.values = new String[] {String.valueOf(R.string.foursquare), String.valueOf(R.drawable.foursquareicon)};
		accountTypes.add(data);
		
		return accountTypes;
	}
	
	/**
	 * Return the friend whose device id matches the one given.
	 * @param id
	 * @return the matching row, null if not found.
	 */
	public DataRow getFriend(String id) {
    DataRow result = null;
    
    // Returns the first row whose device_id equals id, or null; later duplicates are never
    // reached.
    for (DataRow row : items)
      if (row.getValue(DEVICE_ID).equals(id)) {
        result = row;
        break;
      }
    
    return result;
  }
	
	/**
	 * Returns the number of parsed friends, which is zero when the list is empty.
	 */
	public int getCount() {
		int size = 0;
		try {
			size =  items.size();
		} catch (NullPointerException e) {
			//Eat it! It just means we don't have friends
		}
		return size;
	}
	
}
