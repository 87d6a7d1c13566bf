/*
 * Shows a set of location rows as pins on a Google map. Each onResume fetches the rows and posts
 * locationsReady, which rebuilds the overlay from scratch. The rows come from the parent Locations
 * activity's data model or, when there is no parent, from a serialized model in the extras. When
 * the model's count is zero or less, the empty message is posted right after. Rows become
 * microdegree GeoPoints with an address snippet, rows without usable coordinates are skipped, and
 * the map zooms to the first pinned row.
 */
package com.zalralor.NinjaTune;

import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.view.Gravity;
import android.widget.Toast;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.MapController;
import com.google.android.maps.MapView;
import com.google.android.maps.OverlayItem;
import com.zalralor.framework.AbstractMapActivity;
import com.zalralor.helpers.Utils;
import com.zalralor.map.LocationsMapItemizedOverlay;
import com.zalralor.models.DataRow;
import com.zalralor.models.LocationsDataModel;
import com.zalralor.views.MoroToast;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;

public class LocationsMap extends AbstractMapActivity {
	public static final String TAG = LocationsMap.class.getName();
	
	
    private MapView mapView;
    private BitmapDrawable drawable;
    
    
    /**
     * Rows read by locationsReady; it is empty until a model is found and is replaced on each
     * getLocations.
     */
    private ArrayList<DataRow> locations = new ArrayList<DataRow>();
    
    
    private LocationsDataModel dataModel;
    
    private LocationsMapItemizedOverlay itemizedOverlay;
    private MapController mapController;
	

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.locations_map);
		
    	mapView = (MapView) findViewById(R.id.mapview);
    	mapView.setBuiltInZoomControls(true);


	}

	
	@Override
	protected void onResume() {
		super.onResume();
		
		getLocations();
	}
	
	
	private Runnable empty = new Runnable() {
		public void run() {
			MoroToast.makeText(context, getString(R.string.error_msg_no_app_data), Toast.LENGTH_SHORT, Gravity.CENTER_VERTICAL);
		}
	};
	
	
	/**
	 * place a pin for every location with coordinates and center on the first one
	 */
	private Runnable locationsReady = new Runnable() {
		public void run() {
			drawable = (BitmapDrawable) context.getResources().getDrawable(R.drawable.map_pin);
	        drawable.setAlpha(255);
	        // Clearing views and overlays first keeps pins from piling up, since this runs after
	        // every resume.
	        mapView.removeAllViews();
	        itemizedOverlay = new LocationsMapItemizedOverlay(drawable, mapView);
	        mapView.getOverlays().clear();
	        
	        GeoPoint p = null;
	        
	        // Coordinates are compared at scale 2, cut down as GeoPoint's intValue cuts them.
	        BigDecimal bdZero = new BigDecimal(0).setScale(2);
	        BigDecimal mult = new BigDecimal(1000000);
	        
	        for(DataRow dr : locations) {
	        	try {
	        		// The snippet is the address, then "city, state  postal", then the phone, each
	        		// on its own line; state and phone are left out when empty. If getValue
	        		// returns null for the address, trim throws here and the catch below drops the
	        		// row.
	        		StringBuffer sb = new StringBuffer( dr.getValue("address").trim() ).append("\n");
	        		sb.append( dr.getValue("city") );

	        		String state = dr.getValue("state");
	        		if( ! Utils.isEmpty(state) ) {
	        			sb.append(", ").append( state ).append("  ");
	        		}
	        		sb.append( dr.getValue("postal_code") );

	        		String phone = dr.getValue("phone");
	        		if( ! Utils.isEmpty(phone) ) {
	        			sb.append("\n").append(phone);
	        		}        		

	        		String lon = dr.getValue("lon");
	        		String lat = dr.getValue("lat");
	        		
	        		// Degrees become microdegrees, e.g. lat "40.7128" times 1000000 gives 40712800
	        		// for GeoPoint.
	        		BigDecimal lonBD = new BigDecimal(lon).multiply( mult );
	        		BigDecimal latBD = new BigDecimal(lat).multiply( mult );
	        		
	        		// skip locations without coordinates
	        		if( lonBD.setScale(2, RoundingMode.DOWN).equals(bdZero) && latBD.setScale(2, RoundingMode.DOWN).equals(bdZero) ) 
	        			continue;
	        		
	        		GeoPoint point = new GeoPoint( latBD.intValue(), lonBD.intValue() );
	        		if( p == null ) {
	        			p = point;
	        		}
	        		OverlayItem overlayitem = new OverlayItem( point, dr.getValue("name"), sb.toString() );

	        		itemizedOverlay.addOverlay(overlayitem, dr);
	        		mapView.getOverlays().add(itemizedOverlay);
	        		
	        		
	        	} catch(Exception e ) { e.printStackTrace(); }
			}
	        
	        
      		mapController = mapView.getController();
			
      		// With no pinned row, the zoom and position stay as they were.
      		if( p != null ) {
          		mapController.setZoom(9);
          		mapController.animateTo( p );		
			}
		}
	};
	
	


	
	/**
	 * get the feed/item based on the controller
	 */
	private void getLocations() {
		Locations parent = (Locations) getParent();
		if( parent != null ) {
			dataModel = parent.getLocationsDataModel();
		} else {
			dataModel = (LocationsDataModel) extras.getSerializable("com.zalralor.application.object");
		}
		
		// A null model leaves the map unchanged and shows no message. Both runnables go to the
		// same handler, locationsReady first, so the empty message follows the pin rebuild.
		if( dataModel != null ) {
			locations = dataModel.getLocations();
			handler.post(locationsReady);
			if( dataModel.getCount() <= 0 ) {
				handler.post(empty);				
			}
		}
	}



	/**
	 * Reports that this map shows no route.
	 */
	@Override
	protected boolean isRouteDisplayed() {
		return false;
	}
}
