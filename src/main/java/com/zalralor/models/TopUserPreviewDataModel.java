/*
 * Finds the "user" dictionary anywhere in a plist by recursive lookup and copies its fields into a
 * single DataRow whose keys and values arrays follow the order of KEYS. All reading happens in the
 * constructor, and getItem returns that same row.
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

public class TopUserPreviewDataModel implements Serializable {
	private static final long serialVersionUID = 1L;
	public static final String TAG = TopUserPreviewDataModel.class.getName();
	
	public static final String USER = "user";
	public static final String NICKNAME = "nickname";
	public static final String PROFILE_IMAGE = "profile_image";
	public static final String ID = "id";
	public static final String GUID = "guid";
	public static final String TOTAL = "total";
	public static final String CREATED = "created";
	public static final String TOTAL_COMMENTS = "total_comments";
	public static final String TOTAL_LIKES = "total_likes";
	public static final String TOTAL_SHARED = "total_shared";
	public static final String TOTAL_FANWALL = "total_fanwall";
	public static final String TOTAL_LAUNCHES = "total_launches";
	public static final String RANK = "rank";
	public static final String STATUS = "status";
	
	/**
	 * Thirteen fields copied as strings; their order here is their index in the row.
	 */
	private static final String[] KEYS = {
		NICKNAME,
		PROFILE_IMAGE,
		ID,
		GUID,
		TOTAL,
		CREATED,
		TOTAL_COMMENTS,
		TOTAL_LIKES,
		TOTAL_SHARED,
		TOTAL_FANWALL,
		TOTAL_LAUNCHES,
		RANK,
		STATUS
    };
	
	private DataRow data;
	
	public TopUserPreviewDataModel(String url, Context context) throws PlistReaderException, IOException{
		data = new DataRow();
		
		AbstractReader reader = PlistFactory.createReader();
        // If "user" is missing, userDict is null and the first getProperty call throws
        // NullPointerException, which escapes the constructor.
        PlistProperties userDict = (PlistProperties) reader.parse(url, context).getPropertyRecursive(USER);
        
		data.values = new String[KEYS.length];
		data.keys = new String[KEYS.length];
		
		for(int m = 0;m<KEYS.length;m++){
			try {
				// A PlistReaderException for one key is logged, leaves that key and value slot
				// null, and the loop moves on. A non-String value instead throws
				// ClassCastException out of the constructor.
				data.values[m] = (String) userDict.getProperty(KEYS[m]);
				data.keys[m]=KEYS[m];
			} catch (PlistReaderException e) {
				Logger.loge(TAG, e.getMessage());
			}
		}
	}
	
	/**
	 * 
	 * @return DataRow
	 */
	public DataRow getItem(){
		return data;
	}
}
