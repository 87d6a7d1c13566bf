package com.zalralor.viewHolders;

import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zalralor.views.ThreadedImageView;

/**
 * Views of a row with an avatar, title, body, time and comment bubble (layout full_avatar_row).
 */
public class FullAvatarRowViewHolder {
	public TextView title;
	public TextView body;
	public TextView timeago;
	/**
	 * ThreadedImageView: init must run before setImageUrl, or nothing is loaded.
	 */
	public ThreadedImageView avatar;
	public RelativeLayout commentControl;
	public LinearLayout textWrapper;
	public ImageView rightArrow;
}
