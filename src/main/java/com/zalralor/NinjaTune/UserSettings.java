/*
 * Shows and saves the user's account settings: push notifications, direct messaging, saved
 * location and email updates. onCreate styles each section and requests the profile feed from the
 * Cache. dataReady fills the controls and then sets initialized, so that only later edits mark the
 * form dirty. Done sends changes from a background thread through updateAccount, and
 * accountUpdated reports the server's answer in a toast and closes the screen. Callbacks reach the
 * views by posting Runnables to the handler.
 */
package com.zalralor.NinjaTune;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.Editable;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TableLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.google.android.c2dm.C2DMessaging;
import com.zalralor.cache.Cache;
import com.zalralor.events.TextWatcherAdapter;
import com.zalralor.factory.ThreadFactory;
import com.zalralor.framework.AbstractActivity;
import com.zalralor.helpers.HttpClient;
import com.zalralor.helpers.StringHelper;
import com.zalralor.helpers.ThemeManager;
import com.zalralor.helpers.Utils;
import com.zalralor.helpers.ViewBuilder;
import com.zalralor.models.DataRow;
import com.zalralor.models.UserProfileDataModel;
import com.zalralor.views.UtilityBar;

import java.util.ArrayList;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

/**
 * UserSettings activity creates the UI for the user to change certain settings.
 */
public class UserSettings extends AbstractActivity {

	public static final String TAG = UserSettings.class.getName();

	/**
	 * Stays false until the profile has been shown. It decides which progress indicator is used
	 * and keeps the loaded values from counting as user edits.
	 */
	private boolean initialized;
	/**
	 * True only after a user toggle or email change; otherwise Done just closes.
	 */
	private boolean dirtyData;

	private UtilityBar headerBar;
	private DataRow item;
	private TableLayout pushTable;
	private TextView pushNotificationsTxt;
	private ToggleButton pushNotifications;
	private TextView directMsgTxt;
	private Button saveButton;
	private Button cancelButton;
	private ToggleButton directMessaging;
	private TextView directMsgDesc;
	private TableLayout locTable;
	private TextView locTxt;
	private ToggleButton saveLocation;
	private TextView locationDesc;
	private TableLayout dmTable;
	private TableLayout emailTable;
	private TextView emailUpdatesTxt;
	private ToggleButton emailUpdates;
	private EditText emailEdit;
	private TextView emailUpdatesDesc;
	private RelativeLayout progress;
	private TableLayout privacyTable;
	private TextView privacy;

