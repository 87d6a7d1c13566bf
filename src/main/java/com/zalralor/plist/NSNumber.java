package com.zalralor.plist;

/**
 * Any plist leaf that is not a &lt;string&gt;: &lt;integer&gt;, &lt;real&gt;, &lt;true/&gt;,
 * &lt;false/&gt;, &lt;date&gt; or &lt;data&gt;. toString returns the bare value as text (numbers as
 * digits, booleans as "true"/"false", data as Base64).
 */
public class NSNumber extends NSObject {
	private static final long serialVersionUID = 1L;

	private final String value;

	NSNumber(String value) {
		// The text is kept exactly as given and returned unchanged by toString.
		this.value = value;
	}

	@Override
	public String toString() {
		return value;
	}
}
