/*
 * Loads a list of video playlist entries from a plist and keeps them as DataRow records with fixed
 * columns. The constructor finds the playlists array with a recursive property lookup and throws
 * when it is empty. Callers can then fetch every entry of one playlist id, or one representative
 * entry per playlist id for a group listing.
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
import java.util.Hashtable;
import java.util.Vector;

public class PlaylistDataModel implements Serializable {
	private static final long serialVersionUID = 1L;

	public static final String TAG = PlaylistDataModel.class.getName();
	
	public static final String PLAYLISTS = "playlists";
	public static final String TITLE = "title";
	public static final String GUID = "guid";
	public static final String URL = "url";
	public static final String THUMBNAIL = "thumbnail";
	public static final String TYPE = "type";
	public static final String YOUTUBE_ID = "youtube_id";
	public static final String PLAYLIST_TITLE = "playlist_title";
	public static final String PLAYLIST_ID = "playlist_id";
	public static final String TOTAL_COMMENTS = "total_comments";
	public static final String DESCRIPTION = "description";
	
	private static final String[] keys = {DESCRIPTION, GUID, YOUTUBE_ID, PLAYLIST_TITLE, PLAYLIST_ID, TITLE, URL, THUMBNAIL, TYPE, TOTAL_COMMENTS};
	private ArrayList<DataRow> items = new ArrayList<DataRow>();
	
    public PlaylistDataModel(String url, Context ctx) throws PlistReaderException, IOException, EmptyPlistException {
    	AbstractReader ar = PlistFactory.createReader();
    	PlistProperties plist = ar.parse(url, ctx);
    	
    	@SuppressWarnings("unchecked")
		Vector<PlistProperties> tracks = (Vector<PlistProperties>) plist.getPropertyRecursive(PLAYLISTS);
    	if(tracks.size() == 0){
    		throw new EmptyPlistException();
    	}else {
    		items = new ArrayList<DataRow>();
    	}

    	for(int i = 0; i < tracks.size(); i++){
    		DataRow row = new DataRow();
    		row.values = new String[keys.length];
    		row.keys = new String[keys.length];
    		for(int m = 0; m < keys.length; m++){
    			try {
					// The key is stored before the value is read, so a failed lookup leaves the
					// column name set with a null value.
					row.keys[m] = keys[m];
	    			row.values[m] = (String) tracks.get(i).getProperty(keys[m]);
				} catch (PlistReaderException pre) {
					Logger.loge(TAG, pre.getMessage());
				}
    		}
    		items.add(row);
    	}
    }

    /**
     * Collects every row whose playlist_id equals id. A row that throws during the comparison is
     * logged and skipped, not allowed to end the scan.
     */
    public ArrayList<DataRow> getPlaylist(String id ){
    	ArrayList<DataRow> out = new ArrayList<DataRow>();
    	
    	for( DataRow row: items ){
    		try {
    			if( row.getValue(PLAYLIST_ID).equals(id))
    				out.add(row);
			} catch (Exception e) {
				Logger.loge(TAG, e.getMessage());
			}
    	}
    	
    	return out;
    }
    
    /**
     * Returns the first row seen for each playlist_id, in order of first appearance; for example,
     * ids 5, 5, 7 give the rows at positions 0 and 2. Rows without an id are left out. The table
     * only tracks which ids have been seen.
     */
    public ArrayList<DataRow> getPlaylistGroups(){
    	ArrayList<DataRow> out = new ArrayList<DataRow>();
    	Hashtable<String, DataRow> groups = new Hashtable<String, DataRow>();
    	
    	for( DataRow row: items ){
    		String group_id = row.getValue(PLAYLIST_ID);
    		
    		if( group_id != null ){
    			if( !groups.containsKey(group_id) ){
    				groups.put(group_id, row);
    				out.add(row);
    			}
    		}
    	}
    	
    	return out;
    }
}
