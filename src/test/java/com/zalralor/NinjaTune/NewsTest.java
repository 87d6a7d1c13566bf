/*
 * Exercises the News, Updates and Search screens through Robolectric: it opens them from Home,
 * switches tabs, reads list rows and follows the intents a tap starts. The helpers find views by
 * text, by a drawable resource id given as a String, or by content description. List rows are read
 * from the adapter, so rows off screen count too. Several tests replace the served news feed with
 * rows built from the first stub entry. They then check paging on scroll, a page that fails to
 * load, and what a tab keeps after it is left and shown again, using the server's record of
 * requests and posts.
 */
package com.zalralor.NinjaTune;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.SearchManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.dd.plist.NSArray;
import com.dd.plist.NSDictionary;
import com.dd.plist.PropertyListParser;
import com.zalralor.AppTest;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowConnectivityManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** News with its Official, Twitter and Buzz tabs, the updates screen, and search. */
public class NewsTest extends AppTest {

	/** The first view showing the text, or its clickable ancestor. */
	private static View clickable(View view, String text) {
		// Searches depth first, then walks up to the first clickable ancestor; if no ancestor is
		// clickable, the topmost view is returned.
		View found = find(view, text);
		assertNotNull("nothing shows " + text, found);
		while (!found.isClickable() && found.getParent() instanceof View) found = (View) found.getParent();
		return found;
	}

