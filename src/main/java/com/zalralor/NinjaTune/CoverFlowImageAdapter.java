package com.zalralor.NinjaTune;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.zalralor.cache.ImageCache;
import com.zalralor.models.DataRow;
import com.zalralor.views.ThreadedImageView;

import java.util.ArrayList;

/**
 * The covers of a cover flow screen: one image per item, read from the item's row under the image
 * key the host names. The item id is its position, so the hosts can index their items with the
 * selected item id.
 */
public class CoverFlowImageAdapter extends BaseAdapter {
	public static final String TAG = CoverFlowImageAdapter.class.getName();

	/** Width and height of a cover, in density-independent pixels. */
	private static final int COVER_SIZE = 150;

	private Activity host;
	private String imageKey;
	/**
	 * setItems copies into this list, so later changes to the caller's list are not seen until
	 * setItems is called again.
	 */
	private ArrayList<DataRow> items = new ArrayList<DataRow>();

	public CoverFlowImageAdapter(Activity host, String imageKey) {
		this.host = host;
		this.imageKey = imageKey;
	}

	public void setItems(ArrayList<DataRow> items) {
		this.items.clear();
		this.items.addAll(items);
		notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		return items.size();
	}

	@Override
	public Object getItem(int position) {
		return items.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// A new view on every call; convertView is not reused.
		ThreadedImageView cover = new ThreadedImageView(host);
		cover.init(null, null, COVER_SIZE, COVER_SIZE);

		// The host has put the images in the cache (preFetchImages), so a cached cover is shown at
		// once; the cover flow builds its views again on every move.
		String url = items.get(position).getValue(imageKey);
		// A cover already cached is set straight away; any other is loaded from its URL.
		if (ImageCache.getInstance().exists(url, host)) {
			cover.setImageBitmap(ImageCache.getInstance().getImage(url, host));
		} else {
			cover.setImageUrl(url);
		}
		return cover;
	}
}
