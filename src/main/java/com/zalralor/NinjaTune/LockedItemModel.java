/*
 * Serializable store that maps a Long item key to an Integer lock state, with constants that name
 * content states and lock types. It is a thin wrapper over one HashMap. put replaces any earlier
 * value for the same key, and getItem returns null for an unknown key.
 */
package com.zalralor.NinjaTune;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

public class LockedItemModel implements Serializable {
	private static final long serialVersionUID = 1L;
	public static final String TAG = LockedItemModel.class.getName();
	
	
	/**
	 * Content state values; put does not check that stored values are among them.
	 */
	public static final int CONTENT_UNDEFINED = -1;
	public static final int CONTENT_NORMAL = 0;
	public static final int CONTENT_LOCKED = 1;
	public static final int CONTENT_UNLOCKED = 2;
	public static final int CONTENT_PARTIALLY_UNLOCKED = 3;
	public static final String LOCK_TYPE_E4M = "e4m";
	public static final String LOCK_TYPE_E4M_SHARE = "e4m_share";
	public static final String LOCK_TYPE_SHARE = "share";
	public static final String LOCK_TYPE_QR = "qr";	
	
	private Map<Long, Integer> itemMap;
	
	
	
	public LockedItemModel() {
		itemMap = new HashMap<Long, Integer>();
	}
	
	
	
	/**
	 * Get the lock state stored for a key.
	 * @param key item key
	 * @return the stored state, or null if none
	 */
	public Integer getItem(Long key) {
		return itemMap.get(key);
	}
	
	
	
	public boolean containsKey(Long key) {
		return itemMap.containsKey(key);
	}
	
	
	public void put(Long key, Integer val) {
		itemMap.put(key, val);
	}
	
	
}
