/*
 * Shows a two-tab screen of locations, a map tab and a list tab, with data fetched through the
 * Cache feed. onCreate sets up the header and utility bars, wires the search button to the search
 * dialog and starts the first fetch. Results come back through onDataReady and are posted to the
 * handler, so views change only inside the runnables. A LocationsDataModel rebuilds both tabs
 * around the new model. A GeoLocationsDataModel supplies lat and lon, which feed a second
 * locations fetch. The child tabs read the current model from this activity through
 * getLocationsDataModel or from their intent extras.
 */
package com.zalralor.NinjaTune;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.EditText;

import com.zalralor.cache.Cache;
import com.zalralor.framework.AbstractTabActivity;
import com.zalralor.helpers.ThemeManager;
import com.zalralor.helpers.Utils;
import com.zalralor.helpers.ViewBuilder;
import com.zalralor.models.DataRow;
import com.zalralor.models.GeoLocationsDataModel;
import com.zalralor.models.LocationsDataModel;
import com.zalralor.views.ProgressView;
import com.zalralor.views.TabView;
import com.zalralor.views.UtilityBar;

public class Locations extends AbstractTabActivity {


    public static final String TAG = Locations.class.getName();


   
    private UtilityBar   utilityBar;
    private UtilityBar   headerBar;
    private EditText     searchLocationTxt;

    private ProgressView progress;

    private LocationsDataModel locationsDataModel;
    private GeoLocationsDataModel geoLocationsDataModel;
    
    // Geolocation Query results
    private DataRow geoData;
    /**
     * Null until a geolocation query succeeds; they are passed to getLocationsUrl on every fetch
     * and reset to null by an empty search.
     */
    private String  lat;
    private String  lon;
    /**
     * URL of the latest feed request; each of the two fetch methods overwrites it.
     */
    private String  url;
    /**
     * Last text submitted in the search dialog; it is put back into the field when the dialog is
     * rebuilt.
     */
    private String  searchVal;
    
    /**
     * Dialog id shared by showDialog, onCreateDialog and removeDialog.
     */
    private static final int DIALOG_LOCATION_SEARCH = 0;
    
    
    //////////////////////////////////////////////////////////
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Android requires window features to be requested before setContentView adds content, so
        // this order must stay.
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        setContentView(R.layout.tab_layout_full);
        
        ViewBuilder.windowBackground(findViewById(R.id.window_container));
        super.initBackground();
        super.initTabHost();
        
        // tab index retained across a configuration change
        lastSelectedIdx = (Integer) getLastNonConfigurationInstance();
        
        // Title precedence: a non-empty title extra wins, then an index-specific title when
        // activityIndex is 0 or more, else the default. For example, extras with no title and
        // activityIndex 2 give getTitle("LocationsViewController", context, 2).
        String sectionTitle = Utils.getTitle("LocationsViewController",context);
        
        if (extras != null) {
            int activityIndex = extras.getInt("com.zalralor.application.activityIndex", -1);
            if (!Utils.isEmpty(extras.getString("com.zalralor.application.title"))) {
                sectionTitle = extras.getString("com.zalralor.application.title");
            } else if (activityIndex > -1) {
                sectionTitle = Utils.getTitle("LocationsViewController",context, activityIndex);
            }
        }
        
        progress =  (ProgressView) findViewById(R.id.progress_component_large);

        headerBar = (UtilityBar) findViewById(R.id.header_bar);
        headerBar.setIsHeaderBar(true);
        headerBar.setHeaderTitle(sectionTitle);
        headerBar.configure(null, null, null);
        
        utilityBar = (UtilityBar) findViewById(R.id.utility_bar);
        utilityBar.setSearchButton(true);
        utilityBar.setController(confMan.getAndroidToIPhoneSectionMap().get("Locations"));
        // The first tap makes Android call onCreateDialog, and later taps reuse that dialog until
        // removeDialog drops it.
        utilityBar.setSearchListener(ViewBuilder.onTouchListener(new Runnable() {
            public void run() {
                showDialog(DIALOG_LOCATION_SEARCH);
            }
        }));
        utilityBar.configure(confMan.getCommentType("locations"), null, null);
        
