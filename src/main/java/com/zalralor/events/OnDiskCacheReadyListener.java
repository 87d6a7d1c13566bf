package com.zalralor.events;

/**
 * Receives the object read from the disk cache by CacheThreadDisk, or the reason the read failed.
 */
public interface OnDiskCacheReadyListener {

	/**
	 * Both callbacks carry the url, type and key of the read, so one listener can tell reads
	 * apart.
	 */
	public void onCacheReady(Object data, String url, String type, Integer key);

	public void onCacheError(Exception e, String url, String type, Integer key);
}
