package com.zalralor.NinjaTune;

import android.graphics.Bitmap;
import android.net.Uri;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import com.zalralor.factory.ThreadFactory;
import com.zalralor.helpers.HttpClient;
import com.zalralor.helpers.Logger;
import com.zalralor.helpers.StringHelper;
import com.zalralor.helpers.Utils;

/**
 * Facebook login in a WebView. The login page ends on a URL carrying the Facebook user id and
 * session ("fbuid=" and "session=" parameters); they are kept as the fbuid and fbsession
 * preferences, verified with the server, and then isLoggedInFacebook is set.
 */
public class FacebookLogin extends AbstractWebLogin {

	public static final String TAG = FacebookLogin.class.getName();

	// true from the page carrying the session until the verify answer is handled
	private boolean verifying;

	@Override
	protected String getLoginUrl() {
		return confMan.getFacebookLoginUrl();
	}

	@Override
	protected void login() {
		// The verify request runs off the UI thread; the result is handed back through the handler
		// because handleLoginResult touches views.
		Thread t = ThreadFactory.newThread(new Runnable() {
			@Override
			public void run() {
				HttpClient httpClient = HttpClient.getInstance(context);
				String url = confMan.getFacebookVerifyUrl(prefMan.getStringPreference("fbuid"));

				// Read by handleLoginResult on the UI thread after the post below.
				loginResult = httpClient.makeHttpGetRequestGetString(url);

				handler.post(new Runnable() {
					@Override
					public void run() {
						handleLoginResult();
					}
				});
			}
		}, StringHelper.buildString(TAG, "->", "login()"));
		t.start();
	}

	@Override
	protected void handleLoginResult() {
		// Cleared on any answer, so after a failure a later page carrying the session can start a
		// new verify.
		verifying = false;
		progress.setVisibility(View.GONE);

		// An empty or null result leaves the user logged out, on the login page.
		if (!Utils.isEmpty(loginResult)) {
			prefMan.setBooleanPreference("isLoggedInFacebook", true);

			Toast toast = Toast.makeText(context, R.string.logged_in_msg, Toast.LENGTH_LONG);
			toast.show();

			// Return to the previous page
			setResult(105, this.getIntent());
			finish();
		}
	}

	@Override
	protected WebViewClient getWebClient() {
		return new WebViewClientImpl();
	}

	/**
	 * Watches the pages of the login flow for the one that carries the session.
	 */
	private final class WebViewClientImpl extends WebViewClient {

		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			// The WebView loads every URL itself, so onPageStarted sees each redirect.
			return false;
		}

		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon) {
			super.onPageStarted(view, url, favicon);

			// Only one verify at a time, even when several redirects carry the session.
			if (!verifying && didLogin(url)) {
				verifying = true;

				// Show that we're working on it
				progress.setVisibility(View.VISIBLE);

				// Clear all cookies
				try {
					CookieManager.getInstance().removeAllCookie();
					CookieManager.getInstance().removeSessionCookie();
				} catch (Exception e) {
					Logger.logd(TAG, "Unable to remove FACEBOOK webView cookies");
				}

				login();
			}
		}

		/**
		 * Stores the user id and session when the URL carries both.
		 */
		public boolean didLogin(String url) {
			Uri uri = Uri.parse(url);
			// getQueryParameter throws on an opaque URI such as mailto:, so such URLs are rejected
			// first.
			if (!uri.isHierarchical()) {
				return false;
			}

			String fbuid = uri.getQueryParameter("fbuid");
			String session = uri.getQueryParameter("session");

			// Both parameters are needed; a page with only one does not count as logged in.
			if (Utils.isEmpty(fbuid) || Utils.isEmpty(session)) {
				return false;
			}

			// Stored before verifying, because login reads fbuid from the preferences.
			prefMan.setStringPreference("fbuid", fbuid);
			prefMan.setStringPreference("fbsession", session);

			return true;
		}

		@Override
		public void onPageFinished(WebView view, String url) {
			super.onPageFinished(view, url);

			// Hide loading indicator, unless the session is being verified
			if (!verifying) {
				progress.setVisibility(View.GONE);
			}
		}
	}

}
