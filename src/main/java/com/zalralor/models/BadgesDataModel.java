/*
 * Builds one HashMap per badge from the "badges" list found under a plist's "user" dictionary.
 * Callers can then get all badges, count them, or keep only those whose permission value appears
 * in a given list. Either constructor fills props and then calls setProperties, which reads it.
 * String values are stored as they are. A dictionary value, such as an image entry, becomes a
 * nested map of width, height and a further map of URLs keyed by scale.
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

public class BadgesDataModel implements Serializable {

	private static final long serialVersionUID = 1L;

	private ArrayList<HashMap<String, Object>> badges;
    
    public static final String TAG = BadgesDataModel.class.getName(),
    
    		BADGES = "badges",
            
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
            PERMISSION = "permission",
            EARNED = "earned",
            THUMBNAIL = "thumbnail_img",
            LARGE_IMG = "large_img",
            
            WIDTH = "width",
            HEIGHT = "height",
            URLS = "urls",
            ONE_X = "@1x",
            TWO_X = "@2x",
            
            PRIVATE = "private",
			ALL = "all",
			RESTRICTED = "restricted",
			DEVICE_ID = "device_id",
			
	   		USER = "user",
	   		IMAGES = "images";	   
    
    /**
     * Only these keys are copied out of each badge dictionary; any other key in the plist is
     * ignored.
     */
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
        PERMISSION,
        EARNED,
        THUMBNAIL,
        LARGE_IMG        
     	
    };
    
    /**
     * Keys read inside an image dictionary. Only URLS is expected to hold another dictionary, and
     * it comes last so the string keys are read first.
     */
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
     * Must be assigned before setProperties runs, because setProperties reads from it.
     */
    private PlistProperties props;
    
    public BadgesDataModel(PlistProperties props) throws Exception {
    	
    	badges = new ArrayList<HashMap<String, Object>>();
    	
    	this.props = props;
    	
    	setProperties();
    	
    }
    
    public BadgesDataModel(String plistFile, Context context) throws Exception {
    	
    	badges = new ArrayList<HashMap<String, Object>>();
    	
    	AbstractReader reader = PlistFactory.createReader();
    	
    	props = reader.parse(plistFile, context);
    	
    	setProperties();
    	
    }
   
    private void setProperties() throws Exception {
    	    	
    	// The badges sit one level down, inside the "user" dictionary, not at the root of the
    	// plist.
    	PlistProperties user_props = (PlistProperties) props.getProperty(USER);
    	
    	@SuppressWarnings("unchecked")
    	Vector<PlistProperties> badges_props = (Vector<PlistProperties>) user_props.getPropertyRecursive(BADGES);
    	    	
    	// A badge list with no entries throws EmptyPlistException, so the model is never built
    	// empty.
    	if (badges_props.size() <= 0) {
    		
    		throw new EmptyPlistException();
    		
    	}
    	
    	for (int i = 0; i < badges_props.size(); i++) {
    		
    		HashMap<String, Object> badge_data = new HashMap<String, Object>();
    		
    		for (String key : top_level_keys) {
    			
    			// Values that are neither a String nor a PlistProperties are skipped, which leaves
    			// that key absent from the badge map.
    			Object o = badges_props.get(i).getProperty(key, "");
    			
    			if (o instanceof String) {
    				
    				badge_data.put(key, o);
    				
    			} else if (o instanceof PlistProperties) {
    					    			
	    			PlistProperties tp = (PlistProperties) o;
	    			
	    			HashMap<String, Object> image_data = new HashMap<String, Object>();
	 
	    			for (String icon_key : icon_keys) {
	    				
	    				o = tp.getProperty(icon_key, "");
	    				
	    				if (o instanceof String) {
	    					
	    					image_data.put(icon_key, o);
	    					
	    				} else if (o instanceof PlistProperties) {
	    					
	    					// tp is reassigned to the URL dictionary here, so any icon key listed
	    					// after URLS would be looked up in that dictionary instead.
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
	    			
	    			// The nested result looks like THUMBNAIL -> {width, height, urls -> {@1x,
	    			// @2x}}, holding only the entries that were strings.
	    			badge_data.put(key, image_data);
	    			    			    			    			
    			}
    			    	    			
    		}
    			
    		badges.add(badge_data);    			
			
    	}
    	    	
    }
    
    public ArrayList<HashMap<String, Object>> getAllBadges() {
    	
    	return badges;
    	
    }
    
    public int getCount() {
    	
    	return badges.size();
    	
    }
    
    /**
     * Keeps the badges whose permission string is in filter. For example, the filter ["all",
     * "private"] keeps a badge marked "all" and drops one marked "restricted". A badge with no
     * permission entry passes only if filter contains null. The returned list holds the same map
     * objects as the full list.
     */
    public ArrayList<HashMap<String, Object>> getFilteredBadges(List<String> filter) {
    	
    	ArrayList<HashMap<String, Object>> badges_filtered = new ArrayList<HashMap<String, Object>>();
    	
    	for (HashMap<String, Object> badge_data : badges) {
    		
    		String permission = (String) badge_data.get(PERMISSION);
    		
    		if (filter.contains(permission)) {
    			
    			badges_filtered.add(badge_data);
    			
    		}
    		    		
    	}    	
    	
    	return badges_filtered;    	
    	
    }
    
}
