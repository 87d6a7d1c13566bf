package com.zalralor.NinjaTune;

import android.content.Context;
import android.content.Intent;
import android.util.SparseArray;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zalralor.framework.AbstractListAdapter;
import com.zalralor.helpers.ConfigurationManager;
import com.zalralor.helpers.ViewBuilder;
import com.zalralor.models.DataRow;
import com.zalralor.models.MessagesDataModel;
import com.zalralor.viewHolders.FullAvatarRowViewHolder;
import com.zalralor.views.ThreadedImageView;

/**
 * Rows of the user's messages (sender avatar and nickname, body, time ago). A tap opens
 * DirectMessaging to reply to the sender. Like the other list adapters it caches one row view per
 * position.
 */
public class MessageListAdapter extends AbstractListAdapter {

	public static final String TAG = MessageListAdapter.class.getName();

	/**
	 * Holder of the row made last. getView fills it right after makeView, and each row keeps its
	 * own holder as its tag.
	 */
	private FullAvatarRowViewHolder holder;

	public MessageListAdapter(Context context) {
		super(context);
		views = new SparseArray<View>();
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View rowView;

		// An empty list gets a bare TextView in place of a row.
		if (items.isEmpty()) {
			rowView = new TextView(context);
		} else {
			// Once more than ten rows are cached, the avatars of rows scrolled above the screen
			// are released and the whole cache is emptied, so every row is inflated again from
			// here on.
			if (views.size() > 10) {
				recycle(false);
			}

			rowView = views.get(position);

			if (rowView == null) {
				// makeView points the shared holder at the row it has just inflated.
				rowView = makeView(parent);
				views.put(position, rowView);

				DataRow row = items.get(position);

				holder.avatar.setRoundedCorner(7.0F);
				holder.avatar.setImageUrl(row.getValue(MessagesDataModel.PROFILE_IMAGE));

				ViewBuilder.titleText(holder.title, row.getValue(MessagesDataModel.NICKNAME));
				holder.body = ViewBuilder.bodyText(holder.body, row.getValue(MessagesDataModel.BODY));
				holder.timeago = ViewBuilder.timeAgoText(holder.timeago, row.getValue(MessagesDataModel.TIMEAGO));
				holder.commentControl.setVisibility(View.GONE);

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

		// recycle reads the holder back from this tag to reach the row's avatar.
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
			// A negative top means the row starts above the screen. Rows still on screen keep
			// their avatars but still leave the cache below.
			if (recycleAll || location[1] < 0) {
				FullAvatarRowViewHolder vh = (FullAvatarRowViewHolder) view.getTag();
				if (recycleAll) {
					vh.avatar.recycle(true);
				} else {
					vh.avatar.recycle();
				}
				vh.avatar = null;
			}
		}
		views.clear();
		System.gc();
	}

	/**
	 * Replaces the rows with the model's messages. MessageList calls this on every resume.
	 */
	public void setItems(MessagesDataModel data) {
		// Cached rows belong to the old list, so they are dropped first.
		recycle(true);

		items.clear();
		items.addAll(data.getItems());
		notifyDataSetChanged();
	}

	/**
	 * Replies to the message: the sender is the recipient and the message the parent.
	 */
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		DataRow row = items.get(position);

		Intent intent = new Intent(context, DirectMessaging.class);
		// The adapter's context may not be an Activity.
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		// The own device id goes as deviceId, and the sender's device id as userId, so the reply
		// is addressed to the sender.
		intent.putExtra("com.zalralor.application.deviceId", ConfigurationManager.getConfig(context).getDeviceId());
		intent.putExtra("com.zalralor.application.userId", row.getValue(MessagesDataModel.DEVICE_ID));
		intent.putExtra("com.zalralor.application.parentId", row.getValue(MessagesDataModel.ID));
		intent.putExtra("com.zalralor.application.title", row.getValue(MessagesDataModel.NICKNAME));
		intent.putExtra("com.zalralor.application.body", row.getValue(MessagesDataModel.BODY));
		context.startActivity(intent);
	}

}
