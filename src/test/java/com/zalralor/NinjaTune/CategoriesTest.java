/*
 * Exercises the categories, attendees, mailing-list and push screens by reaching them as a user
 * does: from home through the More dialog, by tapping list rows chosen by their data values, and
 * by checking which screen each tap starts. Several tests reshape the served config before launch
 * (read it, edit it, serve it again), since tabs, the mailing-list form and feature flags come
 * from it. Push tests run the C2DM receiver service directly on intents. A registration change
 * goes through a service the app starts; deliverStarted hands that intent back to the receiver,
 * and the test then checks what reached the server.
 */
package com.zalralor.NinjaTune;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.DatePickerDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageSwitcher;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.dd.plist.NSArray;
import com.dd.plist.NSDictionary;
import com.dd.plist.NSObject;
import com.google.android.c2dm.C2DMBaseReceiver;
import com.google.android.c2dm.C2DMessaging;
import com.zalralor.AppTest;
import com.zalralor.models.DataRow;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Categories, attendees, the mailing list and push messages, reached as a user reaches them. */
public class CategoriesTest extends AppTest {

	/** Serves the config with the tab shown as title switched to the controller. */
	private void serveTab(String title, String controller) throws Exception {
		// Every tab whose display name equals title is changed; if none matches, the config is
		// served unchanged.
		NSDictionary config = servedConfig();
		for (NSObject tab : ((NSArray) config.objectForKey("kTabData")).getArray()) {
			if (title.equals(((NSDictionary) tab).objectForKey("kTabDisplayName").toString())) {
				((NSDictionary) tab).put("kTabController", controller);
			}
		}
		// This has to happen before launch(), so the home screen reads the edited tabs.
		serveConfig(config);
	}

	/** Home, then More, then the section shown as name. */
	private Activity openSection(String name) throws Exception {
		Activity home = launch();
		click(home.getWindow().getDecorView(), "More");
		// The click opens the More dialog, so the latest AlertDialog is that list.
		AlertDialog more = ShadowAlertDialog.getLatestAlertDialog();
		List<CharSequence> items = Arrays.asList(shadowOf(more).getItems());
		// On failure, the message lists the items that were offered.
		assertTrue(items.toString(), items.contains(name));
		shadowOf(more).clickOnItem(items.indexOf(name));
		return startNext(home);
	}

