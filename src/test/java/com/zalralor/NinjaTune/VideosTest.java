/*
 * Drives the app's video sections from the home screen as a user would, then checks the screens,
 * intents, dialogs and toasts that result. openSection reaches a section from the bottom bar or
 * the More dialog, and openList opens one tab of it and waits for rows. tap picks a row by its
 * data and fires the click, and the test reads the started intent through the activity's shadow.
 * clicks reads the video_click posts the content server recorded. serveData and the inherited
 * serveConfig change what the server returns, so they must run before the section is opened.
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
import android.app.TabActivity;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.TextView;

import com.brightcove.mobile.android.BCPlayerView;
import com.dd.plist.NSDictionary;
import com.livestream.VideoScreen;
import com.zalralor.AppTest;
import com.zalralor.brightcove.BcPlayer;
import com.zalralor.models.DataRow;

import contentserver.ContentServer;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** Videos, playlists, Ustream and Livestream, opened from the home screen as a user would. */
public class VideosTest extends AppTest {

	/** Opens a section from the home screen's bottom bar, or from its More list. */
	private Activity openSection(String name) throws Exception {
		Activity home = launch();
		View root = home.getWindow().getDecorView();
		// Labels in the bottom bar are found by exact, case-sensitive text; when none matches, the
		// section is looked for in the More dialog instead.
		TextView label = withText(root, name);
		if (label != null) {
			((View) label.getParent()).performClick();
		} else {
			((View) withText(root, "More").getParent()).performClick();
			// The More list is taken to be the latest alert dialog; the assertion message lists
			// its items so a missing section shows what was offered.
			AlertDialog more = ShadowAlertDialog.getLatestAlertDialog();
			List<CharSequence> items = Arrays.asList(shadowOf(more).getItems());
			assertTrue(items.toString(), items.contains(name));
			shadowOf(more).clickOnItem(items.indexOf(name));
		}
		return startNext(home);
	}

