/*
 * A single shared audio player that plays items from a playlist, either directly from a URL or
 * from a file being filled by a DownloadThread. getInstance(source, context) builds it once and
 * loads the playlist on a background thread, then posts playlistReady to the handler. makePlayer
 * creates a MediaPlayer with this object as every listener, and setNextItem chooses a path for the
 * item at currPlayingIndex. Items whose "streamformat" is "audio/mpeg" are prepared from their
 * URL. Every other item gets a DownloadThread whose callback prepares the player from the cache
 * file once enough bytes are on disk. onPrepared starts playback and a once-per-second progress
 * loop, and state changes go to an app listener and an optional widget listener.
 */
package com.zalralor.streaming;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.MediaPlayer.OnBufferingUpdateListener;
import android.media.MediaPlayer.OnCompletionListener;
import android.media.MediaPlayer.OnErrorListener;
import android.media.MediaPlayer.OnInfoListener;
import android.media.MediaPlayer.OnPreparedListener;
import android.media.MediaPlayer.OnSeekCompleteListener;
import android.os.Handler;

import com.zalralor.NinjaTune.Music;
import com.zalralor.NinjaTune.R;
import com.zalralor.cache.ImageCache;
import com.zalralor.factory.ThreadFactory;
import com.zalralor.helpers.ConfigurationManager;
import com.zalralor.helpers.Logger;
import com.zalralor.helpers.StringHelper;
import com.zalralor.models.DataRow;
import com.zalralor.models.MusicDataModel;
import com.zalralor.widget.MoroWidgetProvider;

import java.io.IOException;
import java.util.ArrayList;

/**
 *  This class is a singleton Media Player.
 *  It allows for any activity to access its functionality.
 *
 */
public class MediaStreamer3 implements OnCompletionListener, OnPreparedListener, OnErrorListener, OnInfoListener, OnSeekCompleteListener, OnBufferingUpdateListener
{
  /**
   * An item counts as mp3 only when its "streamformat" equals STREAM_FORMAT_MP3_STRING; any other
   * value, STREAM_FORMAT_LIVE_STRING included, is handled as a live stream.
   */
  public static final String STREAM_FORMAT_MP3_STRING = "audio/mpeg";
  public static final String STREAM_FORMAT_LIVE_STRING = "streaming";
  public static final int STREAM_FORMAT_MP3 = 0;
  public static final int STREAM_FORMAT_LIVE = 1;
  
  private ConfigurationManager confMan;
  public static final String TAG = MediaStreamer3.class.getName();
  /**
   * The one instance; it is created by getInstance(source, context) and set back to null only by
   * destroy(true).
   */
  private static MediaStreamer3 ms3;
  private MediaPlayer mediaPlayer;
  private DownloadThread downloadThread;
  /**
   * Index into playlist; onCompletion and playNextItem can push it one past the end, and
   * setNextItem wraps it back to 0 before use.
   */
  private int currPlayingIndex;
  /**
   * Millisecond position where a live stream ran out of downloaded data; onPrepared seeks the
   * reloaded file there, and setNextItem resets it to 0 for a new item.
   */
  private int currPlayerPosition;
  /**
   * Replaced as a whole by the loading thread and by startStreaming(items), which keeps the
   * caller's list object rather than copying it.
   */
  private ArrayList<DataRow> playlist = new ArrayList<DataRow>();
  private MediaStreamerOnErrorListener errorListener;
  private MediaStreamerOnStateChangedListener stateChangedListener;
  /**
   * The widget listeners are null-checked, while the app listener is not; its calls sit inside try
   * blocks, so a missing listener only logs an error.
   */
  private MediaStreamerOnStateChangedListener stateChangedWidgetListener;
  private MediaStreamerOnProgressChangedListener progressChangedListener;
  private MediaStreamerOnProgressChangedListener progressChangedWidgetListener;
  private MediaStreamerAirplaneStateListener airplaneStateChangedListener;
  private Context context;
  /**
   * Percentage 0 to 100 of the current item's duration, written by the progress loop.
   */
  private int progress;
  private String elapsedTime;
  /**
   * Milliseconds between progress ticks.
   */
  public static final int CALLBACK_DELAY = 1000;
  public static final int STATE_PLAYING = 1;
  public static final int STATE_PAUSED = 2;
  public static final int STATE_COMPLETED = 3;
  public static final int STATE_LOADING = 4;
  public static final int STATE_IDLE = 5;
  public static final int STATE_DESTROYED = 6;
  /**
   * Set by setNextItem; it decides how onCompletion, onPrepared, pause and resume behave.
   */
  private int streamFormat;
  /**
   * A Handler built without a Looper binds to the creating thread's looper, so runnables posted
   * here run on the thread that called getInstance.
   */
  private Handler handler = new Handler();
  private String source;
  private int playerState;
  private NotificationManager noteMan;
  
  
  
