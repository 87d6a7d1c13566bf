package com.zalralor.helpers;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;
import android.widget.Toast;

import com.zalralor.NinjaTune.R;
import com.zalralor.models.DataRow;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

/**
 * Shares by email, by server-side Twitter and Facebook posts, and by handing events and contacts
 * to the calendar and contacts apps.
 */
public class SharingHelper {

	public static final String TAG = SharingHelper.class.getName();

	// sharing options for string array
	public final static int SHARING_OPTION_MESSAGE = 0;
	public final static int SHARING_OPTION_SHARE = 1;
	public final static int SHARING_OPTION_FACEBOOK = 2;
	public final static int SHARING_OPTION_CALENDAR = 3;
	public final static int SHARING_OPTION_CONTACT = 3;
	public final static int SHARING_OPTION_SAVE = 0;
	public final static int SHARING_OPTION_TWITTER = 1;

	/**
	 * The first two name kinds of share, and the rest are MIME types passed to the email intent.
	 */
	public final static String SHARE_TYPE_LIKE = "like";
	public final static String SHARE_TYPE_APP = "app";
	public final static String SHARE_TYPE_DEFAULT = "text/html";
	public final static String SHARE_TYPE_JPEG = "image/jpeg";
	public final static String SHARE_TYPE_PNG = "image/png";

	private Context context;
	private ConfigurationManager confMan;

	public SharingHelper(Context context) {
		this.context = context;
		this.confMan = ConfigurationManager.getConfig(this.context);
	}

	/**
	 * Share via email
	 * 
	 * @param body
	 *            the item name
	 * @param title
	 *            the chooser title, the app name if null
	 * @param type
	 *            the mime type
	 * @param sectionId
	 *            the section name
	 * @param image
	 *            an optional image path
	 * @param p_body
	 *            the message text, generated if empty
	 */
	public void email(final CharSequence body, final CharSequence title,
			final String type, final String sectionId, final String image,
			String p_body) {

		CharSequence lTitle = title;
		String lSection = sectionId;

		Intent email = new Intent();
		email.setAction(Intent.ACTION_SEND);
		email.setType(type);
		String section = "";
		String emailBody = p_body;

		// A null title falls back to the app name for the chooser title.
		if (lTitle == null) {
			lTitle = this.confMan.getAppName();
		}

		if (Utils.isEmpty(lSection)) {
			lSection = "";
		}

		// Only these section ids get a label. Any other leaves it empty, and makeBody closes the
		// gap this leaves.
		if (lSection.equals("Music")) {
			section = this.context.getString(R.string.track);
		} else if (lSection.equals("News")) {
			section = this.context.getString(R.string.news);
		} else if (lSection.equals("Photos")) {
			section = this.context.getString(R.string.photo);
		} else if (lSection.equals("Discography")) {
			section = this.context.getString(R.string.discography);
		} else if (lSection.equals("TipCalculator")) {
			section = this.context.getString(R.string.receipt);
		}

		// A body supplied by the caller is used as it is. A body is generated only when this one
		// is empty.
		if (TextUtils.isEmpty(emailBody)) {
			emailBody = makeBody(section, body, lSection);
		}

		String subject = String.format(
				this.context.getString(R.string.share_subject), body);
		email.putExtra(Intent.EXTRA_TEXT, emailBody);
		email.putExtra(Intent.EXTRA_SUBJECT, subject);

		if (image != null) {
			email.putExtra(Intent.EXTRA_STREAM,
					Uri.parse("file://" + image));
		}

		// A null body throws here and ends in the same toast as when no app can handle the share.
		try {
			context.startActivity(Intent.createChooser(email, StringHelper
					.buildString(body.toString(), " ", lTitle.toString())));
		} catch (ActivityNotFoundException e) {
			Logger.loge(TAG, e.getMessage());
			Toast.makeText(
					context,
					context.getString(R.string.error_could_not_share),
					Toast.LENGTH_SHORT).show();
		} catch (Exception e) {
			Logger.loge(TAG, e.getMessage());
			Toast.makeText(
					context,
					context.getString(R.string.error_could_not_share),
					Toast.LENGTH_SHORT).show();
		}

	}

	/**
	 * Share via Twitter
	 * 
	 * @param shareType
	 *            the post type (news track)
	 * @param title
	 *            the item name
	 * @param itemGuid
	 *            the item id
	 * @return the response text from the server
	 */
	public String shareTwitter(String shareType, final CharSequence title, final String itemGuid) {

		PreferenceManager prefMan = new PreferenceManager(context);

		HttpClient httpClient = HttpClient.getInstance(this.context);
		String url = this.confMan.getShareUrl();

		ArrayList<NameValuePair> params = new ArrayList<NameValuePair>();
		// Credentials are read from preferences and sent with every request. Item title and guid
		// are left out when null.
		params.add(new BasicNameValuePair("post_type", "twitter"));
		params.add(new BasicNameValuePair("share_type", shareType));
		params.add(new BasicNameValuePair("app_title", confMan.getAppName()));
		if (title != null) {
			params.add(new BasicNameValuePair("item_title", title.toString()));
		}
		params.add(new BasicNameValuePair("twitterusername", prefMan
				.getStringPreference("twitter_username")));
		params.add(new BasicNameValuePair("twitterpassword", prefMan
				.getStringPreference("twitter_pass")));
		if (itemGuid != null) {
			params.add(new BasicNameValuePair("item_guid", itemGuid));
		}

		return httpClient.postRequest(url, params);
	}

