/*
 * Downloads bytes through HttpClient, parses them with PropertyListParser and fills three results:
 * a list of feature maps from "features", a list of category maps from "categories", and a single
 * feature map from "feature". Only values whose class is exactly NSString are copied, so nested
 * arrays or dictionaries, such as those under children, are not kept. Each stage has its own catch
 * that logs and carries on, so the constructor throws nothing. A failed stage keeps whatever it
 * gathered before the error, and the collections are never null.
 */
package com.zalralor.models;

import android.content.Context;

import com.zalralor.helpers.HttpClient;
import com.zalralor.helpers.Logger;
import com.zalralor.plist.NSArray;
import com.zalralor.plist.NSDictionary;
import com.zalralor.plist.NSObject;
import com.zalralor.plist.NSString;
import com.zalralor.plist.PropertyListParser;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * Handles the content in the Features Plist. 
 * DataModel is a hashmap and arraylist type
 */
public class FeaturesDataModel implements Serializable {

	private static final long	serialVersionUID	= 1L;
		
	public static final String	TAG					    = FeaturesDataModel.class.getName();
	
	public static final String  ID                = "id";
	public static final String  ENTITY_ID         = "entity_id";
	public static final String  CATEGORY_ID       = "category_id";
	public static final String  SECTION_ID        = "section_id";
	public static final String	CONTENT_GUID			  = "content_guid";
	public static final String	URL                 = "url";
	public static final String	IMGURL		          = "imgurl";
	public static final String	TITLE			          = "title";
	public static final String	CREATED			        = "created";
	public static final String	SEQUENCE			      = "sequence";
	public static final String  IMG_HEIGHT          = "img_height";
	
	// category keys
	public static final String  PARENT_ID           = "parent_id";
	public static final String  NAME                = "name";
	public static final String  CATEGORIES          = "categories";
	public static final String  BG_IMAGE            = "bg_image";
	public static final String  ROW_IMAGE           = "row_image";
	public static final String  FEATURED_IMAGE      = "featured_image";
	public static final String  CHILDREN            = "children";
	
	public static final String  FEATURE             = "feature";
	public static final String  FEATURES            = "features";
	
	private static final String[] FEATURE_KEYS = {
	                                      ID, ENTITY_ID, CATEGORY_ID, SECTION_ID,	CONTENT_GUID,	URL,
	                                      IMGURL, IMG_HEIGHT, TITLE, SEQUENCE, CREATED
	                                     };

	
	/**
	 * CHILDREN and FEATURE are listed, but values under them are copied only when they are plain
	 * strings.
	 */
	private static final String[] CATEGORY_KEYS = {
	                                      ID, PARENT_ID, SECTION_ID, URL, NAME, CHILDREN,
	                                      FEATURE, BG_IMAGE, ROW_IMAGE, FEATURED_IMAGE
	                                      };
	
	/**
	 * featureItems and categoryItems hold one map per dictionary element, in array order;
	 * featureItem is the lone top-level feature and stays an empty map when it is not read.
	 */
	private ArrayList<HashMap<String, Object>> featureItems;
	private HashMap<String, Object> featureItem;
	
	private ArrayList<HashMap<String, Object>> categoryItems;
	
	public FeaturesDataModel(String url, Context context) {
		categoryItems = new ArrayList<HashMap<String, Object>>();
		featureItems  = new ArrayList<HashMap<String, Object>>();
		featureItem   = new HashMap<String, Object>();
		
		HttpClient client = HttpClient.getInstance(context);
		
		// The bytes go straight to the parser; a failure there, including a root that is not a
		// dictionary, lands in the outermost catch and leaves every collection empty.
		byte[] data   = client.getBinaryBytes(url); 
		try {
			NSDictionary rootDict = (NSDictionary) PropertyListParser.parse(data);

			// Errors here are only logged, so a missing features list
			// does not stop the categories from loading
			try {
				
				NSArray featuresArray = (NSArray)rootDict.objectForKey(FEATURES);
				HashMap<String, Object> map;
				
				for (NSObject feature : featuresArray.getArray()) {
					
					// The exact-class check skips elements that are not dictionaries, so positions
					// in featureItems can differ from positions in the plist array.
					if (feature.getClass().equals(NSDictionary.class)) {
						
						map = new HashMap<String, Object>();
						
						for (String key : FEATURE_KEYS) {
							NSObject nsobj = ((NSDictionary) feature).objectForKey(key);
							if (nsobj != null)
								if (nsobj.getClass().equals(NSString.class))
									map.put(key, nsobj.toString());
						}
						
						// A dictionary with no string fields still adds an empty map, which counts
						// toward getFeatureCount.
						featureItems.add(map);
					}
						
				}
			}
			catch (Exception e) {
				Logger.loge(TAG, e.getMessage());
			}

			// Check for the nav categories
			try {
				

				// Get the nav categories if it exists
				NSArray categoriesArray = (NSArray) rootDict.objectForKey(CATEGORIES);
				HashMap<String, Object> categoryMap;
				
				for (NSObject category : categoriesArray.getArray()) {
				  
					if (category.getClass().equals(NSDictionary.class)) {
						categoryMap = new HashMap<String, Object>();
						
						for (String key : CATEGORY_KEYS) {
							NSObject nsobj = ((NSDictionary) category).objectForKey(key);
							if (nsobj != null)
								if (nsobj.getClass().equals(NSString.class))
									categoryMap.put(key, nsobj.toString());
						}
						
						categoryItems.add(categoryMap);
					}
				}
				
				// get the single feature for the category
				NSDictionary featureDict = (NSDictionary) rootDict.objectForKey(FEATURE);
				
				// This read shares the categories try block, so a missing or malformed categories
				// array skips it and featureItem stays empty even when a feature dictionary
				// exists.
				for (String key : FEATURE_KEYS) {
					NSObject nsobj = featureDict.objectForKey(key);
					if (nsobj != null)
						if (nsobj.getClass().equals(NSString.class))
							featureItem.put(key, nsobj.toString());
				}
			}
			catch (Exception e) {
				Logger.loge(TAG, e.getMessage());
			}
			
		} catch (Exception e) {
			Logger.loge(TAG, e.getMessage());
		}
	}
	
	
  /**
   * Returns the list itself; getFeatureCount reports its size.
   */
  public ArrayList<HashMap<String, Object>> getItems() {
		return featureItems;
	}
  
  public int getFeatureCount() {
    return featureItems.size();
  }
	
	public ArrayList<HashMap<String, Object>> getCategories() {
	  return categoryItems;
	}
	
	public HashMap<String, Object> getItem() {
	  return featureItem;
	}
}
