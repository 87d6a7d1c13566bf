/*
 * Parses the plist at url with the PlistFactory reader and turns each dictionary of its "messages"
 * array into a DataRow of eight string slots, from id through timeago. The constructor either
 * throws, on an empty array or a failing read of "messages", or leaves one row per entry in feed
 * order.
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

/**
 * The user's direct messages, one DataRow per entry of the "messages" array. An empty inbox is
 * reported as EmptyPlistException, which MessageList shows as its "no messages" view.
 */
public class MessagesDataModel implements Serializable {
	private static final long serialVersionUID = 1L;

	public static final String TAG = MessagesDataModel.class.getName();

	public static final String MESSAGES      = "messages";

	public static final String ID            = "id";
	public static final String PARENT_ID     = "parent_id";
	public static final String DEVICE_ID     = "device_id";
	public static final String NICKNAME      = "nickname";
	public static final String PROFILE_IMAGE = "profile_image";
	public static final String BODY          = "body";
	public static final String CREATED       = "created";
	public static final String TIMEAGO       = "timeago";

	private static final String[] keys = {ID, PARENT_ID, DEVICE_ID, NICKNAME, PROFILE_IMAGE, BODY,
			CREATED, TIMEAGO};

	private ArrayList<DataRow> items = new ArrayList<DataRow>();

	@SuppressWarnings("unchecked")
	public MessagesDataModel(String url, Context context) throws PlistReaderException, IOException, EmptyPlistException {
		AbstractReader reader = PlistFactory.createReader();
		PlistProperties props = reader.parse(url, context);

		Vector<PlistProperties> dicts = (Vector<PlistProperties>) props.getProperty(MESSAGES);

		if (dicts.isEmpty())
			throw new EmptyPlistException();

		for (int i = 0; i < dicts.size(); i++) {
			DataRow row = new DataRow();
			// Both arrays get eight slots before filling, so a message without parent_id keeps
			// null at index 1 of keys and values; getValue("parent_id") then finds no match and
			// returns null.
			row.values = new String[keys.length];
			row.keys = new String[keys.length];
			// A missing key is logged and leaves both slots null.
			for (int m = 0; m < keys.length; m++) {
				try {
					// The key is written only after the value lookup succeeds, so each pair is
					// either both set or both null.
					row.values[m] = (String) dicts.get(i).getProperty(keys[m]);
					row.keys[m] = keys[m];
				} catch (PlistReaderException e) {
					Logger.loge(TAG, e.getMessage());
				}
			}
			items.add(row);
		}
	}

	public ArrayList<DataRow> getItems() {
		return items;
	}
}
