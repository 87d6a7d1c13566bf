/*
 * Launches the app against a served config and checks which home screen the config's tier opens,
 * the header buttons chosen by the home action type, the pro launcher grid with its page control,
 * section and More navigation, the home media player with its call handling, and the updates
 * screen's menu. Helpers walk the view tree depth-first: by drawable resource id for header icons,
 * by exact text for taps, and by type to collect all matching views. Player tests register each
 * served track with the media player shadow and destroy the streamer singleton in finally, so the
 * next test does not inherit a playing player.
 */
package com.zalralor.NinjaTune;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.view.Menu;
import android.view.MotionEvent;
import android.widget.ListView;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.dd.plist.NSArray;
import com.dd.plist.NSDictionary;
import com.dd.plist.NSObject;
import com.dd.plist.PropertyListParser;
import com.zalralor.AppTest;
import com.zalralor.helpers.PreferenceManager;
import com.zalralor.launcher.LauncherButton;
import com.zalralor.launcher.LauncherHorizontalView;
import com.zalralor.streaming.MediaStreamer3;
import com.zalralor.views.MediaPlayerLayout;
import com.zalralor.views.PageControl;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowTelephonyManager;
import org.robolectric.shadows.util.DataSource;

/** The start: the launcher opens the home screen of the config's tier, and what it offers. */
public class HomeTest extends AppTest {

