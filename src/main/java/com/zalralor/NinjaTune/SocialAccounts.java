/*
 * Shows the account screen for one of three social services, picked by the accountType extra, and
 * handles login or logout for it. Logged-in state is kept as boolean flags in PreferenceManager:
 * when Facebook or Foursquare is not logged in, the activity finishes and hands off to that
 * service's own login activity, while Twitter logs in through the inline username and password
 * form. Each network call runs on a ThreadFactory thread and stores the reply in a result field.
 * The thread then posts a Runnable to handler, which updates preferences, shows a toast, sets a
 * result code and finishes, or else re-enables the submit button.
 */
package com.zalralor.NinjaTune;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.zalralor.factory.ThreadFactory;
import com.zalralor.framework.AbstractActivity;
import com.zalralor.helpers.HttpClient;
import com.zalralor.helpers.Logger;
import com.zalralor.helpers.PreferenceManager;
import com.zalralor.helpers.StringHelper;
import com.zalralor.helpers.ThemeManager;
import com.zalralor.helpers.ViewBuilder;
import com.zalralor.userActions.OnUserActionLogin;
import com.zalralor.views.UtilityBar;

import java.util.ArrayList;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.ResponseHandler;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.BasicResponseHandler;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;

public class SocialAccounts extends AbstractActivity {

	public static final String TAG = SocialAccounts.class.getName();
	/**
	 * These three values are compared against the accountType extra, and FACEBOOK and FOURSQUARE
	 * are also passed on to VenueList as its "com.zalralor.application.type" extra.
	 */
	public static final String FACEBOOK = "facebook";
	public static final String FOURSQUARE = "foursquare";
	public static final String TWITTER = "twitter";
	
