// Stand-in for the Brightcove Android player view (com.brightcove.mobile.android), which is not available; only the calls the app makes.
package com.brightcove.mobile.android;

import android.content.Context;
import android.net.Uri;
import android.util.AttributeSet;
import android.widget.VideoView;

import com.brightcove.mobile.mediaapi.model.Video;

/**
 * The player view: an Android VideoView that plays the URL of the video it is loaded with.
 * start() is the VideoView's own.
 */
public class BCPlayerView extends VideoView {

	public static final String TAG = BCPlayerView.class.getName();

	public BCPlayerView(Context context) {
		super(context);
	}

	public BCPlayerView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void load(Video video) {
		setVideoURI(Uri.parse(video.getFLVURL()));
	}
}
