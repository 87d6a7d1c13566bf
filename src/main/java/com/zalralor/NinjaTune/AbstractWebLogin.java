/*
 * Builds a full-screen login screen with no title bar that hosts a WebView, leaving the login page
 * URL and the WebViewClient to subclasses. onCreate creates the WebView in code, enables
 * JavaScript, turns off password saving, attaches the subclass's client, starts the load, then
 * adds the view to the wrapper layout so it fills it. login and handleLoginResult are abstract,
 * and loginResult and prefMan are set aside for subclasses.
 */
package com.zalralor.NinjaTune;

import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.RelativeLayout;

import com.zalralor.framework.AbstractActivity;
import com.zalralor.helpers.PreferenceManager;

public abstract class AbstractWebLogin extends AbstractActivity {
	public static final String		ABSTRACT_WEB_LOGIN_TAG = AbstractWebLogin.class.getName();
	protected WebView				webView;
	protected RelativeLayout		progress;
	protected String				loginResult;
	protected PreferenceManager		prefMan;

	@Override
	public void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);
		// Android requires window features to be requested before setContentView, or it throws.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.full_web_view);
		prefMan = new PreferenceManager(context);
		findViewById(R.id.header_bar).setVisibility(View.GONE);
		
		progress = (RelativeLayout)findViewById(R.id.progress_component_large);
		
		webView = new WebView(context);
		webView.getSettings().setJavaScriptEnabled(true);
		webView.getSettings().setSavePassword(false);
		// The client is attached before loadUrl so the first page's callbacks already reach the
		// subclass's client.
		webView.setWebViewClient(getWebClient());
		
		webView.loadUrl(getLoginUrl());
		webView.requestFocus();
		
		RelativeLayout webviewWrapper = (RelativeLayout)findViewById(R.id.webview_wrapper);
		webviewWrapper.addView(webView, new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.FILL_PARENT, RelativeLayout.LayoutParams.FILL_PARENT));
	}
	
	protected abstract String getLoginUrl();
	
	protected abstract WebViewClient getWebClient();
	
	protected abstract void login();
	
	protected abstract void handleLoginResult();
}
