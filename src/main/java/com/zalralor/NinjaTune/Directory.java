/*
 * Shows items from the Items feed as a coverflow, with a category gallery above it when the feed
 * returns more than one group. onCreate wires both widgets and the header bar, then getItems
 * starts the cached fetch with this activity as the callback. onDataReady stores the items and
 * groups and posts itemsReady, then groupsReady. Those fill the adapters, honour an autostart item
 * id or a selection restored across a configuration change, and hide the progress view. After
 * that, the coverflow and gallery listeners keep each other's selection in step through the data
 * model's item-to-group mappings.
 */
package com.zalralor.NinjaTune;

import android.content.Intent;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.Gallery;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zalralor.cache.Cache;
import com.zalralor.coverflow.CoverAdapterView;
import com.zalralor.coverflow.CoverFlow;
import com.zalralor.framework.AbstractActivity;
import com.zalralor.framework.AbstractCoverflowActivity;
import com.zalralor.helpers.Logger;
import com.zalralor.helpers.ThemeManager;
import com.zalralor.helpers.Utils;
import com.zalralor.helpers.ViewBuilder;
import com.zalralor.models.ItemsDataModel;
import com.zalralor.views.UtilityBar;

import java.util.ArrayList;

public class Directory extends AbstractCoverflowActivity {
	public static final String TAG = Directory.class.getName();
	private int itemType;
	private ItemsDataModel dataModel;
	private CoverFlowImageAdapter imageAdapter;
	private CategoryGalleryAdapter galleryAdapter;
	private Gallery gallery;
	private ArrayList<String> groups;
	private boolean hasGroups;
	private String sectionTitle, url;
	private Integer lastSelectedIdx;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.items);

		// The item type selects the feed URL in getItems and is also passed to ItemsList and
		// ItemsPreview in their intents.
		itemType = 6;

		coverFlow = (CoverFlow) findViewById(R.id.coverflow);

		imageAdapter = new CoverFlowImageAdapter(this, "img");
		coverFlow.setCallbackDuringFling(false);
		coverFlow.setAdapter(imageAdapter);
		coverFlow.setOnItemClickListener(new OnCoverflowItemClickListener());
		coverFlow.setOnItemSelectedListener(new OnCoverflowItemSelectedListener());
		coverFlow.setAnimationCacheEnabled(false);

		registerForContextMenu(coverFlow);

		title = (TextView) findViewById(R.id.title);
		ViewBuilder.coverFlowTitleText(title);

		progress = (RelativeLayout) findViewById(R.id.progress_component_large);
		gallery = (Gallery) findViewById(R.id.gallery);
		gallery.setBackgroundDrawable(ThemeManager.getWindowBackground());
		galleryAdapter = new CategoryGalleryAdapter(context);
		gallery.setAdapter(galleryAdapter);
		gallery.setCallbackDuringFling(false);
		gallery.setOnItemClickListener(new OnCategoryGalleryItemClickListener());
		gallery.setAnimationCacheEnabled(false);
		// Null on a fresh start; after a configuration change it is the gallery or coverflow
		// position that onRetainNonConfigurationInstance returned.
		lastSelectedIdx = (Integer) getLastNonConfigurationInstance();

		sectionTitle = confMan.getAppName();
		// With extras but no activityIndex, the default of -1 keeps the app name as title; the
		// "Directory" title is used only when extras is null.
		if (this.extras != null) {
			int activityIndex = extras.getInt("com.zalralor.application.activityIndex", -1);
			if (activityIndex > -1) {
				sectionTitle = Utils.getTitle("DirectoryViewController", context, activityIndex);
			}

		} else {
			sectionTitle = Utils.getTitle("Directory", context);
		}

		headerBar = (UtilityBar) findViewById(R.id.header_bar);
		headerBar.setIsHeaderBar(true);
		headerBar.setToggleButton(true);
		headerBar.setToggleCaption(getString(R.string.list));
		headerBar.setToggleListener(new OnToggleClickListener());
		headerBar.setController("DirectoryViewController");
		headerBar.setHeaderTitle(sectionTitle);
		headerBar.configure("Directory", "0", "0");

		getItems();
	}

	/**
	 * No menu entries are added: a long press opens ImagePreview for the selected item's "img"
	 * value, using the selected item id as the index into items.
	 */
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		Intent intent = new Intent(context, ImagePreview.class);
		intent.putExtra("com.zalralor.application.thumbnail",
				items.get((int) coverFlow.getSelectedItemId()).getValue("img"));
		intent.putExtra("com.zalralor.application.id", "");
		intent.putExtra("com.zalralor.application.title", sectionTitle);

		startActivity(intent);
	}

	private void getItems() {
		url = confMan.getItemsUrl(itemType, categoryId);

		progress.setVisibility(View.VISIBLE);
		// The final argument is the fetch timeout in milliseconds.
		Cache.getInstance().getFeed(url, context, false, "Items", this, Cache.TIMEOUT_EXTENDED);
	}

	@Override
	protected String getImageKey() {
		return "img";
	}

	@Override
	public Object onRetainNonConfigurationInstance() {
		super.onRetainNonConfigurationInstance();

		return hasGroups
				? gallery.getSelectedItemPosition()
				: coverFlow.getSelectedItemPosition();
	}

	@Override
	public void onDataReady(Object data) {
		this.dataModel = (ItemsDataModel) data;
		this.items = dataModel.getItems();
		this.groups = dataModel.getGroups();

		preFetchImages();

		// Both runnables go to the same handler and run in post order, so the coverflow is filled
		// before groupsReady may move its selection.
		handler.post(itemsReady);
		handler.post(groupsReady);
	}

	private class OnToggleClickListener implements View.OnClickListener {
		@Override
		public void onClick(View v) {
			Intent intent = new Intent(context, ItemsList.class);
			intent.putExtra("com.zalralor.application.section", "Directory");
			intent.putExtra("com.zalralor.application.controller", "DirectoryViewController");
			intent.putExtra("com.zalralor.application.itemType", itemType);
			startActivity(intent);
		}
	}

	private class OnCategoryGalleryItemClickListener implements AdapterView.OnItemClickListener {
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			if (position >= 0) {
				int idx = position; 
				
				// Errors such as an out-of-range index or a model not yet loaded are only logged.
				try {
					// A positive id maps the tapped group to its first item; with id 0, as
					// groupsReady passes, the position is used directly as the coverflow index, so
					// a replayed click at position 2 selects coverflow item 2.
					if (id > 0)
						// make sure we set the coverflow to this item first
						idx = dataModel.getFirstItemPositionForGroup(groups.get(position));
					
					coverFlow.setSelection(idx, true);
					
					// update the selected category if more than 1 category exists
					if (groups.size() > 1)
						galleryAdapter.setItems(groups, position);
					
				} catch (Exception e) {
					Logger.logd(AbstractActivity.TAG_, "An error occured trying to fetch coverlow item.");
				}
			}
		}
	}

	private void showDetail(int position) {
		Intent intent = new Intent(context, ItemsPreview.class);
		intent.putExtra("com.zalralor.application.guid", items.get(position).getValue("id"));
		intent.putExtra("com.zalralor.application.itemType", itemType);
		intent.putExtra("com.zalralor.application.title", sectionTitle);
		startActivity(intent);
	}

	private class OnCoverflowItemClickListener implements CoverAdapterView.OnItemClickListener {
		@Override
		public void onItemClick(CoverAdapterView<?> parent, View view, int position, long id) {
			showDetail(position);
		}
	}

	private class OnCoverflowItemSelectedListener implements CoverAdapterView.OnItemSelectedListener {
		@Override
		public void onItemSelected(CoverAdapterView<?> parent, View view, int position, long id) {
			title.setText(items.get(position).getValue("title"));
			
			// With several groups, the gallery follows the coverflow: the selected item's group is
			// highlighted and selected, so swiping across a group boundary moves the gallery too.
			if (groups.size() > 1) {
				int galItemIndex = dataModel.getGroupPositionForItem(position);
				galleryAdapter.setItems(groups, galItemIndex);
				gallery.setSelection(galItemIndex);
			}
		}

		@Override
		public void onNothingSelected(CoverAdapterView<?> parent) {}
	}

	/**
	 * An autostart id opens that item's detail once and is then cleared so a later load does not
	 * reopen it; -1 means the id is not in the feed. Otherwise, without groups, a restored
	 * coverflow position is reapplied.
	 */
	private Runnable itemsReady = new Runnable() {
		@Override
		public void run() {
			imageAdapter.setItems(items);

			//check if there is an itemId in the bundle,
			//if yes then start preview for that id
			if (autostartDetailSectionId != null) {
				int position = dataModel.getPosition(autostartDetailSectionId);
				if (position != -1)
					showDetail(position);

				autostartDetailSectionId = null; // no longer needed

			} else if (!hasGroups && lastSelectedIdx != null) {
				coverFlow.setSelection(lastSelectedIdx);
			}
		}
	};

	/**
	 * The gallery shows only with two or more groups. A restored index selects that group and
	 * replays a gallery click with id 0 to move the coverflow, then is cleared so it applies once.
	 * Run after itemsReady, this hides the progress view.
	 */
	private Runnable groupsReady = new Runnable() {
		@Override
		public void run() {
			if (groups.size() > 1) {
				gallery.setVisibility(View.VISIBLE);
				if (lastSelectedIdx != null) {
					galleryAdapter.setItems(groups, lastSelectedIdx);
					gallery.setSelection(lastSelectedIdx, false);
					gallery.getOnItemClickListener().onItemClick(null, null, lastSelectedIdx, 0);
					lastSelectedIdx = null;
					
				} else
					galleryAdapter.setItems(groups, 0);
				
			} else {
				gallery.setVisibility(View.GONE);
			}

			progress.setVisibility(View.GONE);
		}
	};
}
