/*
 * Static methods that build the app's plain, disk-cache and network-cache threads, each passing
 * its arguments straight to the thread's constructor.
 */
package com.zalralor.factory;

import android.content.Context;

import com.zalralor.cache.CacheThreadDisk;
import com.zalralor.cache.CacheThreadNetwork;
import com.zalralor.events.OnDiskCacheReadyListener;
import com.zalralor.events.OnNetworkCacheReadyListener;

/**
 * Creates the app's threads. None of them is started here: callers call start() themselves.
 */
public class ThreadFactory {

	/**
	 * Private so that the class is only used through its static methods.
	 */
	private ThreadFactory() {
	}

	public static Thread newThread(Runnable runnable, String name) {
		return new Thread(runnable, name);
	}

	public static CacheThreadDisk newCacheThreadDisk(String feedUrl, Context context, String type,
			OnDiskCacheReadyListener listener, Integer key) {
		return new CacheThreadDisk(feedUrl, context, type, listener, key);
	}

	/**
	 * Arguments, including key and runCallback, reach CacheThreadNetwork unchanged and in the same
	 * order; none is checked here.
	 */
	public static CacheThreadNetwork newCacheThreadNetwork(String feedUrl, Context context, String type,
			OnNetworkCacheReadyListener callback, Integer key, boolean runCallback) {
		return new CacheThreadNetwork(feedUrl, context, type, callback, key, runCallback);
	}
}
