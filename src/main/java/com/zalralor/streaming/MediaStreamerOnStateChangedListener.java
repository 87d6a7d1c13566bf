package com.zalralor.streaming;

/**
 * Notified when the player state of MediaStreamer3 changes.
 */
public interface MediaStreamerOnStateChangedListener
{
	/**
	 * Implementers must also supply this no-argument overload.
	 */
	public void handleStateChanged();

	/**
	 * @param state One of the MediaStreamer3.STATE_* values (1-6).
	 */
	public void handleStateChanged( int state );
}