  private MediaStreamer3(String source, Context context)
  {
    // LOADING while the playlist loads; playlistReady later moves it to IDLE or starts playback.
    this.playerState = MediaStreamer3.STATE_LOADING;
    this.context = context;
    this.confMan = ConfigurationManager.getConfig(context);
    this.source = source;
    this.currPlayingIndex = 0;
    this.elapsedTime = "00:00";
    this.handler = new Handler();
    this.noteMan = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
    
    // The load runs on another thread, so the constructor returns with an empty playlist and early
    // callers see no items.
    getPlaylist();
  }
  
  
  
  /**
   * source and context matter only on the first call; later calls return the existing instance and
   * ignore them.
   */
  public static MediaStreamer3 getInstance(String source, Context context)
  {
    if(ms3 == null){
      ms3 = new MediaStreamer3(source, context);
    }
    return ms3;
  }
  
  
  
  /**
   * Returns null before the first getInstance(source, context) and after destroy(true).
   */
  public static MediaStreamer3 getInstance()
  {
    return ms3;
  }
  
  
  
  public void setOnErrorListener(MediaStreamerOnErrorListener l)
  {
    errorListener = l;
  }
  
  
  
  public void setOnStateChangedListener(MediaStreamerOnStateChangedListener l)
  {
    stateChangedListener = l;
  }
  
  
  
  public void setOnStateChangedWidgetListener(MediaStreamerOnStateChangedListener l)
  {
    stateChangedWidgetListener = l;
  }
  
  
  
  public void setOnProgressChangedListener(MediaStreamerOnProgressChangedListener l)
  {
    progressChangedListener = l;
  }
  
  
  public void setOnProgressChangedWidgetListener(MediaStreamerOnProgressChangedListener l)
  {
    progressChangedWidgetListener = l;
  }
  
  
  
  public void setOnMediaStreamerAirplaneStateListener(MediaStreamerAirplaneStateListener l)
  {
    airplaneStateChangedListener = l;
  }
  
  
  
  @Override
  public void onCompletion(MediaPlayer mp)
  {
    // An mp3 item that finishes advances the index and goes through playlistReady, which plays on
    // only when music at start-up is enabled. For example, item 2 of a 3-item list finishing sets
    // the index to 3, and setNextItem wraps that to 0.
    try {
      if(streamFormat == STREAM_FORMAT_MP3){
        currPlayingIndex++;
        playerState = STATE_COMPLETED;
        try {
          stateChangedListener.handleStateChanged(playerState);
          if(stateChangedWidgetListener != null) stateChangedWidgetListener.handleStateChanged(playerState);
        } catch(Exception e) {
          Logger.loge(TAG, e.getMessage());
        }
        handler.post(playlistReady);
      }
      else if(playerState != STATE_PAUSED) {
        playerState = STATE_COMPLETED;
        try {
          stateChangedListener.handleStateChanged(playerState);
          if(stateChangedWidgetListener != null) stateChangedWidgetListener.handleStateChanged(playerState);
        } catch(Exception e) {
          Logger.loge(TAG, e.getMessage());
        }
        currPlayerPosition = mp.getCurrentPosition();
        handler.post(this.bufferPlayComplete); // in livestreaming case
      }
    } catch (Exception e) {
      return;
    } finally {
      // The notification is cancelled on every path, including the early return after an
      // exception.
      noteMan.cancel(TAG.hashCode());
    }
  }
  
  
  
