/*
 * Exercises the data layer against the content server. Cache.getFeed is driven through a listener
 * and a latch, models under com.zalralor.models are built from served or inline plists, and
 * PlistProperties lookups are checked directly. One server runs for the whole class. Tests that
 * need altered data restart it on a temporary copy of the default data with some files replaced,
 * then restore the default data in a finally block, so later tests see the usual feeds.
 */
package com.zalralor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.Context;

import com.dd.plist.NSArray;
import com.dd.plist.NSDictionary;
import com.dd.plist.NSObject;
import com.dd.plist.PropertyListParser;
import com.zalralor.NinjaTune.R;
import com.zalralor.cache.Cache;
import com.zalralor.events.OnDataReadyListener;
import com.zalralor.helpers.FileSystemAccessor;
import com.zalralor.models.ConfigurationDataModel;
import com.zalralor.models.DataRow;
import com.zalralor.models.EmptyPlistException;
import com.zalralor.models.ExtrasDataModel;
import com.zalralor.models.FoursquareCheckinDataModel;
import com.zalralor.models.NewsDataModel;
import com.zalralor.models.TourDataModel;
import com.zalralor.xml.PlistFactory;
import com.zalralor.xml.PlistProperties;
import com.zalralor.xml.PlistReaderException;

import contentserver.ContentServer;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Vector;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Feeds read through Cache from the stand-in content server, and the parts the models rest on. */
@RunWith(RobolectricTestRunner.class)
public class DataLayerTest {

	/**
	 * Static because JUnit's class-level hooks start and stop it once for every test in the class.
	 */
	private static ContentServer server;
	private final Context ctx = RuntimeEnvironment.getApplication();

	@BeforeClass
	public static void startServer() throws Exception {
		server = ContentServer.start();
	}

	@AfterClass
	public static void stopServer() {
		server.stop();
	}

	/** A news page URL as ConfigurationManager.getNewsUrl builds it. */
	private String newsUrl(int page) {
		// For page 2 this is base_url, news_page_url, "/1/dev/plist/", 2 and "/0" joined in that
		// order.
		return ctx.getString(R.string.base_url) + ctx.getString(R.string.news_page_url) + "/1/dev/plist/" + page + "/0";
	}

	/** Asks Cache for a feed and waits for the listener: the model, or the error. */
	private Object fetch(String url, String type, boolean isFreshCopy) throws InterruptedException {
		// The listener may answer on another thread, so the result goes into an array slot and the
		// latch blocks the test until it arrives.
		final Object[] result = new Object[1];
		final CountDownLatch done = new CountDownLatch(1);
		Cache.getInstance().getFeed(url, ctx, isFreshCopy, type, new OnDataReadyListener() {
			public void onDataReady(Object data) { result[0] = data; done.countDown(); }
			// Only the two-argument error callback ends the wait; an error through this one leaves
			// the latch closed until the timeout.
			public void onDataError(Exception e) { }
			public void onDataError(Exception e, String t) { result[0] = e; done.countDown(); }
		});
		// Twenty seconds with no answer fails the test instead of letting it hang.
		assertTrue("no answer from Cache", done.await(20, TimeUnit.SECONDS));
		return result[0];
	}

	/** Restarts the stand-in server with the given data files (name, then plist) replaced, or on its own data when none are given. */
	private static void serveData(Object... fileAndRoot) throws Exception {
		server.stop();
		// Cleared first, so a call with no arguments restarts the server on the default data
		// folder.
		System.clearProperty(ContentServer.DATA_DIR_PROPERTY);
		if (fileAndRoot.length > 0) {
			File dir = Files.createTempDirectory("data").toFile();
			// Copies from the default folder, not the current one, so earlier replacements never
			// carry over.
			for (File f : new File(ContentServer.DEFAULT_DATA_DIR).listFiles()) Files.copy(f.toPath(), new File(dir, f.getName()).toPath());
			// Arguments are read in name/plist pairs; a later pair overwrites the copied file of
			// the same name.
			for (int i = 0; i < fileAndRoot.length; i += 2) PropertyListParser.saveAsXML((NSObject) fileAndRoot[i + 1], new File(dir, (String) fileAndRoot[i]));
			System.setProperty(ContentServer.DATA_DIR_PROPERTY, dir.getPath());
		}
		server = ContentServer.start();
	}

	private static ArrayList<String> titles(NewsDataModel news) {
		ArrayList<String> titles = new ArrayList<String>();
		for (DataRow row : news.getData()) titles.add(row.getValue("title"));
		return titles;
	}

	@Test
	public void feedArrivesAsItsModelThenFromTheDiskCopy() throws Exception {
		// The expected titles are read straight from the served file, in its order.
		NSArray rows = (NSArray) ((NSDictionary) com.dd.plist.PropertyListParser.parse(new File("stubs/server/data/news.plist"))).objectForKey("news");
		ArrayList<String> expected = new ArrayList<String>();
		for (int i = 0; i < rows.count(); i++) expected.add(((NSDictionary) rows.objectAtIndex(i)).objectForKey("title").toString());

		NewsDataModel fromServer = (NewsDataModel) fetch(newsUrl(1), "News", false);
		assertEquals(expected, titles(fromServer));
		// The first read must leave a disk copy for the second read to find.
		assertTrue(Cache.isOnDisk(ctx, newsUrl(1)));

		server.stop(); // the second read can only come from the disk copy
		try {
			NewsDataModel fromDisk = (NewsDataModel) fetch(newsUrl(1), "News", false);
			assertNotSame(fromServer, fromDisk);
			assertEquals(expected, titles(fromDisk));
		} finally {
			// Restarted in finally, so the tests after this one still have a server.
			server = ContentServer.start();
		}
	}

