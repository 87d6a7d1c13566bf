/*
 * Builds and caches row views for a music track list, showing each track's play button, lock
 * status, title and an optional buy button, and routes taps to playback, a detail screen or an
 * unlock flow. Each row's state comes from getState, which asks LockedFileManager for it. In state
 * 1 the play and buy actions are hidden and taps go to handleLockedItem; in other states taps
 * start streaming through the shared MediaPlayerLayout or open MusicPreview. Built rows are kept
 * in the inherited views SparseArray keyed by position. recycle empties that cache when it grows
 * past recycleCnt entries or when setItems replaces the data.
 */
package com.zalralor.NinjaTune;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.util.SparseArray;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.zalralor.framework.AbstractListAdapter;
import com.zalralor.helpers.LockedFileManager;
import com.zalralor.helpers.PreferenceManager;
import com.zalralor.helpers.Utils;
import com.zalralor.helpers.ViewBuilder;
import com.zalralor.models.DataRow;
import com.zalralor.streaming.MediaStreamer3;
import com.zalralor.views.MediaPlayerLayout;

import java.util.ArrayList;

public class MusicListAdapter extends AbstractListAdapter {
	
	public static final String TAG = MusicListAdapter.class.getName();
	
	private Music list;
	private MediaPlayerLayout mediaPlayer;
	/**
	 * Holder of the most recently built row only; makeView replaces it, so getView reads it right
	 * after makeView, and older holders are reached through each row's tag.
	 */
	private ViewHolder holder;
	private Bitmap playButtonNormal;
	private Bitmap playButtonPressed;
	private PreferenceManager prefMan;
	protected LockedFileManager lockedMan;
	/**
	 * Number of cached rows allowed before getView clears the cache: 10 when the Music list has a
	 * header, 15 otherwise.
	 */
	private int recycleCnt;
	
	
	private class ViewHolder {
		
		ImageView playIcon;
		RelativeLayout lockStatusContainer;
		TextView lockStatusMsg;
		ImageView lockStatusIcon;
		TextView title;
		TextView buyBtn;
		ImageView rightArrow;
		
	}
	
	
	
	public MusicListAdapter(Context context, MediaPlayerLayout mediaPlayer, Music list) {
		
		super(context);
		
		this.mediaPlayer = mediaPlayer;
		this.list = list;
		
		prefMan = new PreferenceManager(context);
		lockedMan = LockedFileManager.getConfig(context);
		views = new SparseArray<View>();
		
		playButtonNormal = BitmapFactory.decodeResource(context.getResources(), R.drawable.blackplaycircle);
		playButtonPressed = BitmapFactory.decodeResource(context.getResources(), R.drawable.blackplaycircle);
		
		if(list.hasMusicHeader()) {
			recycleCnt = 10;
		} else {
			recycleCnt = 15;
		}
		
	}
	
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		
		// With recycleCnt 15, a request made while 16 rows are cached clears the whole cache, so
		// every row is rebuilt on its next request; convertView is never used.
		if(views.size() > recycleCnt) {
			recycle();
		}
		
		// A cached row is returned as built, so a state change such as an unlock shows only after
		// the cache has been cleared.
		View rowView = views.get(position);
		
		if(rowView == null) {
			rowView = makeView(parent);
			
			views.put(position, rowView);
		
			ViewBuilder.infoText(holder.lockStatusMsg, true);
			DataRow row = items.get(position);
			
			// State picks the icons: 0 shows the play bitmap with no status line, 1 shows the lock
			// icon and the locked text, and 2 shows the play bitmap plus a small status icon with
			// 5px of padding before the unlocked text.
			int state = getState(row);
			
			switch(state) {
				case 0:
					holder.playIcon.setImageBitmap(playButtonNormal);
					holder.lockStatusContainer.setVisibility(View.GONE);
					break;
				case 1:
					BitmapDrawable lockDrawable = (BitmapDrawable)context.getResources().getDrawable(R.drawable.lock_icon);
					holder.playIcon.setImageDrawable(lockDrawable);
					holder.lockStatusContainer.setVisibility(View.VISIBLE);
					holder.lockStatusIcon.setVisibility(View.GONE);
					holder.lockStatusMsg.setText(context.getString(R.string.track_locked));
					holder.lockStatusMsg.setPadding(0, 0, 0, 0);
					break;
				case 2:
					holder.playIcon.setImageBitmap(playButtonNormal);
					holder.lockStatusContainer.setVisibility(View.VISIBLE);
					holder.lockStatusIcon.setBackgroundResource(R.drawable.qriconsmall);
					holder.lockStatusIcon.setVisibility(View.VISIBLE);
					holder.lockStatusMsg.setText(context.getString(R.string.track_unlocked));
					holder.lockStatusMsg.setPadding(5, 0, 0, 0);
					break;
			}
			
			// The listener keeps the position and reads the item and its state at touch time, not
			// at build time.
			holder.playIcon.setOnTouchListener(new PlayButtonTouchListener(position));
	
			String buyUrl = row.getValue("7digital_url");
			// The buy button appears only when a purchase URL is present and the track is not in
			// state 1.
			if(!Utils.isEmpty(buyUrl) && state != 1) {
				ViewBuilder.button(holder.buyBtn, context.getString(R.string.BUY_MUSIC), new BuySongRunnable(position));
				holder.buyBtn.setVisibility(View.VISIBLE);
			} else {
				holder.buyBtn.setVisibility(View.GONE);
			}
	
			ViewBuilder.titleText(holder.title, row.getValue("title"));
			ViewBuilder.listViewRow(rowView, position, listHasBackground, holder.rightArrow);
		}
		
