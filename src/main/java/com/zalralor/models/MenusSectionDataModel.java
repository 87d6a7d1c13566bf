/*
 * Parses the plist at url through the PlistFactory reader and builds one DataRow per dictionary in
 * its "items" array, each with guid, name, caption, price and thumbnail slots. An empty array
 * throws EmptyPlistException, so a model that is constructed holds at least one row; errors
 * reading "items" itself propagate.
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
 * The items of one menu section, one DataRow per entry of the "items" array.
 */
public class MenusSectionDataModel implements Serializable {
	private static final long serialVersionUID = 1L;

	public static final String TAG = MenusSectionDataModel.class.getName();

	public static final String ITEMS     = "items";

	public static final String GUID      = "guid";
	public static final String NAME      = "name";
	public static final String CAPTION   = "caption";
	public static final String PRICE     = "price";
	public static final String THUMBNAIL = "thumbnail";

	private static final String[] keys = {GUID, NAME, CAPTION, PRICE, THUMBNAIL};

	private ArrayList<DataRow> items = new ArrayList<DataRow>();

	@SuppressWarnings("unchecked")
	public MenusSectionDataModel(String url, Context context) throws PlistReaderException, IOException, EmptyPlistException {
		AbstractReader reader = PlistFactory.createReader();
		PlistProperties props = reader.parse(url, context);

		Vector<PlistProperties> dicts = (Vector<PlistProperties>) props.getProperty(ITEMS);

		if (dicts.isEmpty())
			throw new EmptyPlistException();

		// Rows keep feed order, and each slot pairs keys[m] with its value: for an entry lacking
		// price, slot 3 stays null in both arrays and getValue("price") returns null.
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
			// The row is added even when every field failed, so the list size equals the array
			// size.
			items.add(row);
		}
	}

	public ArrayList<DataRow> getItems() {
		return items;
	}
}
