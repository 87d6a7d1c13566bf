package com.zalralor.userActions;

/**
 * Implemented by screens that react when the user has marked an item as a favorite.
 */
public interface OnUserActionFavorite 
{
	/**
	 * Called off the UI thread.
	 * 
	 * @param deviceId Device that marked the item.
	 * @param guid Id of the item.
	 * @param controller Server controller of the item's section.
	 * @param response The server response.
	 */
	public void onFavoriteSuccess(String deviceId, String guid, String controller, String response);
}
