/*
 * Drives the account screens under Robolectric the way a user does. Each test opens screens from
 * the home menu or by intent, types into fields and taps visible text, then checks both what is
 * shown and the form fields the app posted, read back per endpoint name through server.posts. The
 * helpers build on each other: tap finds a view by its text and clicks its nearest clickable
 * ancestor, open and menu follow a tap or menu click with startNext to carry on in the launched
 * screen, and row and rows read list items through the adapter. The login helpers leave the app
 * logged in, and later steps in a test depend on that state, so they run first.
 */
package com.zalralor.NinjaTune;

import static com.zalralor.helpers.MenuManager.ACCOUNTS;
import static com.zalralor.helpers.MenuManager.GENERAL_SETTINGS;
import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ListActivity;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.dd.plist.NSDictionary;
import com.google.android.c2dm.C2DMessaging;
import com.zalralor.AppTest;
import com.zalralor.helpers.ConfigurationManager;
import com.zalralor.helpers.HttpClient;
import com.zalralor.helpers.PreferenceManager;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.http.message.BasicNameValuePair;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** Accounts, friends, messages, badges, social logins, check-ins and sharing. */
public class AccountsTest extends AppTest {

	/**
	 * Built on the shared context so tests can check the login flags and tokens the app stored
	 * without opening a screen.
	 */
	private final PreferenceManager prefs = new PreferenceManager(ctx);

	/**
	 * Gathers every text of the activity's own window; a dialog has its own window, so dialog text
	 * is not included.
	 */
	private static List<String> screen(Activity a) {
		return texts(a.getWindow().getDecorView());
	}

	/** Taps the last view showing the text that is, or sits in, a clickable view. */
	private static void tap(Activity a, String text) throws Exception {
		// Matches are collected in tree order, so walking the list backwards taps the last one
		// when a label appears more than once.
		List<View> found = new ArrayList<>();
		collect(a.getWindow().getDecorView(), text, found);
		for (int i = found.size() - 1; i >= 0; i--) {
			// Climbs from the match through its parents until one has a click listener; the climb
			// ends when getParent yields something that is not a View.
			for (Object v = found.get(i); v instanceof View; v = ((View) v).getParent()) {
				if (((View) v).hasOnClickListeners()) {
					((View) v).performClick();
					// Lets the click's posted work run before the caller asserts.
					settle();
					return;
				}
			}
		}
		// Reached when no visible view shows the text, or none of the matches has a clickable
		// ancestor.
		throw new AssertionError("nothing to tap: " + text);
	}

