/*
 * Shows DataRow items as rows with a framed avatar, a title, and a subtitle that appears only when
 * set. Instead of reusing convertView, it keeps its own cache of built views keyed by position and
 * builds each row once. When more than ten rows are cached, recycle frees the avatars of rows
 * above the screen top and empties the cache. setItems swaps the list reference and drops the
 * cache.
 */
package com.zalralor.NinjaTune;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.SparseArray;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.zalralor.framework.AbstractListAdapter;
import com.zalralor.helpers.Utils;
import com.zalralor.helpers.ViewBuilder;
import com.zalralor.models.DataRow;
import com.zalralor.viewHolders.FramedAvatarRowViewHolder;
import com.zalralor.views.ThreadedImageView;

import java.util.ArrayList;

public class ItemsListAdapter extends AbstractListAdapter {
	public static final String TAG = ItemsListAdapter.class.getName();
	/**
	 * Stored by reference from setItems, not copied. It stays null until the first call.
	 */
	private ArrayList<DataRow> items;
	/**
	 * Refers to the holder from the latest makeView. getView fills it right after makeView, so the
	 * two calls must stay in that order.
	 */
	private FramedAvatarRowViewHolder holder;
	private Drawable avatarFrame;
	
	public ItemsListAdapter(Context context) {
		super(context);
		initDrawables();
		views = new SparseArray<View>();
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {		
		// The check comes before the lookup. With 11 cached rows, the cache is emptied and this
		// position is rebuilt.
		if (views.size() > 10) {
			recycle();
		}

		View rowView = views.get(position);

		// Only a newly built row is bound; a cached row comes back unchanged.
		if (rowView == null) {
			rowView = makeView(parent);
			views.put(position, rowView);

			DataRow row = items.get(position);

			String val = row.getValue("img");
			holder.avatar.setImageUrl(val);

			ViewBuilder.titleText(holder.title, row.getValue("title"));

			val = row.getValue("subtext");
			// An empty subtext hides the subtitle entirely instead of leaving a blank line.
			if (!Utils.isEmpty(val)) {
				ViewBuilder.infoText(holder.subTitle, val, true);
				holder.subTitle.setVisibility(View.VISIBLE);
				
			} else {
				holder.subTitle.setVisibility(View.GONE);
			}

			ViewBuilder.listViewRow(rowView, position, listHasBackground, holder.rightArrow);
		} 

		return rowView;
	}


	private View makeView(ViewGroup parent) {
		holder = new FramedAvatarRowViewHolder();	
		View rowView = mInflater.inflate(R.layout.framed_avatar_row, parent, false);

		holder.title = (TextView) rowView.findViewById(R.id.title);
		holder.subTitle =(TextView) rowView.findViewById(R.id.sub_title);
		holder.avatar = (ThreadedImageView) rowView.findViewById(R.id.avatar);
		holder.avatar.setScaleType(ImageView.ScaleType.CENTER_CROP);
		holder.avatar.init(null, null, 95, 62);
		holder.frame = (ImageView) rowView.findViewById(R.id.avatar_frame);
		holder.frame.setBackgroundDrawable(avatarFrame);
		holder.rightArrow = (ImageView) rowView.findViewById(R.id.right_arrow); 

		rowView.setTag(holder);

		return rowView;
	}	

	// Releases avatar bitmaps of rows scrolled off the top, then drops the row cache
	private void recycle() {
		// The count is read once. keyAt walks the sparse keys in order, since positions need not
		// be contiguous.
		final int cnt = views.size();		
		
		for (int i = 0; i < cnt; i++) {
			final int key = views.keyAt(i);
			final View view = views.get(key);			
			int[] location = new int[2];
			view.getLocationOnScreen(location);			
			
			// A negative y means the row's top edge lies above the screen, even if part of the row
			// is still visible.
			if (location[1] < 0) {
				final FramedAvatarRowViewHolder vh = (FramedAvatarRowViewHolder) view.getTag();				
				vh.avatar.recycle();
				vh.avatar = null;
			}			
		}
		
		// Every entry is dropped, visible rows included, and getView rebuilds them on demand.
		views.clear();
		System.gc();
	}


	@Override
	public Object getItem(int position) {
		// Before setItems the list is null, so the adapter reports no item and a count of 0.
		if (items == null) return null;
		return items.get(position);
	}

	@Override
	public int getCount() {
		if (items == null) return 0;
		return items.size();
	}

	public void setItems(ArrayList<DataRow> p_items) {
		items = p_items;
		// Cached rows belong to the old list, so they are dropped.
		views.clear();
		notifyDataSetChanged();
	}
	
	/**
	 * Loaded once and shared by every row's frame.
	 */
	private void initDrawables() {
		avatarFrame = context.getResources().getDrawable(R.drawable.frame_overlay_with_gloss2x);		
	}
}
