/*
 * Lists recent updates fetched as a feed through the shared Cache, which calls back onDataReady or
 * onDataError on this activity. Each callback only stores its result and posts a Runnable to the
 * handler, so the adapter and progress views change on the handler's thread. Either path hides the
 * progress overlay and the title-bar spinner that getUpdates shows.
 */
package com.zalralor.NinjaTune;

import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.ListView;
import android.widget.RelativeLayout;

import com.zalralor.cache.Cache;
import com.zalralor.framework.AbstractListActivity;
import com.zalralor.helpers.ThemeManager;
import com.zalralor.models.UpdatesDataModel;

public class UpdatesList extends AbstractListActivity {
	public static final String TAG = UpdatesList.class.getName();

	private RelativeLayout progress;
	private UpdatesListAdapter listAdapter;
	private UpdatesDataModel updatesDataModel;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Window features must be requested before setContentView, otherwise the indeterminate
		// title spinner cannot be enabled.
		requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
		setContentView(R.layout.list);
		setProgressBarIndeterminateVisibility(true);

		progress = (RelativeLayout) findViewById(R.id.progress_component_large);
		listAdapter = new UpdatesListAdapter(this);

		final ListView lv = getListView();
		// The adapter also serves as the click listener, so taps reach its onItemClick.
		lv.setOnItemClickListener(listAdapter);
		lv.setDivider(listDivider);
		lv.setDividerHeight(2);
		lv.setSelector(ThemeManager.getTransparentDrawable());
		lv.setDrawingCacheEnabled(true);
		setListAdapter(listAdapter);

		getUpdates();
	}

	private void getUpdates() {
		progress.setVisibility(View.VISIBLE);
		setProgressBarIndeterminateVisibility(true);
		final String url = confMan.getUpdatesUrl();
		Cache.getInstance().getFeed(url, getApplicationContext(), false, "Updates", this);
	}
	
	@Override
	public void onDataError(Exception e) {
		handler.post(error);
	}

	@Override
	public void onDataReady(Object data) {
		// The cast assumes the Cache delivers an UpdatesDataModel for this feed; the field passes
		// the model on to updatesReady.
		updatesDataModel = (UpdatesDataModel)data;
		handler.post(updatesReady);
	}
	
	private Runnable updatesReady = new Runnable() {
		@Override
		public void run() {
			listAdapter.setItems(updatesDataModel.getUpdates(null));
			progress.setVisibility(View.GONE);
			setProgressBarIndeterminateVisibility(false);
		}
	};
	
	private Runnable error = new Runnable() {
		@Override
		public void run() {
			// On failure the list keeps whatever it already showed, which is nothing on first
			// load; only the indicators are hidden.
			progress.setVisibility(View.GONE);
			setProgressBarIndeterminateVisibility(false);
		}
	};
}
