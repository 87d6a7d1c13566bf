package com.zalralor.viewHolders;

import android.widget.ImageView;
import android.widget.TextView;

import com.zalralor.views.ThreadedImageView;

/**
 * Views of a row with an avatar and a title (layout simple_avatar_row). Adapters extend it to add
 * their own views.
 */
public class SimpleAvatarRowViewHolder {
	/**
	 * ThreadedImageView: call init before setImageUrl, or the URL is dropped.
	 */
	public ThreadedImageView avatar;
	public TextView title;
	public ImageView rightArrow;
}
