/*
 * Downloads a binary plist through HttpClient, reads its videos array and keeps each dictionary's
 * string fields both as a HashMap and as a DataRow. Callers get the rows through getVideos, either
 * in parse order or sorted by play count, descending. Sorting wraps each row in a DataObject,
 * whose play count drives the comparison, and collects the wrappers in a DataObjectSorter that
 * returns the rows in order. getVideo and getPosition find a row by its guid.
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
import java.util.Collections;
import java.util.HashMap;

public class VideosDataModel implements Serializable {
    
    private static final long serialVersionUID = 1L;
    public static final String TAG             = VideosDataModel.class.getName();
    
    public static final String KEY_BAND_ID          = "band_id";
    public static final String KEY_GUID             = "guid";
    public static final String KEY_ID               = "id";
    public static final String KEY_CREATED          = "created";
    public static final String KEY_LIKES            = "likes";
    public static final String KEY_DESCRIPTION      = "description";
    public static final String KEY_TITLE            = "title";
    public static final String KEY_URL              = "url";
    public static final String KEY_ARCHIVE          = "archive";
    public static final String KEY_CATEGORY_ID      = "category_id";
    public static final String KEY_PLAYS            = "plays";
    public static final String KEY_TYPE             = "type";
    public static final String KEY_TOTAL_COMMENTS   = "total_comments";
    public static final String KEY_THUMBNAIL        = "thumbnail";
    public static final String KEY_FULL_SIZE        = "fullsize";
    public static final String KEY_BC_VIDEO_ID      = "bc_video_id";
    public static final String KEY_BC_TOKEN         = "bc_token";
    public static final String KEY_BUY_URL          = "buy_url";
    public static final String KEY_HIDDEN           = "hidden";
    public static final String KEY_UNLOCK_GROUP_ID  = "unlock_group_id";
    public static final String KEY_UNLOCK_METHOD    = "unlock_method";
    public static final String KEY_LOCAL_LOCK_STATUS    = "local_lock_status";
    public static final String KEY_VIDEOS              = "videos";
    
    public static final int VIDEO_NORMAL   = 0;
    public static final int VIDEO_LOCKED   = 1;
    public static final int VIDEO_UNLOCKED = 2;
    
    public static final int SORT_RECENT    = 1;
    public static final int SORT_POPULAR   = 2;

    private static final String[] KEYS = new String[] { KEY_VIDEOS,         KEY_BAND_ID, KEY_GUID, KEY_ID, KEY_CREATED,
                                                        KEY_LIKES,          KEY_DESCRIPTION, KEY_TITLE, KEY_URL, KEY_ARCHIVE,
                                                        KEY_CATEGORY_ID,    KEY_PLAYS, KEY_TYPE, KEY_TOTAL_COMMENTS, KEY_THUMBNAIL,
                                                        KEY_FULL_SIZE,      KEY_BC_VIDEO_ID, KEY_BC_TOKEN, KEY_BUY_URL, KEY_HIDDEN,
                                                        KEY_UNLOCK_GROUP_ID, KEY_UNLOCK_METHOD };

    /**
     * items and itemsDataRow are filled in step, one entry per dictionary in the videos array, and
     * hold the same string fields.
     */
    private ArrayList<HashMap<String, Object>> items;
    private ArrayList<DataRow> itemsDataRow;
    
    public VideosDataModel(String url, Context context) {
        items = new ArrayList<HashMap<String, Object>>();
        itemsDataRow = new ArrayList<DataRow>();
        
        byte[] binaryData;
        HttpClient client;
        // Both lists are created before the try, so a failed download or parse leaves them empty
        // or partly filled rather than null. Any exception is only logged.
        try {
            client = HttpClient.getInstance(context);
            binaryData = client.getBinaryBytes(url);
            NSDictionary rootDict = (NSDictionary)PropertyListParser.parse( binaryData );
            NSArray videos = (NSArray)rootDict.objectForKey( "videos" );
            for ( NSObject video : videos.getArray() ) {
                
                // Entries whose class is not exactly NSDictionary are skipped and add nothing to
                // either list.
                if ( ! video.getClass().equals( NSDictionary.class )) continue;
                
                HashMap<String, Object> data = new HashMap<>();
                DataRow dataRow = new DataRow();
                
                for ( String key : KEYS ) {
                    
                    NSObject field = ((NSDictionary)video).objectForKey( key );
                    // Only string-valued fields are kept. A field that is missing or stored as
                    // another plist type, such as a number, is absent from both the map and the
                    // row.
                    if (field != null && field.getClass().equals( NSString.class ))  {
                        data.put( key, field.toString() );
                        dataRow.addData(key, field.toString());
                    }
                }
                
                items.add( data );
                itemsDataRow.add(dataRow);
            }

        } catch (Exception e) {
                Logger.loge(TAG, e.getMessage());
        }
    }
    
    /**
     * Passing SORT_RECENT returns the rows in parse order. Any other value returns them ordered by
     * plays, descending.
     */
    public ArrayList<DataRow> getVideos(int sort) { return sortVideos(sort); }
    
    /**
     * Looks up by the guid field, not id, and returns the first match or null.
     */
    public DataRow getVideo(String id) {
        for (DataRow dataRow : itemsDataRow)
            if (dataRow.getValue(KEY_GUID).equals(id)) return dataRow;
        return null;
    }
    
    /**
     * Searches the list passed in, so pass the same list that getVideos returned to get an index
     * valid for it. Returns -1 when the guid is absent.
     */
    public int getPosition(String id, ArrayList<DataRow> dataSet) {
        for (int i=0;i<dataSet.size();i++)
            if ( dataSet.get(i).getValue(KEY_GUID).equals(id) ) return i;
        return -1;
    }
    
    private class DataObjectSorter {
        
        private ArrayList<DataObject> objects = new ArrayList<VideosDataModel.DataObject>();
        
        public void addDataObject(DataObject data) {
            objects.add(data);
        }
        
        /**
         * Sorts ascending by plays, then reverses. Collections.sort is stable, so rows with equal
         * plays come out in reverse of their input order. For example, A=5, B=10, C=5 sort to A,
         * C, B and come back as B, C, A.
         */
        public ArrayList<DataRow> getDataSortedByPlaysDesc() {
            
            ArrayList<DataRow> returnData = new ArrayList<DataRow>();
            
            Collections.sort(objects);
            
            for (DataObject object : objects)
                returnData.add(object.getData());
            
            Collections.reverse(returnData);
            
            return returnData;
        }
    }
    
    private class DataObject implements Comparable<DataObject> {
        
        private DataRow table = new DataRow();
        
        public DataObject(DataRow keyValue) {
            this.table = keyValue;
        }
        
        /**
         * A missing or non-numeric plays value counts as 0, so such rows sort together with rows
         * whose plays is 0.
         */
        public int getPlays() {
            int retValue = 0;
            try {
                retValue = Integer.parseInt(table.getValue(KEY_PLAYS));
            } catch (Exception e) {}
            return retValue;
        }
        
        public DataRow getData() { return this.table; }

        @Override
        public int compareTo(DataObject obj) {
            
            int returnValue = 0;
            
            // Ordering uses the difference of play counts: negative when this row has fewer plays,
            // zero on a tie.
            int value = this.getPlays() - obj.getPlays();
            
            if (value == 0) {
                returnValue = 0;
            } else {
                returnValue = value;
            }
            return returnValue;
        }
    }
    
    private ArrayList<DataRow> sortVideos(int sortType) {
        
        ArrayList<DataRow> returnValue = new ArrayList<DataRow>();
        
        switch (sortType) {
            case SORT_RECENT:
                // SORT_RECENT hands back the model's own list, not a copy, so any change the
                // caller makes alters the model's stored rows.
                returnValue = itemsDataRow;
                break;
            default:
                // Every other sort type builds a fresh sorter on each call. The returned list is
                // new but holds the same DataRow objects.
                DataObjectSorter sorter = new DataObjectSorter();
                for (DataRow object : itemsDataRow)
                    sorter.addDataObject(new DataObject(object));
                returnValue = sorter.getDataSortedByPlaysDesc();
                break;
        }
        
        return returnValue;
    }
}