	@Test
	public void emptyOrMissingListEndsInOnDataError() throws Exception {
		// past the last page the news list is empty
		assertTrue(fetch(newsUrl(2), "News", true) instanceof EmptyPlistException);
		// read as music, the news feed has no "tracks" list
		assertTrue(fetch(newsUrl(1), "Music", true) instanceof Exception);
	}

	@Test
	public void plistPropertiesMissingKeys() throws Exception {
		String plist = "<plist version=\"1.0\"><dict><key>title</key><string>A</string>"
				+ "<key>rows</key><array><dict><key>deep</key><string>B</string></dict></array></dict></plist>";
		PlistProperties p = PlistFactory.createReader().parse(new ByteArrayInputStream(plist.getBytes("UTF-8")));
		assertEquals("A", p.getProperty("title"));
		// A missing key with a default returns that default instead of throwing.
		assertEquals("", p.getProperty("missing", ""));
		// The array comes back as a Vector holding the one nested dict.
		assertEquals(1, ((Vector<?>) p.getProperty("rows")).size());
		// The recursive lookup reaches into the array's dict to find deep.
		assertEquals("B", p.getPropertyRecursive("deep"));
		try {
			p.getProperty("deep"); // only this level is searched
			fail();
		} catch (PlistReaderException expected) {
		}
		try {
			p.getPropertyRecursive("missing");
			fail();
		} catch (PlistReaderException expected) {
		}
	}

	@Test
	public void configurationSurvivesWriteAndRead() throws Exception {
		// The bundled config is read from the APK assets, not from the server.
		ConfigurationDataModel config = new ConfigurationDataModel(ctx.getAssets().open("configuration/infoplist.xml"), ctx);
		assertTrue(FileSystemAccessor.getInstance().putObjectToFile(ctx, "config_copy", config));
		ConfigurationDataModel copy = (ConfigurationDataModel) FileSystemAccessor.getInstance().getReadFileToObject(ctx, "config_copy");
		assertEquals(config.getAppName(), copy.getAppName());
		assertEquals(config.getAppId(), copy.getAppId());
		assertEquals(config.getTabData().size(), copy.getTabData().size());
		assertEquals(config.getTheme(), copy.getTheme());
		// A file that was never written reads back as null, not as an exception.
		assertNull(FileSystemAccessor.getInstance().getReadFileToObject(ctx, "no_such_file"));
	}

	@Test
	public void nestedExtrasAndShowsWithoutAGuidAreRead() throws Exception {
		NSDictionary extras = (NSDictionary) PropertyListParser.parse(new File("stubs/server/data/extras.plist"));
		NSDictionary entry = (NSDictionary) ((NSArray) extras.objectForKey("extras")).objectAtIndex(0);
		NSDictionary child = (NSDictionary) ((NSArray) entry.objectForKey("children")).objectAtIndex(0);
		// Nesting a clone of the child under itself gives the entry three levels.
		child.put("children", new NSArray(child.clone())); // a third level
		NSDictionary tours = (NSDictionary) PropertyListParser.parse(new File("stubs/server/data/tours.plist"));
		NSArray shows = (NSArray) tours.objectForKey("shows");
		((NSDictionary) shows.objectAtIndex(0)).remove("guid");
		// The second show's guid is the one searched for below.
		String guid = ((NSDictionary) shows.objectAtIndex(1)).objectForKey("guid").toString();
		serveData("extras.plist", extras, "tours.plist", tours);
		try {
			String id = entry.objectForKey("id").toString();
			ExtrasDataModel extra = new ExtrasDataModel(ctx.getString(R.string.base_url) + ctx.getString(R.string.extras_url) + "/1/dev/" + id, ctx);
			assertEquals(child.objectForKey("title").toString(), extra.getChildren().get(id).get(0).get("title"));

			TourDataModel tour = new TourDataModel(ctx.getString(R.string.base_url) + ctx.getString(R.string.tours_url) + "/1/dev/plist/1/0", ctx);
			// Position 1 is expected even though the show before it has no guid.
			assertEquals(1, tour.getPosition(guid, tour.getTours()));
			assertEquals(guid, tour.getTour(guid).getValue("guid"));
		} finally {
			// Restores the server's default data for the tests that follow.
			serveData();
		}
	}

	@Test
	public void checkinErrorWithoutAMessageIsRead() throws Exception {
		// The plist has an error key and no message key.
		String plist = "<plist version=\"1.0\"><dict><key>error</key><string>Not signed in</string></dict></plist>";
		FoursquareCheckinDataModel checkin = new FoursquareCheckinDataModel(new ByteArrayInputStream(plist.getBytes("UTF-8")));
		assertEquals("Not signed in", checkin.getError());
		// A missing message is read as null, not as an error.
		assertNull(checkin.getMessage());
	}
}
