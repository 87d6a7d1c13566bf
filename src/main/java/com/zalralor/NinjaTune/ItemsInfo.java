/*
 * Lists an item's description and its extra rows, with an optional buy row that opens a link.
 * onCreate reads the item id, description, type and buy URL from extras, styles the buy row and
 * list, then calls getItems. getItems seeds the list with the description and either fetches the
 * items feed or calls onDataReady directly. onDataReady appends the extras stored under this item
 * id and posts itemsReady, or goes through onDataError to hide the spinner when nothing is left to
 * show. The buy row appears only after data is ready, and only with a non-empty URL.
 */
package com.zalralor.NinjaTune;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zalralor.cache.Cache;
import com.zalralor.framework.AbstractListActivity;
import com.zalralor.helpers.ThemeManager;
import com.zalralor.helpers.Utils;
import com.zalralor.helpers.ViewBuilder;
import com.zalralor.models.ItemsDataModel;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Hashtable;

public class ItemsInfo extends AbstractListActivity {

    private String description;
    private String itemId;
    private int itemType;
    /**
     * Rows for the adapter: the description row first, then any extras found for itemId.
     */
    private ArrayList<Hashtable<String,String>> items;
    private RelativeLayout progress;
    private ItemsInfoListAdapter listAdapter;
    private Hashtable<String, ArrayList<Hashtable<String,String>>> itemExtras;
    private RelativeLayout buyRow;
    private String sevenDigitalUrl;

    public static final String TAG = ItemsInfo.class.getName();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.items_info);

        itemExtras = new Hashtable<String, ArrayList<Hashtable<String, String>>>();
        items = new ArrayList<Hashtable<String,String>>();


        itemId = extras.getString("com.zalralor.application.itemId");
        description = extras.getString("com.zalralor.application.description");
        itemType = extras.getInt("com.zalralor.application.itemType");
        sevenDigitalUrl = extras.getString("com.zalralor.application.sevenDigitalUrl");

        ViewBuilder.windowBackground(findViewById(R.id.window_container));

        super.initBackground();

        buyRow = (RelativeLayout)findViewById(R.id.action_row_control);
        buyRow.setVisibility(View.GONE);
        progress = (RelativeLayout)findViewById(R.id.progress_component_large);

        ImageView buyIcon = (ImageView)findViewById(R.id.action_icon);
        buyIcon.setBackgroundDrawable(ThemeManager.getColoredBitmap(R.drawable.buy_icon2x, false));
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams)buyIcon.getLayoutParams();
        // Fixed pixel size for the buy icon, set on its existing layout params so it applies at
        // the next layout pass.
        params.height = 25;
        params.width = 35;

        TextView titleTxt = (TextView)findViewById(R.id.action_text);

        ViewBuilder.titleText(titleTxt, getString(R.string.BUY));

        ImageView rightArrow = (ImageView)findViewById(R.id.right_arrow);

        ViewBuilder.viewListColorHighlight(buyRow, 0, hasCustomBgImage(), new BuyButtonRunnable(), rightArrow, Arrays.asList(new View[]{titleTxt}));
         listAdapter = new ItemsInfoListAdapter(context);
        listAdapter.setListHasBackground(hasCustomBgImage());

        ViewBuilder.listView(getListView(), listAdapter);

        getItems();


    }

    private void getItems(){
        if(!Utils.isEmpty(description)){
            Hashtable<String, String> descr = new Hashtable<String, String>();
            descr.put("description", description);
            items.add(descr);

        }
        // itemType 0, which getInt also returns when the extra is missing, skips the fetch and
        // calls onDataReady with null, so only the description can show.
        if(itemType != 0){
            String url = confMan.getItemsUrl(itemType);
            Cache.getInstance().getFeed(url, context, false, "Items", this);
        }
        else{
            onDataReady(null);
        }

    }

    @Override
    protected String getBackgroundImageUrl() {
        return confMan.getMoreBackgroundUrl();
    }


    @Override
    protected void onDestroy(){
        super.onDestroy();
        listAdapter.destroyWebViews();
    }

    @Override
    public void onDataError(Exception e) {
        handler.post(error);
    }

    @Override
    public void onDataReady(Object data) {
        // Null data, or a model with no entry for itemId, adds nothing and keeps only the
        // description row.
        if(data != null){
            ItemsDataModel dataModel = (ItemsDataModel)data;
            itemExtras = dataModel.getExtras();
            // Example: extras {"42": [a, b]} with itemId "42" appends a and b after the
            // description, while itemId "7" appends nothing.
            if(itemExtras != null && !itemExtras.isEmpty()
                    && itemId != null && itemExtras.containsKey(itemId)){
                for(Hashtable<String,String> item : itemExtras.get(itemId)){
                    items.add(item);
                }
            }
        }

        // With no description and no extras, the list is empty, and the error path only hides the
        // spinner.
        if(items.isEmpty()){
            onDataError(null);
        }
        else{
            handler.post(itemsReady);
        }
    }



    private Runnable itemsReady = new Runnable(){

        @Override
        public void run() {
            listAdapter.setItems(items);
            progress.setVisibility(View.GONE);

            if(!Utils.isEmpty(sevenDigitalUrl)){
                buyRow.setVisibility(View.VISIBLE);
            }
        }

    };

    private Runnable error = new Runnable(){

        @Override
        public void run() {
            progress.setVisibility(View.GONE);
        }

    };

    private class BuyButtonRunnable implements Runnable{

        @Override
        public void run() {
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(sevenDigitalUrl));
            // NEW_TASK starts the viewer for the link in its own task.
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(intent);
        }

    }
}
