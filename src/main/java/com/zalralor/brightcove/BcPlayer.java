/*
 * Plays one Brightcove video in a fullscreen, landscape activity. onCreate sets up the window,
 * reads the video id and API token from the launching intent's extras, and finds the player view.
 * It then calls playVideo, which asks the Media API for that video and loads and starts it in the
 * view.
 */
package com.zalralor.brightcove;

import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.Window;
import android.view.WindowManager;

import com.brightcove.mobile.android.BCPlayerView;
import com.brightcove.mobile.mediaapi.ReadAPI;
import com.brightcove.mobile.mediaapi.model.Video;
import com.brightcove.mobile.mediaapi.model.enums.MediaDeliveryTypeEnum;
import com.zalralor.NinjaTune.R;

import java.util.logging.Logger;

public class BcPlayer extends Activity {
	public static final String TAG = BcPlayer.class.getName();
	private BCPlayerView player;
	private long videoId;
	private String APIToken;
	
	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // fullscreen landscape player without a title bar
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        // The title feature and fullscreen flag are set before setContentView, because Android
        // rejects requestWindowFeature once content has been added.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,  
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);

        setContentView(R.layout.bc_player);
  
        // getExtras is null when the intent carries no extras, so the launcher must supply both
        // keys; a missing videoId reads as 0.
        Bundle extras = getIntent().getExtras();
        videoId = extras.getLong("com.zalralor.application.videoId");
        APIToken = extras.getString("com.zalralor.application.APIToken");

        player = (BCPlayerView)findViewById(R.id.player);
       // load and start the requested video
        playVideo();
    }
	
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);

    }

	private void playVideo() {
		if (player != null) {
			Logger log = Logger.getLogger("BCAndroidAPILogger");
			ReadAPI api = new ReadAPI(APIToken);
			api.setLogger(log);
			api.setMediaDeliveryType(MediaDeliveryTypeEnum.HTTP);
			try {
				Video video = api.findVideoById(videoId, null, null);
				if (video != null) {
					player.load(video);
					player.start();
				} else com.zalralor.helpers.Logger.logd(TAG, "Video is null");
			} catch (Exception e) {		
				// Any failure of the lookup or playback is only printed, and the activity stays
				// open with no video.
				e.printStackTrace();
			}
		}
	}
}