	/**
	 * Share via facebook
	 * 
	 * @param shareType
	 *            the post type (news track)
	 * @param message
	 *            the facebook status update
	 * @param title
	 *            the item name
	 * @param itemGuid
	 *            the item ID
	 * @return the response from the server
	 */
	public String shareFacebook(String shareType, CharSequence message, final CharSequence title,
			final String itemGuid) {

		PreferenceManager prefMan = new PreferenceManager(context);

		HttpClient httpClient = HttpClient.getInstance(this.context);
		String url = this.confMan.getShareUrl();
		ArrayList<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("post_type", "facebook"));
		params.add(new BasicNameValuePair("share_type", shareType));
		params.add(new BasicNameValuePair("app_title", confMan.getAppName()));
		if (title != null) {
			params.add(new BasicNameValuePair("item_title", title.toString()));
		}
		params.add(new BasicNameValuePair("fbuid", prefMan
				.getStringPreference("fbuid")));
		params.add(new BasicNameValuePair("fbsession", prefMan
				.getStringPreference("fbsession")));
		if (itemGuid != null) {
			params.add(new BasicNameValuePair("item_guid", itemGuid));
		}

		return httpClient.postRequest(url, params);
	}

	/**
	 * Add shows to your calendar
	 * 
	 * @param calendarItem
	 *            the details of the event to add
	 * @param context
	 *            the android context needed to start activity
	 */
	public void createCalendarEvent(DataRow calendarItem, Context context) {

		Intent intent = new Intent(Intent.ACTION_EDIT);
		// NEW_TASK is set because the context passed may not be an activity.
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		intent.setType("vnd.android.cursor.item/event");
		intent.putExtra("title", calendarItem.getValue("venue"));

		String description = calendarItem.getValue("body");

		if (!Utils.isEmpty(description)) {
			// Strips anything between angle brackets, so HTML tags do not reach the calendar
			// description.
			description = description.replaceAll("\\<[^>]*>", "");
		}

		intent.putExtra("description", description);

		String address = calendarItem.getValue("address");
		intent.putExtra("eventLocation", address);

		// get show date in calendar event format
		long currentTime = System.currentTimeMillis();
		long calTimeStart = 0;

		// The timestamp is parsed in the device's default time zone.
		SimpleDateFormat showDate = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		Date date;
		try {
			date = showDate.parse(calendarItem.getValue("timestamp"));

			Calendar cal = Calendar.getInstance();
			cal.setTime(date);

			// calculate the show start time from the time stamp
			calTimeStart = (cal.getTimeInMillis() - currentTime) + currentTime;

			// assume an event of two hours
			long calTimeEnd = calTimeStart + (1000 * 60 * 60 * 2);

			// The end time is the start plus 7,200,000 ms, from 1000 * 60 * 60 * 2.
			intent.putExtra("beginTime", calTimeStart);
			intent.putExtra("endTime", calTimeEnd);
		} catch (ParseException e) {
			// An unparsable timestamp shows a toast and opens nothing.
			Logger.loge(TAG, e.getMessage());
			Toast.makeText(this.context,
					this.context.getString(R.string.error_calendar_event),
					Toast.LENGTH_SHORT).show();
			return;
		}

		context.startActivity(intent);
	}

	/**
	 * save a contact to your list
	 * 
	 * @param contactItem
	 *            the details of the contact to save
	 * @param context
	 *            the android context needed to start activity
	 */
	public void createContactEvent(DataRow contactItem, Context context) {

		Intent intent = new Intent(Intent.ACTION_INSERT_OR_EDIT);
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		intent.setType("vnd.android.cursor.item/person");

		// Only phone and name are prefilled.
		intent.putExtra("phone", 
				contactItem.getValue("phone"));
		intent.putExtra("name", 
				contactItem.getValue("name"));
		
		context.startActivity(intent);
	}

	/**
	 * Create the body of the message to send when sharing this item
	 * 
	 * @param section
	 *            the section of the item (track, photo, video)
	 * @param body
	 *            the item name
	 * @param sectionId
	 *            the section of the item (track, photo, video)
	 * @return the message body
	 */
	private String makeBody(CharSequence section, final CharSequence body, String sectionId) {

		String link = this.confMan.getRoadieLink();
		String emailBody = "";
		// TipCalculator items get an empty body.
		if (!"TipCalculator".equals(sectionId)) {
			// The share_body format takes the section label, the item name twice, and the link.
			emailBody = String.format(
					this.context.getString(R.string.share_body), section, body,
					body, link);
			// Collapses the double space left when the section label is empty.
			emailBody = emailBody.replaceAll("  ", " ");
		}

		return emailBody;
	}


}
