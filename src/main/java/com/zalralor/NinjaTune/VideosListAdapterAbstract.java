package com.zalralor.NinjaTune;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.SparseArray;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.zalralor.brightcove.BcPlayer;
import com.zalralor.factory.ThreadFactory;
import com.zalralor.framework.AbstractListAdapter;
import com.zalralor.helpers.ConfigurationManager;
import com.zalralor.helpers.HttpClient;
import com.zalralor.helpers.LockedFileManager;
import com.zalralor.helpers.StringHelper;
import com.zalralor.helpers.Utils;
import com.zalralor.helpers.ViewBuilder;
import com.zalralor.models.DataRow;
import com.zalralor.models.VideosDataModel;
import com.zalralor.views.ThreadedImageView;

import java.util.List;

/**
 * Base of the VideosList adapters: the rows (thumbnail, title, plays and comment bubble) and what
 * a tap does. A locked video goes to ContentUnlock first; any other counts the play and plays: a
 * Brightcove video (bc_video_id, bc_token) in BcPlayer, any other by its URL. The subclasses give
 * the row layout and its image.
 */
public abstract class VideosListAdapterAbstract extends AbstractListAdapter {

	public static final String TAG = VideosListAdapterAbstract.class.getName();

	/** The videos' lock file in LockedFileManager. */
	protected static final String LOCK_FILE = "vlf237459283";

	protected Activity list;
	protected ConfigurationManager confMan;
	protected LockedFileManager lockedMan;
	/** The playlist shown, or null for the videos feed. */
	protected String groupId;

	protected class ViewHolder {
		ThreadedImageView image;
		TextView title;
		TextView plays;
		RelativeLayout commentControl;
	}

	public VideosListAdapterAbstract(Context context, Activity list) {
		super(context);
		this.list = list;
		confMan = ConfigurationManager.getConfig(context);
		lockedMan = LockedFileManager.getConfig(context);
		// Row cache keyed by position, filled by getView and emptied by recycle.
		views = new SparseArray<View>();
	}

	/**
	 * Inflates a row and sets its ViewHolder as the tag, with the image initialised.
	 */
	protected abstract View makeView(ViewGroup parent);

	/**
	 * @return the row's image URL
	 */
	protected abstract String getImageUrl(DataRow row);

	/**
	 * Playlist rows (a group id is set) come from the playlist feed, which has no plays, no lock
	 * and no id to count a play by.
	 */
	public void setGroupId(String groupId) {
		this.groupId = groupId;
	}

	/**
	 * Cached rows belong to the old items, so they are dropped first.
	 */
	public void setItems(List<DataRow> items) {
		recycle(false);
		this.items.clear();
		this.items.addAll(items);
		notifyDataSetChanged();
	}

	/**
	 * Row views are cached by position; past 10 the whole cache is dropped.
	 */
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// With more than 10 rows cached, the whole cache is dropped. Images are released only for
		// rows above the screen; rows still on screen are rebuilt on their next call.
		if (views.size() > 10) recycle(false);

