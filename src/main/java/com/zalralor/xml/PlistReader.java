/*
 * Turns a plist, fetched over HTTP or read from a stream, into PlistProperties. PropertyListParser
 * builds an NSObject tree whose root must be an NSDictionary, and convert walks that tree
 * recursively: dicts become PlistProperties, arrays become Vector, and anything else becomes its
 * toString text. The URL form only opens the connection and hands its stream to the stream form.
 */
package com.zalralor.xml;

import android.content.Context;

import com.zalralor.plist.NSArray;
import com.zalralor.plist.NSDictionary;
import com.zalralor.plist.NSObject;
import com.zalralor.plist.PropertyListParser;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Vector;

/**
 * Parses through com.zalralor.plist.PropertyListParser (XML or binary) and converts the
 * NSDictionary root into PlistProperties. Every scalar becomes its text.
 */
public class PlistReader extends AbstractReader {
	public static final String TAG = PlistReader.class.getName();

	@Override
	public PlistProperties parse(String url, Context ctx) throws IOException {
		HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
		try {
			return parse(conn.getInputStream());
		} finally {
			// Runs whether parsing succeeds or throws, so the connection is released on every
			// path.
			conn.disconnect();
		}
	}

	@Override
	public PlistProperties parse(InputStream in) throws IOException {
		if (in == null) {
			throw new IOException("no plist input");
		}
		NSObject root;
		try {
			root = PropertyListParser.parse(in);
		} catch (IOException e) {
			// IOException passes through unchanged; any other parser exception is wrapped, so
			// callers only ever see IOException.
			throw e;
		} catch (Exception e) {
			throw new IOException("error parsing plist: " + e.getMessage(), e);
		} finally {
			// The stream is closed here even when parsing fails, so callers must not reuse it
			// afterwards.
			in.close();
		}
		if (!(root instanceof NSDictionary)) {
			throw new IOException("plist root is not a dict");
		}
		return (PlistProperties) convert(root);
	}

	private static Object convert(NSObject obj) {
		if (obj instanceof NSDictionary) {
			NSDictionary dict = (NSDictionary) obj;
			PlistProperties props = new PlistProperties();
			// Keys go in the order allKeys returns them, and PlistProperties keeps that order in
			// its LinkedHashMap.
			for (String key : dict.allKeys()) {
				props.put(key, convert(dict.objectForKey(key)));
			}
			return props;
		} else if (obj instanceof NSArray) {
			Vector<Object> vector = new Vector<Object>();
			for (NSObject item : ((NSArray) obj).getArray()) {
				vector.add(convert(item));
			}
			return vector;
		} else {
			return obj.toString();
		}
	}
}
