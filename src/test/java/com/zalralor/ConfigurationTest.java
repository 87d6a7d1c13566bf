/*
 * Checks how ConfigurationManager.getConfig chooses and shapes its config. Each check either
 * starts the content server on a data folder holding only a chosen dynamic_config.plist or cuts
 * the network, then reads the result. Every test begins with the static confMan cleared and the
 * saved copy deleted, so getConfig builds anew; tests that build more than one config clear it
 * again in between. The server is stopped after each test, and the data-folder system property is
 * cleared with it.
 */
package com.zalralor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.telephony.TelephonyManager;

import com.dd.plist.NSArray;
import com.dd.plist.NSDictionary;
import com.dd.plist.PropertyListParser;
import com.zalralor.helpers.ConfigurationManager;

import contentserver.ContentServer;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** ConfigurationManager.getConfig: which config wins, the tab split and the tab colours. */
@RunWith(RobolectricTestRunner.class)
public class ConfigurationTest {

	private final Context ctx = RuntimeEnvironment.getApplication();
	private ContentServer server;

	@Before
	public void newStart() throws Exception {
		// Without this, a config built by an earlier test would be returned unchanged.
		forgetConfig();
		shadowOf((TelephonyManager) ctx.getSystemService(Context.TELEPHONY_SERVICE)).setDeviceId("test-device");
		// The saved copy written by an earlier test would otherwise be used when a test runs
		// offline.
		new File(ctx.getFilesDir(), "dynamic_config").delete();
	}

	@After
	public void stopServer() {
		// Null when the test never served a config.
		if (server != null) server.stop();
		System.clearProperty(ContentServer.DATA_DIR_PROPERTY);
	}

	private static NSDictionary served() throws Exception {
		return (NSDictionary) PropertyListParser.parse(new File("stubs/server/data/dynamic_config.plist"));
	}

	/** Serves the given dynamic config from a data folder of its own, then asks for the config. */
	private ConfigurationManager configServing(NSDictionary dynamic) throws Exception {
		File dir = Files.createTempDirectory("data").toFile();
		PropertyListParser.saveAsXML(dynamic, new File(dir, "dynamic_config.plist"));
		// The property must be set before start, because the server reads its data folder when it
		// starts.
		System.setProperty(ContentServer.DATA_DIR_PROPERTY, dir.getPath());
		server = ContentServer.start();
		return ConfigurationManager.getConfig(ctx);
	}

