/*
 * Reads a push message from a plist at a URL: the text under message and the value under now, both
 * found with a recursive lookup. Any parse or lookup error propagates to the caller, so a built
 * object always went through both lookups.
 */
package com.zalralor.models;

import android.content.Context;

import com.zalralor.xml.AbstractReader;
import com.zalralor.xml.PlistFactory;
import com.zalralor.xml.PlistProperties;
import com.zalralor.xml.PlistReaderException;

import java.io.IOException;

public class PushServiceDataModel {
	public static final String TAG = PushServiceDataModel.class.getName();
    
	public static final String NOW = "now";
	public static final String MESSAGSE = "message";
    
	private String timestamp;
	private String message;
	
	public PushServiceDataModel(String url, Context ctx) throws PlistReaderException, IOException{
		AbstractReader ar = PlistFactory.createReader();
		PlistProperties plist = ar.parse(url, ctx);
		
		// Both values are cast to String, so a non-string value under either key ends construction
		// with a ClassCastException.
		timestamp = (String) plist.getPropertyRecursive(NOW);
		message = (String) plist.getPropertyRecursive(MESSAGSE);
	}

	public String getTimestamp() {
		return timestamp;
	}

	public String getMessage() {
		return message;
	}
	
	
}
