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
 * The menu index: an optional "header" image URL and one DataRow per entry of the "sections"
 * array.
 */
public class MenusDataModel implements Serializable {
	private static final long serialVersionUID = 1L;

	public static final String TAG = MenusDataModel.class.getName();

	public static final String HEADER   = "header";
	public static final String SECTIONS = "sections";

	public static final String GUID     = "guid";
	public static final String TITLE    = "title";
	public static final String SUBTITLE = "subtitle";

	private static final String[] keys = {GUID, TITLE, SUBTITLE};

	/**
	 * Stays "" when the feed has no header, because a missing key is only logged.
	 */
	private String header = "";

	private ArrayList<DataRow> sections = new ArrayList<DataRow>();

	@SuppressWarnings("unchecked")
	public MenusDataModel(String url, Context context) throws PlistReaderException, IOException, EmptyPlistException {
		AbstractReader reader = PlistFactory.createReader();
		PlistProperties props = reader.parse(url, context);

		try {
			// Read before the sections, so a missing header never stops the sections from loading.
			header = (String) props.getProperty(HEADER);
		} catch (PlistReaderException e) {
			Logger.loge(TAG, e.getMessage());
		}

		// A missing "sections" key throws PlistReaderException out of the constructor; an empty
		// array gives EmptyPlistException.
		Vector<PlistProperties> dicts = (Vector<PlistProperties>) props.getProperty(SECTIONS);

		if (dicts.isEmpty())
			throw new EmptyPlistException();

		for (int i = 0; i < dicts.size(); i++) {
			DataRow row = new DataRow();
			row.values = new String[keys.length];
			row.keys = new String[keys.length];
			// A missing key is logged and leaves both slots null.
			for (int m = 0; m < keys.length; m++) {
				try {
					row.values[m] = (String) dicts.get(i).getProperty(keys[m]);
					row.keys[m] = keys[m];
				} catch (PlistReaderException e) {
					Logger.loge(TAG, e.getMessage());
				}
			}
			sections.add(row);
		}
	}

	public ArrayList<DataRow> getSections() {
		return sections;
	}

	/**
	 * The header image URL; empty when the feed has none.
	 */
	public String getMenuHeader() {
		return header;
	}

	/**
	 * Returns the position of the section whose guid matches, or -1.
	 */
	public int getPosition(String guid) {
		// guid must not be null; a section with no guid never matches.
		for (int i = 0; i < sections.size(); i++)
			if (guid.equals(sections.get(i).getValue(GUID)))
				return i;

		return -1;
	}
}
