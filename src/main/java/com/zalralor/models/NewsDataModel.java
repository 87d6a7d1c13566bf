/*
 * Loads a news feed from a plist: summary counters, an optional featured image URL, and a list of
 * news entries stored as DataRow records. The constructor parses everything up front and counts
 * the Twitter entries marked official. Filtered lists per type (twitter, official, buzz) are built
 * lazily from the rows and cached in separate fields. getTwitterNewsSubtype reads that Twitter
 * cache, so it only returns rows once the Twitter list has been requested.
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

@SuppressWarnings("unused")
public class NewsDataModel implements Serializable {
	private static final long serialVersionUID = 1L;

	public static final String TAG = NewsDataModel.class.getName();
	public static final String KEY_NEWS = "news";
	public static final String KEY_O_CNT = "o_cnt";
	public static final String KEY_T_CNT = "t_cnt";
	public static final String KEY_R_CNT = "r_cnt";
	public static final String KEY_B_CNT = "b_cnt";
	
	public static final String KEY_ID = "id";
	public static final String KEY_GUID = "guid";
	public static final String KEY_PUB_DATE = "pub_date";
	public static final String KEY_TITLE = "title";
	public static final String KEY_ENTITY_ID = "entity_id";
	public static final String KEY_TYPE = "type";
	public static final String KEY_TWITTER_TYPE = "twitter_type";
	public static final String KEY_TOTAL_COMMENTS = "total_comments";
	public static final String KEY_FULLPOST = "fullpost";
	public static final String KEY_DESCRIPTION = "description";
	public static final String KEY_THUMBNAIL = "thumbnail";
	public static final String KEY_FULLSIZE = "fullsize";
	public static final String KEY_TIMEAGO = "timeago";

	public static final String FEATURED_IMAGE = "featured_image";
	
	public static final String TYPE_TWITTER = "twitter";
	public static final String TYPE_OFFICIAL = "official";
	public static final String TYPE_BUZZ = "buzz";
	public static final String TYPE_REPLY = "mentions";
	/**
	 * Has the same string as TYPE_OFFICIAL; the two are told apart only by which column they are
	 * compared against.
	 */
	public static final String TYPE_TWITTER_OFFICIAL = "official";
	public static final String TYPE_REPLY_VALUE = "reply";

	private ArrayList<DataRow> items = new ArrayList<DataRow>();

	/**
	 * Lazily filled caches keyed by entry type; an empty list means "not built yet".
	 */
	private ArrayList<DataRow> officialNews = new ArrayList<DataRow>();
	private ArrayList<DataRow> twitterNews = new ArrayList<DataRow>();
	private ArrayList<DataRow> buzzNews = new ArrayList<DataRow>();
	
	private String featuredImageUrl = null;
	
	private int officialCount;
	private int twitterCount;
	private int twitterOfficialCount;
	private int replyCount;
	private int bCount;

	private String[] keys = {KEY_ID, KEY_GUID, KEY_PUB_DATE, KEY_TITLE, 
			KEY_TYPE, KEY_TWITTER_TYPE, KEY_ENTITY_ID, KEY_THUMBNAIL, 
			KEY_FULLSIZE, KEY_TOTAL_COMMENTS, KEY_FULLPOST, KEY_DESCRIPTION, 
			KEY_TIMEAGO
	};

	public NewsDataModel(String url, Context ctx) throws PlistReaderException,
			IOException, EmptyPlistException {
		officialCount = 0;
		twitterCount = 0;
		twitterOfficialCount = 0;
		replyCount = 0;
		bCount = 0;
		
		AbstractReader ar = PlistFactory.createReader();
		PlistProperties plist = ar.parse(url, ctx);

		try {
			// All four counters share one try block, so if o_cnt fails to parse, the t_cnt, r_cnt
			// and b_cnt values stay at the 0 they were reset to above.
			officialCount = Integer.parseInt((String) plist.getProperty(KEY_O_CNT));
			twitterCount = Integer.parseInt((String) plist.getProperty(KEY_T_CNT));
			replyCount = Integer.parseInt((String) plist.getProperty(KEY_R_CNT));
			bCount = Integer.parseInt((String) plist.getProperty(KEY_B_CNT));

		} catch (Exception e) {
			Logger.loge(TAG, e.getMessage());
		}

		try {
			featuredImageUrl = (String) plist.getProperty(FEATURED_IMAGE);
		} catch (Exception e) {
			Logger.loge(TAG, e.getMessage());
		}
		

		@SuppressWarnings("unchecked")
		Vector<PlistProperties> news = (Vector<PlistProperties>) plist.getProperty(KEY_NEWS);

		// A feed with no entries is refused with EmptyPlistException.
		if (news.size() == 0) {
			throw new EmptyPlistException();
		} else {
			items = new ArrayList<DataRow>();
		}

		for (int i = 0; i < news.size(); i++) {
			DataRow row = new DataRow();
			row.values = new String[keys.length];
			row.keys = new String[keys.length];
			for (int m = 0; m < keys.length; m++) {
				try {
					// The value is read before the key is stored, so when a lookup throws, both
					// keys[m] and values[m] stay null for that column.
					row.values[m] = (String) news.get(i).getProperty(keys[m]);
					row.keys[m] = keys[m];
				} catch (PlistReaderException pre) {
					Logger.loge(TAG, pre.getMessage());
				}
			}
			items.add(row);
		}

		// Counts rows whose type is twitter and whose twitter_type is official; rows missing
		// either field are skipped by the isEmpty checks.
		for (DataRow row : items) {
			try {
				String value = row.getValue(KEY_TYPE);
				if( !Utils.isEmpty(value) &&
						!Utils.isEmpty( row.getValue(KEY_TWITTER_TYPE) ) ){
					if (value.equals(TYPE_TWITTER) && row.getValue(KEY_TWITTER_TYPE).equals(TYPE_TWITTER_OFFICIAL)) {
						twitterOfficialCount++;
					}
				}
			} catch (Exception e) {
				Logger.loge(TAG, e.getMessage());
			}
		}

	}

	public ArrayList<DataRow> getData() {
		return items;
	}
	
	public DataRow getData(String guid){
		DataRow out = null;
		
		for( DataRow d: items ){
			if( d.getValue(KEY_GUID).equals(guid)){
				out = d;
				break;
			}
		}
		
		return out;
	}

	public int getOfficialCount() {
		return officialCount;
	}

	public int getTwitterCount() {
		return twitterCount;
	}

	public int getReplyCount() {
		return replyCount;
	}

	public int getBuzzCount() {
		return bCount;
	}

	public int getTwitterOfficialCount() {
		return twitterOfficialCount;
	}

	public ArrayList<DataRow> getNewsType(String type) {
		return getNewsTypeFromData(type, this.items);
	}
	
	/**
	 * Returns the cached list for twitter, official or buzz, and null for any other type. A cache
	 * is built from data only while it is empty, so once filled, a different data argument has no
	 * effect. A type with no matching rows is rebuilt on every call.
	 */
	public ArrayList<DataRow> getNewsTypeFromData(String type, ArrayList<DataRow> data) {
		ArrayList<DataRow> aList = null;
		
		if (type.equals(TYPE_TWITTER)){
			if ( this.twitterNews.size() == 0 ){
				this.twitterNews = parseData(type, data);
			}
			
			aList = this.twitterNews;
		}else if (type.equals(TYPE_OFFICIAL)) {
			if (this.officialNews.size() == 0) {
				this.officialNews = parseData(type, data);
			}
			
			aList = this.officialNews;
		}else if (type.equals(TYPE_BUZZ)) {
			if (this.buzzNews.size() == 0) {
				this.buzzNews = parseData(type, data);
			}
			
			aList = this.buzzNews;
		}
		
		return aList;
	}
	
	/**
	 * Filters the cached Twitter list by twitter_type, so it returns nothing until the Twitter
	 * cache has been built.
	 */
	public ArrayList<DataRow> getTwitterNewsSubtype( String subType ){
		ArrayList<DataRow> out = new ArrayList<DataRow>();
		
		for( DataRow row: twitterNews ){
			if( subType.equals( row.getValue( KEY_TWITTER_TYPE ))){
				out.add(row);
			}
		}
		
		return out;
	}
	
	/**
	 * The inner getNewsType call fills the Twitter cache from all rows, and the outer call then
	 * just returns that cache. Afterwards the method counts rows whose twitter_type is "reply".
	 */
	public int getTwitterReplyCount(){
		//parse twitter data
		getNewsTypeFromData(NewsDataModel.TYPE_TWITTER, getNewsType(NewsDataModel.TYPE_TWITTER));
		
		return getTwitterNewsSubtype(NewsDataModel.TYPE_REPLY_VALUE).size();
	}
	
	/**
	 * Maps a type name to its stored counter. "official" matches the first branch, and any name
	 * that isn't recognized falls back to the official count.
	 */
	public int getCount(String type) {
		if (type.equals(NewsDataModel.TYPE_OFFICIAL)) {
			return getOfficialCount();
		} else if (type.equals(NewsDataModel.TYPE_BUZZ)) {
			return getBuzzCount();
		} else if (type.equals(NewsDataModel.TYPE_TWITTER)) {
			return getTwitterCount();
		} else if (type.equals(NewsDataModel.TYPE_REPLY)) {
			return getReplyCount();
		} else if (type.equals(NewsDataModel.TYPE_TWITTER_OFFICIAL)) {
			return getTwitterOfficialCount();
		}
		return getOfficialCount();
	}
	
	public String getFeaturedImageUrl(){
		return featuredImageUrl;
	}

	/**
	 * Despite the parameter name, rows are matched on the id column; returns the index in
	 * newsArray, or -1.
	 */
	public int getPosition(String guid, ArrayList<DataRow> newsArray ){
		int out = -1;
		
		for( int i = 0; i < newsArray.size(); i++ ){
			DataRow row = newsArray.get(i);
			if( row.getValue(KEY_ID).equals(guid)){
				out = i;
				break;
			}
		}
		return out;
	}
	// ///////////////////////
	// Private
	// ///////////////////////
	private ArrayList<DataRow> parseData(String typeValue,
			ArrayList<DataRow> dataSource) {
		ArrayList<DataRow> out = new ArrayList<DataRow>();

		for (DataRow row : dataSource) {
			String type = row.getValue(KEY_TYPE);
			if( ! Utils.isEmpty(type) && type.equals(typeValue) )
				out.add(row);
		}

		return out;
	}

}
