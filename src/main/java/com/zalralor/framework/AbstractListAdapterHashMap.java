package com.zalralor.framework;

import android.content.Context;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.BaseAdapter;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Base of the list adapters whose rows are HashMaps. Subclasses supply getView.
 */
public abstract class AbstractListAdapterHashMap extends BaseAdapter implements
		AdapterView.OnItemClickListener {

	protected Context context;
	protected LayoutInflater mInflater;
	protected ArrayList<HashMap<String, Object>> items = new ArrayList<HashMap<String, Object>>();
	// row views cached by position; subclasses create it
	protected SparseArray<View> views;
	protected boolean listHasBackground;

	public AbstractListAdapterHashMap(Context context) {
		this.context = context;
		this.mInflater = LayoutInflater.from(context);
	}

	/**
	 * @param listHasBackground true when the list is drawn over a custom background image.
	 */
	public void setListHasBackground(boolean listHasBackground) {
		this.listHasBackground = listHasBackground;
	}

	public int getCount() {
		return items.size();
	}

	public Object getItem(int position) {
		// Throws IndexOutOfBoundsException for a position outside 0..getCount()-1.
		return items.get(position);
	}

	/**
	 * The position doubles as the row id, so an id names a different row once items change.
	 */
	public long getItemId(int position) {
		return position;
	}

	/**
	 * Taps do nothing unless a subclass overrides this.
	 */
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
	}

}
