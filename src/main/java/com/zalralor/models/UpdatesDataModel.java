/*
 * Loads activity updates from a plist at a URL and splits them into official and fan sections. The
 * constructor finds the "updates" entries and throws EmptyPlistException when there are none. It
 * then copies each entry's fields in keys order into a DataRow. getUpdates filters those rows by
 * section, and getOfficialCount and getFanwallCount take the size of that result, so each call
 * rebuilds the filtered list.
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

public class UpdatesDataModel implements Serializable {

	private static final long serialVersionUID = 1L;
	public static final String TAG = UpdatesDataModel.class.getName();

	public static final String UPDATES = "updates";

	public static final String NICKNAME = "nickname";
	public static final String BODY = "body";
	public static final String TIME_AGO = "timeago";
	public static final String PROFILE_IMAGE = "profile_image";
	public static final String TOTAL = "total";
	public static final String CONTROLLER = "controller";

	public static final String IMGURL = "imgurl";
	public static final String COMMNET_TYPE = "comment_type";

	// List of update types
	public static final String UPDATE_TYPE_SHOWS = "shows";
	public static final String UPDATE_TYPE_NEWS = "news";
	public static final String UPDATE_TYPE_FANWALL = "fanwall";
	public static final String UPDATE_TYPE_VIDEOS = "videos";
	public static final String UPDATE_TYPE_PHOTOS = "photos";
	public static final String UPDATE_TYPE_COMMENTS = "comments";
	public static final String UPDATE_TYPE_SHOW_PHOTOS = "showphotos";
	public static final String UPDATE_TYPE_MUSIC = "music";

	// List of sections types
	public static final String SECTION_TYPE_FAN = "fan";
	public static final String SECTION_TYPE_OFFICIAL = "official";

	public static final String COMMENT_ID = "comment_id";
	public static final String SECTION = "section";
	public static final String TYPE = "type";
	public static final String GUID = "guid";
	public static final String PARENT_ID = "parent_id";
	public static final String U_DATE = "u_date";

	/**
	 * Field order for every row; a name's position here is its value's index in the row.
	 */
	private static final String[] keys = new String[] { COMMNET_TYPE, CONTROLLER, NICKNAME, BODY, PROFILE_IMAGE, TYPE, TIME_AGO, GUID,
			COMMENT_ID, PARENT_ID, SECTION, U_DATE, IMGURL };

	private ArrayList<DataRow> items;

	public UpdatesDataModel(String url, Context ctx) throws PlistReaderException, IOException,
			EmptyPlistException {

		Vector<PlistProperties> dicts = null;
		AbstractReader reader = PlistFactory.createReader();
		PlistProperties props = reader.parse(url, ctx);
		dicts = (Vector<PlistProperties>) props.getPropertyRecursive(UPDATES);

		if (dicts.isEmpty()) {
			throw new EmptyPlistException();
		}

		items = new ArrayList<DataRow>();

		for (int i = 0; i < dicts.size(); i++) {

			DataRow row = new DataRow();

			row.values = new String[keys.length];
			row.keys = new String[keys.length];
			for (int j = 0; j < keys.length; j++) {
				try {
					// The key is written only after the read returns, so a field whose read throws
					// leaves both slots null; the error is logged and the next field is read.
					row.values[j] = (String) dicts.get(i).getProperty(keys[j], "");
					row.keys[j] = keys[j];
				} catch (Exception e) {
					Logger.loge(TAG, e.getMessage());

				}
			}

			items.add(row);

		}

	}

	/**
	 * A null section returns the stored list itself; "official" and "fan" return new filtered
	 * lists, and any other section returns an empty one. Rows in sections official, fan, official
	 * give two rows for "official" and one for "fan".
	 */
	public ArrayList<DataRow> getUpdates(String section) {
		ArrayList<DataRow> res = new ArrayList<DataRow>();
		ArrayList<DataRow> items = this.items;

		if (section == null) {

			return items;

		} else {

			// One try covers the loop, so if a row's section read throws, the rows gathered so far
			// are returned and the rest go unchecked.
			try {
				if (section.equals(SECTION_TYPE_OFFICIAL)) {
					for (DataRow row : items) {
						if (row.getValue(SECTION).equals(SECTION_TYPE_OFFICIAL)) {
							res.add(row);
						}
					}
				} else if (section.equals(SECTION_TYPE_FAN)) {
					for (DataRow row : items) {
						if (row.getValue(SECTION).equals(SECTION_TYPE_FAN)) {
							res.add(row);
						}
					}
				}

			} catch (Exception e) {
				Logger.loge(TAG, e.getMessage());
			}
		}
		return res;
	}

	/**
	 * Counts every row whatever its section, so it can exceed the official and fan counts
	 * combined.
	 */
	public int getTotal() {
		return items.size();
	}

	public int getOfficialCount() {
		return getUpdates(SECTION_TYPE_OFFICIAL).size();
	}

	public int getFanwallCount() {
		return getUpdates(SECTION_TYPE_FAN).size();
	}

}
