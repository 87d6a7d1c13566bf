package com.zalralor.framework;

import android.content.Context;
import android.graphics.Typeface;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseExpandableListAdapter;
import android.widget.TextView;

import com.zalralor.helpers.ThemeManager;
import com.zalralor.models.DataRow;

import java.util.ArrayList;
import java.util.Hashtable;

/**
 * Base of the expandable list adapters: rows are DataRows grouped under group names. The groups
 * are shown as themed headers; subclasses supply getChildView.
 */
public abstract class AbstractExpandableListAdapter extends
		BaseExpandableListAdapter {

	protected Context context;
	protected LayoutInflater mInflater;
	/**
	 * Start empty, so the list can be drawn before setItems is first called.
	 */
	protected ArrayList<String> groups = new ArrayList<String>();
	protected Hashtable<String, ArrayList<DataRow>> items = new Hashtable<String, ArrayList<DataRow>>();
	// row views cached by the subclass; subclasses create it
	protected SparseArray<View> views;
	protected boolean listHasBackground;

	public AbstractExpandableListAdapter(Context context) {
		this.context = context;
		this.mInflater = LayoutInflater.from(context);
	}

	/**
	 * @param listHasBackground true when the list is drawn over a custom background image.
	 */
	public void setListHasBackground(boolean listHasBackground) {
		this.listHasBackground = listHasBackground;
	}

	/**
	 * Replaces the content of the list.
	 * 
	 * @param groups The group names, in display order.
	 * @param items The rows of each group, keyed by group name.
	 */
	public void setItems(ArrayList<String> groups,
			Hashtable<String, ArrayList<DataRow>> items) {
		// The lists are kept, not copied. If they change later, notifyDataSetChanged must be
		// called again.
		this.groups = groups;
		this.items = items;
		notifyDataSetChanged();
	}

	public int getGroupCount() {
		return groups.size();
	}

	public int getChildrenCount(int groupPosition) {
		ArrayList<DataRow> children = items.get(groups.get(groupPosition));
		// A group with no entry in items shows as empty instead of failing.
		return children == null ? 0 : children.size();
	}

	public Object getGroup(int groupPosition) {
		return groups.get(groupPosition);
	}

	public Object getChild(int groupPosition, int childPosition) {
		// Asked only for positions below getChildrenCount, which is 0 for a group with no entry.
		return items.get(groups.get(groupPosition)).get(childPosition);
	}

	public long getGroupId(int groupPosition) {
		return groupPosition;
	}

	public long getChildId(int groupPosition, int childPosition) {
		return childPosition;
	}

	public boolean hasStableIds() {
		// Ids are plain positions, so they change whenever setItems reorders the data.
		return false;
	}

	/**
	 * A header with the group name, indented to leave room for the expand indicator.
	 */
	public View getGroupView(int groupPosition, boolean isExpanded,
			View convertView, ViewGroup parent) {
		TextView header;
		// A recycled header keeps the styling set when it was created; only its text is replaced.
		if (convertView instanceof TextView) {
			header = (TextView) convertView;
		} else {
			header = new TextView(context);
			header.setLayoutParams(new AbsListView.LayoutParams(
					ViewGroup.LayoutParams.MATCH_PARENT,
					ViewGroup.LayoutParams.WRAP_CONTENT));
			// Example: at density 1.5 the 40 dp indent becomes 60 px and the 8 dp top and bottom
			// padding becomes 12 px.
			float density = context.getResources().getDisplayMetrics().density;
			header.setPadding((int) (40 * density), (int) (8 * density), 0,
					(int) (8 * density));
			header.setTypeface(Typeface.DEFAULT_BOLD);
			header.setTextColor(ThemeManager.getListGroupTextColor());
			header.setBackgroundDrawable(ThemeManager
					.getSectionHeaderBackground());
		}
		header.setText(groups.get(groupPosition));
		return header;
	}

	public boolean isChildSelectable(int groupPosition, int childPosition) {
		return true;
	}

}
