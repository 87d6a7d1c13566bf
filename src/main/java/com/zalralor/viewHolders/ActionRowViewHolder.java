package com.zalralor.viewHolders;

import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

/**
 * Views of an action row (layout action_row): an icon, a caption and a right arrow.
 */
public class ActionRowViewHolder {
	public ImageView actionIcon;
	public TextView actionText;
	public ImageView rightArrow;
	public RelativeLayout contentWrapper;
	/**
	 * Not a view: a flag kept alongside the row's views.
	 */
	public boolean parentHasBackground;
}
