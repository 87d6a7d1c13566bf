/*
 * Shows a social profile page in a WebView that is created in code with JavaScript enabled and
 * fills the wrapper layout. The header shows the userName extra, or a generic profile title when
 * none is given. The URL comes from userId and type, or else from the Twitter username; if both
 * are missing, nothing is loaded.
 */
package com.zalralor.NinjaTune;

import android.os.Bundle;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.webkit.WebView;
import android.widget.RelativeLayout;

import com.zalralor.framework.AbstractActivity;
import com.zalralor.helpers.Utils;
import com.zalralor.views.MoroWebViewClient;
import com.zalralor.views.UtilityBar;

/**
 * Activity to display the user's social profile in a webview
 */
public class SocialProfile extends AbstractActivity {

	public static final String TAG = SocialProfile.class.getName();
	private WebView browser;
	private String userId;
	private UtilityBar headerBar;
	private String userName;
	private String type;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.full_web_view);

		userId = extras.getString("com.zalralor.application.userId");
		userName = extras.getString("com.zalralor.application.userName");
		type = extras.getString("com.zalralor.application.type");
		
		String title = getString(R.string.profile);
		if (!Utils.isEmpty(userName)) {
			title = userName;
		}
		headerBar = (UtilityBar)findViewById(R.id.header_bar);
		headerBar.setIsHeaderBar(true);
		headerBar.setHeaderTitle(title);
		headerBar.configure(null, null, null);
		
		browser = new WebView(context);
		// MoroWebViewClient receives this activity, so page navigation is handled by that client
		// instead of the default handling.
		browser.setWebViewClient(new MoroWebViewClient(this));
		
		//Configure web view
		browser.getSettings().setJavaScriptEnabled(true);
		
		RelativeLayout webviewWrapper = (RelativeLayout)findViewById(R.id.webview_wrapper);
		webviewWrapper.addView(browser, new RelativeLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT));

		if (!Utils.isEmpty(userId)) {
			String url = confMan.getSocialAccountUrl(userId, type);
			browser.loadUrl(url);
		} else if (userName != null) {
			browser.loadUrl(confMan.getTwitterAccountUrlByUsername(userName));
		}

	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// The WebView is destroyed and the reference dropped so it does not outlive the activity.
		browser.destroy();
		browser = null;
	}
}
