package com.zalralor.xml;

/**
 * Thrown by PlistProperties when a requested key is missing.
 */
public class PlistReaderException extends Exception {
	private static final long serialVersionUID = 1L;

	/**
	 * Checked, so every getProperty call without a default has to handle a missing key.
	 */
	public PlistReaderException(String message) {
		super(message);
	}
}
