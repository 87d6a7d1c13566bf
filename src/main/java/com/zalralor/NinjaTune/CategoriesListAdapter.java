/*
 * Turns category rows into list rows showing a name, an optional thumbnail and a right arrow. It
 * reuses inflated rows through a view holder kept as each row's tag.
 */
package com.zalralor.NinjaTune;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.zalralor.framework.AbstractListAdapter;
import com.zalralor.helpers.Utils;
import com.zalralor.helpers.ViewBuilder;
import com.zalralor.models.DataRow;
import com.zalralor.views.ThreadedImageView;

import java.util.ArrayList;

public class CategoriesListAdapter extends AbstractListAdapter {
	
	public static final String TAG = CategoriesListAdapter.class.getName();
	
	public CategoriesListAdapter(Context context) {
		super(context);
		}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		
		// A fresh row has its views looked up and its image view configured once; reused rows skip
		// this step.
		if (convertView == null) {
			holder = new ViewHolder();
			convertView = mInflater.inflate(R.layout.categories_item_row, parent, false);
			holder.name = (TextView) convertView.findViewById(R.id.name);
			holder.rightArrow = (ImageView) convertView.findViewById(R.id.right_arrow);
			holder.image = (ThreadedImageView) convertView.findViewById(R.id.category_image);
			holder.image.setScaleType(ImageView.ScaleType.CENTER_CROP);
			holder.image.init(null, null, 42, 42);
			holder.image.setRoundedCorner(7f);
			convertView.setTag(holder);
			}
		else {
			holder = (ViewHolder) convertView.getTag();
			// A reused row has its image view recycled before it is given this row's URL.
			holder.image.recycle();
			}

		DataRow row = items.get(position);
		String val = row.getValue("row_image");
		// Rows without a row_image hide the image view entirely.
		if (!Utils.isEmpty(val)) {
			holder.image.setVisibility(View.VISIBLE);
			holder.image.setImageUrl(val);
			} else
				holder.image.setVisibility(View.GONE);
		ViewBuilder.titleText(holder.name, row.getValue("name"));
		
		ViewBuilder.listViewRow(convertView, position, this.listHasBackground, holder.rightArrow);
		
		return convertView;
		}
	
	/**
	 * Copies the rows into the adapter's own list, so later changes to the caller's list do not
	 * show until the next call.
	 */
	public void setItems(ArrayList<DataRow> items) {
		this.items.clear();
		this.items.addAll(items);
		notifyDataSetChanged();
		}
	
	private class ViewHolder {
		TextView name;
		ImageView rightArrow;
		ThreadedImageView image;
		}
	}
