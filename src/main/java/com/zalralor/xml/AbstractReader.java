package com.zalralor.xml;

import android.content.Context;

import java.io.IOException;
import java.io.InputStream;

/**
 * Reads a plist whose root is a &lt;dict&gt; into PlistProperties. Any parse failure is reported
 * as IOException.
 */
public abstract class AbstractReader {

	/** Fetches url with a plain GET and parses the body. */
	public abstract PlistProperties parse(String url, Context ctx) throws IOException;

	/** Parses the stream; a null stream is an IOException. */
	public abstract PlistProperties parse(InputStream in) throws IOException;
}
