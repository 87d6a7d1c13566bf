/*
 * Loads a list of profile entries (guid, publication date, title and link) from a plist at a URL
 * into DataRow records. The constructor does all the parsing and throws when the list is empty,
 * and getProfiles then returns those rows.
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

@SuppressWarnings("unused")
public class ProfilesDataModel implements Serializable {
	private static final long serialVersionUID = 1L;

	public static final String TAG = ProfilesDataModel.class.getName();
	public static final String PROFILES = "profiles";
	public static final String TITLE = "title";
	public static final String GUID = "guid";
	public static final String PUB_DATE = "pubDate";
	public static final String LINK = "link";

	/**
	 * Set only after the empty check passes, and the constructor throws otherwise, so a built
	 * model never holds null here.
	 */
	private ArrayList<DataRow> items;

	private static final String[] keys = { GUID, PUB_DATE, TITLE, LINK };

	public ProfilesDataModel(String url, Context context)
			throws PlistReaderException, IOException, EmptyPlistException {
		AbstractReader ar = PlistFactory.createReader();
		PlistProperties plist = ar.parse(url, context);

		@SuppressWarnings("unchecked")
		Vector<PlistProperties> profiles = (Vector<PlistProperties>) plist
				.getProperty(PROFILES);

		if (profiles.isEmpty()) {
			throw new EmptyPlistException();
		} else {
			items = new ArrayList<DataRow>();
		}

		for (int i = 0; i < profiles.size(); i++) {
			DataRow row = new DataRow();
			row.values = new String[keys.length];
			row.keys = new String[keys.length];
			for (int m = 0; m < keys.length; m++) {
				try {
					// The value is read before the key is stored, so a missing field leaves both
					// entries of that column null.
					row.values[m] = (String) profiles.get(i).getProperty(keys[m]);
					row.keys[m] = keys[m];
				} catch (PlistReaderException pre) {
					Logger.loge(TAG, pre.getMessage());
				}
			}
			items.add(row);
		}
	}

	/**
	 * Returns the model's own list, not a copy.
	 */
	public ArrayList<DataRow> getProfiles() {
		return items;
	}

}