	private ConfigurationManager configOffline() throws Exception {
		// Cleared first, so the config is rebuilt offline instead of returning the one built while
		// online.
		forgetConfig();
		// A null active network makes the device look offline to anything that asks
		// ConnectivityManager.
		shadowOf((ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		return ConfigurationManager.getConfig(ctx);
	}

	/** The next getConfig builds the config anew, as at the app's start. */
	private static void forgetConfig() throws Exception {
		// confMan is a private static, so reflection sets it to null on the class itself, not on
		// an instance.
		Field confMan = ConfigurationManager.class.getDeclaredField("confMan");
		confMan.setAccessible(true);
		confMan.set(null, null);
	}

	@Test
	public void servedConfigIsUsedAndSaved() throws Exception {
		assertEquals("NinjaTune Live", configServing(served()).getBandName());
		// A non-empty file shows the served config was also saved to the files dir.
		assertTrue(new File(ctx.getFilesDir(), "dynamic_config").length() > 0);
	}

	@Test
	public void offlineTheSavedCopyElseTheBundledConfig() throws Exception {
		// Serving once leaves a saved copy behind for the first offline read.
		configServing(served());
		assertEquals("NinjaTune Live", configOffline().getBandName());

		// With the saved copy gone, the only source left offline is the bundled asset.
		new File(ctx.getFilesDir(), "dynamic_config").delete();
		NSDictionary bundled = (NSDictionary) PropertyListParser.parse(new File("src/main/assets/configuration/infoplist.xml"));
		assertEquals(bundled.objectForKey("CFBundleDisplayName").toString(), configOffline().getBandName());
	}

	@Test
	public void servedConfigWithoutBandIdGivesTheBundledOne() throws Exception {
		NSDictionary dynamic = served();
		// Without kBandID the served config is not used, so the expected name is the bundled one.
		dynamic.remove("kBandID");
		assertEquals("NinjaTune", configServing(dynamic).getBandName());
	}

	@Test
	public void sixOrMoreTabsSplitIntoNavigationAndMore() throws Exception {
		ConfigurationManager config = configServing(served());
		ArrayList<String> sections = new ArrayList<String>();
		// Each tab's kTabController is mapped through the section map, so sections follow the
		// served tab order.
		for (Object tab : ((NSArray) served().objectForKey("kTabData")).getArray()) {
			sections.add(config.getIPhoneToAndroidSectionMap().get(((NSDictionary) tab).objectForKey("kTabController").toString()));
		}
		// The served data must hold at least six tabs, or the split below is never exercised.
		assertTrue(sections.size() >= 6);
		// The first four sections, then More, go to navigation; the rest go to More. With seven
		// tabs, navigation is tabs 0 to 3 plus More, and More holds tabs 4 to 6.
		ArrayList<String> nav = new ArrayList<String>(sections.subList(0, 4));
		nav.add("More");
		assertEquals(nav, config.getNavSectionNames());
		assertEquals(sections.subList(4, sections.size()), config.getMoreSectionNames());
	}

	@Test
	public void fiveTabsAllGoToNavigationWithoutMore() throws Exception {
		NSDictionary dynamic = served();
		// Arrays.copyOf keeps only the first five served tabs.
		NSArray tabs = new NSArray(Arrays.copyOf(((NSArray) dynamic.objectForKey("kTabData")).getArray(), 5));
		dynamic.put("kTabData", tabs);
		ConfigurationManager config = configServing(dynamic);
		ArrayList<String> sections = new ArrayList<String>();
		for (Object tab : tabs.getArray()) {
			sections.add(config.getIPhoneToAndroidSectionMap().get(((NSDictionary) tab).objectForKey("kTabController").toString()));
		}
		assertEquals(sections, config.getNavSectionNames());
		// With five tabs, every one fits in navigation and no More entry is added.
		assertTrue(config.getMoreSectionNames().isEmpty());
	}

	private static NSDictionary rgb(int r, int g, int b) {
		NSDictionary c = new NSDictionary();
		c.put("red", String.valueOf(r));
		c.put("green", String.valueOf(g));
		c.put("blue", String.valueOf(b));
		// Alpha is fixed at 255, so only red, green and blue vary between cases.
		c.put("alpha", "255");
		return c;
	}

	/** The tab colours that come out of a config whose active and inactive tab colours are given. */
	private int[] tabColours(NSDictionary active, NSDictionary inactive) throws Exception {
		forgetConfig();
		// configServing starts a new server, so the previous one is stopped first.
		if (server != null) server.stop();
		NSDictionary dynamic = served();
		NSDictionary theme = (NSDictionary) dynamic.objectForKey("kThemeData");
		// kTabBackgroundColor is the active colour and kLightBackgroundColor the inactive one,
		// matching the getter order returned below.
		theme.put("kTabBackgroundColor", active);
		theme.put("kLightBackgroundColor", inactive);
		ConfigurationManager config = configServing(dynamic);
		return new int[] {config.getTabBackground(), config.getTabBackgroundIntactive()};
	}

	/**
	 * Worked cases: two whites give an active of 255 and an inactive of 200; two blacks give an
	 * active of 50 and an inactive of 0; an active of 20 with an inactive of 230 come back
	 * swapped.
	 */
	@Test
	public void equalOrInvertedTabColoursAreToldApart() throws Exception {
		// equal and bright: the inactive one is darkened
		assertTrue(Arrays.equals(new int[] {Color.rgb(255, 255, 255), Color.rgb(200, 200, 200)},
				tabColours(rgb(255, 255, 255), rgb(255, 255, 255))));
		// equal and dark: the active one is lightened
		assertTrue(Arrays.equals(new int[] {Color.rgb(50, 50, 50), Color.rgb(0, 0, 0)},
				tabColours(rgb(0, 0, 0), rgb(0, 0, 0))));
		// active darker than inactive: they are swapped
		assertTrue(Arrays.equals(new int[] {Color.rgb(230, 230, 230), Color.rgb(20, 20, 20)},
				tabColours(rgb(20, 20, 20), rgb(230, 230, 230))));
	}
}
