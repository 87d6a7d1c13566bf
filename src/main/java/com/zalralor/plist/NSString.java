package com.zalralor.plist;

/**
 * A plist &lt;string&gt;; toString returns the text.
 */
public class NSString extends NSObject {
	private static final long serialVersionUID = 1L;

	private final String content;

	NSString(String content) {
		// Package-private, so only the parser creates strings.
		this.content = content;
	}

	@Override
	public String toString() {
		return content;
	}
}
