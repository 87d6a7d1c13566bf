/*
 * Adapter for the extras child list. Each row is a string map: getView shows its title in an
 * action row, and onItemClick routes a tapped row by its url value. setItems replaces the whole
 * list and refreshes the view.
 */
package com.zalralor.NinjaTune;

import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.TextView;

import com.zalralor.framework.AbstractListAdapterHashtable;
import com.zalralor.helpers.LaunchActionHelper;
import com.zalralor.helpers.Utils;
import com.zalralor.helpers.ViewBuilder;
import com.zalralor.viewHolders.ActionRowViewHolder;

import java.util.ArrayList;
import java.util.Hashtable;

public class ExtrasChildrenListAdapter extends AbstractListAdapterHashtable {
	
	public static final String TAG = ExtrasChildrenListAdapter.class.getName();
	
	public ExtrasChildrenListAdapter(Context context) {
		super(context);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		
		View v = convertView;

		// New rows are inflated once and get a holder. Recycled rows keep theirs, so the padding
		// and background flag are set only at inflation.
		if(v == null) {
			v = mInflater.inflate(R.layout.action_row, parent, false);
			
			ActionRowViewHolder holder = new ActionRowViewHolder();
			holder.actionText = (TextView) v.findViewById(R.id.action_text);
			holder.actionText.setPadding(0, 0, 20, 0);
			holder.actionIcon = (ImageView) v.findViewById(R.id.action_icon);
			holder.rightArrow = (ImageView) v.findViewById(R.id.right_arrow);
			holder.parentHasBackground = listHasBackground;
			
			v.setTag(holder);
		}else{
	    	 // recycled view passed in as parameter
		        @SuppressWarnings("unused")
				ActionRowViewHolder holder = (ActionRowViewHolder) v.getTag();
		}
		
		ViewBuilder.actionRow(v, items.get(position).get("title"), -1, position);
		
		return v;
		
	}//End getView
	
	@SuppressWarnings("unchecked")
	public void setItems(ArrayList<Hashtable<String, String>> items){
		
		// Clears before adding, so repeated calls replace the list rather than append to it.
		this.items.clear();
		this.items.addAll(items);
		notifyDataSetChanged();
		
	}
	
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id){
		
		Hashtable<String, String> row = items.get(position);
		
		String extraId = row.get("id");
		String url = row.get("url");
		String title = row.get("title");
		
		// A row without a URL is another extras section, so ExtrasProxy fetches it by id and
		// decides how to show it. NEW_TASK is set because the adapter starts it from a plain
		// Context.
		if(Utils.isEmpty(url)){
			Intent intent = new Intent(context, ExtrasProxy.class);
	        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
	        intent.putExtra("com.zalralor.application.extraId", extraId);
			context.startActivity(intent);
		}else{
			
			// A row with a URL is handed to LaunchActionHelper; constructing it is the only call
			// made here.
			new LaunchActionHelper(context, url, "ExtrasChildrenList", title);
		}
	}
	
}
