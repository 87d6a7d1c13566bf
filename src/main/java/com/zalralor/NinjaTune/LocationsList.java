/*
 * A list tab of locations. It takes the model from its parent Locations tab host or, when run on
 * its own, from the intent extras. It reloads the list on create and on every resume, and it can
 * open one location's preview automatically.
 */
package com.zalralor.NinjaTune;

import android.os.Bundle;
import android.view.Gravity;
import android.widget.Toast;

import com.zalralor.framework.AbstractListActivity;
import com.zalralor.helpers.ViewBuilder;
import com.zalralor.models.LocationsDataModel;
import com.zalralor.views.MoroToast;

public class LocationsList extends AbstractListActivity {

    public static final String TAG = LocationsList.class.getName();

    private LocationsListAdapter locationsListAdapter;
    
    private LocationsDataModel locationsDataModel;

    
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.list_simple);
        
        locationsListAdapter = new LocationsListAdapter(context);
        locationsListAdapter.setListHasBackground(hasCustomBgImage());
        ViewBuilder.listView(getListView(), locationsListAdapter);

        // onResume calls this again, so a first start loads twice; each call replaces the adapter
        // contents.
        getLocations();
    }
    

    /**
     * get the Locations from the parent tab activity or the intent extras
     */
    private void getLocations() {
        Locations parent = (Locations) getParent();
        
        // The parent's model is null until its first feed arrives, and then nothing is posted.
        if (parent != null) {
            locationsDataModel = parent.getLocationsDataModel();
            
        } else {
            locationsDataModel = (LocationsDataModel) extras.getSerializable("com.zalralor.application.object");
        }
        
        if (locationsDataModel != null) {
            handler.post(locationsReady);
            // An empty model still clears the list through locationsReady before the toast is
            // shown.
            if (locationsDataModel.getCount() <= 0) {
                handler.post(empty);
            }
        }
    }
    
    private Runnable empty = new Runnable() {
        public void run() {
            MoroToast.makeText(context, getString(R.string.error_msg_no_app_data), Toast.LENGTH_SHORT, Gravity.CENTER_VERTICAL);
        }
    };
    
    private Runnable locationsReady = new Runnable() {
        public void run() {
            locationsListAdapter.setItems(locationsDataModel);
            // The auto-open id is looked up once and then cleared, so later reloads do not reopen
            // the preview; -1 means the id is not in the model.
            if (autostartDetailSectionId != null) {
            	int position = locationsDataModel.getPosition(autostartDetailSectionId);
            	if (position != -1) {
            		locationsListAdapter.showPreview(position);
            	}
            	autostartDetailSectionId = null;
            }
        }
    };

    
    /* Overridden Methods */
    ////////////////////////

    @Override
    protected void onResume() {
        super.onResume();
        getLocations();
    }
    
    @Override
    public boolean hasCustomBgImage() {
    	Locations parent = (Locations) getParent();
        // When run on its own there is no parent, so the base class decides.
        return parent != null ? parent.hasCustomBgImage() : super.hasCustomBgImage();
    }
}
