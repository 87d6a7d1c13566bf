/*
 * Loads show records from a plist at a URL and offers lookups, filters and date groupings over
 * them. The constructor parses the document, takes the dictionaries under "shows" and copies each
 * one into a DataRow laid out in the order of the keys array, so every row has the same keys in
 * the same slots. getTour, getToursByCriteria, the past/upcoming filter and the two flag checks
 * read the items list filled there. getGroups, getToursGroupedByDate and getPosition work on
 * whatever list is passed in. getGroups yields the distinct dates that getToursGroupedByDate can
 * take as its second argument.
 */
package com.zalralor.models;

import android.content.Context;

import com.zalralor.helpers.Utils;
import com.zalralor.xml.AbstractReader;
import com.zalralor.xml.PlistFactory;
import com.zalralor.xml.PlistProperties;
import com.zalralor.xml.PlistReaderException;

import java.io.IOException;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Vector;

public class TourDataModel implements Serializable{
	
	private static final long serialVersionUID = 1L;
	
	public static final String TAG = TourDataModel.class.getName();
	
	//Item Keys	
    public static final String ID = "id";
    
    public static final String GUID = "guid";
    public static final String BAND_ID = "band_id";   

	public static final String TYPE = "type";
	public static final String TOTAL_COMMENTS = "total_comments";
    	
	public static final String BODY = "body";
    public static final String VENUE = "venue";          
    public static final String ADDRESS = "address";    
    public static final String LINK = "link";
    
    public static final String WHEN = "when";
    public static final String LONGDATE = "longdate";
    public static final String SHOWTIME = "showtime";
    public static final String TIMESTAMP = "timestamp";
    public static final String TIMEAGO = "timeago";
    
    public static final String GOING = "going";                
    public static final String SHOW_PHOTOS = "show_photos";
    
    public static final String CITY = "city";
    public static final String STATE = "state";
    public static final String COUNTRY = "country";
    
    public static final String LAT = "lat";
    public static final String LON = "lon";
    public static final String PAST = "past";
    
    public static final String FLYER_IMAGE = "flyer_image";
    public static final String FULLSIZE = "fullsize";
    
    public static final String GOING_USERS = "going_users";
   
    
    //going
    
    public static final String GU_NICKNAME = "nickname";
    public static final String GU_ID = "id";
    public static final String GU_TW_IMAGE = "tw_image";
    public static final String GU_FB_IMAGE = "fb_image";
    public static final String GU_PROFILE_IMAGE = "profile_image";
    
    
    /*show types 
    past shows
    upcoming shows */
    public static final int TOUR_TYPE_PAST=0,TOUR_TYPE_UPCOMING=1;
    /**
     * Show fields copied from each dictionary; a name's position here is the index of its value in
     * every row.
     */
    private String[] keys=new String[]{
    		ID,BAND_ID,GUID,TYPE,TOTAL_COMMENTS,BODY,VENUE,ADDRESS,LINK,WHEN,LONGDATE,SHOWTIME,TIMESTAMP,TIMEAGO,GOING,SHOW_PHOTOS,CITY,
    		STATE,COUNTRY,LAT,LON,PAST,FLYER_IMAGE,FULLSIZE,GOING_USERS
    };
    
    /**
     * Fields setGoingUsers copies from each going-user dictionary, in this order.
     */
    private String[] goingUsersKeys=new String[]{
    		GU_NICKNAME,GU_ID,GU_TW_IMAGE,GU_FB_IMAGE,GU_PROFILE_IMAGE
    };
    /**
     * Rows built by the constructor in plist order; getTours hands out this list itself, so a
     * caller's changes alter the model.
     */
    private ArrayList<DataRow> items = new ArrayList<DataRow>();
	
	public static final String SHOWS = "shows"; 
    
    /**
     * Throws EmptyPlistException when "shows" holds no entries; parse errors propagate to the
     * caller.
     */
    public TourDataModel(String url,Context ctx) throws PlistReaderException, IOException, EmptyPlistException {

    	Vector<PlistProperties> dicts=null;
		AbstractReader reader = PlistFactory.createReader();
		PlistProperties props = reader.parse(url,ctx);
		dicts = (Vector<PlistProperties>) props.getPropertyRecursive(SHOWS);
		
		if(dicts.isEmpty()){
			throw new EmptyPlistException();
		}
	
		for(int i=0;i < dicts.size(); i++){
			DataRow row = new DataRow();
	
			row.values = new String[keys.length];
			row.keys = new String[keys.length];
			for(int j=0; j < keys.length; j++) {
				// The key is set outside the try, so every row keeps its full key list; when a
				// read or the String cast throws, only that value slot stays null.
				row.keys[j] = keys[j];
				try{
					row.values[j] = (String)dicts.get(i).getProperty(keys[j]);
				}catch(Exception e){
					
				}
				
			}		
			items.add(row);
		}
	}
    
	/**
	 * Turns going-user dictionaries into rows in goingUsersKeys order and returns a new list;
	 * items is not touched, and an empty input gives an empty list.
	 */
	public ArrayList<DataRow> setGoingUsers(Vector<PlistProperties> goingUsersDicts){
		
		ArrayList<DataRow> itemsGoingusers = new ArrayList<DataRow>();
		if(goingUsersDicts.size()>0){
			for(int i=0;i < goingUsersDicts.size(); i++){
				DataRow row = new DataRow();
				row.values = new String[goingUsersKeys.length];
				row.keys = new String[goingUsersKeys.length];
				for(int j=0; j < goingUsersKeys.length; j++) {
					try{
					row.keys[j] = goingUsersKeys[j];
					row.values[j] = (String)goingUsersDicts.get(i).getProperty(goingUsersKeys[j]);
					}catch(Exception e){
						
					}
				}		
				itemsGoingusers.add(row);
			}
			
		}
		return itemsGoingusers;
	}
    
