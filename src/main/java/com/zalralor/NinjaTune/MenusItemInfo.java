/*
 * Shows one menu item that the caller passes as a serialized DataRow: its name becomes a header
 * above a divider-less list, and the adapter receives the row to display.
 */
package com.zalralor.NinjaTune;

import android.os.Bundle;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.zalralor.framework.AbstractListActivity;
import com.zalralor.helpers.ViewBuilder;
import com.zalralor.models.DataRow;
import com.zalralor.views.HeaderTextView;

public class MenusItemInfo extends AbstractListActivity {

	public final static String TAG = MenusItemInfo.class.getName();

	private MenusItemInfoListAdapter listAdapter;
	private DataRow item;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.list_simple);
		super.initBackground();
		ViewBuilder.windowBackground(findViewById(R.id.window_container));

		

		// Precondition: extras must be present and hold the DataRow under this key; both are
		// dereferenced with no null check.
		item = (DataRow) extras.getSerializable("com.zalralor.application.dataRowObjects");
		HeaderTextView titleHeader = new HeaderTextView(context, item.getValue("name"));
		
		LinearLayout lvHeaderLayout = new LinearLayout(context);
		lvHeaderLayout.setOrientation(LinearLayout.VERTICAL);
		lvHeaderLayout.addView(titleHeader);
		
		listAdapter = new MenusItemInfoListAdapter(context);
		listAdapter.setListHasBackground(this.hasCustomBgImage());
		// The header layout is attached through listViewWithHeader before setItem hands the row to
		// the adapter.
		ListView lv = ViewBuilder.listViewWithHeader(getListView(), listAdapter, lvHeaderLayout, false);
		lv.setDividerHeight(0);
		
		listAdapter.setItem(item);
	}

	@Override
	protected String getBackgroundImageUrl() {
		return confMan.getMenusBackgroundUrl();
	}
}
