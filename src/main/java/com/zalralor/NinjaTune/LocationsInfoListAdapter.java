/*
 * Renders the row maps built by LocationsInfo as action rows and turns taps on link rows into
 * ACTION_VIEW intents. Address rows become a map search query with the coordinates, phone rows a
 * tel: URI, and website rows are opened as given. The check-in row handles its own tap through
 * OnCheckinClickListener. A toast is shown when both coordinates are zero or when no app can
 * handle the intent.
 */
package com.zalralor.NinjaTune;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.zalralor.framework.AbstractListAdapterHashMap;
import com.zalralor.helpers.StringHelper;
import com.zalralor.helpers.ThemeManager;
import com.zalralor.helpers.Utils;
import com.zalralor.helpers.ViewBuilder;
import com.zalralor.userActions.OnCheckinClickListener;
import com.zalralor.viewHolders.ActionRowViewHolder;
import com.zalralor.views.MoroToast;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;

public class LocationsInfoListAdapter extends AbstractListAdapterHashMap {

    public static final String TAG = LocationsInfoListAdapter.class.getName();
    
    /**
     * Kept so that a check-in listener can be built for it in getView.
     */
    private LocationsInfo locationsInfo;
    
    public LocationsInfoListAdapter(Context context, LocationsInfo activity) {
        super(context);
        locationsInfo = activity;
    }

    
    public View getView(int position, View convertView, ViewGroup parent) {
        View rowView = convertView;
        // A fresh holder is made on every call but is replaced by the tagged one when a row is
        // reused.
        ActionRowViewHolder holder = new ActionRowViewHolder();
        
        if (rowView == null) {          
            rowView = mInflater.inflate(R.layout.action_row, parent, false);
            holder.contentWrapper = (RelativeLayout) rowView.findViewById(R.id.action_row_wrapper);
            holder.actionIcon = (ImageView) rowView.findViewById(R.id.action_icon);
            holder.actionText = (TextView) rowView.findViewById(R.id.action_text);
            holder.rightArrow = (ImageView) rowView.findViewById(R.id.right_arrow);
            rowView.setTag(holder);
        } else {
            holder = (ActionRowViewHolder) rowView.getTag();
        }
        
        HashMap<String, Object> row = items.get(position);
        
        holder.contentWrapper.setBackgroundDrawable(ThemeManager.getMediaBoxBackground());
        holder.contentWrapper.setPadding(15, 15, 15, 15);
        holder.contentWrapper.setMinimumHeight(55);
        holder.parentHasBackground = listHasBackground;
        
        Boolean isLink = (Boolean) row.get("isLink");
        // Every map built in LocationsInfo sets isLink, so this unboxing always finds a value
        // there.
        if (!isLink) {
            holder.rightArrow.setVisibility(View.GONE);
        }
        
        String  text = (String) row.get("text");
        int iconId =  0;
        // The icon is optional and defaults to 0.
        if (row.get("iconId") != null) {
            iconId = (Integer) row.get("iconId");
        }
        String type = (String) row.get("type");
        
        if ("locations".equals(type)) {
            // The check-in row handles its own tap through this listener, so that tap does not
            // reach onItemClick.
            rowView.setOnClickListener(new OnCheckinClickListener(locationsInfo));
        } else {
            // a reused check-in row leaves the tap to the list again
            rowView.setOnClickListener(null);
            rowView.setClickable(false);
        }

        ViewBuilder.actionRow(rowView, text, iconId, position);
        return rowView;
    }


    public void setItems(ArrayList<HashMap<String, Object>> items){
        // Clearing before adding makes each call replace the contents, and the caller's later
        // changes to its list do not affect this adapter.
        this.items.clear();
        this.items.addAll(items);
        notifyDataSetChanged();
    }
    
    
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Position 0 is the header view, so list position p maps to items[p-1]; for example,
        // position 2 is the address row when check-in is present.
        if (position > 0) {
            HashMap<String, Object> row = items.get(position-1);
            if (row.get("isLink") != null) {
                Boolean isLink = (Boolean) row.get("isLink");
                if (isLink) {
                    String type = (String) row.get("type");
                    String uri = (String) row.get("text");
                    Uri uriObj;
                    
                    if ("address".equals(type)) {
                        String sLat = (String) row.get("lat"); 
                        String sLon = (String) row.get("lon");
                        
                        BigDecimal zero = new BigDecimal(0);
                        // Coordinates numerically equal to zero, such as "0" and "0.000", mean no
                        // usable location; the row shows a toast instead of opening a map.
                        if (isZero(sLat, zero) && isZero(sLon, zero)) {
                            MoroToast.makeText(context, R.string.link_dead, Toast.LENGTH_SHORT, Gravity.CENTER_VERTICAL);
                            return;
                        }
                        
                        // Spaces and newlines become '+' for the query, so "Shop\n1 Main St" turns
                        // into "Shop+1+Main+St", followed by "@lat,lon".
                        String locBody = ((String)row.get("text")).replace(" ", "+").replace("\n", "+");
                        uri = StringHelper.buildString("http://maps.google.com/maps?q=", locBody, "@", sLat, ",", sLon);
                    } else if ("phone".equals(type)) {
                        uri = "tel:" + uri;
                    }
                    
                    uriObj = Uri.parse(uri);
                    // Checking availability first avoids starting an intent that nothing handles;
                    // FLAG_ACTIVITY_NEW_TASK is needed when the context is not an Activity.
                    if (Utils.isIntentAvailable(context, Intent.ACTION_VIEW, uriObj)) {
                        Intent intent = new Intent(Intent.ACTION_VIEW, uriObj);
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        context.startActivity(intent);
                    } else {
                        MoroToast.makeText(context, R.string.link_dead, Toast.LENGTH_SHORT, Gravity.CENTER_VERTICAL);
                    }
                }
            }
        }
    }

    /**
     * true if the coordinate string is a number equal to zero
     */
    private static boolean isZero(String value, BigDecimal zero) {
        try {
            // compareTo ignores scale, so "0.0" counts as zero, whereas equals would not; null or
            // unparsable text such as "" returns false.
            return value != null && new BigDecimal(value.trim()).compareTo(zero) == 0;
        } catch (NumberFormatException e) {
            return false;
        }
    }
}
