/*
 * Drives a show's screens, comment screens and photo grids through Robolectric against a served
 * plist backend, and checks both what each screen shows and what the server recorded as posted.
 * Helpers search a view tree depth-first for an icon by its drawable resource id, collect every
 * text a screen shows including each adapter row of a list screen, and let the main looper run
 * delayed work. Posting goes through the latest shown dialog, so a test must tap a post button
 * before calling post. The login is a shared preference that logIn sets for the rest of the test.
 */
package com.zalralor.NinjaTune;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ListActivity;
import android.app.TabActivity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Looper;
import android.view.ContextMenu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;

import com.dd.plist.NSArray;
import com.dd.plist.NSDictionary;
import com.dd.plist.NSObject;
import com.dd.plist.PropertyListParser;
import com.zalralor.AppTest;
import com.zalralor.helpers.PreferenceManager;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.time.Duration;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Comments, replies, a show's screen with its tabs, and the photo grids. */
public class CommentsTest extends AppTest {

	/**
	 * Body of the extra updates row; the first test scans the Recent list until a row's texts
	 * contain it.
	 */
	private static final String SHOW_TEXT = "Live at The Corner Club, Leeds";

	/** The clickable wrapper of the view that shows the icon, or null. */
	private static View iconButton(View view, int icon) {
		// Matches an ImageView whose drawable was created from the given resource id and returns
		// its parent, because the tappable container wraps the icon rather than being the icon.
		if (view instanceof ImageView && ((ImageView) view).getDrawable() != null
				&& shadowOf(((ImageView) view).getDrawable()).getCreatedFromResId() == icon) {
			return (View) view.getParent();
		}
		// Depth-first in child order, so the first matching icon wins; a tree with no match gives
		// null.
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				View found = iconButton(((ViewGroup) view).getChildAt(i), icon);
				if (found != null) return found;
			}
		}
		return null;
	}

	/** What the screen shows, with every row of its list (as far as the user can scroll). */
	private static List<String> texts(Activity a) {
		// Starts from the decor view's texts, so tab labels and header texts are included as well.
		List<String> texts = texts(a.getWindow().getDecorView());
		if (a instanceof ListActivity) {
			ListView lv = ((ListActivity) a).getListView();
			// Each row is built fresh with a null convert view, so rows scrolled out of sight are
			// counted too, at the cost of inflating every row.
			for (int i = 0; i < lv.getAdapter().getCount(); i++) texts.addAll(texts(lv.getAdapter().getView(i, null, lv)));
		}
		return texts;
	}

	private static void clickRow(AdapterView<?> list, int position) {
		// The position is passed as both position and id, so a click listener sees an id equal to
		// the row index.
		list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
	}

	/** Lets time pass on the UI thread (the comment screens reload a second after a post). */
	private static void later() throws Exception {
		// Two seconds is longer than the one-second reload delay, so the reload posted after a
		// comment has run before settle is called.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		settle();
	}

	private static Intent nextStarted() {
		// Robolectric hands each started intent out once, so consecutive calls see consecutive
		// starts; a test fails here when the tap started nothing.
		Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertNotNull("no screen was started", next);
		return next;
	}

	private void logIn() {
		// The post buttons below are tapped once without this preference and once with it; it
		// stays set until the test ends.
		new PreferenceManager(ctx).setBooleanPreference("isLoggedInTwitter", true);
	}

	/** Types the text into the open post-comment dialog and taps Post. */
	private static void post(String text) throws Exception {
		// Only works when a post button has just opened the dialog; the cast is needed for
		// getButton.
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		((EditText) dialog.findViewById(R.id.post_comment_text)).setText(text);
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		settle();
	}

	/** Restarts the stand-in server with an updates feed that also lists a show, as a new one is. */
	private void serveUpdatesWithAShow() throws Exception {
		// Reads the updates plist from disk, appends one show row and serves the longer array
		// under the same name, so the existing rows keep their order and the show comes last.
		NSDictionary updates = (NSDictionary) PropertyListParser.parse(new File("stubs/server/data/updates.plist"));
		NSObject[] rows = ((NSArray) updates.objectForKey("updates")).getArray();
		NSDictionary show = new NSDictionary();
		show.put("controller", "TourBusDetailViewController");
		show.put("type", "shows");
		show.put("guid", "show-1");
		show.put("nickname", "The Sample Band");
		show.put("body", SHOW_TEXT);
		show.put("u_date", "2011-05-04 10:00:00");
		// copyOf with one extra slot leaves a null at the end, which the next line fills; with 5
		// served rows the array has 6 and index 5 holds the show.
		NSObject[] more = Arrays.copyOf(rows, rows.length + 1);
		more[rows.length] = show;
		updates.put("updates", new NSArray(more));
		serveData("updates.plist", updates);
	}

	/** TourPreview as an updates row opens it. */
	private TabActivity show(String guid) throws Exception {
		// The guid extra selects which show the screen loads; the initiator extra is set as an
		// updates row sets it.
		Intent intent = new Intent(ctx, TourPreview.class);
		intent.putExtra("com.zalralor.application.guid", guid);
		intent.putExtra("com.zalralor.application.initiator", "Favorites");
		return (TabActivity) start(intent);
	}

	@Test
	public void showOpensFromAnUpdatesRowWithItsTabsMapAndCalendar() throws Exception {
		// Served before launch so the Recent tab loads a feed that contains the show.
		serveUpdatesWithAShow();
		Activity home = launch();
		iconButton(home.getWindow().getDecorView(), R.drawable.activity_icon2x).performClick();
		TabActivity updates = (TabActivity) startNext(home);
		ListActivity list = (ListActivity) startTab(updates, ctx.getString(R.string.recent));
		ListView lv = list.getListView();
		// Scans rows from the top; the show is the last row of the feed, so this index ends up
		// after all served rows.
		int row = 0;
		while (!texts(lv.getAdapter().getView(row, null, lv)).contains(SHOW_TEXT)) row++;
		clickRow(lv, row);
		TabActivity show = (TabActivity) startNext(list);
		assertEquals(TourPreview.class, show.getClass());
		// The show screen's tab bar and header texts, gathered from its decor view.
		assertTrue(texts(show).toString(), texts(show).containsAll(List.of("Tour", "Leeds", "Info", "Comments", "Going", "Photos")));

		ListActivity info = (ListActivity) startTab(show, "Info");
		assertTrue(texts(info).toString(), texts(info).containsAll(List.of("Doors at 7pm.", "Map")));
		// Registers a handler for this exact URI, carrying the venue name and coordinates, so the
		// package manager can resolve the Map row's intent to an activity.
		Intent map = new Intent(Intent.ACTION_VIEW, Uri.parse("http://maps.google.com/maps?q=Leeds+The+Corner+Club@53.80,-1.55"));
		ResolveInfo maps = new ResolveInfo();
		maps.activityInfo = new ActivityInfo();
		maps.activityInfo.packageName = "maps";
		maps.activityInfo.name = "Maps";
		shadowOf(ctx.getPackageManager()).addResolveInfoForIntent(map, maps);
		// Row 1 is the Map row, below the row holding the door time.
		clickRow(info.getListView(), 1);
		assertEquals(map.getData(), nextStarted().getData());

		// The share dialog's item 3 is the calendar entry, which starts an ACTION_EDIT intent
		// titled with the venue and with a positive begin time.
		iconButton(show.getWindow().getDecorView(), R.drawable.share_icon2x).performClick();
		shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(3);
		Intent calendar = nextStarted();
		assertEquals(Intent.ACTION_EDIT, calendar.getAction());
		assertEquals("The Corner Club", calendar.getStringExtra("title"));
		assertTrue(calendar.getLongExtra("beginTime", 0) > 0);
	}

	@Test
	public void commentsTabListsFlagsAndOpensAReplyThread() throws Exception {
		// The Comments tab of show-1 runs CommentsExtension rather than plain Comments.
		Activity comments = startTab(show("show-1"), "Comments");
		assertEquals(CommentsExtension.class, comments.getClass());
		assertTrue(texts(comments).toString(), texts(comments).containsAll(List.of("Great show last night!", "When is the album out?")));

		// Child 1 is the second comment row; the context menu info built around it carries
		// position 1 and id 1.
		final View second = ((ListActivity) comments).getListView().getChildAt(1);
		// Menu item id 0 is treated here as the flag action, checked by the toast and the recorded
		// post below.
		comments.onContextItemSelected(new RoboMenuItem(0) {
			@Override
			public ContextMenu.ContextMenuInfo getMenuInfo() {
				return new AdapterView.AdapterContextMenuInfo(second, 1, 1);
			}
		});
		settle();
		assertEquals("The comment was flagged.", ShadowToast.getTextOfLatestToast());
		assertEquals("1/2", server.posts("flag_comment").get(0).get("_path"));

		// Tapping the first comment opens its reply thread, which shows that comment and its reply
		// but not the other comment.
		clickRow(((ListActivity) comments).getListView(), 0);
		Activity replies = startNext(comments);
		assertEquals(CommentsReplies.class, replies.getClass());
		assertTrue(texts(replies).toString(), texts(replies).containsAll(List.of("Great show last night!", "Agreed, best gig this year.")));
		assertFalse(texts(replies).contains("When is the album out?"));

		// show-2 lists other comments, so the guid extra, not a cached list, decides what the tab
		// shows.
		List<String> other = texts(startTab(show("show-2"), "Comments"));
		assertTrue(other.toString(), other.contains("Can we have an extra date in York?") && !other.contains("Great show last night!"));
	}

	@Test
	public void commentsPageOnScroll() throws Exception {
		// Builds 33 comments from copies of the first served one, with ids 100 to 132 and bodies
		// Comment 1 to Comment 33.
		NSDictionary served = (NSDictionary) PropertyListParser.parse(new File("stubs/server/data/comments.plist"));
		NSDictionary first = (NSDictionary) ((NSArray) served.objectForKey("comments")).objectAtIndex(0);
		NSArray rows = new NSArray(33);
		for (int i = 0; i < 33; i++) {
			NSDictionary row = (NSDictionary) first.clone();
			row.put("id", String.valueOf(100 + i));
			row.put("body", "Comment " + (i + 1));
			rows.setValue(i, row);
		}
		served.put("comments", rows);
		serveData("comments.plist", served);

		Intent intent = new Intent(ctx, Comments.class);
		intent.putExtra("com.zalralor.application.commentType", "show");
		intent.putExtra("com.zalralor.application.guid", "1");
		Activity comments = start(intent);
		final ListView list = ((ListActivity) comments).getListView();
		// The first load holds 30 rows, leaving 3 for the next page.
		assertEquals(30, list.getCount());
		// Selecting index 29, the last loaded row, is what asks for the next page; waitFor polls
		// until all 33 are listed.
		list.setSelection(29);
		waitFor(() -> list.getCount() == 33);
		assertTrue(texts(comments).toString(), texts(comments).containsAll(List.of("Comment 1", "Comment 30", "Comment 31", "Comment 33")));
	}

	@Test
	public void replyIsPostedUnderItsCommentOnlyWhenLoggedInAndNotEmpty() throws Exception {
		Activity comments = startTab(show("show-1"), "Comments");
		clickRow(((ListActivity) comments).getListView(), 0);
		Activity replies = startNext(comments);
		// The post button is found by its comment icon in the replies screen.
		View postButton = iconButton(replies.getWindow().getDecorView(), R.drawable.comment_icon);

		// Logged out, the tap opens the account screen instead of the post dialog.
		postButton.performClick();
		assertEquals(UserAccount.class.getName(), nextStarted().getComponent().getClassName());
		assertNull(ShadowDialog.getLatestDialog());

		logIn();
		postButton.performClick();
		// Whitespace only counts as empty: a toast is shown and no comments_post is recorded.
		post("   ");
		assertEquals("Please enter a comment.", ShadowToast.getTextOfLatestToast());
		assertTrue(server.posts("comments_post").isEmpty());

		postButton.performClick();
		post("Me too");
		// Lets the one-second reload run, so the new reply is listed.
		later();
		Map<String, String> sent = server.posts("comments_post").get(0);
		assertEquals("1/show/1/1/test-device", sent.get("_path"));
		List<String> shown = texts(replies);
		// indexOf gives -1 for a missing text, so this fails both when the reply is absent and
		// when it sits above the earlier reply.
		assertTrue(shown.toString(), shown.indexOf("Me too") > shown.indexOf("Agreed, best gig this year."));
		// A post without a picture sends no image field.
		assertFalse(sent.containsKey("image"));
	}

	@Test
	public void commentWithAPictureIsSentAsMultipartAndAPlainOneIsNot() throws Exception {
		// As UstreamListAdapter opens the comments of a stream.
		Intent intent = new Intent(ctx, Comments.class);
		// The ustream type with a header is how a stream's comments are opened.
		intent.putExtra("com.zalralor.application.commentType", "ustream");
		intent.putExtra("com.zalralor.application.guid", "stream-1");
		intent.putExtra("com.zalralor.application.id", "0");
		intent.putExtra("com.zalralor.application.displayHeader", true);
		Activity comments = start(intent);
		// Logged in after the screen starts but before the tap, so the login only has to be in
		// place when the button is pressed.
		logIn();
		View postButton = iconButton(comments.getWindow().getDecorView(), R.drawable.comment_icon);

		postButton.performClick();
		Dialog dialog = ShadowDialog.getLatestDialog();
		// The photo button asks for a picture through ACTION_GET_CONTENT for a result.
		dialog.findViewById(R.id.photo).performClick();
		ShadowActivity.IntentForResult gallery = shadowOf(comments).getNextStartedActivityForResult();
		assertEquals(Intent.ACTION_GET_CONTENT, gallery.intent.getAction());
		Uri picked = Uri.parse("content://media/external/images/media/7");
		// 1234 bytes are registered for the picked URI; the server records the image field as
		// "1234".
		shadowOf(ctx.getContentResolver()).registerInputStream(picked, new ByteArrayInputStream(new byte[1234]));
		// Hands the picked URI back to the comments screen as the gallery result.
		shadowOf(comments).receiveResult(gallery.intent, Activity.RESULT_OK, new Intent().setData(picked));
		post("Look at this");
		later();
		// A new dialog is opened; the plain post must not carry the picture picked for the first
		// one.
		postButton.performClick();
		post("Plain words");
		later();

		List<Map<String, String>> sent = server.posts("comments_post");
		assertEquals("Look at this", sent.get(0).get("body"));
		assertEquals("1234", sent.get(0).get("image"));
		assertEquals("Plain words", sent.get(1).get("body"));
		assertFalse(sent.get(1).containsKey("image"));
		assertTrue(texts(comments).toString(), texts(comments).containsAll(List.of("Look at this", "Plain words")));

		// The posted comment heads its replies, and a reply to it counts on its bubble.
		clickRow(((ListActivity) comments).getListView(), 1);
		// Row 1 is the plain comment, posted second.
		Activity replies = startNext(comments);
		assertTrue(texts(replies).toString(), texts(replies).contains("Plain words"));
		iconButton(replies.getWindow().getDecorView(), R.drawable.comment_icon).performClick();
		post("Agreed");
		later();
		// The same intent starts a fresh screen that reloads from the server, so row 1's texts
		// include the reply count of 1.
		ListView again = ((ListActivity) start(intent)).getListView();
		assertTrue(texts(again.getAdapter().getView(1, null, again)).contains("1"));
	}

	@Test
	public void goingListsWhoGoesAndImGoingAddsYouOnlyForAnUpcomingShow() throws Exception {
		Activity going = startTab(show("show-1"), "Going");
		assertTrue(texts(going).toString(), texts(going).containsAll(List.of("3 going", "Sam", "Alex", "Jo", "I'm Going")));
		going.findViewById(R.id.tour_button).performClick();
		settle();
		assertEquals("test-device/1", server.posts("post_going").get(0).get("_path"));
		assertTrue(texts(going).toString(), texts(going).containsAll(List.of("4 going", "Fan")));
		assertFalse(texts(going).contains("I'm Going"));

		// show-3 is a past show: the tab is labelled Went and offers no button.
		Activity went = startTab(show("show-3"), "Went");
		assertTrue(texts(went).toString(), texts(went).containsAll(List.of("3 went", "Sam")));
		assertFalse(texts(went).contains("I'm Going"));
	}

	@Test
	public void showPhotoIsUploadedThenShownInTheShowsGrid() throws Exception {
		// show-2 has no photos yet.
		assertTrue(texts(startTab(show("show-2"), "Photos")).contains("0 photos added"));
		Activity photos = startTab(show("show-1"), "Photos");
		assertTrue(texts(photos).toString(), texts(photos).contains("2 photos added"));

		// On the Photos tab tour_button opens a dialog whose choose button starts the gallery for
		// a result.
		photos.findViewById(R.id.tour_button).performClick();
		ShadowDialog.getLatestDialog().findViewById(R.id.choose_photo_button).performClick();
		ShadowActivity.IntentForResult gallery = shadowOf(photos).getNextStartedActivityForResult();
		Uri picked = Uri.parse("content://media/external/images/media/8");
		// A supplier gives each open a new unread stream of 2048 bytes, so the file can be opened
		// more than once.
		shadowOf(ctx.getContentResolver()).registerInputStreamSupplier(picked, () -> new ByteArrayInputStream(new byte[2048]));
		shadowOf(photos).receiveResult(gallery.intent, Activity.RESULT_OK, new Intent().setData(picked));
		// The picked picture makes the Photos tab start an upload screen for a result.
		ShadowActivity.IntentForResult preview = shadowOf(photos).getNextStartedActivityForResult();
		assertTrue(preview.requestCode >= 0);
		Activity upload = start(preview.intent);
		assertNotNull(((ImageView) upload.findViewById(R.id.preview_image)).getDrawable());
		upload.findViewById(R.id.upload_button).performClick();
		// The upload screen finishes once the upload is done, with RESULT_OK and the 2048-byte
		// image recorded.
		waitFor(upload::isFinishing);
		assertEquals(Activity.RESULT_OK, shadowOf(upload).getResultCode());
		assertEquals("2048", server.posts("post_show_photos").get(0).get("image"));
		assertEquals("1/1/test-device", server.posts("post_show_photos").get(0).get("_path"));
		// Returning that result to the Photos tab makes it reload, raising the count to 3.
		shadowOf(photos).receiveResult(preview.intent, Activity.RESULT_OK, null);
		settle();
		assertTrue(texts(photos).toString(), texts(photos).contains("3 photos added"));

		// Row 0 opens the show's photo grid, which holds the 3 photos.
		clickRow(((ListActivity) photos).getListView(), 0);
		Activity grid = start(nextStarted());
		assertEquals(Photos.class, grid.getClass());
		assertEquals(3, ((GridView) grid.findViewById(R.id.photo_grid)).getAdapter().getCount());
	}

	@Test
	public void bandPhotosGridOpensAPhotoInImagePreview() throws Exception {
		// As the launcher opens the Photos section.
		Intent intent = new Intent(ctx, Photos.class);
		// activityIndex 5 is the Photos section as the launcher opens it.
		intent.putExtra("com.zalralor.application.activityIndex", 5);
		Activity photos = start(intent);
		GridView grid = (GridView) photos.findViewById(R.id.photo_grid);
		assertTrue(grid.getAdapter().getCount() > 1);
		// Cell 1 opens ImagePreview with the photo's full-size image URL and its title as extras.
		clickRow(grid, 1);
		Intent preview = nextStarted();
		assertEquals(ImagePreview.class.getName(), preview.getComponent().getClassName());
		assertEquals("http://localhost:18080/img/photo-2-full.png", preview.getStringExtra("com.zalralor.application.thumbnail"));
		assertEquals("Soundcheck", preview.getStringExtra("com.zalralor.application.title"));
	}
}
