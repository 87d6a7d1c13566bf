/*
 * Robolectric tests on a tall screen for the Locations map and list tabs, searching by address, a
 * location's detail with its links and share menu, and the Menus section. Helpers tap the
 * clickable view around a text or icon, scroll a list until a row is visible, and send raw touch
 * events where a screen reacts to touches rather than clicks. lastStarted drains the application's
 * started-activity queue and keeps only the newest Intent, so each check sees the latest screen
 * requested and the next check starts from an empty queue. Search tests also check the request
 * paths that the inherited server recorded.
 */
package com.zalralor.NinjaTune;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ListActivity;
import android.app.TabActivity;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.maps.ItemizedOverlay;
import com.google.android.maps.MapView;
import com.zalralor.AppTest;
import com.zalralor.helpers.ConfigurationManager;
import com.zalralor.models.LocationsDataModel;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Locations with their map and list, a location's detail, and the menus, on a tall phone. */
@Config(qualifiers = "h800dp")
public class LocationsTest extends AppTest {

	/** Home, then More, then the section, as a user opens it. */
	private Activity openSection(String name) throws Exception {
		Activity home = launch();
		tap(home.getWindow().getDecorView(), "More");
		AlertDialog more = ShadowAlertDialog.getLatestAlertDialog();
		// The More item is chosen by its position among the dialog's labels.
		shadowOf(more).clickOnItem(Arrays.asList(shadowOf(more).getItems()).indexOf(name));
		return startNext(home);
	}

