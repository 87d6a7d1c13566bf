/*
 * Shows a venue received as parallel key and value lists, lets the user add an optional shout, and
 * checks in to it on a background thread. Tapping the button runs checkIn, which shows progress
 * and starts a worker that builds POST parameters for the service type, sends them and parses the
 * reply into checkinDataModel. The worker then calls onDataReady or onDataError, which post
 * checkedIn or error to the activity's handler. checkedIn swaps the input for the result and fills
 * the badge and score tables. The parsed model is the only state shared between the worker and the
 * handler-run code.
 */
package com.zalralor.NinjaTune;

import android.content.Context;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;

import com.zalralor.factory.ThreadFactory;
import com.zalralor.framework.AbstractActivity;
import com.zalralor.helpers.HttpClient;
import com.zalralor.helpers.Logger;
import com.zalralor.helpers.PreferenceManager;
import com.zalralor.helpers.StringHelper;
import com.zalralor.helpers.ThemeManager;
import com.zalralor.helpers.Utils;
import com.zalralor.helpers.ViewBuilder;
import com.zalralor.models.DataRow;
import com.zalralor.models.FoursquareCheckinDataModel;
import com.zalralor.views.MoroToast;
import com.zalralor.views.ThreadedImageView;
import com.zalralor.views.UtilityBar;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Iterator;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

public class VenuePreview extends AbstractActivity {

	/**
	 * Used in debug logging and in the worker thread's name.
	 */
	public static final String TAG = VenuePreview.class.getName();

	private RelativeLayout divider1;
	private TableLayout badgeTable;
	private TableLayout scoreTable;
	private int rowCount = 0;
	private Button checkinButton;

