package com.zalralor.userActions;

/**
 * Implemented by screens that react when the user has posted a comment.
 */
public interface OnUserActionCommentPost 
{
	/**
	 * Called on the UI thread once the server has accepted the comment.
	 * 
	 * @param deviceId Device that posted the comment.
	 * @param guid Id of the commented item.
	 * @param parentId Id of the comment replied to, "0" for none.
	 * @param commentType Type of the commented item.
	 */
	public void onCommentPostedSuccessfully(String deviceId, String guid, String parentId, String commentType);
}