		return rowView;
	}
	
	
	
	private View makeView(ViewGroup parent) {
		
		View rowView = mInflater.inflate(R.layout.music_item_row, parent, false);

		holder = new ViewHolder();
		holder.playIcon = (ImageView) rowView.findViewById(R.id.play_icon);
		holder.lockStatusMsg = (TextView) rowView.findViewById(R.id.lock_status_text);
		holder.lockStatusIcon = (ImageView) rowView.findViewById(R.id.lock_status_image);
		holder.lockStatusContainer = (RelativeLayout) rowView.findViewById(R.id.lock_status_container);
		holder.title = (TextView) rowView.findViewById(R.id.song_title);
		holder.buyBtn = (TextView) rowView.findViewById(R.id.music_list_buy_button);
		holder.rightArrow = (ImageView) rowView.findViewById(R.id.right_arrow);
		// The tag lets recycle reach the holder of any cached row after holder has moved on to a
		// newer row.
		rowView.setTag(holder);
		
		return rowView;
	}
	

	
	
	/**
	 * Walks every cached row. Rows whose top is above the screen (y < 0) drop their play bitmap
	 * and buy background, and their holder loses those references. The whole cache is then emptied
	 * whatever each row's position, and a garbage collection is requested.
	 */
	@SuppressWarnings("deprecation")
	private void recycle() {
		
		View v;
		int cnt = views.size();
		
		for(int i=0; i<cnt; i++) {
			v = views.get(views.keyAt(i));
			
			int[] location = new int[2];
			v.getLocationOnScreen(location);
			
			if(location[1] < 0) {
				ViewHolder vh = (ViewHolder) v.getTag();
				
				vh.playIcon.setImageBitmap(null);
				vh.buyBtn.setBackgroundDrawable(null);
				
				vh.playIcon = null;
				vh.buyBtn = null;
			}
		}
		
		views.clear();
		System.gc();
	}
	
	/**
	 * Clearing the cache first means no row built for the old data is returned for a new item at
	 * the same position.
	 */
	public void setItems(ArrayList<DataRow> items) {

		recycle();

		this.items.clear();
		this.items.addAll(items);
		notifyDataSetChanged();
	}
	
	
	
	
	//returns 0 = unlocked, 1 = locked, 2 = recently unlocked
	private int getState(DataRow row) {
		
		// A missing or non-numeric guid falls back to "0" before parsing, so for example a row
		// with guid "abc" is looked up as id 0.
		String guid = "0";
		String attrVal = row.getValue("guid");
		if(!Utils.isEmpty(attrVal) && Utils.isNumeric(attrVal)) {
			guid = attrVal;
		}
		
		// The lookup uses the same file name string that populateIntent passes on, plus the row's
		// hidden flag, parsed guid and unlock group.
		return lockedMan.getItemState("mlf237459283",
				row.getValue("hidden"),
				Long.parseLong(guid),
				row.getValue("unlock_group_id"));
		
	}
	
	
	/**
	 * A row tap in state 1 starts the unlock flow; in any other state it opens the detail screen
	 * for the row's guid.
	 */
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		
		DataRow row = (DataRow)getItem(position);
		int state = getState(row);
		
		if(state == 1) {
			handleLockedItem(row);
			
		} else {
			openMusicPreview(row.getValue("guid"));
			
		}
		
	}
	
	
	/**
	 * An empty unlock_method defaults to "qr". qr starts QRLaunch without waiting for a result.
	 * e4m, share and e4m_share open ContentUnlock with the whole row attached and request codes
	 * 202, 203 and 204. Any other method does nothing.
	 */
	private void handleLockedItem(DataRow row) {
		
		String lockType = row.getValue("unlock_method");
		if(Utils.isEmpty(lockType)) lockType = "qr";
		
		if("qr".equals(lockType)) {
			Intent intent = new Intent(context, QRLaunch.class);
			populateIntent(intent, row, lockType);
			list.startActivity(intent);
			
		} else if("e4m".equals(lockType)) {
			Intent intent = new Intent(list, ContentUnlock.class);
			populateIntent(intent, row, lockType);
			intent.putExtra("com.zalralor.application.dataRowObjects", row);
			list.startActivityForResult(intent, 202);
			
		} else if("share".equals(lockType)) {
			Intent intent = new Intent(list, ContentUnlock.class);
			populateIntent(intent, row, lockType);
			intent.putExtra("com.zalralor.application.dataRowObjects", row);
			list.startActivityForResult(intent, 203);
			
		} else if("e4m_share".equals(lockType)) {
			Intent intent = new Intent(list, ContentUnlock.class);
			populateIntent(intent, row, lockType);
			intent.putExtra("com.zalralor.application.dataRowObjects", row);
			list.startActivityForResult(intent, 204);
			
		}
		
	}
	
	
	/**
	 * The extra keys do not match the row fields one to one: title carries the artist, subtitle
	 * the track title, and description the album.
	 */
	private void populateIntent(Intent intent, DataRow row, String lockType) {
		
		intent.putExtra("com.zalralor.application.guid", row.getValue("guid"));
		intent.putExtra("com.zalralor.application.title", row.getValue("artist"));
		intent.putExtra("com.zalralor.application.subtitle", row.getValue("title"));
		intent.putExtra("com.zalralor.application.description", row.getValue("album"));
		intent.putExtra("com.zalralor.application.img", row.getValue("thumbnail"));
		intent.putExtra("com.zalralor.application.groupId", row.getValue("unlock_group_id"));
		intent.putExtra("com.zalralor.application.lockType", lockType);
		intent.putExtra("com.zalralor.application.fileName", "mlf237459283");
		
	}
	
	
	
	private void openMusicPreview(String guid) {

		Intent intent = new Intent(context, MusicPreview.class);
		intent.putExtra("com.zalralor.application.guid", guid);
		// FLAG_ACTIVITY_NEW_TASK lets the start succeed even when context is not an Activity
		// context.
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		context.startActivity(intent);
	}
	
	
	
	
	
	/**
	 * Starts streaming when the player has no playlist, when nothing is playing or paused, or when
	 * the guid differs from the current item. For example, tapping the paused track resumes
	 * nothing and restarts nothing, while tapping a different track starts it.
	 */
	private void startPlayingSelection(int position) {
		
		DataRow row = items.get(position);
		
		MediaStreamer3 streamer = MediaStreamer3.getInstance();
		//if the playlist hasn't been set, nothing is playing or paused, or the selected track isn't what is already playing
		if(mediaPlayer.getPlaylist().isEmpty() || (!streamer.isPlaying() && streamer.getPlayerState() != MediaStreamer3.STATE_PAUSED) || !row.getValue("guid").equals(mediaPlayer.getCurrentPlayingItem().getValue("guid"))) {
			mediaPlayer.startStreaming(items.get(position));
		}
	}
	
	
	
	
	
	
