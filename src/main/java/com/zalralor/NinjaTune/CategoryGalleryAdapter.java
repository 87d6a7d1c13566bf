/*
 * Builds text labels for a pick list of strings, drawing one of them as selected.
 */
package com.zalralor.NinjaTune;

import android.content.Context;
import android.graphics.Typeface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zalralor.framework.AbstractListAdapterObjects;
import com.zalralor.helpers.ThemeManager;

import java.util.ArrayList;

public class CategoryGalleryAdapter extends AbstractListAdapterObjects {
	
	public static final String TAG = CategoryGalleryAdapter.class.getName();
	private int currSelection;

	public CategoryGalleryAdapter(Context context) {
		super(context);
		}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// A new view is built for every position; convertView is not reused.
		LinearLayout innerLayout = new LinearLayout(context);
		innerLayout.setPadding(0, 10, 0, 10);
		TextView tv = new TextView(context);
		tv.setText((String) items.get(position));
		tv.setPadding(10, 3, 10, 3);
		tv.setTypeface(Typeface.SANS_SERIF, Typeface.BOLD);
		
		// Only the position equal to currSelection gets the title color and the tab background;
		// the rest use the info color.
		if (currSelection == position) {
			tv.setTextColor(ThemeManager.getListTextColorTitle().getDefaultColor());
			tv.setBackgroundDrawable(ThemeManager.getGalleryTabBackground(true));
			} else
				tv.setTextColor(ThemeManager.getListTextColorInfo().getDefaultColor());
		
		innerLayout.addView(tv);
		
		return innerLayout;
		}

	/**
	 * Replaces the labels and the selected index; currSelection is a position in the new items
	 * list.
	 */
	public void setItems(ArrayList<String> items, int currSelection) {
		this.items.clear();
		this.items.addAll(items);
		notifyDataSetChanged();
		this.currSelection = currSelection;
		}

	}
