/*
 * Renders location DataRows as avatar rows with the name and an address line, and opens
 * LocationsPreview for a location's id when it is tapped. Rows are kept in a SparseArray keyed by
 * position. makeView stores the new holder in a field that getView fills right after it. Too many
 * cached rows trigger recycle, which frees off-screen avatars and drops the whole cache.
 */
package com.zalralor.NinjaTune;

import android.content.Context;
import android.content.Intent;
import android.util.SparseArray;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zalralor.framework.AbstractListAdapter;
import com.zalralor.helpers.Utils;
import com.zalralor.helpers.ViewBuilder;
import com.zalralor.models.DataRow;
import com.zalralor.models.LocationsDataModel;
import com.zalralor.viewHolders.FullAvatarRowViewHolder;
import com.zalralor.views.ThreadedImageView;

/**
 * Caches one row view per position and never rebinds a cached one; new items drop the cache.
 */
public class LocationsListAdapter extends AbstractListAdapter {

    public static final String TAG = LocationsListAdapter.class.getName();
    
    /**
     * Set by makeView and valid only for the row view made most recently; getView relies on using
     * it straight after that call.
     */
    private FullAvatarRowViewHolder holder;
    
    
    public LocationsListAdapter(Context context) {
        super(context);
        views = new SparseArray<View>();
    }


    public View getView(int position, View convertView, ViewGroup parent) {
        // With 11 or more cached rows, the whole cache is dropped before this position is built,
        // so every row is inflated again as it comes back into view.
        if (views.size() > 10) {
            recycle();
        }
        
        View rowView = views.get(position);
        // A cached row is returned unchanged, and convertView is never used.
        if (rowView != null) {
            return rowView;
        }
        rowView = makeView(parent);
        views.put(position, rowView);
        
        DataRow row = items.get(position);
        String val = row.getValue("icon_imgurl");
        
        if (!Utils.isEmpty(val)) {
            holder.avatar.setVisibility(View.VISIBLE);
            holder.avatar.setImageUrl(val);
        } else {
            // Without an image the avatar is hidden and the padding is removed so the text starts
            // at the left edge.
            holder.avatar.setVisibility(View.GONE);
            holder.textWrapper.setPadding(0, 0, 0, 0);
            holder.title.setPadding(0, 0, 0, 0);
        }
        ViewBuilder.titleText(holder.title, row.getValue("name"));

        // Example: address "1 Main St", city "Springfield", state "IL", postal code "62701" give
        // "1 Main St\nSpringfield, IL  62701".
        StringBuffer locationBody = new StringBuffer(row.getValue("address"))
                  .append("\n");


        locationBody.append(row.getValue("city"));

        String state =  row.getValue("state");

        if (!Utils.isEmpty(state)) { 
            locationBody.append(", ").append(state).append("  ");
        }

        locationBody.append(row.getValue("postal_code"));
   
        ViewBuilder.infoText(holder.body, locationBody.toString());  
        ViewBuilder.listViewRow(rowView, position, listHasBackground, holder.rightArrow);

        return rowView;
    }

    
    private View makeView(ViewGroup parent) {
        holder = new FullAvatarRowViewHolder();

        View rowView = mInflater.inflate(R.layout.full_avatar_row, parent, false);
        holder.title = (TextView) rowView.findViewById(R.id.title);
        holder.body = (TextView) rowView.findViewById(R.id.body);
        
        holder.body.setPadding(0, 1, 0, 0);
        holder.avatar = (ThreadedImageView) rowView.findViewById(R.id.avatar);
        holder.avatar.setRoundedCorner(7);
        // Avatars are sized 55 by 55 with rounded corners of 7.
        holder.avatar.init(null, null, 55, 55);
        holder.textWrapper = (LinearLayout) rowView.findViewById(R.id.text_wrapper);
        holder.timeago = (TextView) rowView.findViewById(R.id.timeago);
        holder.timeago.setVisibility(View.GONE);
        holder.rightArrow = (ImageView) rowView.findViewById(R.id.right_arrow);
        holder.rightArrow.setVisibility(View.VISIBLE);
        rowView.findViewById(R.id.comment_bubble_control).setVisibility(View.GONE);
        
        // The title and text column are laid out to the left of the arrow so that long text stops
        // before it.
        RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) holder.title.getLayoutParams();
        lp.addRule(RelativeLayout.LEFT_OF, R.id.right_arrow);
        RelativeLayout.LayoutParams wrapperLp = (RelativeLayout.LayoutParams) holder.textWrapper.getLayoutParams();
        wrapperLp.addRule(RelativeLayout.LEFT_OF, R.id.right_arrow);

        rowView.setTag(holder);
        return rowView;
    }


    private void recycle() {
        int cnt = views.size();

        for (int i = 0; i < cnt; i++) {
            View view = views.get(views.keyAt(i));
            int[] location = new int[2];
            // A negative y means the row's top is above the screen; only those avatars are
            // recycled, but every row is dropped from the cache.
            view.getLocationOnScreen(location);
            if (location[1] < 0) {
                FullAvatarRowViewHolder vh = (FullAvatarRowViewHolder) view.getTag();
                vh.avatar.recycle();
                vh.avatar = null;
            }
        }
        views.clear();
        // Only asks the VM to collect the released images; the VM may ignore it.
        System.gc();
    }
    
    
    public void onItemClick(AdapterView<?> adapter, View view, int position, long itemId) {
        showPreview(position);
    }
    
    
    /**
     * Add the Locations into the Table List.
     */
    public void setItems(LocationsDataModel data){
        items.clear();
        items.addAll(data.getLocations());
        // Cached rows showing the old data are dropped so that every position is rebuilt.
        views.clear();
        notifyDataSetChanged();
    }

    public void showPreview(int position) {
        DataRow row = items.get(position);
        
        String locationId =  row.getValue("id");

        // Rows without an id do nothing; FLAG_ACTIVITY_NEW_TASK allows the start from a context
        // that is not an Activity.
        if (!Utils.isEmpty(locationId)) {
            Intent i = new Intent(context, LocationsPreview.class);
            i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            i.putExtra("com.zalralor.application.guid", locationId);
            context.startActivity(i);
        }
    }
 }
