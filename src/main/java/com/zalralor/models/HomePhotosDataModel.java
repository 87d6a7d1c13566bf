/*
 * Downloads raw bytes through HttpClient, parses them with PropertyListParser and turns each
 * dictionary in the root's "photos" array into a DataRow. Every exception is caught inside the
 * constructor, so callers get a list in every case, possibly an empty one.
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

/**
 * The home screen photos, read like PhotosDataModel from the "photos" array. Failures are only
 * logged and leave the list empty or partly filled.
 */
public class HomePhotosDataModel implements Serializable {
	private static final long serialVersionUID = 1L;

	public static final String TAG = HomePhotosDataModel.class.getName();

	public static final String PHOTOS    = "photos";
	public static final String GUID      = "guid";
	public static final String CAPTION   = "caption";
	public static final String THUMBNAIL = "thumbnail";
	public static final String FULLSIZE  = "fullsize";

	private static final String[] KEYS = {GUID, CAPTION, THUMBNAIL, FULLSIZE};

	private ArrayList<DataRow> items = new ArrayList<DataRow>();

	public HomePhotosDataModel(String url, Context ctx) {
		try {
			byte[] bytes = HttpClient.getInstance(ctx).getBinaryBytes(url);

			NSDictionary rootDict = (NSDictionary) PropertyListParser.parse(bytes);
			NSArray array = (NSArray) rootDict.objectForKey(PHOTOS);

			for (NSObject obj : array.getArray()) {
				// Only dictionaries become rows, and only string values are copied.
				if (obj.getClass().equals(NSDictionary.class)) {
					NSDictionary dict = (NSDictionary) obj;

					// Rows grow by addData, so they hold only the keys present as strings, in KEYS
					// order: a dict with just caption and fullsize yields keys ["caption",
					// "fullsize"], and getValue("guid") returns null.
					DataRow row = new DataRow();
					for (String key : KEYS) {
						NSObject value = dict.objectForKey(key);
						if (value != null && value.getClass().equals(NSString.class))
							row.addData(key, value.toString());
					}
					items.add(row);
				}
			}
		} catch (Exception e) {
			// A missing "photos" key makes array null, so the call to getArray fails; rows added
			// before any failure stay in the list.
			Logger.loge(TAG, e.getMessage());
		}
	}

	public ArrayList<DataRow> getData() {
		return items;
	}
}
