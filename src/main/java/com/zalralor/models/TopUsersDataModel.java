/*
 * Finds the "users" array in a plist by recursive lookup and turns each element into a DataRow
 * with device id, total, nickname and profile image as strings, keeping the array order. An array
 * with no entries throws EmptyPlistException, so a built model always has at least one row.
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

public class TopUsersDataModel implements Serializable{
	private static final long serialVersionUID = 1L;
	public static final String TAG = TopUsersDataModel.class.getName();
	
	public static final String USERS = "users";
	
	public static final String DEVICE_ID = "device_id";
	public static final String TOTAL = "total";
	public static final String NICKNAME = "nickname";
	public static final String PROFILE_IMAGE = "profile_image";
	
	
	public static final String DAILY = "daily";
	public static final String WEEKLY = "weekly";
	public static final String MONTHLY = "monthly";
	public static final String ALL_TIME = "all";
	
	/**
	 * The order here sets each field's index in every row's parallel keys and values arrays.
	 */
	private static final String[] KEYS = {
		DEVICE_ID,
		TOTAL,
		NICKNAME,
		PROFILE_IMAGE
    };
	
	private ArrayList<DataRow> items = new ArrayList<DataRow>();
	
	public TopUsersDataModel(String url, Context context) throws PlistReaderException, IOException, EmptyPlistException{
		AbstractReader reader = PlistFactory.createReader();
        Vector<PlistProperties> dicts = (Vector<PlistProperties>) reader.parse(url, context).getPropertyRecursive(USERS);
        if(dicts.size()==0)
        	throw new EmptyPlistException();
        
    	for(int i = 0;i<dicts.size();i++){
    		DataRow data = new DataRow();
    		data.values = new String[KEYS.length];
    		data.keys = new String[KEYS.length];
    		for(int m = 0;m<KEYS.length;m++){
    			try {
    				// As in the other models, a key whose read throws PlistReaderException leaves
    				// both slots null, the error is logged, and the row is still added.
    				data.values[m] = (String) dicts.get(i).getProperty(KEYS[m]);
		    		data.keys[m] = KEYS[m];
				} catch (PlistReaderException e) {
					Logger.loge(TAG, e.getMessage());
				}
    		}
    		items.add(data);
    	}
	}
	
	public ArrayList<DataRow> getItems(){
		return items;
	}
	
}
