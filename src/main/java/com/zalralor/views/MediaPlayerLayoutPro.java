/*
 * A compound view with two faces held in a ViewFlipper: a music player with play/pause, next, song
 * title and an animated equalizer, and a ticker of update texts. init inflates the layout, wires
 * the click listeners and requests the updates feed from the cache. onDataReady posts the model to
 * the handler, which starts the ticker. Each push-up-out animation then loads the next update body
 * into the ticker's current view. attach registers this view with the streamer for state and
 * airplane-mode events and syncs the controls through manageState, after which
 * handleStateChanged(int) keeps them in step.
 */
package com.zalralor.views;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.AnimationDrawable;
import android.os.Handler;
import android.provider.Settings;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.AnticipateOvershootInterpolator;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.zalralor.NinjaTune.MusicPreview;
import com.zalralor.NinjaTune.R;
import com.zalralor.NinjaTune.Updates;
import com.zalralor.cache.Cache;
import com.zalralor.events.OnDataReadyListener;
import com.zalralor.helpers.ConfigurationManager;
import com.zalralor.helpers.Logger;
import com.zalralor.helpers.PreferenceManager;
import com.zalralor.helpers.ThemeManager;
import com.zalralor.models.DataRow;
import com.zalralor.models.UpdatesDataModel;
import com.zalralor.streaming.MediaStreamer3;
import com.zalralor.streaming.MediaStreamerAirplaneStateListener;
import com.zalralor.streaming.MediaStreamerOnStateChangedListener;

import java.util.ArrayList;

