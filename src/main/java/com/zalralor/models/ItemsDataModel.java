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
import java.util.Hashtable;
import java.util.Vector;

/**
 * Holds one DataRow per entry of the "items" array. Each item's own "extras" array is kept apart,
 * keyed by the item's id, and the distinct "category" values form the groups.
 */
public class ItemsDataModel implements Serializable {
	private static final long serialVersionUID = 1L;

	public static final String TAG = ItemsDataModel.class.getName();

	public static final String ITEMS       = "items";
	public static final String EXTRAS      = "extras";

	public static final String ID          = "id";
	public static final String TITLE       = "title";
	public static final String IMG         = "img";
	public static final String SUBTEXT     = "subtext";
	public static final String LIKES       = "likes";
	public static final String DESCRIPTION = "description";
	public static final String CATEGORY    = "category";

	private static final String[] keys = {ID, TITLE, IMG, SUBTEXT, LIKES, DESCRIPTION, CATEGORY};

	private static final String[] extraKeys = {ID, TITLE, DESCRIPTION};

	private ArrayList<DataRow> items = new ArrayList<DataRow>();

	/**
	 * Keyed by item id. Each list holds one table per extra, in feed order.
	 */
	private Hashtable<String, ArrayList<Hashtable<String, String>>> extras =
			new Hashtable<String, ArrayList<Hashtable<String, String>>>();

	@SuppressWarnings("unchecked")
	public ItemsDataModel(String url, Context context) throws PlistReaderException, IOException, EmptyPlistException {
		AbstractReader reader = PlistFactory.createReader();
		PlistProperties props = reader.parse(url, context);

		Vector<PlistProperties> dicts = (Vector<PlistProperties>) props.getProperty(ITEMS);

		// A missing "items" key throws PlistReaderException out of the constructor; only an empty
		// array gives EmptyPlistException.
		if (dicts.isEmpty())
			throw new EmptyPlistException();

		for (int i = 0; i < dicts.size(); i++) {
			PlistProperties dict = dicts.get(i);
			DataRow row = new DataRow();
			row.values = new String[keys.length];
			row.keys = new String[keys.length];
			// A missing key is logged and leaves both slots null.
			for (int m = 0; m < keys.length; m++) {
				try {
					row.values[m] = (String) dict.getProperty(keys[m]);
					row.keys[m] = keys[m];
				} catch (PlistReaderException e) {
					Logger.loge(TAG, e.getMessage());
				}
			}
			items.add(row);

			// Extras are optional; they are stored only for items that have an id.
			try {
				Object value = dict.getProperty(EXTRAS);
				// Read only after the row is filled, because the id comes from it.
				String id = row.getValue(ID);
				// A non-array "extras" value is ignored, and so is an item with no id.
				if (value instanceof Vector<?> && id != null) {
					Vector<PlistProperties> children = (Vector<PlistProperties>) value;
					ArrayList<Hashtable<String, String>> list = new ArrayList<Hashtable<String, String>>();

					for (PlistProperties child : children) {
						Hashtable<String, String> extra = new Hashtable<String, String>();
						for (String key : extraKeys) {
							try {
								extra.put(key, (String) child.getProperty(key));
							} catch (PlistReaderException e) {
								Logger.loge(TAG, e.getMessage());
							}
						}
						list.add(extra);
					}
					// A later item with the same id replaces the earlier item's extras.
					extras.put(id, list);
				}
			} catch (PlistReaderException e) {
				// Items without extras
			}
		}
	}

	public ArrayList<DataRow> getItems() {
		return items;
	}

	/**
	 * Returns the item whose id matches, or null.
	 */
	public DataRow getItem(String id) {
		// The first match wins when ids repeat. id must not be null.
		for (DataRow row : items)
			if (id.equals(row.getValue(ID)))
				return row;

		return null;
	}

	/**
	 * Returns the position of the item whose id matches, or -1.
	 */
	public int getPosition(String id) {
		for (int i = 0; i < items.size(); i++)
			if (id.equals(items.get(i).getValue(ID)))
				return i;

		return -1;
	}

	/**
	 * Distinct non-empty categories in feed order.
	 */
	public ArrayList<String> getGroups() {
		ArrayList<String> groups = new ArrayList<String>();

		for (DataRow row : items) {
			String group = row.getValue(CATEGORY);
			// Keeps only the first occurrence, so the groups follow the order in which each
			// category first appears.
			if (group != null && group.length() > 0 && !groups.contains(group))
				groups.add(group);
		}

		return groups;
	}

	/**
	 * Returns the position of the first item in the group, or -1.
	 */
	public int getFirstItemPositionForGroup(String group) {
		// Items of one group need not be next to each other; this returns only the first.
		for (int i = 0; i < items.size(); i++)
			if (group.equals(items.get(i).getValue(CATEGORY)))
				return i;

		return -1;
	}

	/**
	 * Returns the position in getGroups() of the item's category, or -1.
	 */
	public int getGroupPositionForItem(int itemPosition) {
		// Rebuilds the group list on every call. itemPosition must be in 0..size() - 1. An item
		// with no category or an empty one gives -1.
		return getGroups().indexOf(items.get(itemPosition).getValue(CATEGORY));
	}

	/**
	 * Extras keyed by item id; never null, empty when no item has extras.
	 */
	public Hashtable<String, ArrayList<Hashtable<String, String>>> getExtras() {
		return extras;
	}
}
