/*
 * Reads the "search" array of a plist through the factory-made reader and turns each dictionary
 * into a DataRow holding the seven KEYS as strings. getGroups collects the distinct u_date values
 * in first-seen order, and getChildren puts the rows into buckets under those values, so callers
 * pass the first result into the second to build a sectioned list. An empty array throws
 * EmptyPlistException instead of producing an empty model.
 */
package com.zalralor.models;

import android.content.Context;

import com.zalralor.helpers.Logger;
import com.zalralor.xml.AbstractReader;
import com.zalralor.xml.PlistFactory;
import com.zalralor.xml.PlistProperties;
import com.zalralor.xml.PlistReaderException;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Vector;

public class SearchDataModel {
	public static final String TAG = SearchDataModel.class.getName();
	
	public static final String SEARCH = "search";
	
	public static final String BODY = "body";
	public static final String IMGURL = "imgurl";
	public static final String CREATED = "created";
	public static final String TYPE = "type";
	public static final String GUID = "guid";
	public static final String CONTROLLER = "controller";
	public static final String U_DATE = "u_date";
	
	public static final String SEARCH_TYPE_SHOWS = "shows";
	public static final String SEARCH_TYPE_MUSIC = "music";
	public static final String SEARCH_TYPE_PHOTOS = "photos";
	public static final String SEARCH_TYPE_SHOW_PHOTOS = "showphotos";
	public static final String SEARCH_TYPE_VIDEOS = "videos";
	public static final String SEARCH_TYPE_NEWS = "news";
	public static final String SEARCH_TYPE_COMMENTS = "comments";
	public static final String SEARCH_TYPE_FANWALL = "fanwall";
	
	/**
	 * The order of this array fixes the index of each field in every DataRow's parallel keys and
	 * values arrays.
	 */
	private static final String[] KEYS = {
		BODY,
		IMGURL,
		CREATED,
		TYPE,
		GUID,
		CONTROLLER,
		U_DATE,
    };
	
	private ArrayList<DataRow> items = new ArrayList<DataRow>();
	
	public SearchDataModel(String url, Context context) throws PlistReaderException, IOException, EmptyPlistException{
		AbstractReader reader = PlistFactory.createReader();
        // The cast is unchecked; the elements are treated as PlistProperties only when each row is
        // filled.
        Vector<PlistProperties> dicts = (Vector<PlistProperties>) reader.parse(url, context).getProperty(SEARCH);
        if(dicts.isEmpty())
        	throw new EmptyPlistException();
        
    	this.items = new ArrayList<DataRow>();
    	DataRow data;
    	for(int i = 0;i<dicts.size();i++){
    		data = new DataRow();
    		data.values = new String[KEYS.length];
    		data.keys = new String[KEYS.length];
    		for(int m = 0;m<KEYS.length;m++){
    			try {
    				// keys[m] is set only after the value read succeeds, so a key that throws
    				// leaves both slots null at index m, and the row is still added.
    				data.values[m] = (String) dicts.get(i).getProperty(KEYS[m]);
		    		data.keys[m] = KEYS[m];
				} catch (PlistReaderException e) {
					Logger.loge(TAG, e.getMessage());
				}
    		}
    		items.add(data);
    	}
	}
	
	/**
	 * 
	 * @return ArrayList<DataRow>
	 */
	public ArrayList<DataRow> getItems(){
		return items;
	}
	
	/**
	 * Distinct u_date values in item order.
	 */
	public ArrayList<String> getGroups(){
		// Uses a linear contains check, so the work grows with the square of the item count. For
		// example, rows with u_date A, B, A, C give [A, B, C].
		ArrayList<String> groups = new ArrayList<String>();
		for (DataRow dataRow : items) {
			try{
				String val = dataRow.getValue(U_DATE);
				if(!groups.contains(val))
					groups.add(val);
			}catch(Exception e){
				Logger.loge(TAG, e.getMessage());
			}
		}
		return groups;
	}
	
	/**
	 * Items grouped by their u_date value.
	 * @param groups
	 */
	public Hashtable<String, ArrayList<DataRow>> getChildren(ArrayList<String> groups){
		// Scans every item once per group. A row whose u_date lookup or comparison throws, for
		// example on a null value, is logged and skipped. Rows whose u_date is not in groups are
		// left out. Because Hashtable rejects null keys, a null group makes put throw.
		Hashtable<String, ArrayList<DataRow>> data = new Hashtable<String, ArrayList<DataRow>>();
		for (String group : groups) {
			ArrayList<DataRow> children = new ArrayList<DataRow>(); 
			for (DataRow dataRow : items) {
				try{
					if(dataRow.getValue(U_DATE).equals(group))
						children.add(dataRow);
				}catch(Exception e){
					Logger.loge(TAG, e.getMessage());
				}
			}
			data.put(group, children);
		}
		return data;
	}
}
