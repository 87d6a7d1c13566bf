/*
 * Lists menu sections and opens a section when a row is tapped. setItems replaces the list with
 * the sections of a MenusDataModel; getView binds each row's title and optional subtitle, reusing
 * inflated rows through a ViewHolder kept in the row's tag. onItemClick goes to showPreview, which
 * starts MenusSection for the row's guid, or calls MoroToast.makeText with no_preview_available
 * when the guid is empty.
 */
package com.zalralor.NinjaTune;

import android.content.Context;
import android.content.Intent;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.zalralor.framework.AbstractListAdapter;
import com.zalralor.helpers.Utils;
import com.zalralor.helpers.ViewBuilder;
import com.zalralor.models.DataRow;
import com.zalralor.models.MenusDataModel;
import com.zalralor.views.MoroToast;

/**
 * Adapter for list of sections.
 */
public class MenusListAdapter extends AbstractListAdapter {
	public static final String TAG = MenusListAdapter.class.getName();
	
	
	public MenusListAdapter(Context context) {
		super(context);
	}

	
	/* (non-Javadoc)
	 * @see android.widget.Adapter#getView(int, android.view.View, android.view.ViewGroup)
	 */
	@Override
	public View getView(int position, View rowView, ViewGroup parent) {
		ViewHolder holder;
		
		// A new row is inflated and its views looked up and styled once; a recycled row gets its
		// holder back from the tag, so every value below must be set on each call to replace what
		// the previous position left.
		if (rowView == null) {
			rowView = mInflater.inflate(R.layout.menus_list_row, parent, false);

			holder = new ViewHolder();
			holder.title = (TextView) rowView.findViewById(R.id.title);
			ViewBuilder.titleText(holder.title);
			
			holder.subtitle = (TextView) rowView.findViewById(R.id.subtitle);
			ViewBuilder.infoText(holder.subtitle);
			
			holder.rightArrow = (ImageView) rowView.findViewById(R.id.right_arrow);
		
			rowView.setTag(holder);
		}
		else {
			holder = (ViewHolder) rowView.getTag();
		}
		
		DataRow row = items.get(position);
		
		holder.title.setText(row.getValue("title"));

		// set subtitle 
		String subtitle = row.getValue("subtitle");				
		// Both branches set visibility and padding, since a recycled row may come from a position
		// in the other case; without a subtitle the title gets 7 top padding.
		if (!Utils.isEmpty(subtitle)) {
			holder.subtitle.setVisibility(View.VISIBLE);
			holder.subtitle.setText(subtitle);
			
			// adjust up for title to compensate added subtitle
			holder.title.setPadding(0, 0, 0, 0);
		}
		else {
			holder.subtitle.setVisibility(View.GONE);
			holder.title.setPadding(0, 7, 0, 0);
		}

		//background
		ViewBuilder.listViewRow(rowView, position, listHasBackground, holder.rightArrow);

		return rowView;
	}

	
	/* (non-Javadoc)
	 * @see android.widget.AdapterView.OnItemClickListener#onItemClick(android.widget.AdapterView, android.view.View, int, long)
	 */
	@Override
	public void onItemClick(AdapterView<?> adapter, View view, int position, long id) {
		showPreview(position);
	}	
	
	public void setItems (MenusDataModel dataModel) {
		items.clear();
		items.addAll(dataModel.getSections());
		notifyDataSetChanged();
	}

	
	/**
	 * The guid and title go to MenusSection as extras; FLAG_ACTIVITY_NEW_TASK lets startActivity
	 * work when context is not an Activity.
	 */
	public void showPreview (int position) {
		DataRow row = items.get(position);
		String val = row.getValue("guid");
		
		if (!Utils.isEmpty(val)) {
			Intent intent = new Intent(context, MenusSection.class);
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			intent.putExtra("com.zalralor.application.guid", val);
			intent.putExtra("com.zalralor.application.title", row.getValue("title"));
			context.startActivity(intent);
		}
		else {
			MoroToast.makeText(context, R.string.no_preview_available, Toast.LENGTH_SHORT, Gravity.CENTER_VERTICAL);
		}
	}
	

	/**
	 * Row containers
	 */
	private class ViewHolder {
		TextView title;
		TextView subtitle;
		ImageView rightArrow;
	}
}
