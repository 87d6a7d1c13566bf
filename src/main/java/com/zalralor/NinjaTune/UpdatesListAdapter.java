/*
 * Renders update rows for UpdatesList and opens a detail screen when one is tapped. getView reuses
 * row views through a ViewHolder and sets the layout, avatar size and icon from each row's "type".
 * setItems replaces the backing list. A tap maps the row's "controller" and "comment_type" values
 * to an activity class in this package and starts it by reflection.
 */
package com.zalralor.NinjaTune;

import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zalralor.framework.AbstractListAdapter;
import com.zalralor.helpers.ConfigurationManager;
import com.zalralor.helpers.Logger;
import com.zalralor.helpers.ThemeManager;
import com.zalralor.helpers.Utils;
import com.zalralor.models.DataRow;
import com.zalralor.views.ThreadedImageView;

import java.util.ArrayList;

public class UpdatesListAdapter extends AbstractListAdapter {

	public static final String TAG = UpdatesListAdapter.class.getName();

	public UpdatesListAdapter(Context context) {
		super(context);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View row = convertView;
		ViewHolder holder;

		final DataRow item = items.get(position);
		final String type = item.getValue("type");

		if(row == null) {
			row = mInflater.inflate(R.layout.updates_item_row, parent, false);
			holder = new ViewHolder();
			row.setTag(holder);

			holder.body = (TextView) row.findViewById(R.id.update_body);
			holder.comment = (TextView) row.findViewById(R.id.comment_body);
			holder.commentWrapper = (LinearLayout) row.findViewById(R.id.comment_wrapper);
			holder.nickname = (TextView) row.findViewById(R.id.comment_posted_nickname);
			holder.timeago = (TextView) row.findViewById(R.id.comment_created_at);
			holder.avatar = (ThreadedImageView) row.findViewById(R.id.thumbnail);
			holder.updateTypeIcon = (ImageView) row.findViewById(R.id.update_type_icon);

		} else {
			holder = (ViewHolder) row.getTag();
			// A recycled row still holds the previous item's avatar content, so it is emptied
			// before init sets the avatar up again.
			holder.avatar.removeAllViews();

		}

		// set text elements visibility:
		if(type.equals("comments") || type.equals("fanwall")) {
			// Comment and fanwall updates show the comment block with a 36x36 avatar, nickname and
			// time; every other type shows the plain body with a 72x72 avatar and hides the
			// comment block.
			holder.avatar.init(null, null, 36, 36); // thumbnail
			holder.commentWrapper.setVisibility(View.VISIBLE);
			holder.comment.setText(item.getValue("body"));
			holder.body.setVisibility(View.GONE);
			holder.nickname.setText(item.getValue("nickname"));
			holder.timeago.setText(item.getValue("u_date"));

		} else {
			holder.avatar.init(null, null, 72, 72);
			holder.commentWrapper.setVisibility(View.GONE);
			holder.body.setVisibility(View.VISIBLE);
			holder.body.setText(item.getValue("body"));

		}
		holder.avatar.setRoundedCorner(7f);

		// different update types have different corresponding icons.
		int resId = R.drawable.u_fanwall;
		// The fanwall icon is the default, so "fanwall", "comments" and any type not tested here
		// all get it; for example, type "comments" ends with u_fanwall.
		if(type.equals("music")) {
			resId = R.drawable.u_music;
		} else if(type.equals("news")) {
			resId = R.drawable.u_news;
		} else if(type.equals("photos")) {
			resId = R.drawable.u_photos;
		} else if(type.equals("showphotos")) {
			resId = R.drawable.u_showphotos;
		} else if(type.equals("shows")) {
			resId = R.drawable.u_shows;
		} else if(type.equals("videos")) {
			resId = R.drawable.u_videos;
		}
		holder.updateTypeIcon.setImageResource(resId);

		//get image from the server if possible
		String url = item.getValue("imgurl");
		// The "imgurl" value wins and "profile_image" is the fallback; when both are empty, no
		// image request is made.
		if (Utils.isEmpty(url)) {
			url = item.getValue("profile_image");
		}
		if (!Utils.isEmpty(url)) {
			holder.avatar.setImageUrl(url);
		}

		row.setBackgroundDrawable(ThemeManager.getListColorStates(position, true));

		return row;
	}

	private class ViewHolder {
		ThreadedImageView avatar;
		ImageView updateTypeIcon;
		TextView body;
		TextView comment;
		TextView nickname;
		TextView timeago;
		LinearLayout commentWrapper;
	}

	public void setItems(ArrayList<DataRow> items) {
		this.items.clear();
		this.items.addAll(items);
		this.notifyDataSetChanged();
	}

	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		goToActivity(position);
	}

	/**
	 * The target name comes from the controller. "FanWallViewController" with comment_type
	 * "fanwall" or "comments" gives FanWall or Comments, and any other controller is looked up in
	 * detailControllersToAndroidMap. An empty controller or no match leaves androidView empty, and
	 * the tap does nothing.
	 */
	private void goToActivity(final int position) {
		final DataRow item = items.get(position);
		final String contentGUID = item.getValue("guid");
		final String commentType = item.getValue("comment_type");
		String androidView = "";
		final String controller = item.getValue("controller");
		if (!Utils.isEmpty(controller)) {

			if (controller.equals("FanWallViewController")
				&& !Utils.isEmpty(commentType)) {
				if (commentType.equals("fanwall")) {
					androidView = "FanWall";
				} else if (commentType.equals("comments")) {
					androidView = "Comments";
				} 
			} else if (ConfigurationManager.detailControllersToAndroidMap.containsKey(controller)) {
				 androidView = ConfigurationManager.detailControllersToAndroidMap.get(controller);
			}
			if (!Utils.isEmpty(androidView)) {
				try {
					// With package name P and view "Comments", the class loaded is "P.Comments"; a
					// missing class or an activity that cannot start is caught below and only
					// logged.
					final StringBuffer dest = new StringBuffer(context.getPackageName());
					dest.append(".").append(androidView);
					final Class<?> clazz = Class.forName(dest.toString());
					final Intent intent = new Intent(context, clazz);
					// Extras are added only when the row has a guid, and the comment type goes
					// only to the Comments screen.
					if (!Utils.isEmpty(contentGUID)) {
						intent.putExtra("com.zalralor.application.guid", contentGUID);
						intent.putExtra("com.zalralor.application.initiator", "Favorites");
						if (androidView.equals("Comments")) {
							intent.putExtra("com.zalralor.application.commentType", commentType);
						}
					}
					context.startActivity(intent);

				} catch (Exception e) {
					Logger.logd(TAG, "Error starting activity from Favorites: " + e.getMessage() + " " + e.toString());
				}
			}
		}
	}
}
