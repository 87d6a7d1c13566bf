package com.zalralor.cache;

import android.content.Context;
import android.os.Handler;
import android.view.Gravity;
import android.widget.Toast;

import com.zalralor.NinjaTune.R;
import com.zalralor.events.OnDataReadyListener;
import com.zalralor.events.OnDiskCacheReadyListener;
import com.zalralor.events.OnNetworkCacheReadyListener;
import com.zalralor.factory.ThreadFactory;
import com.zalralor.helpers.Logger;
import com.zalralor.helpers.StringHelper;
import com.zalralor.helpers.Utils;
import com.zalralor.views.MoroToast;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;

/**
 * Fetches a feed from the disk cache or the network and reports the result to the listener
 * registered for the feed's key, with a watchdog thread that fails the request once the timeout
 * passes.
 */
public class Cache {

	public static final String TAG = Cache.class.getName();
	
	private static final int DEFAULT_TIMEOUT = 30000; // default to a wait of 30 seconds
	public static final int MINIMUM_TIMEOUT = 5000; // minimum timeout is 5 seconds
	public static final int TIMEOUT_EXTENDED = 60000; // extended timeout is 60 seconds

	private static boolean suspendTimeoutNotifications = false; // do we show timeout message to user
		
	private long timeout;	
	
	private Context context;
	private Handler handler = new Handler();
	private String mtype; // current feed type we are fetching (ie Music, Video, etc.)
	private String murl; // current feed url we are fetching
	private Integer mkey; // key for the fetched feed
	private OnDataReadyListener currentListener;
	private long start, duration;
	private boolean isNetworkCall;
	
	private Thread monitorThread;
	
	private Hashtable<Integer, Thread> runningNetworkThreads;
	private Hashtable<Integer, Thread> runningDiskThreads;
	private HashMap<Integer, ArrayList<OnDataReadyListener>> listeners;

	private Runnable monitor = new Runnable() {
		
		@Override
		public void run() {
			// Polls without sleeping until the request finishes, the key loses its listeners, or
			// the thread is interrupted.
			while (shouldMonitor && !monitorThread.isInterrupted()) {
				duration = System.currentTimeMillis() - start;
				// Example: timeout 30000 with start at 1000 fails the request once the clock
				// passes 31000, provided a listener is still waiting on mkey.
				if (duration > timeout && listeners.containsKey(mkey)) {// time out exceeded, stop processing and remove listener
				
					Logger.loge(TAG,StringHelper.buildString("TIMEOUT: occurred for url", " -> ", murl));
					callListenerOnDataError(mkey, new Exception(), mtype);	
					shouldMonitor = false;
					if (!suspendTimeoutNotifications) {
						// The toast is posted through handler because this loop runs off the
						// thread that created the Cache.
						handler.post(networkTimeout);
					}
					monitorThread.interrupt(); // interrupt current monitoring thread
					CacheThreadNetwork t = (CacheThreadNetwork) runningNetworkThreads.get(mkey);
					if (t != null) t.interrupt();
									
				} else if (!listeners.containsKey(mkey)) {
					// allow monitoring thread to exit
					monitorThread.interrupt();	
				}	
			}
			
			monitorThread.interrupt(); // interrupt thread when we are done monitoring
		}
	};
	
	private boolean shouldMonitor;
	
	private Runnable networkTimeout = new Runnable() {
		
		@Override
		public void run() {
			int msg = R.string.disk_timeout; // assume disk timeout
			if (isNetworkCall) { // was a network call, use timeout string for network
				msg = R.string.network_timeout;
			}
			MoroToast.makeText(context.getApplicationContext(), msg, Toast.LENGTH_SHORT, Gravity.CENTER_VERTICAL); 
		}		
	};
	
	private Cache() {
		
		runningNetworkThreads = new Hashtable<Integer, Thread>();
		runningDiskThreads = new  Hashtable<Integer, Thread>();
		listeners = new HashMap<Integer, ArrayList<OnDataReadyListener>>();
		
	}
	
	private class OnNetworkCacheListener implements OnNetworkCacheReadyListener {

		
		@Override
		public void onCacheError(Exception e, Integer key, String url, String type) {
			callListenerOnDataError(key, e, type);
			runningNetworkThreads.remove(key);
		}

		@Override
		public void onCacheReady(Object data, Integer key, String url) {
			callListenerOnDataReady(key, data);
			runningNetworkThreads.remove(key);
		}
	}
	
	private class OnDiskCacheListener implements OnDiskCacheReadyListener {
		
