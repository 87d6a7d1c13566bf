/*
 * Fetches a plist through the factory-made reader and keeps only the value under "link", which is
 * read once in the constructor and returned unchanged by getLink.
 */
package com.zalralor.models;

import android.content.Context;

import com.zalralor.xml.AbstractReader;
import com.zalralor.xml.PlistFactory;
import com.zalralor.xml.PlistReaderException;

import java.io.IOException;
import java.io.Serializable;

public class StoreDataModel implements Serializable {
	private static final long serialVersionUID = 1L;
	public static final String TAG = StoreDataModel.class.getName();
	public static final String LINK = "link";
	
	private String storeLink;
	
	public StoreDataModel(String url, Context context) throws PlistReaderException, IOException{
		AbstractReader reader = PlistFactory.createReader();
		// A value that is not a String fails this cast with ClassCastException, which is not one
		// of the declared exceptions.
		storeLink = (String)reader.parse(url, context).getProperty(LINK);
	}
	
	public String getLink(){
		return storeLink;
	}
}