	private ScrollView scrollView;
	private RelativeLayout fbWrapper;
	/**
	 * Stays null unless setUserLoginListener is called, so every result runnable checks it before
	 * notifying.
	 */
	private OnUserActionLogin loginCallback;
	private String accountType;
	private UtilityBar headerBar;
	private Button submitBtn;
	private Button checkinBtn;
	private ImageView icon;
	private TextView screenMessage;
	/**
	 * Set by the Twitter submit listener on the UI thread, then read by the loginTwitter worker
	 * thread and saved to preferences on success.
	 */
	private String username;
	private String password;
	private PreferenceManager prefMan;
	private WebView webView;
	private LinearLayout socialForm;
	private TextView passwordLabel;
	private TextView usernameLabel;
	private RelativeLayout windowContainer;
	/**
	 * Each result field is written by a worker thread and read only after the matching Runnable is
	 * posted to handler; null means no reply was stored.
	 */
	private String twitterLoginResult;
	private String twitterResetResult;
	private String facebookResetResult;
	private String foursquareResetResult;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.social_accounts);
		
		prefMan = new PreferenceManager(context);

		windowContainer = (RelativeLayout)findViewById(R.id.window_container);
		ViewBuilder.windowBackground(windowContainer);
		super.initBackground();

		fbWrapper = (RelativeLayout)findViewById(R.id.fb_wrapper);
		fbWrapper.setVisibility(View.GONE);
		
		scrollView = (ScrollView)findViewById(R.id.scrollview);
		// A custom background image would otherwise be hidden, so the scroll area gets a
		// semi-transparent fill of the odd-row list colour instead.
		if (hasCustomBgImage()) {
			scrollView.setBackgroundDrawable(ThemeManager.getSemiTransparentDrawable(confMan.getListColorOdd()));
        }

		// If the extra is missing or matches none of the three constants, no branch below runs,
		// and the screen shows only the configured header and a login button with no listener.
		accountType = extras.getString("com.zalralor.application.accountType");

		headerBar = (UtilityBar)findViewById(R.id.header_bar);
		headerBar.setIsHeaderBar(true);

		icon = (ImageView)findViewById(R.id.icon);
		
		submitBtn = (Button)findViewById(R.id.submit_button);
		ViewBuilder.button(submitBtn, getString(R.string.login_btn), null);
		screenMessage = (TextView)findViewById(R.id.message);
		socialForm = (LinearLayout)findViewById(R.id.social_form);
		passwordLabel = (TextView)findViewById(R.id.password_label_text);
		ViewBuilder.titleText(passwordLabel, getString(R.string.password));
		usernameLabel = (TextView)findViewById(R.id.username_label_text);
		ViewBuilder.titleText(usernameLabel, getString(R.string.username));

		if(FACEBOOK.equals(accountType)) {
			// Facebook sign-in happens in FacebookLogin, so the username and password form is
			// hidden in both states.
			socialForm.setVisibility(View.GONE);
			headerBar.setHeaderTitle(getString(R.string.facebook));
			icon.setImageDrawable(getResources().getDrawable(R.drawable.facebookicon_large));
			
			if(prefMan.getBooleanPreference("isLoggedInFacebook")) {
				submitBtn.setText(getString(R.string.logout_btn));
				
				//Add on check in button
				checkinBtn = (Button)findViewById(R.id.checkin_btn);
				ViewBuilder.button(checkinBtn, getString(R.string.check_in), null);
				checkinBtn.setVisibility(View.VISIBLE);
				screenMessage.setText(getString(R.string.loggedin_foursquare));
				
				checkinBtn.setOnClickListener(new OnClickListener() {
					public void onClick(View v) {
						Intent intent = new Intent(context, VenueList.class);
						intent.putExtra("com.zalralor.application.type", FACEBOOK);
						startActivity(intent);
					}
				});

				submitBtn.setOnClickListener(new OnClickListener() {
					public void onClick(View v) {
						headerBar.setProgressVisibility(View.VISIBLE);
						submitBtn.setEnabled(false);
						logoutFacebook();
					}
				});

			} else {
				Intent intent = new Intent(context, FacebookLogin.class);
				// finish only schedules the activity to close, so the following startActivity
				// still launches the login screen and this one leaves the back stack.
				finish();
				startActivity(intent);
			}
		} else if(FOURSQUARE.equals(accountType)) {
			
			headerBar.setHeaderTitle(getString(R.string.foursquare));
			icon.setImageDrawable(getResources().getDrawable(R.drawable.foursquareicon_large));
			
			if(prefMan.getBooleanPreference("isLoggedInFoursquare")) {
				socialForm.setVisibility(View.GONE);
				submitBtn.setText(getString(R.string.logout_btn));
				
				//Add on check in button
				checkinBtn = (Button)findViewById(R.id.checkin_btn);
				ViewBuilder.button(checkinBtn, getString(R.string.check_in), null);
				checkinBtn.setVisibility(View.VISIBLE);
				screenMessage.setText(getString(R.string.loggedin_foursquare));
				
				checkinBtn.setOnClickListener(new OnClickListener() {
					public void onClick(View v) {
						Intent intent = new Intent(context, VenueList.class);
						intent.putExtra("com.zalralor.application.type", FOURSQUARE);
						startActivity(intent);
					}
				});

				submitBtn.setOnClickListener(new OnClickListener() {
					public void onClick(View v) {
						// Unlike the Facebook and Twitter logout, this path shows no progress
						// indicator, and the result runnable does not hide one.
						submitBtn.setEnabled(false);
						logoutFoursquare();
					}
				});
			} else {
				Intent intent = new Intent(context, FoursquareLogin.class);
				finish();
				startActivity(intent);
			}
		} else if(TWITTER.equals(accountType)) {
			headerBar.setHeaderTitle(getString(R.string.twitter));
			icon.setImageDrawable(getResources().getDrawable(R.drawable.twittericon_large));
			
			if(prefMan.getBooleanPreference("isLoggedInTwitter")) {
				socialForm.setVisibility(View.GONE);
				submitBtn.setText(getString(R.string.logout_btn));
				
				submitBtn.setOnClickListener(new OnClickListener() {
					public void onClick(View v) {
						headerBar.setProgressVisibility(View.VISIBLE);
						submitBtn.setEnabled(false);
						logoutTwitter();
					}
				});
			} else {
				
				submitBtn.setOnClickListener(new OnClickListener() {
					public void onClick(View v) {
						
						EditText usernameTxt = (EditText)findViewById(R.id.username_edit);
						EditText passTxt = (EditText)findViewById(R.id.password_edit);
						
						// Input is trimmed, so a field holding only spaces counts as empty.
						username = usernameTxt.getText().toString().trim();
						password = passTxt.getText().toString().trim();
						
						// With either field empty, nothing is sent and the button stays enabled,
						// with no message shown.
						if(username.length() > 0 && password.length() > 0) {
							headerBar.setProgressVisibility(View.VISIBLE);
							submitBtn.setEnabled(false);
							loginTwitter();
						}
					}
				});
			}
		}

		// Runs after the branch that fits the account type has set the title, whatever that branch
		// was.
		headerBar.configure(null, null, null);
	}
	
	@Override
	protected String getBackgroundImageUrl() {
		return confMan.getTopuserBackgroundUrl();
	}
	
	/**
	 * Sets the listener notified of login and logout results
	 */
	public void setUserLoginListener(OnUserActionLogin listener) {
		loginCallback = listener;
	}
	
	private Runnable facebookLogoutReady = new Runnable() {
		public void run() {
			// Success here depends only on the field being non-null, not on its content; the
			// stored session and uid are cleared, and loginCallback is not notified.
			if (facebookResetResult != null) {
				prefMan.setBooleanPreference("isLoggedInFacebook", false);
				prefMan.setStringPreference("fbsession", "");
				prefMan.setStringPreference("fbuid", "");
				Toast.makeText(context, R.string.logged_out_msg, Toast.LENGTH_SHORT).show();
				setResult(107, getIntent());
				finish();
			} else {
				Toast.makeText(context, R.string.logged_out_error, Toast.LENGTH_SHORT).show();
				submitBtn.setEnabled(true);
			}
		}
	};
	
	private Runnable twitterLoginResultReady = new Runnable() {
		public void run() {
			headerBar.setProgressVisibility(View.GONE);

			// The comparison is exact and case-sensitive: a body of "True", "false" or null takes
			// the error branch and lets the user retry.
			if (twitterLoginResult != null && twitterLoginResult.equals("true")) {
				prefMan.setBooleanPreference("isLoggedInTwitter", true);
				// The entered credentials are saved to preferences only after the server replies
				// "true".
				prefMan.setStringPreference("twitter_username", username);
				prefMan.setStringPreference("twitter_pass", password);

				Toast.makeText(context, R.string.logged_in_msg, Toast.LENGTH_LONG).show();
				if (loginCallback != null) {
					loginCallback.onUserLoginSuccessfully(deviceId);
				}
				setResult(103, getIntent());
				finish();
			} else {
				Toast.makeText(context, R.string.error_msg_incorrect_username_pass, Toast.LENGTH_LONG).show();
				submitBtn.setEnabled(true);
			}
		}
	};
	
	private Runnable twitterLogoutResultReady = new Runnable() {
		public void run() {
			headerBar.setProgressVisibility(View.GONE);
			// The Twitter preferences were already cleared in logoutTwitter, so this branch only
			// reports the result.
			if (twitterResetResult != null && twitterResetResult.equals("true")) {
				Toast.makeText(context, R.string.logged_out_msg, Toast.LENGTH_SHORT).show();
				if (loginCallback != null) {
					loginCallback.onUserLogoutSuccessfully(deviceId);
				}
				setResult(104, getIntent());
				finish();
			} else {
				Toast.makeText(context, R.string.logged_out_error, Toast.LENGTH_SHORT).show();
				submitBtn.setEnabled(true);
			}
		}
	};
	
	private Runnable foursquareLogoutResultReady = new Runnable() {
		public void run() {
			// On failure the isLoggedInFoursquare flag and the token stay set, so the screen still
			// counts as logged in.
			if (foursquareResetResult != null && foursquareResetResult.equals("true")) {
				prefMan.setBooleanPreference("isLoggedInFoursquare", false);
				prefMan.setStringPreference("token", "");
				Toast.makeText(context, R.string.logged_out_msg, Toast.LENGTH_SHORT).show();
				if (loginCallback != null) {
					loginCallback.onUserLogoutSuccessfully(deviceId);
				}
				setResult(110, getIntent());
				finish();
			} else {
				Toast.makeText(context, R.string.logged_out_error, Toast.LENGTH_SHORT).show();
				submitBtn.setEnabled(true);
			}
		}
	};

	private void loginTwitter() {
		ThreadFactory.newThread(new Runnable() {
			public void run() {
				HttpClient httpClient = HttpClient.getInstance(context);
				// The two string flags are passed to the configuration as given; the reply body,
				// or null, becomes the login result.
				String url = confMan.getCommentsLoginTwitterUrl("false", "false");
				ArrayList<NameValuePair> params = new ArrayList<NameValuePair>();
				params.add(new BasicNameValuePair("username", username));
				params.add(new BasicNameValuePair("password", password));
				twitterLoginResult = httpClient.postRequest(url, params);
				handler.post(twitterLoginResultReady);
			}
		}, StringHelper.buildString(TAG, "->", "loginTwitter()")).start();
	}

	private void logoutTwitter() {
		ThreadFactory.newThread(new Runnable() {
			public void run() {
				// Preferences are cleared on the worker thread before the request, so local state
				// is logged out even if the reset request fails and the error toast appears.
				prefMan.setBooleanPreference("isLoggedInTwitter", false);
				prefMan.setStringPreference("twitter_username", "");
				prefMan.setStringPreference("twitter_pass", "");
				
				HttpClient httpClient = HttpClient.getInstance(context);
				String url = confMan.getCommentsLoginResetTwitterUrl();
				twitterResetResult = httpClient.makeHttpGetRequestGetString(url);
				handler.post(twitterLogoutResultReady);
			}
		}, StringHelper.buildString(TAG, "->", "logoutTwitter()")).start();
	}
	
	private void logoutFoursquare() {
		ThreadFactory.newThread(new Runnable() {
			public void run() {
				
				try {
					// Create a new HttpClient and Post Header
					String foursquareLogoutUrl = confMan.getFoursquareLogoutUrl();
					ArrayList<NameValuePair> params = new ArrayList<NameValuePair>();
					// The stored Foursquare token is sent as a form field with UTF-8 encoding.
					params.add(new BasicNameValuePair("token", prefMan.getStringPreference("token")));
					
					DefaultHttpClient httpclient = new DefaultHttpClient();
					HttpPost httppost = new HttpPost(foursquareLogoutUrl);
					httppost.setEntity(new UrlEncodedFormEntity(params, "UTF-8"));
					
					// Execute HTTP Post Request
					HttpResponse response = httpclient.execute(httppost);
					// BasicResponseHandler throws for status codes of 300 or more, so a rejected
					// request lands in the catch and no new result is stored.
					foursquareResetResult = new BasicResponseHandler().handleResponse(response);
				} catch (Exception e) {
					Logger.loge(TAG, "an error occured on logout");
				}

				// This is posted after the try/catch, so the UI gets a result even when the
				// request threw.
				handler.post(foursquareLogoutResultReady);
				
			}
		}, StringHelper.buildString(TAG, "->", "logoutFoursquare()")).start();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		freeWebView();
	}

	/**
	 * Forcibly free the webview
	 */
	private void freeWebView() {
		// The null check and the reset to null make repeated calls harmless.
		if (webView != null) {
			webView.destroy();
			webView = null;
			System.gc();
		}
	}

	private void logoutFacebook() {

			ThreadFactory.newThread(new Runnable() {
				public void run() {
					
					try {
						// Create a new HttpClient and Post Header
						String facebookLogoutUrl = confMan.getFacebookLogoutUrl();
						ArrayList<NameValuePair> params = new ArrayList<NameValuePair>();
						// The uid and session saved at Facebook login are sent back to the logout
						// endpoint.
						params.add(new BasicNameValuePair("fbuid", prefMan.getStringPreference("fbuid")));
						params.add(new BasicNameValuePair("session", prefMan.getStringPreference("fbsession")));
						
						DefaultHttpClient httpclient = new DefaultHttpClient();
						HttpPost httppost = new HttpPost(facebookLogoutUrl);
						httppost.setEntity(new UrlEncodedFormEntity(params, "UTF-8"));
						
						// Execute HTTP Post Request
						HttpResponse response = httpclient.execute(httppost);
						ResponseHandler<String> responseHandler = new BasicResponseHandler();
						String responseBody = responseHandler.handleResponse(response);
						boolean responseSuccess = "true".equalsIgnoreCase(responseBody);
					} catch (Exception e) {
						Logger.loge(TAG, "an error occured on logout");
					}
					
					facebookResetResult = "true";
					// This is posted after the attempt whether or not the request threw, so the
					// screen always receives an outcome.
					handler.post(facebookLogoutReady);
				}
			}, StringHelper.buildString(TAG, "->", "logoutFacebook()")).start();
	}

}
