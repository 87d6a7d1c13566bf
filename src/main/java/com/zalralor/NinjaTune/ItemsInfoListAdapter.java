/*
 * Turns a list of string-keyed rows into list rows that show an HTML description in a WebView, or
 * a plain title with an arrow, or nothing. The row's fields decide which of these appears.
 * setItems swaps in new rows and refreshes the list, and getView binds each row. Every row
 * inflated here gets its own WebView, which is kept so destroyWebViews can release them all.
 * Tapping a row that has a non-empty "id" opens ExtrasProxy with that id and the row's title.
 */
package com.zalralor.NinjaTune;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zalralor.framework.AbstractListAdapterHashtable;
import com.zalralor.helpers.Utils;
import com.zalralor.helpers.ViewBuilder;
import com.zalralor.helpers.WebHelper;
import com.zalralor.views.MoroWebViewClient;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

public class ItemsInfoListAdapter extends AbstractListAdapterHashtable {
	public static final String TAG = ItemsInfoListAdapter.class.getName();
	/**
	 * Holds every WebView that getView creates, one per inflated row. Nothing here removes
	 * entries, so destroyWebViews reaches each one.
	 */
	private List<WebView> webViews = new ArrayList<WebView>();
	
	
    public ItemsInfoListAdapter(Context context) {
		super(context);
	}

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        View rowView = convertView;
        ViewHolder holder = null;
        
        // Only a newly inflated row builds a holder and a WebView. A recycled row reuses the
        // holder stored in its tag, so each WebView stays with the row it was made for.
        if (rowView == null) {
            rowView = mInflater.inflate(R.layout.items_info_item_row, parent, false);
            
            holder = new ViewHolder();
            holder.title = (TextView) rowView.findViewById(R.id.title);
	        holder.webview = new WebView(context);
	        holder.webview.setWebViewClient(new MoroWebViewClient());	        
	        webViews.add(holder.webview);
	        holder.textContainer = (RelativeLayout) rowView.findViewById(R.id.text_container);
	        holder.webviewContainer = (RelativeLayout) rowView.findViewById(R.id.webview_container);
	        // The WebView is made in code rather than in the layout, and it fills its container.
	        holder.webviewContainer.addView(holder.webview, new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT));
	        holder.rightArrow = (ImageView) rowView.findViewById(R.id.right_arrow);

            rowView.setTag(holder);
        } else {
            holder = (ViewHolder) rowView.getTag();
        }
        
        Hashtable<String, String> row = items.get(position);
        String description = row.get("description");
        String extraTitle = row.get("title");
        
        // A description takes priority over the title: a row with both shows only the web content,
        // and listViewRow gets no arrow.
        if (!Utils.isEmpty(description)) {
        	String formattedContent = WebHelper.constructWebDetail(context, description, confMan);         
        	// If the formatted content is empty nothing is loaded, but the web containers are
        	// still made visible below.
        	if (!Utils.isEmpty(formattedContent)) {
        		WebHelper.loadWebPage(holder.webview, formattedContent);
        	}
        	
        	holder.textContainer.setVisibility(View.GONE);
        	holder.webview.setVisibility(View.VISIBLE);
        	holder.webviewContainer.setVisibility(View.VISIBLE);
        	holder.webview.setBackgroundColor(Color.TRANSPARENT);
        	ViewBuilder.listViewRow(rowView, position, listHasBackground, null);
        } else {
	        if (!Utils.isEmpty(extraTitle)) {
	        	holder.webviewContainer.setVisibility(View.GONE);
	        	holder.webview.setVisibility(View.GONE);
	        	holder.textContainer.setVisibility(View.VISIBLE);		        
		        ViewBuilder.titleText(holder.title, extraTitle);
		        ViewBuilder.listViewRow(rowView, position, listHasBackground, holder.rightArrow);
	        } else {
	        	holder.webviewContainer.setVisibility(View.GONE);
	        	holder.textContainer.setVisibility(View.GONE);
	        }
        }
        
        return rowView;
    }    
    
    /**
     * Copies the given rows into the existing list rather than keeping the caller's list. An empty
     * list clears the adapter.
     */
    public void setItems(ArrayList<Hashtable<String, String>> items) {
		this.items.clear();
		this.items.addAll(items);
    	notifyDataSetChanged();
	}
    
    /**
     * Destroys each tracked WebView. Entries are not removed from the list afterwards.
     */
    public void destroyWebViews() {
    	for (final WebView webView : webViews) {
    		webView.destroy();
    	}
    }

	/**
	 * Caches a row's child views in its tag so a recycled row skips the findViewById lookups.
	 */
	private class ViewHolder {
		TextView title;
		WebView webview;
		RelativeLayout textContainer;
		RelativeLayout webviewContainer;
		ImageView rightArrow;
	} 
	
	/**
	 * Rows without an id ignore taps. FLAG_ACTIVITY_NEW_TASK lets the start work from a context
	 * that is not an Activity.
	 */
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		Hashtable<String, String> row = items.get(position);
		String val = row.get("id");		
		if (!Utils.isEmpty(val)) {			
			Intent intent = new Intent(context, ExtrasProxy.class);
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			intent.putExtra("com.zalralor.application.extraId", val);
			intent.putExtra("com.zalralor.application.title", row.get("title"));
			context.startActivity(intent);
		}
	}
}
