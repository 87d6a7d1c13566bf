/*
 * Parses a friends list from an input stream into DataRow objects with the fields in keys, and
 * getExternalFriendsFiltered then selects rows by two text flags. There is one row per dictionary
 * under "friends", keys are set before each read and failed reads are logged. The filter runs in
 * two passes, first on appUser and then on following, so the result meets both conditions.
 */
package com.zalralor.models;

import com.zalralor.helpers.Logger;
import com.zalralor.helpers.Utils;
import com.zalralor.xml.AbstractReader;
import com.zalralor.xml.PlistFactory;
import com.zalralor.xml.PlistProperties;
import com.zalralor.xml.PlistReaderException;

import java.io.IOException;
import java.io.InputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Vector;

public class FriendsExternalDataModel implements Serializable {

	private static final long	serialVersionUID = 1L;
		
	public static final String TAG             = FriendsExternalDataModel.class.getName();
	public static final String	FRIENDS          = "friends";
	public static final String	TWITTER_ID       = "twitter_id";
	public static final String  DEVICE_ID      = "device_id";
	public static final String  NICKNAME       = "nickname";
	public static final String  PIC            = "pic";
	public static final String  URL            = "url";
	public static final String  APP_USER       = "appUser";
	public static final String  FOLLOWING      = "following";	
	public static final String  FOLLOWER       = "follower";
	public static final String  FRIEND         = "friend";
	public static final String  BLOCKED        = "blocked";
	
	private String[] keys = {
	                            TWITTER_ID, NICKNAME, PIC,	URL,
	                            APP_USER, DEVICE_ID,
	                            FOLLOWING, FOLLOWER, FRIEND, BLOCKED
	                        };
		
	private ArrayList<DataRow> items = new ArrayList<>();
	
	public FriendsExternalDataModel(InputStream is) throws PlistReaderException, IOException, EmptyPlistException {
        AbstractReader reader = PlistFactory.createReader();
        PlistProperties props = reader.parse(is);
        
        // A failed lookup reaches the caller as PlistReaderException; only an empty vector becomes
        // EmptyPlistException.
        Vector<PlistProperties> dicts = (Vector<PlistProperties>) props.getPropertyRecursive(FRIENDS);
        
        if (dicts.isEmpty())
          throw new EmptyPlistException();
        
        for (int i = 0; i < dicts.size(); i++) {
        	DataRow data = new DataRow();
        	data.values	= new String[keys.length];
        	data.keys   = new String[keys.length];
        	
        	for (int j = 0; j < keys.length; j++) {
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
	
	public ArrayList<DataRow> getExternalFriends() {
		return items;
	}
	
	/**
	 * Example: with fromApp true and selectFollowing false, a row with appUser "TRUE" and
	 * following empty or "false" is kept, and one whose following is "true" is dropped.
	 */
	public ArrayList<DataRow> getExternalFriendsFiltered(boolean fromApp, boolean selectFollowing) {
	  ArrayList<DataRow> set = new ArrayList<DataRow>();
	  
	  for (DataRow row : items) {
	    String isAppUser = row.getValue(APP_USER);
	    if (fromApp) {
        if (!Utils.isEmpty(isAppUser) && isAppUser.equalsIgnoreCase("true"))
          set.add(row);
      } else {
        // A flag counts as false when Utils.isEmpty accepts it or it reads "false" in any case;
        // other text, such as "yes", fails both branches, so that row is left out in either mode.
        if (Utils.isEmpty(isAppUser) || isAppUser.equalsIgnoreCase("false"))
          set.add(row);
      }
	    
	  }
	  
	  // The second pass reads only rows kept by the first, so the result keeps plist order.
	  ArrayList<DataRow> rslt = new ArrayList<DataRow>();
	  
	  for (DataRow row : set) {
      String isFollowing = row.getValue(FOLLOWING);
      if (selectFollowing) {
        if (!Utils.isEmpty(isFollowing) && isFollowing.equalsIgnoreCase("true"))
          rslt.add(row);
      } else {
        if (Utils.isEmpty(isFollowing) || isFollowing.equalsIgnoreCase("false"))
          rslt.add(row);
      }
      
    }
	  
    return rslt;
	}
	
}
