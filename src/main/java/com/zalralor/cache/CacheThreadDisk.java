/*
 * Background thread that reads a cached feed object back from the app's files directory. It hands
 * the object, or the failure, to an OnDiskCacheReadyListener along with the url, type and key it
 * was built with.
 */
package com.zalralor.cache;

import android.content.Context;

import com.zalralor.events.OnDiskCacheReadyListener;
import com.zalralor.helpers.FileSystemAccessor;
import com.zalralor.helpers.StringHelper;

import java.io.File;

public class CacheThreadDisk extends Thread {

	public static final String TAG = CacheThreadDisk.class.getName();
	private Context context;
	private String type;
	private String url;
	private OnDiskCacheReadyListener listener;
	private Integer key;
	
	public CacheThreadDisk(String feedUrl, Context context, String type, OnDiskCacheReadyListener listener, Integer key) {
		super(StringHelper.buildString(TAG,"->",type));
		this.context = context;
		this.key = key;
		this.listener = listener;
		this.url = feedUrl; 
		this.type = type;
	}
	
	public void run() {
		Object obj;
		// The file is named by the key in decimal, the same name CacheThreadNetwork writes; Cache
		// uses the url's hashCode, so a key of -42 reads <filesDir>/-42.
		String filename = String.valueOf(key);
		String path = context.getFilesDir().toString();
		String diskFile = StringHelper.buildString(path,"/",filename);
		File objFile = new File(diskFile);
		if (objFile.exists()){
			try {
				obj = FileSystemAccessor.getInstance().getReadFileToObject(context, filename);
				// A null object counts as a read failure, which Cache answers by fetching the feed
				// from the network.
				if (listener != null && obj != null)
					listener.onCacheReady(obj,url,type, key);
				else listener.onCacheError(new Exception("Could not read cached feed"), url, type, key);		
			} catch (final Exception e) {
				if (listener != null)
					listener.onCacheError(e, url, type, key); // notify with error
			}
		} else
			if (listener != null) 
				listener.onCacheError(new Exception("Feed does not exist on disk"), url, type, key);
	}
}
