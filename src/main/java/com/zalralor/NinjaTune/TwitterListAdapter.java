/*
 * Supplies the row views for the tweet list, building one view per position and caching it by
 * position instead of reusing convertView. Once more than 10 rows are cached, recycle(false)
 * releases the avatars of rows scrolled above the screen and empties the cache, so rows are
 * rebuilt as they come back. Each row shows the avatar, title, up to four lines of body, elapsed
 * time and a comment bubble. Tapping the bubble or the row opens TwitterPreview for that item.
 */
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
import com.zalralor.helpers.DateUtil;
import com.zalralor.helpers.ViewBuilder;
import com.zalralor.models.DataRow;
import com.zalralor.viewHolders.FullAvatarRowViewHolder;
import com.zalralor.views.ThreadedImageView;

import java.util.ArrayList;

public class TwitterListAdapter extends AbstractListAdapter {
	
	public static final String TAG = TwitterListAdapter.class.getName();
		
	/**
	 * Set by makeView for the newest row and filled in by getView straight after; each row also
	 * keeps its own holder as its tag.
	 */
	private FullAvatarRowViewHolder holder;

	public TwitterListAdapter(Context context) {
		super(context);
		views = new SparseArray<View>();
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		View rowView;
		
		// An empty item list yields a blank placeholder row.
		if ( items.isEmpty() ) {
			rowView = new TextView(context);
		} else {
		    // Example: at 11 cached rows the cache is cleared before this position is looked up,
		    // so this row is built fresh.
		    if( views.size() > 10 ) {
		    	recycle(false);
		    }
		    
		    rowView = views.get(position);
		    
		    if (rowView == null) {
		    	// Must run before the holder is used below, since makeView replaces it.
		    	rowView = makeView(parent);
		    	views.put(position, rowView);
		    		    	
		    	DataRow row = items.get(position);
		    	
				String val = row.getValue("fullsize");
				holder.avatar.setRoundedCorner(7.0F);
				holder.avatar.setImageUrl(val);
	
				ViewBuilder.titleText(holder.title, row.getValue("title"));
				
				holder.body = ViewBuilder
						.bodyText(holder.body,
								row.getValue("description"));
				holder.body.setMaxLines(4);
				
				holder.timeago = ViewBuilder.timeAgoText(
						holder.timeago,
						DateUtil.getTimeElapsed(row
								.getValue("pub_date")));
	
				val = row.getValue("total_comments");
				ViewBuilder.commentBubble(holder.commentControl, 
						val,
						new PreviewRunnable(position));

				ViewBuilder.listViewRow(rowView, position, listHasBackground, null);
		    }
		}
		    
	    return rowView;
	}
	
	private View makeView(ViewGroup parent) {
		View rowView;
		        
		rowView = mInflater.inflate(R.layout.full_avatar_row, parent, false);
				
		holder = new FullAvatarRowViewHolder();
		holder.body = (TextView) rowView.findViewById(R.id.body);
		holder.title = (TextView) rowView.findViewById(R.id.title);
		holder.timeago = (TextView) rowView.findViewById(R.id.timeago);			
						
		holder.avatar = (ThreadedImageView) rowView.findViewById(R.id.avatar);
		holder.avatar.setScaleType(ImageView.ScaleType.CENTER_CROP);
		holder.avatar.init(null, null, 50, 50);
		
		holder.commentControl = (RelativeLayout) rowView.findViewById(R.id.comment_bubble_control);
		
		// The tag is how recycle finds each row's avatar.
		rowView.setTag(holder);
		
		return rowView;
	}

	public void recycle(boolean recycleAll) {
		int cnt = views.size();
		for ( int i = 0; i < cnt; i++ ) {
			View view = views.get(views.keyAt(i));
			
			// location[1] is the row's top on screen; a negative value means the row has scrolled
			// above it.
			int[] location = new int[2];
			view.getLocationOnScreen(location);			
			// rows scrolled above the screen are recycled unless everything goes
			if(recycleAll || location[1] < 0) {
				FullAvatarRowViewHolder vh = (FullAvatarRowViewHolder) view.getTag();
				if(recycleAll) {
					vh.avatar.recycle(true);
				} else {
					vh.avatar.recycle();
				}
				vh.avatar = null;
			}
		}
		// The whole cache is cleared even when only some avatars were released.
		views.clear();
		System.gc();
	}
	
	private class PreviewRunnable implements Runnable {
		private int position;
		
		public PreviewRunnable(int position) {
			this.position = position;
		}
		
		@Override
		public void run() {
			DataRow row = items.get(position);
			Intent intent = new Intent(context, TwitterPreview.class);
			// Needed for startActivity from a Context that is not an Activity.
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			intent.putExtra("com.zalralor.application.guid", row.getValue("guid"));
			intent.putExtra("com.zalralor.application.newsType", row.getValue("type"));
			context.startActivity(intent);
		}
		
	}
	
	public void onItemClick(AdapterView<?> adapter, View view, int position, long itemId) {
		new PreviewRunnable(position).run();
	}
	
	/**
	 * Page 1 replaces the items and later pages append, so 30 rows on page 2 after 30 on page 1
	 * gives 60.
	 */
	public void setItems(ArrayList<DataRow> items, int page) {
		if ( page == 1 ) {
			this.items.clear();
		}
		for ( DataRow item : items ) {
			this.items.add(item);
		}	
		notifyDataSetChanged();
	}
	
}
