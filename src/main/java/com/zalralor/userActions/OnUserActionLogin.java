package com.zalralor.userActions;

/**
 * Implemented by screens that react when a social account's login state changes.
 */
public interface OnUserActionLogin 
{
	/**
	 * Defines actions to be taken when a user log in a social service.
	 * 
	 * @param app Application type.
	 */
	public void onUserLoginSuccessfully(String app);
	
	/**
	 * Defines actions to be taken when a user log out of a social service.
	 * 
	 * @param app Application type.
	 */
	public void onUserLogoutSuccessfully(String app);
}
