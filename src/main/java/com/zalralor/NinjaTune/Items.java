/*
 * Shows a category's items in a cover-flow carousel and opens detail, image preview or list
 * screens from it. onCreate picks the section title, sets up the header with a toggle to the list
 * view, and wires the carousel to an image adapter and listeners. It also reads back the selection
 * kept across a configuration change, then starts an asynchronous feed fetch. The cache calls
 * onDataReady with the parsed model, which stores the items, prefetches images and posts
 * itemsReady. That runnable fills the adapter and either opens an automatic detail view or
 * restores the selection, then hides the spinner.
 */
package com.zalralor.NinjaTune;

import android.content.Intent;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.View;
import android.view.Window;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zalralor.cache.Cache;
import com.zalralor.coverflow.CoverAdapterView;
import com.zalralor.coverflow.CoverFlow;
import com.zalralor.framework.AbstractCoverflowActivity;
import com.zalralor.helpers.Utils;
import com.zalralor.helpers.ViewBuilder;
import com.zalralor.models.ItemsDataModel;
import com.zalralor.views.UtilityBar;

public class Items extends AbstractCoverflowActivity {

    /**
     * Always 1 in this class. It is sent in the feed URL, to the detail screen and to the list
     * view.
     */
    private int itemType;
    /**
     * Selection returned by onRetainNonConfigurationInstance. It is null on a fresh start, so no
     * selection is restored.
     */
    private Integer lastSelectedIdx;
    private ItemsDataModel dataModel;
    private String url;
    private String sectionTitle;

    private CoverFlowImageAdapter imageAdapter;


    public static final String TAG = Items.class.getName();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        setContentView(R.layout.items);
        itemType = 1;

        sectionTitle = confMan.getAppName();
        // With extras and a non-negative activityIndex, the indexed title is used; with extras but
        // no index, the app name stays. With no extras at all, the plain Items title is used.
        if(extras != null){
            int activityIndex = extras.getInt("com.zalralor.application.activityIndex", -1);
            if(activityIndex > -1){
                sectionTitle = Utils.getTitle("ItemsViewController", context, activityIndex);

            }
        }
        else{
            sectionTitle = Utils.getTitle("Items", context);
        }

        headerBar = (UtilityBar)findViewById(R.id.header_bar);
        headerBar.setIsHeaderBar(true);
        headerBar.setToggleButton(true);
        headerBar.setToggleCaption(getString(R.string.list));
        headerBar.setToggleListener(new OnToggleClickListener());
        headerBar.setController("ItemsViewController");

        headerBar.setHeaderTitle(sectionTitle);

        headerBar.configure(confMan.getCommentType("item"), "0", "0");

        progress = (RelativeLayout)findViewById(R.id.progress_component_large);

        coverFlow = (CoverFlow)findViewById(R.id.coverflow);

        imageAdapter = new CoverFlowImageAdapter(this, "img");

        coverFlow.setCallbackDuringFling(false);
        coverFlow.setAdapter(imageAdapter);

        coverFlow.setOnItemClickListener(new onItemsItemClickListener());
        coverFlow.setOnItemSelectedListener(new OnItemsItemSelectedListener());

        // Holds the boxed position saved before the configuration change. It is applied only after
        // the feed arrives, in itemsReady.
        lastSelectedIdx = (Integer)getLastNonConfigurationInstance();

        // A long press on the carousel then calls onCreateContextMenu, which opens the image
        // preview instead of filling the menu.
        registerForContextMenu(coverFlow);

        title = (TextView)findViewById(R.id.title);
        ViewBuilder.coverFlowTitleText(title);

        getItems();
    }

    private void getItems(){
        // The spinner shown here is hidden by itemsReady once the feed has been handled.
        progress.setVisibility(View.VISIBLE);

        url = confMan.getItemsUrl(itemType, categoryId);
        // The fetch may take up to one minute; the result comes back through onDataReady.
        Cache.getInstance().getFeed(url, context, false, "Items", this, Cache.TIMEOUT_EXTENDED);
    }

    private void showDetail(int position){
        Intent intent = new Intent(context, ItemsPreview.class);
        // position indexes items directly, so it must fall within the list stored by onDataReady.
        intent.putExtra("com.zalralor.application.guid", items.get(position).getValue("id"));
        intent.putExtra("com.zalralor.application.title", sectionTitle);
        intent.putExtra("com.zalralor.application.itemType", itemType);
        startActivity(intent);
    }




    /**
     * Posted to the UI thread once the items feed
     * has been fetched and parsed
     */
    private Runnable itemsReady = new Runnable(){

        @Override
        public void run() {

            imageAdapter.setItems(items);

            // An autostart section takes precedence over restoring the selection. It is cleared
            // after one use, so a later reload does not open the detail again. A section that is
            // not found (position -1) opens nothing.
            if(autostartDetailSectionId != null){
                int position = dataModel.getPosition(autostartDetailSectionId);

                if(position != -1){
                    showDetail(position);
                }
                autostartDetailSectionId = null;
            }
            else if(lastSelectedIdx != null){
                coverFlow.setSelection(lastSelectedIdx);
            }
            progress.setVisibility(View.GONE);
        }
        
    };


    private class onItemsItemClickListener implements CoverAdapterView.OnItemClickListener {
        public void onItemClick(@SuppressWarnings("rawtypes") CoverAdapterView parent, View v, int position, long id)
        {
            showDetail(position);
        }
    }

    private class OnItemsItemSelectedListener implements CoverAdapterView.OnItemSelectedListener{

        @Override
        public void onItemSelected(@SuppressWarnings("rawtypes") CoverAdapterView parent, View v, int position, long id) {
            title.setText(items.get(position).getValue("title"));
        }

        @Override
        public void onNothingSelected(@SuppressWarnings("rawtypes") CoverAdapterView parent) {
        }

    }

    @Override
    protected String getImageKey() {
        return "img";
    }

    @Override
    public Object onRetainNonConfigurationInstance(){
        super.onRetainNonConfigurationInstance();
        // Boxed as an Integer, which the recreated activity casts back in onCreate through
        // getLastNonConfigurationInstance.
        return coverFlow.getSelectedItemPosition();
    }


    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo){
        Intent intent = new Intent(context, ImagePreview.class);
        // The selected item id is cast to int and used as the index into items. The preview gets
        // that item's img URL, an empty id and the section title, and the menu itself is left
        // empty.
        intent.putExtra("com.zalralor.application.thumbnail", items.get((int)coverFlow.getSelectedItemId()).getValue("img"));
        intent.putExtra("com.zalralor.application.id", "");
        intent.putExtra("com.zalralor.application.title", sectionTitle);
        startActivity(intent);
    }

    @Override
    public void onDataReady(Object data) {
        // The model is kept so itemsReady can look up the autostart position in it. Views are
        // changed only inside the posted runnable.
        dataModel = (ItemsDataModel)data;
        items = dataModel.getItems();
        preFetchImages();
        handler.post(itemsReady);
    }

    private class OnToggleClickListener implements View.OnClickListener {

        @Override
        public void onClick(View v) {
            Intent intent = new Intent(context, ItemsList.class);
            intent.putExtra("com.zalralor.application.section", "Items");
            intent.putExtra("com.zalralor.application.controller", "ItemsViewController");
            intent.putExtra("com.zalralor.application.itemType", itemType);
             // With CLEAR_TOP, an existing list screen in the task is brought forward and the
             // screens above it are closed, instead of stacking another copy.
             intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
        }

    }
}
