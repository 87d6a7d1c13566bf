/*
 * Shows badges as list rows built from the HashMap items, one row per item. Built rows are cached
 * by position in views and returned from the cache on later calls. Once more than ten rows are
 * cached, recycle frees the images of rows scrolled above the screen and empties the cache. A
 * badge opens BadgesPreview only when its "earned" value is non-empty and its "permission" is
 * "all". The same test sets the row's arrow in getView and gates showPreview, which runs for both
 * row taps and avatar taps.
 */
package com.zalralor.NinjaTune;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.LayerDrawable;
import android.util.SparseArray;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.zalralor.framework.AbstractListAdapterHashMap;
import com.zalralor.helpers.DateUtil;
import com.zalralor.helpers.ThemeManager;
import com.zalralor.helpers.Utils;
import com.zalralor.helpers.ViewBuilder;
import com.zalralor.views.MoroToast;
import com.zalralor.views.ThreadedImageView;

import java.util.ArrayList;
import java.util.HashMap;

public class BadgesListAdapter extends AbstractListAdapterHashMap {
	public static final String TAG = BadgesListAdapter.class.getName();
	
	private ViewHolder holder;
	
	private LayerDrawable mediaBox;
	
	
	
	public BadgesListAdapter(Context context) {
		super(context);
		initDrawables();
		
		views = new SparseArray<View>();
	}
	

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// With eleven or more cached rows the whole cache is dropped, so the row for this position
		// is always rebuilt below.
		if (views.size()>10)
			recycle();
		
		// A cached row is returned as it is, without binding the current item again.
		View rowView = views.get(position);
        if (rowView == null) {
            // makeView replaces the holder field, and every holder use below relies on this call
            // having just run for this row.
            rowView = makeView(parent);
            views.put(position, rowView);
            
            HashMap<String, Object> row = items.get(position);
            // The thumbnail is shown only when thumbnail_img is a map whose "urls" map has a
            // String under "@1x". In every other case the image and its frame are hidden.
            if(row.get("thumbnail_img")!=null && row.get("thumbnail_img") instanceof HashMap){
            	
            	HashMap<String, Object> thumbnail = (HashMap<String, Object>) row.get("thumbnail_img");
            	
            	HashMap<String, Object> url = (HashMap<String, Object>) thumbnail.get("urls");
            	// val starts empty, so a missing or non-String "@1x" entry falls to the hidden
            	// branch.
            	String val = "";
            	if(url.get("@1x") instanceof String){
            		val = (String) url.get("@1x");
            	}
            	
            	if(!Utils.isEmpty(val)){
            		holder.avatar.setImageUrl(val);
            		holder.avatar.setVisibility(View.VISIBLE);
            		holder.avatar.setOnClickListener(new OnBadgesClickListener(position));
            		holder.imageWrapper.setVisibility(View.VISIBLE);
            		holder.imageWrapper.setBackgroundDrawable(mediaBox);
            	}else{
            		holder.avatar.setVisibility(View.GONE);
            		holder.imageWrapper.setVisibility(View.GONE);
            	}
            }else{
        		holder.avatar.setVisibility(View.GONE);
        		holder.imageWrapper.setVisibility(View.GONE);
        	}
          

            ViewBuilder.titleText(holder.badgeTitle, (String)row.get("title"));
            ViewBuilder.bodyText(holder.badgeBodyTxt, (String)row.get("description"));
            
            
            boolean earned;
            // The row counts as earned when this value is non-empty. The same string is then
            // formatted as a date inside the "earned" label.
            String earnedVal = (String)row.get("earned");
            if(!Utils.isEmpty(earnedVal))
            	earned = true;
            else
            	earned = false;
            
            if(earned){
            	String text = String.format(context.getString(R.string.earned), DateUtil.getDateTimeFormatted(earnedVal, 2, 3));
            	holder.earned.setVisibility(View.VISIBLE);
            	ViewBuilder.infoText(holder.earned, text, true);
            }
            else
            	holder.earned.setVisibility(View.GONE);
            
            String permission = (String) row.get("permission");
            
            boolean canLink;
            // Linking needs both a non-empty earned value and permission "all". For example,
            // earned set with permission "friends" gives no arrow, and a tap does nothing.
            if(earned && permission.equals("all"))
            	canLink=true;
            else
            	canLink=false;
            
            if(canLink)
            	holder.rightArrow.setVisibility(View.VISIBLE);
            else
            	holder.rightArrow.setVisibility(View.GONE);
            
            // canLink is handed on together with the arrow view, so the row's styling follows the
            // same linkable state.
            ViewBuilder.listViewRow(rowView, position, listHasBackground, holder.rightArrow, canLink);
        }
        
