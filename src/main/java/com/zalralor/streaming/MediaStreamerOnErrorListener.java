package com.zalralor.streaming;

/**
 * Notified when MediaStreamer3 hits a playback error.
 */
public interface MediaStreamerOnErrorListener
{
	/**
	 * @param message A description of the error.
	 */
	public void handleError( String message );
}