	private static View find(View view, String text) {
		if (view instanceof TextView && text.equals(((TextView) view).getText().toString())) return view;
		// Drawable ids are compared as text, so callers pass String.valueOf(R.drawable...).
		if (view instanceof ImageView && ((ImageView) view).getDrawable() != null
				&& String.valueOf(shadowOf(((ImageView) view).getDrawable()).getCreatedFromResId()).equals(text)) return view;
		// Content descriptions match too, so an icon with a label but no text is found by that
		// label.
		if (text.equals(String.valueOf(view.getContentDescription()))) return view;
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				View found = find(((ViewGroup) view).getChildAt(i), text);
				if (found != null) return found;
			}
		}
		return null;
	}

	private static View root(Activity a) {
		return a.getWindow().getDecorView();
	}

	/** The screen the app asked for last (from any context), or null. */
	private static Intent nextStarted() {
		// Reads from the application's shadow, so a start from any activity or from the
		// application context is seen; each call takes the intent it returns off the queue.
		return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
	}

	/** The texts of the list's rows, in order. */
	private static List<String> rows(final ListView list) throws Exception {
		List<String> texts = new ArrayList<String>();
		// Starts after the header views and asks the adapter for a fresh view at each position, so
		// rows off screen are read too; each row adds all of its texts in order.
		for (int i = list.getHeaderViewsCount(); i < list.getCount(); i++) {
			texts.addAll(texts(list.getAdapter().getView(i, null, list)));
		}
		return texts;
	}

	/** The served news feed with its rows replaced by the given number of tweets, then count official ones. */
	private static NSDictionary newsWithOfficialRows(int count, int tweets) throws Exception {
		// Each generated row is a clone of the stub feed's first entry with guid news-p1 onward,
		// id from 100, and a title. For (33, 3) this gives Tweet 1 to 3, typed twitter, followed
		// by Post 1 to 33, which keep the first entry's type.
		NSDictionary news = (NSDictionary) PropertyListParser.parse(new File("stubs/server/data/news.plist"));
		NSDictionary first = (NSDictionary) ((NSArray) news.objectForKey("news")).objectAtIndex(0);
		NSArray rows = new NSArray(tweets + count);
		for (int i = 0; i < tweets + count; i++) {
			NSDictionary row = (NSDictionary) first.clone();
			row.put("guid", "news-p" + (i + 1));
			row.put("id", String.valueOf(100 + i));
			row.put("title", i < tweets ? "Tweet " + (i + 1) : "Post " + (i - tweets + 1));
			if (i < tweets) row.put("type", "twitter");
			rows.setValue(i, row);
		}
		news.put("news", rows);
		return news;
	}

	/** Whether the row at the list position shows its avatar's image. */
	private static boolean avatarShown(ListView list, int position) {
		// Children are indexed from the first visible row, so the position is converted; the row
		// must be on screen.
		View avatar = list.getChildAt(position - list.getFirstVisiblePosition()).findViewById(R.id.avatar);
		// True as soon as any direct ImageView child of the avatar holds a drawable.
		for (int i = 0; i < ((ViewGroup) avatar).getChildCount(); i++) {
			View child = ((ViewGroup) avatar).getChildAt(i);
			if (child instanceof ImageView && ((ImageView) child).getDrawable() != null) return true;
		}
		return false;
	}

	private News openNews() throws Exception {
		return openNews(launch());
	}

	private static News openNews(Activity home) throws Exception {
		clickable(root(home), "News").performClick();
		return (News) startNext(home);
	}

	@Test
	public void newsShowsItsTabsAndFeaturedItemOpensARowAndRefreshes() throws Exception {
		News news = openNews();
		assertEquals(Arrays.asList("Official", "twitter", "buzz"), texts(news.getTabWidget()));
		NewsList official = (NewsList) startTab(news, "Official");
		ListView list = official.getListView();
		// The featured image is the one header, so the first feed row is at position 1.
		assertEquals("the featured image", 1, list.getHeaderViewsCount());
		assertTrue(rows(list).containsAll(Arrays.asList("New album out in June", "Summer tour dates announced")));
		// A tweet from the feed is not listed under Official.
		assertFalse(rows(list).contains("Thanks for a great night in Leeds!"));
		list.performItemClick(null, 1, 0); // the first row, below the featured image
		Intent open = nextStarted();
		assertEquals(TwitterPreview.class.getName(), open.getComponent().getClassName());
		assertEquals("news-1", open.getStringExtra("com.zalralor.application.guid"));
		Activity item = start(open);
		assertTrue(texts(root(item)).containsAll(Arrays.asList("Official", "New album out in June",
				"Our new album comes out on the first of June. Pre-orders open today.")));

		assertTrue(rows(((NewsList) startTab(news, "buzz")).getListView()).contains("Best live act of the spring"));
		// Counts the news requests before the refresh icon is clicked; the click must add exactly
		// one.
		int loads = server.requests("news").size();
		clickable(root(news), String.valueOf(R.drawable.refresh_icon2x)).performClick();
		settle();
		assertEquals(loads + 1, server.requests("news").size());
	}

	@Test
	public void twitterSubTabsListTweetsAndThePreviewLikesSharesAndOpensTheAuthor() throws Exception {
		Twitter twitter = (Twitter) startTab(openNews(), "twitter");
		assertEquals(Arrays.asList("All Tweets", "Official", "Mentions"), texts(twitter.getTabWidget()));
		TwitterList all = (TwitterList) startTab(twitter, "All Tweets");
		// All Tweets shows each tweet's author and text, while Mentions keeps sam's reply but not
		// the band's own tweet.
		assertTrue(rows(all.getListView()).containsAll(Arrays.asList("samplebandhq", "Thanks for a great night in Leeds!",
				"sam", "@samplebandhq best gig of the year, see you in York!")));
		List<String> mentions = rows(((TwitterList) startTab(twitter, "Mentions")).getListView());
		assertTrue(mentions.contains("sam") && !mentions.contains("samplebandhq"));
		// Tab 2 is Mentions, the tab just shown, and tab 0 is no longer marked.
		assertTrue("the shown sub-tab is marked", twitter.getTabWidget().getChildTabViewAt(2).isSelected());
		assertFalse(twitter.getTabWidget().getChildTabViewAt(0).isSelected());

		// This list has no header, so position 0 is the first tweet, news-3, which opens with
		// newsType twitter.
		all.getListView().performItemClick(null, 0, 0);
		Intent open = nextStarted();
		assertEquals("news-3", open.getStringExtra("com.zalralor.application.guid"));
		assertEquals("twitter", open.getStringExtra("com.zalralor.application.newsType"));
		final Activity tweet = start(open);
		waitFor(new Callable<Boolean>() {
			public Boolean call() { return ((ListView) tweet.findViewById(android.R.id.list)).getCount() > 0; }
		});
		List<String> shown = texts(root(tweet));
		assertTrue(shown.toString(), shown.containsAll(Arrays.asList("Twitter", "samplebandhq", "Thanks for a great night in Leeds!")));

		// Like posts the tweet's guid, and the share icon opens a dialog.
		clickable(root(tweet), "Like").performClick();
		waitFor(new Callable<Boolean>() {
			public Boolean call() { return server.posts("likes").size() == 1; }
		});
		assertEquals("news-3", server.posts("likes").get(0).get("guid"));
		clickable(root(tweet), String.valueOf(R.drawable.share_icon2x)).performClick();
		assertTrue(ShadowDialog.getLatestDialog().isShowing());

		// Tapping the header opens the author's profile with no userId; the page loads twitter_url
		// followed by the author's name.
		tweet.findViewById(R.id.header_wrapper).performClick();
		Intent author = nextStarted();
		assertEquals(SocialProfile.class.getName(), author.getComponent().getClassName());
		assertNull(author.getStringExtra("com.zalralor.application.userId"));
		Activity profile = start(author);
		WebView page = (WebView) ((ViewGroup) profile.findViewById(R.id.webview_wrapper)).getChildAt(0);
		assertEquals(profile.getString(R.string.twitter_url) + "/samplebandhq", shadowOf(page).getLastLoadedUrl());
	}

	@Test
	public void updatesListTheFeedAndOpenARowByItsController() throws Exception {
		Activity home = launch();
		// The activity icon opens Updates, whose Recent tab holds the list.
		clickable(root(home), String.valueOf(R.drawable.activity_icon2x)).performClick();
		UpdatesList updates = (UpdatesList) startTab((Updates) startNext(home), "Recent");
		ListView list = updates.getListView();
		// Each row flattens to its texts; the second row adds a name and a timestamp around its
		// text.
		assertEquals(Arrays.asList("New album out in June", "Sam", "See you in Leeds!", "2011-05-02 10:00:00",
				"New photos from Leeds", "New video: Session at the Hall"), rows(list));

		// Each row opens its own screen type: row 0 a preview for news-1, row 1 Comments for
		// news-2 with commentType comments, and row 2 Photos.
		list.performItemClick(null, 0, 0);
		Intent open = nextStarted();
		assertEquals(TwitterPreview.class.getName(), open.getComponent().getClassName());
		assertEquals("news-1", open.getStringExtra("com.zalralor.application.guid"));

		list.performItemClick(null, 1, 1);
		open = nextStarted();
		assertEquals(Comments.class.getName(), open.getComponent().getClassName());
		assertEquals("news-2", open.getStringExtra("com.zalralor.application.guid"));
		assertEquals("comments", open.getStringExtra("com.zalralor.application.commentType"));

		list.performItemClick(null, 2, 2);
		assertEquals(Photos.class.getName(), nextStarted().getComponent().getClassName());

		// a video row looks the video up by its guid and plays it as the video list does
		list.performItemClick(null, 3, 3);
		// The video row's screen requests videos_detail with 2004 in the path, finishes, and
		// starts another screen with video id 4400001.
		final Activity video = start(nextStarted());
		waitFor(new Callable<Boolean>() {
			public Boolean call() { return video.isFinishing(); }
		});
		assertTrue(server.requests("videos_detail").get(0).contains("/2004/"));
		assertEquals(4400001L, nextStarted().getLongExtra("com.zalralor.application.videoId", 0));
	}

	/** What the system does for onSearchRequested: the app's searchable activity, given the query. */
	private static Intent searchIntent(Activity from, String query) throws Exception {
		PackageManager pm = from.getPackageManager();
		// The application's default_searchable meta-data names the activity; a leading dot means
		// the name is relative to the package.
		Bundle appMeta = pm.getApplicationInfo(from.getPackageName(), PackageManager.GET_META_DATA).metaData;
		String name = appMeta.getString("android.app.default_searchable");
		ComponentName searchable = new ComponentName(from, name.startsWith(".") ? from.getPackageName() + name : name);
		// The activity must declare R.xml.searchable and resolve ACTION_SEARCH, or the test fails
		// here.
		assertEquals(R.xml.searchable, pm.getActivityInfo(searchable, PackageManager.GET_META_DATA).metaData.getInt("android.app.searchable"));
		Intent intent = new Intent(Intent.ACTION_SEARCH).setComponent(searchable).putExtra(SearchManager.QUERY, query);
		assertFalse(pm.queryIntentActivities(intent, 0).isEmpty());
		return intent;
	}

	@Test
	public void searchFromHomeListsTheMatchesAndOpensOne() throws Exception {
		NSDictionary config = servedConfig();
		// With tier plus in the served config, the Home search button is visible.
		config.put("tier", "plus");
		serveConfig(config);
		Activity home = launch();
		View button = clickable(root(home), home.getString(R.string.search));
		assertEquals(View.VISIBLE, button.getVisibility());
		button.performClick();

		final Search search = (Search) start(searchIntent(home, "Tour"));
		waitFor(new Callable<Boolean>() {
			public Boolean call() { return search.getListView().getCount() > 0; }
		});
		// Tour matches one row, and opening it starts the preview for news-2.
		assertEquals(Arrays.asList("Summer tour dates announced"), rows(search.getListView()));
		search.getListView().performItemClick(null, 0, 0);
		Intent open = nextStarted();
		assertEquals(TwitterPreview.class.getName(), open.getComponent().getClassName());
		assertEquals("news-2", open.getStringExtra("com.zalralor.application.guid"));

		// zzz finds nothing and shows the no-results toast; that makes two search requests in all,
		// the first ending in /all/Tour.
		start(searchIntent(home, "zzz"));
		assertEquals(home.getString(R.string.error_no_search_results), ShadowToast.getTextOfLatestToast());
		List<String> searched = server.requests("search");
		assertEquals(2, searched.size());
		assertTrue(searched.get(0), searched.get(0).endsWith("/all/Tour"));

		// A blank query sends no request and leaves the list empty.
		Search empty = (Search) start(searchIntent(home, " "));
		assertEquals(2, server.requests("search").size());
		assertEquals(0, empty.getListView().getCount());
	}

	@Test
	public void newsPagesOnScrollUntilTheLastPageAndKeepsThemOnReturn() throws Exception {
		// 33 official posts come after 3 tweets.
		serveData("news.plist", newsWithOfficialRows(33, 3));
		News news = openNews();
		NewsList official = (NewsList) startTab(news, "Official");
		final ListView list = official.getListView();
		// The first page shows 27 official rows, not counting the header.
		assertEquals(27, list.getAdapter().getCount() - list.getHeaderViewsCount());

		// Selecting the last row fetches the next page with a request ending in /plist/2, after
		// which all 33 posts show.
		list.setSelection(list.getCount() - 1);
		waitFor(new Callable<Boolean>() {
			public Boolean call() { return list.getAdapter().getCount() - list.getHeaderViewsCount() == 33; }
		});
		assertTrue(rows(list).containsAll(Arrays.asList("Post 1", "Post 30", "Post 31", "Post 33")));
		assertTrue(server.requests("news").toString(), server.requests("news").get(1).endsWith("/plist/2"));

		list.setSelection(list.getCount() - 1); // every row is there: no page 3
		settle();
		assertEquals(2, server.requests("news").size());
		assertEquals(33, list.getAdapter().getCount() - list.getHeaderViewsCount());

		// the tweets page by their own count: one page, no request for a second
		TwitterList tweets = (TwitterList) startTab((Twitter) startTab(news, "twitter"), "All Tweets");
		assertTrue(rows(tweets.getListView()).containsAll(Arrays.asList("Tweet 1", "Tweet 3")));
		shadowOf(Looper.getMainLooper()).idleFor(1, TimeUnit.SECONDS); // the left tab drops its rows' images
		// Leaving Official and letting it drop its images must not fetch page 2 again, and on
		// return all 33 rows are still there.
		assertEquals(1, server.requests("news").stream().filter(r -> r.endsWith("/plist/2")).count());
		startTab(news, "Official");
		assertEquals(33, list.getAdapter().getCount() - list.getHeaderViewsCount());
	}

	@Test
	public void tweetsPageOnScrollAndKeepThemOnReturn() throws Exception {
		// Thirty-three tweets and no posts.
		NSDictionary news = newsWithOfficialRows(0, 33);
		// the first tweet a mention, for a second sub-tab to leave to
		((NSDictionary) ((NSArray) news.objectForKey("news")).objectAtIndex(0)).put("twitter_type", "reply");
		serveData("news.plist", news);
		Twitter twitter = (Twitter) startTab(openNews(), "twitter");
		final ListView list = ((TwitterList) startTab(twitter, "All Tweets")).getListView();
		// The first page holds 30 rows; scrolling to the end brings all 33, and they stay after a
		// visit to Mentions and a second of idling.
		assertEquals(30, list.getCount());
		list.setSelection(list.getCount() - 1);
		waitFor(new Callable<Boolean>() {
			public Boolean call() { return list.getCount() == 33; }
		});
		startTab(twitter, "Mentions");
		shadowOf(Looper.getMainLooper()).idleFor(1, TimeUnit.SECONDS);
		startTab(twitter, "All Tweets");
		assertEquals(33, list.getCount());
	}

	@Test
	public void rowImagesStayAfterAQuickReturnToTheTab() throws Exception {
		News news = openNews();
		final ListView official = ((NewsList) startTab(news, "Official")).getListView();
		startTab(news, "buzz");
		startTab(news, "Official"); // within half a second
		// Row 1 is the first feed row under the header; its avatar must show again and still show
		// a second later.
		waitFor(new Callable<Boolean>() {
			public Boolean call() { return avatarShown(official, 1); }
		});
		shadowOf(Looper.getMainLooper()).idleFor(1, TimeUnit.SECONDS);
		assertTrue(avatarShown(official, 1));

		Twitter twitter = (Twitter) startTab(news, "twitter");
		final ListView tweets = ((TwitterList) startTab(twitter, "All Tweets")).getListView();
		startTab(twitter, "Mentions");
		startTab(twitter, "All Tweets");
		// Row 0 here, since the tweet list has no header.
		waitFor(new Callable<Boolean>() {
			public Boolean call() { return avatarShown(tweets, 0); }
		});
		shadowOf(Looper.getMainLooper()).idleFor(1, TimeUnit.SECONDS);
		assertTrue(avatarShown(tweets, 0));
	}

	@Test
	public void aTweetPageThatFailedLoadsOnTheNextScrollAndKeepsThePlace() throws Exception {
		serveData("news.plist", newsWithOfficialRows(0, 33));
		final ListView list = ((TwitterList) startTab((Twitter) startTab(openNews(), "twitter"), "All Tweets")).getListView();
		ConnectivityManager connectivity = (ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
		// Kept so the network can be restored below.
		NetworkInfo up = connectivity.getActiveNetworkInfo();
		ShadowConnectivityManager network = shadowOf(connectivity);
		// With no active network, scrolling to the end leaves only the first page's 30 rows.
		network.setActiveNetworkInfo(null);
		list.setSelection(list.getCount() - 1);
		settle();
		assertEquals(30, list.getCount());

		network.setActiveNetworkInfo(up);
		// Scrolling away and back to the end retries the page, and afterwards the list stays
		// scrolled down instead of jumping to the top.
		list.setSelection(0);
		settle();
		list.setSelection(list.getCount() - 1);
		waitFor(new Callable<Boolean>() {
			public Boolean call() { return list.getCount() == 33; }
		});
		assertTrue(list.getFirstVisiblePosition() > 0);
	}

	@Test
	public void emptyFeedsShowNothingAndStopLoading() throws Exception {
		// Both feeds are served empty.
		serveData("news.plist", newsWithOfficialRows(0, 0));
		NSDictionary updates = new NSDictionary();
		updates.put("updates", new NSArray(0));
		serveData("updates.plist", updates);

		Activity home = launch();
		News news = openNews(home);
		// With no rows, News shows no tabs and its progress view is hidden.
		assertEquals(new ArrayList<String>(), texts(news.getTabWidget()));
		assertEquals(View.GONE, news.findViewById(R.id.progress_component_large).getVisibility());

		clickable(root(home), String.valueOf(R.drawable.activity_icon2x)).performClick();
		UpdatesList list = (UpdatesList) startTab((Updates) startNext(home), "Recent");
		// The Updates list stays empty and its progress view is hidden.
		assertEquals(0, list.getListView().getCount());
		assertEquals(View.GONE, list.findViewById(R.id.progress_component_large).getVisibility());
	}
}
