/*
 * Loads an album list from a plist at a URL and turns each dictionary under "albums" into a
 * DataRow holding the fields named in keys, in that order. The constructor does all parsing once,
 * and getData, getItem and getPosition then read the same items list, matching rows by their guid
 * value. A failed read of "albums" or an empty list raises EmptyPlistException, while a single
 * unreadable field is only logged and its row is still added.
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

public class DiscographyDataModel implements Serializable {

	private static final long	serialVersionUID	= 1L;
		
	public static final String	TAG					    = DiscographyDataModel.class.getName();
	
	public static final String  KEY_ID              = "id";
	public static final String  KEY_BAND_ID     	  = "band_id";
	public static final String	KEY_GUID			        = "guid";
	public static final String	KEY_DESCRIPTION			= "description";
	public static final String	KEY_RECORD_LABEL		  = "record_label";
	public static final String	KEY_RELEASE_YEAR    	= "release_year";
	public static final String	KEY_CREATED			      = "created";
	public static final String	KEY_TITLE			        = "title";
	public static final String	KEY_URL				        = "url";
	public static final String	KEY_URL_LINKSARE    	= "url_linkshare";
	public static final String	KEY_THUMBNAIL       	= "thumbnail";
	public static final String	KEY_FULLSIZE        	= "fullsize";
  public static final String  KEY_SEVEN_DIGITAL_URL = "7digital_url";
  public static final String  KEY_CFIMAGE           = "cfimage";
	public static final String	KEY_ALBUMS	        	= "albums";
	
	/**
	 * This array fixes the column order of every row's keys and values arrays, so index j in a row
	 * always refers to keys[j].
	 */
	private static final String[] keys = {
	                                      KEY_BAND_ID, KEY_GUID, KEY_ID, KEY_DESCRIPTION, KEY_RECORD_LABEL, KEY_RELEASE_YEAR, 
	                                      KEY_CREATED, KEY_TITLE, KEY_URL, KEY_URL_LINKSARE, KEY_THUMBNAIL, KEY_FULLSIZE,
	                                      KEY_SEVEN_DIGITAL_URL, KEY_CFIMAGE
	                                     };
	
	private ArrayList<DataRow> items;
	
	/**
	 * Throws EmptyPlistException when reading "albums" fails or yields no dictionaries;
	 * IOException from the reader passes straight through to the caller.
	 */
	public DiscographyDataModel(String url, Context context) throws IOException, EmptyPlistException {
		
        AbstractReader reader 	= PlistFactory.createReader();
        PlistProperties props	= reader.parse(url, context);
        
        Vector<PlistProperties> dicts;
        try {
        	dicts	= (Vector<PlistProperties>) props.getProperty(KEY_ALBUMS);
        } catch (PlistReaderException e) {
        	throw new EmptyPlistException();
        }
        
        if (dicts.isEmpty())
        	throw new EmptyPlistException();
        
        items	= new ArrayList<DataRow>();
        DataRow data;
        	
        for (int i = 0; i < dicts.size(); i++) {
        	data	= new DataRow();
        	data.values	= new String[keys.length];
        	data.keys = new String[keys.length];
        	for (int j = 0; j < keys.length; j++) {
        		try {
					data.values[j] = (String) dicts.get(i).getProperty(keys[j]);
					// keys[j] is set only after the read succeeds, so a field that throws leaves
					// both its key and its value slot null at index j.
					data.keys[j] = keys[j];
				} catch (PlistReaderException e) {
					Logger.loge(TAG, e.getMessage());
				}
        	}
        	items.add(data);
        }
        
	}
	
	public ArrayList<DataRow> getData() {
		return items;
	}
	
	/**
	 * Return the item that has the value for the guid key given.
	 * @param guid
	 */
	public DataRow getItem(String guid) {
	  DataRow result = null;
	  
	  // Linear scan that returns the first row whose guid value equals the argument, or null when
	  // none does; with duplicate guids the earliest row wins.
	  for (DataRow row : items)
	    if (row.getValue(KEY_GUID).equals(guid)) {
	      result = row;
	      break;
	    }
	  
	  return result;
	}
	
	/**
   * Return the array position of an album within the albums array.
   * @param guid
   * @return integer, -1 if not found.
   */
  public int getPosition(String guid) {
    int result = -1;
    
    // Same scan as getItem but returns the index, so the result lines up with getData(); for
    // example, a match on the third album gives 2.
    for (int i = 0; i < items.size(); i++)
      if (items.get(i).getValue(KEY_GUID).equals(guid)) {
        result = i;
        break;
      }
    
    return result;
  }

	
}
