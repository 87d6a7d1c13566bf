/*
 * Handles the push lifecycle from C2DMBaseReceiver, set up with the configured sender. On
 * registration it posts device_id, band_id and the token to the save URL. On unregistration it
 * posts device_id and band_id to the delete URL. Failures in either are only logged. A message
 * becomes a system notification that opens NotificationServicePopup with the message, title and
 * action. Every notification uses TAG.hashCode() as its id, so each new message replaces the one
 * before.
 */
package com.zalralor.NinjaTune;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.widget.Toast;

import com.google.android.c2dm.C2DMBaseReceiver;
import com.zalralor.framework.AbstractHome;
import com.zalralor.helpers.ConfigurationManager;
import com.zalralor.helpers.HttpClient;
import com.zalralor.helpers.Logger;
import com.zalralor.helpers.PreferenceManager;
import com.zalralor.helpers.Utils;
import com.zalralor.plist.NSDictionary;
import com.zalralor.plist.PropertyListParser;

import java.io.IOException;
import java.util.ArrayList;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

public class C2DMReceiver extends C2DMBaseReceiver {
	public static final String TAG = C2DMReceiver.class.getName();

	public C2DMReceiver() {
		super(C2DMConfig.C2DM_SENDER);
	}


	@Override
	public void onError(Context context, String errorId) {
		Toast.makeText(context, getString(R.string.push_error) + "-" + errorId, Toast.LENGTH_SHORT).show();
	}


	@Override
	public void onRegistered(Context context, String registrationId) throws IOException {
		// Send the push registration id to the push server for this device and band.
		
		try{
			// AbstractHome.APPLICATION_CONTEXT is shared static state. It is filled here when the
			// receiver runs before anything else has set it, because the configuration lookup
			// needs it.
			if(AbstractHome.APPLICATION_CONTEXT == null)
				AbstractHome.APPLICATION_CONTEXT = getApplicationContext();
			
			// Config manager
			ConfigurationManager confMan = ConfigurationManager.getConfig(AbstractHome.APPLICATION_CONTEXT);
			
			// Get the data source
			String dataSource = confMan.getPushServiceSaveUrl();
			
			// Build the http request
			ArrayList<NameValuePair> params = new ArrayList<NameValuePair>();
			
			params.add(new BasicNameValuePair("device_id", confMan.getDeviceId()));
			params.add(new BasicNameValuePair("band_id", confMan.getBandId()));
			// The registration id is sent as "token" beside the device and band ids, so the server
			// can link the token to this device and band.
			params.add(new BasicNameValuePair("token", registrationId));
			
			// Get an instance of the data connector
			HttpClient httpClient = HttpClient.getInstance(context);
			
			// Make the request
			httpClient.postRequest(dataSource, params);
			
		}catch(Exception e){
			Logger.loge(TAG, "An error occured while sending push registrationId to server");
		}
	}
	

	@Override
	public void onUnregistered(Context context) {
		// Tell the push server to remove this device's registration
		try{
			if(AbstractHome.APPLICATION_CONTEXT == null)
				AbstractHome.APPLICATION_CONTEXT = getApplicationContext();
			
			// Config manager
			ConfigurationManager confMan = ConfigurationManager.getConfig(AbstractHome.APPLICATION_CONTEXT);
			
			// Get the data source
			String dataSource = confMan.getPushServiceDeleteUrl();
			
			// Build the http request
			ArrayList<NameValuePair> params = new ArrayList<NameValuePair>();
			
			params.add(new BasicNameValuePair("device_id", confMan.getDeviceId()));
			// Removal sends no token, only the device and band ids.
			params.add(new BasicNameValuePair("band_id", confMan.getBandId()));
			
			// Get an instance of the data connector
			HttpClient httpClient = HttpClient.getInstance(context);
			
			// Make the request
			httpClient.postRequest(dataSource, params);
			
		}catch(Exception e){
			Logger.loge(TAG, "An error occured while sending push registrationId to server");
		}
	}


	@Override
	protected void onMessage(Context context, Intent intent) {
		String message = intent.getExtras().getString(C2DMConfig.C2DM_MESSAGE_EXTRA);
		String title = intent.getExtras().getString(C2DMConfig.C2DM_TITLE_EXTRA);
		String action = intent.getExtras().getString(C2DMConfig.C2DM_ACTION_EXTRA);
		
		String appName = "";
		
		try {
			PreferenceManager prefMan = new PreferenceManager(context);
			// The app name comes first from preferences. When that is empty, it comes from
			// CFBundleDisplayName in the bundled configuration/infoplist.xml. Errors are only
			// logged, so the name keeps its last value, "" to begin with.
			appName = prefMan.getStringPreference("appName");
			
			if(Utils.isEmpty(appName)){
				NSDictionary rootDict = (NSDictionary)PropertyListParser.parse(context.getResources().getAssets().open("configuration/infoplist.xml", 0));
				appName = rootDict.objectForKey("CFBundleDisplayName").toString();
			}
		}catch(IOException e){
			Logger.loge(TAG, e.getMessage());
		} catch (Exception e) {
			Logger.loge(TAG, e.getMessage());
		}

		// The notification title shows the pushed message, and the body and ticker read "from"
		// plus the app name.
		CharSequence notificationText = getString(R.string.push_notification_from) + " " + appName;
		CharSequence notificationLabel = message;
		
		Intent noteIntent = new Intent(this, NotificationServicePopup.class);
		noteIntent.putExtra("com.zalralor.application.message", message);
		noteIntent.putExtra("com.zalralor.application.title", title);
		noteIntent.putExtra("com.zalralor.application.action", action);
		// This id equals the notification id passed to notify below.
		noteIntent.putExtra("com.zalralor.application.id", TAG.hashCode());
		
		// The notification's PendingIntent is reused for each message, so its extras are updated to
		// the latest message.
		PendingIntent contentIntent = PendingIntent.getActivity(this, 0, noteIntent, PendingIntent.FLAG_UPDATE_CURRENT);

		Notification notification = new Notification.Builder(this).setSmallIcon(R.drawable.icon).setTicker(notificationText).setWhen(System.currentTimeMillis())
				.setContentTitle(notificationLabel).setContentText(notificationText).setContentIntent(contentIntent).build();

		NotificationManager noteMan = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);
	     
		// A fixed id means a new message replaces the current notification rather than adding
		// another.
		noteMan.notify(TAG.hashCode(), notification);
	}
	
}
