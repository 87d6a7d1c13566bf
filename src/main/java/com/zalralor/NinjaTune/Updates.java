/*
 * Builds a screen holding a single "Recent" tab whose content is the UpdatesList activity, under a
 * themed background, a navigation bar and a media player view. onCreate clears a pending
 * notification, resets the tab host inherited from AbstractTabActivity and adds the one tab.
 * onResume reattaches the media player each time the screen comes back.
 */
package com.zalralor.NinjaTune;

import android.app.NotificationManager;
import android.content.Intent;
import android.os.Bundle;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.zalralor.framework.AbstractTabActivity;
import com.zalralor.helpers.ThemeManager;
import com.zalralor.views.MediaPlayerLayout;
import com.zalralor.views.NavigationBar;
import com.zalralor.views.TabView;

public class Updates extends AbstractTabActivity {

	public static final String TAG = Updates.class.getName();

	private NotificationManager noteMan;
	private MediaPlayerLayout mediaPlayer;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.updates);

		final RelativeLayout windowContainer = (RelativeLayout) findViewById(R.id.window_container);
		windowContainer.setBackgroundDrawable(ThemeManager.getWindowBackground());

		setTitle(getString(R.string.updates));

		// nuke any notifications for this tab:
		noteMan = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
		// The notification id is the hash of this class name, so only a notification posted under
		// that same hash is removed.
		noteMan.cancel(TAG.hashCode());

		super.initTabHost();

		mTabHost.setCurrentTab(0);
		// Empties the host so the tab added at the end of onCreate is its only tab.
		mTabHost.clearAllTabs();

		mediaPlayer = (MediaPlayerLayout) findViewById(R.id.media_player);

		new NavigationBar(this, "Updates", (LinearLayout) findViewById(R.id.navigation_container));

		final Intent intent = new Intent(this, UpdatesList.class);

		final TabView tabView = new TabView(this);
		tabView.init(getString(R.string.recent), ThemeManager.TAB_ACTIVE);
		mTabHost.addTab(mTabHost.newTabSpec(getString(R.string.recent)).setIndicator(tabView).setContent(intent));
	}

	@Override
	protected void onResume() {
		super.onResume();
		// The field is set in onCreate, which runs before onResume; the check covers a layout
		// lacking the media_player view.
		if (null != mediaPlayer) {
			mediaPlayer.reattach();
		}
	}
}
