/*
 * Loads the users going to a show from a plist at a URL into rows. The constructor finds the
 * "going_users" entries and throws EmptyPlistException when there are none. It then copies each
 * user's fields in KEYS order into a DataRow, and getItems hands back that list.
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

public class TourGoingUsersDataModel implements Serializable{
	
	private static final long serialVersionUID = 1L;
	
	public static final String TAG = TourGoingUsersDataModel.class.getName();
	    
	    //going
	    public static final String GOING_USERS = "going_users";
	    public static final String GU_NICKNAME = "nickname";
	    public static final String GU_ID = "id";
	    public static final String GU_TW_IMAGE = "tw_image";
	    public static final String GU_FB_IMAGE = "fb_image";
	    public static final String GU_PROFILE_IMAGE = "profile_image";
	   
    private static final String[] KEYS = new String[] { 
    	GU_NICKNAME,GU_ID,GU_TW_IMAGE,GU_FB_IMAGE,GU_PROFILE_IMAGE
    };
  
    private ArrayList<DataRow> items;

    public TourGoingUsersDataModel(String url,Context ctx) throws PlistReaderException, IOException, EmptyPlistException {
    	items = new ArrayList<DataRow>();
    	Vector<PlistProperties> dicts=null;
		AbstractReader reader = PlistFactory.createReader();
		PlistProperties props = reader.parse(url,ctx);
		dicts = (Vector<PlistProperties>) props.getPropertyRecursive(GOING_USERS);
		
		if(dicts.isEmpty()){
			throw new EmptyPlistException();
		}
	
		for(int i=0;i < dicts.size(); i++){
			DataRow go = new DataRow();

			go.values = new String[KEYS.length];
			go.keys = new String[KEYS.length];
			for(int j=0; j < KEYS.length; j++) {
				try{
				// The key is assigned before the read inside the same try, so it is always set; a
				// failed read or cast is logged and leaves only the value null.
				go.keys[j] = KEYS[j];
				go.values[j] = (String)dicts.get(i).getProperty(KEYS[j]);
				}catch(Exception e){
					Logger.loge(TAG, e.getMessage()); 
				}
			}		
			items.add(go);
		}
	} 
    
	/**
	 * Returns the model's own list, not a copy.
	 */
	public ArrayList<DataRow> getItems() {
		return items;
	}
	

}
