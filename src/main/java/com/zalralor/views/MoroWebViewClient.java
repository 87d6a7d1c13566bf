/*
 * Sends every link a WebView tries to load to an outside ACTION_VIEW activity instead of loading
 * it in place, then finishes the given activity if there is one.
 */
package com.zalralor.views;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.zalralor.framework.AbstractHome;
import com.zalralor.helpers.Logger;

public final class MoroWebViewClient extends WebViewClient {
	public static final String TAG = MoroWebViewClient.class.getName();

	private Activity activity;

	public MoroWebViewClient() {
		super();
	}

	public MoroWebViewClient(Activity activity) {
		super();
		this.activity = activity;
	}

	@Override
	public boolean shouldOverrideUrlLoading(WebView view, String url) {
		// Returns true so the WebView does not load the URL itself; if launching fails, it returns
		// false and the WebView loads it.
		try {
			Uri uri = Uri.parse(url);
			Intent intent = new Intent(Intent.ACTION_VIEW, uri);
			// The flag is needed because the activity is started from the application context
			// rather than from an activity.
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			AbstractHome.APPLICATION_CONTEXT.startActivity(intent);
			
			if (activity != null) {
				activity.finish();
			}
		}
		catch (Exception e) {
			Logger.loge(TAG, e.getMessage());
			return false;
		}

		return true;
	}
}
