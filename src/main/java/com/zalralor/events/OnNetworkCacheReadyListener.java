package com.zalralor.events;

/**
 * Receives the data model built from the network by CacheThreadNetwork, or the reason it failed.
 */
public interface OnNetworkCacheReadyListener {

	/**
	 * Unlike OnDiskCacheReadyListener, key comes before url here, and type is passed only on
	 * error.
	 */
	public void onCacheReady(Object data, Integer key, String url);

	public void onCacheError(Exception e, Integer key, String url, String type);
}
