/*
 * Renders a list of feature entries as rows with a title over an optional full-width image, and
 * opens an entry's URL when its row is tapped. Each entry is a map with title, imgurl, img_height
 * and url keys. setItems replaces the whole backing list and refreshes the view. getView fills
 * recycled rows through a ViewHolder, and onItemClick passes the URL and title to
 * LaunchActionHelper with the label "Features". The title background drawable is fetched once in
 * the constructor and shared by every row.
 */
package com.zalralor.NinjaTune;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zalralor.cache.ImageCache;
import com.zalralor.framework.AbstractListAdapterHashMap;
import com.zalralor.helpers.GraphicsHelper;
import com.zalralor.helpers.LaunchActionHelper;
import com.zalralor.helpers.ThemeManager;
import com.zalralor.helpers.Utils;
import com.zalralor.helpers.ViewBuilder;

import java.util.ArrayList;
import java.util.HashMap;

public class FeaturesListAdapter extends AbstractListAdapterHashMap {

    public static final String TAG = FeaturesListAdapter.class.getName();

    /**
     * Fetched once from ThemeManager and set on every row's title wrapper. The cast requires the
     * theme to return a BitmapDrawable, or the constructor throws ClassCastException.
     */
    private BitmapDrawable transparentTitleBg;

    public FeaturesListAdapter(Context context) {
        super(context);
        initDrawables();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View rowView = convertView;
        ViewHolder holder;
        HashMap<String, Object> item = items.get(position);

        if (rowView == null) {

            rowView = mInflater.inflate(R.layout.media_item_row, parent, false);

            // Set up the ViewHolder
            holder = new ViewHolder();
            rowView.setTag(holder);

            holder.mediaImage = (ImageView) rowView.findViewById(R.id.media_image);
            holder.titleWrapper = (RelativeLayout) rowView.findViewById(R.id.title_wrapper);
            holder.title = (TextView) rowView.findViewById(R.id.title);

            holder.rightArrow = (ImageView) rowView.findViewById(R.id.right_arrow);
        } else {
            holder = (ViewHolder) rowView.getTag();
            // A recycled row may still hold the previous item's picture. Clearing it first means
            // an item whose bitmap comes back null shows an empty image area instead of a stale
            // picture.
            holder.mediaImage.setImageBitmap(null);
        }

        // Set Title
        holder.title.setText((String) item.get("title"));
        holder.title.setTextColor(ThemeManager.getListTextColorTitle());

        // Set Image
        Bitmap featureBitmap;
        String imgUrl = (String) item.get("imgurl");
        String imgHeight = (String) item.get("img_height");

        if (!Utils.isEmpty(imgUrl)) {
            holder.mediaImage.setVisibility(View.VISIBLE);
            // When the cache returns null, the view stays visible but blank and keeps whatever
            // layout size it had before.
            featureBitmap = ImageCache.getInstance().getImage(imgUrl, context);

            if (featureBitmap != null) {
                // Row height defaults to the bitmap's own pixel height, and a numeric img_height
                // overrides it. For example, "150" gives 150 before density scaling, while "auto"
                // keeps the bitmap's height.
                int rowHeight = featureBitmap.getHeight();

                if (Utils.isNumeric(imgHeight))
                    rowHeight = Integer.parseInt(imgHeight);

                // The width fills the parent and the height goes through GraphicsHelper's density
                // scaling. CENTER_CROP then fills that box and trims the overflow rather than
                // stretching the image.
                RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.FILL_PARENT, GraphicsHelper.getScaledSizeBasedOnDensity(rowHeight, context));
                holder.mediaImage.setLayoutParams(layoutParams);
                holder.mediaImage.setImageBitmap(featureBitmap);
                holder.mediaImage.setScaleType(ImageView.ScaleType.CENTER_CROP);
            }
        } else {
            // A row without an image URL hides the image view; a row with one shows it again.
            holder.mediaImage.setVisibility(View.GONE);
        }

        holder.titleWrapper.setBackgroundDrawable(transparentTitleBg);

        // Set alternating zebra backgrounds
        ViewBuilder.listViewRow(rowView, position, listHasBackground, holder.rightArrow, false);

        return rowView;
    }

    /**
     * Copies the given rows into the adapter's own list instead of keeping the caller's list, then
     * tells the list view to rebind.
     */
    public void setItems(ArrayList<HashMap<String, Object>> items) {
        this.items.clear();
        this.items.addAll(items);
        notifyDataSetChanged();
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        HashMap<String, Object> item = items.get(position);

        // A tap does nothing unless url is present and non-empty: the key is checked for null
        // first, then its text for emptiness.
        if(item.get("url") != null) {
            String url = (String) item.get("url");
            String title = (String) item.get("title");

            if (!Utils.isEmpty(url))
                new LaunchActionHelper (context, url, "Features", title);
        }
    }

    private void initDrawables() {
        transparentTitleBg = (BitmapDrawable) ThemeManager.getTransparentTitleBackground();
    }

    /**
     * The ViewHolder takes care of the caching of the view subcomponents.
     */
    private class ViewHolder {
        RelativeLayout titleWrapper;
        ImageView mediaImage, rightArrow;
        TextView title;
    }

}
