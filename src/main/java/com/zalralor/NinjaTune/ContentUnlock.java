package com.zalralor.NinjaTune;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.zalralor.factory.ThreadFactory;
import com.zalralor.framework.AbstractActivity;
import com.zalralor.helpers.HttpClient;
import com.zalralor.helpers.LockedFileManager;
import com.zalralor.helpers.PreferenceManager;
import com.zalralor.helpers.SharingHelper;
import com.zalralor.helpers.StringHelper;
import com.zalralor.helpers.Utils;
import com.zalralor.helpers.Validator;
import com.zalralor.helpers.ViewBuilder;
import com.zalralor.views.ShareAppButtonsSection;
import com.zalralor.views.ThreadedImageView;
import com.zalralor.views.UtilityBar;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

import java.util.ArrayList;

/**
 * Unlocks a locked track, started for result by MusicListAdapter with the track's extras. The
 * lock type says how: "e4m" by sending an email address, "share" by sharing on Facebook or
 * Twitter, "e4m_share" by the email first and then the share (the share alone when the track's
 * group already has the email). Each step that succeeds is recorded with
 * LockedFileManager.unlockItem and answers RESULT_OK, so Music reloads and shows the track
 * unlocked.
 */
public class ContentUnlock extends AbstractActivity {

	public static final String TAG = ContentUnlock.class.getName();

	private String guid;
	private String artist;
	private String trackTitle;
	private String album;
	private String imageUrl;
	private String groupId;
	private String lockType;
	private String fileName;

	private String email;
	/**
	 * Shared by the email and the share requests; each one's handler reads it right after its own
	 * post.
	 */
	private String serverResponse;

	private LockedFileManager lockedMan;
	private PreferenceManager prefMan;
	private SharingHelper sharingHelper;

