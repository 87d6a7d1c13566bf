/*
 * Hosts the account-type list, wiring FriendsAccountTypesListAdapter to the list view and filling
 * it once on creation.
 */
package com.zalralor.NinjaTune;

import android.os.Bundle;
import android.view.View;

import com.zalralor.framework.AbstractListActivity;
import com.zalralor.helpers.ViewBuilder;

public class FriendsAccountTypesList extends AbstractListActivity
{
    public static final String TAG = FriendsAccountTypesList.class.getName();

    private FriendsAccountTypesListAdapter listAdapter;

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.list);

        ViewBuilder.windowBackground(findViewById(R.id.window_container));

        findViewById(R.id.progress_component_large).setVisibility(View.GONE);

        // The adapter keeps this activity's intent so it can later forward the title and deviceId
        // extras to FriendsInvite.
        listAdapter = new FriendsAccountTypesListAdapter(context, getIntent());
        listAdapter.setListHasBackground(hasCustomBgImage());
        ViewBuilder.listView(getListView(), listAdapter);
        listAdapter.setItems();
    }
}
