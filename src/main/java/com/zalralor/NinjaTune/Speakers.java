/*
 * Builds the header, the coverflow and its image adapter, then asks the feed cache for the items
 * of itemType in the activity's category, using the extended timeout. onDataReady stores the model
 * and its items, prefetches images and posts itemsReady. That runnable fills the adapter, then
 * either opens an autostart detail or restores the retained selection. A tap opens a speaker's
 * detail, selecting one shows its title, and a long press opens its image. The selected position
 * survives a configuration change and is read back in onCreate.
 */
package com.zalralor.NinjaTune;

import android.content.Intent;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.View;
import android.view.Window;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zalralor.cache.Cache;
import com.zalralor.coverflow.CoverAdapterView;
import com.zalralor.coverflow.CoverFlow;
import com.zalralor.framework.AbstractCoverflowActivity;
import com.zalralor.helpers.Utils;
import com.zalralor.helpers.ViewBuilder;
import com.zalralor.models.ItemsDataModel;
import com.zalralor.views.UtilityBar;

/**
 * Coverflow screen of the speakers (items of type 5), with a header toggle to their list.
 */
public class Speakers extends AbstractCoverflowActivity {
	public static final String TAG = Speakers.class.getName();
	/**
	 * Set once in onCreate and passed to the feed URL, the detail screen and the list toggle.
	 */
	private int itemType;
	private ItemsDataModel dataModel;
	private CoverFlowImageAdapter imageAdapter;
	private String sectionTitle, url;
	/**
	 * Coverflow position retained across a configuration change; it is null on a fresh start.
	 */
	private Integer lastSelectedIdx;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.items);

		itemType = 5;

		// With extras and an activityIndex of 0 or more, the indexed controller title is used.
		// With extras but no index, the app name stays. Without extras, the unindexed Speakers
		// title is used.
		sectionTitle = confMan.getAppName();
		if (extras != null) {
			int activityIndex = extras.getInt("com.zalralor.application.activityIndex", -1);
			if (activityIndex > -1) {
				sectionTitle = Utils.getTitle("SpeakersViewController", context, activityIndex);
			}

		} else {
			sectionTitle = Utils.getTitle("Speakers", context);
		}

		headerBar = (UtilityBar) findViewById(R.id.header_bar);
		headerBar.setIsHeaderBar(true);
		headerBar.setToggleButton(true);
		headerBar.setToggleCaption(getString(R.string.list));
		headerBar.setToggleListener(new OnToggleClickListener());
		headerBar.setController("SpeakersViewController");
		headerBar.setHeaderTitle(sectionTitle);
		headerBar.configure(confMan.getCommentType("item"), "0", "0");

		progress = (RelativeLayout) findViewById(R.id.progress_component_large);

		coverFlow = (CoverFlow) findViewById(R.id.coverflow);

		// The adapter reads each item's img value, the same key getImageKey returns.
		imageAdapter = new CoverFlowImageAdapter(this, "img");
		coverFlow.setCallbackDuringFling(false);
		coverFlow.setAdapter(imageAdapter);
		coverFlow.setOnItemClickListener(new OnSpeakerClickListener());
		coverFlow.setOnItemSelectedListener(new OnSpeakerSelectedListener());

		lastSelectedIdx = (Integer) getLastNonConfigurationInstance();

		// This registration lets a long press on the flow reach onCreateContextMenu.
		registerForContextMenu(coverFlow);

		title = (TextView) findViewById(R.id.title);
		ViewBuilder.coverFlowTitleText(title);

		getItems();
	}

	private void getItems() {
		progress.setVisibility(View.VISIBLE);

		// The URL built from itemType and categoryId is also kept in a field.
		url = confMan.getItemsUrl(itemType, categoryId);
		Cache.getInstance().getFeed(url, context, false, "Items", this, Cache.TIMEOUT_EXTENDED);
	}

	private void showDetail(int position) {
		// Opens the detail by the item's id value, passing the section title and the item type
		// along.
		Intent intent = new Intent(context, ItemsPreview.class);
		intent.putExtra("com.zalralor.application.guid", items.get(position).getValue("id"));
		intent.putExtra("com.zalralor.application.title", sectionTitle);
		intent.putExtra("com.zalralor.application.itemType", itemType);
		startActivity(intent);
	}

	private Runnable itemsReady = new Runnable() {
		@Override
		public void run() {
			imageAdapter.setItems(items);

			// An autostart id opens that speaker's detail once, in place of restoring the
			// selection.
			if (autostartDetailSectionId != null) {
				// getPosition gives -1 for an id that is not in the feed, in which case nothing
				// opens. The id is cleared either way.
				int position = dataModel.getPosition(autostartDetailSectionId);
				if (position != -1)
					showDetail(position);

				autostartDetailSectionId = null;

			} else if (lastSelectedIdx != null) {
				// This branch is reached only when there is no autostart id.
				coverFlow.setSelection(lastSelectedIdx);
			}
			progress.setVisibility(View.GONE);
		}
	};

	private class OnSpeakerClickListener implements CoverAdapterView.OnItemClickListener {
		@Override
		public void onItemClick(CoverAdapterView<?> parent, View view, int position, long id) {
			showDetail(position);
		}
	}

	private class OnSpeakerSelectedListener implements CoverAdapterView.OnItemSelectedListener {
		@Override
		public void onItemSelected(CoverAdapterView<?> parent, View view, int position, long id) {
			// Sets the title label to the selected item's title value.
			title.setText(items.get(position).getValue("title"));
		}

		@Override
		public void onNothingSelected(CoverAdapterView<?> parent) {}
	}

	@Override
	protected String getImageKey() {
		return "img";
	}

	@Override
	public Object onRetainNonConfigurationInstance() {
		// The superclass's value is discarded. Only the selected position is retained, and
		// onCreate reads it back into lastSelectedIdx.
		super.onRetainNonConfigurationInstance();

		return coverFlow.getSelectedItemPosition();
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		// No menu entries are added. A long press instead opens the selected speaker's image in
		// ImagePreview, with an empty id and the section title.
		Intent intent = new Intent(context, ImagePreview.class);
		intent.putExtra("com.zalralor.application.thumbnail",
				items.get((int) coverFlow.getSelectedItemId()).getValue("img"));
		intent.putExtra("com.zalralor.application.id", "");
		intent.putExtra("com.zalralor.application.title", sectionTitle);
		startActivity(intent);
	}

	@Override
	public void onDataReady(Object data) {
		dataModel = (ItemsDataModel) data;
		items = dataModel.getItems();
		// The model, the items and the image prefetch are all handled before itemsReady is posted,
		// so the runnable finds the items in place.
		preFetchImages();
		handler.post(itemsReady);
	}

	private class OnToggleClickListener implements View.OnClickListener {
		@Override
		public void onClick(View v) {
			Intent intent = new Intent(context, ItemsList.class);
			intent.putExtra("com.zalralor.application.section", "Speakers");
			intent.putExtra("com.zalralor.application.controller", "SpeakersViewController");
			intent.putExtra("com.zalralor.application.itemType", itemType);
			// If an ItemsList is already in the task, the activities above it are closed instead
			// of a second copy being stacked on top.
			intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(intent);
		}
	}
}
