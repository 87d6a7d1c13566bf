package com.zalralor.NinjaTune;

import android.os.Bundle;

import com.zalralor.cache.Cache;
import com.zalralor.framework.AbstractActivity;
import com.zalralor.models.VideosDataModel;

/**
 * A video of an updates row: looks it up by its guid and plays it as a tap in the video list does
 * (a locked one goes to ContentUnlock first), then finishes. An unknown guid plays nothing.
 */
public class VideosPreview extends AbstractActivity {

	public static final String TAG = VideosPreview.class.getName();

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		String url = confMan.getVideosDetailUrl(extras.getString("com.zalralor.application.guid"));
		// A cached copy of the feed may be used.
		Cache.getInstance().getFeed(url, context, false, "Videos", this);
	}

	// called from another thread; the video is played on the UI thread.
	@Override
	public void onDataReady(final Object data) {
		handler.post(new Runnable() {
			public void run() {
				// The adapter is never shown; it is used only for its play and unlock logic.
				VideosListAdapter adapter = new VideosListAdapter(context, VideosPreview.this);
				adapter.setItems(((VideosDataModel) data).getVideos(0));
				// Only the first video is opened. With no videos the activity just finishes.
				if (adapter.getCount() > 0) adapter.openPreview(0);
				finish();
			}
		});
	}
}
