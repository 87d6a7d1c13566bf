/*
 * Delegates file, stream or byte parsing to dd-plist, then rebuilds the tree recursively as this
 * package's types. Dictionaries and arrays are converted element by element, strings keep their
 * content, and every other leaf becomes an NSNumber holding text.
 */
package com.zalralor.plist;

import java.io.File;
import java.io.InputStream;

/**
 * Parses XML or binary property lists with dd-plist and converts the result into this package's
 * types. Strings come back as exactly NSString and dicts as exactly NSDictionary.
 */
public class PropertyListParser {
	public static final String TAG = PropertyListParser.class.getName();

	public static NSObject parse(File f) throws Exception {
		return convert(com.dd.plist.PropertyListParser.parse(f));
	}

	public static NSObject parse(InputStream in) throws Exception {
		return convert(com.dd.plist.PropertyListParser.parse(in));
	}

	public static NSObject parse(byte[] bytes) throws Exception {
		return convert(com.dd.plist.PropertyListParser.parse(bytes));
	}

	private static NSObject convert(com.dd.plist.NSObject obj) {
		if (obj instanceof com.dd.plist.NSDictionary) {
			com.dd.plist.NSDictionary src = (com.dd.plist.NSDictionary) obj;
			NSDictionary dict = new NSDictionary();
			// Keys are inserted in allKeys order, and the LinkedHashMap inside NSDictionary keeps
			// that order.
			for (String key : src.allKeys()) {
				dict.put(key, convert(src.objectForKey(key)));
			}
			return dict;
		} else if (obj instanceof com.dd.plist.NSArray) {
			com.dd.plist.NSObject[] src = ((com.dd.plist.NSArray) obj).getArray();
			NSObject[] array = new NSObject[src.length];
			for (int i = 0; i < src.length; i++) {
				array[i] = convert(src[i]);
			}
			return new NSArray(array);
		} else if (obj instanceof com.dd.plist.NSString) {
			return new NSString(((com.dd.plist.NSString) obj).getContent());
		} else if (obj instanceof com.dd.plist.NSData) {
			// Data becomes Base64 text, so it can be read through toString like any other leaf.
			return new NSNumber(((com.dd.plist.NSData) obj).getBase64EncodedData());
		} else {
			// Integers, reals, booleans and dates fall through to this branch; String.valueOf
			// turns a null node into the text "null".
			return new NSNumber(String.valueOf(obj));
		}
	}
}