	private static void collect(View v, String text, List<View> found) {
		// Invisible and gone views are skipped with their whole subtree, so a hidden button can
		// never be tapped.
		if (v.getVisibility() != View.VISIBLE) return;
		// The match is exact and case-sensitive, so "Follow" does not match "Unfollow", and
		// "BLOCK" does not match "UNBLOCK".
		if (v instanceof TextView && text.equals(((TextView) v).getText().toString())) found.add(v);
		for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) collect(((ViewGroup) v).getChildAt(i), text, found);
	}

	/** A button of the utility bar; LocationsPreview's are share, favourite and comment. */
	private static View utility(Activity a, int index) {
		// Assumes the bar's first child is a ViewGroup holding the buttons; any other layout makes
		// the casts or the lookup fail.
		return ((ViewGroup) ((ViewGroup) a.findViewById(R.id.utility_bar)).getChildAt(0)).getChildAt(index);
	}

	private static Activity open(Activity from, String text) throws Exception {
		tap(from, text);
		return startNext(from);
	}

	/**
	 * Each call builds a new screen, so calling menu(home, ACCOUNTS) again shows state changed
	 * since the first call.
	 */
	private static Activity menu(Activity from, int item) throws Exception {
		shadowOf(from).clickMenuItem(item);
		return startNext(from);
	}

	private static View row(Activity list, int position) {
		ListView lv = ((ListActivity) list).getListView();
		// A null convertView makes the adapter build a new row each call, so the row shows the
		// adapter's current data, not a view already on screen.
		return lv.getAdapter().getView(position, null, lv);
	}

	private static List<String> rows(Activity list) {
		List<String> rows = new ArrayList<>();
		// Every text of every row goes into one flat list; a row showing two texts adds two
		// entries, so equals(asList("Jo")) also proves that row shows one text.
		for (int i = 0; i < ((ListActivity) list).getListView().getCount(); i++) rows.addAll(texts(row(list, i)));
		return rows;
	}

	private static Activity openRow(Activity list, int position) throws Exception {
		((ListActivity) list).getListView().performItemClick(row(list, position), position, position);
		return startNext(list);
	}

	/**
	 * Ticks the checkbox on a row built by row(), so the choice reaches the app only through that
	 * checkbox's own change handling.
	 */
	private static void check(Activity list, int position) {
		((CheckBox) row(list, position).findViewById(R.id.friend_checkbox)).setChecked(true);
	}

	private static AlertDialog dialog() {
		// Returns the most recent dialog shown by any screen; positive() relies on it being an
		// AlertDialog that has a positive button.
		return (AlertDialog) ShadowAlertDialog.getLatestDialog();
	}

	private static void positive() throws Exception {
		dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		settle();
	}

	private static String toast() {
		return ShadowToast.getTextOfLatestToast();
	}

	private static void type(Activity a, int field, String text) {
		((EditText) a.findViewById(field)).setText(text);
	}

	private static void waitForText(Activity a, String text) throws Exception {
		waitFor(() -> screen(a).contains(text));
	}

	/**
	 * An endpoint with no posts makes posts.get(-1) throw, so callers first make sure a post was
	 * sent.
	 */
	private Map<String, String> last(String endpoint) {
		List<Map<String, String>> posts = server.posts(endpoint);
		return posts.get(posts.size() - 1);
	}

	private Intent social(String type) {
		// The extra picks the service the screen handles; these tests use "twitter", "facebook"
		// and "foursquare".
		return new Intent(ctx, SocialAccounts.class).putExtra("com.zalralor.application.accountType", type);
	}

	private void twitterLogin() throws Exception {
		Activity form = start(social("twitter"));
		type(form, R.id.username_edit, "sam");
		type(form, R.id.password_edit, "secret");
		// No waiting follows, because tap already settles after the click.
		tap(form, "Log In");
	}

	private void facebookLogin() throws Exception {
		// Starting the Facebook account screen itself starts the web login, and that second screen
		// is what startNext returns.
		Activity login = startNext(start(social("facebook")));
		browse(login);
		waitFor(() -> login.isFinishing());
	}

	/** The WebView's part (Robolectric's plays none): loads the page, follows redirects, tells the client. */
	private static void browse(Activity login) throws Exception {
		// The WebView is taken to be the wrapper's first child.
		WebView web = (WebView) ((ViewGroup) login.findViewById(R.id.webview_wrapper)).getChildAt(0);
		WebViewClient client = shadowOf(web).getWebViewClient();
		// Starts from the last URL the screen asked the WebView to load and keeps going while a
		// redirect gives a next URL.
		for (String url = shadowOf(web).getLastLoadedUrl(); url != null;) {
			client.onPageStarted(web, url, null);
			HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
			// Redirects are not followed automatically, so each hop is reported to the client, as
			// a browser would report it.
			c.setInstanceFollowRedirects(false);
			String next = c.getHeaderField("Location");
			// A relative Location is resolved against the current URL, so "/done" from a page on a
			// host becomes that host's /done. When there is no redirect, or the client takes the
			// URL over, the current page counts as finished and the loop stops.
			if (next == null || client.shouldOverrideUrlLoading(web, next = new URL(new URL(url), next).toString())) {
				client.onPageFinished(web, url);
				next = null;
			}
			url = next;
		}
		// Runs whatever the client's callbacks posted, such as finishing the login screen.
		settle();
	}

	@Test
	public void accountAsksToSignInThenShowsTheProfileAndPostsTheStatus() throws Exception {
		Activity home = launch();
		Activity account = menu(home, ACCOUNTS);
		// Logged out, the screen offers sign-in and shows no Messages entry.
		assertTrue(screen(account).contains("Sign in to your account") && !screen(account).contains("Messages"));
		Activity form = open(account, "Twitter");
		type(form, R.id.username_edit, "sam");
		tap(form, "Log In");
		// A login with an empty password posts nothing.
		assertTrue(server.posts("comments_login_twitter").isEmpty());
		type(form, R.id.password_edit, "secret");
		tap(form, "Log In");
		assertEquals("secret", last("comments_login_twitter").get("password"));
		// A new account screen is needed to see the logged-in profile and counts.
		account = menu(home, ACCOUNTS);
		List<String> shown = screen(account);
		assertTrue(shown.toString(), shown.containsAll(asList("Sam", "Front row every night", "Messages", "Following", "2", "Blocked", "1", "Accounts")));
		// Tapping the status text opens the dialog whose edit field holds the new status.
		tap(account, "Front row every night");
		((EditText) dialog().findViewById(R.id.status_edit)).setText("Soundcheck at six");
		positive();
		assertEquals("Soundcheck at six", last("status_post").get("status"));
		assertTrue(screen(menu(home, ACCOUNTS)).contains("Soundcheck at six"));
	}

	@Test
	public void webLoginsKeepWhatTheServiceGaveAndEachLogoutClearsItsLogin() throws Exception {
		Activity login = startNext(open(menu(launch(), ACCOUNTS), "Facebook"));
		browse(login);
		// The login screen finishes once the client has seen the final redirect.
		waitFor(() -> login.isFinishing());
		assertTrue(prefs.getBooleanPreference("isLoggedInFacebook"));
		// The verify request's path carries the values that the service's redirect handed over.
		assertEquals("100001/test-device", last("facebook_verify").get("_path"));
		Activity logout = start(social("facebook"));
		tap(logout, "Log Out");
		waitFor(() -> logout.isFinishing());
		assertEquals("standin-session", last("facebook_logout").get("session"));
		assertFalse(prefs.getBooleanPreference("isLoggedInFacebook"));
		// Concatenating checks that both values are empty at once: if either were non-empty, the
		// result would not be "".
		assertEquals("", prefs.getStringPreference("fbuid") + prefs.getStringPreference("fbsession"));

		Activity foursquare = startNext(start(social("foursquare")));
		browse(foursquare);
		waitFor(() -> foursquare.isFinishing());
		// The token from the Foursquare redirect is stored in the preferences.
		assertEquals("standin-token", prefs.getStringPreference("token"));
		Activity leave = start(social("foursquare"));
		tap(leave, "Log Out");
		waitFor(() -> leave.isFinishing());
		assertEquals("standin-token", last("foursquare_logout").get("token"));
		assertFalse(prefs.getBooleanPreference("isLoggedInFoursquare"));
		assertEquals("", prefs.getStringPreference("token"));

		twitterLogin();
		assertTrue(prefs.getBooleanPreference("isLoggedInTwitter"));
		// The Twitter logout needs no wait; it posts one reset and clears the stored username.
		tap(start(social("twitter")), "Log Out");
		assertEquals(1, server.posts("comments_login_twitter_reset").size());
		assertEquals("", prefs.getStringPreference("twitter_username"));
	}

	@Test
	public void profileFollowsUnfollowsBlocksUnblocksAndOpensAMessage() throws Exception {
		twitterLogin();
		Activity profile = openRow(open(menu(launch(), ACCOUNTS), "Following"), 0);
		tap(profile, "Unfollow");
		// Waiting for the exact label "Follow" proves the button switched state, since "Unfollow"
		// does not match.
		waitForText(profile, "Follow");
		assertEquals("You stopped following Alex", toast());
		assertTrue(last("friends_delete").get("_path").endsWith("/test-device/device-2"));
		// The followers table is hidden while the user is not followed.
		assertEquals(View.GONE, profile.findViewById(R.id.followers_table).getVisibility());
		tap(profile, "Follow");
		waitForText(profile, "Unfollow");
		assertTrue(last("friends_add").get("_path").endsWith("/device-2"));
		assertEquals(View.VISIBLE, profile.findViewById(R.id.followers_table).getVisibility());
		assertEquals(View.GONE, profile.findViewById(R.id.followers_message).getVisibility());
		tap(profile, "BLOCK");
		waitForText(profile, "UNBLOCK");
		// While blocked, the profile offers no Send Message.
		assertFalse(screen(profile).contains("Send Message"));
		tap(profile, "UNBLOCK");
		waitForText(profile, "BLOCK");
		Activity message = open(profile, "Send Message");
		assertEquals(DirectMessaging.class, message.getClass());
		// The message screen is opened for the profile's user.
		assertEquals("device-2", message.getIntent().getStringExtra("com.zalralor.application.userId"));
	}

	@Test
	public void profileOffersNothingWithoutLoginAndTellsWhenTheServerSaysNo() throws Exception {
		Intent alex = new Intent(ctx, UserProfile.class).putExtra("com.zalralor.application.userId", "device-2");
		List<String> loggedOut = screen(start(alex));
		// Logged out, the profile shows the user but none of the follow or block buttons.
		assertTrue(loggedOut.toString(), loggedOut.contains("Alex") && !loggedOut.contains("Unfollow") && !loggedOut.contains("BLOCK"));
		twitterLogin();
		// Both screens load while the user is still followed; after the first unfollows, the
		// second's delete is refused by the server.
		Activity first = start(alex);
		Activity second = start(alex);
		tap(first, "Unfollow");
		waitForText(first, "Follow");
		tap(second, "Unfollow");
		assertEquals("Could not delete the friend.", toast());
		// A refused delete leaves the button as it was.
		assertTrue(screen(second).contains("Unfollow"));
	}

	@Test
	public void messagesAreListedAndAReplyIsSentButNotAnEmptyOne() throws Exception {
		twitterLogin();
		Activity messages = open(menu(launch(), ACCOUNTS), "Messages");
		assertTrue(rows(messages).containsAll(asList("Alex", "Are you going to the Leeds show?", "Jo")));
		Activity reply = openRow(messages, 0);
		assertTrue(screen(reply).contains("Are you going to the Leeds show?"));
		// An empty reply shows a toast and posts nothing.
		tap(reply, "Send Message");
		assertEquals("Please enter a message.", toast());
		assertTrue(server.posts("messages_post").isEmpty());
		type(reply, R.id.message_text, "See you there");
		tap(reply, "Send Message");
		// A sent reply closes the screen.
		waitFor(() -> reply.isFinishing());
		assertEquals("Message sent.", toast());
		assertEquals("See you there", last("messages_post").get("body"));
		assertTrue(last("messages_post").get("_path").endsWith("/test-device/device-2/2"));
	}

	@Test
	public void friendsListsShowFollowingFollowersBlockedAndDeleteTheChosen() throws Exception {
		twitterLogin();
		Activity account = menu(launch(), ACCOUNTS);
		Activity following = open(account, "Following");
		// The title includes the friend count from the server.
		assertTrue(screen(following).contains("Following (2 friends)"));
		assertEquals(asList("Alex", "Jo"), rows(following));
		// Edit shows the row checkboxes used by check().
		tap(following, "Edit");
		check(following, 0);
		tap(following, "Delete Selected");
		positive();
		// The list reloads after the delete, so the test waits for the one remaining row.
		waitFor(() -> rows(following).equals(asList("Jo")));
		assertEquals("device-2", last("friends_delete").get("delete_ids"));
		// The deleted friend's checkbox went with its row, so nothing is selected now.
		tap(following, "Delete Selected");
		assertEquals("No friends selected.", toast());
		tap(following, "Select All");
		((CheckBox) row(following, 0).findViewById(R.id.friend_checkbox)).setChecked(false);
		((FriendsListAdapter) ((ListActivity) following).getListView().getAdapter()).recycle(false); // as scrolling a long list does
		assertFalse(((CheckBox) row(following, 0).findViewById(R.id.friend_checkbox)).isChecked());
		// Select All and the recycle posted nothing; only the earlier delete reached the server.
		assertEquals(1, server.posts("friends_delete").size());
		// New screens read the lists from the server again.
		assertEquals(asList("Jo"), rows(open(account, "Following")));
		assertEquals(asList("Jo"), rows(open(account, "Followers")));
		assertEquals(asList("Max"), rows(open(account, "Blocked")));
	}

	@Test
	public void inviteFindsFriendsOnTheServiceAndInvitesTheChosen() throws Exception {
		twitterLogin();
		Activity invite = open(menu(launch(), ACCOUNTS), "Invite Friends");
		// Row 0 leads to an account login, and row 1 searches the logged-in service for friends.
		assertEquals(SocialAccounts.class, openRow(invite, 0).getClass());
		Activity list = openRow(invite, 1);
		waitFor(() -> rows(list).equals(asList("Kim")));
		assertEquals("sam", last("friends_find").get("username"));
		check(list, 0);
		tap(list, "Invite Selected");
		waitFor(() -> list.isFinishing());
		// The invite posts the chosen friend's id on that service.
		assertEquals("tw6", last("friends_invite").get("friend_list"));
		assertEquals("Your invites were sent.", toast());
	}

	@Test
	public void badgesListTheUsersBadgesAndPreviewOneWithItsFriends() throws Exception {
		NSDictionary config = servedConfig();
		// The flag turns on the badges part of the account screen.
		config.put("kHasBadges", "1");
		serveConfig(config);
		twitterLogin();
		Activity account = menu(launch(), ACCOUNTS);
		// Shows earned out of total badges.
		assertTrue(screen(account).contains("1 of 2"));
		Activity badges = open(account, "Total Badges");
		waitFor(() -> rows(badges).containsAll(asList("First visit", "Ten comments")));
		// Keeps texts that start with "Earned " and contain a digit, so only earned badges count.
		List<String> earned = rows(badges).stream().filter(t -> t.matches("Earned .*\\d.*")).toList();
		assertTrue(earned.toString(), earned.size() == 1 && earned.get(0).contains("2011"));
		Activity preview = openRow(badges, 0);
		waitFor(() -> rows(preview).containsAll(asList("First visit", "Alex")));
		// Adapter position 4 is a friend row in the preview, and opening it starts that user's
		// profile.
		assertEquals("device-2", openRow(preview, 4).getIntent().getStringExtra("com.zalralor.application.userId"));
	}

	@Test
	public void checkInListsVenuesNearTheDeviceAndShowsTheAnswer() throws Exception {
		Location here = new Location("gps");
		here.setLatitude(53.8);
		// The check-in screen takes the last known GPS fix, so the latitude set here is the one
		// posted.
		shadowOf((LocationManager) ctx.getSystemService(Context.LOCATION_SERVICE)).setLastKnownLocation("gps", here);
		facebookLogin();
		Activity venues = open(menu(launch(), ACCOUNTS), "Check in with Facebook");
		waitFor(() -> rows(venues).size() > 0);
		assertEquals("The Corner Club", rows(venues).get(0));
		assertEquals("53.8", last("checkin_locations").get("lat"));
		Activity venue = openRow(venues, 0);
		type(venue, R.id.shout_edit, "Front row!");
		tap(venue, "Check In");
		waitForText(venue, "You checked in at The Corner Club.");
		assertTrue(screen(venue).contains("Newbie - Your first check-in."));
		assertEquals("Front row!", last("checkin_checkin").get("shout"));
		// The account screen then shows the last check-in.
		assertTrue(screen(menu(launch(), ACCOUNTS)).contains("Checked in at The Corner Club"));
	}

	@Test
	public void settingsPostTheChangedProfileAndTurnPushOnAndOff() throws Exception {
		// a profile without an email
		HttpClient.getInstance(ctx).postRequest(ConfigurationManager.getConfig(ctx).getUserProfileUpdateUrl(), asList(new BasicNameValuePair("email", "")));
		Activity home = launch();
		Activity settings = menu(home, GENERAL_SETTINGS);
		// Each click flips its toggle: direct messaging goes off and push goes on.
		settings.findViewById(R.id.direct_messaging).performClick();
		settings.findViewById(R.id.push_notifications).performClick();
		tap(settings, "Done");
		waitFor(() -> settings.isFinishing());
		assertEquals("false", last("profile_update").get("direct_messaging"));
		// An empty email is left out of the update.
		assertFalse(last("profile_update").containsKey("email"));
		assertEquals("Your account was updated.", toast());
		// Switching push on registers, so a registration id is stored.
		assertFalse(C2DMessaging.getRegistrationId(ctx).isEmpty());
		Activity later = menu(home, GENERAL_SETTINGS);
		assertFalse(((ToggleButton) later.findViewById(R.id.direct_messaging)).isChecked());
		assertTrue(((ToggleButton) later.findViewById(R.id.push_notifications)).isChecked());
		later.findViewById(R.id.push_notifications).performClick();
		tap(later, "Done");
		waitFor(() -> later.isFinishing());
		// Switching push off clears the registration.
		assertTrue(C2DMessaging.getRegistrationId(ctx).isEmpty());
		Activity mail = menu(home, GENERAL_SETTINGS);
		type(mail, R.id.email_edit, "sam@example.org");
		tap(mail, "Done");
		waitFor(() -> mail.isFinishing());
		assertEquals("sam@example.org", last("profile_update").get("email"));
	}

	@Test
	public void shareAsksToLogInFirstThenGoesToTwitterFacebookEmailOrContacts() throws Exception {
		Activity preview = start(new Intent(ctx, LocationsPreview.class).putExtra("com.zalralor.application.guid", "1"));
		View share = utility(preview, 0);
		share.performClick();
		// Item 1 is Twitter; while logged out it starts the Twitter login.
		shadowOf(dialog()).clickOnItem(1);
		assertEquals("twitter", startNext(preview).getIntent().getStringExtra("com.zalralor.application.accountType"));
		twitterLogin();
		facebookLogin();
		// Items 1 and 2 post Twitter and Facebook shares; shares is copied because the lambda
		// needs an effectively final value.
		for (int item = 1; item <= 2; item++) {
			share.performClick();
			shadowOf(dialog()).clickOnItem(item);
			int shares = item;
			waitFor(() -> server.posts("share").size() == shares);
		}
		assertEquals("twitter", server.posts("share").get(0).get("post_type"));
		assertEquals("100001", last("share").get("fbuid"));
		assertEquals("1", last("share").get("item_guid"));
		share.performClick();
		// Item 3 adds a contact, carrying the item's phone number.
		shadowOf(dialog()).clickOnItem(3);
		assertEquals("0113 496 0001", shadowOf(preview).getNextStartedActivity().getStringExtra("phone"));
		share.performClick();
		// Item 0 starts a chooser whose EXTRA_INTENT is the ACTION_SEND email.
		shadowOf(dialog()).clickOnItem(0);
		settle();
		Intent email = shadowOf(preview).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, email.getAction());
	}

	@Test
	public void likeAndFavouriteReachTheServerAndTheLikeShowsLater() throws Exception {
		Intent shop = new Intent(ctx, LocationsPreview.class).putExtra("com.zalralor.application.guid", "1");
		Activity preview = start(shop);
		// The like count loads from the server before it can be raised.
		waitForText(preview, "12");
		tap(preview, "Like");
		waitForText(preview, "13");
		assertTrue(last("likes").get("_path").startsWith("add/"));
		// Utility button 1 asks for confirmation before adding the favourite.
		utility(preview, 1).performClick();
		positive();
		waitFor(() -> !server.posts("favorites").isEmpty());
		assertEquals("1", last("favorites").get("guid"));
		// A new screen for the same item reads the raised count back from the server.
		assertTrue(screen(start(shop)).contains("13"));
		// Another item shows its own count.
		waitForText(start(new Intent(ctx, LocationsPreview.class).putExtra("com.zalralor.application.guid", "2")), "3");
	}
}
