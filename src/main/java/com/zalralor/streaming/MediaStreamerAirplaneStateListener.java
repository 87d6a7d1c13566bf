package com.zalralor.streaming;

/**
 * Notified when airplane mode is switched on or off.
 */
public interface MediaStreamerAirplaneStateListener
{
	/**
	 * The flag carries the new state, true when airplane mode has just been switched on.
	 */
	public void handleAirplaneModeChanged( boolean isAirplaneModeActive );
}