/**
 * Handles the row's play icon by itself and consumes every event. Press and move show the pressed
 * bitmap, cancel restores the normal one, and release either unlocks or plays. In state 1 only the
 * release does anything.
 */
private class PlayButtonTouchListener implements View.OnTouchListener {
		
		private int position;
		
		 public PlayButtonTouchListener(int position) {
			super();
			this.position = position;
		 }
		
		@Override
		public boolean onTouch(View v, MotionEvent event) {
			
			// The state is read again on each event, so an unlock recorded while the row stays
			// cached takes effect at the next touch.
			DataRow row = items.get(position);
			int state = getState(row);
			
			ImageView image = (ImageView)v;
			
			//if this is a legitimate touch/click and the track isn't locked
			if(event.getAction() == MotionEvent.ACTION_DOWN && state != 1) {
				image.setImageBitmap(playButtonPressed);
				
			} else if(event.getAction() == MotionEvent.ACTION_MOVE && state != 1) {
				image.setImageBitmap(playButtonPressed);
				
			} else if(event.getAction() == MotionEvent.ACTION_UP) {
				if(state != 1) image.setImageBitmap(playButtonNormal);
				
				if(state == 1) {
					handleLockedItem(row);
					
				} else {
					// The player panel is opened before playback only when the is_player_open
					// preference is false.
					if(!prefMan.getBooleanPreference("is_player_open")) {
						mediaPlayer.setPlayerUiState(MediaPlayerLayout.PLAYER_UI_STATE_OPEN);
					}
					
					startPlayingSelection(position);
				}
				
			} else if(event.getAction() == MotionEvent.ACTION_CANCEL && state != 1) {
				image.setImageBitmap(playButtonNormal);
				
			}
			
			//we want the parent list to ignore this event
			return true;
		}
	}
	
	
	
	
	
	/**
	 * Reads the URL when run, from the current items at the captured position. It opens the URL
	 * only if some activity can handle ACTION_VIEW for it; otherwise it shows the short link_dead
	 * toast.
	 */
	private class BuySongRunnable implements Runnable {
		
		private int currPos;
		
		public BuySongRunnable(int pos) {
			currPos = pos;
		}
		
		@Override
		public void run() {
			String url = items.get(currPos).getValue("7digital_url");
			
			Uri uri = Uri.parse(url);
			boolean isAvailable = Utils.isIntentAvailable(context, Intent.ACTION_VIEW, uri);
			
			if(isAvailable) {
				Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
				intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				context.startActivity(intent);
			} else {
				Toast.makeText(context, R.string.link_dead, Toast.LENGTH_SHORT).show();
			}
		}
	}


	
}
