package com.zalralor.NinjaTune;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ListActivity;
import android.app.LocalActivityManager;
import android.app.TabActivity;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TabHost;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.dd.plist.NSDictionary;
import com.google.android.c2dm.C2DMessaging;
import com.zalralor.AppTest;
import com.zalralor.helpers.MenuManager;
import com.zalralor.helpers.PreferenceManager;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivityGroup;
import org.robolectric.shadows.ShadowViewGroup;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** Accounts, friends, messages, badges, social logins, check-ins and sharing. */
@Config(shadows = { AccountsTest.RealTabActivity.class, AccountsTest.RealTabHost.class, AccountsTest.RealTabSpec.class,
		AccountsTest.EmptyTabScreens.class })
public class AccountsTest extends AppTest {

	/** Robolectric's tab shadows leave the detail screens' tab host unset up; these blank ones let the real classes run. */
	@Implements(TabActivity.class)
	public static class RealTabActivity extends ShadowActivityGroup {
	}

	@Implements(TabHost.class)
	public static class RealTabHost extends ShadowViewGroup {
	}

	@Implements(TabHost.TabSpec.class)
	public static class RealTabSpec {
	}

	/** The tabs' own screens are not started (their jobs are not these); each tab shows an empty window. */
	@Implements(LocalActivityManager.class)
	public static class EmptyTabScreens {
		@Implementation
		protected Window startActivity(String id, Intent intent) throws Exception {
			return (Window) Class.forName("com.android.internal.policy.PhoneWindow").getConstructor(Context.class)
					.newInstance(RuntimeEnvironment.getApplication());
		}
	}

	private final PreferenceManager prefs = new PreferenceManager(ctx);

	private static List<String> screen(Activity a) {
		return texts(a.getWindow().getDecorView());
	}

	/** Taps the last view showing the text that is, or sits in, a clickable view, and lets it work. */
	private static void tap(View in, String text) throws Exception {
		List<View> found = new ArrayList<View>();
		collect(in, text, found);
		for (int i = found.size() - 1; i >= 0; i--) {
			for (Object v = found.get(i); v instanceof View; v = ((View) v).getParent()) {
				if (((View) v).hasOnClickListeners()) {
					((View) v).performClick();
					settle();
					return;
				}
			}
		}
		throw new AssertionError("nothing to tap: " + text);
	}

