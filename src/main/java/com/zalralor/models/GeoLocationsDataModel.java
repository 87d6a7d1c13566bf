/*
 * Parses the plist at url through the PlistFactory reader and keeps only the first entry of its
 * "locations" array as a two-slot DataRow of lat and lon strings. An empty array aborts with
 * EmptyPlistException, and reader or lookup failures outside the slot loop propagate to the
 * caller.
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
import java.util.Vector;

/**
 * Keeps the first match of an address lookup, read from the "locations" array, as a DataRow of
 * its coordinates.
 */
public class GeoLocationsDataModel implements Serializable {
	private static final long serialVersionUID = 1L;

	public static final String TAG = GeoLocationsDataModel.class.getName();

	public static final String LOCATIONS = "locations";

	public static final String LAT = "lat";
	public static final String LON = "lon";

	private static final String[] keys = {LAT, LON};

	private DataRow item;

	@SuppressWarnings("unchecked")
	public GeoLocationsDataModel(String url, Context context) throws PlistReaderException, IOException, EmptyPlistException {
		AbstractReader reader = PlistFactory.createReader();
		PlistProperties props = reader.parse(url, context);

		Vector<PlistProperties> dicts = (Vector<PlistProperties>) props.getProperty(LOCATIONS);

		if (dicts.isEmpty())
			throw new EmptyPlistException();

		item = new DataRow();
		// Slot m pairs keys[m] with its value, so getValue("lat") reads slot 0 and getValue("lon")
		// reads slot 1; a failed lookup leaves both slots of that pair null, and getValue skips
		// them.
		item.values = new String[keys.length];
		item.keys = new String[keys.length];
		for (int m = 0; m < keys.length; m++) {
			try {
				item.values[m] = (String) dicts.get(0).getProperty(keys[m]);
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
