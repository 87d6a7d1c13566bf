/*
 * Backs the TourPhotos list: it holds rows as string hashtables and draws each one as an action
 * row showing its "caption" with a photo icon. Tapping any row opens the Photos activity for the
 * show id given at construction. TourPhotos replaces the rows through setItems, which also tells
 * the list to redraw.
 */
package com.zalralor.NinjaTune;

import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zalralor.framework.AbstractListAdapterHashtable;
import com.zalralor.helpers.ViewBuilder;
import com.zalralor.viewHolders.ActionRowViewHolder;

import java.util.ArrayList;
import java.util.Hashtable;

public class TourPhotosListAdapter extends AbstractListAdapterHashtable {
	
	public static final String TAG = TourPhotosListAdapter.class.getName();
	private String showId;
	
	
	public TourPhotosListAdapter(Context context, String showId) {
		super(context);
		this.showId = showId;
	}
	
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View rowView = mInflater.inflate(R.layout.action_row, parent, false);
		
		final ActionRowViewHolder holder = new ActionRowViewHolder();
		rowView.setTag(holder);
		
		// get references to the rows widgets
		holder.actionIcon = (ImageView) rowView.findViewById(R.id.action_icon);
		holder.actionText = (TextView) rowView.findViewById(R.id.action_text);
		holder.rightArrow = (ImageView) rowView.findViewById(R.id.right_arrow);
		// Copies the listHasBackground flag that TourPhotos sets through setListHasBackground.
		holder.parentHasBackground = listHasBackground;

		// populate row
		String photos = items.get(position).get("caption");
		ViewBuilder.actionRow(rowView, photos, R.drawable.photo_icon_white2x, 1);
		
		//fixed icon size
		RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) holder.actionIcon.getLayoutParams();
		// Layout params take raw pixels, so the icon stays 30 by 28 px whatever the screen
		// density.
		params.height = 28;
		params.width = 30;
		holder.actionIcon.setLayoutParams(params);
		
		return rowView;
	}

	
	/**
	 * Copies into the adapter's own list: clear before addAll makes this a replacement, not an
	 * append, and later changes to the caller's list are not seen.
	 */
	public void setItems(ArrayList<Hashtable<String, String>> items) {
		this.items.clear();
		this.items.addAll(items);
		notifyDataSetChanged();
	}
	
	
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// The position is ignored, so every row opens the same Photos screen for this show;
		// FLAG_ACTIVITY_NEW_TASK lets the start succeed even when context is not an Activity.
		Intent i = new Intent(context, Photos.class);
		i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		i.putExtra("com.zalralor.application.initiator", "TourPhotos");
		i.putExtra("com.zalralor.application.showId", showId);
		context.startActivity(i);
	}
	
}
