package com.zalralor.framework;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.BaseAdapter;

import com.zalralor.helpers.ConfigurationManager;

import java.util.ArrayList;
import java.util.Hashtable;

/**
 * Base of the list adapters whose rows are Hashtables of strings. Subclasses supply getView.
 */
public abstract class AbstractListAdapterHashtable extends BaseAdapter implements
		AdapterView.OnItemClickListener {

	protected Context context;
	protected ConfigurationManager confMan;
	protected LayoutInflater mInflater;
	/**
	 * Hashtable rejects null keys and values, so a row cannot hold a null field. Asking for an
	 * absent key gives null.
	 */
	protected ArrayList<Hashtable<String, String>> items = new ArrayList<Hashtable<String, String>>();
	protected boolean listHasBackground;

	public AbstractListAdapterHashtable(Context context) {
		this.context = context;
		// The configuration is fetched once here. Subclasses read confMan rather than asking again
		// for each row.
		this.confMan = ConfigurationManager.getConfig(context);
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
		return items.get(position);
	}

	/**
	 * The position doubles as the row id, so an id names a different row once items change.
	 */
	public long getItemId(int position) {
		return position;
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
	}

}
