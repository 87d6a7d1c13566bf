// Stand-in for the Livestream channel library (com.livestream), which is not available; only the calls the app makes.
package com.livestream;

/**
 * Answers a ChannelLauncher's channel request, on the UI thread.
 */
public interface ChannelLauncherDelegate {

	void channelInformationReceived(Object result);

	void channelInformationOnError(Exception ex);
}
