/*
 * Parses a favorites plist into a list of DataRow objects, one per dictionary found under
 * "favorites", each holding the seven KEYS fields in array order. The list is found with
 * getPropertyRecursive. A failed lookup, a value of the wrong type and an empty list each end
 * construction with EmptyPlistException. The TYPE_* constants name the kinds a favorite's type
 * field can be compared with, and nothing in this class reads them.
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

/**
 * Handles the content in the Favorites Plist data strings. Must match exactly. 
    <key>content_guid</key>
    <key>id</key>
    <key>created</key>
    <key>controller</key>
    <key>type</key>
    <key>imgurl</key>
    <key>body</key>
 *
 */

public class FavoritesDataModel implements Serializable {

	private static final long	serialVersionUID	= 1L;
		
	public static final String	TAG					    = FavoritesDataModel.class.getName();
  public static final String  FAVORITES     = "favorites";
  public static final String  CONTENT_GUID  = "content_guid";
  public static final String  ID            = "id";
  public static final String  CREATED       = "created";
  public static final String  CONTROLLER    = "controller";
  public static final String  TYPE          = "type";
  
  // CONSTANTS FOR THE TYPES OF CONTENT WE MAY BE!
  public static final String TYPE_PHOTOS      = "photos";
  public static final String TYPE_NEWS        = "news";
  public static final String TYPE_MUSIC       = "music";
  public static final String TYPE_VIDEOS      = "videos";
  public static final String TYPE_DISC        = "albums";
  public static final String TYPE_COMMENTS    = "comments";
  public static final String TYPE_SHOWS       = "shows";
  public static final String TYPE_FANWALL     = "fanwall";
  public static final String TYPE_ITEMS       = "items";
  public static final String TYPE_SHOW_PHOTOS = "showphotos";
  
	public static final String  IMGURL        = "imgurl";
  public static final String  BODY          = "body";
	
	/**
	 * Public, and index j of every row's keys and values corresponds to KEYS[j] whenever that
	 * field was read.
	 */
	public static final String[] KEYS = {
	                                      CONTENT_GUID,
	                                      ID,
	                                      CREATED,
	                                      CONTROLLER,
	                                      TYPE,
	                                      IMGURL,
	                                      BODY
	                                    };
	
	/**
	 * Filled only by the constructor; getItems returns this same list.
	 */
	private ArrayList<DataRow> items = new ArrayList<>();
	
	
	public FavoritesDataModel(String url, Context context) throws IOException, EmptyPlistException {
		
        AbstractReader reader 	= PlistFactory.createReader();
        PlistProperties props	  = reader.parse(url, context);
        
        Vector<PlistProperties> dicts;
        
        try {
          dicts	= (Vector<PlistProperties>) props.getPropertyRecursive(FAVORITES);
        } catch (ClassCastException e) {
          throw new EmptyPlistException();
        } catch (PlistReaderException e) {
          throw new EmptyPlistException();
        }
        
        if (dicts.isEmpty())
          throw new EmptyPlistException();

        for (int i = 0; i < dicts.size(); i++) {
          DataRow data = new DataRow();
          data.values = new String[KEYS.length];
          data.keys = new String[KEYS.length];
          
          for (int j = 0; j < KEYS.length; j++) {
            try {
              data.values[j] = (String) dicts.get(i).getProperty(KEYS[j]);
              // The key is stored only after its value is read, so a logged failure leaves index j
              // null in both arrays.
              data.keys[j]   = KEYS[j];
            } catch (PlistReaderException e) {
              Logger.loge(TAG, e.getMessage());
            }
          }
          
          items.add(data);
        }
	}
	
	
  public ArrayList<DataRow> getItems() {
		return items;
	}
	
}
