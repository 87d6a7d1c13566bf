/*
 * Shows the discography feed as a coverflow of album covers with the selected album's title
 * beneath. onCreate sets the header title and list toggle and wires the coverflow and media
 * player. getAlbums then starts the cached fetch, whose result reaches onDataReady. That stores
 * the rows and posts albumsReady, which fills the adapter, opens an autostart album or restores a
 * position kept across a configuration change, and hides the progress view. Tapping an album opens
 * DiscographyPreview by its "guid", and the header toggle switches to DiscographyList.
 */
package com.zalralor.NinjaTune;

import android.content.Intent;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.MotionEvent;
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
import com.zalralor.models.DiscographyDataModel;
import com.zalralor.views.MediaPlayerLayout;
import com.zalralor.views.UtilityBar;

public class Discography extends AbstractCoverflowActivity {
	public static final String TAG = Discography.class.getName();
	private CoverFlowImageAdapter listAdapter;
	private DiscographyDataModel dataModel;
	private String sectionTitle, url;
	private Integer lastSelectedIdx;
	private MediaPlayerLayout mediaPlayer;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.discography);
		
		sectionTitle = confMan.getAppName();
		// With extras but no activityIndex, the default of -1 keeps the app name as title; the
		// "Discography" title applies only when extras is null.
		if (extras != null) {
			int activityIndex = extras.getInt("com.zalralor.application.activityIndex", -1);
			if (activityIndex > -1) {
				sectionTitle = Utils.getTitle("DiscViewController", context, activityIndex);
			}

		} else {
			sectionTitle = Utils.getTitle("Discography", context);
		}

		headerBar = (UtilityBar) findViewById(R.id.header_bar);
		headerBar.setIsHeaderBar(true);
		headerBar.setToggleButton(true);
		headerBar.setToggleCaption(getString(R.string.list));
		headerBar.setToggleListener(new OnToggleClickListener());
		headerBar.setController("DiscViewController");
		headerBar.setHeaderTitle(sectionTitle);
		headerBar.configure("Discography", "0", "0");

		coverFlow = (CoverFlow) findViewById(R.id.coverflow);

		// Covers are drawn from each row's "cfimage" value, the same key getImageKey returns.
		listAdapter = new CoverFlowImageAdapter(this, "cfimage");

		coverFlow.setAdapter(listAdapter);
		coverFlow.setCallbackDuringFling(false);
		coverFlow.setOnItemClickListener(new onDiscItemClickListener());
		coverFlow.setOnItemSelectedListener(new OnDiscItemSelectedListener());
		// Returning false lets the coverflow still handle the touch. The listener only collapses
		// the open player.
		coverFlow.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if (confMan.isMusicSection() && mediaPlayer.isPlayerOpen)
					mediaPlayer.setPlayerUiState(MediaPlayerLayout.PLAYER_UI_STATE_CLOSED);
				
				return false;
			}
		});

		registerForContextMenu(coverFlow);
		// Null on a fresh start, otherwise the coverflow position returned by
		// onRetainNonConfigurationInstance before the configuration change.
		lastSelectedIdx = (Integer) getLastNonConfigurationInstance();

		progress = (RelativeLayout) findViewById(R.id.progress_component_large);
		mediaPlayer = (MediaPlayerLayout) findViewById(R.id.media_player);
		title = (TextView) findViewById(R.id.title);
		ViewBuilder.coverFlowTitleText(title);

		getAlbums();
	}

	private void getAlbums() {
		progress.setVisibility(View.VISIBLE);
		url = confMan.getDiscographyUrl(categoryId);
		// The fetch may take up to the extended timeout of one minute.
		Cache.getInstance().getFeed(url, context, false, "Discography", this, Cache.TIMEOUT_EXTENDED);
	}

	@Override
	protected String getImageKey() {
		return "cfimage";
	}

	@Override
	public Object onRetainNonConfigurationInstance() {
		super.onRetainNonConfigurationInstance();

		return coverFlow.getSelectedItemPosition();
	}

	@Override
	protected void onResume() {
		super.onResume();
		// reattach runs on every return to the foreground; the null check covers a layout without
		// a media_player view, where findViewById returns null.
		if (mediaPlayer != null)
			mediaPlayer.reattach();
	}

	/**
	 * No menu entries are added: a long press opens ImagePreview for the selected album's
	 * "fullsize" image, using the selected item id as the index into items.
	 */
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		Intent intent = new Intent(context, ImagePreview.class);
		intent.putExtra("com.zalralor.application.thumbnail",
				items.get((int) coverFlow.getSelectedItemId()).getValue("fullsize"));
		intent.putExtra("com.zalralor.application.id", "");
		intent.putExtra("com.zalralor.application.title", sectionTitle);

		startActivity(intent);
	}

	@Override
	public void onDataReady(Object data) {
		dataModel = (DiscographyDataModel) data;
		items = dataModel.getData();

		preFetchImages();

		handler.post(albumsReady);
	}

	private class OnToggleClickListener implements View.OnClickListener {
		@Override
		public void onClick(View v) {
			Intent intent = new Intent(context, DiscographyList.class);
			// FLAG_ACTIVITY_NO_HISTORY keeps the started list screen out of the back stack once
			// the user leaves it.
			intent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
			startActivity(intent);
		}
	}

	private void showPreview(int position) {
		Intent intent = new Intent(context, DiscographyPreview.class);
		intent.putExtra("com.zalralor.application.guid", items.get(position).getValue("guid"));
		intent.putExtra("com.zalralor.application.title", sectionTitle);
		startActivity(intent);
	}

	private class onDiscItemClickListener implements CoverAdapterView.OnItemClickListener {
		@Override
		public void onItemClick(CoverAdapterView<?> parent, View view, int position, long id) {
			showPreview(position);
		}
	}

	private class OnDiscItemSelectedListener implements CoverAdapterView.OnItemSelectedListener {
		@Override
		public void onItemSelected(CoverAdapterView<?> parent, View view, int position, long id) {
			title.setText(items.get(position).getValue("title"));
		}

		@Override
		public void onNothingSelected(CoverAdapterView<?> parent) {}
	}
	
	/**
	 * An autostart album id opens its preview once and is then cleared so a later load does not
	 * reopen it; -1 means the id is not in the feed. Otherwise a restored coverflow position is
	 * reapplied before the progress view is hidden.
	 */
	private Runnable albumsReady = new Runnable() {
		@Override
		public void run() {
			listAdapter.setItems(items);

			//check if there is an itemId in the bundle,
			//if yes then start preview for that id
			if (autostartDetailSectionId != null) {
				int position = dataModel.getPosition(autostartDetailSectionId);
				if (position != -1)
					showPreview(position);

				autostartDetailSectionId = null; // no longer needed

			} else if (lastSelectedIdx != null) {
				coverFlow.setSelection(lastSelectedIdx);
			}

			progress.setVisibility(View.GONE);
		}
	};
}