		// A cached row is returned unchanged. New items reach the screen only because setItems
		// clears the cache first.
		View rowView = views.get(position);
		if (rowView == null) {
			rowView = makeView(parent);
			views.put(position, rowView);

			ViewHolder holder = (ViewHolder) rowView.getTag();
			DataRow row = items.get(position);

			holder.image.setChildImage(getState(row) == VideosDataModel.VIDEO_LOCKED ? R.drawable.lock_icon : R.drawable.play_circle_icon);
			holder.image.setImageUrl(getImageUrl(row));

			ViewBuilder.titleText(holder.title, row.getValue(VideosDataModel.KEY_TITLE));
			if (isPlaylist()) {
				holder.plays.setVisibility(View.GONE);
			} else {
				ViewBuilder.infoText(holder.plays, context.getString(R.string.plays, Integer.toString(row.getInt(VideosDataModel.KEY_PLAYS))));
			}
			// The runnable keeps the position and reads the row only when tapped.
			ViewBuilder.commentBubble(holder.commentControl, row.getValue(VideosDataModel.KEY_TOTAL_COMMENTS), new CommentsRunnable(position));

			ViewBuilder.listViewRow(rowView, position, listHasBackground, null);
		}
		return rowView;
	}

	/**
	 * Releases the images of the cached rows scrolled above the screen, or of all of them, and
	 * empties the cache.
	 */
	public void recycle(boolean recycleAll) {
		int cnt = views.size();
		for (int i = 0; i < cnt; i++) {
			View view = views.valueAt(i);
			int[] location = new int[2];
			view.getLocationOnScreen(location);
			// A negative y means the view's top is above the screen's top edge.
			if (recycleAll || location[1] < 0) {
				((ViewHolder) view.getTag()).image.recycle(recycleAll);
			}
		}
		views.clear();
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		openPreview(position);
	}

	/**
	 * Plays the video at the position, or starts its unlock when it is locked. Without a
	 * Brightcove id or a URL there is nothing to play, and the user is told so.
	 */
	public void openPreview(int position) {
		DataRow row = items.get(position);

		// A locked video is neither played nor counted.
		if (getState(row) == VideosDataModel.VIDEO_LOCKED) {
			unlock(row);
			return;
		}

		String bcVideoId = row.getValue(VideosDataModel.KEY_BC_VIDEO_ID);
		String url = row.getValue(VideosDataModel.KEY_URL);
		Intent intent;
		// A Brightcove id wins over the URL when both are set. A non-numeric id falls through to
		// the URL.
		if (!Utils.isEmpty(bcVideoId) && Utils.isNumeric(bcVideoId)) {
			intent = new Intent(list, BcPlayer.class);
			intent.putExtra("com.zalralor.application.videoId", Long.parseLong(bcVideoId));
			intent.putExtra("com.zalralor.application.APIToken", row.getValue(VideosDataModel.KEY_BC_TOKEN));
		} else if (!Utils.isEmpty(url) && Utils.isIntentAvailable(context, Intent.ACTION_VIEW, Uri.parse(url))) {
			intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
		} else {
			Toast.makeText(context, R.string.link_dead, Toast.LENGTH_SHORT).show();
			return;
		}

		// A play is counted only when an activity is about to start, not for a dead link.
		countPlay(row);
		list.startActivity(intent);
	}

	/**
	 * Tells the server the video was played (video_click), on a worker thread.
	 */
	private void countPlay(DataRow row) {
		final String videoId = row.getValue(VideosDataModel.KEY_ID);
		// The server response is ignored, and a failed count is not retried.
		if (isPlaylist() || Utils.isEmpty(videoId)) return;

		ThreadFactory.newThread(new Runnable() {
			public void run() {
				HttpClient.getInstance(context).makeHttpGetRequestGetString(confMan.getVideoClickUrl(videoId));
			}
		}, StringHelper.buildString(TAG, "->", "countPlay()")).start();
	}

	/**
	 * Opens ContentUnlock for the video; VideosList rebuilds its rows when it comes back, so the
	 * video then shows unlocked. A video without an unlock method is unlocked by email.
	 */
	private void unlock(DataRow row) {
		String lockType = row.getValue(VideosDataModel.KEY_UNLOCK_METHOD);
		if (Utils.isEmpty(lockType)) lockType = LockedItemModel.LOCK_TYPE_E4M;

		Intent intent = new Intent(list, ContentUnlock.class);
		intent.putExtra("com.zalralor.application.guid", row.getValue(VideosDataModel.KEY_GUID));
		intent.putExtra("com.zalralor.application.subtitle", row.getValue(VideosDataModel.KEY_TITLE));
		intent.putExtra("com.zalralor.application.description", row.getValue(VideosDataModel.KEY_DESCRIPTION));
		intent.putExtra("com.zalralor.application.img", row.getValue(VideosDataModel.KEY_THUMBNAIL));
		intent.putExtra("com.zalralor.application.groupId", row.getValue(VideosDataModel.KEY_UNLOCK_GROUP_ID));
		intent.putExtra("com.zalralor.application.lockType", lockType);
		// This is the same LOCK_FILE that getState reads the lock state from.
		intent.putExtra("com.zalralor.application.fileName", LOCK_FILE);
		// The result goes to the list activity under VideosList.REQUEST_UNLOCK.
		list.startActivityForResult(intent, VideosList.REQUEST_UNLOCK);
	}

	/**
	 * @return VIDEO_NORMAL, VIDEO_LOCKED or VIDEO_UNLOCKED; the lock is kept by guid, a
	 *         non-numeric guid counting as 0
	 */
	private int getState(DataRow row) {
		String guid = row.getValue(VideosDataModel.KEY_GUID);
		// For example, guid "123" is looked up as 123, while "abc" or an empty guid is looked up
		// as 0.
		if (Utils.isEmpty(guid) || !Utils.isNumeric(guid)) guid = "0";

		return lockedMan.getItemState(LOCK_FILE, row.getValue(VideosDataModel.KEY_HIDDEN),
				Long.parseLong(guid), row.getValue(VideosDataModel.KEY_UNLOCK_GROUP_ID));
	}

	private boolean isPlaylist() {
		// An empty group id counts as the videos feed, the same as null.
		return !Utils.isEmpty(groupId);
	}

	/**
	 * Opens the comments of the video at the position.
	 */
	private class CommentsRunnable implements Runnable {

		private int position;

		public CommentsRunnable(int position) {
			this.position = position;
		}

		public void run() {
			DataRow row = items.get(position);

			Intent intent = new Intent(list, Comments.class);
			intent.putExtra("com.zalralor.application.commentType", "videos");
			intent.putExtra("com.zalralor.application.guid", row.getValue(VideosDataModel.KEY_GUID));
			intent.putExtra("com.zalralor.application.id", "0");
			intent.putExtra("com.zalralor.application.displayHeader", true);
			list.startActivity(intent);
		}
	}
}
