// Stand-in for the Brightcove Media API delivery types (com.brightcove.mobile.mediaapi.model.enums), which are not available; only the calls the app makes.
package com.brightcove.mobile.mediaapi.model.enums;

/**
 * How the video files are delivered; the stand-in server only has HTTP URLs.
 */
public enum MediaDeliveryTypeEnum {
	HTTP
}