        return rowView;
	}
	

	/**
	 * Inflates a badge row, fills a fresh ViewHolder with its child views and stores the holder as
	 * the row's tag, where recycle reads it back.
	 */
	private View makeView(ViewGroup parent) {
        // Create a new view 
        View rowView = mInflater.inflate(R.layout.badges_item_row, parent, false);
        
        holder = new ViewHolder();
        
        holder.imageWrapper = (RelativeLayout)rowView.findViewById(R.id.image_wrapper);
        
        holder.avatar = (ThreadedImageView)rowView.findViewById(R.id.avatar);
        holder.avatar.setScaleType(ImageView.ScaleType.CENTER_CROP);
        // The thumbnail is requested at 65 by 65.
        holder.avatar.init(null, null, 65, 65);
        holder.badgeBodyTxt = (TextView)rowView.findViewById(R.id.badge_body);
        holder.badgeTitle = (TextView)rowView.findViewById(R.id.badge_title);
        holder.earned = (TextView)rowView.findViewById(R.id.earned);
        holder.rightArrow = (ImageView)rowView.findViewById(R.id.right_arrow);
        
        rowView.setTag(holder);
        return rowView;
    }
	
	
	
	/**
	 * Runs through every cached row and checks its on-screen position. A row whose top y is
	 * negative sits above the screen, so its avatar image is released and cleared from the holder.
	 * Afterwards all rows leave the cache, whatever their position. For example, with 11 cached
	 * rows of which 4 are above the top, 4 avatars are recycled and all 11 entries are removed.
	 */
	private void recycle() {
		int cnt = views.size();
		
		for (int i=0; i<cnt; i++) {
			View view = views.get(views.keyAt(i));
			
			int[] location = new int[2];
			view.getLocationOnScreen(location);
			if(location[1] < 0){
				ViewHolder vh = (ViewHolder) view.getTag();
				
				//this cleans the previous image's resources
				vh.avatar.recycle();
				vh.avatar = null;
			}
		}
		
		this.views.clear();
		// Asks the VM to collect the views just dropped, right after the cache is emptied.
		System.gc();
	}
	
	
	private void initDrawables() {
		mediaBox = ThemeManager.getMediaBoxBackground();
	}
	

	/**
	 * Replaces the items and asks the list to redraw. The views cache is left as it is.
	 */
	public void setItems(ArrayList<HashMap<String, Object>> items) {
		this.items.clear();
		this.items.addAll(items);
		notifyDataSetChanged();
	}


	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		showPreview(position);
	}
	
	
	/**
	 * Opens BadgesPreview, passing badge_id under the guid extra key that BadgesPreview.onCreate
	 * reads. It uses the same earned and permission test as getView. Any exception, such as a
	 * missing permission value or a cast failure, shows a short "no preview" toast instead.
	 */
	private void showPreview(int position) {
		try{
			HashMap<String, Object> row = items.get(position);
			String permission = (String)row.get("permission");
			String earned = (String)row.get("earned");
			
			if(!Utils.isEmpty(earned) && permission.equals("all")){
				Intent intent = new Intent(context, BadgesPreview.class);
				intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				intent.putExtra("com.zalralor.application.guid", (String)row.get("badge_id"));
				context.startActivity(intent);
			}
		}catch(Exception e){
			MoroToast.makeText(context, R.string.no_preview_available, Toast.LENGTH_SHORT, Gravity.CENTER_VERTICAL);
		}
	}
	
	
	
	
	private class ViewHolder{
		RelativeLayout imageWrapper;
		ThreadedImageView avatar;
		TextView badgeBodyTxt;
		TextView badgeTitle;
		TextView earned;
		ImageView rightArrow;
	}
	
	
	/**
	 * Keeps the position it was built with, so an avatar tap previews the badge of the row the
	 * avatar was made for.
	 */
	private class OnBadgesClickListener implements View.OnClickListener{
		private int position;
		
		public OnBadgesClickListener(int position) {
			this.position = position;
		}
		
		@Override
		public void onClick(View v) {
			showPreview(position);
		}
		
	}
	
}
