/*
 * Holds the push sender that C2DMReceiver registers with and the extra keys onMessage reads from
 * incoming intents.
 */
package com.zalralor.NinjaTune;

public class C2DMConfig {	
	public static final String C2DM_SENDER = "push.sender@sender.example";
	public static final String C2DM_MESSAGE_EXTRA = "message";
	public static final String C2DM_TITLE_EXTRA = "title";
	public static final String C2DM_ACTION_EXTRA = "action";
	public static final String C2DM_ACCOUNT_EXTRA = "account_name";
	public static final String GOOGLE_ACCOUNT_TYPE = "com.google";
}
