package com.zalralor.helpers;

import android.content.Context;
import android.webkit.WebView;

import java.util.Locale;

/**
 * Shows HTML content in a WebView, styled with the theme's list text colours.
 */
public class WebHelper {

	public static final String TAG = WebHelper.class.getName();

	private static final String MIME_TYPE = "text/html";
	private static final String ENCODING = "utf-8";

	/**
	 * Loads the HTML string into the view.
	 */
	public static void loadWebPage(WebView webView, String html) {
		// loadDataWithBaseURL takes the HTML as is, whereas loadData would need characters such as
		// '#' and '%' escaped. A null base URL gives relative links and images no base.
		webView.loadDataWithBaseURL(null, html, MIME_TYPE, ENCODING, null);
	}

	/**
	 * Wraps an HTML description in a page with a transparent background, the body text colour and
	 * the info colour for links.
	 *
	 * @return the page, or "" when the description is empty.
	 */
	public static String constructWebDetail(Context context, String description, ConfigurationManager confMan) {
		// An empty description gives "", not an empty styled page.
		if (Utils.isEmpty(description)) {
			return "";
		}
		return StringHelper.buildString(
				"<html><head>",
				"<meta name=\"viewport\" content=\"width=device-width, initial-scale=1\"/>",
				"<style type=\"text/css\">",
				"body{background-color:transparent;margin:0;padding:0;font-family:sans-serif;font-size:14px;color:",
				cssColor(confMan.getListColorTextBody()), ";}",
				"a{color:", cssColor(confMan.getListColorTextInfo()), ";}",
				"img{max-width:100%;height:auto;}",
				"</style></head><body>",
				description,
				"</body></html>");
	}

	/**
	 * CSS has no #AARRGGBB form, so the colour is written as rgba().
	 */
	private static String cssColor(int color) {
		// Locale.US keeps the decimal point where other locales write a comma. For example,
		// 0xFF3366 at alpha 128 gives "rgba(255,51,102,0.50)".
		return String.format(Locale.US, "rgba(%d,%d,%d,%.2f)", (color >> 16) & 0xFF, (color >> 8) & 0xFF,
				color & 0xFF, GraphicsHelper.getAlpha(color) / 255f);
	}
}
