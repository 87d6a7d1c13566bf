package com.zalralor.events;

/**
 * Receives the result of a feed request made through the Cache: the data model, or the error
 * that stopped it.
 */
public interface OnDataReadyListener {

	public void onDataReady(Object data);

	public void onDataError(Exception e);

	/**
	 * This variant also names the kind of request that failed.
	 */
	public void onDataError(Exception e, String type);
}
