package com.zalralor.NinjaTune;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zalralor.cache.Cache;
import com.zalralor.framework.AbstractExpandableListActivity;
import com.zalralor.helpers.StringHelper;
import com.zalralor.helpers.ThemeManager;
import com.zalralor.helpers.Utils;
import com.zalralor.helpers.ViewBuilder;
import com.zalralor.models.DataRow;
import com.zalralor.models.UstreamDataModel;
import com.zalralor.streaming.MediaStreamer3;
import com.zalralor.views.UtilityBar;

public class Ustream extends AbstractExpandableListActivity implements ExpandableListView.OnChildClickListener{

    public static final String TAG = Ustream.class.getName();

    /**
     * Dialog id passed to showDialog when the player app is absent; onCreateDialog ignores its id
     * and always builds the install prompt, and the No button dismisses by this id.
     */
    public static final int PROMPT_USTREAM_DOWNLOAD = 0;
    private RelativeLayout progress;
    private RelativeLayout emptyView;
    private UstreamListAdapter ustreamListAdapter;
    private UtilityBar headerBar;

    /** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must come before setContentView, since Android rejects window features requested after
        // content is set.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.expandable_list_empty_view);

        progress = (RelativeLayout) findViewById(R.id.progress_component_large);

        ViewBuilder.windowBackground(findViewById(R.id.content));
        super.initBackground();

        // With a custom background image the list gets a semi-transparent fill from the odd-row
        // colour rather than an opaque one.
        if(hasCustomBgImage())
            findViewById(android.R.id.list).setBackgroundDrawable(ThemeManager.getSemiTransparentDrawable(confMan.getListColorOdd()));

        String sectionTitle = Utils.getTitle("UstreamViewController", context);

        // The indexed title is used only when extras carry a non-negative index; absent extras or
        // the -1 default keep the plain section title.
        if(extras != null){
            int activityIndex = extras.getInt("com.zalralor.application.activityIndex", -1);
            if (activityIndex > -1)
                sectionTitle = Utils.getTitle("UstreamViewController", context, activityIndex);
        }

        headerBar = (UtilityBar) findViewById(R.id.header_bar);
        headerBar.setIsHeaderBar(true);
        headerBar.setHeaderTitle(sectionTitle);
        headerBar.configure(null, null, null);

        ustreamListAdapter = new UstreamListAdapter(context);
        // The custom-background flag is kept by the adapter and passed to each row's styling in
        // ViewBuilder.listViewRow.
        ustreamListAdapter.setListHasBackground(hasCustomBgImage());
        ViewBuilder.expandableListView(getExpandableListView(), ustreamListAdapter, this);

         // Set empty view
        emptyView = (RelativeLayout) findViewById(R.id.container);
        // Hidden until a load ends; videosReady or error then decides whether it shows.
        emptyView.setVisibility(View.GONE);
        emptyView.setBackgroundDrawable(ThemeManager.getTransparentDrawable());

        TextView emptyTitle = (TextView) findViewById(R.id.title);
        emptyTitle.setTextColor(ThemeManager.getListTextColorInfo());
        emptyTitle.setText(getString(R.string.no_videos));

        TextView emptyBody = (TextView) findViewById(R.id.body);
        emptyBody.setTextColor(ThemeManager.getListTextColorInfo());
        emptyBody.setText(getString(R.string.no_videos_body));

        findViewById(R.id.post_photo).setVisibility(View.GONE);
        ((ImageView) findViewById(R.id.icon)).setImageResource(R.drawable.ustream);

        // Started last so every view these callbacks touch already exists.
        getVideos();
    }

    private void getVideos(){
        progress.setVisibility(View.VISIBLE);
        String url = confMan.getUstreamUrl();
        // The result comes back through onDataReady or onDataError, because this activity is
        // passed as the listener.
        Cache.getInstance().getFeed(url, context, false, "Ustream", this);
    }

    private Runnable videosReady = new Runnable() {
        public void run() {
            // Runs from the handler after onDataReady has replaced groups and items, so the
            // adapter receives the new lists.
            ustreamListAdapter.setItems(groups, items);
            ExpandableListView lv = getExpandableListView();
            // Every group is expanded so all videos are visible without the user opening sections.
            for (int i = 0; i < groups.size(); i++)
                lv.expandGroup(i);
            progress.setVisibility(View.GONE);
            // A feed whose rows have no video type lists nothing, so the "no videos" panel shows.
            emptyView.setVisibility(groups.isEmpty() ? View.VISIBLE : View.GONE);
        }
    };

    private Runnable error = new Runnable() {
        public void run() {
            // A failed load shows the same "no videos" panel as an empty feed.
            progress.setVisibility(View.GONE);
            emptyView.setVisibility(View.VISIBLE);
        }
    };

    @Override
    protected String getBackgroundImageUrl(){
        return confMan.getVideosBackgroundUrl();
    }

    @Override
    public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition, long id) {
        boolean ustreamInstalled = Utils.isPackageInstalled(context, "tv.ustream.player");

        if(!ustreamInstalled) showDialog(PROMPT_USTREAM_DOWNLOAD);
        else{
            // Looks up the tapped row through the group name, using the same group-to-rows map the
            // adapter displays.
            DataRow row = items.get(groups.get(groupPosition)).get(childPosition);
            Intent i = new Intent(Intent.ACTION_VIEW);

            Uri uri = Uri.parse(StringHelper.buildString("ustream://tv.ustream.player", "/",
                    groups.get(groupPosition).equals("Archive") ? "recorded" : "live", "/",
                    row.getValue("ustream_id") ));

            i.setData( uri );
            startActivity(i);

            // Pauses the app's own streamer before the player takes over; the null check covers
            // the case where no streamer instance exists.
            if (MediaStreamer3.getInstance() != null)
                MediaStreamer3.getInstance().pause();
        }

        // The click is reported as handled in both branches.
        return true;
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        return new AlertDialog.Builder(this)
            .setIcon(R.drawable.icon)
            .setTitle(R.string.ustream)
            .setMessage(getString(R.string.missing_ustream_app))
            .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {
                    Intent intent = new Intent(Intent.ACTION_VIEW);
                    // Opens the store listing for the player package so the user can install it.
                    StringBuffer sb = new StringBuffer("market://details?id=").append("tv.ustream.player");
                    Uri uri = Uri.parse(sb.toString());
                    intent.setData(uri);
                    startActivity(intent);
                    }
                }
            )
        .setNegativeButton(R.string.no_thanks, new DialogInterface.OnClickListener() {

            public void onClick(DialogInterface dialog, int whichButton) {
                dismissDialog(PROMPT_USTREAM_DOWNLOAD);
            }
        })
    .create();
    }

    @Override
    public void onDataError(Exception e) {
        handler.post(error);
    }

    @Override
    public void onDataReady(Object data) {
        // The cast expects the cache to deliver a UstreamDataModel; any other type throws
        // ClassCastException here.
        UstreamDataModel dataModel = (UstreamDataModel) data;
        groups = dataModel.getGroups();
        // Items are grouped by the list just read into groups, so groups must be set first.
        items = dataModel.getGroupedItems(groups);
        handler.post(videosReady);
    }
}