	/**
	 * Stored as strings and sent only with the facebook check-in, next to the user id and session.
	 */
	private String lat;
	private String lon;
	private DataRow item;
	private UtilityBar headerBar;
	private EditText shoutOutEdit;
	private TextView shoutOut;
	private TextView status;
	private TextView venueName;
	private TextView message;
	/**
	 * Together with serviceType, selects the check-in URL.
	 */
	private String venueId;
	/**
	 * The two lists are paired by index and turned into one DataRow, so each key finds its value.
	 */
	private ArrayList<String> keys;
	private ArrayList<String> vals;
	private LayoutInflater mInflater;
	/**
	 * Defaults to foursquare and is replaced only by a non-empty type extra; it picks both the URL
	 * and which parameter set is posted.
	 */
	private String serviceType = "foursquare";
	/**
	 * Assigned on the worker thread and read in checkedIn; it is set before onDataReady posts
	 * checkedIn, so a successful parse is visible when checkedIn runs.
	 */
	private FoursquareCheckinDataModel checkinDataModel;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Android requires window features to be requested before content is added, so this must
		// stay above setContentView.
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);

		setContentView(R.layout.venue_preview);

		mInflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		ViewBuilder.windowBackground(findViewById(R.id.window_container));
		
		super.initBackground();
		// With a custom background image, the scroll view gets a semi-transparent fill made from
		// the odd list row color.
		if (this.hasCustomBgImage()) {
			findViewById(R.id.scrollview).setBackgroundDrawable(ThemeManager.getSemiTransparentDrawable(confMan.getListColorOdd()));
		}

		headerBar = (UtilityBar) findViewById(R.id.header_bar);
		headerBar.setIsHeaderBar(true);
		headerBar.setHeaderTitle(getString(R.string.check_in));
		headerBar.configure(null, null, null);

		if (extras != null && !Utils.isEmpty(extras.getString("com.zalralor.application.type"))) {
			serviceType = extras.getString("com.zalralor.application.type");
		}
		keys = extras.getStringArrayList("com.zalralor.application.keys");
		vals = extras.getStringArrayList("com.zalralor.application.vals");

		item = new DataRow(keys, vals);

		venueId = item.getValue("id");
		String name = item.getValue("name");
		lat = item.getValue("geolat");
		lon = item.getValue("geolong");

		ImageView avatar = (ImageView) findViewById(R.id.avatar);
		avatar.setImageResource(R.drawable.checkin_generic_large);

		checkinButton = (Button) findViewById(R.id.checkin_button);
		// The checkIn runnable is handed to the button as its action.
		ViewBuilder.button(checkinButton, getString(R.string.check_in), checkIn);

		shoutOutEdit = (EditText) findViewById(R.id.shout_edit);
		
		// The placeholder doubles as a marker: checkIn and checkedIn both treat a shout equal to
		// it as empty.
		String text = getString(R.string.add_shout);

		// fill the field with the default shout-out text
		ViewBuilder.editText(shoutOutEdit, text, ViewBuilder.onFocusChangeListener(text));

		shoutOut = (TextView) findViewById(R.id.shout);
		status = (TextView) findViewById(R.id.status);
		message = (TextView) findViewById(R.id.message);
		// Stays hidden until a check-in succeeds.
		message.setVisibility(View.GONE);

		venueName = (TextView) findViewById(R.id.name);
		ViewBuilder.titleText(venueName, name);

		badgeTable = (TableLayout) findViewById(R.id.badge_table);
		scoreTable = (TableLayout) findViewById(R.id.score_table);

		divider1 = (RelativeLayout) findViewById(R.id.divider1);
		divider1.setBackgroundDrawable(listDivider);

	}

	@Override
	protected String getBackgroundImageUrl() {
		return confMan.getLocationsBackgroundUrl();
	}
	

	/**
	 * Posted by onDataError: shows a generic failure toast and stops the header spinner.
	 */
	private Runnable error = new Runnable() {
		public void run() {
			MoroToast.makeText(context, R.string.error_checking_in, Toast.LENGTH_SHORT, Gravity.CENTER_VERTICAL);
			headerBar.setProgressVisibility(View.GONE);
		}
	};

	/**
	 * Runs on the click; only the spinner change happens here, and the network request goes to a
	 * new thread named "<TAG>->checkIn()".
	 */
	private Runnable checkIn = new Runnable() {
		public void run() {
			headerBar.setProgressVisibility(View.VISIBLE);
			ThreadFactory.newThread(
					new Runnable() {
						public void run() {
							String url = confMan.getCheckinCheckinUrl(serviceType, venueId);
							HttpClient httpClient = HttpClient.getInstance(context);
							ArrayList<NameValuePair> postParams = new ArrayList<NameValuePair>();

							PreferenceManager prefMan = new PreferenceManager(context);

							// Facebook posts fbuid, session, lat and lon from preferences and the
							// venue; any other service posts an empty username and the stored
							// token.
							if ("facebook".equals(serviceType)) {			
								postParams.add(new BasicNameValuePair("fbuid", prefMan.getStringPreference("fbuid")));
								postParams.add(new BasicNameValuePair("session", prefMan.getStringPreference("fbsession")));
								postParams.add(new BasicNameValuePair("lat", lat));
								postParams.add(new BasicNameValuePair("lon", lon));
							} else {
								postParams.add(new BasicNameValuePair("username", ""));
								postParams.add(new BasicNameValuePair("token", prefMan.getStringPreference("token")));
							}

							// An untouched field still holds the placeholder, so after trimming it
							// matches and an empty shout is sent.
							String shout = shoutOutEdit.getText().toString().trim();
							if (getString(R.string.add_shout).equals(shout)) shout = "";
							postParams.add(new BasicNameValuePair("shout", shout));

							// The parse is inside the try, so a parse failure calls onDataError;
							// success passes null to onDataReady because the result already sits
							// in checkinDataModel.
							InputStream inp = httpClient.postRequestGetInputStream(url, postParams);
							try {
								checkinDataModel = new FoursquareCheckinDataModel(inp);
								onDataReady(null);
							} catch (Exception e) {
								onDataError(e);
							}
						}
					}, StringHelper.buildString(TAG, "->", "checkIn()")).start();
		}
	};

	/**
	 * Has three outcomes: no model gives the generic error toast, a model with error text shows
	 * that text, and anything else shows the success view; the spinner is hidden in every case.
	 */
	private Runnable checkedIn = new Runnable() {
		public void run() {
			if (checkinDataModel != null) {
				if (Utils.isEmpty(checkinDataModel.getError())) {
					MoroToast.makeText(context, R.string.checked_in_successfully, Toast.LENGTH_SHORT, Gravity.CENTER_VERTICAL);
					message.setVisibility(View.VISIBLE);
					shoutOutEdit.setVisibility(View.GONE);
					checkinButton.setVisibility(View.GONE);
					// The edit is hidden but still holds its text, so the shout is read again with
					// the same placeholder rule.
					String shout = shoutOutEdit.getText().toString().trim();
					if (getString(R.string.add_shout).equals(shout)) shout = "";
					shoutOut.setVisibility(View.VISIBLE);
					ViewBuilder.infoText(shoutOut, shout, true);
					status.setVisibility(View.VISIBLE);
					ViewBuilder.infoText(status, String.format(getString(R.string.checked_in_at), venueName.getText()), true);
					// Falls back to the built-in "posted" text when the reply has no message.
					if (Utils.isEmpty(checkinDataModel.getMessage())) {
						ViewBuilder.titleText(message, getString(R.string.checked_in_posted));
					} else {
						ViewBuilder.titleText(message, checkinDataModel.getMessage());
					}

					ArrayList<DataRow> badges = checkinDataModel.getBadges();
					// The table is shown only when badges exist; clearing first keeps a repeated
					// call from stacking rows, and with one divider before the first row and one
					// after each, two badges give divider, row, divider, row, divider.
					if (badges.size() > 0) {
						badgeTable.setVisibility(View.VISIBLE);
						badgeTable.removeAllViews();
						addTableDivider(badgeTable);

						DataRow badge;
						String name;
						String desc;
						String iconUrl;
						for (Iterator< DataRow > it = badges.iterator(); it.hasNext();) {
							badge = it.next();
							// A failing badge is logged and skipped, so the remaining badges are
							// still added.
							try {
								name = badge.getValue("name");
								desc = badge.getValue("description");

								iconUrl = badge.getValue("icon");

								if (!Utils.isEmpty(iconUrl) && iconUrl.indexOf("https://foursquare.comhttps://foursquare.com") > -1) {
									iconUrl = iconUrl.replace("https://foursquare.comhttps://foursquare.com", "https://foursquare.com");
								}

								// The label reads "name - description"; no right-hand value is
								// passed.
								TableRow row = getTableRow(iconUrl, StringHelper.buildString(name, " - ", desc), null);

								badgeTable.addView(row);
								addTableDivider(badgeTable);

							} catch (Exception e) { Logger.logd(TAG, e.getMessage()); }						
						}
					}

					ArrayList<DataRow> scores = checkinDataModel.getScores();
					// Built the same way as the badge table, with the same divider layout and
					// per-row logging on failure.
					if (scores.size() > 0) {
						scoreTable.setVisibility(View.VISIBLE);
						scoreTable.removeAllViews();
						addTableDivider(scoreTable);

						DataRow score;
						String points;
						String desc;
						String iconUrl;

						for (Iterator< DataRow > it = scores.iterator(); it.hasNext();) {
							score = it.next();
							try {
								points = score.getValue("points");
								iconUrl = score.getValue("icon");
								desc = score.getValue("message");

								if (!Utils.isEmpty(iconUrl) && iconUrl.indexOf("https://foursquare.comhttps://foursquare.com") > -1) {
									iconUrl = iconUrl.replace("https://foursquare.comhttps://foursquare.com", "https://foursquare.com");
								}
								// Points "5" and message "First visit" make the label "5 - First
								// visit".
								TableRow row = getTableRow(iconUrl, StringHelper.buildString(points, " - ", desc), null);
								scoreTable.addView(row);
								addTableDivider(scoreTable);

							} catch (Exception e) { Logger.logd(TAG, e.getMessage()); }
						}
					}
				} else {
					// On a server error the input and button stay visible, so the user can try
					// again.
					MoroToast.makeText(context, checkinDataModel.getError(), Toast.LENGTH_SHORT, Gravity.CENTER_VERTICAL);
				}
			} else {
				MoroToast.makeText(context, R.string.error_checking_in, Toast.LENGTH_SHORT, Gravity.CENTER_VERTICAL);
			}

			headerBar.setProgressVisibility(View.GONE);
		}
	};
	
	/**
	 * Inflates a table row and drops its first column, then puts a 20 by 20 icon loaded from the
	 * URL at index 0 when a URL is given. The label is set only for non-empty text, and the right
	 * column shows only a non-null value; both callers pass null, so it stays hidden.
	 */
	private TableRow getTableRow(String iconUrl, String text, String value) {
		TableRow row;
		TextView label;
		TextView rightCopy;
		
		row = (TableRow) mInflater.inflate(R.layout.table_row, null);
		row.removeViewAt(0); // remove column one to prevent avatar from displaying

		if (!Utils.isEmpty(iconUrl)) {
			ThreadedImageView badgeIcon = new ThreadedImageView(context);
			// set the icon for the current row
			badgeIcon.init(null, null, 20, 20);
			badgeIcon.setImageUrl(iconUrl);
			badgeIcon.setGravity(Gravity.CENTER);
			badgeIcon.setPadding(10, 5, 5, 5);
			row.addView(badgeIcon, 0);
		}

		label = (TextView) row.findViewById(R.id.label);

		if (!Utils.isEmpty(text)) {
			label.setText(text);
			label.setTextColor(ThemeManager.getListTextColorTitle());
		}
		
		rightCopy = (TextView) row.findViewById(R.id.right_copy);		
		if (value != null) {
			rightCopy.setText(value);
			rightCopy.setTextColor(ThemeManager.getListTextColorInfo());
			rightCopy.setTypeface(ViewBuilder.DROID_SERIF_ITALIC);
		} else {
			rightCopy.setVisibility(View.GONE);
		}

		rowCount++;
		return row;
	}

	/**
	 * The row takes the divider drawable, and the empty 2-pixel-high TextView gives it its height.
	 */
	private void addTableDivider(TableLayout table) { 
		TableRow tr = new TableRow(context);
		tr.setBackgroundDrawable(listDivider);
		TextView tl = new TextView(context);
		tl.setHeight(2);
		tr.addView(tl);

		table.addView(tr);
	}

	@Override
	public void onDataError(Exception e) { handler.post(error); }

	@Override
	public void onDataReady(Object data) { handler.post(checkedIn); }
}
