package com.zalralor.cache;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.util.LruCache;

import com.zalralor.factory.ThreadFactory;
import com.zalralor.helpers.HttpClient;
import com.zalralor.helpers.Logger;
import com.zalralor.helpers.StringHelper;
import com.zalralor.helpers.Utils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;

/**
 * A bitmap cache for image URLs, shared by the whole app. An image is looked up in memory, then
 * on disk under getCacheDir()/images (file name: the URL's hashCode), then fetched from the
 * network; a fetched image is kept in both places.
 */
public class ImageCache {

	public static final String TAG = ImageCache.class.getName();

	private static final String IMAGE_DIR = "/images";
	/** Where DownloadThread writes the live audio stream (DownloadThread.SAVE_DIR). */
	private static final String LIVESTREAM_DIR = "/livestream";

	private static ImageCache instance;

	/**
	 * Keyed by URL. Because sizeOf counts bytes, the limit is a byte count, and the oldest bitmaps
	 * are evicted once the decoded total passes an eighth of the heap.
	 */
	private LruCache<String, Bitmap> memory;
	private Handler uiHandler = new Handler(Looper.getMainLooper());

	private ImageCache() {
		// An eighth of the heap, measured in bytes
		int maxBytes = (int) Math.min(Integer.MAX_VALUE, Runtime.getRuntime().maxMemory() / 8);
		// Example: a 64 MB heap gives an 8 MB limit, which is two 1024x1024 ARGB_8888 bitmaps of 4
		// MB each.
		memory = new LruCache<String, Bitmap>(maxBytes) {
			@Override
			protected int sizeOf(String key, Bitmap value) {
				// Must use the same unit as maxBytes. Returning 1 here would let the cache hold
				// maxBytes bitmaps.
				return value.getByteCount();
			}
		};
	}

	/**
	 * Synchronized so that two threads calling at once cannot each build a cache with its own
	 * memory budget.
	 */
	public static synchronized ImageCache getInstance() {
		if (instance == null) {
			instance = new ImageCache();
		}
		return instance;
	}

	/**
	 * Blocks until the image is found in memory, on disk or on the network.
	 *
	 * @return the image, or null if the URL is empty or the image could not be loaded or decoded.
	 */
	public Bitmap getImage(String url, Context context) {
		if (Utils.isEmpty(url)) {
			return null;
		}
		Bitmap bitmap = memory.get(url);
		if (bitmap != null) {
			return bitmap;
		}
		File file = getFile(url, context);
		// A disk file that cannot be read in full gives null, and the image is then fetched from
		// the network again.
		byte[] data = file.exists() ? readFile(file) : null;
		if (data == null) {
			data = HttpClient.getInstance(context).getBinaryBytes(url);
			if (data == null) {
				return null;
			}
			bitmap = decode(data);
			// Only bytes that decode are written to disk, so an undecodable response is never
			// kept.
			if (bitmap != null) {
				writeFile(file, data);
			}
		} else {
			bitmap = decode(data);
		}
		// LruCache rejects null values. A URL that failed is tried again on every call.
		if (bitmap != null) {
			memory.put(url, bitmap);
		}
		return bitmap;
	}

	/**
	 * Loads the image on a worker thread, then runs onReady on the UI thread whether or not the
	 * load succeeded; onReady reads the image back with getImage. The flag is accepted for the
	 * callers' signature and has no effect (its meaning is unknown).
	 */
	public void put(final String url, final Context context, boolean flag, final Runnable onReady) {
		ThreadFactory.newThread(new Runnable() {
			public void run() {
				// The result is dropped. The call only fills the memory and disk caches, so that
				// onReady's getImage finds the image.
				getImage(url, context);
				if (onReady != null) {
					uiHandler.post(onReady);
				}
			}
		}, StringHelper.buildString(TAG, "->", "put()")).start();
	}

	/**
	 * @return true if the image is in memory or on disk, so getImage will not need the network.
	 */
	public boolean exists(String url, Context context) {
		if (Utils.isEmpty(url)) {
			return false;
		}
		// True does not promise a bitmap, because the disk file may still fail to decode.
		return memory.get(url) != null || getFile(url, context).exists();
	}

	/**
	 * Deletes the files the live audio download wrote under getCacheDir()/livestream.
	 */
	public void clearLivestreamCache(Context context) {
		// listFiles returns null when the directory does not exist or cannot be read.
		File[] files = new File(context.getCacheDir() + LIVESTREAM_DIR).listFiles();
		if (files != null) {
			for (File file : files) {
				file.delete();
			}
		}
	}

	private File getFile(String url, Context context) {
		return new File(context.getCacheDir() + IMAGE_DIR, String.valueOf(url.hashCode()));
	}

	private static Bitmap decode(byte[] data) {
		return BitmapFactory.decodeByteArray(data, 0, data.length);
	}

	private static byte[] readFile(File file) {
		FileInputStream in = null;
		try {
			in = new FileInputStream(file);
			// The buffer is sized from the file length. If the file shrinks during the read, the
			// stream ends short of that length and the method gives null.
			byte[] data = new byte[(int) file.length()];
			int off = 0;
			int n;
			// read may return fewer bytes than asked for, so this loops until the buffer is full
			// or the stream ends.
			while (off < data.length && (n = in.read(data, off, data.length - off)) != -1) {
				off += n;
			}
			return off == data.length ? data : null;
		} catch (Exception e) {
			Logger.loge(TAG, StringHelper.buildString("could not read ", file.toString(), ": ", String.valueOf(e)));
			return null;
		} finally {
			if (in != null) {
				try {
					in.close();
				} catch (Exception e) {
				}
			}
		}
	}

	private static void writeFile(File file, byte[] data) {
		FileOutputStream out = null;
		try {
			// The images directory is created on the first write. Before that, exists and readFile
			// simply find no file.
			file.getParentFile().mkdirs();
			out = new FileOutputStream(file);
			out.write(data);
		} catch (Exception e) {
			Logger.loge(TAG, StringHelper.buildString("could not write ", file.toString(), ": ", String.valueOf(e)));
			// Removes a partly written file, so a truncated image is not found on disk later.
			file.delete();
		} finally {
			if (out != null) {
				try {
					out.close();
				} catch (Exception e) {
				}
			}
		}
	}
}
