package com.zalralor.models;

/**
 * Thrown by a data model when the main list of its plist is empty (or, for some models, missing).
 */
public class EmptyPlistException extends Exception {
	private static final long serialVersionUID = 1L;

	/**
	 * Carries no message; callers tell the case apart by its type alone.
	 */
	public EmptyPlistException() {
		super();
	}
}
