/*
 * Parses a plist holding two lists, "categories" and "featured", into DataRow objects with
 * parallel key and value arrays. It then offers filtered views of them. One view lists the child
 * categories of a given parent, headed by a synthetic "All" row. The other selects featured rows
 * by id and by the row's feature setting: "main", "sub" or "both". Category rows carry a CHILDREN
 * field, while featured rows do not.
 */
package com.zalralor.models;

import android.content.Context;

import com.zalralor.helpers.Logger;
import com.zalralor.helpers.Utils;
import com.zalralor.xml.AbstractReader;
import com.zalralor.xml.PlistFactory;
import com.zalralor.xml.PlistProperties;
import com.zalralor.xml.PlistReaderException;

import java.io.IOException;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Vector;

public class CategoriesDataModel implements Serializable {

	private static final long serialVersionUID = 1L;

	private ArrayList<DataRow> categories;
    
    private ArrayList<DataRow> featured;
    
    public static final String TAG = CategoriesDataModel.class.getName(),
    		
            ID = "id",
            ENTITY_ID = "entity_id",
            SECTION_ID = "section_id",
            PARENT_ID = "parent_id",
            NAME = "name",
            ROW_IMAGE = "row_image",
            FEATURED_IMAGE = "featured_image",
            URL = "url",
            CREATED = "created",
            FEATURE = "feature",
            TOTAL = "total",
            
            CATEGORIES = "categories",
            CHILDREN = "children",
            
            FEATURED = "featured",
            FEATURE_BOTH = "both",
            FEATURE_MAIN = "main",
            FEATURE_SUB = "sub";
    
    /**
     * Positions matter: getCategories(String) writes directly to index 0 (ID), 4 (NAME) and 11
     * (CHILDREN), so reordering this array breaks the "All" row.
     */
    private static final String[] CAT_KEYS = {
    	
    	ID,
        ENTITY_ID,
        SECTION_ID,
        PARENT_ID,
        NAME,
        ROW_IMAGE,
        FEATURED_IMAGE,
        URL,
        FEATURE,
        CREATED,
        TOTAL,
        CHILDREN
     	
    };
    
    private static final String[] FTRD_KEYS = {
    	
    	ID,
        ENTITY_ID,
        SECTION_ID,
        PARENT_ID,
        NAME,
        ROW_IMAGE,
        FEATURED_IMAGE,
        URL,
        FEATURE,
        CREATED,
        TOTAL
     	
    };   
           
    
    public CategoriesDataModel(String plistFile, Context context) throws PlistReaderException, IOException {
    	
    	categories = new ArrayList<DataRow>();
    	
    	featured = new ArrayList<DataRow>();
    	
    	AbstractReader reader = PlistFactory.createReader();
    	
    	PlistProperties props = reader.parse(plistFile, context);
    	
    	@SuppressWarnings("unchecked")
		Vector<PlistProperties> dicts = (Vector<PlistProperties>) props.getProperty(CATEGORIES);
    	
    	for (int i = 0; i < dicts.size(); i++) {
    		
    		DataRow data = new DataRow();
    		data.values = new String[CAT_KEYS.length];
    		data.keys = new String[CAT_KEYS.length];
    		
    		for (int m = 0; m < CAT_KEYS.length; m++) {
    			
    			try {
    				data.values[m] = (String)dicts.get(i).getProperty(CAT_KEYS[m]);
    				// The key is set only after a successful lookup, so a failure leaves both the
    				// key and the value null at index m.
    				data.keys[m] = CAT_KEYS[m];
    			} catch (PlistReaderException prex) {
    				Logger.loge(TAG, prex.getMessage());
    			}
    			
    		}
    		
    		categories.add(data);
    		
    	}
    	
    	// The same variable is reused for the featured list, read the same way but without the
    	// CHILDREN column.
    	dicts = (Vector<PlistProperties>) props.getProperty(FEATURED);
    	
    	for (int i = 0; i < dicts.size(); i++) {
    		
    		DataRow data = new DataRow();
    		data.values = new String[FTRD_KEYS.length];
    		data.keys = new String[FTRD_KEYS.length];
    		
    		for (int m = 0; m < FTRD_KEYS.length; m++) {
    			
    			try {
    				data.values[m] = (String)dicts.get(i).getProperty(FTRD_KEYS[m]);
    				data.keys[m] = FTRD_KEYS[m];
    			} catch (PlistReaderException prex) {
    				Logger.loge(TAG, prex.getMessage());
    			}
    			
    		}
    		
    		featured.add(data);
    		
    	}
    	
    }
    
    public ArrayList<DataRow> getCategories() {
    	
    	return categories;
    	
    }
    
    public ArrayList<DataRow> getFeatured() {
    	
    	return featured;
    	
    }
    
    public ArrayList<DataRow> getCategories(String id) {
    	
    	ArrayList<DataRow> categories_filtered = new ArrayList<DataRow>();
    	
    	//Add the "All" row
    	DataRow all = new DataRow();
    	// The "All" row points at the CAT_KEYS array itself, with null values except for id, "All"
    	// and "0".
    	all.keys = CAT_KEYS;
    	all.values = new String[CAT_KEYS.length];
    	all.values[0] = id;
    	all.values[4] = "All";
    	all.values[11] = "0";
    	categories_filtered.add(all);
    	
    	for (DataRow dr : categories) {
    		
    		// Keeps the rows whose parent_id equals id as a number; for example, id "3" keeps the
    		// rows with parent_id 3. The "All" row is added first in every case, so the result is
    		// never empty. A non-numeric id throws NumberFormatException.
    		if (!Utils.isEmpty(id) && dr.getInt(PARENT_ID) == Integer.parseInt(id)) {
    			
    			categories_filtered.add(dr);	
    			
    		}
    		
    	}
    	
    	return categories_filtered;
    	
    }

    /**
     * With id "0", rows whose feature is "main" or "both" are kept, meaning any value except
     * "sub". With another id, only the row with that ID is kept, and only if its feature is not
     * "main". For id "5", a row 5 marked "both" is kept and a row 5 marked "main" is dropped. A
     * row with a null feature throws on equals.
     */
    public ArrayList<DataRow> getFeatured(String id) {
    	
    	ArrayList<DataRow> featured_filtered = new ArrayList<DataRow>();
    	
    	for (DataRow dr : featured) {
    		
    		if (Integer.parseInt(id) == 0) {
    			
    			if (!dr.getValue(FEATURE).equals(FEATURE_SUB)) {
    				
    				featured_filtered.add(dr);
    				
    			}    			
    			
    		} else if (Integer.parseInt(dr.getValue(ID)) == Integer.parseInt(id) && !dr.getValue(FEATURE).equals(FEATURE_MAIN)) {
    			
    			featured_filtered.add(dr);
    			
    		}
    		
    	}  	
    	
    	return featured_filtered;
    	
    }
    
}
