/*
 * Builds the main home screen and keeps streamed playback in step with phone calls. onCreate
 * inflates the layout, runs the inherited background, window, photo and search setup, and
 * registers a call-state listener. It then fills the header bar with either a logo image or the
 * app name, and adds a recent-activity button plus a QR or check-in button chosen from
 * configuration. The inner phone listener pauses the shared MediaStreamer3 when a call rings or is
 * answered, and resumes it on return to idle if it had been playing, keeping that flag on the
 * player view. onDestroy unregisters the listener and stops streaming; onResume reattaches the
 * player view.
 */
package com.zalralor.NinjaTune;

import android.content.Intent;
import android.os.Bundle;
import android.telephony.PhoneStateListener;
import android.telephony.ServiceState;
import android.telephony.TelephonyManager;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zalralor.cache.Cache;
import com.zalralor.cache.ImageCache;
import com.zalralor.framework.AbstractHome;
import com.zalralor.helpers.Logger;
import com.zalralor.helpers.ThemeManager;
import com.zalralor.helpers.Utils;
import com.zalralor.helpers.ViewBuilder;
import com.zalralor.streaming.MediaStreamer3;
import com.zalralor.userActions.OnCheckinClickListener;
import com.zalralor.views.MediaPlayerLayout;
import com.zalralor.views.NavigationBar;
import com.zalralor.views.UtilityBar;

public class Home extends AbstractHome {

    public static final String TAG = Home.class.getName();

    private UtilityBar headerBar;
    /**
     * Looked up in onCreate before the call listener is registered, so the listener finds it set;
     * it holds the was-playing flag that carries across a call.
     */
    private MediaPlayerLayout mediaPlayer;
    /**
     * Kept so onDestroy can cancel the subscription of this same instance with LISTEN_NONE.
     */
    private MyPhoneStateListener phoneListener;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        setContentView(R.layout.home);
        mediaPlayer = (MediaPlayerLayout)findViewById(R.id.media_player);

        super.initBackground();
        super.initWindowContainer();
        super.initHomePhotos();
        super.initSearchControls();

        // Runs after mediaPlayer is assigned, because the call callbacks read and write its
        // was-playing flag.
        initTelephonyMgr();


        String homeActionType = confMan.getHomeActionType();

        headerBar = (UtilityBar)findViewById(R.id.header_bar);
        headerBar.setIsHeaderBar(true);
        headerBar.setIsHomeBar(true);

        String logoUrl = confMan.getHeaderLogoUrl();
        // A configured logo URL replaces the text title, and only one of the two header views is
        // made visible.
        if(!Utils.isEmpty(logoUrl)){
            ImageView headerLogo = (ImageView)findViewById(R.id.header_logo);
            headerLogo.setImageBitmap(ImageCache.getInstance().getImage(logoUrl, context));
            headerLogo.setVisibility(View.VISIBLE);
        }
        else{
            TextView headerTitle = (TextView)findViewById(R.id.header_title);
            ViewBuilder.titleText(headerTitle, confMan.getAppName());

            headerTitle.setTextColor(ThemeManager.getNavigationTextColor());

            headerTitle.setVisibility(View.VISIBLE);
        }

        headerBar.setRecentActivityButton(true);
        headerBar.setRecentActivityListener(new OnRecentActivityClickListener());

        // An empty action type adds neither button. The value "qr" adds the QR button, and any
        // other non-empty value adds the check-in button.
        if(!Utils.isEmpty(homeActionType)){
            if("qr".equals(homeActionType)){
               headerBar.setQRButton(true);
               headerBar.setQRListener(new OnQRClickListener());
            }
            else{
                headerBar.setCheckinButton(true);
                headerBar.setCheckinListener(new OnCheckinClickListener(this));
            }
        }


        headerBar.configure(null, null, null);

        new NavigationBar(this, "Home", (LinearLayout)findViewById(R.id.navigation_container));

        Cache.setSuspendTimeoutNotifications(false);


        // Shows the push-notification prompt 2000 ms after the screen is built, through the
        // inherited handler.
        handler.postDelayed(pushNotificationPrompt, 2000);
    }

    private void initTelephonyMgr(){
        phoneListener = new MyPhoneStateListener();
        TelephonyManager tMgr = (TelephonyManager)getSystemService(TELEPHONY_SERVICE);

        // Only call-state changes are subscribed, so onCallStateChanged is the callback that
        // drives pausing and resuming.
        tMgr.listen(phoneListener, PhoneStateListener.LISTEN_CALL_STATE);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        ((TelephonyManager)getSystemService(TELEPHONY_SERVICE)).listen(phoneListener, PhoneStateListener.LISTEN_NONE);
        stopStreaming();
    }

    @Override
    protected void onResume(){
        super.onResume();
        // Reconnects the player view to the stream each time the screen returns to the foreground.
        if(mediaPlayer != null) mediaPlayer.reattach(true);
    }

    private void stopStreaming() {
        if(mediaPlayer != null) mediaPlayer.stopStreaming();
    }

    private class OnRecentActivityClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            Intent intent = new Intent(Home.this, Updates.class);
            startActivity(intent);
        }
    }

    private class OnQRClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            Intent intent = new Intent(Home.this, QRActivityStarter.class);
            startActivity(intent);
        }
    }

    private class MyPhoneStateListener extends PhoneStateListener{

        /**
         * Previous call state, starting at idle. It separates a fresh call (coming from idle) from
         * the ringing-to-off-hook step.
         */
        private int lastCallState = TelephonyManager.CALL_STATE_IDLE;

        @Override
        public void onServiceStateChanged(ServiceState serviceState) {
            Logger.loge(TAG_, "State:"+serviceState.getState());

            switch(serviceState.getState()){
                case ServiceState.STATE_POWER_OFF:
                    break;

            }
        }

        @Override
        public void onCallStateChanged(int state, String incomingNumber) {
            switch(state){

                // Playback resumes only when the streamer is paused and the flag says it was
                // playing, so a stream that was not playing when the call began stays as it was.
                case TelephonyManager.CALL_STATE_IDLE:
                    // resume playback that was paused for the call
                    if(MediaStreamer3.getInstance()!=null &&
                            MediaStreamer3.getInstance().getPlayerState() == MediaStreamer3.STATE_PAUSED &&
                            mediaPlayer.wasPlaying()){
                        MediaStreamer3.getInstance().resume();
                    }
                    break;

                case TelephonyManager.CALL_STATE_RINGING:
                // Ringing and off-hook both record whether playback was running before pausing; a
                // call answered after ringing finds the streamer paused by the ringing, so it keeps
                // the value saved then.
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
            // Updated after every event, including states the switch ignores, so the next event
            // compares against the latest one.
            lastCallState = state;
        }
    }

}
