package com.zalralor.viewHolders;

import android.widget.ImageView;
import android.widget.TextView;

import com.zalralor.views.ThreadedImageView;

/**
 * Views of a row with a framed avatar (layout framed_avatar_row).
 */
public class FramedAvatarRowViewHolder {
	public TextView title;
	public TextView subTitle;
	/**
	 * A ThreadedImageView, so the avatar loads from a URL off the UI thread.
	 */
	public ThreadedImageView avatar;
	public ImageView frame;
	public ImageView rightArrow;
}
