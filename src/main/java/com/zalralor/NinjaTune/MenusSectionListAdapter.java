/*
 * Lists the items of a menu section with thumbnail, name, caption and price, and opens an item's
 * detail screen on tap. setItems fills the list from a MenusSectionDataModel; getView binds one
 * row, reusing inflated rows through a ViewHolder stored in the row tag. onItemClick calls
 * showPreview, which starts MenusItemPreview with the row's guid and name.
 */
package com.zalralor.NinjaTune;

import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.TextView;

import com.zalralor.framework.AbstractListAdapter;
import com.zalralor.helpers.Utils;
import com.zalralor.helpers.ViewBuilder;
import com.zalralor.models.DataRow;
import com.zalralor.models.MenusSectionDataModel;
import com.zalralor.views.ThreadedImageView;

/**
 * List section items
 */
public class MenusSectionListAdapter extends AbstractListAdapter {
	public static final String TAG = MenusSectionListAdapter.class.getName();

	public MenusSectionListAdapter(Context context) {
		super(context);
	}

	
	/* (non-Javadoc)
	 * @see android.widget.Adapter#getView(int, android.view.View, android.view.ViewGroup)
	 */
	@Override
	public View getView(int position, View rowView, ViewGroup parent) {
		ViewHolder holder;
		// The image view is configured once, when the row is inflated; a recycled row calls
		// recycle on its image before the new position's image is set.
		if (rowView == null) {
			rowView = mInflater.inflate(R.layout.menus_section_row, parent, false);

			holder = new ViewHolder();
			holder.title = (TextView) rowView.findViewById(R.id.title);
			holder.subtitle = (TextView) rowView.findViewById(R.id.subtitle);
			holder.price = (TextView) rowView.findViewById(R.id.price);
			
			holder.image = (ThreadedImageView) rowView.findViewById(R.id.image);
			holder.image.setScaleType(ImageView.ScaleType.CENTER_CROP);
			holder.image.init(null, null,   50, 50);
			holder.image.setRoundedCorner(5.0F);
			
			holder.rightArrow = (ImageView) rowView.findViewById(R.id.right_arrow);
			
			rowView.setTag(holder);
		}
		else {
			holder = (ViewHolder) rowView.getTag();
			holder.image.recycle();
		}
		DataRow row = items.get(position);
		
		// set thumbnail
		String imageUrl = row.getValue("thumbnail");
		// Rows without a thumbnail hide the image; visibility is set in both branches because the
		// row may be reused from a position that had one.
		if (!Utils.isEmpty(imageUrl)) {
			holder.image.setImageUrl(imageUrl);
			holder.image.setVisibility(View.VISIBLE);
		}
		else {
			holder.image.setVisibility(View.GONE);
		}
		
		// set title
		ViewBuilder.titleText(holder.title, row.getValue("name"));
		
		// set subtitle
		String subtitle = row.getValue("caption");				
		if (!Utils.isEmpty(subtitle)) {
			ViewBuilder.infoText(holder.subtitle, subtitle);
			holder.subtitle.setVisibility(View.VISIBLE);
		}
		else {
			holder.subtitle.setVisibility(View.GONE);
		}
		
		// set price
		ViewBuilder.infoText(holder.price, Utils.getCurrencyDisplay(row.getValue("price")));
		holder.price.setTypeface(Typeface.DEFAULT_BOLD);

		//background
		ViewBuilder.listViewRow(rowView, position, listHasBackground, holder.rightArrow);

		return rowView;
	}

	public void setItems (MenusSectionDataModel dataModel) {
		items.clear();
		items.addAll(dataModel.getItems());		
		notifyDataSetChanged();
	}


	/* (non-Javadoc)
	 * @see android.widget.AdapterView.OnItemClickListener#onItemClick(android.widget.AdapterView, android.view.View, int, long)
	 */
	@Override
	public void onItemClick(AdapterView<?> adapter, View view, int position, long id) {
		showPreview (position);
	}

	
	/**
	 * There is no else branch, so a tap on a row with an empty guid does nothing, unlike
	 * MenusListAdapter which shows a message.
	 */
	private void showPreview (int position) {
		DataRow row = items.get(position);
		String val = row.getValue("guid");
		
		if (!Utils.isEmpty(val)) {
			Intent intent = new Intent(context, MenusItemPreview.class);
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			intent.putExtra("com.zalralor.application.guid", val);
			intent.putExtra("com.zalralor.application.title", row.getValue("name"));
			context.startActivity(intent);
		}
	}
	

	/**
	 * Row containers
	 */
	private class ViewHolder {
		TextView title;
		TextView subtitle;
		TextView price;
		ThreadedImageView image;
		ImageView rightArrow;
	}

}
