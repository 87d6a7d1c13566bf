// Stand-in for the Brightcove Media API read client (com.brightcove.mobile.mediaapi), which is not available; only the calls the app makes.
package com.brightcove.mobile.mediaapi;

import com.brightcove.mobile.mediaapi.model.Video;
import com.brightcove.mobile.mediaapi.model.enums.MediaDeliveryTypeEnum;
import com.dd.plist.NSArray;
import com.dd.plist.NSDictionary;
import com.dd.plist.NSObject;
import com.dd.plist.PropertyListParser;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Set;
import java.util.logging.Logger;

/**
 * Looks videos up with a read token. The Brightcove service is not rebuilt: the look-up is
 * answered by the stand-in content server, GET {@link #API_URL}/find_video_by_id/{id}/{token},
 * a plist whose "items" array holds the video found (none for an unknown id or token).
 */
public class ReadAPI {

	public static final String TAG = ReadAPI.class.getName();

	public static final String API_URL = "http://localhost:18080/brightcove";

	private final String token;
	private Logger logger = Logger.getLogger(TAG);
	private MediaDeliveryTypeEnum mediaDeliveryType = MediaDeliveryTypeEnum.HTTP;

	public ReadAPI(String token) {
		this.token = token;
	}

	public void setLogger(Logger logger) {
		this.logger = logger;
	}

	public void setMediaDeliveryType(MediaDeliveryTypeEnum mediaDeliveryType) {
		this.mediaDeliveryType = mediaDeliveryType;
	}

	/**
	 * The field sets choose what the real service returns; the stand-in always returns the URL.
	 *
	 * @return the video, or null when none has that id for this token
	 */
	public Video findVideoById(long videoId, Set<?> videoFields, Set<String> customFields) throws Exception {
		String url = API_URL + "/find_video_by_id/" + videoId + "/" + URLEncoder.encode(String.valueOf(token), "UTF-8");
		logger.fine("find_video_by_id " + videoId + " (" + mediaDeliveryType + ")");
		HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
		try {
			InputStream in = connection.getInputStream();
			NSDictionary root = (NSDictionary) PropertyListParser.parse(in);
			NSArray items = (NSArray) root.objectForKey("items");
			if (items == null || items.count() == 0) {
				return null;
			}
			NSObject flvUrl = ((NSDictionary) items.objectAtIndex(0)).objectForKey("FLVURL");
			Video video = new Video();
			video.setFLVURL(flvUrl == null ? null : flvUrl.toString());
			return video;
		} finally {
			connection.disconnect();
		}
	}
}
