/*
 * Fetches the plist bytes with HttpClient, parses them with PropertyListParser and keeps one map
 * per dictionary in the root's "livestream" array. Every exception, from network errors to failed
 * casts, is caught and logged in the constructor, so getItems returns whatever was built up to
 * that point.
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
 * The configured Livestream channels, one map per entry of the "livestream" array. Failures are
 * only logged and leave the list empty or partly filled.
 */
public class LivestreamDataModel implements Serializable {
	private static final long serialVersionUID = 1L;

	public static final String TAG = LivestreamDataModel.class.getName();

	public static final String LIVESTREAM = "livestream";
	public static final String CHANNEL_ID = "channel_id";

	private static final String[] KEYS = {CHANNEL_ID};

	private ArrayList<HashMap<String, Object>> items = new ArrayList<HashMap<String, Object>>();

	public LivestreamDataModel(String url, Context context) {
		try {
			byte[] bytes = HttpClient.getInstance(context).getBinaryBytes(url);

			NSDictionary rootDict = (NSDictionary) PropertyListParser.parse(bytes);
			NSArray array = (NSArray) rootDict.objectForKey(LIVESTREAM);

			for (NSObject obj : array.getArray()) {
				// Only dictionaries become entries, and only string values are copied.
				if (obj.getClass().equals(NSDictionary.class)) {
					// The map is added even when no key matched: an entry whose channel_id is an
					// integer parses to NSNumber, fails the NSString check and yields an empty
					// map.
					HashMap<String, Object> map = new HashMap<String, Object>();
					for (String key : KEYS) {
						NSObject value = ((NSDictionary) obj).objectForKey(key);
						if (value != null && value.getClass().equals(NSString.class))
							map.put(key, value.toString());
					}
					items.add(map);
				}
			}
		} catch (Exception e) {
			// With no "livestream" key, objectForKey returns null, so getArray throws and the list
			// stays empty.
			Logger.loge(TAG, e.getMessage());
		}
	}

	public ArrayList<HashMap<String, Object>> getItems() {
		return items;
	}
}
