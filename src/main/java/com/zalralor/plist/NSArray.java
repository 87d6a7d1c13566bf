/*
 * Holds converted plist array elements; getArray returns the stored array itself, uncopied.
 */
package com.zalralor.plist;

/**
 * A plist &lt;array&gt;.
 */
public class NSArray extends NSObject {
	private static final long serialVersionUID = 1L;

	private final NSObject[] array;

	NSArray(NSObject[] array) {
		this.array = array;
	}

	public NSObject[] getArray() {
		return array;
	}
}
