/*
 * Runs a Foursquare sign-in page in the base class's WebView and completes the login when a loaded
 * URL carries an access token. At each page start, WebViewClientImpl calls didLogin, which pulls
 * the token out of the URL and stores it with a logged-in flag in preferences. Cookies are then
 * cleared and login() is called. login() verifies the stored token over HTTP on a background
 * thread, then posts handleLoginResult to handler. On a non-empty response, handleLoginResult
 * shows a toast, returns result code 106 to the caller and closes.
 */
package com.zalralor.NinjaTune;

import android.graphics.Bitmap;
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

public class FoursquareLogin extends AbstractWebLogin {

    public static final String TAG = FoursquareLogin.class.getName();

    @Override
    protected String getLoginUrl() {
        return confMan.getFoursquareLoginUrl();
    }

    @Override
    protected void login() {
        // loginResult is written on the worker thread. It is read only in the Runnable posted to
        // handler after that write.
        Thread t = ThreadFactory.newThread(new Runnable() {
            @Override
            public void run() {
                HttpClient httpClient = HttpClient.getInstance(context);
                String token = prefMan.getStringPreference("token");
                String url = confMan.getFoursquareVerifyUrl(token);

                loginResult = httpClient.makeHttpGetRequestGetString(url);

                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        handleLoginResult();
                    }
                });
            }
        }, StringHelper.buildString(TAG, "->", "loginFacebook()"));
        t.start();
    }

    @Override
    protected void handleLoginResult() {
        // With an empty response nothing happens: no message is shown and the activity stays open.
        if (!Utils.isEmpty(loginResult)) {
            progress.setVisibility(View.GONE);

            Toast toast = Toast.makeText(context, R.string.logged_in_msg,
                    Toast.LENGTH_LONG);
            toast.show();

            // Return to the previous page
            setResult(106,
                    this.getIntent());
            finish();
        }
    }

    @Override
    protected WebViewClient getWebClient() {
        return new WebViewClientImpl();
    }

    /**
     * This extended class of WebViewClient allows for the capturing of events
     * that take place while the WebView is visible.
     */
    private final class WebViewClientImpl extends WebViewClient {

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // Returning false lets the WebView load every link and redirect itself, so each
            // navigation reaches onPageStarted, where the token is looked for.
            return false;
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            super.onPageStarted(view, url, favicon);

            // Show that we're working on it
            if (url.contains("http://app-services.example/services/foursquareconnect")) {
                progress.setVisibility(View.VISIBLE);
            }

            // Check the URL for an access token and, if found, verify the login
            if (didLogin(url)) {

                // Clear all cookies
                try {
                    // Cookies are cleared once a token is found so the next sign-in starts without
                    // the old session. A failure here is only logged, and the login still goes
                    // ahead.
                    CookieManager.getInstance().removeAllCookie();
                    CookieManager.getInstance().removeSessionCookie();
                } catch (Exception e) {
                    Logger.logd(TAG, "Unable to remove FOURSQUARE webView cookies");
                }

                // didLogin has just set this flag, so login() follows each page start whose URL
                // carries a token.
                if (prefMan.getBooleanPreference("isLoggedInFoursquare"))
                    login();
            }
        }

        public boolean didLogin(String url) {

            boolean isLoggedIn = false;
            String searchString = "access_token=";

            int startNdx = url.indexOf(searchString);

            // indexOf gives -1 when the key is absent. Otherwise everything after "access_token="
            // to the end of the URL becomes the token. For example, ".../cb#access_token=abc123"
            // puts endNdx 13 characters past the key's start, giving "abc123".
            if (startNdx > -1) {
                int endNdx = startNdx + searchString.length();
                String token = url.substring(endNdx, url.length());

                prefMan.setBooleanPreference("isLoggedInFoursquare", true);
                prefMan.setStringPreference("token", token);

                isLoggedIn = true;
            }

            return isLoggedIn;
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);

            // Hide loading indicator
            if (url.contains("https://foursquare.com")) {
                progress.setVisibility(View.GONE);
            }
        }
    }

}
