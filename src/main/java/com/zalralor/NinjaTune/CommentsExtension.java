package com.zalralor.NinjaTune;

/**
 * Comments screen without a background image of its own.
 */
public class CommentsExtension extends Comments {
	/**
	 * An empty url means no background image is loaded for this screen.
	 */
	@Override
	protected String getBackgroundImageUrl(){
		return "";
	}
}