	private UtilityBar headerBar;
	private RelativeLayout progress;
	private TextView message;
	private View emailForm;
	private EditText emailEdit;
	private Button submitButton;
	private ShareAppButtonsSection shareSection;
	/**
	 * Guards shareSection.init so it runs once even when the share step is shown twice in
	 * e4m_share.
	 */
	private boolean shareSectionReady;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.content_unlock);

		ViewBuilder.windowBackground(findViewById(R.id.window_container));
		super.initBackground();

		lockedMan = LockedFileManager.getConfig(context);
		prefMan = new PreferenceManager(context);
		sharingHelper = new SharingHelper(context);

		// MusicListAdapter passes the artist as title, the track as subtitle and the album as
		// description.
		guid = extras.getString("com.zalralor.application.guid");
		artist = extras.getString("com.zalralor.application.title");
		trackTitle = extras.getString("com.zalralor.application.subtitle");
		album = extras.getString("com.zalralor.application.description");
		imageUrl = extras.getString("com.zalralor.application.img");
		groupId = extras.getString("com.zalralor.application.groupId");
		lockType = extras.getString("com.zalralor.application.lockType");
		fileName = extras.getString("com.zalralor.application.fileName");

		progress = (RelativeLayout) findViewById(R.id.progress_component_large);
		progress.setVisibility(View.GONE);

		headerBar = (UtilityBar) findViewById(R.id.header_bar);
		headerBar.setIsHeaderBar(true);
		headerBar.setHeaderTitle(getString(R.string.track_locked));
		headerBar.configure(null, null, null);

		populateTrack();

		message = (TextView) findViewById(R.id.message);
		emailForm = findViewById(R.id.email_form);
		emailEdit = (EditText) findViewById(R.id.email);
		submitButton = (Button) findViewById(R.id.submit_button);
		ViewBuilder.button(submitButton, getString(R.string.submit), submitEmail);
		shareSection = (ShareAppButtonsSection) findViewById(R.id.share_section);
		shareSection.setParentHasBackgroundImage(hasCustomBgImage());

		// e4m_share starts with the share when the group is already partly unlocked (3).
		if (LockedItemModel.LOCK_TYPE_SHARE.equals(lockType)
				|| (LockedItemModel.LOCK_TYPE_E4M_SHARE.equals(lockType)
						&& lockedMan.getGroupState(groupId) == LockedItemModel.CONTENT_PARTIALLY_UNLOCKED)) {
			showShareStep();
		} else {
			showEmailStep();
		}
	}

	@Override
	protected String getBackgroundImageUrl() {
		return confMan.getMusicBackgroundUrl();
	}

	private void populateTrack() {
		ThreadedImageView image = (ThreadedImageView) findViewById(R.id.image);
		image.setScaleType(ImageView.ScaleType.CENTER_CROP);
		image.init(null, null, 75, 75);
		image.setRoundedCorner(7.0F);
		image.setImageUrl(imageUrl);

		ViewBuilder.headerTitleText((TextView) findViewById(R.id.title_text), trackTitle);

		// "artist - album" when both are set, e.g. "A" and "B" give "A - B"; either one alone when
		// only one is set; empty when neither is.
		String header = "";
		if (!Utils.isEmpty(artist)) {
			header = artist;
		}
		if (!Utils.isEmpty(album)) {
			header = Utils.isEmpty(header) ? album : StringHelper.buildString(header, " - ", album);
		}
		ViewBuilder.headerSubTitleText((TextView) findViewById(R.id.header_text), header);
	}

	private void showEmailStep() {
		ViewBuilder.bodyText(message, getString(R.string.unlock_email_desc));
		message.setVisibility(View.VISIBLE);
		emailForm.setVisibility(View.VISIBLE);
		shareSection.setVisibility(View.GONE);
	}

	private void showShareStep() {
		message.setVisibility(View.GONE);
		emailForm.setVisibility(View.GONE);
		// The section builds its views once, when first shown.
		if (!shareSectionReady) {
			shareSection.init(shareFacebook, shareTwitter);
			shareSectionReady = true;
		}
		shareSection.setVisibility(View.VISIBLE);
	}

	/**
	 * Records the unlock and tells Music. e4m_share goes on to the share after its email step;
	 * every other step closes the screen.
	 */
	private void unlock(boolean isEmailStep) {
		// Recorded under the band id, the file, the track and its group, with the lock type.
		lockedMan.unlockItem(fileName, confMan.getBandId(), guid, groupId, lockType);
		// The launching intent is returned, so the caller gets the track's extras back. In
		// e4m_share the result is already OK after the email step, even if the share never
		// happens.
		setResult(RESULT_OK, getIntent());

		Toast.makeText(context, getString(R.string.track_unlocked), Toast.LENGTH_SHORT).show();

		if (isEmailStep && LockedItemModel.LOCK_TYPE_E4M_SHARE.equals(lockType)) {
			showShareStep();
		} else {
			finish();
		}
	}

	private Runnable submitEmail = new Runnable() {
		@Override
		public void run() {
			// Trimmed before validation, so surrounding spaces are neither checked nor sent.
			email = emailEdit.getText().toString().trim();

			if (!Validator.validateEmailAddress(email)) {
				Toast.makeText(context, getString(R.string.error_invalid_email), Toast.LENGTH_SHORT).show();
				return;
			}

			// Disabled so a second tap cannot start another request; emailSubmitted enables it
			// again whatever the answer.
			submitButton.setEnabled(false);
			progress.setVisibility(View.VISIBLE);

			ThreadFactory.newThread(new Runnable() {
				@Override
				public void run() {
					String url = confMan.getSubmitEmailUrl();
					ArrayList<NameValuePair> params = new ArrayList<NameValuePair>();
					// The server gets the address and the track's guid.
					params.add(new BasicNameValuePair("email", email));
					params.add(new BasicNameValuePair("guid", guid));

					HttpClient httpClient = HttpClient.getInstance(context);
					// Read by emailSubmitted on the UI thread after this post.
					serverResponse = httpClient.postRequest(url, params);

					handler.post(emailSubmitted);
				}
			}, StringHelper.buildString(TAG, "->", "submitEmail()")).start();
		}
	};

	private Runnable emailSubmitted = new Runnable() {
		@Override
		public void run() {
			progress.setVisibility(View.GONE);
			submitButton.setEnabled(true);

			// Only the exact response "true" counts as accepted.
			if ("true".equals(serverResponse)) {
				unlock(true);
			} else {
				Toast.makeText(context, getString(R.string.error_submitting_email), Toast.LENGTH_SHORT).show();
			}
		}
	};

	private Runnable shareFacebook = new Runnable() {
		@Override
		public void run() {
			share("facebook");
		}
	};

	private Runnable shareTwitter = new Runnable() {
		@Override
		public void run() {
			share("twitter");
		}
	};

	/**
	 * Shares the track on the account type, or opens the account's login first (the user then
	 * taps the share button again).
	 */
	private void share(final String accountType) {
		// Any account type other than "facebook" uses the Twitter login flag and the Twitter
		// share.
		boolean isFacebook = "facebook".equals(accountType);
		boolean isLoggedIn = isFacebook ? prefMan.getBooleanPreference("isLoggedInFacebook")
				: prefMan.getBooleanPreference("isLoggedInTwitter");

		if (!isLoggedIn) {
			// Started without a result; the share button has to be tapped again once logged in.
			Intent intent = new Intent(this, SocialAccounts.class);
			intent.putExtra("com.zalralor.application.accountType", accountType);
			startActivity(intent);
			return;
		}

		progress.setVisibility(View.VISIBLE);

		ThreadFactory.newThread(new Runnable() {
			@Override
			public void run() {
				// Read by shared on the UI thread after this post.
				if ("facebook".equals(accountType)) {
					// The track title is given as both the name and the text of the Facebook
					// share.
					serverResponse = sharingHelper.shareFacebook(SharingHelper.SHARE_TYPE_APP, trackTitle, trackTitle, guid);
				} else {
					serverResponse = sharingHelper.shareTwitter(SharingHelper.SHARE_TYPE_APP, trackTitle, guid);
				}
				handler.post(shared);
			}
		}, StringHelper.buildString(TAG, "->", "share()")).start();
	}

	private Runnable shared = new Runnable() {
		@Override
		public void run() {
			progress.setVisibility(View.GONE);

			// The share answer is not parsed; any answer from the server counts.
			if (!Utils.isEmpty(serverResponse)) {
				unlock(false);
			} else {
				Toast.makeText(context, getString(R.string.error_could_not_share), Toast.LENGTH_SHORT).show();
			}
		}
	};

}