	/** Taps the clickable view around the text. */
	private static boolean tap(View view, String text) {
		// contentEquals compares the CharSequence directly, so styled text matches too.
		if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) {
			for (View v = view; v != null; v = (View) v.getParent()) {
				// The result is performClick's result, which is true when a listener ran; the walk
				// stops at the first ancestor with a listener.
				if (v.hasOnClickListeners()) return v.performClick();
			}
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				// The search stops at the first tap that fired, so only one view is clicked.
				if (tap(((ViewGroup) view).getChildAt(i), text)) return true;
			}
		}
		return false;
	}

	/**
	 * Taps the list row showing the text, as a finger would (the row's own listener, else the
	 * list's), scrolling down to it.
	 */
	private static void tapRow(ListActivity screen, String text) throws Exception {
		ListView list = screen.getListView();
		// The number of scroll attempts is bounded by the item count, so a missing row ends in the
		// AssertionError rather than a loop.
		for (int scrolls = 0; scrolls < list.getCount(); scrolls++) {
			for (int i = 0; i < list.getChildCount(); i++) {
				View row = list.getChildAt(i);
				if (texts(row).contains(text)) {
					int position = list.getFirstVisiblePosition() + i;
					// A row's own listener takes precedence, as it would under a finger; otherwise
					// the list's item click runs with the absolute position.
					if (row.hasOnClickListeners()) row.performClick();
					else list.performItemClick(row, position, list.getItemIdAtPosition(position));
					return;
				}
			}
			// Selecting the last visible row pages the list down, and settle lays out the newly
			// bound rows.
			list.setSelection(list.getLastVisiblePosition());
			settle();
		}
		throw new AssertionError("no row " + text);
	}

	/** The view showing the icon, or null. */
	private static View withIcon(View view, int icon) {
		if (view instanceof ImageView && ((ImageView) view).getDrawable() != null
				&& shadowOf(((ImageView) view).getDrawable()).getCreatedFromResId() == icon) {
			return view;
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				View found = withIcon(((ViewGroup) view).getChildAt(i), icon);
				if (found != null) return found;
			}
		}
		return null;
	}

	/** The last screen the app asked for, or null. */
	private static Intent lastStarted() {
		Intent last = null;
		// Every queued Intent is popped and only the last is kept, so a later null means nothing
		// was started since the previous call.
		for (Intent i; (i = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null;) last = i;
		return last;
	}

	private static void touch(View view, int action, float x, float y) {
		long now = SystemClock.uptimeMillis();
		// The down time equals the event time and meta state is 0, which is enough for single
		// down/up pairs.
		view.dispatchTouchEvent(MotionEvent.obtain(now, now, action, x, y, 0));
	}

	/**
	 * Types the text into the search dialog of the Locations utility bar, searches, and waits for
	 * the answer and for that many locations.
	 */
	private static void search(final Locations locations, String text, final int count) throws Exception {
		// The search icon's parent is the button; it receives a down and an up touch at (1,1), as
		// a finger would give it.
		View button = (View) withIcon(locations.findViewById(R.id.utility_bar), R.drawable.search).getParent();
		touch(button, MotionEvent.ACTION_DOWN, 1, 1);
		touch(button, MotionEvent.ACTION_UP, 1, 1);
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		((EditText) dialog.findViewById(R.id.location_text)).setText(text);
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// The wait ends only when the progress view is hidden and the data model holds exactly
		// count locations.
		waitFor(() -> locations.findViewById(R.id.progress_component_large).getVisibility() == View.GONE
				&& locations.getLocationsDataModel().getCount() == count);
	}

	/** Shows the other tab, then this one again, as a user does: the tab's screen resumes. */
	private static Activity showTabAgain(TabActivity host, String tag) throws Exception {
		// The opposite tab is shown first so that the wanted tab's screen goes through resume and
		// reloads what it shows.
		startTab(host, "Map".equals(tag) ? "Locations" : "Map");
		return startTab(host, tag);
	}

	private static ItemizedOverlay<?> pins(Activity map) {
		List<?> overlays = ((MapView) map.findViewById(R.id.mapview)).getOverlays();
		// The first overlay holds the pins; the result is null when the map has no overlays.
		return overlays.isEmpty() ? null : (ItemizedOverlay<?>) overlays.get(0);
	}

	@Test
	public void mapAndListShowTheLocationsAndTheBalloonOpensOne() throws Exception {
		TabActivity locations = (TabActivity) openSection("Locations");
		assertTrue(texts(locations.getTabWidget()).containsAll(Arrays.asList("Map", "Locations")));
		List<String> list = shown(startTab(locations, "Locations"));
		for (String name : new String[] { "Sample Records shop", "Band office", "Tour van depot", "Online store" }) {
			assertTrue(list.toString(), list.contains(name));
		}

		Activity map = startTab(locations, "Map");
		// Four locations but three pins, because a location at 0,0 gets none.
		assertEquals("the online store at 0,0 gets no pin, the depot at -0.105012345 one", 3, pins(map).size());
		// The map is centred on the first pin: tap it, then its balloon.
		MapView mapView = (MapView) map.findViewById(R.id.mapview);
		// The tap lands 10 pixels above the centre of the map, where the first pin is.
		touch(mapView, MotionEvent.ACTION_DOWN, mapView.getWidth() / 2f, mapView.getHeight() / 2f - 10);
		touch(mapView, MotionEvent.ACTION_UP, mapView.getWidth() / 2f, mapView.getHeight() / 2f - 10);
		settle();
		List<String> balloon = texts(mapView);
		assertEquals("Sample Records shop", balloon.get(0));
		// The balloon's second text starts with the address lines and ends with the phone number,
		// separated by newlines.
		assertTrue(balloon.get(1), balloon.get(1).startsWith("1 High Street\nLeeds") && balloon.get(1).endsWith("\n0113 496 0001"));
		tap(mapView, "Sample Records shop");
		Intent preview = lastStarted();
		assertEquals(LocationsPreview.class.getName(), preview.getComponent().getClassName());
		assertEquals("1", preview.getStringExtra("com.zalralor.application.guid"));

		// The list started on its own shows the locations it is given.
		LocationsDataModel all = new LocationsDataModel(ConfigurationManager.getConfig(ctx).getLocationsUrl(null, null, null), ctx);
		list = shown(start(new Intent(ctx, LocationsList.class).putExtra("com.zalralor.application.object", all)));
		assertTrue(list.toString(), list.containsAll(Arrays.asList("Sample Records shop", "Band office", "Tour van depot", "Online store")));
	}

	@Test
	public void searchShowsTheLocationsNearTheAddress() throws Exception {
		Locations locations = (Locations) openSection("Locations");
		search(locations, "high street, leeds", 2);
		// The geocoding request carries the address as typed; the locations request that follows
		// carries the position it returned, 53.7990/-1.5450.
		assertEquals("1/test-device/high street, leeds", last(server.requests("locations_geo")));
		assertEquals("1/test-device/53.7990/-1.5450", last(server.requests("locations")));
		List<String> near = Arrays.asList("Sample Records shop", "Band office");
		assertEquals(near, names(showTabAgain(locations, "Locations")));
		assertEquals(2, pins(showTabAgain(locations, "Map")).size());

		// An address the server can't place changes nothing.
		search(locations, "Atlantis", 2);
		// The unplaced address is still sent for geocoding, but the shown names stay the same.
		assertEquals("1/test-device/Atlantis", last(server.requests("locations_geo")));
		assertEquals(near, names(showTabAgain(locations, "Locations")));

		// An empty search geocodes nothing and forgets the address: all locations again.
		search(locations, "", 4);
		// The count stays at two, so the empty search sent no geocoding request.
		assertEquals(2, server.requests("locations_geo").size());
		assertEquals("1/test-device", last(server.requests("locations")));
		assertEquals(4, names(showTabAgain(locations, "Locations")).size());

		// Near York the office comes first.
		search(locations, "York", 2);
		// With a different address the order changes, and the location nearer York is listed
		// first.
		assertEquals(Arrays.asList("Band office", "Sample Records shop"), names(showTabAgain(locations, "Locations")));
	}

	private static String last(List<String> requests) {
		// Throws when no request was recorded.
		return requests.get(requests.size() - 1);
	}

	private static List<String> shown(Activity screen) {
		return texts(screen.getWindow().getDecorView());
	}

	/** The location names a list tab shows. */
	private static List<String> names(Activity list) {
		List<String> texts = shown(list);
		// Multi-line texts such as addresses, and the app's title, are dropped, which leaves the
		// names in screen order.
		texts.removeIf(t -> t.contains("\n") || t.equals("NinjaTune"));
		return texts;
	}

	private TabActivity openLocation(String name) throws Exception {
		TabActivity locations = (TabActivity) openSection("Locations");
		tapRow((ListActivity) startTab(locations, "Locations"), name);
		// Tapping the row starts the location's tabbed preview, which is then launched.
		return (TabActivity) start(lastStarted());
	}

	@Test
	public void previewShowsTheLocationWithInfoAndCommentsAndAddsItToContacts() throws Exception {
		TabActivity preview = openLocation("Band office");
		assertTrue(texts(preview.findViewById(R.id.header_bar)).contains("Band office"));
		assertTrue(texts(preview.getTabWidget()).containsAll(Arrays.asList("Info", "Comments")));
		List<String> info = shown(startTab(preview, "Info"));
		// The address row joins the lines with newlines, keeping the double space after the
		// postcode.
		assertTrue(info.toString(), info.containsAll(Arrays.asList("Where the band's post goes.", "Check In",
				"Band office\n2 Mill Lane\nYork, YO1 7HH  \nUK", "01904 496 002", "9am - 5pm")));
		assertEquals(CommentsExtension.class, startTab(preview, "Comments").getClass());

		((View) withIcon(preview.findViewById(R.id.utility_bar), R.drawable.share_icon2x).getParent()).performClick();
		AlertDialog share = ShadowAlertDialog.getLatestAlertDialog();
		shadowOf(share).clickOnItem(Arrays.asList(shadowOf(share).getItems()).indexOf("Add to Contacts"));
		Intent contact = lastStarted();
		assertEquals(Intent.ACTION_INSERT_OR_EDIT, contact.getAction());
		// The insert-or-edit Intent carries the location's name and phone number as extras.
		assertEquals("Band office", contact.getStringExtra("name"));
		assertEquals("01904 496 002", contact.getStringExtra("phone"));

		// A location the feed no longer has: the preview stops loading.
		Activity gone = start(new Intent(ctx, LocationsPreview.class).putExtra("com.zalralor.application.guid", "9"));
		// Loading stops even though no location matches guid 9.
		assertEquals(View.GONE, gone.findViewById(R.id.progress_component_large).getVisibility());
	}

	/** A viewer for web, map and tel links. */
	private void addLinkViewer() throws Exception {
		ComponentName viewer = new ComponentName("host.viewer", "host.viewer.View");
		shadowOf(ctx.getPackageManager()).addActivityIfNotPresent(viewer);
		IntentFilter links = new IntentFilter(Intent.ACTION_VIEW);
		links.addCategory(Intent.CATEGORY_DEFAULT);
		links.addDataScheme("http");
		links.addDataScheme("tel");
		// The DEFAULT category and the http and tel schemes make map, web and phone links resolve
		// to this one viewer.
		shadowOf(ctx.getPackageManager()).addIntentFilterForActivity(viewer, links);
	}

	@Test
	public void infoChecksInAndOpensTheMapTheNumberAndTheUrl() throws Exception {
		addLinkViewer();
		TabActivity preview = openLocation("Sample Records shop");
		ListActivity info = (ListActivity) startTab(preview, "Info");
		tapRow(info, "Sample Records shop\n1 High Street\nLeeds, LS1 1AA  \nUK");
		// The map link joins the name and address with + in place of spaces and appends
		// @latitude,longitude.
		assertEquals("http://maps.google.com/maps?q=Sample+Records+shop+1+High+Street+Leeds,+LS1+1AA+++UK@53.7997,-1.5492",
				lastStarted().getDataString());
		tapRow(info, "0113 496 0001");
		assertEquals("tel:0113 496 0001", lastStarted().getDataString());
		tapRow(info, "http://localhost/shop");
		assertEquals("http://localhost/shop", lastStarted().getDataString());
		tapRow(info, "10am - 6pm");
		// The hours row starts nothing, and the queue was emptied by the previous check.
		assertNull("opening hours are no link", lastStarted());

		// Check in without a linked account: the login choice.
		tapRow(info, "Check In");
		// Without a linked account, Check In offers a dialog of two login choices.
		assertEquals(Arrays.asList("Facebook", "Foursquare"), Arrays.asList(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getItems()));

		// The online store has no position to show on a map.
		info = (ListActivity) startTab(openLocation("Online store"), "Info");
		tapRow(info, "Online store\nMail order only\n\nUK");
		assertNull(lastStarted());
		// With no position, no Intent is started and a toast reports that the link cannot be
		// opened.
		assertEquals("This link cannot be opened.", ShadowToast.getTextOfLatestToast());
	}

	@Test
	@Config(qualifiers = "h480dp")
	public void infoRowScrolledIntoTheCheckInRowsPlaceOpensItsLink() throws Exception {
		addLinkViewer();
		// The preview is started directly for location guid 1 on the shorter screen set by the
		// method's Config.
		TabActivity preview = (TabActivity) start(new Intent(ctx, LocationsPreview.class).putExtra("com.zalralor.application.guid", "1"));
		ListView list = ((ListActivity) startTab(preview, "Info")).getListView();
		// On a short screen the rows scrolled in take the views of those scrolled out: the
		// number's row takes the check-in row's.
		for (int i = 0; i < 4; i++) {
			list.scrollListBy(100);
			settle();
		}
		for (int i = 0; i < list.getChildCount(); i++) {
			View row = list.getChildAt(i);
			if (texts(row).contains("0113 496 0001")) {
				// The touch goes to the list at the row's vertical middle, so the list decides
				// which row sits there, not the row view.
				touch(list, MotionEvent.ACTION_DOWN, 10, row.getTop() + row.getHeight() / 2f);
				touch(list, MotionEvent.ACTION_UP, 10, row.getTop() + row.getHeight() / 2f);
			}
		}
		// Idling the main looper for a second lets the list's posted and delayed tap handling run
		// before the check.
		shadowOf(Looper.getMainLooper()).idleFor(1, TimeUnit.SECONDS);
		assertEquals("tel:0113 496 0001", lastStarted().getDataString());
	}

	@Test
	public void menusShowSectionsTheirItemsWithPriceAndAnItem() throws Exception {
		ListActivity menus = (ListActivity) openSection("Menus");
		// The Menus screen shows its image container above the section list.
		assertEquals(View.VISIBLE, menus.findViewById(R.id.image_container).getVisibility());
		List<String> sections = shown(menus);
		assertTrue(sections.toString(), sections.containsAll(Arrays.asList("Sections", "Drinks", "At the bar", "Food", "Specials")));

		tapRow(menus, "Drinks");
		ListActivity drinks = (ListActivity) start(lastStarted());
		List<String> items = shown(drinks);
		assertTrue(items.toString(), items.containsAll(Arrays.asList("Drinks", "Lemonade", "Fresh, with mint", "$2.50")));
		// The Drinks list holds only that section's items, with their descriptions and prices.
		assertFalse("a Food item", items.contains("Tour burger"));

		tapRow(drinks, "Lemonade");
		TabActivity item = (TabActivity) start(lastStarted());
		assertTrue(texts(item.getTabWidget()).containsAll(Arrays.asList("Info", "Comments")));
		List<String> info = shown(startTab(item, "Info"));
		// The price row reads "Price:" followed by two spaces and the amount.
		assertTrue(info.toString(), info.containsAll(Arrays.asList("Lemonade", "Fresh, with mint", "Price:  $2.50")));
		assertEquals(Comments.class, startTab(item, "Comments").getClass());

		// A section with no items: an empty list, no progress left spinning.
		tapRow(menus, "Specials");
		ListActivity specials = (ListActivity) start(lastStarted());
		assertEquals(0, specials.getListView().getCount());
		// With no items the list is empty and the large progress view is hidden.
		assertEquals(View.GONE, specials.findViewById(R.id.progress_component_large).getVisibility());
		assertTrue(shown(specials).contains("Specials"));
	}
}
