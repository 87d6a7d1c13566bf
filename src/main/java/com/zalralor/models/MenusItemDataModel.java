/*
 * Reads the plist at url and copies the five fields of its "item" dictionary into one DataRow,
 * with slot m holding keys[m]. Unlike the list models there is no empty check; a failing lookup of
 * "item" itself propagates as PlistReaderException, while a failing field lookup is only logged.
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

/**
 * One menu item, read from the "item" dictionary into a single DataRow.
 */
public class MenusItemDataModel implements Serializable {
	private static final long serialVersionUID = 1L;

	public static final String TAG = MenusItemDataModel.class.getName();

	public static final String ITEM     = "item";

	public static final String NAME     = "name";
	public static final String CAPTION  = "caption";
	public static final String PRICE    = "price";
	public static final String FULLSIZE = "fullsize";
	public static final String PHONE    = "phone";

	private static final String[] keys = {NAME, CAPTION, PRICE, FULLSIZE, PHONE};

	private DataRow item;

	public MenusItemDataModel(String url, Context context) throws PlistReaderException, IOException {
		AbstractReader reader = PlistFactory.createReader();
		PlistProperties dict = (PlistProperties) reader.parse(url, context).getProperty(ITEM);

		item = new DataRow();
		// Both arrays are sized to all five keys up front, so a row with a skipped field still has
		// length 5, with null in that field's key slot and value slot.
		item.values = new String[keys.length];
		item.keys = new String[keys.length];
		// A missing key is logged and leaves both slots null.
		for (int m = 0; m < keys.length; m++) {
			try {
				item.values[m] = (String) dict.getProperty(keys[m]);
				item.keys[m] = keys[m];
			} catch (PlistReaderException e) {
				Logger.loge(TAG, e.getMessage());
			}
		}
	}

	public DataRow getItem() {
		return item;
	}
}
