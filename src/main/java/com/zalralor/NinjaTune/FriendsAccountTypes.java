/*
 * Shows a single-tab screen whose tab hosts FriendsAccountTypesList. The title is the caller's
 * title followed by the follow_more string. The new title and the caller's deviceId go into the
 * tab's intent, so the list can forward them when a row is chosen.
 */
package com.zalralor.NinjaTune;

import android.content.Intent;
import android.os.Bundle;
import android.widget.LinearLayout;

import com.zalralor.framework.AbstractTabActivity;
import com.zalralor.helpers.ThemeManager;
import com.zalralor.helpers.ViewBuilder;
import com.zalralor.views.NavigationBar;
import com.zalralor.views.TabView;

public class FriendsAccountTypes extends AbstractTabActivity {

    public static final String TAG = FriendsAccountTypes.class.getName();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.friends_account_types);

        // The incoming title extra must be present, since the StringBuffer constructor throws
        // NullPointerException for null. For a caller title of "Artist", the result is "Artist / "
        // plus the follow_more text.
        StringBuffer sb = new StringBuffer(extras.getString("com.zalralor.application.title"));
        sb.append(" / ").append(getString(R.string.follow_more));
        setTitle(sb.toString());

        ViewBuilder.windowBackground(findViewById(R.id.window_container));

        // mTabHost is set up by this call, so it must come before the tab calls below.
        super.initTabHost();

        mTabHost.setCurrentTab(0);
        mTabHost.clearAllTabs();

        Intent intent = new Intent(context, FriendsAccountTypesList.class);
        intent.putExtra("com.zalralor.application.title", this.getTitle());
        intent.putExtra("com.zalralor.application.deviceId", extras.getString("com.zalralor.application.deviceId"));

        TabView tabView = new TabView(this);
        tabView.init(getString(R.string.find_friends), ThemeManager.TAB_ACTIVE);

        mTabHost.addTab(mTabHost.newTabSpec(getString(R.string.find_friends)).setIndicator(tabView).setContent(intent));

        // Get a reference to our bottom navigation bar
        @SuppressWarnings("unused")
        NavigationBar nb = new NavigationBar(this, "Updates",
                (LinearLayout) findViewById(R.id.navigation_container));
    }
}