		@Override
		public void onCacheError(Exception e, final String url, final String type, Integer key) {
			// A failed disk read falls back to a network fetch with the 60 second timeout, posted
			// to the handler so getFeed runs on the handler's thread.
			handler.post(new Runnable() { // reading the disk cache failed, retry a network fetch at extended timeout
				
				@Override
				public void run() {
					getFeed(url, context, true, type, currentListener, TIMEOUT_EXTENDED); 
				}
			});
		}

		@Override
		public void onCacheReady(Object data, String url, String type, Integer key) {
			callListenerOnDataReady(key, data);
			// Passing false refreshes the disk file without calling the listener a second time.
			startNetworkThread(url, type, key, false); // start up a network thread to try and update the disk cache
			runningDiskThreads.remove(key);
		}
	}
	
	/**
	 * Each call builds a new Cache, so the thread and listener tables and the monitor thread are
	 * per instance.
	 */
	public static Cache getInstance () {		
		
		return new Cache();
	}
	
	// check if disk cache exists
	public static boolean isOnDisk(Context context, String feedUrl) {
		
		// The cache file name is the URL's hashCode, the same key getFeed uses, so two URLs with
		// equal hashes share one file and one listener list.
		String filename = String.valueOf(feedUrl.hashCode());
		String filesDir = context.getFilesDir().getAbsolutePath();
		String diskFile = StringHelper.buildString(filesDir,"/",filename);
		File objFile = new File(diskFile);
		
		return objFile.exists();
	}

	/**
	 * Try and retrieve requested feed from disk cache if available, otherwise fetch from the network.
	 * DEFAULT_TIMEOUT will be used in this case. Use getFeed(url, ctx, isFreshCopy, type, callback, timeout) if you want
	 * to inject your own timeout length
	 * @param feedUrl - url to the requested feed
	 * @param context - Android context
	 * @param isFreshCopy - boolean on whether to fetch the feed from the network regardless of whether the feed is on disk and ready to return. True is usually passed
	 * when this gets called from within Cache itself, when it is trying to update the disk store.
	 * @param type - type of the requested feed (Music, Discography, etc.)
	 * @param callback - Handlers that will be notified if data returned successfully or failed. The OnDataError() method will be invoked if e is not null and
	 * 					 OnDataReady() will be invoked if e is null.
	 */
	public void getFeed(String feedUrl, Context context, boolean isFreshCopy, String type, OnDataReadyListener callback) {

		getFeed(feedUrl, context, isFreshCopy, type, callback, DEFAULT_TIMEOUT);
	}
	
	/**
	 * Try and retrieve requested feed from disk cache if available, otherwise fetch from the network
	 * @param feedUrl - url to the requested feed
	 * @param context - Android context
	 * @param isFreshCopy - boolean on whether to fetch the feed from the network regardless of whether the feed is on disk and ready to return. True is usually passed
	 * when this gets called from within Cache itself, when it is trying to update the disk store.
	 * @param type - type of the requested feed (Music, Discography, etc.)
	 * @param callback - Handlers that will be notified if data returned successfully or failed. The OnDataError() method will be invoked if e is not null and
	 * 					 OnDataReady() will be invoked if e is null.
	 * @param timeoutMS - maximum in milliseconds that this method will spend trying to fetch the requested feed. Note: method will never take longer than the parameters provided
	 * here to try and resolve the request. The minimum timeout that can be injected is 5000 milliseconds.
	 */
	public synchronized void getFeed(String feedUrl, Context context, boolean isFreshCopy, String type, OnDataReadyListener callback, long timeoutMS) {
		
		
		// One Cache keeps only one current request; a second call replaces mtype, murl, mkey, the
		// listener and the timer of the first.
		timeout = timeoutMS;
		mtype = type; 
		murl = feedUrl;
		mkey = murl.hashCode();
		this.context = context;
		this.currentListener = callback;

		
		// Values under 5000 are raised to 5000, so 2000 becomes 5000 while 60000 stays as given.
		if (timeoutMS < MINIMUM_TIMEOUT) {
			Logger.loge(TAG, StringHelper.buildString("'timeoutMS' parameter too short. changing to minimum: ", String.valueOf(MINIMUM_TIMEOUT), "milliseconds"));
			this.timeout = MINIMUM_TIMEOUT;
		}
		
		addListener(mkey, callback);
		
		shouldMonitor = true;
		
		start = System.currentTimeMillis();
		
		// Replaces monitorThread, so an earlier monitor of this Cache can no longer be interrupted
		// through this field.
		monitorThread = ThreadFactory.newThread(monitor, StringHelper.buildString(TAG, "->", "getFeed().monitor", "->", type));
		monitorThread.start();
		
		// Reading from disk gives a quick answer; the disk listener then starts a network thread
		// to refresh the file.
		if (isFreshCopy || !isOnDisk(this.context, murl)) {
			// if we need a fresh copy or the feed is not on disk, then start network thread
			if(Utils.isNetworkUp(this.context)) {
				isNetworkCall = true;
				startNetworkThread(murl, mtype, mkey, true);
			} else {
				showNoNetworkMessage();
				// With no network the request fails at once and the monitor is told to stop.
				callListenerOnDataError(mkey, new Exception(), mtype);	
				shouldMonitor = false;
			}
		} else {
			isNetworkCall = false;			
			startDiskThread(murl, mtype, mkey);
		}
	}

