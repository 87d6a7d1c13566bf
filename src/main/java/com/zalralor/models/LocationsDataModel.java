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
 * Holds one DataRow per entry of the "locations" array. Used for both the list and the detail
 * feed. An empty array gives an empty model (the screens check getCount()); a missing array is
 * reported as EmptyPlistException.
 */
public class LocationsDataModel implements Serializable {
	private static final long serialVersionUID = 1L;

	public static final String TAG = LocationsDataModel.class.getName();

	public static final String LOCATIONS   = "locations";

	public static final String ID          = "id";
	public static final String NAME        = "name";
	public static final String ADDRESS     = "address";
	public static final String CITY        = "city";
	public static final String STATE       = "state";
	public static final String COUNTRY     = "country";
	public static final String POSTAL_CODE = "postal_code";
	public static final String PHONE       = "phone";
	public static final String URL         = "url";
	public static final String STORE_HOURS = "store_hours";
	public static final String DESCRIPTION = "description";
	public static final String LAT         = "lat";
	public static final String LON         = "lon";
	public static final String IMGURL      = "imgurl";
	public static final String ICON_IMGURL = "icon_imgurl";

	private static final String[] keys = {ID, NAME, ADDRESS, CITY, STATE, COUNTRY, POSTAL_CODE, PHONE,
			URL, STORE_HOURS, DESCRIPTION, LAT, LON, IMGURL, ICON_IMGURL};

	/**
	 * Same order as the feed, so positions from getPosition index this list.
	 */
	private ArrayList<DataRow> items = new ArrayList<DataRow>();

	@SuppressWarnings("unchecked")
	public LocationsDataModel(String url, Context context) throws IOException, EmptyPlistException {
		AbstractReader reader = PlistFactory.createReader();
		PlistProperties props = reader.parse(url, context);

		Vector<PlistProperties> dicts;
		try {
			// Only a missing array becomes EmptyPlistException. An empty one leaves the model
			// empty with getCount() at 0.
			dicts = (Vector<PlistProperties>) props.getProperty(LOCATIONS);
		} catch (PlistReaderException e) {
			throw new EmptyPlistException();
		}

		for (int i = 0; i < dicts.size(); i++) {
			DataRow row = new DataRow();
			row.values = new String[keys.length];
			row.keys = new String[keys.length];
			// A missing key is logged and leaves both slots null.
			for (int m = 0; m < keys.length; m++) {
				try {
					// Each entry must be a dict. The unchecked cast above is only enforced when
					// the entry is read here.
					row.values[m] = (String) dicts.get(i).getProperty(keys[m]);
					row.keys[m] = keys[m];
				} catch (PlistReaderException e) {
					Logger.loge(TAG, e.getMessage());
				}
			}
			items.add(row);
		}
	}

	public ArrayList<DataRow> getLocations() {
		return items;
	}

	/**
	 * Screens check this for an empty feed, because an empty array throws no exception.
	 */
	public int getCount() {
		return items.size();
	}

	/**
	 * Returns the location whose id matches, or null.
	 */
	public DataRow getLocation(String id) {
		// The first match wins. id must not be null, and a row with no id never matches.
		for (DataRow row : items)
			if (id.equals(row.getValue(ID)))
				return row;

		return null;
	}

	/**
	 * Returns the position of the location whose id matches, or -1.
	 */
	public int getPosition(String id) {
		// Same rules as getLocation: the first match wins and id must not be null.
		for (int i = 0; i < items.size(); i++)
			if (id.equals(items.get(i).getValue(ID)))
				return i;

		return -1;
	}
}
