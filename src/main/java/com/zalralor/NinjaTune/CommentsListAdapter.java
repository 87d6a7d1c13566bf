package com.zalralor.NinjaTune;

import android.content.Context;
import android.content.Intent;
import android.util.SparseArray;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zalralor.framework.AbstractListAdapter;
import com.zalralor.helpers.Utils;
import com.zalralor.helpers.ViewBuilder;
import com.zalralor.models.DataRow;
import com.zalralor.viewHolders.FullAvatarRowViewHolder;
import com.zalralor.views.ThreadedImageView;

import java.util.ArrayList;

/**
 * Comment rows (avatar, nickname, body, time ago) for Comments, CommentsReplies and
 * TwitterPreview. Row taps are left to the hosting activity; the reply bubble of a top-level
 * comment opens its replies. Like the other list adapters it caches one row view per position.
 */
public class CommentsListAdapter extends AbstractListAdapter {

	/**
	 * Rows are cached per position in views and built only once; convertView is never reused.
	 */
	public static final String TAG = CommentsListAdapter.class.getName();

	private FullAvatarRowViewHolder holder;
	private String commentType;

	public CommentsListAdapter(Context context) {
		super(context);
		views = new SparseArray<View>();
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View rowView;

		// An empty list yields a bare TextView, not a cached row.
		if (items.isEmpty()) {
			rowView = new TextView(context);
		} else {
			// Past 10 cached rows, avatars of rows above the screen are released and the whole
			// cache is emptied, so every later row is inflated again.
			if (views.size() > 10) {
				recycle(false);
			}

			rowView = views.get(position);

			if (rowView == null) {
				// makeView points the shared holder at the row it has just inflated.
				rowView = makeView(parent);
				views.put(position, rowView);

				DataRow row = items.get(position);

				// holder is the field makeView has just set, so it belongs to this row only until
				// the next makeView.
				holder.avatar.setRoundedCorner(7.0F);
				holder.avatar.setImageUrl(row.getValue("profile_image"));

				ViewBuilder.titleText(holder.title, row.getValue("nickname"));
				holder.body = ViewBuilder.bodyText(holder.body, row.getValue("body"));
				holder.timeago = ViewBuilder.timeAgoText(holder.timeago, row.getValue("timeago"));

				// Only top-level comments have replies; a reply row shows no bubble.
				String parentId = row.getValue("parent_id");
				// An empty parent_id or "0" marks a top-level comment.
				if (Utils.isEmpty(parentId) || "0".equals(parentId)) {
					ViewBuilder.commentBubble(holder.commentControl, row.getValue("replies"),
							new RepliesRunnable(position));
				} else {
					holder.commentControl.setVisibility(View.GONE);
				}

				ViewBuilder.listViewRow(rowView, position, listHasBackground, null);
			}
		}

		return rowView;
	}

	private View makeView(ViewGroup parent) {
		View rowView = mInflater.inflate(R.layout.full_avatar_row, parent, false);

		holder = new FullAvatarRowViewHolder();
		holder.title = (TextView) rowView.findViewById(R.id.title);
		holder.body = (TextView) rowView.findViewById(R.id.body);
		holder.timeago = (TextView) rowView.findViewById(R.id.timeago);
		holder.avatar = (ThreadedImageView) rowView.findViewById(R.id.avatar);
		holder.avatar.setScaleType(ImageView.ScaleType.CENTER_CROP);
		holder.avatar.init(null, null, 50, 50);
		holder.commentControl = (RelativeLayout) rowView.findViewById(R.id.comment_bubble_control);

		rowView.setTag(holder);

		return rowView;
	}

	/**
	 * Releases the avatars of every cached row (recycleAll) or of the rows above the screen, then
	 * empties the cache so the rows are built again.
	 */
	private void recycle(boolean recycleAll) {
		int cnt = views.size();
		for (int i = 0; i < cnt; i++) {
			View view = views.get(views.keyAt(i));

			int[] location = new int[2];
			view.getLocationOnScreen(location);
			// A negative y means the row's top lies above the top of the screen.
			if (recycleAll || location[1] < 0) {
				FullAvatarRowViewHolder vh = (FullAvatarRowViewHolder) view.getTag();
				if (recycleAll) {
					vh.avatar.recycle(true);
				} else {
					vh.avatar.recycle();
				}
				// The holder has no avatar after this, so its row must not be shown again; the
				// cache is cleared below for that reason.
				vh.avatar = null;
			}
		}
		views.clear();
		System.gc();
	}

	/**
	 * Replaces the rows. The comment type is the one the comments were loaded with; it is passed
	 * on when a comment's replies are opened.
	 */
	public void setItems(ArrayList<DataRow> items, String commentType) {
		// Cached rows belong to the old list, so they are dropped first.
		recycle(true);

		this.commentType = commentType;
		this.items.clear();
		this.items.addAll(items);
		notifyDataSetChanged();
	}

	private class RepliesRunnable implements Runnable {
		private int position;

		public RepliesRunnable(int position) {
			this.position = position;
		}

		@Override
		public void run() {
			// The row is read when the bubble is tapped, from whatever list the adapter holds
			// then.
			DataRow row = items.get(position);
			Intent intent = new Intent(context, CommentsReplies.class);
			// The adapter's context may not be an Activity.
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			intent.putExtra("com.zalralor.application.commentType", commentType);
			intent.putExtra("com.zalralor.application.thisId", row.getValue("id"));
			intent.putExtra("com.zalralor.application.itemId", row.getValue("item_id"));
			context.startActivity(intent);
		}
	}

}
