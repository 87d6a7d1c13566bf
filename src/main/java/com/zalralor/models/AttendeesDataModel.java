/*
 * Reads an attendee plist into a list of DataRow objects, one per entry under "attendees". Each
 * row holds the same eight keys, in a fixed order, in a keys array, with matching string values in
 * a values array at the same positions. The constructor does all the work, and getAttendees
 * returns the list it built.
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

public class AttendeesDataModel implements Serializable {

	private static final long serialVersionUID = 1L;

	private ArrayList<DataRow> attendees;
    
    public static final String TAG = AttendeesDataModel.class.getName(),
    
    		ATTENDEES = "attendees",
            
            ID = "id",
            FIRST_NAME = "first_name",
            LAST_NAME = "last_name",
            COUNTRY = "country",
            COMPANY = "company",
            TWITTER = "twitter",
            THUMBNAIL = "thumbnail",
            URL = "url";
    
    /**
     * The column order for every row: keys and values are parallel arrays, so a field's position
     * here is its index in each row.
     */
    private static final String[] keys = {
    	
    	ID,	
        FIRST_NAME,
        LAST_NAME,
        COUNTRY,
        COMPANY,
        TWITTER,
        THUMBNAIL,
        URL
     	
    };
    
    public AttendeesDataModel(String plistFile, Context context) throws PlistReaderException, IOException, EmptyPlistException {
    	
    	attendees = new ArrayList<DataRow>();
    	
    	AbstractReader reader = PlistFactory.createReader();
    	
    	PlistProperties props = reader.parse(plistFile, context);
    	
    	@SuppressWarnings("unchecked")
		Vector<PlistProperties> dicts = (Vector<PlistProperties>) props.getPropertyRecursive(ATTENDEES);
    	
    	// An empty attendee list is an error rather than an empty model, so callers must handle
    	// EmptyPlistException.
    	if (dicts.isEmpty()) {
    		throw new EmptyPlistException();
    	}
    	
    	for (int i = 0; i < dicts.size(); i ++) {
    		
    		DataRow data = new DataRow();
    		data.keys = new String[keys.length];
    		data.values = new String[keys.length];
    		
    		for (int k = 0; k < keys.length; k++) {
    			
    			// The key is written before the lookup, so a failed lookup still leaves the key in
    			// place and its value slot null.
    			data.keys[k] = keys[k];
    			
    			try {
    				data.values[k] = (String)dicts.get(i).getProperty(keys[k]);
    			} catch (PlistReaderException prex) {
    				// A failed lookup is only logged; the row is still added with a gap at that
    				// index.
    				Logger.loge(TAG, prex.getMessage());
    			}
    			
    		}
    		
    		attendees.add(data);
    		
    	}
    	
    }
    
    public ArrayList<DataRow> getAttendees() {
    	
    	return attendees;
    	
    }
    
    
}
