package com.zalralor.userActions;

/**
 * Implemented by screens that react when the user has shared an item.
 */
public interface OnUserActionSharing 
{
	/**
	 * May be called off the UI thread.
	 * 
	 * @param deviceId Device that shared the item.
	 * @param guid Id of the shared item.
	 * @param parentId Id of the parent item.
	 * @param commentType Type of the shared item.
	 * @param result The server response, or the file name of a saved image.
	 */
	public void onItemShared(String deviceId, String guid, String parentId, String commentType, String result);
}
