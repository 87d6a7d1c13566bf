package com.zalralor.NinjaTune;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zalralor.cache.Cache;
import com.zalralor.framework.AbstractAdmobListActivity;
import com.zalralor.helpers.Utils;
import com.zalralor.helpers.ViewBuilder;
import com.zalralor.models.DataRow;
import com.zalralor.models.MusicDataModel;
import com.zalralor.views.MediaPlayerLayout;
import com.zalralor.views.ThreadedImageView;
import com.zalralor.views.UtilityBar;

import java.util.ArrayList;

/**
 * The music list: the tracks of the music feed with their lock state, under the feed's header
 * image when it has one, and the media player. The header bar's button picks the album to list
 * (all tracks first). Locked tracks are unlocked through ContentUnlock or QRLaunch, both started
 * by MusicListAdapter; the rows are rebuilt when this screen comes back so a fresh unlock shows.
 */
public class Music extends AbstractAdmobListActivity {

	public static final String TAG = Music.class.getName();

	private MusicListAdapter listAdapter;
	private MusicDataModel dataModel;
	/**
	 * The rows of the album in use, kept so onResume can rebuild them without reloading the feed.
	 */
	private ArrayList<DataRow> items;
	/** The album listed; the all-tracks label lists every track. */
	private String album;
	private String headerUrl;
	private RelativeLayout progress;
	private MediaPlayerLayout mediaPlayer;
	private UtilityBar headerBar;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.list_admob);
		ViewBuilder.windowBackground(findViewById(R.id.window_container));

		progress = (RelativeLayout) findViewById(R.id.progress_component_large);

		super.initBackground();

		mediaPlayer = (MediaPlayerLayout) findViewById(R.id.media_player);

		String sectionTitle = Utils.getTitle("Music", context);
		if (extras != null) {
			// An index of -1 means none was supplied, and the title comes from the section alone.
			int activityIndex = extras.getInt("com.zalralor.application.activityIndex", -1);
			if (activityIndex > -1) {
				sectionTitle = Utils.getTitle("Music", context, activityIndex);
			}
		}

		headerBar = (UtilityBar) findViewById(R.id.header_bar);
		headerBar.setIsHeaderBar(true);
		headerBar.setController("MusicViewController");
		headerBar.setHeaderTitle(sectionTitle);
		// The first load lists every track, and the toggle button starts with the all-tracks
		// caption.
		album = getString(R.string.all_tracks);
		headerBar.setToggleButton(true);
		headerBar.setToggleCaption(album);
		headerBar.setToggleListener(new OnAlbumClickListener());
		headerBar.configure("Music", "0", "0");
		headerBar.setVisibility(View.VISIBLE);

		getMusic();
	}

	@Override
	protected String getBackgroundImageUrl() {
		return confMan.getMusicBackgroundUrl();
	}

	/**
	 * True when the feed has a header image, which heads the list. Valid once the feed has loaded,
	 * which is when MusicListAdapter is made.
	 */
	public boolean hasMusicHeader() {
		return !Utils.isEmpty(headerUrl);
	}

	@Override
	protected void onResume() {
		super.onResume();
		if (mediaPlayer != null) {
			mediaPlayer.reattach();
		}

		// Unlocks are recorded by the unlock screens, so lock states are read again on every return.
		if (listAdapter != null) {
			listAdapter.setItems(items);
		}
	}

	private void getMusic() {
		progress.setVisibility(View.VISIBLE);
		String url = confMan.getMusicUrl(categoryId);
		// The feed answers through onDataReady or onDataError, and both post to the handler before
		// they touch any views.
		Cache.getInstance().getFeed(url, context, false, "Music", this);
	}

	@Override
	public void onDataError(Exception e) {
		// Only hides the spinner. The list stays as it was.
		handler.post(error);
	}

	@Override
	public void onDataReady(final Object data) {
		handler.post(new Runnable() {
			@Override
			public void run() {
				dataModel = (MusicDataModel) data;
				// The rows always come from the album in use, so a picked album survives a reload.
				items = dataModel.getItemsByAlbum(album);
				// The header is read only on the first load, because the header row is added once
				// when the list is made. A later feed with another header image leaves it as it
				// was.
				if (listAdapter == null) {
					headerUrl = dataModel.getHeader();
					createList();
				}
				listAdapter.setItems(items);
				progress.setVisibility(View.GONE);
			}
		});
	}

	/**
	 * Makes the adapter and the list once, with the header image when the feed has one. Row taps
	 * come here and go to the adapter with the header row left out.
	 */
	private void createList() {
		listAdapter = new MusicListAdapter(context, mediaPlayer, this);
		listAdapter.setListHasBackground(hasCustomBgImage());

		ListView lv = getListView();
		if (hasMusicHeader()) {
			LinearLayout musicHeader = new LinearLayout(context);
			ThreadedImageView img = new ThreadedImageView(context);
			img.setScaleType(ImageView.ScaleType.FIT_XY);
			img.initFill(null, null);
			img.setImageUrl(headerUrl);
			musicHeader.addView(img);
			lv = ViewBuilder.listViewWithHeader(lv, listAdapter, musicHeader, false);
		} else {
			lv = ViewBuilder.listView(lv, listAdapter);
		}
		lv.setOnItemClickListener(this);
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// The header row takes list position 0 when there is one. With a header, a tap at 3 goes
		// to adapter row 2, and a tap on the header gives -1 and is dropped.
		int adapterPosition = position - getListView().getHeaderViewsCount();
		if (adapterPosition >= 0) {
			listAdapter.onItemClick(parent, view, adapterPosition, id);
		}
	}

	/**
	 * Lists the feed's albums, the all-tracks label first, and shows the tracks of the one picked,
	 * whose name becomes the button's caption. Without albums in the feed there is nothing to pick.
	 */
	private class OnAlbumClickListener implements View.OnClickListener {
		@Override
		public void onClick(final View v) {
			// Before the feed has loaded there is no model, so the button does nothing.
			final ArrayList<String> albums = dataModel == null ? new ArrayList<String>() : dataModel.getAlbums();
			if (albums.isEmpty()) {
				return;
			}
			new AlertDialog.Builder(Music.this)
					.setItems(albums.toArray(new String[albums.size()]), new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							album = albums.get(which);
							((TextView) v.findViewById(R.id.caption)).setText(album);
							items = dataModel.getItemsByAlbum(album);
							listAdapter.setItems(items);
						}
					})
					.show();
		}
	}

	private Runnable error = new Runnable() {
		@Override
		public void run() {
			progress.setVisibility(View.GONE);
		}
	};
}