  @Override
  public void onPrepared(MediaPlayer mp)
  {
    // mp3 items report LOADING here, and start() then reports PLAYING.
    if(streamFormat == STREAM_FORMAT_MP3){
      playerState = STATE_LOADING;
      try {
        stateChangedListener.handleStateChanged(playerState);
        if(stateChangedWidgetListener != null) stateChangedWidgetListener.handleStateChanged(playerState);
      } catch(Exception e) {
        Logger.loge(TAG, e.getMessage());
      }
    }
    else {
      // seek to the right position
      mp.seekTo(currPlayerPosition + 100);
    }
    
    // For live streams the seek above resumes 100 ms past the saved point; a stop at 42000 ms
    // seeks to 42100.
    start();
    
    // Skipped when a home-screen widget of this app exists.
    showNotification();
  }
  
  
  
  @Override
  public boolean onError(MediaPlayer mp, int what, int extra)
  {
    // Listeners see COMPLETED, progress drops to 0, and the error text carries MediaPlayer's what
    // and extra codes.
    try {
      playerState = STATE_COMPLETED;
      try {
        stateChangedListener.handleStateChanged(playerState);
        if(stateChangedWidgetListener != null) stateChangedWidgetListener.handleStateChanged(playerState);
      } catch(Exception e) {
        Logger.loge(TAG, e.getMessage());
      }
      progress = 0;
      errorListener.handleError("Media player says there was an error "+what+" "+extra);
    } catch(Exception e) {
      Logger.loge(TAG, e.getMessage());
    }
    
    // Releases the player but keeps the singleton, so a later startStreaming can rebuild it.
    destroy(false);
    
    return false; // will call on completion
  }
  
  
  
  @Override
  public boolean onInfo(MediaPlayer mp, int what, int extra)
  {
    return false; // Info errors are never processed
  }
  
  
  
  @Override
  public void onSeekComplete(MediaPlayer mp)
  {
  }
  
  
  
  @Override
  public void onBufferingUpdate(MediaPlayer mp, int percent)
  {
  }
  
  
  
// -------------------------------------------------
// Controller functions.
// -------------------------------------------------
  
  public void startStreaming()
  {
    // Replays the item at the current index of the existing playlist.
    destroy(false); // if a player already exists, destroy it
    playerState = STATE_LOADING;
    try {
      stateChangedListener.handleStateChanged(playerState);
      if(stateChangedWidgetListener != null) stateChangedWidgetListener.handleStateChanged(playerState);
    } catch(Exception e) {
      Logger.loge(TAG, e.getMessage());
    }
    
    makePlayer();
  }
  
  
  
  public void startStreaming(DataRow item)
  {
    destroy(false); // if a player already exists, destroy it
    playerState = STATE_LOADING;
    try {
      stateChangedListener.handleStateChanged(playerState);
      if(stateChangedWidgetListener != null) stateChangedWidgetListener.handleStateChanged(playerState);
    } catch(Exception e) {
      Logger.loge(TAG, e.getMessage());
    }
    // If the item's guid is already in the playlist, its existing index is reused instead of
    // adding a duplicate.
    currPlayingIndex = addNewItem(item);    
    makePlayer();
  }
  
  
  public void startStreaming(ArrayList<DataRow> items)
  {
    // This overload sends no LOADING notice of its own; listeners hear DESTROYED only if a player
    // existed.
    destroy(false);    
    playlist = items;    
    currPlayingIndex = 0;
    makePlayer();
  }
  
  
  
