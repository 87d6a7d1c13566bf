/*
 * Reads a show's photos from a plist at a URL into rows and finds a photo's position by guid. The
 * constructor takes "photos" with a direct getProperty rather than a recursive search. It does not
 * reject an empty list, so zero photos gives an empty items list. getItemIndex and getData both
 * use that one list.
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

public class TourPhotosDataModel implements Serializable{
	private static final long serialVersionUID = 1L;
	public static final String TAG = TourPhotosDataModel.class.getName();
	
	private ArrayList<DataRow> items;
	
	public static final String PHOTOS = "photos";
	
	public static final String ID = "id";
	public static final String GUID = "guid";
	public static final String ENTITY_ID= "entity_id";
	public static final String SHOW_ID= "show_id";
	public static final String IMGPATH = "imgpath";
	public static final String CREATED = "created";
	public static final String CAPTION = "caption";
	public static final String DEVICE_ID = "device_id";
	public static final String WIDTH = "width";
	public static final String HEIGHT = "height";
	public static final String COMMENTS = "comments";
	public static final String THUMBNAIL = "thumbnail";
	public static final String FULLSIZE = "fullsize";
	
	private String[] keys = new String[] {ID, GUID, ENTITY_ID, SHOW_ID, IMGPATH, CREATED, CAPTION, DEVICE_ID, WIDTH, HEIGHT, COMMENTS, THUMBNAIL, FULLSIZE };
	
	public TourPhotosDataModel(String url,Context ctx) throws PlistReaderException, IOException, EmptyPlistException {
		Vector<PlistProperties> dicts;
		AbstractReader reader = PlistFactory.createReader();
		PlistProperties props = reader.parse(url,ctx);
		dicts = (Vector<PlistProperties>) props.getProperty(PHOTOS);
		
		items = new ArrayList<DataRow>();
		
		for (int i = 0; i < dicts.size(); i++) {
			
			DataRow row = new DataRow();
			
			row.values = new String[keys.length];
			row.keys = new String[keys.length];		
			
			for(int j = 0; j < keys.length; j++) {
				try {
					// The key is stored only after the read succeeds, so when getProperty throws
					// PlistReaderException both slots stay null; other exceptions, such as a
					// failed cast, are not caught and end construction.
					row.values[j] = (String)dicts.get(i).getProperty(keys[j]);
					row.keys[j] = keys[j]; 
				} catch (PlistReaderException e) {
					Logger.loge(TAG, e.getMessage()); 
					
				}
			}
				items.add(row);
		}
	}
	
	/**
	 * Position of the first row whose guid equals key, or null when none does, so the Integer must
	 * be checked before unboxing; guids [a, b] with key b give 1.
	 */
	public Integer getItemIndex(String key){
		Integer i=0;	
		for(DataRow row:items){
			if(row.getValue(GUID).equals(key)){
				return i;
			}else{
				i++;
			}
		}
		return null;
		
		
	}
	public ArrayList<DataRow> getData() {
		return items;
	}
}
