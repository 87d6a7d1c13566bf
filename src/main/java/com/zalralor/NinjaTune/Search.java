package com.zalralor.NinjaTune;

import android.app.SearchManager;
import android.os.Bundle;
import android.view.View;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.zalralor.factory.ThreadFactory;
import com.zalralor.framework.AbstractListActivity;
import com.zalralor.helpers.Logger;
import com.zalralor.helpers.StringHelper;
import com.zalralor.helpers.ThemeManager;
import com.zalralor.models.DataRow;
import com.zalralor.models.EmptyPlistException;
import com.zalralor.models.SearchDataModel;

import java.util.ArrayList;

/**
 * The app's searchable activity: loads the results of the query handed over by the search dialog
 * (all types) and lists them through UpdatesListAdapter, which opens a tapped result by its
 * controller. An empty query searches nothing.
 */
public class Search extends AbstractListActivity {
	public static final String TAG = Search.class.getName();

	private RelativeLayout progress;
	private UpdatesListAdapter listAdapter;
	private ArrayList<DataRow> results;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.list);

		progress = (RelativeLayout) findViewById(R.id.progress_component_large);
		listAdapter = new UpdatesListAdapter(this);

		final ListView lv = getListView();
		lv.setOnItemClickListener(listAdapter);
		lv.setDivider(listDivider);
		lv.setDividerHeight(2);
		lv.setSelector(ThemeManager.getTransparentDrawable());
		setListAdapter(listAdapter);

		final String query = getIntent().getStringExtra(SearchManager.QUERY);
		// A missing or blank query searches nothing, and the spinner is never shown.
		if (query != null && query.trim().length() > 0) {
			search(query.trim());
		}
	}

	private void search(final String query) {
		progress.setVisibility(View.VISIBLE);
		// The model reads the feed on its own thread; results reach the UI through the handler.
		ThreadFactory.newThread(new Runnable() {
			public void run() {
				try {
					// results is written on this thread and read in resultsReady only after the
					// post.
					results = new SearchDataModel(confMan.getSearchUrl(query, null), context).getItems();
					handler.post(resultsReady);
				} catch (EmptyPlistException e) {
					handler.post(noResults);
				} catch (Exception e) {
					// String.valueOf turns a null message into the text "null".
					Logger.loge(TAG, String.valueOf(e.getMessage()));
					handler.post(error);
				}
			}
		}, StringHelper.buildString(TAG, "->", "search()")).start();
	}

	private Runnable resultsReady = new Runnable() {
		public void run() {
			listAdapter.setItems(results);
			progress.setVisibility(View.GONE);
		}
	};

	private Runnable noResults = new Runnable() {
		public void run() {
			progress.setVisibility(View.GONE);
			Toast.makeText(context, getString(R.string.error_no_search_results), Toast.LENGTH_SHORT).show();
		}
	};

	private Runnable error = new Runnable() {
		public void run() {
			progress.setVisibility(View.GONE);
		}
	};
}
