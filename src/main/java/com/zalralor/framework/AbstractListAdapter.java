package com.zalralor.framework;

import android.content.Context;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.BaseAdapter;

import com.zalralor.models.DataRow;

import java.util.ArrayList;

/**
 * Base of the list adapters whose rows are DataRows. Subclasses supply getView.
 */
public abstract class AbstractListAdapter extends BaseAdapter implements
		AdapterView.OnItemClickListener {

	protected Context context;
	protected LayoutInflater mInflater;
	protected ArrayList<DataRow> items = new ArrayList<DataRow>();
	// row views cached by position; subclasses create it
	protected SparseArray<View> views;
	protected boolean listHasBackground;

	public AbstractListAdapter(Context context) {
		this.context = context;
		this.mInflater = LayoutInflater.from(context);
	}

	/**
	 * @param listHasBackground true when the list is drawn over a custom background image.
	 */
	public void setListHasBackground(boolean listHasBackground) {
		this.listHasBackground = listHasBackground;
	}

	public void clearItems() {
		items.clear();
		// Tells the attached list to redraw, so it stops asking for positions that no longer
		// exist.
		notifyDataSetChanged();
	}

	public int getCount() {
		return items.size();
	}

	public Object getItem(int position) {
		// Throws IndexOutOfBoundsException for a position outside 0..getCount()-1.
		return items.get(position);
	}

	/**
	 * The position doubles as the row id, so an id names a different row once items change. Stable
	 * ids are not reported, as BaseAdapter leaves hasStableIds false.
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
