package com.zalralor.views;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Rect;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.ClipDrawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.OvalShape;
import android.graphics.drawable.shapes.RoundRectShape;
import android.provider.Settings;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.TranslateAnimation;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;

import com.zalralor.NinjaTune.MusicPreview;
import com.zalralor.NinjaTune.R;
import com.zalralor.helpers.ConfigurationManager;
import com.zalralor.helpers.PreferenceManager;
import com.zalralor.helpers.ThemeManager;
import com.zalralor.models.DataRow;
import com.zalralor.streaming.MediaStreamer3;
import com.zalralor.streaming.MediaStreamerAirplaneStateListener;
import com.zalralor.streaming.MediaStreamerOnProgressChangedListener;
import com.zalralor.streaming.MediaStreamerOnStateChangedListener;

import java.util.ArrayList;

public class MediaPlayerLayout extends LinearLayout implements Animation.AnimationListener, 
															   MediaStreamerOnStateChangedListener, 
															   MediaStreamerOnProgressChangedListener,
															   MediaStreamerAirplaneStateListener,
															   SeekBar.OnSeekBarChangeListener{

	public static final String TAG = MediaPlayerLayout.class.getName();
	
	public static final int PLAYER_UI_STATE_CLOSED = 1;
	public static final int PLAYER_UI_STATE_OPEN = 2;
	public static final int PLAYER_UI_STATE_GONE = 3;
	
	public static final int PLAYER_ANIMATION_SPEED = 700;
	public static final int HANDLE_ANIMATION_SPEED = 200;
	public static final int CLOSE_BUTTON_ANIMATION_SPEED = 500;
	
	
	
	/**
	 * This starts as true, so the first CLOSED request animates a close.
	 */
	public boolean isPlayerOpen = true;
	
	
	private View mediaPlayerView;
	
	
	
	private String source;
	private Context context;
	
	
	private LinearLayout controlsContainer;
	private ImageButton playButton;
	private ImageButton nextButton;
	private SeekBar seekBar;
	private TextView songTitle;
	private TextView elapsedTime;
	private LinearLayout playerHandleWrapper;
	private ImageView playerHandle;
	private LinearLayout feedbackContainer;
	private AnimationDrawable eqAnimation;
    private Animation openAnimation;
    private Animation closeAnimation;
    private Animation openHandleAnimation;
    private Animation closeHandleAnimation;
    private ConfigurationManager confMan;
    private boolean wasPlaying;
    private PreferenceManager prefMan;
    /**
     * 4 is the loading state used by handleStateChanged, so the first distinct state received
     * always updates the controls.
     */
    private int currState = MediaStreamer3.STATE_LOADING;
    private ProgressBar progress;
    private MediaStreamer3 mediaStreamer;
    private ImageView closeButton;
    private Animation closeButtonAppearAnimation;
	private Animation closeButtonDisappearAnimation;
	private boolean isClosingAll;
	
	/***********************************************************
	 * 
	 * C O N S T R U C T O R S
	 * 
	 ***********************************************************/
	
	/**
	 * Basic constructor with a Context object as the parameter.
	 * 
	 * @param context - requires a Context object
	 * 
	 */
    public MediaPlayerLayout(Context context) {
        super(context);
        initControls(context);
    }

    public MediaPlayerLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        
        // A null context skips setup entirely, and every field stays null. Any later call then
        // throws NullPointerException.
        if (context != null) {initControls(context);}
    }
    
    
    /***********************************************************
     * 
     * P U B L I C     M E T H O D S
     * 
     ***********************************************************/
    
    /**
     * Starts streaming of the item in the queue.
     */
    public void startStreaming() {
    	mediaStreamer.startStreaming();
    }
    
    /**
     * Places the item provided in the queue and starts streaming of that item.
     * 
     * @param item - requires a DataRow object.
     */
    public void startStreaming(DataRow item) {
    	mediaStreamer.startStreaming(item);
    }
    
    
    /**
     * Stops the streaming
     */
    public void stopStreaming() {if (mediaStreamer != null) {mediaStreamer.destroy(true);}}
        
    
    /**
     * Starts the player close animation.
     */
    public void playerSliderClose() {
    	mediaPlayerView.startAnimation(closeAnimation);
    }
    
    /**
     * Starts the handle close animation
     */
    public void handleSliderClose() {
    	playerHandleWrapper.startAnimation(closeHandleAnimation);
    }
    
    
    /**
     * Visually closes the player and the handle.
     */
    public void allSlidersClosed() {
    	isClosingAll = true;
    	playerHandleWrapper.startAnimation(closeHandleAnimation);
    	mediaPlayerView.startAnimation(closeAnimation);
    }
    
    
    /**
     * Visually show the close button.
     */
    public void closeButtonAppear() {
    	closeButton.startAnimation(closeButtonAppearAnimation);
    }
    
    
    /**
     * Set the visibility for the handle layout.
     * 
     * @param value
     */
    public void setHandleVisibility(int value) {
    	playerHandleWrapper.setVisibility(value);
    }
    
   
    /**
     * Sets the feedback visibility.
     * 
     * @param value
     */
    public void setFeedbackVisibility(int value) {
    	feedbackContainer.setVisibility(value);
    }
    
    /**
     * Set the visibility of the media player layout.
     * 
     * @param value
     */
    public void setMediaPlayerContainerVisibility(int value) {
    	mediaPlayerView.setVisibility(value);
    }
    
    
    /**
     * Controls the proper state of the player to display.
     * 
     * @param state
     */
    public void setPlayerUiState(int state) {
    	switch (state) {
    		case PLAYER_UI_STATE_CLOSED : {
    			if (isPlayerOpen) {close();}
    			break;}
    			
    		case PLAYER_UI_STATE_OPEN :{
    			if (!isPlayerOpen) {open();} 
    			break;}
    			
			case PLAYER_UI_STATE_GONE :{
				allGone(); 
				break;}
    	}
    }
    
    /**
     * Reattaches the mediastreamer to all of the listeners and manages the state of the player.
     */
    public void reattach() {
    	reattach(false);
    }
    
    /**
     * Reattaches the mediastreamer to all of the listeners and manages the state of the player.
     * If isOnCreate is true and music at startup is enabled, the player is opened;
     * otherwise it is closed.
     * 
     * @param isOnCreate true if onCreate, otherwise false. 
     */
    public void reattach(boolean isOnCreate) {
    	
    	if (confMan.isMusicSection()) {
    		mediaStreamer.setOnProgressChangedListener(this);
    		mediaStreamer.setOnStateChangedListener(this);
    		mediaStreamer.setOnMediaStreamerAirplaneStateListener(this);
    		// Airplane mode is read directly on reattach because the listener only reports later
    		// changes. The value is 0 when the setting is off.
    		boolean isAirplaneMode = Settings.System.getInt(context.getContentResolver(), Settings.System.AIRPLANE_MODE_ON, 0) != 0;

    		if (isAirplaneMode) {
    			mediaStreamer.pause();
    			setVisibility(View.GONE);
    		} else {
    			setVisibility(View.VISIBLE);
    			
    			if (isOnCreate && prefMan.getBooleanPreference("is_music_at_startup")) {
    				// isPlayerOpen starts as true, which would make the OPEN request below a
    				// no-op. Forcing it to false makes the open animation run at startup.
    				isPlayerOpen = false;
    				setPlayerUiState(PLAYER_UI_STATE_OPEN);
    			} else {
    				// Because isPlayerOpen starts as true, this request runs the close animation
    				// even when the player was never shown. The close chain then makes the handle
    				// visible.
    				setPlayerUiState(PLAYER_UI_STATE_CLOSED);
				}
    			
    			manageState();
    		}
    	}
    }
    
    
    /**
     * Reattaches the mediastreamer to all of the listeners but in a paused state.
     * This is called after returning from airplane mode. 
     */
    public void reattachInPausedState() {
    	
    	if (confMan.isMusicSection()) {
    		mediaStreamer.setOnProgressChangedListener(this);
    		mediaStreamer.setOnStateChangedListener(this);
    		mediaStreamer.setOnMediaStreamerAirplaneStateListener(this);
    	
    		makeControlsForPausedState();
    	}
    }
    
    /**
     * Passes the items in the args to the mediastreamer to set the current playlist.
     * 
     * @param items - requires a list of DataRow objects.
     */
    public void setItems(ArrayList<DataRow> items) {
    	mediaStreamer.startStreaming(items);
    }
    
    
    /**
     * Sets the boolean value to indicate whether the user was playing music prior to an event.
     * 
     * @param wasPlaying - requires a boolean value.
     */
    public void setWasPlaying(boolean wasPlaying) {this.wasPlaying = wasPlaying;}
    
    
    /**
     * Returns a boolean value if the user was playing media prior to an event.
     * 
     * @return true if the user was playing the previous item, otherwise false.
     */
    public boolean wasPlaying() {return wasPlaying;}
    
	
    
    /***************************************************
     * 
     * P R I V A T E     M E T H O D S
     * 
     ***************************************************/
    
    
    /**
     * Begins opening the player.
     */
    private void open() {playerHandleWrapper.startAnimation(closeHandleAnimation);}
    
    /**
     * Begins closing the player.
     */
    private void close() {mediaPlayerView.startAnimation(closeAnimation);}
    
    
    /**
     * Visually removes the entire player.
     */
	private void allGone() {
		makePlayerGone();
	    makeHandleGone();
	    makeCloseButtonGone();
	}
	
    /**
     * Initialize the view by inflating it, setting listeners, and creating animations.
     * 
     * @param ctx - requires a Context object.
     */
	private void initControls(final Context ctx) {
	   Rect rect = new Rect();
	   context = ctx;
	    	
	   confMan = ConfigurationManager.getConfig(ctx);
	   prefMan = new PreferenceManager(ctx);
	    	
	   
	   // The music URL is read once at construction. Changes made later to the configuration do
	   // not reach this streamer.
	   source = confMan.getMusicUrl("0", "nolock");
	   // The streamer comes from getInstance with the application context, so it can outlive this
	   // view, and any other layout using it sees the same playback.
	   mediaStreamer = MediaStreamer3.getInstance(source, context.getApplicationContext());
	    	
	   LayoutInflater.from(ctx).inflate(R.layout.media_player, this);
	    	
	   
	
	   mediaPlayerView = findViewById(R.id.media_player_container);
	   
	   controlsContainer  = (LinearLayout)findViewById(R.id.contorls_container);
	   controlsContainer.setBackgroundResource(R.drawable.mp_nextnub2x);
	   
	   playButton = (ImageButton)findViewById(R.id.button_play);
	   playButton.setBackgroundResource(R.drawable.mp_playnub2x);
	   
	   playButton.setOnClickListener(new View.OnClickListener() {
				
			@Override
			public void onClick(View v) {
				
				// Streamer state 2 resumes the current item, and state 5 starts streaming again
				// from the queue. In any other non-playing state, such as loading, a tap does
				// nothing.
				if (!mediaStreamer.isPlaying() && mediaStreamer.getPlayerState() == MediaStreamer3.STATE_PAUSED) {
					mediaStreamer.resume();
				} else if (!mediaStreamer.isPlaying() && mediaStreamer.getPlayerState() == MediaStreamer3.STATE_IDLE) {	
					mediaStreamer.startStreaming();
				}  else if (mediaStreamer.isPlaying()) {
					mediaStreamer.pause();
				} 
			}
		});
	   
	   nextButton = (ImageButton)findViewById(R.id.button_next);
	   nextButton.setBackgroundDrawable(ThemeManager.getTransparentDrawable());
	   
	   nextButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				makeControlsForLoadingState();
				mediaStreamer.playNextItem();
			}
		});
	   
	   seekBar = (SeekBar)findViewById(R.id.seek_bar);
	 
	   seekBar.setOnSeekBarChangeListener(this);
	   seekBar.setOnTouchListener(new View.OnTouchListener() {
			
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if (mediaStreamer.isPlaying()) {
					SeekBar sb = (SeekBar)v;
					int newPos = sb.getProgress();
					
					// Only positions above 0 are sent, so a touch that reads 0 does not jump back
					// to the start. Returning false lets the SeekBar still handle the touch
					// itself, including its change listener.
					if (newPos > 0) {
						mediaStreamer.seekTo(newPos);
					}
				}
				return false;
			}
	   });
	   
       float[] roundedCorners = { 5, 5, 5, 5, 5, 5, 5, 5 };
       ShapeDrawable pgDrawable = new ShapeDrawable(new RoundRectShape(roundedCorners, null, null));

       pgDrawable.getPaint().setColor(ThemeManager.getPlayerProgressColor());
       ClipDrawable clip = new ClipDrawable(pgDrawable, Gravity.LEFT, ClipDrawable.HORIZONTAL);
       seekBar.setProgressDrawable(clip);
       seekBar.setBackgroundDrawable(getResources().getDrawable(android.R.drawable.progress_horizontal));
       seekBar.setPadding(0,0,0,0);
       ShapeDrawable thumbDrawable = new ShapeDrawable(new OvalShape());
       thumbDrawable.getPaint().setColor(ThemeManager.getPlayerMainLabelColor());
       thumbDrawable.setIntrinsicHeight(12);
       thumbDrawable.setIntrinsicWidth(12);
       seekBar.setThumb(thumbDrawable);
	   
	   songTitle  = (TextView)findViewById(R.id.song_title);
	   songTitle.setTextColor(ThemeManager.getPlayerMainLabelColor());
	   songTitle.setDrawingCacheEnabled(false);
	   
	   elapsedTime = (TextView)findViewById(R.id.elapsed_time);
	   elapsedTime.setTextColor(ThemeManager.getPlayerTimeLabelColor());
	   
	   playerHandleWrapper = (LinearLayout)findViewById(R.id.media_player_handle_wrapper);
	   playerHandleWrapper.setBackgroundDrawable(ThemeManager.getMediaPlayerHandleBackground());
	   
	   playerHandle = (ImageView)findViewById(R.id.media_player_handle);
	   playerHandle.setBackgroundResource(R.anim.equalizer);
	   
	   playerHandle.setOnClickListener(new View.OnClickListener() {
				
			@Override
			public void onClick(View v) {open();}
	   });
	   
	   progress = (ProgressBar)findViewById(R.id.loading);
	    	
	   feedbackContainer = (LinearLayout)findViewById(R.id.feedbacks_container);
	   feedbackContainer.setBackgroundResource(R.drawable.mp_blackbar2x);
	   
	   feedbackContainer.setOnClickListener(new View.OnClickListener() {
				
			@Override
			public void onClick(View v) {
				DataRow currItem = mediaStreamer.getCurrentPlayingItem();
					
				if (currItem != null) {
					
					// get the activity in order to finish it when it is the preview itself
					Activity activity = (Activity) context;
					Class cls = activity.getClass();
					
					Intent intent = new Intent(context, MusicPreview.class);
					intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					intent.putExtra("com.zalralor.application.commentType", "Music");
					intent.putExtra("com.zalralor.application.guid", currItem.getValue("guid"));
					
					// only finish if the current activity is the preview
					if (cls.equals(MusicPreview.class)) {activity.finish();}
					// A negative request code means no result is delivered back.
					activity.startActivityForResult(intent,-1);
				}
			}
	   });
	    	
	   
	   // Creating the opening player animation
	   
	   getWindowVisibleDisplayFrame(rect);
	   openAnimation = new TranslateAnimation(-rect.right, 0, 0, 0);
	   openAnimation.setDuration(PLAYER_ANIMATION_SPEED);
	   openAnimation.setInterpolator(AnimationUtils.loadInterpolator(ctx, android.R.anim.decelerate_interpolator));
	   openAnimation.setFillAfter(true);
	   openAnimation.setAnimationListener(this);
	    	
	   
	   // Creating the closing player animation  	
	   closeAnimation = new TranslateAnimation(0, -(rect.right+100), 0, 0);
	   closeAnimation.setDuration(PLAYER_ANIMATION_SPEED);
	   closeAnimation.setInterpolator(AnimationUtils.loadInterpolator(ctx, android.R.anim.decelerate_interpolator));
	   closeAnimation.setFillAfter(true);
	   closeAnimation.setAnimationListener(this);
	   
	    
	   // Creating the closing handle animation	    
	   closeHandleAnimation = new TranslateAnimation(0, -54, 0, 0);
	   closeHandleAnimation.setDuration(HANDLE_ANIMATION_SPEED);
	   closeHandleAnimation.setInterpolator(AnimationUtils.loadInterpolator(ctx, android.R.anim.decelerate_interpolator));
	   closeHandleAnimation.setFillAfter(true);
	   closeHandleAnimation.setAnimationListener(this);
	    	
	   // Creating the opening handle animation
	   openHandleAnimation = new TranslateAnimation(-54, 0, 0, 0);
	   openHandleAnimation.setDuration(HANDLE_ANIMATION_SPEED);
	   openHandleAnimation.setInterpolator(AnimationUtils.loadInterpolator(ctx, android.R.anim.decelerate_interpolator));
	   openHandleAnimation.setFillAfter(true);
	   openHandleAnimation.setAnimationListener(this);
	   
	   closeButtonAppearAnimation = AnimationUtils.loadAnimation(ctx, android.R.anim.fade_in);
	   closeButtonAppearAnimation.setDuration(CLOSE_BUTTON_ANIMATION_SPEED);
	   closeButtonAppearAnimation.setFillAfter(true);
	    
	   closeButtonDisappearAnimation = AnimationUtils.loadAnimation(ctx, android.R.anim.fade_out);
 	   closeButtonDisappearAnimation.setDuration(CLOSE_BUTTON_ANIMATION_SPEED);
 	   closeButtonDisappearAnimation.setFillAfter(true);
	    
	   
	  closeButton = (ImageView)findViewById(R.id.close_button);
	  closeButton.setOnClickListener(new View.OnClickListener() {
	    		
		   @Override
		   public void onClick(View v) {close();}
	   });
	   
	    //hides all visual indicators of the player on creation
	   allGone();
	}
	
	
	@Override
	public void onAnimationStart(Animation a) {
		
	    if(a == closeAnimation){
	    	prefMan.setBooleanPreference("is_player_open", false);
	    	closeButton.startAnimation(closeButtonDisappearAnimation);
	    	
	    } else if (a == openAnimation) {
	    	closeButton.startAnimation(closeButtonAppearAnimation);
	    }
	}

	@Override
	public void onAnimationEnd(Animation a) {
	    // The open sequence is chained: open() slides the handle away first, and only when that
	    // ends does the player slide in. Removing this branch would leave the player closed after
	    // the handle disappears.
	    if(a == closeHandleAnimation && !isClosingAll){
	    	mediaPlayerView.startAnimation(openAnimation); 
	    	makePlayerVisibile();
	    	makeCloseButtonVisible();
	    	
	    	makeHandleGone();
	    	
	    } else if (a == closeAnimation && !isClosingAll) {
	    	 
	    	playerHandleWrapper.startAnimation(openHandleAnimation);
	    	makePlayerGone();
	    	makeCloseButtonGone();
	    	
	    	makeHandleVisible();
	    	isPlayerOpen = false;
	    	
	    } else if (a == openHandleAnimation) {
	    	makeHandleVisible();
	    	startEqAnimation();
	    	
	    } else if (a == openAnimation) {
	    	prefMan.setBooleanPreference("is_player_open", true);
	    	isPlayerOpen = true;
	    	
	    } else if (a == closeHandleAnimation) {
	    	// allSlidersClosed: the handle slides away without opening the player
	    	makeHandleGone();
	    	
	    } else if (a == closeAnimation) {
	    	// allSlidersClosed: the player slides away without bringing the handle back
	    	makePlayerGone();
	    	makeCloseButtonGone();
	    	isPlayerOpen = false;
	    	isClosingAll = false;
	    }
	}

	@Override
	public void onAnimationRepeat(Animation a) {}
	
	
	/**
	 * Returns the current playing object.
	 */
	public DataRow getCurrentPlayingItem() {return mediaStreamer.getCurrentPlayingItem();}
	
	/**
	 * Gets the array list of the current playlist.
	 * 
	 * @return an array list of media objects.
	 */
	public ArrayList<DataRow> getPlaylist() {return mediaStreamer.getCurrentPlaylist();}
	
	
	/**
	 * Resets the current state.
	 */
	public void resetCurrState() {this.currState = MediaStreamer3.STATE_LOADING;}
	
	
	/**
	 * Show the player ui.
	 */
	public void makePlayerVisibile() {
		mediaPlayerView.setVisibility(View.VISIBLE);
		feedbackContainer.setVisibility(View.VISIBLE); 
		controlsContainer.setVisibility(View.VISIBLE);
	}
	
	/**
	 * Remove the player ui.
	 */
	public void makePlayerGone() {
		mediaPlayerView.setVisibility(View.GONE);
		feedbackContainer.setVisibility(View.GONE);
		controlsContainer.setVisibility(View.GONE);
	}
	
	/**
	 * Show the handle.
	 */
	private void makeHandleVisible() {
		playerHandleWrapper.setVisibility(View.VISIBLE);
	}
		
	/**
	 * Remove the handle.
	 */
	private void makeHandleGone() {
		playerHandleWrapper.setVisibility(View.GONE);
	}
		
	/**
	 * Remove the close button from the template.
	 */
	private void makeCloseButtonGone() {
		closeButton.setVisibility(View.GONE);
	}
		
	/**
	 * Show the close button. 
	 */
	private void makeCloseButtonVisible() {
		closeButton.setVisibility(View.VISIBLE);
	}	
		
	/**
	 * Set the ui for the paused state of the controls.
	 */
	private void makeControlsForPausedState() {
		playButton.setImageResource(R.drawable.mp_playicon);
		playButton.setBackgroundResource(R.drawable.mp_playnub2x);
		stopEqAnimation();
		progress.setVisibility(View.GONE);
	}
		
		
	/** 
	 * Set the ui for the playing state of the controls.
	 */
	private void makeControlsForPlayingState() {
		playButton.setImageResource(R.drawable.mp_pauseicon2);
		playButton.setBackgroundResource(R.drawable.mp_playnub2x); 
		progress.setVisibility(View.GONE);
		startEqAnimation();
	}
		
		
	/**
	 * Set the ui for the loading state.
	 */
	private void makeControlsForLoadingState() {
		progress.setVisibility(View.VISIBLE);
		seekBar.setProgress(0);
		// Clearing the icon leaves only the button background while the spinner shows. The seek
		// bar resets to 0 for the new item.
		playButton.setImageBitmap(null);
		playButton.setBackgroundResource(R.drawable.mp_playnub2x);
	}
		
	
	/**
	 * Update the song title
	 * 
	 * @param clear - if true, then sets the title to blank. 
	 * 				  Otherwise sets the title to the title of the song. 
	 */
	private void updateSongTitle(boolean clear) {
		try {
			// Any failure, such as no current item yet, is swallowed and leaves the previous title
			// shown.
			if (clear) {
				songTitle.setText("");
			} else {
				songTitle.setText(mediaStreamer.getCurrentPlayingItem().getValue("title"));
			}
		} catch(Exception e) {}
	}
	
	
	/**
	 * manages the state of the player
	 */
	
	private void manageState() {
		updateSongTitle(false);
		if (confMan.isMusicAtStartUp()) {
			makeControlsForLoadingState();

			// Streaming starts only when the streamer is neither playing nor paused (state 2).
			// Otherwise the current position and time are copied into the UI so they match the
			// running stream.
			if (!mediaStreamer.isPlaying() && mediaStreamer.getPlayerState() != MediaStreamer3.STATE_PAUSED) {
				startStreaming();
			} else if (mediaStreamer.isPlaying()) {

					updateSongTitle(false);
					// The same state-2 check appears in the play button handler, which resumes
					// rather than restarts.
					seekBar.setProgress(mediaStreamer.getProgress());
					elapsedTime.setText(mediaStreamer.getElapsedTime());
					makeControlsForPlayingState();
					
			} else if (mediaStreamer.getPlayerState() == MediaStreamer3.STATE_PAUSED) {

					updateSongTitle(false);
					seekBar.setProgress(mediaStreamer.getProgress());
					elapsedTime.setText(mediaStreamer.getElapsedTime());
					makeControlsForPausedState();
			} 
		} else {
			
			if (mediaStreamer.isPlaying()) {
				makeControlsForPlayingState();
			} else {
				makeControlsForPausedState();
			}
		}
	}
	
	
	/***************************************************
	 * 
	 * MEDIA STREAMER CALLBACKS
	 * 
	 ***************************************************/
	
	@Override
	public void handleStateChanged() {}

	
	@Override
	public void handleStateChanged(int state) {
		updateSongTitle(false);
		
		// Repeated callbacks with the same state are ignored, so the controls are redrawn only on
		// a change. resetCurrState() sets this back to 4, the loading state, so the next reported
		// state is always applied unless it is 4 itself.
		if (currState != state) {
			currState = state;
			
	    	 switch (state) {
	    	 	case MediaStreamer3.STATE_PLAYING: {
	    	 		makeControlsForPlayingState();   		
	    	 		break;}
	    	 		
	    	 	case MediaStreamer3.STATE_PAUSED: {
	    	 		makeControlsForPausedState();    	
	    	 		break;}
	    	 		
	    	 	case MediaStreamer3.STATE_COMPLETED: {
					makeControlsForPausedState();
		    	 	break;}
		    	 	
	    	 	case MediaStreamer3.STATE_LOADING: {
	    	 		makeControlsForLoadingState();
	    	 		
	    	 		break;}
	    	 		
	    	 	case MediaStreamer3.STATE_IDLE: {
	    	 		makeControlsForPausedState();
	    	 		break;}
	    		
	    	 	case MediaStreamer3.STATE_DESTROYED: {
	    	 		makeControlsForLoadingState();
	    	 		break;}
	    	 		
	    	 	default: {
	    	 		makeControlsForLoadingState();
	    	 }    		
	    	 }
		}
	}

	/**
	 * Starts the activation of the equalizer animation
	 */
	private void startEqAnimation() {
		if (mediaStreamer.isPlaying()) {
			// A running equalizer is stopped and restarted in place. It is reloaded only when it
			// is missing or stopped, so eqAnimation is never null when start() runs.
			if (eqAnimation != null && eqAnimation.isRunning()) {
				eqAnimation.stop();
			} else {
				recreateEqAnimation();
			}
		
			eqAnimation.start();
		}
	}
    	 
	/**
	 * Stops the current equalizer animation.
	 */
	private void stopEqAnimation() {		
		if (eqAnimation != null && eqAnimation.isRunning()) {
			eqAnimation.stop();
		}
	}
	
	/**
	 * Clears the handle animation and reloads the equalizer animation.
	 */
	private void recreateEqAnimation() {
		// The handle background is reloaded so that eqAnimation holds the AnimationDrawable
		// currently attached to the view. R.anim.equalizer must be an animation-list, or the cast
		// fails.
		playerHandle.clearAnimation();
		playerHandle.setBackgroundResource(R.anim.equalizer);
		eqAnimation = (AnimationDrawable) playerHandle.getBackground();
	}
    @Override
	public void handleProgressChanged() {}
	
	
	@Override
	public void handleProgressChanged(int progress) {}
	
	
	@Override
	public void handleProgressChanged(int progress, String time) {
		// stream format 1 shows no progress
		if(mediaStreamer!=null && mediaStreamer.getStreamFormat() == MediaStreamer3.STREAM_FORMAT_LIVE) {
			seekBar.setProgress(0);
		}else {
			seekBar.setProgress(progress);
		}
		elapsedTime.setText(time);
	}

	
	@Override
	public void handleAirplaneModeChanged(boolean isAirplaneMode) {
		
		if (isAirplaneMode) {
			
			if (mediaStreamer != null) {
				mediaStreamer.pause();
			}
			
			setVisibility(GONE);
			
		} else {

			// On leaving airplane mode the listeners are re-registered, but this layout's own
			// visibility stays GONE here.
			if (confMan.isMusicSection()) {
				reattachInPausedState();
			}
		}
	}

	@Override
	public void onProgressChanged(SeekBar seekBar, int progress,	boolean fromUser) {
		// Only user drags seek. Progress set from the streamer callbacks has fromUser false, so it
		// does not loop back into seekTo.
		if (fromUser) {mediaStreamer.seekTo(progress);}
	}

	@Override
	public void onStartTrackingTouch(SeekBar seekBar) {}

	@Override
	public void onStopTrackingTouch(SeekBar seekBar) {}
}
