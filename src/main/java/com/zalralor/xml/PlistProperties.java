package com.zalralor.xml;

import java.io.Serializable;
import java.util.LinkedHashMap;
import java.util.Vector;

/**
 * A plist &lt;dict&gt;. Values are String for scalars, PlistProperties for nested dicts and
 * Vector for arrays.
 */
public class PlistProperties implements Serializable {
	private static final long serialVersionUID = 1L;

	public static final String TAG = PlistProperties.class.getName();

	/**
	 * Insertion order is kept, so the recursive search visits children in the order the plist
	 * listed them.
	 */
	private final LinkedHashMap<String, Object> properties = new LinkedHashMap<String, Object>();

	public PlistProperties() {
	}

	/**
	 * Package-private: only the reader in this package fills a dict. A repeated key replaces the
	 * earlier value.
	 */
	void put(String key, Object value) {
		properties.put(key, value);
	}

	/**
	 * Returns the value stored at this level under key.
	 * 
	 * @throws PlistReaderException if the key is missing
	 */
	public Object getProperty(String key) throws PlistReaderException {
		// Checks containsKey rather than the value, so a key stored with null is returned, not
		// reported missing.
		if (!properties.containsKey(key)) {
			throw new PlistReaderException("missing key: " + key);
		}
		return properties.get(key);
	}

	/** Returns the value stored at this level under key, or def if the key is missing. */
	public Object getProperty(String key, Object def) {
		return properties.containsKey(key) ? properties.get(key) : def;
	}

	/**
	 * Searches depth-first, this dict first and then nested dicts and arrays, and returns the
	 * first value stored under key.
	 * 
	 * @throws PlistReaderException if the key is found nowhere
	 */
	public Object getPropertyRecursive(String key) throws PlistReaderException {
		// find signals "not found" with null, so here a key stored with null reads as missing.
		Object found = find(this, key);
		if (found == null) {
			throw new PlistReaderException("missing key: " + key);
		}
		return found;
	}

	/**
	 * Pre-order search: a key at this level wins over any deeper one, and children are tried in
	 * order. For {rows: [{k: "1"}], k: "2"} the result for k is "2". Scalars end their branch.
	 */
	private static Object find(Object node, String key) {
		if (node instanceof PlistProperties) {
			LinkedHashMap<String, Object> map = ((PlistProperties) node).properties;
			if (map.containsKey(key)) {
				return map.get(key);
			}
			for (Object child : map.values()) {
				Object found = find(child, key);
				if (found != null) {
					return found;
				}
			}
		} else if (node instanceof Vector<?>) {
			for (Object child : (Vector<?>) node) {
				Object found = find(child, key);
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}
}
