/*
 * Loads a plist from a URL into a list of DataRow entries, one per dictionary under the ustream
 * key, and offers filtered and grouped views of those rows. The constructor throws
 * EmptyPlistException when that key is missing or its list is empty. Each row holds the eight
 * fields in keys, matched by index. Every view method reads the video_type field: the archive and
 * live methods match it against fixed strings, getGroups collects its distinct values, and
 * getGroupedItems maps each given value to the rows that carry it.
 */
package com.zalralor.models;

import android.content.Context;

import com.zalralor.helpers.Utils;
import com.zalralor.xml.AbstractReader;
import com.zalralor.xml.PlistFactory;
import com.zalralor.xml.PlistProperties;
import com.zalralor.xml.PlistReaderException;

import java.io.IOException;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Vector;

public class UstreamDataModel implements Serializable {
    private static final long serialVersionUID = 1L;
    public static final String TAG             = UstreamDataModel.class.getName();
    
    public static final String USTREAM         = "ustream";
    public static final String TYPE            = "type";
    public static final String BAND_ID         = "band_id";
    public static final String TITLE             = "title";
    public static final String USTREAM_ID         = "ustream_id";
    public static final String GUID             = "guid";
    public static final String THUMBNAIL         = "thumbnail";
    public static final String VIDEO_TYPE         = "video_type";
    public static final String TOTAL_COMMENTS     = "total_comments";


    
    public static final int TYPE_ARCHIVE = 0;
    public static final String TYPE_ARCHIVE_STRING = "Archive";
    public static final int TYPE_LIVE = 1;
    public static final String TYPE_LIVE_STRING = "Live";
    
    /**
     * Fixed order of the eight fields copied into each DataRow; index m in a row's keys and values
     * arrays corresponds to keys[m].
     */
    public static final String[] keys = new String[] {TOTAL_COMMENTS, TYPE, BAND_ID, TITLE, USTREAM_ID, GUID, THUMBNAIL, VIDEO_TYPE };
    
    private ArrayList<DataRow> items;
    
    @SuppressWarnings("unchecked")
    public UstreamDataModel(String url, Context context) throws IOException, EmptyPlistException {
        AbstractReader reader = PlistFactory.createReader();
        PlistProperties rootDict = reader.parse(url, context);
        Vector<PlistProperties> array;
        try {
            // The cast is unchecked. A missing ustream entry surfaces from getProperty as
            // PlistReaderException and is reported as EmptyPlistException, the same as an empty
            // list below.
            array = (Vector<PlistProperties>) rootDict.getProperty(USTREAM);
        } catch (PlistReaderException e) {
            throw new EmptyPlistException();
        }
        
        if (array.isEmpty())
            throw new EmptyPlistException();
        
        items = new ArrayList<DataRow>();
                
        for ( int i = 0; i < array.size(); i++ ) {
            
            DataRow data = new DataRow();
            
            data.values = new String[keys.length];
            data.keys = new String[keys.length];
            
            for (int m = 0; m < keys.length; m++) {
                try {
                    data.values[m] = (String) array.get(i).getProperty(keys[m]);
                    // keys[m] is written only after the lookup succeeds, so for a field missing
                    // from an entry both keys[m] and values[m] stay null in that row.
                    data.keys[m] = keys[m];
                } catch (PlistReaderException e) {
                    // Keys missing from this entry are left unset
                }
            }
            
            items.add(data);
            
        }
        
    }
    
    public ArrayList<DataRow> getItems() { return items; }
    
    /**
     * Any value other than TYPE_ARCHIVE or TYPE_LIVE falls through to the live list.
     */
    public ArrayList<DataRow> getItemsByType(int matchVideoType) {
        switch (matchVideoType) {
            case TYPE_ARCHIVE:
                return getArchiveVideos();
            case TYPE_LIVE:
                return getLiveVideos();
        }
        return getLiveVideos();
    }
    
    /**
     * Builds a new list on each call. Rows that Utils.isEmpty rejects are skipped first, and the
     * remaining rows are kept only when video_type equals "Archive" exactly, case included.
     */
    public ArrayList<DataRow> getArchiveVideos() {
        ArrayList<DataRow> newItems = new ArrayList<DataRow>();
        
        for ( DataRow data : items ) {           
            String videoType = data.getValue(VIDEO_TYPE);
            if (Utils.isEmpty(videoType))
                continue;
            if ( videoType.equals(TYPE_ARCHIVE_STRING))
                newItems.add(data);
        }
        
        return newItems;
    }
    
    /**
     * Same scan as getArchiveVideos, but it keeps rows whose video_type is exactly "Live".
     */
    public ArrayList<DataRow> getLiveVideos() {
        ArrayList<DataRow> newItems = new ArrayList<DataRow>();
        
        for ( DataRow data : items ) {           
            String videoType = data.getValue(VIDEO_TYPE);
            if (Utils.isEmpty(videoType))
                continue;
            if ( videoType.equals(TYPE_LIVE_STRING))
                newItems.add(data);
        }
        
        return newItems;
    }

    /**
     * Returns the distinct video types in first-seen order. For example, rows typed Live, Archive,
     * Live give [Live, Archive], which suits as the argument to getGroupedItems.
     */
    public ArrayList<String> getGroups() {
        ArrayList<String> groups = new ArrayList<String>();

        for ( DataRow data : items ) {
            String videoType = data.getValue(VIDEO_TYPE);
            if (Utils.isEmpty(videoType)){
                continue;
            }
            
            if ( !groups.contains(videoType) ) {
                groups.add(data.getValue(VIDEO_TYPE));
            }
        }
        
        return groups;
    }
    
    /**
     * Scans every item once per group, so the cost grows with groups times items. Each group maps
     * to its matching rows in item order, and a group with no matches maps to an empty list. A
     * repeated group name replaces its earlier entry with an equal list, and because Hashtable
     * refuses null keys, a null group throws.
     */
    public Hashtable<String, ArrayList<DataRow>> getGroupedItems(ArrayList<String> groups) {
        Hashtable<String, ArrayList<DataRow>> groupedItems = new Hashtable<String, ArrayList<DataRow>>();
        
        for ( String group : groups ) {
            ArrayList<DataRow> data = new ArrayList<DataRow>();
            for ( DataRow newItem : items ) {
                try {
                    // Any exception while reading or comparing a row's video type skips that row
                    // instead of aborting the grouping.
                    if ( newItem.getValue(VIDEO_TYPE).equals(group) ) {
                        data.add(newItem);
                    }
                } catch (Exception e) {
                    // Items without a video type are skipped
                }
            }
            groupedItems.put(group, data);
        }
        
        return groupedItems;
    }
}