	/** The clickable wrapper of the header button that shows the icon, or null. */
	private static View headerButton(View view, int icon) {
		// Matches the icon by the resource id its drawable was created from and returns the
		// parent, the clickable wrapper.
		if (view instanceof ImageView && ((ImageView) view).getDrawable() != null
				&& shadowOf(((ImageView) view).getDrawable()).getCreatedFromResId() == icon) {
			return (View) view.getParent();
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				View found = headerButton(((ViewGroup) view).getChildAt(i), icon);
				if (found != null) return found;
			}
		}
		return null;
	}

	private static String nextScreen(Activity from) {
		// Consumes the next started intent; when nothing was started, getComponent is called on
		// null and the test fails.
		return shadowOf(from).getNextStartedActivity().getComponent().getClassName();
	}

	/** Taps the control that shows the text. */
	private static void tap(View view, String text) {
		// Climbs from the matching text view to the nearest clickable ancestor; an absent text
		// leaves found null and fails here.
		View found = find(view, text);
		while (!found.isClickable()) found = (View) found.getParent();
		found.performClick();
	}

	private static View find(View view, String text) {
		// Whole-text equality, not a substring match, so "Music" does not match a longer label.
		if (view instanceof TextView && text.equals(((TextView) view).getText().toString())) return view;
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				View found = find(((ViewGroup) view).getChildAt(i), text);
				if (found != null) return found;
			}
		}
		return null;
	}

	private static <T extends View> List<T> all(View view, Class<T> type, List<T> found) {
		// Pre-order and including the root itself; the given list is filled and returned, so
		// callers pass a new one each time.
		if (type.isInstance(view)) found.add(type.cast(view));
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) all(((ViewGroup) view).getChildAt(i), type, found);
		}
		return found;
	}

	@Test
	public void coreConfigOpensHomeWithItsSectionsAndHeaderButtons() throws Exception {
		// Home action qr shows the QR header button and hides the check-in one.
		NSDictionary config = servedConfig();
		config.put("kHomeActionType", "qr");
		serveConfig(config);
		Activity home = launch();
		assertEquals(Home.class, home.getClass());
		View root = home.getWindow().getDecorView();
		List<String> texts = texts(root);
		assertTrue(texts.toString(), texts.containsAll(Arrays.asList("NinjaTune Live", "Home", "Music", "News", "Videos", "More")));

		// The QR icon opens QRActivityStarter, and the activity icon opens Updates.
		headerButton(root, R.drawable.qr_icon2x).performClick();
		assertEquals(QRActivityStarter.class.getName(), nextScreen(home));
		assertNull(headerButton(root, R.drawable.checkin_icon2x));
		headerButton(root, R.drawable.activity_icon2x).performClick();
		assertEquals(Updates.class.getName(), nextScreen(home));
	}

	@Test
	public void serverDownOpensHomeFromTheSavedConfig() throws Exception {
		serveConfig(servedConfig()); // a new start: the last one saved the served config
		// With the server stopped, launch still reaches Home with the config saved on the earlier
		// start.
		server.stop();
		Activity home = launch();
		assertEquals(Home.class, home.getClass());
		assertTrue(texts(home.getWindow().getDecorView()).contains("NinjaTune Live"));
	}

	@Test
	public void checkinButtonUnlessTheHomeActionIsQr() throws Exception {
		NSDictionary config = servedConfig();
		// Home action checkin swaps the two buttons: check-in shown, QR hidden.
		config.put("kHomeActionType", "checkin");
		serveConfig(config);
		View root = launch().getWindow().getDecorView();
		assertNotNull(headerButton(root, R.drawable.checkin_icon2x));
		assertNull(headerButton(root, R.drawable.qr_icon2x));
	}

	/** The served config in the pro tier, with a launcher grid of 2 rows of 3 buttons. */
	private static NSDictionary proConfig() throws Exception {
		NSDictionary config = servedConfig();
		// Tier pro makes the launcher open HomePro instead of Home.
		config.put("tier", "pro");
		NSDictionary grid = new NSDictionary();
		// All values are strings; 2 rows by 3 columns gives 6 buttons per page.
		String[][] values = {{"rows", "2"}, {"columns", "3"}, {"button_width", "70"}, {"button_height", "70"},
				{"button_margin_x", "4"}, {"button_margin_y", "4"}, {"inset_top", "0"}, {"inset_bottom", "0"},
				{"icon_width", "40"}, {"icon_height", "40"}};
		for (String[] v : values) grid.put(v[0], v[1]);
		config.put("kLauncherData", grid);
		return config;
	}

	@Test
	public void proTierOpensHomeProWithItsLauncherGridPagesAndPageControl() throws Exception {
		NSDictionary config = proConfig();
		serveConfig(config);

		Activity home = launch();
		assertEquals(HomePro.class, home.getClass());
		LauncherHorizontalView launcher = (LauncherHorizontalView) home.findViewById(R.id.launcher);
		List<TableLayout> pages = all(launcher, TableLayout.class, new ArrayList<TableLayout>());
		int tabs = ((NSArray) config.objectForKey("kTabData")).count();
		// One page per 6 tabs, rounded up: 8 tabs give (8 + 5) / 6 = 2 pages.
		assertEquals((tabs + 5) / 6, pages.size());
		assertEquals(3, ((TableRow) pages.get(0).getChildAt(0)).getChildCount());
		// The first page is full only if the config has at least 6 tabs.
		assertEquals(6, all(pages.get(0), LauncherButton.class, new ArrayList<LauncherButton>()).size());

		PageControl dots = (PageControl) home.findViewById(R.id.page_control);
		// Laid out 100 pixels wide, so a tap at x 99 hits the right side and one at x 1 the left.
		dots.layout(0, 0, 100, 10);
		// A right-side tap moves one page forward; after two seconds the scroll offset is one page
		// width.
		dots.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 99, 5, 0));
		shadowOf(Looper.getMainLooper()).idleFor(2, TimeUnit.SECONDS);
		int page = launcher.getScrollX();
		assertTrue(page > 0);
		// Extra right taps stop at the last page, so one left tap lands one before it: with 3
		// pages the scroll ends at page 1, with 2 pages at 0.
		for (int i = 0; i < pages.size(); i++) dots.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 99, 5, 0));
		dots.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 1, 5, 0));
		shadowOf(Looper.getMainLooper()).idleFor(2, TimeUnit.SECONDS);
		assertEquals((pages.size() - 2) * page, launcher.getScrollX());

		// the second button is the second tab: Music
		all(launcher, LauncherButton.class, new ArrayList<LauncherButton>()).get(1).performClick();
		// Button 1 is tab index 1, so Music opens with activityIndex 1.
		Intent music = shadowOf(home).getNextStartedActivity();
		assertEquals(Music.class.getName(), music.getComponent().getClassName());
		assertEquals(1, music.getIntExtra("com.zalralor.application.activityIndex", -1));
	}

	@Test
	public void launcherGridWithoutButtonSizesStillOpensItsButtons() throws Exception {
		NSDictionary config = servedConfig();
		config.put("tier", "pro");
		NSDictionary grid = new NSDictionary();
		// Only rows and columns are given; without button and icon sizes the grid must still build
		// a button for every tab.
		grid.put("rows", "2");
		grid.put("columns", "3");
		config.put("kLauncherData", grid);
		serveConfig(config);

		Activity home = launch();
		assertEquals(HomePro.class, home.getClass());
		List<LauncherButton> buttons = all(home.findViewById(R.id.launcher), LauncherButton.class, new ArrayList<LauncherButton>());
		assertTrue(buttons.size() >= ((NSArray) config.objectForKey("kTabData")).count());
		buttons.get(1).performClick();
		assertEquals(Music.class.getName(), nextScreen(home));
	}

	@Test
	public void navigationOpensSectionsWebTabsAndTheMoreList() throws Exception {
		Activity home = launch();
		View root = home.getWindow().getDecorView();
		tap(root, "Music");
		assertEquals(Music.class.getName(), nextScreen(home));

		// More opens a dialog listing the tabs after the first four: 7 tabs give 3 entries, the
		// first being tab index 4.
		tap(root, "More");
		AlertDialog more = ShadowAlertDialog.getLatestAlertDialog();
		ListView sections = more.getListView();
		List<String> offered = new ArrayList<String>();
		for (int i = 0; i < sections.getCount(); i++) offered.add(sections.getItemAtPosition(i).toString());
		NSObject[] tabs = ((NSArray) servedConfig().objectForKey("kTabData")).getArray();
		assertEquals(tabs.length - 4, offered.size());
		assertEquals(((NSDictionary) tabs[4]).objectForKey("kTabDisplayName").toString(), offered.get(0));

		// the last tab is a web tab: it opens its URL
		NSDictionary web = (NSDictionary) tabs[tabs.length - 1];
		assertEquals("MRWebController", web.objectForKey("kTabController").toString());
		// The last entry is the last tab, a web tab, which starts ACTION_VIEW on its kUrl.
		shadowOf(more).clickOnItem(offered.size() - 1);
		Intent browse = shadowOf(home).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, browse.getAction());
		assertEquals(web.objectForKey("kUrl").toString(), browse.getDataString());
	}

	/** Lets the device's player play the served tracks, a minute each, and returns their titles. */
	private static List<String> playableTracks() throws Exception {
		// Registers each track's URL with a 60000 ms duration and no preparation delay, returning
		// titles in feed order.
		NSArray tracks = (NSArray) ((NSDictionary) PropertyListParser.parse(new File("stubs/server/data/music.plist"))).objectForKey("tracks");
		List<String> titles = new ArrayList<String>();
		for (NSObject track : tracks.getArray()) {
			titles.add(((NSDictionary) track).objectForKey("title").toString());
			ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(((NSDictionary) track).objectForKey("url").toString()),
					new ShadowMediaPlayer.MediaInfo(60000, 0));
		}
		return titles;
	}

	@Test
	public void homePlayerPlaysPausesSkipsShowsProgressAndPausesForCalls() throws Exception {
		List<String> titles = playableTracks();
		Activity home = launch();
		try {
			// Waits until the singleton streamer is idle before the first tap.
			final MediaStreamer3 streamer = MediaStreamer3.getInstance();
			waitFor(new Callable<Boolean>() {
				public Boolean call() { return streamer.getPlayerState() == MediaStreamer3.STATE_IDLE; }
			});
			View play = home.findViewById(R.id.button_play);
			TextView title = (TextView) home.findViewById(R.id.song_title);
			// Play starts the first track; the next two taps pause and resume it.
			play.performClick();
			waitFor(playing(streamer, true));
			assertEquals(titles.get(0), title.getText().toString());

			play.performClick();
			waitFor(playing(streamer, false));
			play.performClick();
			waitFor(playing(streamer, true));

			// Next moves to the second track.
			home.findViewById(R.id.button_next).performClick();
			waitFor(playing(streamer, true));
			assertEquals(titles.get(1), title.getText().toString());
			// Three seconds of playback let the elapsed time show minutes and two-digit seconds,
			// such as 0:03.
			shadowOf(Looper.getMainLooper()).idleFor(3, TimeUnit.SECONDS);
			final TextView elapsed = (TextView) home.findViewById(R.id.elapsed_time);
			waitFor(new Callable<Boolean>() {
				public Boolean call() { return elapsed.getText().toString().matches("\\d+:\\d\\d"); }
			});

			ShadowTelephonyManager phone = shadowOf((TelephonyManager) ctx.getSystemService(Context.TELEPHONY_SERVICE));
			// A ringing call pauses playback and the return to idle resumes it.
			phone.setCallState(TelephonyManager.CALL_STATE_RINGING);
			waitFor(playing(streamer, false));
			phone.setCallState(TelephonyManager.CALL_STATE_IDLE);
			waitFor(playing(streamer, true));
			answerACall(streamer);
		} finally {
			// The singleton outlives the activity, so it is destroyed even when an assertion
			// fails.
			MediaStreamer3.getInstance().destroy(true);
		}
	}

	@Test
	public void homePlayerClosesThePlayerAndItsHandleTogether() throws Exception {
		Activity home = launch();
		// Two seconds let the player and its handle finish showing before sliders are closed.
		shadowOf(Looper.getMainLooper()).idleFor(2, TimeUnit.SECONDS);
		View player = home.findViewById(R.id.media_player_container);
		View handle = home.findViewById(R.id.media_player_handle_wrapper);
		assertEquals(View.VISIBLE, handle.getVisibility());

		((MediaPlayerLayout) home.findViewById(R.id.media_player)).allSlidersClosed();
		shadowOf(Looper.getMainLooper()).idleFor(2, TimeUnit.SECONDS);
		assertEquals(View.GONE, player.getVisibility());
		assertEquals(View.GONE, handle.getVisibility());
	}

	@Test
	public void proHomePlayerPausesForAnAnsweredCallAndPlaysAfterIt() throws Exception {
		serveConfig(proConfig());
		// music at startup: the player plays once the playlist is in
		new PreferenceManager(ctx).setBooleanPreference("is_music_at_startup", true);
		playableTracks();
		assertEquals(HomePro.class, launch().getClass());
		try {
			MediaStreamer3 streamer = MediaStreamer3.getInstance();
			waitFor(playing(streamer, true));
			answerACall(streamer);
		} finally {
			MediaStreamer3.getInstance().destroy(true);
		}
	}

	@Test
	public void homesStopListeningForCallsWhenDestroyed() throws Exception {
		ShadowTelephonyManager phone = shadowOf((TelephonyManager) ctx.getSystemService(Context.TELEPHONY_SERVICE));
		// Runs once for Home and once for HomePro.
		for (NSDictionary config : List.of(servedConfig(), proConfig())) {
			serveConfig(config);
			// the home screen opened again
			Class<? extends Activity> screen = launch().getClass();
			// A second instance of the same screen, brought through setup, registers its own call
			// listener.
			ActivityController<? extends Activity> home = Robolectric.buildActivity(screen).setup();
			// The listener registered last, read before destroy so it can be compared after.
			PhoneStateListener listener = phone.getListener();
			assertEquals(PhoneStateListener.LISTEN_CALL_STATE, phone.getEventFlags());
			// After destroy the shadow keeps the same listener but with LISTEN_NONE flags, so the
			// screen unregistered it rather than adding another.
			home.destroy();
			assertEquals(screen.getName(), listener, phone.getListener());
			assertEquals(screen.getName(), PhoneStateListener.LISTEN_NONE, phone.getEventFlags());
		}
	}

	/** A call rings and is answered, which pauses the playing streamer, and its end plays it again. */
	private void answerACall(MediaStreamer3 streamer) throws Exception {
		ShadowTelephonyManager phone = shadowOf((TelephonyManager) ctx.getSystemService(Context.TELEPHONY_SERVICE));
		// Ringing pauses; off-hook then idle brings playback back.
		phone.setCallState(TelephonyManager.CALL_STATE_RINGING);
		waitFor(playing(streamer, false));
		phone.setCallState(TelephonyManager.CALL_STATE_OFFHOOK);
		phone.setCallState(TelephonyManager.CALL_STATE_IDLE);
		waitFor(playing(streamer, true));
	}

	private static Callable<Boolean> playing(final MediaStreamer3 streamer, final boolean playing) {
		// A condition for waitFor, true once isPlaying matches the wanted state.
		return new Callable<Boolean>() {
			public Boolean call() { return streamer.isPlaying() == playing; }
		};
	}

	@Test
	public void recentActivityOpensUpdatesAndTheMenuOpensItsScreens() throws Exception {
		Activity home = launch();
		// The activity icon opens Updates, whose current tab shows the feed's first row body.
		headerButton(home.getWindow().getDecorView(), R.drawable.activity_icon2x).performClick();
		Activity updates = startNext(home);
		assertTrue(updates instanceof Updates);
		// the updates feed's first row shows
		NSArray rows = (NSArray) ((NSDictionary) PropertyListParser.parse(new File("stubs/server/data/updates.plist"))).objectForKey("updates");
		String first = ((NSDictionary) rows.objectAtIndex(0)).objectForKey("body").toString();
		Activity list = startTab((Updates) updates, ((Updates) updates).getTabHost().getCurrentTabTag());
		assertTrue(texts(list.getWindow().getDecorView()).contains(first));

		String[][] menu = {{"Preferences", UserSettings.class.getName()}, {"Accounts", UserAccount.class.getName()}};
		// Each menu title paired with the screen it must start.
		for (String[] item : menu) {
			shadowOf(updates).clickMenuItem(itemId(updates, item[0]));
			assertEquals(item[1], nextScreen(updates));
		}
		shadowOf(updates).clickMenuItem(itemId(updates, "Home"));
		assertEquals(Home.class.getName(), nextScreen(updates));
	}

	private static int itemId(Activity screen, String title) {
		// Fills a fresh menu through onCreateOptionsMenu to find an item id by title, and fails
		// the test when no title matches.
		Menu menu = new RoboMenu(screen);
		screen.onCreateOptionsMenu(menu);
		for (int i = 0; i < menu.size(); i++) {
			if (title.equals(menu.getItem(i).getTitle().toString())) return menu.getItem(i).getItemId();
		}
		throw new AssertionError("no menu item " + title);
	}
}
