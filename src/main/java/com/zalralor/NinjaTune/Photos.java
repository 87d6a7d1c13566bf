/*
 * Builds the header and the grid, then asks the feed cache for one of two feeds: a show's photos
 * by its showId, or the photos of the activity's category. The cache answers through onDataReady
 * or onDataError. The first stores the rows in photos and posts photosReady, which copies them
 * into the grid adapter and hides the spinner; the second only hides the spinner. The grid adapter
 * also serves as the grid's item click listener, so taps go straight to it.
 */
package com.zalralor.NinjaTune;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.zalralor.cache.Cache;
import com.zalralor.framework.AbstractActivity;
import com.zalralor.framework.AbstractListAdapter;
import com.zalralor.helpers.Utils;
import com.zalralor.helpers.ViewBuilder;
import com.zalralor.models.DataRow;
import com.zalralor.models.PhotosDataModel;
import com.zalralor.models.TourPhotosDataModel;
import com.zalralor.views.ThreadedImageView;
import com.zalralor.views.UtilityBar;

import java.util.ArrayList;

/**
 * Grid of photo thumbnails: the band's photos of the section's category, or, when TourPhotos
 * starts it (initiator "TourPhotos"), the photos of one show. A photo opens in ImagePreview.
 */
public class Photos extends AbstractActivity {

	public static final String TAG = Photos.class.getName();

	private boolean isShowPhotos;
	private ArrayList<DataRow> photos = new ArrayList<DataRow>();

	private PhotosGridAdapter gridAdapter;
	private RelativeLayout progress;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.photos);

		ViewBuilder.windowBackground(findViewById(R.id.window_container));
		super.initBackground();

		// Calling equals on the literal keeps a missing initiator from throwing; any value other
		// than TourPhotos gives the category grid.
		isShowPhotos = "TourPhotos".equals(extras.getString("com.zalralor.application.initiator"));

		String title;
		// Show photos get the fixed photos string. The category grid takes its title from the
		// activityIndex extra, which is -1 when absent.
		if (isShowPhotos) {
			title = getString(R.string.photos);
		} else {
			title = Utils.getTitle("PhotosViewController", context,
					extras.getInt("com.zalralor.application.activityIndex", -1));
		}
		UtilityBar headerBar = (UtilityBar) findViewById(R.id.header_bar);
		headerBar.setIsHeaderBar(true);
		headerBar.setHeaderTitle(title);
		headerBar.configure(null, null, null);

		progress = (RelativeLayout) findViewById(R.id.progress_component_large);

		// The adapter starts empty and is bound before the feed is requested, so the grid stays
		// empty until photosReady fills it.
		gridAdapter = new PhotosGridAdapter(context);
		GridView grid = (GridView) findViewById(R.id.photo_grid);
		grid.setAdapter(gridAdapter);
		grid.setOnItemClickListener(gridAdapter);

		getPhotos();
	}

	@Override
	protected String getBackgroundImageUrl() {
		return confMan.getGridBackgroundUrl();
	}

	private void getPhotos() {
		progress.setVisibility(View.VISIBLE);

		if (isShowPhotos) {
			// The showId extra picks the show; the category grid uses the activity's categoryId
			// instead.
			String url = confMan.getShowPhotosUrl(extras.getString("com.zalralor.application.showId"));
			Cache.getInstance().getFeed(url, context, false, "TourPhotos", this);
		} else {
			String url = confMan.getPhotosUrl(categoryId);
			Cache.getInstance().getFeed(url, context, false, "Photos", this);
		}
	}

	private Runnable photosReady = new Runnable() {
		public void run() {
			gridAdapter.setItems(photos);
			progress.setVisibility(View.GONE);
		}
	};

	private Runnable error = new Runnable() {
		public void run() {
			progress.setVisibility(View.GONE);
		}
	};

	@Override
	public void onDataReady(Object data) {
		// The model's type decides which cast is used; both yield a list of DataRow that is only
		// stored here. The grid itself is changed inside photosReady, on the handler.
		if (data instanceof TourPhotosDataModel) {
			photos = ((TourPhotosDataModel) data).getData();
		} else {
			photos = ((PhotosDataModel) data).getData();
		}
		handler.post(photosReady);
	}

	@Override
	public void onDataError(Exception e) {
		handler.post(error);
	}

	/**
	 * A square thumbnail per photo; a tap shows the full size image with its caption.
	 */
	private class PhotosGridAdapter extends AbstractListAdapter {

		public PhotosGridAdapter(Context context) {
			super(context);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// A new cell is built on every call and convertView is not reused; each cell loads the
			// image at its row's thumbnail URL.
			ThreadedImageView cell = new ThreadedImageView(context);
			cell.setScaleType(ImageView.ScaleType.CENTER_CROP);
			cell.init(null, null, 75, 75);
			cell.setLayoutParams(new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
					ViewGroup.LayoutParams.WRAP_CONTENT));
			cell.setImageUrl(items.get(position).getValue("thumbnail"));
			return cell;
		}

		/**
		 * Copies the rows into the adapter's own list, so later reassignments of the activity's
		 * photos field leave the grid unchanged until setItems runs again.
		 */
		public void setItems(ArrayList<DataRow> items) {
			this.items.clear();
			this.items.addAll(items);
			notifyDataSetChanged();
		}

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			DataRow photo = items.get(position);
			// A photo with no full size URL opens its thumbnail instead: a row whose fullsize
			// value is empty sends its thumbnail value to ImagePreview.
			String image = photo.getValue("fullsize");
			if (Utils.isEmpty(image)) {
				image = photo.getValue("thumbnail");
			}
			Intent intent = new Intent(Photos.this, ImagePreview.class);
			intent.putExtra("com.zalralor.application.thumbnail", image);
			intent.putExtra("com.zalralor.application.id", photo.getValue("guid"));
			intent.putExtra("com.zalralor.application.title", photo.getValue("caption"));
			startActivity(intent);
		}
	}
}
