/*
 * Supplies the one or two rows of a menu item's info list: an optional description row and a price
 * row, both built from a DataRow passed to setItem. setItem pulls the caption and a formatted
 * price out of the row and calls notifyDataSetChanged, after which getCount and getView read those
 * strings. Each row view is inflated once, kept in a field and handed back on every later getView
 * call, so the rowView argument passed in is never reused.
 */
package com.zalralor.NinjaTune;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zalralor.framework.AbstractListAdapterHashMap;
import com.zalralor.helpers.StringHelper;
import com.zalralor.helpers.ThemeManager;
import com.zalralor.helpers.Utils;
import com.zalralor.helpers.ViewBuilder;
import com.zalralor.models.DataRow;
import com.zalralor.viewHolders.ActionRowViewHolder;
import com.zalralor.viewHolders.SingleTextViewHolder;

public class MenusItemInfoListAdapter extends AbstractListAdapterHashMap {
	public static final String TAG = MenusItemInfoListAdapter.class.getName();

	/**
	 * Row positions; PRICE_ROW also serves as the base row count in getCount and as the position
	 * index handed to ViewBuilder for both rows.
	 */
	public static final int DESCRIPTION_ROW = 0;				
	public static final int PRICE_ROW = 1;

	private DataRow item;
	private String description;	
	private String price;
	
	private int rowCnt;
	
	private View descView;
	private View priceView;
	
	public MenusItemInfoListAdapter(Context context) {
		super(context);
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see android.widget.Adapter#getView(int, android.view.View,
	 * android.view.ViewGroup)
	 */
	@Override
	public View getView(int position, View rowView, ViewGroup parent) {
		View  view;
		// Position 0 shows the description only when there is one; with an empty description the
		// single row at position 0 falls to the else branch and shows the price.
		if (position == DESCRIPTION_ROW  &&  !Utils.isEmpty(description)) {
			if (descView == null) {
				descView = getDescriptionRowView(parent);
			}
			view = descView;
		}
		else {
			if (priceView == null) {
				priceView = getPriceRowView(parent);
			}
			view = priceView;
		}
		
		return  view;
	}


	
	/* (non-Javadoc)
	 * @see android.widget.Adapter#getCount()
	 */
	@Override
	public int getCount() {
		int cnt = 0;
		
		// Zero rows until setItem has run; otherwise it counts up from 1 for the price, so a
		// caption such as "Grilled fish" gives 2 rows and an empty caption gives 1.
		if (description != null  ||  price != null) {
			rowCnt = PRICE_ROW;
			if (!Utils.isEmpty(description)) {
				rowCnt++;
			}
			cnt = rowCnt;
		}
		
		return cnt;
	}
	
	private View getDescriptionRowView(ViewGroup parent) {
		View rowView = mInflater.inflate(R.layout.simple_text_row, parent, false);		
		SingleTextViewHolder holder = new SingleTextViewHolder();
		rowView.setPadding(12, 15, 6, 10);

		holder.description = (TextView) rowView.findViewById(R.id.text);
		ViewBuilder.bodyText(holder.description, description);
		
		ViewBuilder.listViewRow(rowView, PRICE_ROW, listHasBackground, null, false);
		return rowView;
	}
	
	private View getPriceRowView(ViewGroup parent) {
		View rowView = mInflater.inflate(R.layout.action_row, parent, false);		
		ActionRowViewHolder holder = new ActionRowViewHolder();
		rowView.setTag(holder);
		rowView.setPadding(10, 7, 10, 15);
		rowView.findViewById(R.id.action_icon).setVisibility(View.GONE);	// hide action icon
		rowView.findViewById(R.id.right_arrow).setVisibility(View.GONE);	// hide right arrow
		
		holder.actionText = (TextView) rowView.findViewById(R.id.action_text);
		holder.contentWrapper = (RelativeLayout) rowView.findViewById(R.id.action_row_wrapper);
		holder.parentHasBackground = listHasBackground;

		ViewBuilder.actionRow(rowView, price, -1, PRICE_ROW);
		holder.contentWrapper.setBackgroundDrawable(ThemeManager.getMediaBoxBackground());
		holder.contentWrapper.setPadding(5, 15, 5, 15);
		holder.contentWrapper.setMinimumHeight(55);		
		
		return rowView;
	}
	
	public void setItem(DataRow item) {
		this.item = item;
		description = this.item.getValue("caption");
		
		// The raw price goes through Utils.getCurrencyDisplay, into the R.string.price format
		// string, then through StringHelper.replaceValues with a single and a double space; since
		// String.format returns a string, price is non-null from here on and getCount returns at
		// least 1.
		price = Utils.getCurrencyDisplay(this.item.getValue("price"));
		price = String.format(context.getString(R.string.price), price);
		price = StringHelper.replaceValues(price, " ", "  ");

		notifyDataSetChanged();
	}	
}
