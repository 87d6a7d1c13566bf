package com.zalralor.helpers;

import android.content.Context;

import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

/**
 * Writes objects to, and reads them back from, files in the app's files directory with Java
 * serialisation. Nothing is thrown: failures are logged and reported by the return value.
 */
public class FileSystemAccessor {

	public static final String TAG = FileSystemAccessor.class.getName();

	private static FileSystemAccessor instance;

	private FileSystemAccessor() {
	}

	public static synchronized FileSystemAccessor getInstance() {
		if (instance == null) {
			instance = new FileSystemAccessor();
		}
		return instance;
	}

	/**
	 * Serialises obj into getFilesDir()/fileName, replacing the file. A failed write deletes the
	 * file so that no partial object is left behind.
	 *
	 * @return true if the object was written.
	 */
	public synchronized boolean putObjectToFile(Context context, String fileName, Object obj) {
		ObjectOutputStream out = null;
		try {
			// MODE_PRIVATE keeps the file readable only by this app. Without MODE_APPEND an
			// existing file is truncated.
			out = new ObjectOutputStream(context.openFileOutput(fileName, Context.MODE_PRIVATE));
			out.writeObject(obj);
			// Closing inside the try flushes the buffered bytes. A flush error is therefore caught
			// and the file deleted, not reported as written.
			out.close();
			out = null;
			return true;
		} catch (Exception e) {
			Logger.loge(TAG, StringHelper.buildString("could not write ", fileName, ": ", String.valueOf(e)));
			close(out);
			// Deleting it means a later read gets null instead of a truncated object.
			context.deleteFile(fileName);
			return false;
		}
	}

	/**
	 * @return the object read from getFilesDir()/fileName, or null if the file is missing or
	 *         cannot be read.
	 */
	public synchronized Object getReadFileToObject(Context context, String fileName) {
		ObjectInputStream in = null;
		try {
			in = new ObjectInputStream(context.openFileInput(fileName));
			// The caller casts the result. An object whose class changed incompatibly since it was
			// written cannot be read back, and that gives null.
			return in.readObject();
		} catch (Exception e) {
			Logger.logd(TAG, StringHelper.buildString("could not read ", fileName, ": ", String.valueOf(e)));
			return null;
		} finally {
			close(in);
		}
	}

	/**
	 * Errors on close are dropped, since the result is already decided.
	 */
	private static void close(java.io.Closeable c) {
		if (c != null) {
			try {
				c.close();
			} catch (Exception e) {
			}
		}
	}
}
