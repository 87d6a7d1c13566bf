/*
 * Drives the music screens through Robolectric the way a user would: it opens Music from Home,
 * taps rows and play icons, and reads back the texts the views show. The helpers find views by
 * text or by drawable resource id. They wait for the MediaStreamer3 singleton to report playing,
 * and they answer started activities, such as an unlock screen started for a result or a scanner
 * request. Unlock tests post to the shared content server and read what it recorded. They then
 * pause and resume Music so its rows show the new lock state.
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
import android.app.Notification;
import android.app.NotificationManager;
import android.app.TabActivity;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TabHost;
import android.widget.TextView;

import com.dd.plist.NSDictionary;
import com.zalralor.AppTest;
import com.zalralor.helpers.PreferenceManager;
import com.zalralor.models.DataRow;
import com.zalralor.streaming.DownloadThread;
import com.zalralor.streaming.MediaStreamer3;
import com.zalralor.widget.MoroWidgetProvider;

import contentserver.ContentServer;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

/** Music: the track list, the track screen, locked tracks, QR unlocking and the player's notification. */
@Config(qualifiers = "h900dp")
public class MusicTest extends AppTest {

	/**
	 * Runs before each test and registers 200000 ms (200 s) of media with no preparation delay for
	 * the track URL of each guid from 101 to 108, since ShadowMediaPlayer plays only data sources
	 * it has info for. The release test idles 201 s to outlast this length.
	 */
	@Before
	public void tracksPlay() throws Exception {
		for (int guid = 101; guid <= 108; guid++) {
			ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("http://localhost:18080/media/track-" + guid + ".mp3"),
					new ShadowMediaPlayer.MediaInfo(200000, 0));
		}
	}

	/** Opens Music from the home screen's navigation, as a user does. */
	private static ActivityController<Music> openMusic(Activity home) throws Exception {
		click(home.getWindow().getDecorView(), "Music");
		// Music is built from the intent the click started, so any extras Home put on it reach the
		// activity.
		ActivityController<Music> music = Robolectric.buildActivity(Music.class, shadowOf(home).getNextStartedActivity());
		music.setup();
		// The count includes the one header view, so a count above one means at least one track
		// row has arrived from the feed.
		waitFor(() -> list(music.get()).getCount() > 1);
		return music;
	}

	private static ListView list(Activity music) {
		return (ListView) music.findViewById(android.R.id.list);
	}

	/** What the list shows, once it has been laid out again. */
	private static List<String> rows(Activity music) {
		// Runs the main looper's pending work over 100 ms of simulated time, so a change made by a
		// click or a resume is laid out before the texts are read.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		return texts(list(music));
	}

	private static View row(Activity music, String title) {
		// Only the list's current child views are searched, so a title that is off screen or not
		// yet laid out is not found and fails the test.
		for (int i = 0; i < list(music).getChildCount(); i++) {
			View row = list(music).getChildAt(i);
			TextView song = (TextView) row.findViewById(R.id.song_title);
			if (song != null && title.equals(song.getText().toString())) return row;
		}
		throw new AssertionError("no row " + title);
	}

	/** What a row shows: the title, and "Locked" or "Unlocked" when it shows a lock state. */
	private static List<String> shown(Activity music, String title) {
		// Called for its relayout; its result is dropped.
		rows(music);
		return texts(row(music, title));
	}

	private static void tapRow(Activity music, String title) {
		View row = row(music, title);
		// getPositionForView counts the header, so the item click listener gets the same position
		// a real tap would give.
		list(music).performItemClick(row, list(music).getPositionForView(row), 0);
	}

	private static void tapPlay(Activity music, String title) throws Exception {
		View icon = row(music, title).findViewById(R.id.play_icon);
		// Sends a press and a release through dispatchTouchEvent rather than calling performClick,
		// so the icon gets the events a finger would give; settle then lets the play request run.
		icon.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
		icon.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0, 0, 0));
		settle();
	}

	/** Waits until the screen's player plays the track. */
	private static void assertPlays(final Activity screen, final String title) throws Exception {
		// Holds once the singleton streamer plays and the title in this screen's media_player bar
		// matches, so it also checks which track the screen shows.
		waitFor(() -> MediaStreamer3.getInstance().isPlaying() && title.equals(
				((TextView) screen.findViewById(R.id.media_player).findViewById(R.id.song_title)).getText().toString()));
	}

	/** Clicks what shows the text or the icon (a drawable id), or the view around it that takes the click. */
	private static void click(View root, Object textOrIcon) {
		// The search is depth first, so the first match in child order wins.
		View view = find(root, textOrIcon);
		assertNotNull("nothing shows " + textOrIcon, view);
		while (!view.hasOnClickListeners()) view = (View) view.getParent();
		view.performClick();
	}

	private static View find(View view, Object textOrIcon) {
		// A view that is INVISIBLE or GONE hides its whole subtree from the search.
		if (view.getVisibility() != View.VISIBLE) return null;
		// A String argument matches TextView text; an Integer drawable id never equals a String,
		// so it can only match in the ImageView case below.
		if (view instanceof TextView && textOrIcon.equals(((TextView) view).getText().toString())) return view;
		// getCreatedFromResId gives the resource the drawable was loaded from, boxed to compare
		// with the Integer passed in; R.drawable.like_icon, for example, finds the like button's
		// image.
		if (view instanceof ImageView && ((ImageView) view).getDrawable() != null
				&& textOrIcon.equals(shadowOf(((ImageView) view).getDrawable()).getCreatedFromResId())) return view;
		for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
			View found = find(((ViewGroup) view).getChildAt(i), textOrIcon);
			if (found != null) return found;
		}
		return null;
	}

	/** Sends the email in ContentUnlock's form and waits for the answer. */
	private static void submitEmail(final Activity unlock, String email) throws Exception {
		((EditText) unlock.findViewById(R.id.email)).setText(email);
		click(unlock.getWindow().getDecorView(), "Submit");
		// The large progress view turning GONE marks that an answer came back, whether the email
		// was accepted or refused.
		waitFor(() -> unlock.findViewById(R.id.progress_component_large).getVisibility() == View.GONE);
	}

	private static void shareOnFacebook(final Activity unlock) throws Exception {
		click(unlock.getWindow().getDecorView(), "Share with Facebook");
		// After a share the unlock screen finishes itself, so finishing is what the helper waits
		// for.
		waitFor(() -> unlock.isFinishing());
	}

	private static Activity unlockScreen(Activity music, String title) throws Exception {
		tapRow(music, title);
		// A locked row starts its unlock screen for a result, and the test starts that recorded
		// intent.
		return start(shadowOf(music).getNextStartedActivityForResult().intent);
	}

	private static void scan(Activity scanning, String code) {
		Intent scanner = shadowOf(scanning).getNextStartedActivity();
		// Checks that the screen asked for the scanner's SCAN action, then answers that same
		// intent with RESULT_OK and the code in SCAN_RESULT.
		assertEquals("com.google.zxing.client.android.SCAN", scanner.getAction());
		shadowOf(scanning).receiveResult(scanner, Activity.RESULT_OK, new Intent().putExtra("SCAN_RESULT", code));
	}

	@Test
	public void musicListsTheFeedByAlbumAndPlaysTheTappedTrack() throws Exception {
		Activity music = openMusic(launch()).get();
		// The one header is the Buy Music row that leads the texts below, and each locked track
		// adds a Locked label after its title.
		assertEquals(1, list(music).getHeaderViewsCount());
		assertEquals(Arrays.asList("Buy Music", "Morning Light", "Open Road", "Last Train Home", "Locked", "Harbour Lights",
				"Locked", "Northern Line", "Locked", "Southern Cross", "Locked", "Hidden Track", "Locked", "Bonus Mix",
				"Locked"), rows(music));

		click(music.getWindow().getDecorView(), "All Tracks");
		AlertDialog albums = ShadowAlertDialog.getLatestAlertDialog();
		// The album picker has three entries, with Night Songs at position 2; picking position 1
		// narrows the list to the two First Light tracks.
		assertEquals(3, albums.getListView().getCount());
		assertEquals("Night Songs", albums.getListView().getItemAtPosition(2));
		shadowOf(albums).clickOnItem(1);
		assertEquals(Arrays.asList("Buy Music", "Morning Light", "Open Road"), rows(music));
		assertTrue(texts(music.getWindow().getDecorView()).contains("First Light"));

		tapPlay(music, "Open Road");
		assertPlays(music, "Open Road");
		tapRow(music, "Morning Light");
		// The row tap's start is recorded on the application, so it is read from the application's
		// shadow.
		Intent info = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(MusicPreview.class.getName(), info.getComponent().getClassName());
		assertEquals("101", info.getStringExtra("com.zalralor.application.guid"));
	}

	@Test
	public void aPlayingTrackPostsTheNotificationThatOpensMusicUnlessThereIsAWidget() throws Exception {
		Activity music = openMusic(launch()).get();
		tapPlay(music, "Morning Light");
		NotificationManager notes = (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
		List<Notification> posted = shadowOf(notes).getAllNotifications();
		// While one track plays there is exactly one notification, titled with the track name.
		assertEquals(1, posted.size());
		assertEquals("Now playing: Morning Light", posted.get(0).extras.getCharSequence(Notification.EXTRA_TITLE).toString());
		// Opening the notification's content intent gives a new Music screen whose player bar
		// already shows the playing track.
		Activity opened = start(shadowOf(posted.get(0).contentIntent).getSavedIntent());
		assertEquals(Music.class, opened.getClass());
		assertPlays(opened, "Morning Light");
		waitFor(() -> list(opened).getCount() > 1);

		// Once a home screen widget exists, playing the next track leaves no notification at all.
		shadowOf(AppWidgetManager.getInstance(ctx)).createWidget(MoroWidgetProvider.class, R.layout.header_button);
		tapPlay(opened, "Open Road");
		assertPlays(opened, "Open Road");
		assertTrue(shadowOf(notes).getAllNotifications().isEmpty());
	}

	@Test
	public void theTrackScreenShowsTheTrackAndTakesLikesSharesFavouritesAndComments() throws Exception {
		// Set before launch, so the track screen starts with the logged-in preference.
		new PreferenceManager(ctx).setBooleanPreference("isLoggedInFacebook", true);
		tapRow(openMusic(launch()).get(), "Morning Light");
		Intent info = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		Activity preview = start(info);
		View root = preview.getWindow().getDecorView();
		// 12 is the like count before the tap below raises it to 13.
		waitFor(() -> texts(root).containsAll(Arrays.asList("Like", "12", "The Sample Band", "Morning Light",
				"Buy Music", "Comments", "Notes", "Lyrics")));
		waitFor(() -> ((ImageView) preview.findViewById(R.id.thumbnail)).getDrawable() != null);
		assertPlays(preview, "Morning Light");
		TabHost tabs = ((TabActivity) preview).getTabHost();
		tabs.setCurrentTabByTag("Lyrics");
		assertTrue(texts(tabs.getTabContentView()).contains("Words to Morning Light."));
		tabs.setCurrentTabByTag("Notes");
		assertTrue(texts(tabs.getTabContentView()).contains("From the album First Light."));
		click(root, "Buy Music");
		// Buy Music opens the store URL built from the track's guid, 101.
		assertEquals("http://localhost:18080/store/101", shadowOf(preview).getNextStartedActivity().getDataString());

		click(root, R.drawable.like_icon);
		waitFor(() -> texts(root).contains("13"));
		// One simulated second lets the dialog shown after the like appear; its item 2 posts a
		// share that carries the track title.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(2);
		waitFor(() -> server.posts("share").size() == 1);
		assertEquals("Morning Light", server.posts("share").get(0).get("item_title"));

		click(root, R.drawable.favorites_icon2x);
		// Confirming the favourites dialog posts the track's guid.
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		waitFor(() -> server.posts("favorites").size() == 1);
		assertEquals("101", server.posts("favorites").get(0).get("guid"));

		click(root, R.drawable.comment_icon2x);
		AlertDialog comment = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) comment.findViewById(R.id.post_comment_text)).setText("Lovely track");
		comment.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		waitFor(() -> texts(tabs.getTabContentView()).contains("Lovely track"));

		// A fresh track screen from the same intent still shows 13, so the like outlasts the first
		// screen.
		View again = start(info).getWindow().getDecorView();
		waitFor(() -> texts(again).contains("13"));
	}

	@Test
	public void theHomePlayerReleasesEachPlayerItIsDoneWith() throws Exception {
		final List<ShadowMediaPlayer> players = new ArrayList<ShadowMediaPlayer>();
		// Collects the shadow of every MediaPlayer created from here on, in order of creation.
		ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
		// With is_music_at_startup set, Home starts playing without any tap.
		new PreferenceManager(ctx).setBooleanPreference("is_music_at_startup", true);
		ActivityController<Home> home = Robolectric.buildActivity(Home.class).setup();
		waitFor(() -> MediaStreamer3.getInstance().isPlaying());

		// the track plays to its end and the next one starts
		int made = players.size();
		// 201 simulated seconds outlast the 200 s track, so it completes and a new player is made
		// for the next one; every older player must be released by then.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(201));
		waitFor(() -> MediaStreamer3.getInstance().isPlaying());
		assertTrue(players.size() > made);
		assertReleasedAllBut(1, players);

		// a paused track is skipped
		View play = home.get().findViewById(R.id.button_play);
		// Pausing and then pressing next starts another track, and the paused track's player must
		// be released too.
		play.performClick();
		home.get().findViewById(R.id.button_next).performClick();
		waitFor(() -> MediaStreamer3.getInstance().isPlaying());
		assertReleasedAllBut(1, players);

		// the home screen closes on a paused track
		play.performClick();
		// Closing Home on a paused track must leave no player unreleased.
		home.pause().stop().destroy();
		assertReleasedAllBut(0, players);
	}

	private static void assertReleasedAllBut(int kept, List<ShadowMediaPlayer> players) {
		// Checks that every player except the last kept ones reached END, the state after
		// release(); with kept 1 and five players, the first four are checked. kept must not
		// exceed the list size.
		for (ShadowMediaPlayer player : players.subList(0, players.size() - kept)) {
			assertEquals(ShadowMediaPlayer.State.END, player.getState());
		}
	}

	@Test
	public void anEmailUnlocksAnE4mTrackWhileAMissingOrUnsentOneDoesNot() throws Exception {
		ActivityController<Music> music = openMusic(launch());
		Activity unlock = unlockScreen(music.get(), "Last Train Home");
		// The unlock screen shows the title, the band with the album, and the email prompt.
		assertTrue(texts(unlock.getWindow().getDecorView()).containsAll(Arrays.asList("Last Train Home",
				"The Sample Band - Night Songs", "Enter your email address to unlock this track.")));

		// An empty address is refused with a toast.
		submitEmail(unlock, "");
		assertEquals("Please enter a valid email address.", ShadowToast.getTextOfLatestToast());
		// With the server stopped the submit fails, a toast says so, and the screen stays open.
		server.stop();
		submitEmail(unlock, "fan@example.com");
		assertEquals("Could not submit the email address.", ShadowToast.getTextOfLatestToast());
		assertFalse(unlock.isFinishing());

		// A new server replaces the shared field, so the posts below are recorded on it.
		server = ContentServer.start();
		submitEmail(unlock, "fan@example.com");
		Map<String, String> sent = server.posts("submit_email").get(0);
		// The posted form carries the email and the track's guid, 103.
		assertEquals(Arrays.asList("fan@example.com", "103"), Arrays.asList(sent.get("email"), sent.get("guid")));
		assertTrue(unlock.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(unlock).getResultCode());
		// Pausing and resuming Music reloads the row, which now shows Unlocked and can be played.
		music.pause().resume();
		assertEquals(Arrays.asList("Buy Music", "Last Train Home", "Unlocked"), shown(music.get(), "Last Train Home"));
		tapPlay(music.get(), "Last Train Home");
		assertPlays(music.get(), "Last Train Home");
	}

	@Test
	public void e4mShareUnlocksByEmailThenItsGroupByShareWhileShareAndUnknownMethodsDoNotTouchGroups() throws Exception {
		new PreferenceManager(ctx).setBooleanPreference("isLoggedInFacebook", true);
		ActivityController<Music> music = openMusic(launch());
		Activity unlock = unlockScreen(music.get(), "Northern Line");
		// For this track the email alone does not finish the screen; the share button appears
		// instead.
		submitEmail(unlock, "fan@example.com");
		assertFalse(unlock.isFinishing());
		assertTrue(texts(unlock.getWindow().getDecorView()).contains("Share with Facebook"));
		// Going back after the email still unlocks this track, but not Southern Cross, the other
		// track in its group.
		unlock.onBackPressed();
		music.pause().resume();
		assertEquals(Arrays.asList("Northern Line", "Unlocked"), shown(music.get(), "Northern Line"));
		assertEquals(Arrays.asList("Southern Cross", "Locked"), shown(music.get(), "Southern Cross"));

		// The group's other track now asks only for the share, which unlocks the whole group.
		unlock = unlockScreen(music.get(), "Southern Cross");
		assertFalse(texts(unlock.getWindow().getDecorView()).contains("Enter your email address to unlock this track."));
		shareOnFacebook(unlock);
		// The share is posted for guid 106, which is Southern Cross.
		assertEquals("106", server.posts("share").get(0).get("item_guid"));
		music.pause().resume();
		assertEquals(Arrays.asList("Southern Cross", "Unlocked"), shown(music.get(), "Southern Cross"));

		// Harbour Lights unlocks by a share alone and leaves Last Train Home, an email track,
		// locked.
		shareOnFacebook(unlockScreen(music.get(), "Harbour Lights"));
		music.pause().resume();
		assertEquals(Arrays.asList("Harbour Lights", "Unlocked"), shown(music.get(), "Harbour Lights"));
		assertEquals(Arrays.asList("Last Train Home", "Locked"), shown(music.get(), "Last Train Home"));

		// Cleared so that the null check below sees only what the Bonus Mix tap starts.
		shadowOf(music.get()).clearNextStartedActivities();
		tapRow(music.get(), "Bonus Mix");
		assertNull(shadowOf(music.get()).getNextStartedActivity());
		assertEquals(Arrays.asList("Bonus Mix", "Locked"), shown(music.get(), "Bonus Mix"));
	}

	@Test
	public void aQrLockedTrackOpensUnlockedOnceTheScanNamesItsGroup() throws Exception {
		ActivityController<Music> music = openMusic(launch());
		tapRow(music.get(), "Hidden Track");
		Activity qr = start(shadowOf(music.get()).getNextStartedActivity());
		// Code 8 names no known group, so a toast shows, the QR screen finishes, and nothing is
		// started.
		scan(qr, "8");
		assertEquals("This QR code is not known.", ShadowToast.getTextOfLatestToast());
		assertTrue(qr.isFinishing());
		assertNull(shadowOf(qr).getNextStartedActivity());

		tapRow(music.get(), "Hidden Track");
		qr = start(shadowOf(music.get()).getNextStartedActivity());
		// Code 9 opens the track screen, which plays Hidden Track, and the row shows Unlocked on
		// return.
		scan(qr, "9");
		Activity preview = start(shadowOf(qr).getNextStartedActivity());
		assertPlays(preview, "Hidden Track");
		music.pause().resume();
		assertEquals(Arrays.asList("Hidden Track", "Unlocked"), shown(music.get(), "Hidden Track"));
	}

	@Test
	public void homeQrButtonScansWithTheInfoTextAndUnlocksTheGroupTheCodeNames() throws Exception {
		NSDictionary config = servedConfig();
		// kHomeActionType qr puts the QR icon on Home, and QRInfoText becomes the scanner's
		// PROMPT_MESSAGE.
		config.put("kHomeActionType", "qr");
		config.put("QRInfoText", "Scan a poster to unlock a track");
		serveConfig(config);
		Activity home = launch();
		click(home.getWindow().getDecorView(), R.drawable.qr_icon2x);
		Activity qr = start(shadowOf(home).getNextStartedActivity());
		assertEquals(QRActivityStarter.class, qr.getClass());
		// Uses peek rather than get, so the intent stays queued for scan to take.
		assertEquals("Scan a poster to unlock a track",
				shadowOf(qr).peekNextStartedActivityForResult().intent.getStringExtra("PROMPT_MESSAGE"));
		// Code 7 unlocks Northern Line and Southern Cross together but leaves Hidden Track locked.
		scan(qr, "7");
		assertEquals("Unlocked", ShadowToast.getTextOfLatestToast());
		assertTrue(qr.isFinishing());

		Activity music = openMusic(home).get();
		assertEquals(Arrays.asList("Northern Line", "Unlocked"), shown(music, "Northern Line"));
		assertEquals(Arrays.asList("Southern Cross", "Unlocked"), shown(music, "Southern Cross"));
		assertEquals(Arrays.asList("Hidden Track", "Locked"), shown(music, "Hidden Track"));
	}

	@Test
	public void aShortLiveItemDownloadsIntoItsFolderAndThenStartsPlaying() throws Exception {
		DataRow item = new DataRow();
		item.keys = new String[] {"guid", "url"};
		// The guid holds a live URL and url an image URL; the file must land directly in SAVE_DIR
		// under the cache dir and not be empty.
		item.values = new String[] {"http://localhost:18080/live/1", "http://localhost:18080/img/live-1.png"};
		// A one-element array lets the lambda record that the callback ran.
		final boolean[] started = new boolean[1];
		DownloadThread download = new DownloadThread(ctx, item, () -> started[0] = true);
		download.start();
		// Waits at most 10 s for the thread to end.
		download.join(10000);
		File file = new File(download.getPath());
		assertEquals(new File(ctx.getCacheDir() + DownloadThread.SAVE_DIR).getAbsolutePath(), file.getParent());
		assertTrue(file.length() > 0);
		// The callback is checked only after one simulated second on the main looper, so anything
		// posted there has had time to run.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		assertTrue(started[0]);
	}
}
