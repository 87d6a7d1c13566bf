/*
 * Builds the detail screen for one location passed as a DataRow in the intent extras. It composes
 * an address block from the row's fields and turns the check-in, address, phone, hours and website
 * entries into row maps for LocationsInfoListAdapter. An optional description section and an info
 * label become the list header. The background choice is delegated to the parent LocationsPreview.
 */
package com.zalralor.NinjaTune;

import android.os.Bundle;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.zalralor.framework.AbstractListActivity;
import com.zalralor.helpers.ThemeManager;
import com.zalralor.helpers.Utils;
import com.zalralor.helpers.ViewBuilder;
import com.zalralor.models.DataRow;
import com.zalralor.views.HeaderTextView;

import java.util.ArrayList;
import java.util.HashMap;

public class LocationsInfo extends AbstractListActivity {
    
    public static final String TAG = LocationsInfo.class.getName();

    private LocationsInfoListAdapter listAdapter;

    private DataRow location;
    private StringBuffer locationBody;
    
    /**
     * Each map uses the keys iconId, text, type and isLink, and address rows also carry lat, lon
     * and name; the adapter reads exactly these keys.
     */
    private ArrayList<HashMap<String, Object>> items = new ArrayList<HashMap<String, Object>>();
    

    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.list_simple);
        
        
        // The extras must hold a DataRow under this key, and its name must be non-null because it
        // is trimmed below.
        location = (DataRow) extras.getSerializable("com.zalralor.application.object");
        
        String name         = location.getValue("name");
        String address      = location.getValue("address");
        String city         = location.getValue("city");
        String state        = location.getValue("state");
        String country      = location.getValue("country");
        String postal_code  = location.getValue("postal_code");
        String website      = location.getValue("url");
        String phone        = location.getValue("phone");
        String hours        = location.getValue("store_hours");
        String description  = location.getValue("description");
        
        String lat          = location.getValue("lat");
        String lon          = location.getValue("lon");
   
        
        // Example: name "Shop ", address "1 Main St", city "Springfield", state "IL", postal code
        // "62701", country "US" give "Shop\n1 Main St\nSpringfield, IL, 62701  \nUS".
        locationBody = new StringBuffer(name.trim())
                        .append("\n");
        
        if (!Utils.isEmpty(address))  locationBody.append(address).append("\n");
        if (!Utils.isEmpty(city))     locationBody.append(city);
        if (!Utils.isEmpty(state))    locationBody.append(", ").append(state); 
        if (!Utils.isEmpty(postal_code))    locationBody.append(", ").append(postal_code).append("  ");
        if (!Utils.isEmpty(country))  locationBody.append("\n").append(country);
       
        
        // The check-in row and the address row are added together, check-in first, so check-in is
        // always the first list item when present.
        if (!Utils.isEmpty(locationBody.toString())) {
            HashMap<String, Object> hTable = new HashMap<String, Object>();
            hTable.put("iconId", R.drawable.checkin_icon2x);
            hTable.put("text", getString(R.string.check_in));
            hTable.put("type", "locations");
            hTable.put("isLink", true);
            items.add(hTable);    
            
            hTable = new HashMap<String, Object>();
            hTable.put("iconId", R.drawable.checkin_icon2x);
            hTable.put("text", locationBody.toString());
            hTable.put("type", "address");
            // Coordinates are kept as raw strings so the adapter can build a map query and detect
            // a 0,0 position.
            hTable.put("lat", lat);
            hTable.put("lon", lon);
            hTable.put("name", name);
            hTable.put("isLink", true);
            items.add(hTable);
        }
        
        if (!Utils.isEmpty(phone)) {
            HashMap<String, Object> hTable = new HashMap<String, Object>();
            hTable.put("iconId", R.drawable.phone_icon2x);
            hTable.put("text", phone);
            hTable.put("type", "phone");
            hTable.put("isLink", true);
            items.add(hTable);
        }
        
        if (!Utils.isEmpty(hours)) {
            HashMap<String, Object> hTable = new HashMap<String, Object>();
            // Icon 0 and isLink false show the hours as plain text with no icon and no arrow, and
            // taps on this row open nothing.
            hTable.put("iconId", 0);
            hTable.put("text", hours);
            hTable.put("type", "store_hours");
            hTable.put("isLink", false);
            items.add(hTable);
        }
        
        if (!Utils.isEmpty(website)) {
            HashMap<String, Object> hTable = new HashMap<String, Object>();
            hTable.put("iconId", R.drawable.url_icon2x);
            hTable.put("text", website);
            hTable.put("type", "url");
            hTable.put("isLink", true);
            items.add(hTable);
        }
        
        // This layout becomes the list header, which shifts adapter positions by one;
        // LocationsInfoListAdapter.onItemClick subtracts 1 for this reason.
        LinearLayout descLayout = new LinearLayout(context);
        descLayout.setOrientation(LinearLayout.VERTICAL);
        HeaderTextView informationLabel = new HeaderTextView(context, getString(R.string.info));
        
        if (!Utils.isEmpty(description)) {
            HeaderTextView descriptionLabel = new HeaderTextView(context, getString(R.string.description));
            TextView desc = new TextView(context);
            desc.setTextColor(ThemeManager.getListTextColorTitle());
            desc.setText(description);
            desc.setPadding(10, 10, 10, 10);
            desc.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            ViewBuilder.viewListColorBackground(desc, 1, hasCustomBgImage());
           
            descLayout.addView(descriptionLabel);
            descLayout.addView(desc);
        }
        // The info label always comes after the description section when there is one.
        descLayout.addView(informationLabel);
        
        
        listAdapter = new LocationsInfoListAdapter(context, this);
        listAdapter.setListHasBackground(hasCustomBgImage());
        ListView lv = ViewBuilder.listViewWithHeader(getListView(), listAdapter, descLayout, false);
        lv.setDividerHeight(0);
        // The adapter copies this list into its own and refreshes.
        listAdapter.setItems(items);   
    }
    
    
    /* Overridden Methods */
    ////////////////////////
    
    @Override
    public boolean hasCustomBgImage() {
    	// Requires this activity to run inside a LocationsPreview, because the parent is cast
    	// without a check.
    	LocationsPreview parent = (LocationsPreview) getParent();
        return parent.hasCustomBgImage();
    }
}