  public void start()
  {
    try{ 
      // Valid only on a prepared or paused player; any exception is swallowed, and state and
      // listeners are then left unchanged.
      mediaPlayer.start();
      progress = 0;
      // Schedules the first progress tick, which reschedules itself while the player keeps
      // playing.
      startProgressCalculator();
      playerState = STATE_PLAYING;      
      try {
        stateChangedListener.handleStateChanged(playerState);
        if(stateChangedWidgetListener != null) stateChangedWidgetListener.handleStateChanged(playerState);
      } catch(Exception e) {
        Logger.loge(TAG, e.getMessage());
      }
    }catch(Exception e)
    {
    }    
  }
  
  
  
  public void seekTo(int seekPercentage) 
  {
    if(mediaPlayer != null) {
      try {
        int duration = mediaPlayer.getDuration(); // duration in milliseconds
        // Maps a percentage to milliseconds; a 200000 ms item with seekPercentage 25 seeks to
        // 50000.
        int newPosition = (int)(duration * seekPercentage/100.0f);
        mediaPlayer.seekTo(newPosition);
      } catch (IllegalStateException e) {
        Logger.loge(TAG, " Illegal Sate Exception on seekTo");
      } catch(Exception e) {
        Logger.loge(TAG, e.getMessage());
      }
    }
  }
  
  
  
  /**
   *  Returns the format of the current stream 
   *  @return MediaStreamer3.STREAM_FORMAT_MP3 | MediaStreamer3.STREAM_FORMAT_LIVE;
   */
  public int getStreamFormat()
  {
    return streamFormat;
  }
  
  
  
  public void pause()
  {
    // The notification is hidden before anything else, so it disappears even if the pause below
    // fails.
    hideNotification();
    
    try {
      playerState = STATE_PAUSED;
      try {
        stateChangedListener.handleStateChanged(playerState);
        if(stateChangedWidgetListener != null) stateChangedWidgetListener.handleStateChanged(playerState);
      } catch(Exception e) {
        Logger.loge(TAG, e.getMessage());
      }
  
      // mp3 playback can be paused in place. A live stream is torn down: the player stops, the
      // download ends and the live stream cache is cleared, so resume starts over.
      if(streamFormat == STREAM_FORMAT_MP3)
      {
        mediaPlayer.pause();        
      }else{ // live streaming           
        try {
          //stop the all live streaming stuff
          destroyNoStateChange();
          
          downloadThread.done();
          ImageCache.getInstance().clearLivestreamCache(context);
        } catch(Exception e) {
          Logger.loge(TAG, e.getMessage());
        }

      }    
    } catch(Exception e) {
      // do nothing
    }
  }
  
  
  /**
   * Resume method
   * - mp3 playback continues in the current player; live streams get a new player
   */
  public void resume()
  {
    try {
      // mp3 resumes in the same player and restarts the progress loop, which stopped when playback
      // paused.
      if(streamFormat == STREAM_FORMAT_MP3){
        mediaPlayer.start();
        startProgressCalculator();
        playerState = STATE_PLAYING;

        try {
          stateChangedListener.handleStateChanged(playerState);
          if(stateChangedWidgetListener != null) stateChangedWidgetListener.handleStateChanged(playerState);
        } catch(Exception e) {
          Logger.loge(TAG, e.getMessage());
        }
      } else { // in streaming case => we don't resume; the player is rebuilt
        // Builds a new player and a new DownloadThread for the same index, downloading the live
        // item again from its beginning.
        makePlayer();
      }
      
      showNotification();
      
    } catch(Exception e) {
      try {
        // Any exception from either branch is reported to the error listener; if that listener
        // fails, the original exception is logged.
        errorListener.handleError("Error in resume()");
      } catch(Exception ee) {
        Logger.loge(TAG, e.getMessage());
      }
    }
  }
  
  
  
  public void playNextItem()
  {
    // If the index passes the last item, setNextItem wraps it to the first.
    destroy(false); // destroy the current player so we can create a new player
    currPlayingIndex++;
    makePlayer();
  }
  
  
  