	private static void collect(View v, String text, List<View> found) {
		if (v.getVisibility() != View.VISIBLE) return;
		if (v instanceof TextView && text.equals(((TextView) v).getText().toString())) found.add(v);
		for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) collect(((ViewGroup) v).getChildAt(i), text, found);
	}

	private static Activity open(Activity from, String text) throws Exception {
		tap(from.getWindow().getDecorView(), text);
		return startNext(from);
	}

	private static Activity menu(Activity from, int item) throws Exception {
		shadowOf(from).clickMenuItem(item);
		return startNext(from);
	}

	private static List<String> rows(Activity list) {
		ListView lv = ((ListActivity) list).getListView();
		List<String> rows = new ArrayList<String>();
		for (int i = 0; i < lv.getAdapter().getCount(); i++) rows.addAll(texts(lv.getAdapter().getView(i, null, lv)));
		return rows;
	}

	private static Activity openRow(Activity list, int position) throws Exception {
		ListView lv = ((ListActivity) list).getListView();
		lv.performItemClick(lv.getAdapter().getView(position, null, lv), position, position);
		return startNext(list);
	}

	private static AlertDialog dialog() {
		return (AlertDialog) ShadowAlertDialog.getLatestDialog();
	}

	private static void positive() throws Exception {
		dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		settle();
	}

	private static String toast() {
		return ShadowToast.getTextOfLatestToast();
	}

	private Map<String, String> last(String endpoint) {
		List<Map<String, String>> posts = server.posts(endpoint);
		return posts.get(posts.size() - 1);
	}

	private static void type(Activity a, int field, String text) {
		((EditText) a.findViewById(field)).setText(text);
	}

	/** Logs in to Twitter with the SocialAccounts form, as the login rows do. */
	private void twitterLogin() throws Exception {
		Activity social = start(social("twitter"));
		type(social, R.id.username_edit, "sam");
		type(social, R.id.password_edit, "secret");
		social.findViewById(R.id.submit_button).performClick();
		settle();
	}

	/**
	 * The WebView's part, which Robolectric's WebView does not play: loads the login page, follows
	 * the server's redirects and tells the screen's client of each page.
	 */
	private static void browse(Activity login) throws Exception {
		WebView web = (WebView) ((ViewGroup) login.findViewById(R.id.webview_wrapper)).getChildAt(0);
		WebViewClient client = shadowOf(web).getWebViewClient();
		String url = shadowOf(web).getLastLoadedUrl();
		while (url != null) {
			client.onPageStarted(web, url, null);
			HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
			c.setInstanceFollowRedirects(false);
			String next = c.getResponseCode() / 100 == 3 ? new URL(new URL(url), c.getHeaderField("Location")).toString() : null;
			c.disconnect();
			if (next == null || client.shouldOverrideUrlLoading(web, next)) {
				client.onPageFinished(web, url);
				next = null;
			}
			url = next;
		}
		settle();
	}

	/** Logs in to Facebook through SocialAccounts and the web login, as the login rows do. */
	private void facebookLogin() throws Exception {
		Activity login = startNext(start(social("facebook")));
		browse(login);
		waitFor(() -> login.isFinishing());
	}

	private Intent social(String type) {
		return new Intent(ctx, SocialAccounts.class).putExtra("com.zalralor.application.accountType", type);
	}

	/** The clickable view around the image that shows the drawable. */
	private static View button(View in, int drawable) {
		if (in instanceof ImageView && ((ImageView) in).getDrawable() != null
				&& shadowOf(((ImageView) in).getDrawable()).getCreatedFromResId() == drawable) {
			while (!in.hasOnClickListeners()) in = (View) in.getParent();
			return in;
		}
		for (int i = 0; in instanceof ViewGroup && i < ((ViewGroup) in).getChildCount(); i++) {
			View found = button(((ViewGroup) in).getChildAt(i), drawable);
			if (found != null) return found;
		}
		return null;
	}

	private static void waitForText(Activity a, String text) throws Exception {
		waitFor(() -> screen(a).contains(text));
	}

	@Test
	public void accountAsksToSignInThenShowsTheProfileAndPostsTheStatus() throws Exception {
		Activity home = launch();
		Activity account = menu(home, MenuManager.ACCOUNTS);
		List<String> prompt = screen(account);
		assertTrue(prompt.toString(), prompt.contains("Sign in to your account") && !prompt.contains("Messages"));
		twitterLogin();
		account = menu(home, MenuManager.ACCOUNTS);
		List<String> shown = screen(account);
		assertTrue(shown.toString(), shown.containsAll(Arrays.asList("Sam", "Front row every night", "Messages", "Following", "2", "Blocked", "1", "Accounts")));
		tap(account.getWindow().getDecorView(), "Front row every night");
		((EditText) dialog().findViewById(R.id.status_edit)).setText("Soundcheck at six");
		positive();
		assertEquals("Soundcheck at six", last("status_post").get("status"));
		assertTrue(screen(menu(home, MenuManager.ACCOUNTS)).contains("Soundcheck at six"));
	}

	@Test
	public void twitterFormRefusesAnEmptyFieldAndLogoutClearsTheLogin() throws Exception {
		Activity form = start(social("twitter"));
		type(form, R.id.username_edit, "sam");
		form.findViewById(R.id.submit_button).performClick();
		settle();
		assertTrue(server.posts("comments_login_twitter").isEmpty());
		assertFalse(form.isFinishing());
		twitterLogin();
		assertTrue(prefs.getBooleanPreference("isLoggedInTwitter"));
		assertEquals("secret", last("comments_login_twitter").get("password"));
		Activity logout = start(social("twitter"));
		tap(logout.getWindow().getDecorView(), "Log Out");
		assertTrue(logout.isFinishing());
		assertEquals(1, server.posts("comments_login_twitter_reset").size());
		assertFalse(prefs.getBooleanPreference("isLoggedInTwitter"));
		assertEquals("", prefs.getStringPreference("twitter_username"));
	}

	@Test
	public void facebookAndFoursquareWebLoginsKeepWhatTheServiceGaveUntilLogout() throws Exception {
		Activity login = startNext(open(menu(launch(), MenuManager.ACCOUNTS), "Facebook"));
		assertEquals(FacebookLogin.class, login.getClass());
		browse(login);
		waitFor(() -> login.isFinishing());
		assertTrue(prefs.getBooleanPreference("isLoggedInFacebook"));
		assertEquals("100001/test-device", last("facebook_verify").get("_path"));
		Activity logout = start(social("facebook"));
		tap(logout.getWindow().getDecorView(), "Log Out");
		waitFor(() -> logout.isFinishing());
		assertEquals("standin-session", last("facebook_logout").get("session"));
		assertFalse(prefs.getBooleanPreference("isLoggedInFacebook"));
		assertEquals("", prefs.getStringPreference("fbuid") + prefs.getStringPreference("fbsession"));

		Activity foursquare = startNext(start(social("foursquare")));
		browse(foursquare);
		waitFor(() -> foursquare.isFinishing());
		assertEquals("standin-token", prefs.getStringPreference("token"));
		assertTrue(screen(menu(launch(), MenuManager.ACCOUNTS)).contains("Sign in to your account"));
		tap(start(social("foursquare")).getWindow().getDecorView(), "Log Out");
		assertFalse(prefs.getBooleanPreference("isLoggedInFoursquare"));
		assertEquals("", prefs.getStringPreference("token"));
	}

	@Test
	public void profileFollowsUnfollowsBlocksUnblocksAndOpensAMessage() throws Exception {
		twitterLogin();
		Activity profile = openRow(open(menu(launch(), MenuManager.ACCOUNTS), "Following"), 0);
		View root = profile.getWindow().getDecorView();
		tap(root, "Unfollow");
		waitForText(profile, "Follow");
		assertEquals("You stopped following Alex", toast());
		assertTrue(last("friends_delete").get("_path").endsWith("/test-device/device-2"));
		tap(root, "Follow");
		waitForText(profile, "Unfollow");
		assertTrue(last("friends_add").get("_path").endsWith("/device-2"));
		tap(root, "BLOCK");
		waitForText(profile, "UNBLOCK");
		assertFalse(screen(profile).contains("Send Message"));
		tap(root, "UNBLOCK");
		waitForText(profile, "BLOCK");
		assertEquals("The user was unblocked.", toast());
		Activity message = open(profile, "Send Message");
		assertEquals(DirectMessaging.class, message.getClass());
		assertEquals("device-2", message.getIntent().getStringExtra("com.zalralor.application.userId"));
	}

	@Test
	public void profileOffersNothingWithoutLoginAndTellsWhenTheServerSaysNo() throws Exception {
		Intent alex = new Intent(ctx, UserProfile.class).putExtra("com.zalralor.application.userId", "device-2");
		List<String> loggedOut = screen(start(alex));
		assertTrue(loggedOut.toString(), loggedOut.contains("Alex") && !loggedOut.contains("Unfollow") && !loggedOut.contains("BLOCK"));
		twitterLogin();
		Activity first = start(alex);
		Activity second = start(alex);
		tap(first.getWindow().getDecorView(), "Unfollow");
		waitForText(first, "Follow");
		tap(second.getWindow().getDecorView(), "Unfollow");
		assertEquals("Could not delete the friend.", toast());
		assertTrue(screen(second).contains("Unfollow"));
	}

	@Test
	public void messagesAreListedAndARepliesIsSentButNotAnEmptyOne() throws Exception {
		twitterLogin();
		Activity messages = open(menu(launch(), MenuManager.ACCOUNTS), "Messages");
		assertTrue(rows(messages).containsAll(Arrays.asList("Alex", "Are you going to the Leeds show?", "Jo")));
		Activity reply = openRow(messages, 0);
		assertTrue(screen(reply).contains("Are you going to the Leeds show?"));
		tap(reply.getWindow().getDecorView(), "Send Message");
		assertEquals("Please enter a message.", toast());
		assertTrue(server.posts("messages_post").isEmpty());
		type(reply, R.id.message_text, "See you there");
		tap(reply.getWindow().getDecorView(), "Send Message");
		waitFor(() -> reply.isFinishing());
		assertEquals("Message sent.", toast());
		assertEquals("See you there", last("messages_post").get("body"));
		assertTrue(last("messages_post").get("_path").endsWith("/test-device/device-2/2"));
	}

	@Test
	public void friendsListsShowFollowingFollowersBlockedAndDeleteTheChosen() throws Exception {
		twitterLogin();
		Activity account = menu(launch(), MenuManager.ACCOUNTS);
		Activity following = open(account, "Following");
		assertTrue(screen(following).contains("Following (2 friends)"));
		assertEquals(Arrays.asList("Alex", "Jo"), rows(following));
		tap(following.getWindow().getDecorView(), "Edit");
		ListView list = ((ListActivity) following).getListView();
		((CheckBox) list.getAdapter().getView(0, null, list).findViewById(R.id.friend_checkbox)).setChecked(true);
		tap(following.getWindow().getDecorView(), "Delete Selected");
		positive();
		waitFor(() -> rows(following).equals(Arrays.asList("Jo")));
		assertEquals("device-2", last("friends_delete").get("delete_ids"));
		assertEquals(Arrays.asList("Jo"), rows(open(account, "Following")));
		assertEquals(Arrays.asList("Jo"), rows(open(account, "Followers")));
		assertEquals(Arrays.asList("Max"), rows(open(account, "Blocked")));
	}

	@Test
	public void inviteFindsFriendsOnTheServiceAndInvitesTheChosen() throws Exception {
		twitterLogin();
		Activity invite = open(menu(launch(), MenuManager.ACCOUNTS), "Invite Friends");
		assertEquals(SocialAccounts.class, openRow(invite, 0).getClass());
		Activity list = openRow(invite, 1);
		waitFor(() -> rows(list).equals(Arrays.asList("Kim")));
		assertEquals("sam", last("friends_find").get("username"));
		ListView lv = ((ListActivity) list).getListView();
		((CheckBox) lv.getAdapter().getView(0, null, lv).findViewById(R.id.friend_checkbox)).setChecked(true);
		tap(list.getWindow().getDecorView(), "Invite Selected");
		waitFor(() -> list.isFinishing());
		assertEquals("tw6", last("friends_invite").get("friend_list"));
		assertEquals("Your invites were sent.", toast());
	}

	@Test
	public void badgesListTheUsersBadgesAndPreviewOne() throws Exception {
		NSDictionary config = servedConfig();
		config.put("kHasBadges", "1");
		serveConfig(config);
		twitterLogin();
		Activity account = menu(launch(), MenuManager.ACCOUNTS);
		assertTrue(screen(account).contains("1 of 2"));
		Activity badges = open(account, "Total Badges");
		waitFor(() -> rows(badges).containsAll(Arrays.asList("First visit", "Ten comments")));
		Activity preview = openRow(badges, 0);
		waitFor(() -> rows(preview).containsAll(Arrays.asList("First visit", "Alex")));
	}

	@Test
	public void checkInListsVenuesNearTheDeviceAndShowsTheAnswer() throws Exception {
		Location here = new Location(LocationManager.GPS_PROVIDER);
		here.setLatitude(53.8);
		here.setLongitude(-1.55);
		here.setTime(1);
		shadowOf((LocationManager) ctx.getSystemService(Context.LOCATION_SERVICE)).setLastKnownLocation(LocationManager.GPS_PROVIDER, here);
		facebookLogin();
		Activity account = menu(launch(), MenuManager.ACCOUNTS);
		Activity venues = open(account, "Check in with Facebook");
		waitFor(() -> rows(venues).size() > 0);
		assertEquals("The Corner Club", rows(venues).get(0));
		assertEquals("53.8", last("checkin_locations").get("lat"));
		Activity venue = openRow(venues, 0);
		type(venue, R.id.shout_edit, "Front row!");
		tap(venue.getWindow().getDecorView(), "Check In");
		waitForText(venue, "You checked in at The Corner Club.");
		assertTrue(screen(venue).contains("Newbie - Your first check-in."));
		assertEquals("Front row!", last("checkin_checkin").get("shout"));
		Activity again = openRow(venues, 0);
		tap(again.getWindow().getDecorView(), "Check In");
		waitForText(again, "You checked in at The Corner Club.");
		assertFalse(screen(again).contains("Newbie - Your first check-in."));
		assertTrue(screen(menu(launch(), MenuManager.ACCOUNTS)).contains("Checked in at The Corner Club"));
	}

	@Test
	public void settingsPostTheChangedProfileAndTurnPushOnAndOff() throws Exception {
		Activity home = launch();
		Activity settings = menu(home, MenuManager.GENERAL_SETTINGS);
		tap(settings.getWindow().getDecorView(), "Done");
		assertTrue(settings.isFinishing() && server.posts("profile_update").isEmpty());
		Activity changed = menu(home, MenuManager.GENERAL_SETTINGS);
		changed.findViewById(R.id.direct_messaging).performClick();
		changed.findViewById(R.id.push_notifications).performClick();
		tap(changed.getWindow().getDecorView(), "Done");
		waitFor(() -> changed.isFinishing());
		assertEquals("false", last("profile_update").get("direct_messaging"));
		assertEquals("Your account was updated.", toast());
		assertFalse(C2DMessaging.getRegistrationId(ctx).isEmpty());
		Activity later = menu(home, MenuManager.GENERAL_SETTINGS);
		assertFalse(((ToggleButton) later.findViewById(R.id.direct_messaging)).isChecked());
		assertTrue(((ToggleButton) later.findViewById(R.id.push_notifications)).isChecked());
		later.findViewById(R.id.push_notifications).performClick();
		tap(later.getWindow().getDecorView(), "Done");
		waitFor(() -> later.isFinishing());
		assertTrue(C2DMessaging.getRegistrationId(ctx).isEmpty());
	}

	@Test
	public void shareGoesByEmailTwitterOrToContactsAndAsksToLogInFirst() throws Exception {
		Intent shop = new Intent(ctx, LocationsPreview.class).putExtra("com.zalralor.application.guid", "1");
		Activity preview = start(shop);
		View share = button(preview.getWindow().getDecorView(), R.drawable.share_icon2x);
		share.performClick();
		shadowOf(dialog()).clickOnItem(1);
		Intent login = shadowOf(preview).getNextStartedActivity();
		assertEquals("twitter", login.getStringExtra("com.zalralor.application.accountType"));
		twitterLogin();
		share.performClick();
		shadowOf(dialog()).clickOnItem(1);
		waitFor(() -> !server.posts("share").isEmpty());
		assertEquals("twitter", last("share").get("post_type"));
		assertEquals("1", last("share").get("item_guid"));
		share.performClick();
		shadowOf(dialog()).clickOnItem(3);
		assertEquals("0113 496 0001", shadowOf(preview).getNextStartedActivity().getStringExtra("phone"));
		share.performClick();
		shadowOf(dialog()).clickOnItem(0);
		settle();
		Intent email = shadowOf(preview).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, email.getAction());
	}

	@Test
	public void likeAndFavouriteReachTheServerAndTheLikeShowsLater() throws Exception {
		Intent shop = new Intent(ctx, LocationsPreview.class).putExtra("com.zalralor.application.guid", "1");
		Activity preview = start(shop);
		waitForText(preview, "12");
		tap(preview.getWindow().getDecorView(), "Like");
		waitForText(preview, "13");
		assertTrue(last("likes").get("_path").startsWith("add/"));
		button(preview.getWindow().getDecorView(), R.drawable.favorites_icon2x).performClick();
		positive();
		waitFor(() -> !server.posts("favorites").isEmpty());
		assertEquals("1", last("favorites").get("guid"));
		assertTrue(screen(start(shop)).contains("13"));
	}
}
