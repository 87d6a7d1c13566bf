package com.zalralor.framework;

import android.content.Context;
import android.widget.BaseAdapter;

import java.util.ArrayList;

/**
 * Base of the adapters whose items are plain objects, such as the category gallery. Subclasses
 * supply getView.
 */
public abstract class AbstractListAdapterObjects extends BaseAdapter {

	protected Context context;
	protected ArrayList<Object> items = new ArrayList<Object>();

	public AbstractListAdapterObjects(Context context) {
		this.context = context;
	}

	public int getCount() {
		return items.size();
	}

	public Object getItem(int position) {
		return items.get(position);
	}

	public long getItemId(int position) {
		// The position doubles as the row id. getItem throws for a position outside
		// 0..getCount()-1.
		return position;
	}

}
