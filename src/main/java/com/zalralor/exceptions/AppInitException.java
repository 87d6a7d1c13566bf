package com.zalralor.exceptions;

/**
 * Thrown when the app configuration (static, dynamic or cached) cannot be loaded or set up.
 */
public class AppInitException extends Exception {
	/**
	 * Fixed, so serialized instances stay readable after the class changes.
	 */
	private static final long serialVersionUID = 1L;

	public AppInitException(String message) {
		super(message);
	}
}
