package com.zalralor.NinjaTune;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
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
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Categories, attendees, the mailing list and push messages, reached as a user reaches them. */
public class CategoriesTest extends AppTest {

	/** Serves the config with the tab shown as title switched to the controller. */
	private void serveTab(String title, String controller) throws Exception {
		NSDictionary config = servedConfig();
		for (NSObject tab : ((NSArray) config.objectForKey("kTabData")).getArray()) {
			if (title.equals(((NSDictionary) tab).objectForKey("kTabDisplayName").toString())) {
				((NSDictionary) tab).put("kTabController", controller);
			}
		}
		serveConfig(config);
	}

	/** Home, then More, then the section shown as name. */
	private Activity openSection(String name) throws Exception {
		Activity home = launch();
		click(home.getWindow().getDecorView(), "More");
		AlertDialog more = ShadowAlertDialog.getLatestAlertDialog();
		List<CharSequence> items = Arrays.asList(shadowOf(more).getItems());
		assertTrue(items.toString(), items.contains(name));
		shadowOf(more).clickOnItem(items.indexOf(name));
		return startNext(home);
	}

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
		waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() > list.getHeaderViewsCount());
		return list;
	}

	/** The values under key of the list's rows. */
	private static List<String> rows(ListView list, String key) {
		List<String> values = new ArrayList<String>();
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			Object row = list.getAdapter().getItem(i);
			if (row instanceof DataRow) values.add(((DataRow) row).getValue(key));
		}
		return values;
	}

	/** Taps the list row whose data has the value under key. */
	private static void tap(ListView list, String key, String value) {
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			Object row = list.getAdapter().getItem(i);
			if (row instanceof DataRow && value.equals(((DataRow) row).getValue(key))) {
				list.performItemClick(list.getAdapter().getView(i, null, list), i, i);
				return;
			}
		}
		throw new AssertionError("no row " + value);
	}

	private static Intent next(Activity from) {
		Intent next = shadowOf(from).getNextStartedActivity();
		assertNotNull("no screen was started", next);
		return next;
	}

	@Test
	public void categoriesOpenChildrenLinksAndTheSectionForALeaf() throws Exception {
		serveTab("Items", "MusicCategoriesViewController");
		Activity categories = openSection("Items");
		assertEquals(Categories.class, categories.getClass());
		ListView list = list(categories);
		assertEquals(Arrays.asList("All", "Live", "Studio", "Tours", "Join the list"), rows(list, "name"));

		// The featured images (Live, Tours) are shown and rotate; a tap opens the shown one.
		ImageSwitcher switcher = (ImageSwitcher) categories.findViewById(R.id.switcher);
		assertEquals(View.VISIBLE, switcher.getVisibility());
		waitFor(() -> ((ImageView) switcher.getCurrentView()).getDrawable() != null);
		View first = switcher.getCurrentView();
		switcher.performClick();
		Intent featured = next(categories);
		assertEquals(Music.class.getName(), featured.getComponent().getClassName());
		assertEquals("1", featured.getStringExtra("com.zalralor.application.categoryId"));
		waitFor(() -> switcher.getCurrentView() != first);

		// A category with a URL opens it: here the mailing-list section.
		tap(list, "name", "Join the list");
		assertEquals(MailingList.class.getName(), next(categories).getComponent().getClassName());

		// A category with children opens them.
		tap(list, "name", "Tours");
		Activity tours = start(next(categories));
		ListView toursList = list(tours);
		assertEquals(Arrays.asList("All", "Europe"), rows(toursList, "name"));
		assertTrue(texts(tours.getWindow().getDecorView()).contains("Tours"));

		// A category without children or URL opens the section's screen for it.
		tap(toursList, "name", "Europe");
		Intent leaf = next(tours);
		assertEquals(Music.class.getName(), leaf.getComponent().getClassName());
		assertEquals("4", leaf.getStringExtra("com.zalralor.application.categoryId"));
	}

	@Test
	public void categoriesOfAnUnknownSectionShowTheDeadLinkMessage() throws Exception {
		serveTab("Speakers", "SpeakersCategoriesViewController");
		Activity categories = openSection("Speakers");
		tap(list(categories), "name", "Live");
		assertNull(shadowOf(categories).getNextStartedActivity());
		assertEquals(categories.getString(R.string.link_dead), ShadowToast.getTextOfLatestToast());
	}
}
