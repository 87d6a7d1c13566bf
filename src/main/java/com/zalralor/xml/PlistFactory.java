package com.zalralor.xml;

/**
 * Creates plist readers.
 */
public class PlistFactory {

	/** Returns a new reader on each call. */
	public static AbstractReader createReader() {
		// No instance is kept or shared; every caller gets its own PlistReader.
		return new PlistReader();
	}
}
