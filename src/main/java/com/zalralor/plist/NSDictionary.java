package com.zalralor.plist;

import java.util.LinkedHashMap;

/**
 * A plist &lt;dict&gt;, keeping the keys in document order.
 */
public class NSDictionary extends NSObject {
	private static final long serialVersionUID = 1L;

	private final LinkedHashMap<String, NSObject> dict = new LinkedHashMap<String, NSObject>();

	public NSDictionary() {
	}

	/** Returns the value for key, or null if the key is absent. */
	public NSObject objectForKey(String key) {
		return dict.get(key);
	}

	public int count() {
		return dict.size();
	}

	public String[] allKeys() {
		return dict.keySet().toArray(new String[dict.size()]);
	}

	/**
	 * Package-private, so only the parser fills a dict. A repeated key replaces the value but
	 * keeps its first position.
	 */
	void put(String key, NSObject value) {
		dict.put(key, value);
	}
}