  public void playPrevItem()
  {
    // At the first item this does nothing; the player keeps running.
    if(currPlayingIndex > 0)
    {      
      destroy(false); // destroy the current player so we can create a new player
      currPlayingIndex--;
      
      makePlayer();
    }
  }
  
  
  
  public void destroy(boolean kill)
  {
    // With no player, cancelling the notification is all that happens, and no state change is
    // reported.
    noteMan.cancel(TAG.hashCode()); // on destroy, clear notification
    
    if(mediaPlayer != null)
    {
      try {
        // Only a playing or looping player is stopped; a paused, completed or preparing one is
        // released too, and the download shut down.
        if(mediaPlayer.isPlaying() || mediaPlayer.isLooping())
        {
          try {
            mediaPlayer.stop();
          } catch(Exception e) {
            Logger.loge(TAG, e.getMessage());
          }
        }
          
        try {
          mediaPlayer.release();
        } catch(Exception e) {
          Logger.loge(TAG, e.getMessage());
        }
          
        try {
          downloadThread.done(); // important here,if another thread exists, make sure it dies
        } catch(Exception e) {
          Logger.loge(TAG, e.getMessage());
        }
      } catch (IllegalStateException e) {
        Logger.loge(TAG, " Illegal Sate Exception on destroy");
      }
      
      // DESTROYED is reported even when stop or release threw inside the block above.
      playerState = STATE_DESTROYED;
      try {
        stateChangedListener.handleStateChanged(playerState);
        if(stateChangedWidgetListener != null) stateChangedWidgetListener.handleStateChanged(playerState);
      } catch(Exception e) {
        Logger.loge(TAG, e.getMessage());
      }
      
      // kill also clears the singleton, so the next getInstance(source, context) builds a fresh
      // instance and reloads the playlist.
      if(kill)
      {
        mediaPlayer = null;
        ms3 = null;
      }
    }
  }
  
  
  
  /***
   * Stops and releases the player without notifying the state listeners; used by pause() for live streams.
   */
  private void destroyNoStateChange()
  {
    // Stop, release and ending the download all happen only when the player is playing or looping.
    // The state listeners are not called, because pause has already reported PAUSED.
    if(mediaPlayer.isPlaying() || mediaPlayer.isLooping())
    {
      try {
        mediaPlayer.stop();
      } catch(Exception e) {
        Logger.loge(TAG, e.getMessage());
      }
      
      try {
        mediaPlayer.release();
      } catch(Exception e) {
        Logger.loge(TAG, e.getMessage());
      }
      
      try {
        downloadThread.done(); // important here,if another thread exists, make sure it dies
      } catch(Exception e) {
        Logger.loge(TAG, e.getMessage());
      }
    }
  }
  
  
  /**
   *  Returns the current playing item - note that this is live, NOT snapshot!
   */
  public DataRow getCurrentPlayingItem()
  {
    DataRow dr = null;
    try{
      // An index out of range, as when the playlist is empty or still loading, throws here; the
      // exception is logged and null is returned.
      dr = playlist.get(currPlayingIndex);
    }catch (Exception e ){
      Logger.loge(TAG, e.getMessage());
    }
    return dr;
  }
  
  
  
  public int getPlayerState()
  {
    return playerState;
  }
  
  
  
  public int getProgress()
  {
    return progress;
  }
  
  
  
  public String getElapsedTime()
  {
    return elapsedTime;
  }
  
  
  
  public boolean isPlaying()
  {
    // Returns false when there is no player or when the query throws.
    try{
      if(mediaPlayer != null){
        return mediaPlayer.isPlaying();
      }
    }catch(Exception e){
      
    }
    return false;
  }

  
  
  public ArrayList<DataRow> getCurrentPlaylist()
  {
    // Returns the list object itself, so changes made by callers affect playback order.
    return playlist;
  }
  
  
  
// -------------------------------------------------
// Thread Functions.
// -------------------------------------------------
  