	/**
	 * Depth-first search of the view tree, returning the first TextView whose whole text equals
	 * the string, or null when none does.
	 */
	private static TextView withText(View view, String text) {
		if (view instanceof TextView && text.equals(((TextView) view).getText().toString())) return (TextView) view;
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				TextView found = withText(((ViewGroup) view).getChildAt(i), text);
				if (found != null) return found;
			}
		}
		return null;
	}

	/** Opens a tab of the host and waits for its list to fill. */
	private ListView openList(Activity host, String tab) throws Exception {
		// The host must be a TabActivity, or the cast throws a ClassCastException.
		final ListView list = startTab((TabActivity) host, tab).findViewById(android.R.id.list);
		// Only rows laid out count as children, so a tab whose feed stays empty never meets this
		// condition.
		waitFor(new Callable<Boolean>() {
			public Boolean call() { return list.getChildCount() > 0; }
		});
		return list;
	}

	/** The titles of the rows shown. */
	private static List<String> titles(ListView list) {
		List<String> titles = new ArrayList<String>();
		// Reads only the rows laid out, not the whole adapter, which is why callers take a subList
		// of the first rows. Every row must contain an R.id.title TextView.
		for (int i = 0; i < list.getChildCount(); i++) titles.add(((TextView) list.getChildAt(i).findViewById(R.id.title)).getText().toString());
		return titles;
	}

	/** Taps the row showing the title. */
	private static void tap(ListView list, String title) {
		// Scans the adapter rather than the laid-out children, so rows off screen can be tapped
		// too. Matches the DataRow's "title" value, not the text shown, and the first match wins.
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			if (title.equals(((DataRow) list.getAdapter().getItem(i)).getValue("title"))) {
				// A fresh row view is built with a null convertView; the position is passed as
				// both position and id.
				list.performItemClick(list.getAdapter().getView(i, null, list), i, i);
				return;
			}
		}
		throw new AssertionError("no row " + title);
	}

	/** Lets the device open web and video links. */
	private void canView(String url) {
		// Registers a resolver for an ACTION_VIEW intent with this exact URI, so the app finds an
		// activity to open it.
		ResolveInfo viewer = new ResolveInfo();
		viewer.activityInfo = new android.content.pm.ActivityInfo();
		viewer.activityInfo.packageName = "com.example.viewer";
		viewer.activityInfo.name = "Viewer";
		shadowOf(ctx.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(url)), viewer);
	}

	/** Restarts the stand-in server with one data file replaced. */
	private void serveData(String file, String plist) throws Exception {
		File dir = Files.createTempDirectory("data").toFile();
		for (File f : new File("stubs/server/data").listFiles()) Files.copy(f.toPath(), new File(dir, f.getName()).toPath());
		Files.write(new File(dir, file).toPath(), plist.getBytes(StandardCharsets.UTF_8));
		// The old server is stopped before the property is changed, so the new server started next
		// reads the temp directory.
		server.stop();
		System.setProperty(ContentServer.DATA_DIR_PROPERTY, dir.getPath());
		server = ContentServer.start();
	}

	private List<Map<String, String>> clicks() throws Exception {
		// settle runs first so that posts sent after the tap are included in what is read.
		settle();
		return server.posts("video_click");
	}

	@Test
	public void videosListRecentAndPopularAndPlayByUrl() throws Exception {
		Activity videos = openSection("Videos");
		assertEquals(Videos.class, videos.getClass());

		ListView recent = openList(videos, "Recent");
		// subList throws if fewer than two rows are laid out, which also fails the test.
		assertEquals(Arrays.asList("Morning Light (live)", "Open Road (official video)"), titles(recent).subList(0, 2));
		List<String> texts = texts(recent);
		assertTrue(texts.toString(), texts.containsAll(Arrays.asList("Plays: 120", "2", "Plays: 450")));

		ListView popular = openList(videos, "Popular");
		assertEquals(Arrays.asList("Open Road (official video)", "Session at the Hall", "Morning Light (live)"), titles(popular).subList(0, 3));

		String url = "http://localhost:18080/media/video-1.mp4";
		// canView must run before the tap, so that the app can resolve the view intent it sends.
		canView(url);
		tap(recent, "Morning Light (live)");
		Intent played = shadowOf(videos).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, played.getAction());
		assertEquals(url, played.getDataString());
		List<Map<String, String>> clicks = clicks();
		assertEquals(1, clicks.size());
		// The path must be exactly three segments ending in 1/test-device: "abc/1/test-device"
		// matches, "a/b/1/test-device" does not.
		assertTrue(clicks.get(0).get("_path"), clicks.get(0).get("_path").matches("[^/]+/1/test-device"));
	}

	@Test
	public void brightcoveVideoPlaysInBcPlayer() throws Exception {
		Activity videos = openSection("Videos");
		// This row opens the BcPlayer screen instead of a view intent.
		tap(openList(videos, "Recent"), "Session at the Hall");

		Intent intent = shadowOf(videos).getNextStartedActivity();
		assertEquals(BcPlayer.class.getName(), intent.getComponent().getClassName());
		Activity player = start(intent);
		BCPlayerView view = player.findViewById(R.id.player);
		// The player view gets the URL that the Brightcove look-up returned for the video.
		assertEquals("http://localhost:18080/media/bc-4400001.mp4", shadowOf(view).getVideoURIString());
		assertTrue(view.isPlaying());
		assertEquals(1, clicks().size());
	}

	@Test
	public void lockedVideoUnlocksFirstAndVideoWithoutUrlTellsTheUser() throws Exception {
		Activity videos = openSection("Videos");
		ListView list = openList(videos, "Recent");

		tap(list, "Tour film (members only)");
		Intent unlock = shadowOf(videos).getNextStartedActivity();
		assertEquals(ContentUnlock.class.getName(), unlock.getComponent().getClassName());
		// Only the lock type extra is checked; its value is compared as it stands.
		assertEquals("e4m", unlock.getStringExtra("com.zalralor.application.lockType"));

		tap(list, "Coming soon");
		// A video with no URL starts nothing and shows the link_dead toast instead.
		assertNull(shadowOf(videos).getNextStartedActivity());
		assertEquals(ctx.getString(R.string.link_dead), ShadowToast.getTextOfLatestToast());

		// Neither the locked video nor the video without a URL records a click.
		assertTrue(clicks().isEmpty());
	}

	@Test
	public void fullscreenMovieStyleShowsLargeRows() throws Exception {
		NSDictionary config = servedConfig();
		// Only this key is changed in the served config; serveConfig must run before the section
		// opens.
		config.put("MRMoviePreviewStyle", "MRMoviePreviewStyleFullscreen");
		serveConfig(config);
		ListView list = openList(openSection("Videos"), "Recent");
		// In fullscreen style each row contains a title_wrapper view.
		assertNotNull(list.getChildAt(0).findViewById(R.id.title_wrapper));
		assertEquals("Morning Light (live)", titles(list).get(0));
	}

	@Test
	public void playlistHasATabPerPlaylist() throws Exception {
		Activity playlist = openSection("Playlist");
		assertEquals(Playlist.class, playlist.getClass());
		assertTrue(texts(playlist.getWindow().getDecorView()).containsAll(Arrays.asList("Live videos", "Interviews")));

		ListView list = openList(playlist, "Live videos");
		// The "+" texts come from each row as well as the titles, in row order.
		assertEquals(Arrays.asList("+", "Morning Light (live)", "+", "Encore in Leeds"), texts(list));

		String url = "http://localhost:18080/media/playlist-2";
		canView(url);
		tap(list, "Encore in Leeds");
		assertEquals(url, shadowOf(playlist).getNextStartedActivity().getDataString());
		// Opening a playlist link records no video_click.
		assertTrue(clicks().isEmpty());
	}

	/** Taps the show of the group ("Live" or "Archive") in the Ustream list. */
	private static void tapShow(Activity ustream, String group) {
		// Groups are compared with equals against the string, and the first child of the matching
		// group is clicked.
		ExpandableListView list = ((Ustream) ustream).getExpandableListView();
		for (int g = 0; g < list.getExpandableListAdapter().getGroupCount(); g++) {
			if (group.equals(list.getExpandableListAdapter().getGroup(g))) {
				// The child's packed position is converted to its position in the flat list, which
				// is what performItemClick expects.
				int position = list.getFlatListPosition(ExpandableListView.getPackedPositionForChild(g, 0));
				list.performItemClick(null, position, 0);
				return;
			}
		}
		throw new AssertionError("no group " + group);
	}

	@Test
	public void ustreamOpensTheUstreamApp() throws Exception {
		PackageInfo app = new PackageInfo();
		app.packageName = "tv.ustream.player";
		shadowOf(ctx.getPackageManager()).installPackage(app);

		Activity ustream = openSection("Ustream");
		assertTrue(texts(ustream.getWindow().getDecorView()).containsAll(Arrays.asList("Live from rehearsal", "Last night in Leeds")));
		tapShow(ustream, "Live");
		assertEquals("ustream://tv.ustream.player/live/1001", shadowOf(ustream).getNextStartedActivity().getDataString());
		tapShow(ustream, "Archive");
		assertEquals("ustream://tv.ustream.player/recorded/1002", shadowOf(ustream).getNextStartedActivity().getDataString());
	}

	@Test
	public void ustreamWithoutTheAppOffersToInstallIt() throws Exception {
		Activity ustream = openSection("Ustream");
		tapShow(ustream, "Live");
		AlertDialog prompt = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(ctx.getString(R.string.missing_ustream_app), shadowOf(prompt).getMessage());
		// No activity is started until the user confirms the prompt.
		assertNull(shadowOf(ustream).getNextStartedActivity());

		prompt.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// settle runs after the positive button so the market intent it starts can be read.
		settle();
		assertEquals("market://details?id=tv.ustream.player", shadowOf(ustream).getNextStartedActivity().getDataString());
	}

	@Test
	public void livestreamOpensTheOneChannel() throws Exception {
		final Activity livestream = openSection("Livestream");
		// The screen starts the player and finishes itself, so the test waits for finishing before
		// reading the intent.
		waitFor(new Callable<Boolean>() {
			public Boolean call() { return livestream.isFinishing(); }
		});
		Intent player = shadowOf(livestream).getNextStartedActivity();
		assertEquals(VideoScreen.class.getName(), player.getComponent().getClassName());
		// The channel is checked only through the string form of the serialized extra.
		assertTrue(String.valueOf(player.getBundleExtra("selected_channel").getSerializable("selectedChannel")).contains("samplebandlive"));
	}

	@Test
	public void livestreamWithSeveralChannelsOpensNone() throws Exception {
		// Replaces the channel file with one holding two channels, before the section is opened so
		// that the screen loads the new file.
		serveData("livestream_channel.plist", "<?xml version=\"1.0\" encoding=\"UTF-8\"?><plist version=\"1.0\"><dict>"
				+ "<key>livestream</key><array><dict><key>channel_id</key><string>one</string></dict>"
				+ "<dict><key>channel_id</key><string>two</string></dict></array></dict></plist>");
		Activity livestream = openSection("Livestream");
		settle();
		settle();
		// With two channels the screen neither finishes nor starts a player.
		assertFalse(livestream.isFinishing());
		assertNull(shadowOf(livestream).getNextStartedActivity());
	}
}
