/*
 * Parses a plist stream into one DataRow per entry of the venues list, each holding ten venue
 * fields, and offers lookup by id. The constructor fills items and throws EmptyPlistException when
 * the list is empty. getVenue and getPosition both scan items in order and compare the id field.
 */
package com.zalralor.models;

import com.zalralor.helpers.Logger;
import com.zalralor.xml.AbstractReader;
import com.zalralor.xml.PlistFactory;
import com.zalralor.xml.PlistProperties;
import com.zalralor.xml.PlistReaderException;

import java.io.IOException;
import java.io.InputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Vector;

public class VenuesDataModel implements Serializable {
    
    private static final long serialVersionUID = 1L;
    public static final String TAG             = VenuesDataModel.class.getName();
    // Constants for holding keys for plist
    public static final String VENUES         = "venues";
    public static final String ID             = "id";
    public static final String NAME         = "name";
    public static final String ADDRESS         = "address";
    public static final String CITY         = "city";
    public static final String STATE         = "state";
    public static final String ZIP             = "zip";
    public static final String PHONE         = "phone";
    public static final String FOURSQUARE = "foursquare";
    public static final String LAT             = "geolat";
    public static final String LON             = "geolong";
    public static final String IMAGE         = "image";
    public static final String FACEBOOK = "facebook";
    public static final String GOWALLA = "gowalla";

    /**
     * Only these ten fields are copied into each row, in this order.
     */
    private String[] keys = new String[] { ID, NAME, ADDRESS, CITY,
            STATE, ZIP, PHONE, LAT, LON, IMAGE};

    private ArrayList<DataRow> items;
    
    public VenuesDataModel(InputStream stream) throws PlistReaderException, IOException, EmptyPlistException {
        
        items = new ArrayList<DataRow>();
        
        AbstractReader reader = PlistFactory.createReader();
        PlistProperties rootDict = reader.parse(stream);
        @SuppressWarnings("unchecked")
        Vector<PlistProperties> venues = (Vector<PlistProperties>)rootDict.getPropertyRecursive(VENUES);
        if (venues.isEmpty())
            throw new EmptyPlistException();
        for ( int i = 0; i < venues.size(); i++ ) {
            
            DataRow data = new DataRow();
            
            data.values = new String[keys.length];
            data.keys = new String[keys.length];
            
            for (int m = 0; m < keys.length; m++) {
                // The key is set before the lookup, so every row carries all ten keys even when a
                // value could not be read. A failed lookup is logged and leaves that value null.
                data.keys[m] = keys[m];
                try {
                    data.values[m] = (String) venues.get(i).getProperty(keys[m]);
                } catch (Exception e) {
                        Logger.loge(TAG, e.getMessage());
                }
            }
            
            items.add(data);
        }      
    }
    
    public ArrayList<DataRow> getVenues() { return items; }
    
    /**
     * Linear search on the id field that returns the first matching row, or null when none
     * matches.
     */
    public DataRow getVenue(String id) {
        for (DataRow dataRow : items)
            if (dataRow.getValue(ID).equals(id)) return dataRow;
        return null;
    }
    
    public int getCount() { return items.size(); }
    
    /**
     * Returns the index in getVenues() of the first row whose id equals the argument, or -1 when
     * there is none.
     */
    public int getPosition(String id) {
        for (int i=0;i<items.size();i++)
            if ( items.get(i).getValue(ID).equals(id) ) return i;
        return -1;
    }

}
