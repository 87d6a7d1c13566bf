/*
 * Robolectric tests that drive the discography, items, speakers, directory and extras screens the
 * way a user would, then check what each screen shows and which Intent each click starts. A test
 * opens a section either from the home screen's More dialog or by building the same Intent the tab
 * navigation builds, and then clicks views it finds by their text or drawable. Each click climbs
 * to the nearest ancestor that has a click listener. The Intent that a click started is read from
 * the activity's shadow, or from the application's shadow when the activity's queue is empty.
 * Reading an Intent takes it off the queue, so each started screen can be read only once.
 */
package com.zalralor.NinjaTune;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ListActivity;
import android.app.TabActivity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Environment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Gallery;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.zalralor.AppTest;
import com.zalralor.coverflow.CoverFlow;
import com.zalralor.helpers.ConfigurationManager;
import com.zalralor.models.DataRow;
import com.zalralor.views.UtilityBar;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.Callable;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Discography, items, directory and speakers: cover flows, their lists, detail screens and extras. */
public class ItemsTest extends AppTest {

	/** Opens a section from the home screen's More list, as a user does. */
	private Activity openFromMore(String section) throws Exception {
		// The home screen must be running before its More button can be clicked; the button opens
		// an AlertDialog and starts no new screen.
		Activity home = launch();
		click(home.getWindow().getDecorView(), "More");
		AlertDialog more = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
		AdapterView<?> list = more.getListView();
		for (int i = 0; i < list.getCount(); i++) {
			// Items are compared through String.valueOf, so the label matches whatever object the
			// dialog's adapter holds for that row.
			if (section.equals(String.valueOf(list.getItemAtPosition(i)))) {
				shadowOf(more).clickOnItem(i);
				// next(home) takes the Intent that the item click queued, and start turns it into
				// the running section screen.
				return start(next(home));
			}
		}
		// Reached only when no row of the More list carries the label.
		throw new AssertionError("no " + section + " under More");
	}

	/** The screen the activity (or the app, for screens started from the app's context) asked for last. */
	private Intent next(Activity from) {
		// Screens started from the application context are queued on the application's shadow and
		// not on the activity's, hence the fallback.
		Intent next = shadowOf(from).getNextStartedActivity();
		return next != null ? next : shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
	}

	private String nextScreen(Activity from) {
		Intent next = next(from);
		// An explicit Intent yields its class name and an implicit one its action; the result is
		// null when nothing was started. For example, clicking Flow on a list gives the cover-flow
		// screen's class name.
		return next == null ? null : next.getComponent() == null ? next.getAction() : next.getComponent().getClassName();
	}

	/** Clicks the view showing the text, through its nearest clickable ancestor. */
	private static void click(View root, String text) {
		View v = find(root, text);
		assertNotNull("nothing shows " + text, v);
		while (!v.hasOnClickListeners()) v = (View) v.getParent();
		v.performClick();
	}

