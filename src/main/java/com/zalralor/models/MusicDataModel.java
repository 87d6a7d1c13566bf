/*
 * Loads a music track list from a plist at a URL and serves it as DataRow records. The constructor
 * parses once, copies a fixed set of string fields from each track into parallel key/value arrays,
 * and rejects a file with no tracks. The query methods then scan the in-memory list: by guid, by
 * autoplay flag, and by album. The album list and the album filter share one localized "all
 * tracks" label, which is read from resources in the constructor.
 */
package com.zalralor.models;

import android.content.Context;

import com.zalralor.NinjaTune.R;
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

@SuppressWarnings("unused")
public class MusicDataModel implements Serializable {
	private static final long serialVersionUID = 1L;

	public static final String TAG = MusicDataModel.class.getName();
	
	public static final String TITLE = "title";
	public static final String NAME = "name";
	public static final String LYRICS = "lyrics";
	public static final String HEADER = "header";
	public static final String DESCRIPTION = "description";
	public static final String ARTIST = "artist";
	public static final String THUMBNAIL = "thumbnail";
	public static final String URL = "url";
	public static final String GUID = "guid";
	public static final String STREAMFORMAT = "streamformat";
	public static final String LINK = "link";
	public static final String TRACKS = "tracks";
	public static final String LABEL = "label";
	public static final String LIKES = "likes";
	public static final String PLAYS = "plays";
	public static final String ALBUM = "album";
	public static final String DURATION = "duration";
	public static final String FULL_SIZE = "fullsize";
	public static final String AMAZON_URL = "amazon_url";
	public static final String SEVEN_DIGITAL_URL = "7digital_url";
	public static final String AUTOPLAY = "autoplay";
	
	public static final String KEY_HIDDEN = "hidden";
	public static final String KEY_UNLOCK_GROUP_ID = "unlock_group_id";
	public static final String KEY_UNLOCK_METHOD = "unlock_method";
	public static final String KEY_LOCAL_LOCK_STATUS = "local_lock_status";
	
	private String header;
	
	/**
	 * Localized label that getAlbums puts first and that getItemsByAlbum treats as "no filter".
	 */
	private String ALL_ALBUMS;

	private ArrayList<DataRow> items = new ArrayList<DataRow>();

	/**
	 * Only these columns are copied into each row; header, tracks and local_lock_status are read
	 * elsewhere or not at all.
	 */
	private String[] keys = {TITLE, NAME, DESCRIPTION, AUTOPLAY, LYRICS, LIKES, 
			LINK, LABEL, ALBUM, DURATION, ARTIST, PLAYS, GUID, 
			URL, FULL_SIZE, THUMBNAIL, AMAZON_URL, SEVEN_DIGITAL_URL, 
			STREAMFORMAT, KEY_HIDDEN, KEY_UNLOCK_GROUP_ID, KEY_UNLOCK_METHOD};
	
	public MusicDataModel(String url, Context context) throws PlistReaderException, IOException, EmptyPlistException {
		ALL_ALBUMS = context.getString(R.string.all_tracks);
		AbstractReader ar = PlistFactory.createReader();
		PlistProperties plist = ar.parse(url, context);
		
		// A header failure is only logged, so header stays null and loading still goes on.
		try {
			header = (String) plist.getProperty(HEADER);			
		} catch (PlistReaderException pre) {
			Logger.loge(TAG, pre.getMessage());
		}
		
		@SuppressWarnings("unchecked")
		Vector<PlistProperties> tracks = (Vector<PlistProperties>) plist.getProperty(TRACKS);

		// A track list with no entries is refused outright, so a built model always has at least
		// one row.
		if(tracks.isEmpty()){
			throw new EmptyPlistException();
		}else {
			items = new ArrayList<DataRow>();
		}
		
		for (int i = 0; i < tracks.size(); i++) {
			DataRow row = new DataRow();
			// Keys and values are parallel arrays indexed by the position in keys, so column m of
			// every row names the same field.
			row.values = new String[keys.length];
			row.keys = new String[keys.length];
			for (int m = 0; m < keys.length; m++) {
				// The empty-string default passed here fills in any track that lacks a key.
				row.values[m] = (String) tracks.get(i).getProperty(keys[m], "");
				row.keys[m] = keys[m];
			}
			items.add(row);
		}
	}

	public ArrayList<DataRow> getData() {
		return items;
	}
	
	/**
	 * Returns the first row with this guid, or null when none matches.
	 */
	public DataRow getData(String guid){
		DataRow out = null;
		
		for( DataRow d: items ){
			if( d.getValue(GUID).equals(guid)){
				out = d;
				break;
			}
		}
		
		return out;
	}
	
	/**
	 * Returns the index of the first row whose guid matches, or -1 when none does. Each guid it
	 * scans is written to the debug log.
	 */
	public int getPosition(String guid){
		int out = -1;
		
		for( int i = 0; i < items.size(); i ++ ){
			DataRow row = items.get(i);
			String value = row.getValue(GUID);
			Logger.logd(TAG, value);
			if( value.equals(guid)){
				out = i;
				break;
			}
		}
		
		return out;
	}
	
	public ArrayList<DataRow> getStartUpMusic(){
		ArrayList<DataRow> out = new ArrayList<DataRow>();
		
		for( DataRow row: items ){
			// Only rows whose autoplay value reads as the integer 1 are picked up for playback at
			// startup.
			if( row.getInt(AUTOPLAY) == 1 )
				out.add(row);
		}
		
		return out;
	}
	
	/**
	 * Builds the distinct, non-empty album names in order of first appearance, with the all-tracks
	 * label placed in front once the first real album is found. For example, albums "A", "", "A",
	 * "B" give [all, A, B], and if no row has an album the result is empty.
	 */
	public ArrayList<String> getAlbums(){
		ArrayList<String> albums = new ArrayList<String>();
		
		for( DataRow row: items ){
			String album = row.getValue(ALBUM);
			if( ! Utils.isEmpty(album) && ! albums.contains(album) ){
				if( ! albums.contains(ALL_ALBUMS) )
					albums.add(ALL_ALBUMS);
				
				albums.add(album);
			}
		}
		
		return albums;
	}
	
	public ArrayList<DataRow> getItemsByAlbum(String album){
		// For the all-tracks label this returns the model's own list rather than a filtered copy,
		// so changes to it affect the model.
		if( album.equals(ALL_ALBUMS) ){
			return items;
		}
		
		ArrayList<DataRow> out = new ArrayList<DataRow>();
		
		for( DataRow row: items ){
			String row_album = row.getValue(ALBUM);
			if( ! Utils.isEmpty(row_album) && row_album.equals(album) ){
				out.add(row);
			}
		}
		return out;
	}
	
	public String getHeader(){
		return header;
	}

}
