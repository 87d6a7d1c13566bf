/*
 * Builds a portrait-only, launcher-style home screen and keeps streamed playback in step with
 * phone calls. onCreate links the launcher to its page indicator, runs the inherited setup, and
 * registers the call listener. It then adds an optional header image sized from launcher
 * configuration and shows an optional grid background. The header appears only when the launcher
 * grid, measured from its row count and button sizes, leaves room above it on the display. The
 * inner phone listener pauses the shared MediaStreamer3 on ringing or off-hook and resumes it on
 * idle if it was playing, keeping that flag on the player view; onDestroy unregisters it and stops
 * streaming.
 */
package com.zalralor.NinjaTune;

import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.zalralor.cache.Cache;
import com.zalralor.cache.ImageCache;
import com.zalralor.framework.AbstractHome;
import com.zalralor.helpers.Utils;
import com.zalralor.launcher.LauncherHorizontalView;
import com.zalralor.models.DataRow;
import com.zalralor.streaming.MediaStreamer3;
import com.zalralor.views.MediaPlayerLayoutPro;
import com.zalralor.views.PageControl;

public class HomePro extends AbstractHome {

    public static final String TAG = HomePro.class.getName();

    /**
     * Created in initLauncherData. It stays null when no header fits or the header bitmap cannot
     * be obtained.
     */
    private ImageView headerImageView;
    private DataRow launcherData;
    private MediaPlayerLayoutPro mediaPlayer;
    private MyPhoneStateListener phoneListener;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        // Portrait is fixed, so the display height read in initLauncherData for the header room is
        // the portrait height.
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        setContentView(R.layout.home_pro);
        mediaPlayer = (MediaPlayerLayoutPro)findViewById(R.id.media_player);

        initPageControl();
        super.initBackground();
        super.initWindowContainer();
        super.initHomePhotos();
        super.initSearchControls();

        initTelephonyMgr();

        initLauncherData();
        initButtonGridBackground();

        Cache.setSuspendTimeoutNotifications(false);

        handler.postDelayed(pushNotificationPrompt, 2000);
    }

    private void initPageControl(){
        LauncherHorizontalView launcherView = (LauncherHorizontalView)findViewById(R.id.launcher);
        launcherView.setPageControl((PageControl)findViewById(R.id.page_control));
    }

    private void initButtonGridBackground(){
        String gridBgUrl = confMan.getGridBackgroundUrl();
        // The grid background stays hidden when the URL is empty or the cache returns no bitmap.
        if(!Utils.isEmpty(gridBgUrl)){
            ImageView gridImage = (ImageView)findViewById(R.id.launcher_bg);
            Bitmap bg = ImageCache.getInstance().getImage(gridBgUrl, context);
            if(bg != null){
                gridImage.setImageBitmap(bg);
                gridImage.setScaleType(ImageView.ScaleType.FIT_XY);
                gridImage.setVisibility(View.VISIBLE);
            }
        }
    }

    private void initLauncherData(){
        launcherData = confMan.getLauncherData();
        // Integer.parseInt throws NumberFormatException if any of these three launcher values is
        // missing or not an integer.
        int buttonHeight = Integer.parseInt(launcherData.getValue("button_height"));
        int buttonMarginY = Integer.parseInt(launcherData.getValue("button_margin_y"));
        int rows = Integer.parseInt(launcherData.getValue("rows"));

        // space left above the launcher grid
        int displayHeight = winMgr.getDefaultDisplay().getHeight();
        int measuredHeight = (buttonHeight + buttonMarginY)*rows;
        // Worked example: an 800-pixel display with 3 rows, button height 120 and margin 20 gives
        // 800 - 420 - 50 = 330 pixels of header room.
        int headerHeight = displayHeight - measuredHeight - 50;

        String headerUrl = launcherData.getValue("header_image_small");

        // No header is added when the URL is empty or the grid leaves zero or negative room.
        if(!Utils.isEmpty(headerUrl) && headerHeight > 0){

            Bitmap headerBitmap = ImageCache.getInstance().getImage(headerUrl, context);

            if(headerBitmap != null){
                RelativeLayout header = new RelativeLayout(context);

                header.setLayoutParams(new ViewGroup.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT));

                headerImageView = new ImageView(context);
                headerImageView.setImageBitmap(headerBitmap);
                headerImageView.setScaleType(ImageView.ScaleType.FIT_CENTER);

                // scale the header to the display width, keeping its aspect ratio
                int displayWidth = winMgr.getDefaultDisplay().getWidth();
                // Multiplies before dividing so integer arithmetic keeps precision. A 640x200
                // bitmap on a 480-wide display gets 200*480/640 = 150 pixels of height.
                int backgroundHeight = headerBitmap.getHeight()*displayWidth/headerBitmap.getWidth();

                headerImageView.setLayoutParams(new ViewGroup.LayoutParams(displayWidth, backgroundHeight));

                header.addView(headerImageView);


                windowContainer.addView(header);
            }

            // Runs whenever a header URL exists and room remains, even if the bitmap did not load,
            // so the search button is drawn above the container's other children.
            searchButton.bringToFront();
        }

    }

    private void initTelephonyMgr(){
        phoneListener = new MyPhoneStateListener();
        TelephonyManager tMgr = (TelephonyManager)getSystemService(TELEPHONY_SERVICE);

        // Subscribes to call-state changes only. onDestroy cancels with LISTEN_NONE using this
        // same instance.
        tMgr.listen(phoneListener, PhoneStateListener.LISTEN_CALL_STATE);
    }

    @Override
    protected void onResume(){
        super.onResume();
        // Reconnects the player view whenever the screen returns to the foreground.
        if(mediaPlayer != null) mediaPlayer.attach();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        ((TelephonyManager)getSystemService(TELEPHONY_SERVICE)).listen(phoneListener, PhoneStateListener.LISTEN_NONE);
        stopStreaming();
    }

    private void stopStreaming() {
        if(mediaPlayer != null) mediaPlayer.stopStreaming();
    }


    private class MyPhoneStateListener extends PhoneStateListener{

        /**
         * Starts at idle. It tells a new call apart from the ringing-to-off-hook step, so the
         * saved playing flag is not overwritten.
         */
        private int lastCallState = TelephonyManager.CALL_STATE_IDLE;

        @Override
        public void onCallStateChanged(int state, String incomingNumber) {
            switch(state){

                case TelephonyManager.CALL_STATE_IDLE:
                    // resume playback that was paused for the call
                    if(MediaStreamer3.getInstance()!=null){
                        // Resuming needs both a paused streamer and the saved flag, so a stream
                        // that was not playing before the call is left alone.
                        if(MediaStreamer3.getInstance().getPlayerState() == MediaStreamer3.STATE_PAUSED &&
                                mediaPlayer.wasPlaying()){
                            MediaStreamer3.getInstance().resume();
                        }
                    }
                    break;

                case TelephonyManager.CALL_STATE_RINGING:
                // A call answered after ringing finds the streamer paused by the ringing, so it
                // keeps the playing flag saved then.
                case TelephonyManager.CALL_STATE_OFFHOOK:
                    if(MediaStreamer3.getInstance()!=null){
                        if(MediaStreamer3.getInstance().isPlaying()){
                            mediaPlayer.setWasPlaying(true);
                        }
                        else if(lastCallState == TelephonyManager.CALL_STATE_IDLE){
                            mediaPlayer.setWasPlaying(false);
                        }
                        MediaStreamer3.getInstance().pause();
                    }
                    break;

            }
            // Recorded after each event so the next callback compares against it.
            lastCallState = state;
        }
    }
}
