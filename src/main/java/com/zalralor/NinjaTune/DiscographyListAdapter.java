package com.zalralor.NinjaTune;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.SparseArray;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.zalralor.framework.AbstractListAdapter;
import com.zalralor.helpers.ViewBuilder;
import com.zalralor.models.DataRow;
import com.zalralor.viewHolders.FramedAvatarRowViewHolder;
import com.zalralor.views.ThreadedImageView;

import java.util.ArrayList;

/**
 * The Class DiscographyListAdapter.
 */
public class DiscographyListAdapter extends AbstractListAdapter {
	public static final String TAG = DiscographyListAdapter.class.getName();
	private Drawable avatarFrame;
	private FramedAvatarRowViewHolder holder;
	private ArrayList<DataRow> albums;

	/**
	 * Instantiates a new discography list adapter.
	 *
	 * @param context The Context
	 */
	public DiscographyListAdapter(Context context) {
		super(context);
		initDrawables();
		views = new SparseArray<View>();
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// Once more than 10 row views are cached, all of them are dropped. Off-screen rows also
		// release their avatar images.
		if (views.size() > 10)
			recycle();
		
		// Rows are cached by position, and convertView is ignored. A cached row is returned
		// unchanged until setItems replaces the data.
		View rowView = views.get(position);

		if (rowView == null) {
			rowView = makeView(parent);

			views.put(position, rowView);

			DataRow row = albums.get(position);

			// holder is the field that makeView just replaced, so it always refers to the row that
			// was just built.
			holder.avatar.setRoundedCorner(7f);

			String val = row.getValue("thumbnail");
			holder.avatar.setImageUrl(val);

			ViewBuilder.titleText(holder.title, row.getValue("title"));
			ViewBuilder.listViewRow(rowView, position, listHasBackground, holder.rightArrow);
		}
		
		return rowView;
	}

	/**
	 * Makes the row view.
	 *
	 * @param parent the parent
	 * @return the view
	 */
	private View makeView(ViewGroup parent) {
		holder = new FramedAvatarRowViewHolder();

		View rowView = mInflater.inflate(R.layout.framed_avatar_row, parent, false);

		holder.title = (TextView) rowView.findViewById(R.id.title);

		holder.avatar = (ThreadedImageView) rowView.findViewById(R.id.avatar);
		holder.avatar.setScaleType(ImageView.ScaleType.CENTER_CROP);
		// Initialises the avatar with fixed dimensions of 95 and 62, with no extra arguments.
		holder.avatar.init(null, null, 95, 62);

		holder.frame = (ImageView) rowView.findViewById(R.id.avatar_frame);
		holder.frame.setBackgroundDrawable(avatarFrame);

		holder.rightArrow = (ImageView) rowView.findViewById(R.id.right_arrow);
		
		rowView.setTag(holder);
		
		return rowView;
	}
	
	private void recycle() {
		int idx, key;
		View view;
		final int cnt = views.size();
		
		for (idx=0; idx<cnt; idx++) {
			key = views.keyAt(idx);
			view = views.get(key);
			int[] location = new int[2];
			view.getLocationOnScreen(location);
			
			//if view is off screen, then recycle its corresponding resources 
			if (location[1] < 0) {
				FramedAvatarRowViewHolder rowHolder = (FramedAvatarRowViewHolder) view.getTag();
				rowHolder.avatar.recycle();
				// The avatar reference is nulled so a stale holder cannot reuse a recycled image.
				rowHolder.avatar = null;
			}
		}
		
		// Every cached view is dropped, so visible rows are inflated again on their next getView.
		views.clear();
		System.gc();
	}

	@Override
	public Object getItem(int position) {
		Object o = null;
		
		try {
			// A null list or an out-of-range position is swallowed, and null is returned instead.
			o = albums.get(position);
		} catch (Exception e) {}
		
		return o;
	}

	@Override
	public int getCount() {
		return albums == null ? 0 : albums.size();
	}
	
	public void setItems(ArrayList<DataRow> items) {
		this.albums = items;
		// Cached row views belong to the old list, so they are dropped.
		views.clear();
		notifyDataSetChanged();
	}

	private void initDrawables() {
		avatarFrame = context.getResources().getDrawable(R.drawable.frame_overlay_with_gloss2x);
	}
}