    public ArrayList<DataRow> getTours() {
		return items;
	}
    /**
     * Matches on GUID, not ID. A row whose guid was never set is passed over.
     */
    public DataRow getTour(String tourId){
    	for(DataRow row : items){
    		if(row.getValue(GUID) != null && row.getValue(GUID).equals(tourId)) {
    			return row;
    		}
    	}	
    	// Null when no row's guid equals tourId.
    	return null;
    }
    
    /**
     * Maps each date in longDateList to the rows of items whose longdate equals it, in list order;
     * a date with no matches still gets an empty list. The Hashtable keeps no order, so
     * longDateList holds the sequence. Example: dates [A, B] over rows dated A, B, A give A ->
     * [row1, row3] and B -> [row2].
     */
    public Hashtable<String,ArrayList<DataRow>> getToursGroupedByDate(ArrayList<DataRow> items,ArrayList<String> longDateList){
		//<KEY> LONGDATE , <VALUE> TOURS LIST
		Hashtable<String,ArrayList<DataRow>> data = new Hashtable<String,ArrayList<DataRow>>();
		
		for(String longdate : longDateList){
			
			ArrayList<DataRow> toursOnDate = new ArrayList<DataRow>();
			for(DataRow item: items){
				
				try {
					// Any exception here, such as equals on a null longdate, just leaves the row
					// out.
					if(item.getValue(LONGDATE).equals(longdate)){
						toursOnDate.add(item);
					}
					
				} catch (Exception e) {
					
				}
				
			}
			data.put(longdate, toursOnDate);
		}
		
		return data;
	}
    
    /**
     * Collects each distinct longdate in first-seen order, skipping ones Utils.isEmpty rejects;
     * rows dated A, B, A give [A, B].
     */
    public ArrayList<String> getGroups(ArrayList<DataRow> items){
		ArrayList<String> longdateList = new ArrayList<String>();
		for(DataRow row: items){
			String date;
			try {
				date = row.getValue(LONGDATE);
				if(!longdateList.contains(date) && !Utils.isEmpty(date)){
					longdateList.add(date);
				}
			} catch (Exception e) {
				
				
			}
		}
		return longdateList;
	}
    
    /**
     * Exact string match on the value under criteria; a null value argument matches nothing
     * because String.equals(null) is false, and a row whose read throws is skipped.
     */
    public ArrayList<DataRow> getToursByCriteria(String criteria,String value){
		
		ArrayList<DataRow> data = new ArrayList<DataRow>();
		
		for(DataRow row : items){
			
			try { 
				if(row.getValue(criteria).equals(value)){
					data.add(row);
				}
				
			} catch (Exception e) {
				
			} 
		}
		return data;
	}
     
	/**
	 * Past means the flag is exactly "1"; upcoming means a flag Utils.isEmpty does not reject that
	 * is anything else, so a row with no flag lands in neither list.
	 */
	public ArrayList<DataRow> getPastOrUpcomingTours(int typeOfShow){
		
		ArrayList<DataRow> data = new ArrayList<DataRow>();
		
		switch(typeOfShow){
		
		case TOUR_TYPE_PAST:
			for(DataRow row :  items){
				String past;
				try {
					past = row.getValue(PAST);
					
					if(!Utils.isEmpty(past) && past.equals("1")){
						data.add(row);
					}
				} catch (Exception e) {
					
				}
				
			}
			break;
		case TOUR_TYPE_UPCOMING:
			for(DataRow row :  items){
				String past;
				try {
					past= row.getValue(PAST);
					
					if(!Utils.isEmpty(past) && !past.equals("1")){
						data.add(row);
					}
				} catch (Exception e) {
					
				}
				
			}
			break;
			default:
				for(DataRow row :  items){
					String past;
					try {
						past= row.getValue(PAST);
						
						if(!Utils.isEmpty(past) && past.equals("1")){
							data.add(row);
						}
					} catch (Exception e) {
						
					}
					
				}
			break;
				
		}
		
		return data;
	}
	
	/**
	 * True on the first row flagged "1"; false for no rows, and also false if reading any row
	 * throws, because the try wraps the whole loop and ends the scan.
	 */
	public boolean isPastShows(){
		try{
		for(DataRow row : items){
			String past = row.getValue(PAST);
			if(!Utils.isEmpty(past) && past.equals("1")){
				return true;
			}
		}
		}catch(Exception e){
			return false;
		}
		
		return false;
	}
	
	/**
	 * Same scan as isPastShows with the test reversed: any present flag other than "1" makes it
	 * true.
	 */
	public boolean isFutureShows(){
		try{
		for(DataRow row : items){
			String past = row.getValue(PAST);
			if(!Utils.isEmpty(past) && !past.equals("1")){
				return true;
			}
		}
		}catch(Exception e){
			return false;
		}
		
		return false;
	}
		
	/**
	 * Index of the first row in dataItems whose guid equals tourId, or -1; guids [x, y, z] with
	 * tourId z give 2. The index is into dataItems, not items, so it is valid only for the list
	 * passed in.
	 */
	public int getPosition(String tourId,ArrayList<DataRow> dataItems){
		int i=0;
		for(DataRow row : dataItems){
			
			if(row.getValue(GUID) != null && row.getValue(GUID).equals(tourId)){
				return i;
				
			}
			
			i++;
		}
		return -1;
	}

}