	/**
	 * Searches depth first and clicks the first text match in tree order that has a clickable
	 * ancestor, returning performClick's result so the search stops there; a match with no
	 * clickable ancestor lets the search go on.
	 */
	private static boolean click(View view, String text) {
		if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) {
			for (View v = view; v != null; v = v.getParent() instanceof View ? (View) v.getParent() : null) {
				if (v.hasOnClickListeners()) return v.performClick();
			}
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				if (click(((ViewGroup) view).getChildAt(i), text)) return true;
			}
		}
		return false;
	}

	private static ListView list(Activity screen) throws Exception {
		final ListView list = (ListView) screen.findViewById(android.R.id.list);
		// Waits until the adapter has a row beyond its headers; with one header and a count of 1
		// it keeps waiting.
		waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() > list.getHeaderViewsCount());
		return list;
	}

	/** The values under key of the list's rows. */
	private static List<String> rows(ListView list, String key) {
		List<String> values = new ArrayList<String>();
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			Object row = list.getAdapter().getItem(i);
			// Items that are not DataRow, such as header entries, are skipped.
			if (row instanceof DataRow) values.add(((DataRow) row).getValue(key));
		}
		return values;
	}

	/** Taps the list row whose data has the value under key. */
	private static void tap(ListView list, String key, String value) {
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			Object row = list.getAdapter().getItem(i);
			if (row instanceof DataRow && value.equals(((DataRow) row).getValue(key))) {
				// Builds a new row view for the click and passes the position as the id as well.
				list.performItemClick(list.getAdapter().getView(i, null, list), i, i);
				return;
			}
		}
		throw new AssertionError("no row " + value);
	}

	private static Intent next(Activity from) {
		// Taking the intent consumes it, so each call returns the next screen started.
		Intent next = shadowOf(from).getNextStartedActivity();
		assertNotNull("no screen was started", next);
		return next;
	}

	@Test
	public void categoriesOpenChildrenLinksAndTheSectionForALeaf() throws Exception {
		// Switching the controller makes the Items tab open the categories screen.
		serveTab("Items", "MusicCategoriesViewController");
		Activity categories = openSection("Items");
		assertEquals(Categories.class, categories.getClass());
		ListView list = list(categories);
		// Rows keep the order the server gives.
		assertEquals(Arrays.asList("All", "Live", "Studio", "Tours", "Join the list"), rows(list, "name"));

		// The featured images (Live, Tours) are shown and rotate; a tap opens the shown one.
		ImageSwitcher switcher = (ImageSwitcher) categories.findViewById(R.id.switcher);
		assertEquals(View.VISIBLE, switcher.getVisibility());
		// Clicking only opens a category once a featured image has loaded.
		waitFor(() -> ((ImageView) switcher.getCurrentView()).getDrawable() != null);
		View first = switcher.getCurrentView();
		switcher.performClick();
		Intent featured = next(categories);
		assertEquals(Music.class.getName(), featured.getComponent().getClassName());
		assertEquals("1", featured.getStringExtra("com.zalralor.application.categoryId"));
		// Rotation replaces the current view, so the second click opens the other featured
		// category.
		waitFor(() -> switcher.getCurrentView() != first);
		switcher.performClick();
		assertEquals("3", next(categories).getStringExtra("com.zalralor.application.categoryId"));

		// A category with a URL opens it: here the mailing-list section.
		tap(list, "name", "Join the list");
		assertEquals(MailingList.class.getName(), next(categories).getComponent().getClassName());

		// A category with children opens them.
		tap(list, "name", "Tours");
		// start runs the intent the tap produced, so the child list really loads.
		Activity tours = start(next(categories));
		ListView toursList = list(tours);
		assertEquals(Arrays.asList("All", "Europe"), rows(toursList, "name"));
		// The child screen shows its parent's name.
		assertTrue(texts(tours.getWindow().getDecorView()).contains("Tours"));

		// A category without children or URL opens the section's screen for it.
		tap(toursList, "name", "Europe");
		Intent leaf = next(tours);
		assertEquals(Music.class.getName(), leaf.getComponent().getClassName());
		assertEquals("4", leaf.getStringExtra("com.zalralor.application.categoryId"));

		// "All" opens the section with the rows of the categories under the parent.
		tap(toursList, "name", "All");
		assertEquals(Arrays.asList("Last Train Home", "Harbour Lights"), rows(list(start(next(tours))), "title"));
	}

	@Test
	public void featuredImagesRotateAgainOnReturnAndStopWithTheScreen() throws Exception {
		// The extras are those the launcher passes for a top-level categories section.
		Intent intent = new Intent(ctx, Categories.class).putExtra("com.zalralor.application.tabType", "Categories_Music")
				.putExtra("com.zalralor.application.parentId", "0");
		// Another screen opened over this one, then back: the images rotate again.
		ActivityController<Categories> shown = Robolectric.buildActivity(Categories.class, intent).setup();
		ImageSwitcher switcher = (ImageSwitcher) shown.get().findViewById(R.id.switcher);
		waitFor(() -> ((ImageView) switcher.getCurrentView()).getDrawable() != null);
		// A round trip through stop and restart must start the rotation again.
		shown.pause().stop().restart().resume();
		View before = switcher.getCurrentView();
		waitFor(() -> switcher.getCurrentView() != before);
		shown.pause().stop().destroy();

		// Left before its featured images have come: nothing rotates once the screen is gone.
		ActivityController<Categories> left = Robolectric.buildActivity(Categories.class, intent).create().start().resume();
		// Destroyed before its featured images arrive.
		left.pause().stop().destroy();
		ImageSwitcher gone = (ImageSwitcher) left.get().findViewById(R.id.switcher);
		// The images still land after the screen is gone.
		waitFor(() -> ((ImageView) gone.getCurrentView()).getDrawable() != null);
		View last = gone.getCurrentView();
		// Six seconds of real time and a settle give any timer left running the chance to swap the
		// image; the view must stay the same.
		Thread.sleep(6000);
		settle();
		assertSame(last, gone.getCurrentView());
	}

	@Test
	public void categoriesOfASectionWithoutAScreenShowTheDeadLinkMessage() throws Exception {
		// as the launcher starts a Categories_ section; the app has no Store screen
		Activity categories = start(new Intent(ctx, Categories.class)
				.putExtra("com.zalralor.application.tabType", "Categories_Store")
				.putExtra("com.zalralor.application.parentId", "0"));
		tap(list(categories), "name", "Live");
		// A section with no screen starts nothing and shows the link_dead message instead.
		assertNull(shadowOf(categories).getNextStartedActivity());
		assertEquals(categories.getString(R.string.link_dead), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void attendeesFilterShowTheirLetterAndOpenTwitterOrTheirPage() throws Exception {
		Activity attendees = openSection("Attendees");
		ListView list = list(attendees);
		// Rows keep the served order; they are not sorted by last name.
		assertEquals(Arrays.asList("Green", "Brown", "Young"), rows(list, "last_name"));
		assertTrue(texts(attendees.findViewById(R.id.header_bar)).contains("Attendees"));

		// A row opens the attendee's Twitter page, or the URL of one without Twitter.
		tap(list, "last_name", "Green");
		assertEquals("http://www.twitter.com/sam", next(attendees).getDataString());
		tap(list, "last_name", "Young");
		// An attendee without Twitter opens their own URL.
		assertEquals("http://localhost:18080/social_account/3", next(attendees).getDataString());

		// The search keeps the matching rows; the letter shows the initial of the top row shown.
		((EditText) attendees.findViewById(R.id.search_text)).setText("tour crew");
		// The lower-case search matches text shown as "Tour Crew", so matching ignores case.
		waitFor(() -> rows(list, "last_name").equals(Arrays.asList("Brown")));
		assertEquals(Arrays.asList("Alex Brown", "Tour Crew"), texts(list.getAdapter().getView(0, null, list)));
		// The letter is the bookmark holder's first child, shown only once the list has been
		// scrolled or filtered.
		TextView letter = (TextView) ((ViewGroup) attendees.findViewById(R.id.bookmark_holder)).getChildAt(0);
		waitFor(() -> letter.getVisibility() == View.VISIBLE);
		assertEquals("B", letter.getText().toString());
	}

	/** Taps the form's submit button and returns the message shown, if any. */
	private static String submit(Activity form) throws Exception {
		// Resetting first means a submit with no toast returns null instead of an earlier message.
		ShadowToast.reset();
		form.findViewById(R.id.submit_button).performClick();
		settle();
		return ShadowToast.getTextOfLatestToast();
	}

	@Test
	public void mailingListIsShapedByTheConfigRefusesBadInputAndPostsASignUp() throws Exception {
		NSDictionary config = servedConfig();
		// These flags add the genre, radio and mobile-phone parts of the form.
		config.put("kHasGenreList", "1");
		config.put("kHasRadioInput", "1");
		config.put("kHasMozes", "1");
		NSDictionary mailingList = new NSDictionary();
		mailingList.put("custom_message", "Join the crew");
		mailingList.put("custom_field_name", "Favourite album");
		mailingList.put("custom_terms", "I accept the terms");
		mailingList.put("force_birthday", "1");
		config.put("mailinglist", mailingList);
		serveConfig(config);
		Activity form = openSection("Mailing List");
		assertEquals(MailingList.class, form.getClass());
		List<String> texts = texts(form.getWindow().getDecorView());
		assertTrue(texts.toString(), texts.containsAll(Arrays.asList("Mailing List", "Join the crew", "Favourite album",
				"I accept the terms", form.getString(R.string.music_you_like), form.getString(R.string.favorite_radio_station),
				form.getString(R.string.mobile_phone))));

		// Checks run one at a time, and an empty form fails on the name first.
		assertEquals(form.getString(R.string.error_name_required), submit(form));
		((EditText) form.findViewById(R.id.name)).setText("Sam Green");
		((EditText) form.findViewById(R.id.email)).setText("sam@example");
		// An email whose domain has no dot is refused.
		assertEquals(form.getString(R.string.error_invalid_email), submit(form));
		((EditText) form.findViewById(R.id.email)).setText("sam@example.com");
		// force_birthday makes the birthday required.
		assertEquals(form.getString(R.string.error_mailing_list_birthday), submit(form));

		form.findViewById(R.id.birthday).performClick();
		DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
		// The month is zero-based: month 0, day 5, year 2000 is later posted as "1-5-2000", month
		// plus one first.
		picker.updateDate(2000, 0, 5);
		picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		settle();
		assertEquals(form.getString(R.string.error_mailing_list_terms_required), submit(form));
		// No refused submit has posted anything.
		assertTrue(server.posts("mailing_list_post").isEmpty());

		((CheckBox) form.findViewById(R.id.custom_agree)).setChecked(true);
		((EditText) form.findViewById(R.id.radio)).setText("Radio Ninja");
		((EditText) form.findViewById(R.id.custom_field)).setText("Tours");
		form.findViewById(R.id.submit_button).performClick();
		waitFor(() -> form.isFinishing());
		assertEquals(form.getString(R.string.feedback_submitted), ShadowToast.getTextOfLatestToast());
		List<Map<String, String>> posts = server.posts("mailing_list_post");
		assertEquals(1, posts.size());
		Map<String, String> signUp = posts.get(0);
		assertEquals("Sam Green", signUp.get("name"));
		assertEquals("sam@example.com", signUp.get("email"));
		assertEquals("1-5-2000", signUp.get("birthday"));
		assertEquals("Radio Ninja", signUp.get("radio"));
		assertEquals("Tours", signUp.get("custom_field_value"));
		// Fields left empty are posted as empty strings, not left out.
		assertEquals("", signUp.get("body"));
		assertEquals("", signUp.get("zip"));
	}

	@Test
	public void mailingListAsksNoBirthdayNorTermsWhenTheConfigSaysSo() throws Exception {
		NSDictionary config = servedConfig();
		NSDictionary mailingList = new NSDictionary();
		mailingList.put("custom_terms", "I accept the terms");
		// With both set to "0", name and email are enough even though terms text is shown.
		mailingList.put("custom_terms_required", "0");
		mailingList.put("force_birthday", "0");
		config.put("mailinglist", mailingList);
		serveConfig(config);
		Activity form = openSection("Mailing List");
		((EditText) form.findViewById(R.id.name)).setText("Sam Green");
		((EditText) form.findViewById(R.id.email)).setText("sam@example.com");
		form.findViewById(R.id.submit_button).performClick();
		waitFor(() -> form.isFinishing());
		assertEquals("sam@example.com", server.posts("mailing_list_post").get(0).get("email"));
	}

	/** Runs the push receiver service on an intent, as Android does for a started service. */
	private void deliver(Intent intent) throws Exception {
		// Creates the service and calls onStartCommand once, with flags 0 and start id 1.
		Robolectric.buildService(C2DMReceiver.class, intent).create().startCommand(0, 1);
	}

	/** Hands the receiver the intent the app started for it last (a registration change). */
	private void deliverStarted() throws Exception {
		// The app starts the service on its own time, so this waits until one has been started.
		waitFor(() -> shadowOf((Application) ctx).peekNextStartedService() != null);
		deliver(shadowOf((Application) ctx).getNextStartedService());
	}

	private void sendMessage(String title, String message, String action) throws Exception {
		// The C2DM action marks the intent as a push message.
		Intent push = new Intent(C2DMBaseReceiver.C2DM_INTENT);
		push.putExtra(C2DMConfig.C2DM_TITLE_EXTRA, title);
		push.putExtra(C2DMConfig.C2DM_MESSAGE_EXTRA, message);
		push.putExtra(C2DMConfig.C2DM_ACTION_EXTRA, action);
		deliver(push);
		settle();
	}

	/** Opens the only notification shown, as a tap on it does. */
	private Activity openNotification() throws Exception {
		// Exactly one notification must be shown; a later message replaces the earlier one instead
		// of adding another.
		NotificationManager noteMan = (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
		List<Notification> shown = shadowOf(noteMan).getAllNotifications();
		assertEquals(1, shown.size());
		assertEquals(ctx.getString(R.string.push_notification_from) + " NinjaTune Live",
				shadowOf(shown.get(0)).getContentText().toString());
		// Starts the screen the notification's content intent carries.
		Activity popup = start(shadowOf(shown.get(0).contentIntent).getSavedIntent());
		// Opening the message clears its notification.
		assertTrue(shadowOf(noteMan).getAllNotifications().isEmpty());
		return popup;
	}

	@Test
	public void pushIsSwitchedOnFromHomeShowsMessagesAndIsSwitchedOffInSettings() throws Exception {
		// The home screen asks once; yes registers, and the receiver saves the registration.
		Activity home = launch();
		// Idles the main looper for three seconds so the delayed push prompt appears.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
		AlertDialog prompt = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(home.getString(R.string.push_settings), shadowOf(prompt).getMessage().toString());
		prompt.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		settle();
		// Yes starts a registration, and the receiver saves it to the server.
		deliverStarted();
		waitFor(() -> server.posts("push_service_save").size() == 1);
		Map<String, String> saved = server.posts("push_service_save").get(0);
		assertEquals(C2DMessaging.getRegistrationId(ctx), saved.get("token"));
		assertFalse(saved.get("token").isEmpty());
		assertEquals("test-device", saved.get("device_id"));

		// A message without an action is shown and closed; a later one replaces its notification
		// and opens what its action names.
		sendMessage("Tour news", "New dates in Europe", null);
		Activity popup = openNotification();
		AlertDialog shown = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Tour news", shadowOf(shown).getTitle().toString());
		assertEquals("New dates in Europe", shadowOf(shown).getMessage().toString());
		// A message without an action offers no negative button.
		assertEquals(View.GONE, shown.getButton(DialogInterface.BUTTON_NEGATIVE).getVisibility());
		shown.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		settle();
		assertTrue(popup.isFinishing());
		// Closing it only finishes the popup.
		assertNull(shadowOf(popup).getNextStartedActivity());

		sendMessage("Attendees", "Meet the crew", null);
		// Its action names the feedback controller, which opens the mailing-list screen.
		sendMessage("Mailing list", "Sign up for news", "FeedbackViewController");
		popup = openNotification();
		shown = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Sign up for news", shadowOf(shown).getMessage().toString());
		shown.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		settle();
		assertEquals(MailingList.class.getName(), next(popup).getComponent().getClassName());
		assertTrue(popup.isFinishing());

		// The settings show push on; switching it off removes the registration.
		Activity settings = start(new Intent(ctx, UserSettings.class));
		ToggleButton push = (ToggleButton) settings.findViewById(R.id.push_notifications);
		// The toggle reflects the stored registration once it has loaded.
		waitFor(() -> push.isChecked());
		push.setChecked(false);
		settings.findViewById(R.id.done).performClick();
		// The unregistration goes through the receiver as well, which then deletes the device on
		// the server.
		deliverStarted();
		waitFor(() -> server.posts("push_service_delete").size() == 1);
		assertEquals("test-device", server.posts("push_service_delete").get(0).get("device_id"));
		assertEquals("", C2DMessaging.getRegistrationId(ctx));
	}
}