  private void startProgressCalculator()
  {
    // Each call posts one tick CALLBACK_DELAY ms later. A tick that finds the player playing
    // updates progress and time, then schedules the next one. Listeners hear from every tick,
    // including the last one, which finds playback stopped and sends the last values.
    try {
      Runnable updater = new Runnable() {
        public void run() {
          try {
            if(mediaPlayer.isPlaying())
            {
              // For example, 30000 ms into a 120000 ms item gives 25.
              progress = (int) (((float)mediaPlayer.getCurrentPosition()/(float)mediaPlayer.getDuration()) * 100);
              makeTime();
              startProgressCalculator();
            }
            if(progressChangedListener != null){
              try {
                progressChangedListener.handleProgressChanged(progress, elapsedTime);
              } catch(Exception e) {
                Logger.loge(TAG, e.getMessage());
              }
            }
            if(progressChangedWidgetListener != null){
              try {
                progressChangedWidgetListener.handleProgressChanged(progress, elapsedTime);
              } catch(Exception e) {
                Logger.loge(TAG, e.getMessage());
              }
            }
          } catch(Exception e) {
            Logger.loge(TAG, e.getMessage());
          }
        }
      };
      handler.postDelayed(updater, CALLBACK_DELAY);
    } catch(Exception e) {
      Logger.loge(TAG, e.getMessage());
    }      
  }
  
  
  
  /**
   * Formats the player position as mm:ss, or hh:mm:ss from one hour on. 125000 ms gives "02:05",
   * and 3725000 ms gives "01:02:05".
   */
  private void makeTime()
  {
    int currPos = mediaPlayer.getCurrentPosition();
    int hours,minutes,seconds;
    String hoursStr, minutesStr, secondsStr, timeMask;
    
    String format = "%%0%dd";
    // The doubled percent sign survives the first format as a literal, so the mask becomes "%02d",
    // a zero-padded two-digit field.
    timeMask = String.format(format, 2);
    
    currPos = currPos/1000;
    seconds = currPos % 60;
    minutes = currPos % 3600 / 60;
    hours = currPos / 3600;
    
    secondsStr = String.format(timeMask, seconds);
    minutesStr = String.format(timeMask, minutes);
    
    // make time
    if(hours > 0){
      hoursStr = String.format(timeMask, hours);
      elapsedTime = hoursStr+":"+minutesStr+":"+secondsStr;      
    } else {
      elapsedTime = minutesStr+":"+secondsStr;
    }
  } 
  
  
  
  /**
   * Loads the playlist off the caller's thread so the network or disk work in MusicDataModel does
   * not block it.
   */
  private void getPlaylist()
  {
    // get the playlist
    Thread t = ThreadFactory.newThread(new Runnable(){

      @Override
      public void run()
      {
        try {
          MusicDataModel mdm = new MusicDataModel(source, context);
          playlist = mdm.getData();
          
          if(confMan.isMusicAtStartUp()){
            ArrayList<DataRow> autoPlayList = mdm.getStartUpMusic();
            // removeAll matches by DataRow equality; the start-up items are then placed first in
            // their own order.
            playlist.removeAll(autoPlayList); // must assure items dont exist twice in the list.
            playlist.addAll(0, autoPlayList);
          }
          
          // Posting hands the finished list back to the handler's thread, where the player is
          // built.
          handler.post(playlistReady);
        } catch(Exception e) {
          Logger.loge(TAG, e.getMessage());
        }
      }
    }, StringHelper.buildString(TAG, "->", "getPlaylist()"));
    t.start();
  }
  
  
  
  /**
   * Runs after the first load and after each finished mp3 item, and decides whether playback
   * continues automatically.
   */
  private Runnable playlistReady = new Runnable() {
    public void run() {
      // Plays on only when music at start-up is enabled and nothing is already playing; otherwise
      // the state becomes IDLE.
      if(confMan.isMusicAtStartUp() && playerState != STATE_PLAYING){
        makePlayer();
      } else {
        playerState = MediaStreamer3.STATE_IDLE;
      }
      
      try {
        stateChangedListener.handleStateChanged(playerState);
        if(stateChangedWidgetListener != null) stateChangedWidgetListener.handleStateChanged(playerState);
      } catch(Exception e) {
        Logger.loge(TAG, e.getMessage());
      }
    }
  };
  
  
  
