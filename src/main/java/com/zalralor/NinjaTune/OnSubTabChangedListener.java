/*
 * Runs on each tab change of the TabHost it was built with. It ignores the tab id it is given,
 * reads the current index from the host, and sets each indicator's selected state to whether its
 * index matches.
 */
package com.zalralor.NinjaTune;

import android.view.View;
import android.widget.TabHost;
import android.widget.TabWidget;

/**
 * Keeps the indicator of the selected sub tab of a TabHost marked as selected.
 */
public class OnSubTabChangedListener implements TabHost.OnTabChangeListener {

	public static final String TAG = OnSubTabChangedListener.class.getName();

	private TabHost tabHost;

	public OnSubTabChangedListener(TabHost tabHost) {
		this.tabHost = tabHost;
	}

	@Override
	public void onTabChanged(String tabId) {
		TabWidget tabWidget = tabHost.getTabWidget();
		int current = tabHost.getCurrentTab();
		for (int i = 0; i < tabWidget.getTabCount(); i++) {
			View indicator = tabWidget.getChildTabViewAt(i);
			// Indicators the widget returns as null are skipped, so their state is left untouched.
			if (indicator != null) {
				indicator.setSelected(i == current);
			}
		}
	}
}