	private void showNoNetworkMessage() {
		
		MoroToast.makeText(context.getApplicationContext(), R.string.no_network_connectivity, Toast.LENGTH_SHORT, Gravity.CENTER_VERTICAL); 
		
	}

	// sets whether if we should display messages if a network timeout occurs
	public static void setSuspendTimeoutNotifications(boolean suspendMonitoring) {
		
		suspendTimeoutNotifications = suspendMonitoring;
	}
	
	private void startDiskThread(String feedUrl, String type, Integer key) {

		if (!runningDiskThreads.containsKey(key)) {			
			CacheThreadDisk diskReadingThread = ThreadFactory.newCacheThreadDisk(feedUrl, context, type, new OnDiskCacheListener(), key);
			runningDiskThreads.put(key, diskReadingThread);
			diskReadingThread.start();
		} else {
			// If a thread for this key is still in the table, its run() executes here on the
			// calling thread instead of starting another thread.
			runningDiskThreads.get(key).run();
		}
	}

	private void startNetworkThread(String feedUrl, String type, Integer key, boolean runCallBack) {

		if (!runningNetworkThreads.containsKey(key)) {			
			CacheThreadNetwork networkThread = ThreadFactory.newCacheThreadNetwork(feedUrl, context, type, new OnNetworkCacheListener(), key, runCallBack);
			runningNetworkThreads.put(key, networkThread);
			networkThread.start();
		} else {
			runningNetworkThreads.get(key).run();
		}
	}

	// adds the listener to list to be notified when data for this url is returned
	private void addListener(Integer key, OnDataReadyListener callback) {
		
		if (listeners.containsKey(key)) {
			ArrayList<OnDataReadyListener> al = listeners.get(key);
			if (!al.contains(callback)) {
				al.add(callback);
			}
		} else {
			ArrayList<OnDataReadyListener> keyListeners = new ArrayList<OnDataReadyListener>();
			keyListeners.add(callback);
			listeners.put(key, keyListeners);
		}		
	}

	private void callListenerOnDataError(Integer key, Exception e, String type) {
		if (listeners.containsKey(key)) {
			ArrayList<OnDataReadyListener> al = listeners.get(key);
			for (OnDataReadyListener item : al) {
				// Only the listener of the latest getFeed call is told; other listeners for the
				// key stay registered.
				if (currentListener == item) { // only fire on current listener
					item.onDataError(e); // deprecate
					item.onDataError(e, type);
					// Stop after removing: another step of the for-each iterator would throw
					// ConcurrentModificationException.
					al.remove(item);
					break;
				}
			}
			if (al.isEmpty()) listeners.remove(key);
		}
		shouldMonitor = false;
		monitorThread.interrupt();
	}

	// notify the current listener that data is ready
	private void callListenerOnDataReady(Integer key, Object data) {

		if (listeners.containsKey(key)) {
			ArrayList<OnDataReadyListener> al = listeners.get(key);
			for (OnDataReadyListener item : al) {
				if (currentListener == item) { // only fire on current listener
					item.onDataReady(data);
					al.remove(item);
					break;
				}
			}
			if (al.isEmpty()) listeners.remove(key);
		}
		// duration is updated only by the monitor loop, so it holds the last value measured there,
		// not the time at this call.
		Logger.loge(TAG,StringHelper.buildString("Transaction Duration:  ", String.valueOf(duration), "ms", " -> ", murl));
		shouldMonitor = false;
		monitorThread.interrupt(); // if we have sent data to listeners, our monitor thread can be interrupted				
		
	}
}
