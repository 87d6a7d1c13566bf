package com.zalralor.framework;

import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zalralor.cache.ImageCache;
import com.zalralor.coverflow.CoverFlow;
import com.zalralor.models.DataRow;
import com.zalralor.views.UtilityBar;

import java.util.ArrayList;

/**
 * Base of the cover flow screens: a cover flow of the loaded items with a title, a header bar and
 * a progress view. The subclass names the DataRow key of each item's image.
 */
public abstract class AbstractCoverflowActivity extends AbstractActivity {

	protected CoverFlow coverFlow;
	protected UtilityBar headerBar;
	protected TextView title;
	protected RelativeLayout progress;
	protected ArrayList<DataRow> items;

	/**
	 * @return The DataRow key of the image URL of each item.
	 */
	protected abstract String getImageKey();

	/**
	 * Loads the image of every item into the image cache, so the cover flow draws without waiting
	 * on the network. Called from the data callback thread; it touches no views.
	 */
	protected void preFetchImages() {
		if (items == null) {
			return;
		}
		String imageKey = getImageKey();
		for (DataRow row : items) {
			// Each call blocks until its image is loaded, so this must not run on the UI thread.
			ImageCache.getInstance().getImage(row.getValue(imageKey), context);
		}
	}

	/**
	 * Hides the progress view when the items could not be loaded.
	 */
	@Override
	public void onDataError(Exception ex) {
		// Posted because the error can arrive on a cache thread, and views may only change on the
		// UI thread.
		handler.post(hideProgress);
	}

	private Runnable hideProgress = new Runnable() {
		public void run() {
			// Null when the subclass has not set up a progress view.
			if (progress != null) {
				progress.setVisibility(View.GONE);
			}
		}
	};

}