  private void makePlayer()
  {
    playerState = STATE_LOADING;
    if(mediaPlayer != null) mediaPlayer.release(); // the player it replaces, such as one that has just completed
    // Every callback from the new player comes back to this object, so a single set of handlers
    // serves all items.
    mediaPlayer = new MediaPlayer();
    mediaPlayer.setOnBufferingUpdateListener(this);
    mediaPlayer.setOnPreparedListener(this);
    mediaPlayer.setOnCompletionListener(this);
    mediaPlayer.setOnErrorListener(this);
    mediaPlayer.setOnInfoListener(this);
    mediaPlayer.setOnSeekCompleteListener(this);
    // The stream type is set before any data source, while the player is still idle.
    mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);    
    setNextItem();
  }
  
  
  
  private void setNextItem()
  {
    // Every failure becomes a text message to the error listener, and the player is left
    // unprepared.
    try {
      currPlayerPosition = 0; // reset player position for a new player
      
      if(currPlayingIndex > playlist.size()-1) currPlayingIndex = 0; // If the current index is not < then the size, index is 0
      // A row without "streamformat" throws a NullPointerException here, which ends in the last
      // catch below.
      if(playlist.get(currPlayingIndex).getValue("streamformat").equals(STREAM_FORMAT_MP3_STRING)) { 
        streamFormat = STREAM_FORMAT_MP3;
      } else {
        streamFormat = STREAM_FORMAT_LIVE;
      }
      switch(streamFormat)
      {
        case STREAM_FORMAT_MP3:
          mediaPlayer.setDataSource(playlist.get(currPlayingIndex).getValue("url"));
          mediaPlayer.prepareAsync(); // asynchronous prepare so the GUI does not get blocked
          break;
        case STREAM_FORMAT_LIVE:
          beginLiveStreamingThread(); // builds a downloading thread for playlist. 
          break;
      }     
    } catch(IllegalArgumentException e) {
      try {
        errorListener.handleError("IllegalArgumentException in setNextItem()");
      } catch(Exception ee){
      }
    } catch(IllegalStateException e) {
      try {
        errorListener.handleError("IllegalStateException in setNextItem()");
      } catch(Exception ee){
      }
    } catch(IOException e) {
      try {
        errorListener.handleError("IOException in setNextItem()");
      } catch(Exception ee){
      }
    } catch(Exception e) {
      try {
        errorListener.handleError("Uknown Exception in setNextItem() "+e.getMessage());
      } catch(Exception ee){
      }
    }
  }
  
  
  
  /**
   *  Given a data row item the method adds an item to the media stream's playlist
   */
  private int addNewItem(DataRow dr) 
  {
    // Compares guids, so a row asked for again replays from its existing position.
    for(int i=0; i<playlist.size(); i++){
      if(playlist.get(i).getValue("guid").equals(dr.getValue("guid"))){
        return i;
      }
    }
    playlist.add(dr);
    return playlist.size()-1;
  }
  
  
  
  
  private void beginLiveStreamingThread()
  {
    // DownloadThread builds its Handler in its constructor, called below on this thread, so this
    // callback runs on this thread's looper and not on the download thread.
    Runnable callback = new Runnable() {
      public void run() {
        try {
          // Skipped if something is already playing, so a late callback does not disturb running
          // playback.
          if(playerState != MediaStreamer3.STATE_PLAYING)
          {
            // The descriptor reads the cache file as far as it has been written; onPrepared then
            // starts playback.
            mediaPlayer.setDataSource(downloadThread.getFd());
            mediaPlayer.prepareAsync(); // call will call start() when its ready.
          }
        } catch(Exception e) {
          // file has been killed. do nothing
        }
      }
    };
    // Replaces the reference to any earlier download, which destroy and pause end through done().
    downloadThread = new DownloadThread(context, playlist.get(currPlayingIndex), callback);
    downloadThread.start();
  }
  

  
