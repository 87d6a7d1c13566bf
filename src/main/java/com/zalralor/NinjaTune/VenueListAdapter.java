package com.zalralor.NinjaTune;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.SparseArray;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.zalralor.framework.AbstractListAdapter;
import com.zalralor.helpers.Utils;
import com.zalralor.helpers.ViewBuilder;
import com.zalralor.models.DataRow;
import com.zalralor.viewHolders.SimpleAvatarRowViewHolder;
import com.zalralor.views.ThreadedImageView;

import java.util.ArrayList;

/**
 * Builds the rows of the venue list, each an avatar image and the venue name with a right arrow.
 * getView ignores convertView and caches built rows by list position; past 15 cached rows, recycle
 * frees the images of rows above the screen and empties the cache. setVenues copies the given list
 * into the adapter's items and notifies the list.
 */
public class VenueListAdapter extends AbstractListAdapter
{
    public static final String TAG = VenueListAdapter.class.getName();
    private SimpleAvatarRowViewHolder holder;
    /**
     * Decoded once in the constructor and reused for every venue without an image URL.
     */
    private Bitmap defaultVenueDrawable;

    public VenueListAdapter(Context context)
    {
        super(context);

        initDrawables();

        views = new SparseArray<View>();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent)
    {
        // With 16 or more cached rows the whole cache is flushed before lookup, so that row is
        // rebuilt.
        if (views.size() > 15 ) recycle();

        // Cached by list position; a miss builds a row, stores it under that position and fills it
        // from items.
        View rowView = views.get(position);

        if (rowView == null) {

            rowView = makeView(parent);

            views.put(position, rowView);

            DataRow row = items.get(position);

            String val = row.getValue("image");
            // An empty image value falls back to the shared default bitmap instead of a download.
            if(!Utils.isEmpty(val))
                holder.avatar.setImageUrl(val);
            else
                holder.avatar.setImageBitmap(defaultVenueDrawable);

            ViewBuilder.titleText(holder.title, row.getValue("name"));
            ViewBuilder.listViewRow(rowView, position, listHasBackground, holder.rightArrow);
        }

        return rowView;
    }

    private View makeView(ViewGroup parent){
        View rowView = mInflater.inflate(R.layout.simple_avatar_row, parent, false);

        holder = new SimpleAvatarRowViewHolder();
        holder.title = (TextView) rowView.findViewById(R.id.title);
        holder.avatar = (ThreadedImageView) rowView.findViewById(R.id.avatar);
        holder.avatar.init(null,null, 32, 32) ;

        holder.rightArrow = (ImageView) rowView.findViewById(R.id.right_arrow);

        rowView.setTag(holder);
        return rowView;
    }

    private void recycle() {
        int cnt = views.size();
        for(int i = 0; i < cnt; i++ ){
            View view = views.get(views.keyAt(i));
            int[] location = new int[2];
            view.getLocationOnScreen(location);
            // A negative y means the row's top is above the screen; only those rows release their
            // avatar bitmaps before the cache is cleared.
            if(location[1] < 0){
                SimpleAvatarRowViewHolder vh = (SimpleAvatarRowViewHolder) view.getTag();
                vh.avatar.recycle();
                vh.avatar = null;
            }
        }

        views.clear();
        System.gc();
    }
    private void initDrawables(){
        defaultVenueDrawable = BitmapFactory.decodeResource(context.getResources(), R.drawable.checkin_generic);
    }

    public void setVenues(ArrayList<DataRow> items) {

        // Copies the elements instead of keeping the caller's list, so later adds or removes on
        // that list do not reach the adapter.
        this.items.clear();
        this.items.addAll(items);

        notifyDataSetChanged();
    }
}