	/**
	 * Written by the update thread before it posts accountUpdated, which then reads it.
	 */
	private String serverResponse = "";

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.user_settings);

		final View windowContainer = findViewById(R.id.window_container);
		ViewBuilder.windowBackground(windowContainer);

		super.initBackground();

		headerBar = (UtilityBar) findViewById(R.id.header_bar);
		headerBar.setIsHeaderBar(true);
		headerBar.setHeaderTitle(getString(R.string.settings));
		headerBar.configure(null, null, null);

		if(hasCustomBgImage()) {
			// With a custom background image, the scroll view gets a semi-transparent fill of the
			// odd-row list colour.
			findViewById(R.id.scrollview).setBackgroundDrawable(ThemeManager.getSemiTransparentDrawable(confMan.getListColorOdd()));
		}

		progress = (RelativeLayout) findViewById(R.id.progress_component_large);

		/**
		 * Push Notifications:
		 */
		pushTable = (TableLayout) findViewById(R.id.push_notifications_table);
		pushTable.setBackgroundDrawable(ThemeManager.getMediaBoxBackground());
		pushNotifications = (ToggleButton) findViewById(R.id.push_notifications);
		pushNotificationsTxt = (TextView) findViewById(R.id.push_notifications_label);
		ViewBuilder.titleText(pushNotificationsTxt, getString(R.string.push_settings));
		// All four toggles share dirtyDataListener, so changing any of them after initialization
		// marks the form dirty.
		ViewBuilder.toggleButton(pushNotifications, dirtyDataListener);

		/**
		 * Direct Messaging:
		 */
		dmTable = (TableLayout) findViewById(R.id.direct_messaging_table);
		dmTable.setBackgroundDrawable(ThemeManager.getMediaBoxBackground());
		directMessaging = (ToggleButton) findViewById(R.id.direct_messaging);
		directMsgTxt = (TextView) findViewById(R.id.direct_messaging_label);
		ViewBuilder.titleText(directMsgTxt, getString(R.string.direct_messaging));
		ViewBuilder.toggleButton(directMessaging, dirtyDataListener);
		directMsgDesc = (TextView) findViewById(R.id.direct_messaging_copy);
		ViewBuilder.infoText(directMsgDesc, getString(R.string.messaging_description), true);


		/**
		 * Get Location:
		 */
		locTable = (TableLayout) findViewById(R.id.save_location_table);
		locTable.setBackgroundDrawable(ThemeManager.getMediaBoxBackground());
		locTxt = (TextView) findViewById(R.id.save_location_label);
		ViewBuilder.titleText(locTxt, getString(R.string.save_location));
		saveLocation = (ToggleButton) findViewById(R.id.save_location);
		ViewBuilder.toggleButton(saveLocation, dirtyDataListener);
		locationDesc = (TextView) findViewById(R.id.save_location_copy);
		ViewBuilder.infoText(locationDesc, getString(R.string.location_setting), true);

		/**
		 * Email Updates:
		 */
		emailTable = (TableLayout) findViewById(R.id.email_updates_table);
		emailTable.setBackgroundDrawable(ThemeManager.getMediaBoxBackground());
		emailUpdatesTxt = (TextView) findViewById(R.id.email_updates_label);
		ViewBuilder.titleText(emailUpdatesTxt, getString(R.string.get_email_updates));
		emailUpdates = (ToggleButton) findViewById(R.id.email_updates);
		ViewBuilder.toggleButton(emailUpdates, dirtyDataListener);
		emailEdit = (EditText) findViewById(R.id.email_edit);
		emailEdit.setTextColor(ThemeManager.getListTextColorInfo());
		emailEdit.setTextSize(12);
		emailEdit.setBackgroundDrawable(ThemeManager.getTransparentDrawable());
		emailEdit.addTextChangedListener(new TextWatcherAdapter() {
			@Override
			public void afterTextChanged(Editable s) {
				// The setText call in dataReady also fires this watcher; the flag check keeps that
				// fill from counting as an edit.
				if (initialized) {
					dirtyData = true;
				}
			}
		});
		emailUpdatesDesc = (TextView) findViewById(R.id.email_updates_copy);
		ViewBuilder.infoText(emailUpdatesDesc, getString(R.string.email_security), true);

		saveButton = (Button) findViewById(R.id.done);
		ViewBuilder.button(saveButton, getString(R.string.done), new Runnable() {
			public void run() {
				if (dirtyData){
					updateAccount();
				} else {
					finish();
				}
			}
		});
		cancelButton = (Button) findViewById(R.id.cancel);
		ViewBuilder.button(cancelButton, getString(R.string.cancel), new Runnable() {
			public void run() {
				finish();
			}
		});


		privacyTable = (TableLayout) findViewById(R.id.moro_privacy_table);
		// The whole privacy row is clickable and opens a fixed privacy page through ACTION_VIEW,
		// with the viewer started in a new task.
		privacyTable.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				final Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://vendor.example/home/privacy"));
				intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				context.startActivity(intent);
			}
		});
		privacy = (TextView) findViewById(R.id.moro_privacy_link);
		ViewBuilder.titleText(privacy, getString(R.string.privacy_link));

		getUserProfile();
	}

	private void getUserProfile() {
		setProgressVisible(View.VISIBLE);

		final String url = confMan.getUserAccountUrl();
		Cache.getInstance().getFeed(url, context, false, "UserAccount", this);
	}

	/**
	 * The first load shows the large overlay. Once initialized, later loads, such as the refresh
	 * after saving, show only the header bar's progress and leave the form visible.
	 */
	private void setProgressVisible(int visibility) {
		if (initialized) {
			headerBar.setProgressVisibility(visibility);
		} else {
			progress.setVisibility(visibility);
		}
	}

	/**
	 * We know this will be a UserProfileDataModel which we then reference
	 * to establish values for the UI.
	 */
	public void onDataReady(Object dataModel) {
		// The cast assumes the UserAccount feed yields a UserProfileDataModel; only its item is
		// kept, for dataReady and updateAccount.
		final UserProfileDataModel data = (UserProfileDataModel) dataModel;
		item = data.getItem();
		handler.post(dataReady);
	}

	private Runnable dataReady = new Runnable() {
		public void run() {

			String temp = item.getValue("direct_messaging");
			// Profile flags arrive as strings: only "1" checks a toggle, and an empty or any other
			// value leaves it unchecked.
			directMessaging.setChecked(!Utils.isEmpty(temp) && temp.equals("1"));

			// The push toggle reflects whether this device holds a C2DM registration id, not a
			// value from the profile.
			String pushNote = C2DMessaging.getRegistrationId(context);
			if (Utils.isEmpty(pushNote)) {
				pushNotifications.setChecked(false);
			} else {
				pushNotifications.setChecked(true);
			}

			temp = item.getValue("save_location");
			saveLocation.setChecked(!Utils.isEmpty(temp) && temp.equals("1"));

			temp = item.getValue("email");
			// With no stored email, the field shows a hint instead of text, so the field itself
			// stays empty.
			if (Utils.isEmpty(temp)) {
				emailEdit.setHint(R.string.no_email);
			} else {
				emailEdit.setText(temp);
			}

			temp = item.getValue("email_updates");
			emailUpdates.setChecked(!Utils.isEmpty(temp) && temp.equals("1"));

			setProgressVisible(View.GONE);
			// Set last, after every setChecked and setText above has fired its listener, so none
			// of them marks the form dirty.
			initialized = true;
		}
	};

	public void onDataError(Exception e) {
		// On failure initialized stays false, so edits never set dirtyData and Done simply closes.
		handler.post(onError);
	}

	private Runnable onError = new Runnable() {
		public void run() {
			Toast.makeText(context, getString(R.string.error_loading_user_settings), Toast.LENGTH_SHORT).show();
			setProgressVisible(View.GONE);
		}
	};

	private CompoundButton.OnCheckedChangeListener dirtyDataListener = new CompoundButton.OnCheckedChangeListener() {
		public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
			// Programmatic setChecked calls fire this listener too, hence the gate on initialized.
			if (initialized) {
				dirtyData = true;
			}
		}
	};

	// push registration and profile update run off the UI thread
	private void updateAccount() {
		setProgressVisible(View.VISIBLE);

		ThreadFactory.newThread(new Runnable(){
			public void run() {

				// Registration or unregistration is requested on every save, following the
				// toggle's current state.
				if (pushNotifications.isChecked()) {
					// register for those notifications
					C2DMessaging.register(context, C2DMConfig.C2DM_SENDER);
				} else {
					C2DMessaging.unregister(context);
				}

				String url = confMan.getUserProfileUpdateUrl();
				final ArrayList<NameValuePair> params = new ArrayList<NameValuePair>();
				String email = emailEdit.getText().toString().trim();
				// The email is sent only when it is non-empty after trimming and differs from the
				// loaded value; for example, loaded "x" and field " x " send no email parameter.
				if ( !Utils.isEmpty(email) && !email.equals(item.getValue("email"))) {
					params.add(new BasicNameValuePair("email", email));
				}
				// Toggle states go out as "true" or "false", unlike the "1" that dataReady reads
				// back.
				params.add(new BasicNameValuePair("direct_messaging", Boolean.toString(directMessaging.isChecked())));
				params.add(new BasicNameValuePair("save_location", Boolean.toString(saveLocation.isChecked())));
				params.add(new BasicNameValuePair("email_updates", Boolean.toString(emailUpdates.isChecked())));

				final HttpClient httpClient = HttpClient.getInstance(context);
				// The request blocks this worker thread, and its result reaches the UI only
				// through the handler post below.
				serverResponse = httpClient.postRequest(url, params);

				handler.post(accountUpdated);
			}
		}, StringHelper.buildString(TAG, "->", "updateAccount()")).start();
	}

	private Runnable accountUpdated = new Runnable() {
		public void run() {
			getUserProfile();
			String toastTxt;
			// Only the exact response "true" counts as success; any other string shows the error
			// toast.
			if (serverResponse.equals("true")) {
				toastTxt = getString(R.string.account_updated_successfully);
			} else {
				toastTxt = getString(R.string.error_updating_account);
			}
			Toast.makeText(context, toastTxt, Toast.LENGTH_SHORT).show();
			finish();
		}
	};

	@Override
	protected String getBackgroundImageUrl() {
		// Overrides the base activity's hook with the top-user background URL from the
		// configuration.
		return confMan.getTopuserBackgroundUrl();
	}
}
