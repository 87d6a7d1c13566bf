/*
 * Fetches the livestream channel list through Cache. When exactly one channel comes back, it asks
 * ChannelLauncher for that channel's details, with this activity as the delegate. On success it
 * opens VideoScreen with the result and closes this screen. The spinner is shown while loading and
 * hidden here only when the feed fails.
 */
package com.zalralor.NinjaTune;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.RelativeLayout;

import com.livestream.ChannelLauncher;
import com.livestream.ChannelLauncherDelegate;
import com.livestream.VideoScreen;
import com.zalralor.cache.Cache;
import com.zalralor.framework.AbstractActivity;
import com.zalralor.helpers.Logger;
import com.zalralor.models.LivestreamDataModel;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;

public class Livestream extends AbstractActivity implements ChannelLauncherDelegate {
    private RelativeLayout progress;
    private LivestreamDataModel dataModel;
    /**
     * Reused across callbacks and cleared before each refill, so repeated replies do not pile up.
     */
    private ArrayList<HashMap<String, Object>> items = new ArrayList<HashMap<String, Object>>();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.livestream);

        progress = (RelativeLayout) findViewById(R.id.progress_component_large);

        getLivestream();
    }

    private void getLivestream() {
        progress.setVisibility(View.VISIBLE);
        String url = confMan.getLivestreamChannelUrl();
        Cache.getInstance().getFeed(url, getApplicationContext(), false, "Livestream", this);
    }

    @Override
    public void onDataError(Exception e) {
        handler.post(error);
    }

    @Override
    public void onDataReady(Object data) {
        // models come back here......
        dataModel = (LivestreamDataModel) data;

        items.clear();
        items.addAll(dataModel.getItems());

        handler.post(dataReady);
    }

    private Runnable dataReady = new Runnable() {
        public void run() {
            // The loop ends holding the last item's channel_id; with one item, that is the item's
            // own id. With zero or several items nothing starts, and the spinner stays visible.
            String channelId = "";
            for (HashMap<String, Object> item : items) {
                channelId = (String) item.get("channel_id");
            }
            if (items.size() == 1) {
                showChannelPage(channelId);
            }
        }
    };

    private Runnable error = new Runnable() {
        public void run() {
            progress.setVisibility(View.GONE);
        }
    };

    /**
     * The channel id from the feed is passed on as channelName. This activity receives both
     * outcomes through the delegate methods below.
     */
    public void showChannelPage( String channelName) {
        ChannelLauncher channelLauncher = new ChannelLauncher (this);
        channelLauncher.setDelegate(this);
        channelLauncher.channelInfoRequest(channelName);
    }

    @Override
    public void channelInformationOnError(Exception ex) {
        // An error is only logged; the spinner stays visible.
        Logger.loge("LSChannelPage error", ex.getMessage());
    }

    @Override
    public void channelInformationReceived(Object result) {
        Bundle bundle = new Bundle();
        // The cast assumes the launcher's result is Serializable. It is wrapped in a Bundle under
        // "selectedChannel", and the Bundle is sent as the "selected_channel" extra.
        bundle.putSerializable("selectedChannel",(Serializable)result);
        Intent goIntent = new Intent( getApplicationContext(), VideoScreen.class);
        goIntent.putExtra("selected_channel", bundle);
        finish(); // Close this activity.
        startActivity(goIntent);
    }
}