// ---------------------------------------------------------------------------------------  
  /**
   * Runnable that reloads the live stream file into the player.
   * Posted from onCompletion() when a live stream played to the end of the downloaded data.
   */
  private Runnable bufferPlayComplete = new Runnable() {
    // Reports LOADING while the partly downloaded file is loaded again with the bytes added since
    // the last load.
    public void run() {
      playerState = STATE_LOADING;
      try {
        stateChangedListener.handleStateChanged(playerState);
        if(stateChangedWidgetListener != null) stateChangedWidgetListener.handleStateChanged(playerState);
      } catch(Exception e) {
        Logger.loge(TAG, e.getMessage());
      }
      
      //set Datasource
      //prepare the MediaPlayer
      try {
        // reset returns the completed player to idle, which setDataSource needs.
        mediaPlayer.reset();
        mediaPlayer.setDataSource(downloadThread.getFd());
        // Synchronous prepare; onPrepared still fires, seeks to the saved position and starts
        // playback.
        mediaPlayer.prepare();
      } catch(Exception e) {
        // if there is an error here we just remake the media player and try again.
        makePlayer();
      }            
    }
  };
// ---------------------------------------------------------------------------------------
  
  
  
  
  /**
   * Shows a notification for the currently playing song. Called from onPrepared() and resume(). 
   */
  @SuppressWarnings("deprecation")
  private void showNotification()
  {  
    try {
      /* check if music widget exists */
      AppWidgetManager widgetManager = AppWidgetManager.getInstance(context);
      int[] wIds = widgetManager.getAppWidgetIds(new ComponentName(context, MoroWidgetProvider.class));
      
      // With a widget on the home screen, playback shows there instead, so no notification is
      // posted.
      if(wIds != null && wIds.length > 0) {
        return;
      }
    
      String ns = Context.NOTIFICATION_SERVICE;
      NotificationManager mNotificationManager = (NotificationManager) context.getSystemService(ns);
  
      int icon = R.drawable.icon;        // icon from resources
      // A missing current item throws here, and the catch below only logs it.
      CharSequence tickerText = context.getResources().getString(R.string.now_playing)+" "+getCurrentPlayingItem().getValue("title");              // ticker-text
      long when = System.currentTimeMillis();         // notification time
      Context context = this.context;      // application Context
      CharSequence contentTitle = tickerText;  // expanded message title
      CharSequence contentText = "";      // expanded message text
  
      Intent notificationIntent = new Intent(this.context, Music.class);
      // Tapping the notification opens the Music activity.
      PendingIntent contentIntent = PendingIntent.getActivity(this.context, 0, notificationIntent, 0);
  
      // the next lines initialize the Notification, using the configurations above
      Notification notification = new Notification.Builder(context).setSmallIcon(icon).setTicker(tickerText).setWhen(when)
          .setContentTitle(contentTitle).setContentText(contentText).setContentIntent(contentIntent).build();
      // Keeps the user from swiping it away; destroy, pause and onCompletion remove it.
      notification.flags |= Notification.FLAG_NO_CLEAR;
      
      // The id TAG.hashCode() is the same one the cancel calls use, so they can find this
      // notification.
      mNotificationManager.notify(TAG.hashCode(), notification);
    } catch(Exception e) {
      Logger.loge(TAG, " Error in showNotification ");
    }
  }
  
  
  
  private void hideNotification()
  {
    NotificationManager nf = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
    // Removes the notification that showNotification posted.
    nf.cancel(TAG.hashCode());
  }
  
  
  
  public void onAirplaneStateChange(boolean isAirplanemode)
  {
    // Forwards the change directly; setOnMediaStreamerAirplaneStateListener must be called first.
    airplaneStateChangedListener.handleAirplaneModeChanged(isAirplanemode);
  }
  
  
}
