/*
 * Parses a check-in response plist from an input stream into badge rows, score rows and the
 * top-level message and error strings. Badges, scores and the strings are read in separate try
 * blocks whose exceptions are swallowed. A part that is absent or malformed therefore leaves its
 * list empty or its strings null, and the other parts are still read. setBadges and setScores each
 * build one DataRow per dictionary, using their own key arrays.
 */
package com.zalralor.models;

import com.zalralor.helpers.Logger;
import com.zalralor.xml.AbstractReader;
import com.zalralor.xml.PlistFactory;
import com.zalralor.xml.PlistProperties;
import com.zalralor.xml.PlistReaderException;

import java.io.IOException;
import java.io.InputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Vector;

public class FoursquareCheckinDataModel implements Serializable {

	private static final long	serialVersionUID	= 1L;
		
	public static final String	TAG					    = FoursquareCheckinDataModel.class.getName();
	
	public static final String  ID             = "id";
	public static final String	NAME				    = "name";
	public static final String	DESCRIPTION			= "description";	
	public static final String	ICON				    = "icon";
	public static final String	BADGES   			  = "badges";
	public static final String	SCORES				  = "scores";
	public static final String	ERROR				    = "error";
	public static final String	MESSAGE			    = "message";
	public static final String  POINTS             = "points";
	
	private String[] badgeKeys = {ID, NAME, DESCRIPTION, ICON};
	private String[] scoreKeys = {POINTS, MESSAGE, ICON};
	private ArrayList<DataRow> scores;
	private ArrayList<DataRow> badges;
	private String error;
	private String message;
	
	/**
	 * Only IOException from parsing escapes; the lists are created before parsing, so getScores
	 * and getBadges return a list, possibly empty, once construction succeeds.
	 */
	public FoursquareCheckinDataModel(InputStream is) throws IOException {
		scores	= new ArrayList<DataRow>();
		badges	= new ArrayList<DataRow>();
		
        AbstractReader reader 	= PlistFactory.createReader();
        PlistProperties props	  = reader.parse(is);
        
        Vector<PlistProperties> dicts;
        
        try {
        	dicts	= (Vector<PlistProperties>) props.getPropertyRecursive(BADGES);
        	// setBadges runs only when the lookup and the cast both succeed; an exception in
        	// either skips it and badges stays empty.
        	setBadges(dicts);
        } catch (Exception e) {}
        
        try {
        	dicts	= (Vector<PlistProperties>) props.getPropertyRecursive(SCORES);
        	setScores(dicts);
        } catch (Exception e) {}
        
        try {
          // A missing "message" stays null, and "error" is still read.
          message         = (String) props.getProperty(MESSAGE, null);
          error           = (String) props.getProperty(ERROR);
        } catch (Exception e) {}
        
	}

	private void setScores(Vector<PlistProperties> dicts) {
		for (int i = 0; i < dicts.size(); i++) {
        	DataRow data = new DataRow();
        	data.values	= new String[scoreKeys.length];
        	data.keys = new String[scoreKeys.length];
        	
        	for (int j = 0; j < scoreKeys.length; j++) {
        	  // The key is set before the read, so a field whose read fails keeps its name with a
        	  // null value.
        	  data.keys[j] = scoreKeys[j];
    		try {
    		  data.values[j] = (String) dicts.get(i).getProperty(scoreKeys[j]);
    		} catch (PlistReaderException e) {
    		  Logger.loge(TAG, e.getMessage());
    		}
        	}
        	
        	scores.add(data);
        }
		
	}

	private void setBadges(Vector<PlistProperties> dicts) {
		for (int i = 0; i < dicts.size(); i++) {
        	DataRow data = new DataRow();
        	data.values	= new String[badgeKeys.length];
        	data.keys = new String[badgeKeys.length];
        	// Same row layout as setScores, in badgeKeys order: id, name, description, icon.
        	for (int j = 0; j < badgeKeys.length; j++) {
        	  data.keys[j] = badgeKeys[j];
    		try {
    		  data.values[j] = (String) dicts.get(i).getProperty(badgeKeys[j]);
    		} catch (PlistReaderException e) {
    		  Logger.loge(TAG, e.getMessage());
    		}
        	}
        	
        	badges.add(data);
        }
		
	}
	
	public ArrayList<DataRow> getScores() {
		return scores;
	}
	
	public ArrayList<DataRow> getBadges() {
		return badges;
	}
	
	public String getMessage() {
	  return message;
	}
	
	public String getError() {
	  return error;
	}
	
}
