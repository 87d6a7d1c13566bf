/*
 * Loads one badge's detail plist and reduces it to a single map with two entries. The first is the
 * badge description, built like the badge list model: strings are kept, and image dictionaries
 * become nested maps of width, height and URLs keyed by scale. The second is a list of friends,
 * each a map of string fields under a fixed set of keys. All parsing happens in the constructor,
 * and getBadgeDetail returns the map it built.
 */
package com.zalralor.models;

import android.content.Context;

import com.zalralor.xml.AbstractReader;
import com.zalralor.xml.PlistFactory;
import com.zalralor.xml.PlistProperties;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Vector;

public class BadgesPreviewDataModel implements Serializable {

	private static final long serialVersionUID = 1L;

	/**
	 * Holds DESCRIPTION -> HashMap<String, Object> and FRIENDS -> List<HashMap<String, String>>.
	 */
	private HashMap<String, Object> badge;
    
    public static final String TAG = BadgesPreviewDataModel.class.getName(),
    
            BADGE = "badge",
            DESCRIPTION_MAP = "description",
            FRIENDS = "friends",
          
            ID = "id",
            TITLE = "title",
            DESCRIPTION = "description",
            THRESHOLD = "threshold",
            IMG_URL = "imgurl",
            RULE = "rule",
            GROUPING = "grouping",
            URL = "url",
            CREATED = "created",
            APP_ID = "app_id",
            BADGE_ID = "badge_id",
            UNLOCKED = "unlocked",
            EARNED = "earned",
            THUMBNAIL = "thumbnail_img",
            LARGE_IMG = "large_img",
            
            WIDTH = "width",
            HEIGHT = "height",
            URLS = "urls",
            ONE_X = "@1x",
            TWO_X = "@2x",            
            
            NICKNAME = "nickname",
            NAME = "name",
            PROFILE_IMAGE = "profile_image",
            DEVICE_ID = "device_id",
            GUID = "guid",
            BLOCKED = "blocked",
            TWITTER_ID = "twitter_id",
            FACEBOOK_ID = "facebook_id",
            GOWALLA_ID = "gowalla_id",
            FOURSQUARE_ID = "foursquare_id",
            SINCE = "since";
  
    
    private static final String[] top_level_keys = {
    	
    	ID,	
        TITLE,
        DESCRIPTION,
        THRESHOLD,
        IMG_URL,
        RULE,
        GROUPING,
        URL,
        CREATED,
        APP_ID,
        BADGE_ID,
        UNLOCKED,
        EARNED,
        THUMBNAIL,
        LARGE_IMG        
     	
    };
    
    private static final String[] icon_keys = {
    	
    	WIDTH,
    	HEIGHT,
    	URLS
    	
    };
    
    private static final String[] url_keys = {
    	
    	ONE_X,
    	TWO_X    	
    	
    };    
    
    /**
     * Every friend map receives each of these keys, because the loop calls put for all of them
     * whether or not the plist entry has the field.
     */
    private static final String[] friendKeys = {
    	
    	DEVICE_ID,  
    	GUID,       
    	BLOCKED,    
    	NICKNAME,   
    	NAME,       
    	PROFILE_IMAGE,
    	TWITTER_ID,   
    	FACEBOOK_ID,   
    	FOURSQUARE_ID,
    	GOWALLA_ID,   
    	SINCE
    	
    };    
    
        
    public BadgesPreviewDataModel(String plistFile, Context context) throws Exception {
   	
    	AbstractReader reader = PlistFactory.createReader();
    	
    	PlistProperties props = reader.parse(plistFile + "/true", context);
    	
    	PlistProperties badge_props = (PlistProperties) props.getProperty(BADGE);
    	// A fresh PlistProperties is passed as the fallback for a badge that has no description
    	// dictionary, so the loop below reads from that object instead of failing.
    	PlistProperties desc_prop = (PlistProperties) badge_props.getProperty(DESCRIPTION, new PlistProperties());  
    	
    	HashMap<String, Object> desc = new HashMap<String, Object>();
    	badge = new HashMap<String, Object>();

    	// The same conversion that BadgesDataModel applies to each badge is applied here to the
    	// single description dictionary.
    	for (String key : top_level_keys) {
			
			Object o = desc_prop.getProperty(key, "");
			
			if (o instanceof String) {
				
				desc.put(key, o);
				
			} else if (o instanceof PlistProperties) {
				
    			PlistProperties tp = (PlistProperties) o;
    			
    			HashMap<String, Object> image_data = new HashMap<String, Object>();
 
    			for (String icon_key : icon_keys) {
    				
    				o = tp.getProperty(icon_key, "");
    				
    				if (o instanceof String) {
    					
    					image_data.put(icon_key, o);
    					
    				} else if (o instanceof PlistProperties) {
    					
    					// tp now points at the URL dictionary, which is why URLS must stay last in
    					// icon_keys.
    					tp = (PlistProperties) o;
    					
    					HashMap<String, Object> urls_data = new HashMap<String, Object>();
    					
    					for (String url_key : url_keys) {
    						
    						o = tp.getProperty(url_key, "");
    						
    						if (o instanceof String) {
    							
    							urls_data.put(url_key, o);
    							
    						}
    						
    					}
    					
    					image_data.put(URLS, urls_data);
    					
    				}
    				    				
    			}
    			
    			// The nested image map replaces the raw dictionary under the same key, for example
    			// LARGE_IMG -> {width, height, urls -> {@1x, @2x}}.
    			desc.put(key, image_data);							
				
			}
		    	    			
		}
    	
    	badge.put(DESCRIPTION, desc);    	
    	
        @SuppressWarnings("unchecked")
		Vector<PlistProperties> friends_props = (Vector<PlistProperties>) badge_props.getPropertyRecursive(FRIENDS);    	
        
        List<HashMap<String, String>> frnds = new ArrayList<HashMap<String,String>>();
        
        // An empty friends list is allowed here and yields an empty list under FRIENDS; this model
        // throws no EmptyPlistException.
        int cnt = friends_props.size();
        
        for (int i = 0; i < cnt; i++) {
        	
        	HashMap<String, String> frnd_map = new HashMap<String, String>();
        	
        	for (String key : friendKeys) {
        		
        		// Each value is cast to String, so a friend field holding a dictionary or another
        		// non-string type throws ClassCastException out of the constructor.
        		frnd_map.put(key, (String)friends_props.get(i).getProperty(key, ""));
        		
        	}
        	
        	frnds.add(frnd_map);
        	
        }
        
        badge.put(FRIENDS, frnds);
    	    	    	
    }

    public HashMap<String, Object> getBadgeDetail() {
    	
    	return badge;
    	
    }
	
}
