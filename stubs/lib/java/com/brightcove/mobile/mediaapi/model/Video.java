// Stand-in for the Brightcove Media API video model (com.brightcove.mobile.mediaapi.model), which is not available; only the calls the app makes.
package com.brightcove.mobile.mediaapi.model;

import java.io.Serializable;

/**
 * A video found by ReadAPI: the URL its file is played from.
 */
public class Video implements Serializable {

	private static final long serialVersionUID = 1L;

	private String flvUrl;

	public String getFLVURL() {
		return flvUrl;
	}

	public void setFLVURL(String flvUrl) {
		this.flvUrl = flvUrl;
	}
}
