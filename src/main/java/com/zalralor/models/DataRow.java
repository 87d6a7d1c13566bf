package com.zalralor.models;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;

/**
 * One row of a feed: an ordered list of key/value strings kept as two parallel arrays. Models fill
 * the public arrays directly; slots may be null and both arrays may be null in an unfilled row.
 */
public class DataRow implements Serializable, Comparable<DataRow> {
	private static final long serialVersionUID = 1L;

	public static final String TAG = DataRow.class.getName();

	public String[] keys;
	public String[] values;

	private String compareKey;

	public DataRow() {
	}

	public DataRow(ArrayList<String> keys, ArrayList<String> values) {
		if (keys != null) {
			this.keys = keys.toArray(new String[keys.size()]);
		}
		if (values != null) {
			this.values = values.toArray(new String[values.size()]);
		}
	}

	/**
	 * Returns the value of the first slot whose key matches, or null if there is none.
	 */
	public String getValue(String key) {
		if (keys == null || values == null) {
			return null;
		}
		// Stops at the shorter array, so a key with no value slot never matches. key must not be
		// null, but a null key slot is simply skipped.
		for (int i = 0; i < keys.length && i < values.length; i++) {
			if (key.equals(keys[i])) {
				return values[i];
			}
		}
		return null;
	}

	/**
	 * Returns the value as an int, or 0 when it is missing or not a number.
	 */
	public int getInt(String key) {
		try {
			// A missing key gives null, so trim throws; that and a bad number both land in the
			// catch. Example: " 42 " gives 42, "4.5" gives 0.
			return Integer.parseInt(getValue(key).trim());
		} catch (Exception e) {
			return 0;
		}
	}

	/** Appends one key/value pair, creating the arrays if needed. */
	public void addData(String key, String value) {
		int size = keys == null ? 0 : keys.length;
		keys = keys == null ? new String[1] : Arrays.copyOf(keys, size + 1);
		// values is resized to the new key count, so it stays aligned with keys even when it was
		// shorter or null. Example: 2 keys and null values give a values array of length 3 with
		// the first two slots null.
		values = values == null ? new String[size + 1] : Arrays.copyOf(values, size + 1);
		keys[size] = key;
		values[size] = value;
	}

	public ArrayList<String> getArrayListKeys() {
		// Builds a new list, so changing it does not change the row.
		return keys == null ? new ArrayList<String>() : new ArrayList<String>(Arrays.asList(keys));
	}

	public ArrayList<String> getArrayListValues() {
		return values == null ? new ArrayList<String>() : new ArrayList<String>(Arrays.asList(values));
	}

	/** Sets the key whose value compareTo orders rows by. */
	public void setCompareKey(String key) {
		compareKey = key;
	}

	/**
	 * Orders rows by the value of the compare key, ignoring case; a missing value sorts as "".
	 */
	public int compareTo(DataRow another) {
		// With no compare key set, every pair of rows compares equal.
		String mine = compareKey == null ? null : getValue(compareKey);
		String theirs = compareKey == null ? null : another.getValue(compareKey);
		return (mine == null ? "" : mine).compareToIgnoreCase(theirs == null ? "" : theirs);
	}
}