	private static View find(View view, String text) {
		// The search is depth-first in child order and needs the whole text to match, so the first
		// matching view wins.
		if (view instanceof TextView && text.equals(((TextView) view).getText().toString())) return view;
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				View found = find(((ViewGroup) view).getChildAt(i), text);
				if (found != null) return found;
			}
		}
		return null;
	}

	private static List<String> shown(Activity a) {
		return texts(a.getWindow().getDecorView());
	}

	private static void assertShows(Activity a, String... texts) {
		List<String> shown = shown(a);
		// containsAll ignores order and repeats; on failure the message lists every text on
		// screen.
		assertTrue(shown.toString(), shown.containsAll(Arrays.asList(texts)));
	}

	private static CoverFlow coverFlow(Activity a) {
		return (CoverFlow) a.findViewById(R.id.coverflow);
	}

	private static void clickItem(AdapterView<?> list, int position) throws Exception {
		// The child index is the position minus the first visible position, so the row must be on
		// screen; settle then lets posted work such as the started Intent run.
		list.performItemClick(list.getChildAt(position - list.getFirstVisiblePosition()), position, list.getItemIdAtPosition(position));
		settle();
	}

	/** The Intent the app's navigation builds for the section of the controller (BottomNavigation). */
	private Intent section(Class<? extends Activity> screen, String controller) {
		// The Intent carries the index of the first tab in the configuration whose kTabController
		// matches. For example, a controller sitting third in the tab list gives activityIndex 2.
		List<DataRow> tabs = ConfigurationManager.getConfig(ctx).getTabData();
		for (int i = 0; i < tabs.size(); i++) {
			if (controller.equals(tabs.get(i).getValue("kTabController"))) {
				return new Intent(ctx, screen).putExtra("com.zalralor.application.activityIndex", i);
			}
		}
		throw new AssertionError("no tab " + controller);
	}

	/** The detail Intent Items builds for the item. */
	private Intent itemPreview(String id) {
		// The extras are the item's id, the title "Items" and item type 1.
		return new Intent(ctx, ItemsPreview.class).putExtra("com.zalralor.application.guid", id)
				.putExtra("com.zalralor.application.title", "Items").putExtra("com.zalralor.application.itemType", 1);
	}

	/** A browser, so the app finds a screen for the link. */
	private void browserFor(String url) {
		ResolveInfo browser = new ResolveInfo();
		browser.activityInfo = new ActivityInfo();
		browser.activityInfo.packageName = "com.example.browser";
		browser.activityInfo.name = "Browser";
		// The resolver is registered for exactly this VIEW Intent, so only this URL resolves; the
		// package and class names are arbitrary.
		shadowOf(ctx.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(url)), browser);
	}

	/** The clickable ancestor of the image showing the drawable. */
	private static View imageButton(View view, int drawable) {
		// The drawable's source resource id comes from its shadow, so a match needs an ImageView
		// whose drawable was loaded from that resource.
		if (view instanceof ImageView && ((ImageView) view).getDrawable() != null
				&& shadowOf(((ImageView) view).getDrawable()).getCreatedFromResId() == drawable) {
			while (!view.hasOnClickListeners()) view = (View) view.getParent();
			return view;
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				View found = imageButton(((ViewGroup) view).getChildAt(i), drawable);
				if (found != null) return found;
			}
		}
		return null;
	}

	@Test
	public void discographyFlowTogglesToListAndOpensAlbumAndCover() throws Exception {
		// The feed has two albums; the first is shown centred in the flow.
		Activity disc = openFromMore("Discography");
		assertEquals(Discography.class, disc.getClass());
		CoverFlow flow = coverFlow(disc);
		assertEquals(2, flow.getCount());
		assertShows(disc, "Discography", "First Light");

		click(disc.getWindow().getDecorView(), "List");
		Activity list = start(next(disc));
		assertEquals(DiscographyList.class, list.getClass());
		assertShows(list, "First Light", "Open Road");
		click(list.getWindow().getDecorView(), "Flow");
		// Flow on the list starts the cover-flow screen again as a new screen.
		assertEquals(Discography.class.getName(), nextScreen(list));

		// a long press on the cover opens its full image
		flow.getSelectedView().performLongClick();
		// This is the Intent from the long press; its thumbnail extra carries the album's
		// full-size image URL.
		assertEquals("http://localhost:18080/img/album-1-full.png", next(disc).getStringExtra("com.zalralor.application.thumbnail"));

		// Position 0 is the first album, which opens a tabbed detail with Info and Comments.
		clickItem(flow, 0);
		TabActivity album = (TabActivity) start(next(disc));
		assertEquals(DiscographyPreview.class, album.getClass());
		assertShows(album, "First Light", "2009 Sample Records", "Info", "Comments");
		Activity info = startTab(album, "Info");
		// The browser is registered before Buy is clicked, so the app finds a screen for the link.
		browserFor("http://localhost:18080/buy/album-1");
		click(info.getWindow().getDecorView(), "Buy");
		assertEquals(Uri.parse("http://localhost:18080/buy/album-1"), next(info).getData());
		assertEquals(Comments.class, startTab(album, "Comments").getClass());
		// The cover inside image_wrapper opens the same full-size image as the long press does.
		album.findViewById(R.id.image_wrapper).findViewById(R.id.image).performClick();
		assertEquals("http://localhost:18080/img/album-1-full.png", next(album).getStringExtra("com.zalralor.application.thumbnail"));
	}

	@Test
	public void itemsAndSpeakersFlowsToggleToTheirListsAndOpenItems() throws Exception {
		// Items is reached through its tab Intent and not through More.
		Activity items = start(section(Items.class, "ItemsViewController"));
		CoverFlow flow = coverFlow(items);
		assertEquals(3, flow.getCount());
		assertShows(items, "Items", "Tour T-shirt");
		click(items.getWindow().getDecorView(), "List");
		Activity list = start(next(items));
		assertShows(list, "Tour T-shirt", "Black, all sizes", "Poster", "Backstage pass");
		clickItem(((ListActivity) list).getListView(), 1);
		// Row 1 is the second item, so the detail Intent carries guid "2".
		assertEquals("2", next(list).getStringExtra("com.zalralor.application.guid"));
		click(list.getWindow().getDecorView(), "Flow");
		assertEquals(Items.class.getName(), nextScreen(list));

		clickItem(flow, 0);
		Activity preview = start(next(items));
		assertShows(preview, "Items", "Tour T-shirt", "Black, all sizes", "Info", "Comments");
		// Once the detail has loaded, its large progress view is hidden.
		assertEquals(View.GONE, preview.findViewById(R.id.progress_component_large).getVisibility());

		Activity speakers = start(section(Speakers.class, "SpeakersViewController"));
		flow = coverFlow(speakers);
		assertEquals(2, flow.getCount());
		assertShows(speakers, "Speakers", "Kim Park");
		click(speakers.getWindow().getDecorView(), "List");
		list = start(next(speakers));
		assertShows(list, "Speakers", "Kim Park", "Sam Lee");
		click(list.getWindow().getDecorView(), "Flow");
		assertEquals(Speakers.class.getName(), nextScreen(list));
		// Position 1 is the second speaker.
		clickItem(flow, 1);
		preview = start(next(speakers));
		assertShows(preview, "Speakers", "Sam Lee", "Sound workshop");
	}

	@Test
	public void directoryGalleryJumpsToAGroupAndHidesForASingleGroup() throws Exception {
		Activity dir = start(section(Directory.class, "DirectoryViewController"));
		// A gallery of groups sits above the cover flow while there is more than one group.
		Gallery groups = (Gallery) dir.findViewById(R.id.gallery);
		assertEquals(View.VISIBLE, groups.getVisibility());
		assertShows(dir, "Directory", "Stages", "Services", "Main Stage");
		// The first group holds two entries, so clicking group 1 moves the flow to index 2, the
		// first entry of the second group, which is shown below it.
		clickItem(groups, 1);
		assertEquals(2, coverFlow(dir).getSelectedItemPosition());
		assertShows(dir, "Food Court");
		click(dir.getWindow().getDecorView(), "List");
		Activity list = start(next(dir));
		assertShows(list, "Directory", "Main Stage", "Tent Stage", "Food Court");
		click(list.getWindow().getDecorView(), "Flow");
		assertEquals(Directory.class.getName(), nextScreen(list));

		// the stages only: one group, no gallery
		dir = start(section(Directory.class, "DirectoryViewController").putExtra("com.zalralor.application.categoryId", "3"));
		CoverFlow flow = coverFlow(dir);
		assertEquals(2, flow.getCount());
		assertEquals(View.GONE, dir.findViewById(R.id.gallery).getVisibility());
		flow.setSelection(1);
		// settle lets the selection change update the title that is shown.
		settle();
		assertShows(dir, "Tent Stage");
		clickItem(flow, 1);
		Intent detail = next(dir);
		assertEquals("22", detail.getStringExtra("com.zalralor.application.guid"));
		// A directory detail carries the entry's guid and item type 6.
		assertEquals(6, detail.getIntExtra("com.zalralor.application.itemType", 0));
	}

	@Test
	public void listsShowTheRowsOfNewItems() throws Exception {
		ListActivity items = (ListActivity) start(new Intent(ctx, ItemsList.class).putExtra("com.zalralor.application.itemType", 1));
		ItemsListAdapter itemRows = (ItemsListAdapter) items.getListView().getAdapter();
		// The row is taken from the adapter's own data before the adapter's rows are replaced with
		// that single row.
		itemRows.setItems(new ArrayList<DataRow>(Arrays.asList((DataRow) itemRows.getItem(2))));
		settle();
		assertShows(items, "Backstage pass");
		// Only the row that was set is shown; the earlier first row is gone.
		assertFalse(shown(items).contains("Tour T-shirt"));

		ListActivity albums = (ListActivity) start(new Intent(ctx, DiscographyList.class));
		DiscographyListAdapter albumRows = (DiscographyListAdapter) albums.getListView().getAdapter();
		albumRows.setItems(new ArrayList<DataRow>(Arrays.asList((DataRow) albumRows.getItem(1))));
		settle();
		assertShows(albums, "Open Road");
		assertFalse(shown(albums).contains("First Light"));

		// a feature row without an image, its view then showing one with an image
		HashMap<String, Object> plain = new HashMap<String, Object>();
		plain.put("title", "Tour diary");
		HashMap<String, Object> pictured = new HashMap<String, Object>();
		pictured.put("title", "Poster");
		pictured.put("imgurl", "http://localhost:18080/img/item-2.png");
		FeaturesListAdapter features = new FeaturesListAdapter(ctx);
		features.setItems(new ArrayList<HashMap<String, Object>>(Arrays.asList(plain, pictured)));
		ListView parent = new ListView(ctx);
		// The view built for the row without an image is passed back as the convertView for the
		// row with an image, so the recycled view must show its image again.
		View row = features.getView(1, features.getView(0, null, parent), parent);
		assertEquals(View.VISIBLE, row.findViewById(R.id.media_image).getVisibility());
	}

	@Test
	public void itemInfoListsExtrasThatOpenChildrenAPreviewOrALink() throws Exception {
		TabActivity preview = (TabActivity) start(itemPreview("1"));
		ListActivity info = (ListActivity) startTab(preview, "Info");
		ListView rows = info.getListView();
		assertShows(info, "Size guide", "Band history", "Official store");
		// The Info list counts four rows.
		assertEquals(4, rows.getCount());

		// an extra with children lists them; a child opens like any extra
		clickItem(rows, 2);
		// Each extra opens through a screen that finishes at once and starts the real target, so
		// two starts are needed.
		Activity proxy = start(next(info));
		assertTrue(proxy.isFinishing());
		Activity children = start(next(proxy));
		assertEquals(ExtrasChildrenList.class, children.getClass());
		assertShows(children, "Band history", "Recording the first album");
		clickItem(((ListActivity) children).getListView(), 0);
		proxy = start(next(children));
		Activity extra = start(next(proxy));
		assertEquals(ExtrasPreview.class, extra.getClass());
		assertShows(extra, "Recording the first album");

		// an empty children list is no list: the extra's own page
		clickItem(rows, 1);
		proxy = start(next(info));
		// The extra with an empty children list goes straight to its own preview.
		assertEquals(ExtrasPreview.class.getName(), nextScreen(proxy));

		// an extra with a URL opens it
		browserFor("http://localhost:18080/store");
		clickItem(rows, 3);
		proxy = start(next(info));
		Intent link = next(proxy);
		assertEquals(Intent.ACTION_VIEW, link.getAction());
		// The link's data is the extra's URL, opened with ACTION_VIEW through the registered
		// browser.
		assertEquals(Uri.parse("http://localhost:18080/store"), link.getData());
	}

	@Test
	public void extrasSectionListsTheBandsExtras() throws Exception {
		Activity extras = openFromMore("Extras");
		// Extras from More opens the band's extras as a children list.
		assertEquals(ExtrasChildrenList.class, extras.getClass());
		assertShows(extras, "Band history", "Size guide", "Official store");
	}

	@Test
	public void anItemIdNotInTheFeedOpensNoDetail() throws Exception {
		// Id 99 is absent from the feed: loading stops, and neither the tabs nor any item title
		// appear.
		Activity preview = start(itemPreview("99"));
		assertEquals(View.GONE, preview.findViewById(R.id.progress_component_large).getVisibility());
		assertFalse(shown(preview).contains("Info"));
		assertFalse(shown(preview).contains("Tour T-shirt"));
	}

	@Test
	public void imagePreviewShowsTheImageWithItsCaptionAndSavesIt() throws Exception {
		Activity items = start(section(Items.class, "ItemsViewController"));
		// A long press on the selected cover opens the image preview, captioned with the section's
		// title.
		coverFlow(items).getSelectedView().performLongClick();
		Activity image = start(next(items));
		assertEquals(ImagePreview.class, image.getClass());
		assertShows(image, "Preview", "Items");

		imageButton(image.getWindow().getDecorView(), R.drawable.share_icon2x).performClick();
		// The first choice in the share dialog saves the image.
		shadowOf((AlertDialog) ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		final File saved = new File(Environment.getExternalStorageDirectory(), "NinjaTune Live");
		// The save happens asynchronously, so the test polls until the folder holds exactly one
		// non-empty .png file.
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				File[] files = saved.listFiles();
				return files != null && files.length == 1 && files[0].getName().endsWith(".png") && files[0].length() > 0;
			}
		});
	}

	@Test
	public void imagePreviewWithNoImageToAttachSavesTheImageAfterItsShareFails() throws Exception {
		Activity image = start(new Intent(ctx, ImagePreview.class).putExtra("com.zalralor.application.thumbnail",
				"http://localhost:18080/img/poster.png"));
		((UtilityBar) image.findViewById(R.id.header_bar)).setImageToAttach(null);
		View share = imageButton(image.getWindow().getDecorView(), R.drawable.share_icon2x);
		share.performClick();
		shadowOf((AlertDialog) ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
		waitFor(toast("Could not save the image. Check the SD card."));

		share.performClick();
		shadowOf((AlertDialog) ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		waitFor(toast("Image from NinjaTune Live saved to the SD card."));
		// No dialog is left showing after the save.
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
	}

	private static Callable<Boolean> toast(final String text) {
		return new Callable<Boolean>() {
			// The check compares only the latest toast, so an earlier toast with the same text
			// does not satisfy it.
			public Boolean call() { return text.equals(ShadowToast.getTextOfLatestToast()); }
		};
	}
}
