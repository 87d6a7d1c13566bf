package com.zalralor.plist;

import java.io.Serializable;

/**
 * Base type of a parsed property list node. Serializable, because models holding these are
 * written to disk.
 */
public abstract class NSObject implements Serializable {
	/**
	 * Saved models are read back against this value, so keep it in step with the fields.
	 */
	private static final long serialVersionUID = 1L;
}
