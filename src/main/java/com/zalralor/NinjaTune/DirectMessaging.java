/*
 * Reads the recipient and parent message from the extras, shows the replied-to message when one
 * was passed, and posts the typed text off the UI thread. A tap on the button runs send, which
 * checks the text and starts sendMessage. That method's worker thread posts the body and then
 * posts messageSent through the handler. messageSent either finishes the screen or re-enables the
 * button for another try. messageBody is written before the worker starts, and serverResponse is
 * written before the handler post that leads to its read.
 */
package com.zalralor.NinjaTune;

import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.zalralor.factory.ThreadFactory;
import com.zalralor.framework.AbstractActivity;
import com.zalralor.helpers.HttpClient;
import com.zalralor.helpers.StringHelper;
import com.zalralor.helpers.Utils;
import com.zalralor.helpers.ViewBuilder;
import com.zalralor.views.UtilityBar;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

import java.util.ArrayList;

/**
 * Writes a private message to one user, a new one (parentId "0", from UserProfile) or a reply to
 * a message (from MessageListAdapter, which also passes the sender's nickname and the message to
 * show above the text field). The message is posted to the user's device id.
 */
public class DirectMessaging extends AbstractActivity {

	public static final String TAG = DirectMessaging.class.getName();

	private String userId;
	/**
	 * Holds "0" when the extra is missing or empty, so getMessagesPostUrl never gets null or an
	 * empty parent.
	 */
	private String parentId;
	/**
	 * Trimmed text set by send on each tap and read afterwards by the worker thread in
	 * sendMessage.
	 */
	private String messageBody;
	private String serverResponse;

	private UtilityBar headerBar;
	private RelativeLayout progress;
	private EditText messageEdit;
	private Button sendButton;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.direct_messaging);

		ViewBuilder.windowBackground(findViewById(R.id.window_container));
		super.initBackground();

		userId = extras.getString("com.zalralor.application.userId");
		parentId = extras.getString("com.zalralor.application.parentId");
		if (Utils.isEmpty(parentId)) {
			parentId = "0";
		}

		progress = (RelativeLayout) findViewById(R.id.progress_component_large);
		progress.setVisibility(View.GONE);

		headerBar = (UtilityBar) findViewById(R.id.header_bar);
		headerBar.setIsHeaderBar(true);
		headerBar.setHeaderTitle(getString(R.string.send_message));
		headerBar.configure(null, null, null);

		// The message being replied to, when there is one.
		TextView nickname = (TextView) findViewById(R.id.title);
		TextView body = (TextView) findViewById(R.id.body);
		String replyBody = extras.getString("com.zalralor.application.body");
		// Only the body extra decides this; a title passed without a body still hides both views.
		if (Utils.isEmpty(replyBody)) {
			nickname.setVisibility(View.GONE);
			body.setVisibility(View.GONE);
		} else {
			ViewBuilder.titleText(nickname, extras.getString("com.zalralor.application.title"));
			ViewBuilder.bodyText(body, replyBody);
		}

		messageEdit = (EditText) findViewById(R.id.message_text);

		sendButton = (Button) findViewById(R.id.submit_button);
		ViewBuilder.button(sendButton, getString(R.string.send_message), send);
	}

	@Override
	protected String getBackgroundImageUrl() {
		return confMan.getTopuserBackgroundUrl();
	}

	private Runnable send = new Runnable() {
		@Override
		public void run() {
			messageBody = messageEdit.getText().toString().trim();

			// An empty message is not sent.
			if (Utils.isEmpty(messageBody)) {
				Toast.makeText(context, getString(R.string.enter_message), Toast.LENGTH_SHORT).show();
				return;
			}

			// Disabling keeps a second tap from starting a second post while one is in flight;
			// messageSent enables it again only on failure.
			sendButton.setEnabled(false);
			progress.setVisibility(View.VISIBLE);
			sendMessage();
		}
	};

	private void sendMessage() {
		ThreadFactory.newThread(new Runnable() {
			@Override
			public void run() {
				// The recipient and parent go into the URL; only the body travels as a form
				// parameter.
				String url = confMan.getMessagesPostUrl(userId, parentId);
				ArrayList<NameValuePair> params = new ArrayList<NameValuePair>();
				params.add(new BasicNameValuePair("body", messageBody));

				HttpClient httpClient = HttpClient.getInstance(context);
				// Read by messageSent on the UI thread after this post.
				serverResponse = httpClient.postRequest(url, params);

				handler.post(messageSent);
			}
		}, StringHelper.buildString(TAG, "->", "sendMessage()")).start();
	}

	private Runnable messageSent = new Runnable() {
		@Override
		public void run() {
			progress.setVisibility(View.GONE);

			// Only the exact response "true" counts as sent.
			if ("true".equals(serverResponse)) {
				Toast.makeText(context, getString(R.string.message_sent), Toast.LENGTH_SHORT).show();
				// No result is set before finishing, so the calling screen only sees the activity
				// close.
				finish();
			} else {
				Toast.makeText(context, getString(R.string.error_sending_message), Toast.LENGTH_SHORT).show();
				// The typed text is not cleared, so the user can retry with the same message.
				sendButton.setEnabled(true);
			}
		}
	};

}