public class MediaPlayerLayoutPro extends RelativeLayout implements Animation.AnimationListener, MediaStreamerOnStateChangedListener, OnDataReadyListener, 
MediaStreamerAirplaneStateListener {
	public static final String TAG = MediaPlayerLayoutPro.class.getName();
	/**
	 * In milliseconds. It is both the ticker's flip interval and the delay before the recent
	 * loading indicator is hidden once updates arrive.
	 */
	public static final int UPDATES_FLIPPER_SPEED = 5000;  

	/**
	 * playerFlipper changes face only through showRecent and showPlayer; recentFlipper auto-flips
	 * through the update texts.
	 */
	private ViewFlipper recentFlipper, playerFlipper;
	private Animation aLeftIn, aLeftOut, aRightIn, aRightOut, aPushUpIn, aPushUpOut;
	private android.widget.ImageButton playButton, nextButton;
	private MediaStreamer3 mediaStreamer;
	private LinearLayout loadingContainer, recentLoading, eqWrapper;
	private AnimationDrawable eqAnimation;
	private ImageView equalizer, recentActivityIcon;
	private TextView songTitle;
	private ArrayList<DataRow> updates = new ArrayList<DataRow>();
	/**
	 * counter is the index of the next update to show. updatesCount comes from the model's total,
	 * not from the list size.
	 */
	private int counter, updatesCount;
	private UpdatesDataModel updatesDataModel;
	private Handler handler = new Handler();
	/**
	 * noMusic makes the view flip to the recent face once updates load. wasPlaying is only stored
	 * and returned here, for callers.
	 */
	private boolean noMusic, wasPlaying;
	private String source;
	private Context context;
	private ConfigurationManager confMan;
	private PreferenceManager prefMan;
	
	public MediaPlayerLayoutPro(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		this.context = context;
		init();
	}

	 public MediaPlayerLayoutPro(Context context, AttributeSet attrs) {
		 super(context, attrs);
		 this.context = context;
		 init();

	 }

	 public MediaPlayerLayoutPro(Context context) {
		 super(context);
		 this.context = context;
		 init();
	 }

	public void setWasPlaying(boolean wasPlaying) {
		this.wasPlaying = wasPlaying;
	}

	public boolean wasPlaying() {
		return wasPlaying;
	}
	
	private void init() {
		LayoutInflater.from(context).inflate(R.layout.media_player_pro, this);

		confMan = ConfigurationManager.getConfig(context);
		prefMan = new PreferenceManager(context);

		// The stream source is read once, and the streamer is built with the application context
		// rather than this view's context.
		source = confMan.getMusicUrl("0", "nolock");  
		
		mediaStreamer = MediaStreamer3.getInstance(source, context.getApplicationContext());

		playerFlipper = (ViewFlipper) findViewById(R.id.flipper);
		// Interval 0 and no startFlipping call, so this flipper moves only when showNext is
		// called.
		playerFlipper.setFlipInterval(0);

		recentFlipper = (ViewFlipper) findViewById(R.id.flipper_recent);
		recentFlipper.setFlipInterval(UPDATES_FLIPPER_SPEED);

		//set animations
		AnticipateOvershootInterpolator interpol = new AnticipateOvershootInterpolator(1, 1.5f);

		// The four side-push animations share one interpolator that pulls back before moving and
		// overshoots at the end.
		aLeftIn = AnimationUtils.loadAnimation(context, R.anim.push_left_in); 
		aLeftIn.setInterpolator(interpol);
		aLeftOut = AnimationUtils.loadAnimation(context, R.anim.push_left_out);
		aLeftOut.setInterpolator(interpol);

		aRightIn = AnimationUtils.loadAnimation(context, R.anim.push_right_in);
		aRightIn.setInterpolator(interpol);
		aRightOut = AnimationUtils.loadAnimation(context, R.anim.push_right_out);
		aRightOut.setInterpolator(interpol);

		// All six animations report to this view, but only the start of aPushUpOut does anything
		// (see onAnimationStart).
		aLeftIn.setAnimationListener(this);
		aLeftOut.setAnimationListener(this);
		aRightIn.setAnimationListener(this);
		aRightOut.setAnimationListener(this);

		aPushUpIn  = AnimationUtils.loadAnimation(context, R.anim.push_up_in);
		aPushUpOut = AnimationUtils.loadAnimation(context, R.anim.push_up_out);

		aPushUpIn.setAnimationListener(this);
		aPushUpOut.setAnimationListener(this);

		recentFlipper.setInAnimation(aPushUpIn);
		recentFlipper.setOutAnimation(aPushUpOut);
		
		android.widget.ImageButton recentPlayer = (android.widget.ImageButton) findViewById(R.id.recent_player);
		recentPlayer.setBackgroundDrawable(ThemeManager.getProMediaPlayerButtonBackgroundPlain());
		
		recentPlayer.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				showRecent();
			}
		});

		// Example: if the startup preference is true but the config has no music section, noMusic
		// is still true.
		noMusic = !prefMan.getBooleanPreference("is_music_at_startup") || !confMan.isMusicSection();

		equalizer = (ImageView) findViewById(R.id.equalizer);
		equalizer.setBackgroundResource(R.anim.equalizer2);
		// The cast needs the equalizer2 resource to be an animation-list;
		// makeControlsForPlayingState swaps this drawable in again later.
		eqAnimation = (AnimationDrawable) equalizer.getBackground();
		
		eqWrapper = (LinearLayout) findViewById(R.id.eq_wrapper);
		
		// Without a music section the equalizer button is hidden, so showPlayer cannot be reached
		// from it.
		if (!confMan.isMusicSection()) {
			eqWrapper.setVisibility(View.GONE);
		}
		else {
			eqWrapper.setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View v) {
					showPlayer();
				}
			});
			
			eqWrapper.setBackgroundDrawable(ThemeManager.getProMediaPlayerButtonBackgroundPlain());
		}
		

		playButton = (android.widget.ImageButton) findViewById(R.id.button_play);
		playButton.setBackgroundDrawable(ThemeManager.getProMediaPlayerButtonBackground());
		playButton.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// Paused resumes, idle starts streaming and playing pauses. In any other state,
				// such as loading, a tap does nothing.
				if (mediaStreamer != null && !mediaStreamer.isPlaying() && mediaStreamer.getPlayerState() == MediaStreamer3.STATE_PAUSED) {
					mediaStreamer.resume();
				}
				else if (!mediaStreamer.isPlaying() && mediaStreamer.getPlayerState()  == MediaStreamer3.STATE_IDLE) {
					mediaStreamer.startStreaming();
				} 
				else if (mediaStreamer.isPlaying()) {
					mediaStreamer.pause();
				}


			}
		});

		nextButton = (android.widget.ImageButton) findViewById(R.id.button_next);
		nextButton.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// The spinner appears at once; handleStateChanged restores the controls when the
				// streamer reports its next state.
				makeControlsForLoadingState();
				
				mediaStreamer.playNextItem();
			}
		});
		
		loadingContainer = (LinearLayout) findViewById(R.id.loading_container);
  	    loadingContainer.setBackgroundDrawable(ThemeManager.getProMediaPlayerButtonBackground());

		// The footer colour is stored as a decimal integer string; a value that is not a number
		// makes parseInt throw out of init.
		int footerColor = Integer.parseInt(confMan.getLauncherData().getValue("footer_rgba"));
		LinearLayout controlsContainer = (LinearLayout) findViewById(R.id.contorls_container);
		controlsContainer.setBackgroundColor(ThemeManager.getHsvChange(footerColor, -0.025f));

		RelativeLayout playerContainer = (RelativeLayout) findViewById(R.id.mediaplayer_container);
		playerContainer.setBackgroundDrawable(ThemeManager.getProMediaPlayerTexturedBackground());
		
		// Tapping the player opens a preview of the current item, but only when music is on and an
		// item is playing.
		if (!noMusic) {
			playerContainer.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					DataRow currItem = mediaStreamer.getCurrentPlayingItem(); 

					if (currItem != null) {
						Intent i = new Intent(context, MusicPreview.class);
						i.putExtra("com.zalralor.application.commentType", "Music");
						i.putExtra("com.zalralor.application.guid", currItem.getValue("guid"));
						context.startActivity(i);
					}
				}
			});
		}
		
		
		
		RelativeLayout recentContainer = (RelativeLayout) findViewById(R.id.recent_activity_container);
		recentContainer.setBackgroundDrawable(ThemeManager.getProMediaPlayerTexturedBackground());
		recentContainer.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent i = new Intent(context, Updates.class);
				context.startActivity(i);
			}
		});

		recentActivityIcon = (ImageView) findViewById(R.id.recent_activity_icon);
		recentActivityIcon.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent i = new Intent(context, Updates.class);
				context.startActivity(i);
			}
		});

		songTitle = (TextView) findViewById(R.id.song_title);

		recentLoading = (LinearLayout) findViewById(R.id.recent_loading_container);
		recentLoading.setVisibility(View.INVISIBLE);
		
		// With music off at startup the streamer is destroyed, the player face is removed and the
		// recent spinner shows until updates arrive.
		if (!prefMan.getBooleanPreference("is_music_at_startup")) {
			stopStreaming();
			playerContainer.setVisibility(View.GONE);
			setBackgroundDrawable(ThemeManager.getProMediaPlayerTexturedBackground());
			recentLoading.setVisibility(View.VISIBLE);
		}
		
		// Reads the airplane-mode setting, defaulting to 0 (off). attach checks it again.
		boolean isAirplaneMode = Settings.System.getInt(context.getContentResolver(), Settings.System.AIRPLANE_MODE_ON, 0) != 0;
		
		if (isAirplaneMode) {
			stopStreaming();			
			setVisibility(View.GONE);
		}

		getUpdates();
	}

	/**
	 * showRecent and showPlayer both call showNext. They choose only the direction and background,
	 * so the face shown depends on the current child, not on which method ran.
	 */
	private void showRecent() {
		playerFlipper.setInAnimation(aLeftIn);
		playerFlipper.setOutAnimation(aLeftOut);
		playerFlipper.showNext();
		setBackgroundDrawable(ThemeManager.getProMediaPlayerTexturedBackground());
	}

	private void showPlayer() {
		playerFlipper.setInAnimation(aRightIn);
		playerFlipper.setOutAnimation(aRightOut);
		playerFlipper.showNext();
		setBackgroundDrawable(ThemeManager.getProMediaPlayerButtonBackground());
	}

	@Override
	public void onAnimationEnd(Animation animation) {		
	}

	@Override
	public void onAnimationRepeat(Animation animation) {
	}

	@Override
	public void onAnimationStart(Animation animation) {
		//this is the flipped view that starts to animate
		try {
			// The ticker only starts in updatesReady, so this runs after updates exist. An empty
			// list makes getNextUpdateItem throw, and the catch below logs that.
			if (animation == aPushUpOut) {
				TextView tickerText = (TextView) recentFlipper.getCurrentView();
				tickerText.setTextSize(12);
				tickerText.setText(getNextUpdateItem());
			}
		}
		catch (Exception e) {
			Logger.logd(TAG, e.getMessage());
		}
	} 

	/**
	 * destroy(true) is used both at startup when music is off and in airplane mode.
	 */
	public void stopStreaming() { 
		if (mediaStreamer != null) {
			mediaStreamer.destroy(true);
		}

	}

	/**
	 * Public entry point: it binds both listeners and then either handles airplane mode or syncs
	 * the controls, which may start streaming.
	 */
	public void attach() {
		if (confMan.isMusicSection()) {
			setVisibility(View.VISIBLE);

			mediaStreamer.setOnStateChangedListener(this);
			mediaStreamer.setOnMediaStreamerAirplaneStateListener(this);
			
			final boolean isAirplaneMode = Settings.System.getInt(context.getContentResolver(), Settings.System.AIRPLANE_MODE_ON, 0) != 0;
			
			if (isAirplaneMode) {
				handleAirplaneModeChanged(isAirplaneMode);
			}
			else {
				manageState();
			}
		}
	}
	
	/**
	 * Binds the same listeners as attach but skips manageState, so leaving airplane mode shows
	 * paused controls without starting playback.
	 */
	private void attachInPausedState() { 
		if (confMan.isMusicSection()) {
			setVisibility(View.VISIBLE);

			mediaStreamer.setOnStateChangedListener(this);
			mediaStreamer.setOnMediaStreamerAirplaneStateListener(this);
			makeControlsForPausedState();
		}
	}

	/**
	 * The result comes back through onDataReady or one of the onDataError methods, because this
	 * view is passed as the listener.
	 */
	private void getUpdates() {
		String url = confMan.getUpdatesUrl(); 
		Cache.getInstance().getFeed(url, context, false, "Updates", this); 
	}

	public void startStreaming() {
		mediaStreamer.startStreaming();
	}

	/**
	 * clear=true empties the title. Otherwise the current item's title is used; any exception,
	 * such as no current item, is logged and the old text stays.
	 */
	private void updateSongTitle(boolean clear) {
		try { 
			songTitle.setTextSize(12);
			if (!clear) {
				songTitle.setText(mediaStreamer.getCurrentPlayingItem().getValue("title"));  
			}
			else {
				songTitle.setText("");
			}
		}
		catch (Exception e) {
			Logger.loge(TAG, e.getMessage());
		}
	}
	
	/**
	 * Touches only the play button and spinner; the equalizer keeps whatever drawable it had.
	 */
	private void makeControlsForLoadingState() {
		playButton.setVisibility(View.INVISIBLE); 
	    loadingContainer.setVisibility(View.VISIBLE);
	}
	
	private void makeControlsForPausedState() {
		loadingContainer.setVisibility(View.INVISIBLE);
		playButton.setVisibility(View.VISIBLE);
    	// The static frame replaces the equalizer's animated drawable; the playing state must
    	// reload it.
    	playButton.setImageResource(R.drawable.mp_playicon2);
    	equalizer.setBackgroundResource(R.drawable.mp_eq1_2);
    }
	
	private void makeControlsForPlayingState() {
		loadingContainer.setVisibility(View.INVISIBLE);
		playButton.setVisibility(View.VISIBLE);
    	playButton.setImageResource(R.drawable.mp_pauseicon2);
    	// The animation is reloaded because the paused state replaced it. eqAnimation is fetched
    	// again so that start() runs on the drawable actually shown.
    	equalizer.setBackgroundResource(R.anim.equalizer2);
		eqAnimation = (AnimationDrawable) equalizer.getBackground();
		eqAnimation.start();
	}
	
	/**
	 * Playing and paused states keep the current title. Otherwise, if music starts at startup, the
	 * loading controls show and streaming starts; if not, the paused controls show and nothing
	 * starts.
	 */
	private void manageState() {
		if (mediaStreamer.isPlaying()) {
			updateSongTitle(false);
			makeControlsForPlayingState();
		}
		else if (mediaStreamer.getPlayerState()  == MediaStreamer3.STATE_PAUSED) {
			updateSongTitle(false);
			makeControlsForPausedState();
		}
		else {
			if (confMan.isMusicAtStartUp()) {
				makeControlsForLoadingState();
				
				if (mediaStreamer.getPlayerState()  != MediaStreamer3.STATE_PAUSED) {
					startStreaming();
				}
				else {
					updateSongTitle(false);
					makeControlsForPausedState();
				}
			}
			else {
				makeControlsForPausedState();
			}
		}
	}
	
	@Override
	public void handleStateChanged() { 
	}
	
	@Override
	public void handleStateChanged(int state) { 
		// Completed and destroyed states only clear the title and leave the controls as they were;
		// idle shows the play icon.
		switch (state) {
			case MediaStreamer3.STATE_PLAYING:
				updateSongTitle(false);
				makeControlsForPlayingState();
				break;
			case MediaStreamer3.STATE_PAUSED: 
				updateSongTitle(false);
				makeControlsForPausedState();
				break;
			case MediaStreamer3.STATE_COMPLETED: 
				updateSongTitle(true);
				break;
			case MediaStreamer3.STATE_LOADING: 
				updateSongTitle(true);
				makeControlsForLoadingState();
				break;
	        case MediaStreamer3.STATE_IDLE:
	        	makeControlsForPausedState();
	            break;
			case MediaStreamer3.STATE_DESTROYED: 
				updateSongTitle(true);
				break;
            default:
            	break;
        }
	}

	// cycles through the updates, starting over after the last one
	private String getNextUpdateItem() {
		// Example with updatesCount 3: calls return bodies 0, 1 and 2, then counter resets and the
		// next call returns 0 again.
		if (counter >= updatesCount) {
			counter = 0;
		}

		String title = updates.get(counter).getValue("body");
		counter++;

		return title;
	}

	//Called when listener notified that feed has been cached
	private final Runnable updatesReady = new Runnable() {
		@Override
		public void run() {
			updates = updatesDataModel.getUpdates(null);
			updatesCount = updatesDataModel.getTotal();
			recentFlipper.startFlipping();
			
			handler.postDelayed(new Runnable() {
				@Override
				public void run() {
					recentLoading.setVisibility(View.GONE);
					if (noMusic) showRecent();
				}
			}, UPDATES_FLIPPER_SPEED); 
		}
	};

	@Override
	public void onDataReady(Object object) { 
		// The model is kept in a field and the view work is posted rather than done here.
		updatesDataModel = (UpdatesDataModel) object;
		handler.post(updatesReady);
	}

	@Override
	public void onDataError(Exception exception) {
		Logger.loge(TAG, exception.getMessage());
		// With no updates to show, the loading indicator goes away.
		handler.post(new Runnable() {
			@Override
			public void run() {
				recentLoading.setVisibility(View.GONE);
			}
		});
	}

	/**
	 * Unlike the one-argument form, this one only logs, so the recent spinner stays visible.
	 */
	@Override
	public void onDataError(Exception exception, String txt) {
		Logger.loge(TAG, exception.getMessage());
	}

	@Override
	public void handleAirplaneModeChanged(boolean isAirplaneMode) {
		// Entering airplane mode pauses playback and hides the whole view. Leaving it shows the
		// view only if there is a music section, in the paused state.
		if (isAirplaneMode) {
			if (mediaStreamer != null) {
				mediaStreamer.pause();
			}
			setVisibility(View.GONE);
		}
		else {
			if (confMan.isMusicSection()) {
				setVisibility(View.VISIBLE);
				attachInPausedState();
			}
		}
	}
	
}