        // The first fetch runs with lat and lon still null.
        getLocations(); 
    }
    
    
    
    /** 
     * Creates the tab pairs 
     */
    private void createTabs() {
        mTabHost.setCurrentTab(0);
        // Tabs are rebuilt from scratch on each new model, so the previous pair is removed before
        // two new ones are added.
        mTabHost.clearAllTabs();
        
        Intent intent = new Intent(context, LocationsMap.class);
        // Each tab gets the current model as an extra; LocationsList falls back to it only when it
        // has no parent.
        intent.putExtra("com.zalralor.application.object", locationsDataModel);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);          
        TabView tabView = new TabView(context);
        String caption = getString(R.string.map);
        tabView.init(caption, ThemeManager.TAB_ACTIVE);
        mTabHost.addTab(mTabHost.newTabSpec(caption)
                .setIndicator(tabView)
                .setContent(intent));
                
        
        intent = new Intent(context, LocationsList.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
        intent.putExtra("com.zalralor.application.object", locationsDataModel);
        tabView = new TabView(context);
        caption = getString(R.string.locations);
        tabView.init(caption, ThemeManager.TAB_INACTIVE);
        mTabHost.addTab(mTabHost.newTabSpec(caption)
                .setIndicator(tabView)
                .setContent(intent));
        
        // A restored index is used once and then cleared, so later rebuilds open on tab 0.
        if (lastSelectedIdx != null){
            mTabHost.setCurrentTab(lastSelectedIdx);
            lastSelectedIdx = null;
        } else {
            mTabHost.setCurrentTab(0);
        }
    }
    
    /**
     * gets the Locations from the cache
     */
    private void getLocations() {
        progress.setVisibility(View.VISIBLE);
        // categoryId comes from the base class, and lat and lon hold the last geolocation result
        // or null.
        url = confMan.getLocationsUrl(lat, lon, categoryId);
        // The extended timeout gives the fetch up to 60 seconds.
        Cache.getInstance().getFeed(url, context, true, "Locations", this, Cache.TIMEOUT_EXTENDED);
    }

    
    /**
     * get the latitude and longitude from a Geolocation query.  
     */
    private void getGeoLocations() {
        progress.setVisibility(View.VISIBLE);
        // Only called after the dialog has checked that searchVal is non-empty.
        url = confMan.getLocationsGeoUrl(searchVal);
        Cache.getInstance().getFeed(url, context, true, "GeoLocations", this, Cache.TIMEOUT_EXTENDED);
    }
    

    protected String getBackgroundImageUrl() {
        return confMan.getLocationsBackgroundUrl();
    }

    
    ////////////////////////////////////////
    // DataReady code
    ////////////////////////////////////////
    public void onDataReady(Object data) {
        // Results are told apart by model type rather than by the feed label; any other type is
        // ignored.
        if (data instanceof LocationsDataModel) {
            locationsDataModel = (LocationsDataModel) data;
            handler.post(locationsReady);
        } else if (data instanceof GeoLocationsDataModel) {
            geoLocationsDataModel = (GeoLocationsDataModel) data;
            // Stored here and read later in geoLocationsReady on the handler.
            geoData = geoLocationsDataModel.getItem();
            handler.post(geoLocationsReady);
        }
    }


    /**
     * Both error overloads only hide the progress view, so the tabs keep showing the previous
     * data.
     */
    public void onDataError(Exception error, String id) {
        handler.post(this.error);
    }

    public void onDataError(Exception error) {
        handler.post(this.error);
    }

    
    private Runnable locationsReady = new Runnable() {
        public void run() {
             mTabHost.setCurrentTab(0); 
           
             mTabHost.clearAllTabs();
            createTabs();
            progress.setVisibility(View.GONE);
        
        }    
    };
    
    private Runnable geoLocationsReady = new Runnable() {
        public void run() {
            // These coordinates take effect through the fetch started next, whose result comes
            // back as a LocationsDataModel.
            lon = geoData.getValue("lon");
            lat = geoData.getValue("lat");
            getLocations();          
            progress.setVisibility(View.GONE);
        }    
    };
    
    private Runnable error = new Runnable() {
        public void run() {
            progress.setVisibility(View.GONE);
        }
    };

    
    ////////////////////////////////////////////////////
    /// Dialog box Creation
    ////////////////////////////////////////////////////
    
    /**
     * Creates the location search dialog
     */
    protected Dialog onCreateDialog(int id) {
        // Both buttons call removeDialog, so each time the dialog opens it is inflated again and
        // searchLocationTxt is rebound to the new field.
        AlertDialog  dialog; 
        AlertDialog.Builder builder;
        LayoutInflater factory = LayoutInflater.from(this);
        final View searchLocationtView;

        switch (id) {
            case DIALOG_LOCATION_SEARCH:
                searchLocationtView = factory.inflate(R.layout.search_location, null);
                searchLocationTxt = (EditText) searchLocationtView.findViewById(R.id.location_text);
                
                if (searchVal != null) {
                    searchLocationTxt.setText(searchVal);
                }
                     
                 
                builder = new AlertDialog.Builder(this);
                builder.setPositiveButton(R.string.search, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        searchVal = searchLocationTxt.getText().toString();
                                
                        // Non-empty text starts a geocode, which leads to a second fetch; empty
                        // text clears the coordinates and refetches straight away.
                        if (searchVal.length() > 0) {
                            searchLocationTxt.setText("");
                            getGeoLocations();
                        } else {
                            /* reset the lat/lon */
                            lat = null;
                            lon = null;
                            getLocations();
                        }
                        removeDialog(DIALOG_LOCATION_SEARCH);
                    }
                })
                .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        searchLocationTxt.setText("");
                        removeDialog(DIALOG_LOCATION_SEARCH);
                    }
                });
                dialog = builder.create();
                dialog.setTitle(R.string.search_location);
                dialog.setIcon(R.drawable.search);
                dialog.setView(searchLocationtView);
                return dialog;
        }
        // Unknown dialog ids produce no dialog.
        return null;
    }
       	
    /* Data Getters */
	public LocationsDataModel getLocationsDataModel() { return locationsDataModel; }
	public String getLat() { return lat; }
	public String getLon() { return lon; }

}
