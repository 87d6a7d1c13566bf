package com.zalralor.streaming;

/**
 * Notified as MediaStreamer3 advances through the current song.
 */
public interface MediaStreamerOnProgressChangedListener
{
	/**
	 * Every implementer must supply all three overloads, even if it uses only one.
	 */
	public void handleProgressChanged();

	public void handleProgressChanged( int progress );

	/**
	 * @param progress Playback progress of the current song.
	 * @param elapsedTime Elapsed time as shown to the user, e.g. "01:23".
	 */
	public void handleProgressChanged( int progress, String elapsedTime );
}
