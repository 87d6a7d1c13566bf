// Stand-in for the Livestream channel library (com.livestream), which is not available; only the calls the app makes.
package com.livestream;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.HashMap;

/**
 * Requests a channel's information for VideoScreen. The Livestream service is not rebuilt: the
 * information is the channel name itself, handed to the delegate later on the UI thread, or an
 * error when no channel is named.
 */
public class ChannelLauncher {

	public static final String TAG = ChannelLauncher.class.getName();

	/** Key of the channel name in the information handed to the delegate. */
	public static final String CHANNEL_NAME = "channel_name";

	private final Handler handler = new Handler(Looper.getMainLooper());
	private ChannelLauncherDelegate delegate;

	/** The context (the requesting screen) is not needed by the stand-in. */
	public ChannelLauncher(Context context) {
	}

	public void setDelegate(ChannelLauncherDelegate delegate) {
		this.delegate = delegate;
	}

	public void channelInfoRequest(final String channelName) {
		handler.post(new Runnable() {
			public void run() {
				if (delegate == null) {
					return;
				}
				if (channelName == null || channelName.length() == 0) {
					delegate.channelInformationOnError(new IllegalArgumentException("no channel"));
				} else {
					HashMap<String, String> info = new HashMap<String, String>();
					info.put(CHANNEL_NAME, channelName);
					delegate.channelInformationReceived(info);
				}
			}
		});
	}
}
