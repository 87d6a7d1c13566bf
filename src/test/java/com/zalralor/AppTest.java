package com.zalralor;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.LocalActivityManager;
import android.app.TabActivity;
import android.content.Context;
import android.content.Intent;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.TabHost;
import android.widget.TextView;

import com.dd.plist.NSDictionary;
import com.dd.plist.NSObject;
import com.dd.plist.PropertyListParser;
import com.zalralor.NinjaTune.Launcher;
import com.zalralor.framework.AbstractHome;
import com.zalralor.helpers.ConfigurationManager;
import com.zalralor.helpers.LockedFileManager;
import com.zalralor.helpers.MenuManager;
import com.zalralor.helpers.ThemeManager;
import com.zalralor.streaming.MediaStreamer3;

import contentserver.ContentServer;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivityGroup;
import org.robolectric.shadows.ShadowViewGroup;

/**
 * What the app's tests share: the stand-in content server, a new start of the app for each test,
 * starting screens as Android would, and waiting for the app's threads.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {AppTest.RealTabActivity.class, AppTest.RealTabHost.class, AppTest.RealTabSpec.class,
		AppTest.TabContentByTheHost.class, AppTest.MediaScanner.class})
public abstract class AppTest {

	/**
	 * Robolectric's own TabActivity, TabHost and TabSpec shadows hand out a TabHost apart from the
	 * layout's and never set it up, so clearAllTabs fails; these leave the classes to their real code.
	 */
	@Implements(TabActivity.class)
	public static class RealTabActivity extends ShadowActivityGroup {
	}

	@Implements(TabHost.class)
	public static class RealTabHost extends ShadowViewGroup {
	}

	@Implements(TabHost.TabSpec.class)
	public static class RealTabSpec {
	}

	/**
	 * Robolectric doesn't start a tab's Intent content (../shared/HOST.md), so the host starts it
	 * itself, with the same Intent and the tab screen as its parent, and hands the TabHost its window.
	 */
	@Implements(LocalActivityManager.class)
	public static class TabContentByTheHost {
		@RealObject
		private LocalActivityManager manager;
		/**
		 * Keyed by the id LocalActivityManager receives, which TabHost sets to the tab's tag.
		 * startTab looks tabs up by that tag.
		 */
		private final Map<String, ActivityController<? extends Activity>> started = new HashMap<String, ActivityController<? extends Activity>>();
		private ActivityController<? extends Activity> resumed;

		/**
		 * As LocalActivityManager does: a tab's screen is kept, unless its Intent changes or clears
		 * the top, and the screen of the tab shown is the one resumed.
		 */
		@Implementation
		@SuppressWarnings("unchecked")
		protected Window startActivity(String id, Intent intent) throws Exception {
			ActivityController<? extends Activity> tab = started.get(id);
			// Switching tabs pauses the screen that was showing before another one is resumed or
			// created.
			if (resumed != null && resumed != tab) resumed.pause();
			// filterEquals compares action, data, type, class and categories, but not extras. An
			// intent that differs only in extras reuses the kept screen.
			if (tab == null || !tab.get().getIntent().filterEquals(intent) || (intent.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0) {
				Class<? extends Activity> screen = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
				tab = Robolectric.buildActivity(screen, intent);
				// Without this, the tab screen's getParent would be null instead of the tab host
				// screen.
				shadowOf(tab.get()).setParent((Activity) field(manager, "mParent"));
				started.put(id, tab.create().start().postCreate(null).resume());
			} else if (resumed != tab) {
				tab.resume();
			}
			resumed = tab;
			((ShadowActivityGroup) Shadow.extract(field(manager, "mParent"))).setCurrentActivity(tab.get());
			// TabHost puts this window's decor view into its content area.
			return tab.get().getWindow();
		}
	}

	protected final Context ctx = RuntimeEnvironment.getApplication();
	protected ContentServer server;

	/**
	 * Each test is a new start of the app, as in a new process: the classes that keep the app's
	 * state in statics start empty, and the config is made from the stand-in server.
	 */
	@Before
	public void startApp() throws Exception {
		server = ContentServer.start();
		shadowOf((TelephonyManager) ctx.getSystemService(Context.TELEPHONY_SERVICE)).setDeviceId("test-device");
		// destroy runs on the old instance before the static is cleared, because afterwards
		// getInstance can no longer reach it.
		if (MediaStreamer3.getInstance() != null) MediaStreamer3.getInstance().destroy(true);
		setField(MediaStreamer3.class, null, "ms3", null);
		setField(LockedFileManager.class, null, "lockedMan", null);
		// Must be set before bindConfig, which builds the config from this context.
		AbstractHome.APPLICATION_CONTEXT = ctx;
		forgetConfig();
		bindConfig();
	}

	@After
	public void stopServer() {
		server.stop();
		// Cleared so the next test's server, and serveData's copy, start from the default data
		// folder.
		System.clearProperty(ContentServer.DATA_DIR_PROPERTY);
	}

	private static void forgetConfig() throws Exception {
		// getConfig builds the config anew on its next call after this field is cleared.
		setField(ConfigurationManager.class, null, "confMan", null);
	}

	/** The classes that take the config into statics when they load get the current one. */
	private static void bindConfig() throws Exception {
		ConfigurationManager config = ConfigurationManager.getConfig(AbstractHome.APPLICATION_CONTEXT);
		// ThemeManager's fields are static, so no instance is passed. MenuManager's are instance
		// fields on its singleton.
		setField(ThemeManager.class, null, "context", AbstractHome.APPLICATION_CONTEXT);
		setField(ThemeManager.class, null, "confMan", config);
		setField(MenuManager.class, MenuManager.getInstance(), "context", AbstractHome.APPLICATION_CONTEXT);
		setField(MenuManager.class, MenuManager.getInstance(), "confMan", config);
	}

	private static void setField(Class<?> type, Object o, String name, Object value) throws Exception {
		Field f = type.getDeclaredField(name);
		f.setAccessible(true);
		f.set(o, value);
	}

	/** The device's media scanner: it connects at once, and a scan ends with the file's Uri. */
	@Implements(MediaScannerConnection.class)
	public static class MediaScanner {
		@RealObject
		private MediaScannerConnection connection;

		/**
		 * Reports the connection at once, on the calling thread.
		 */
		@Implementation
		protected void connect() throws Exception {
			((MediaScannerConnection.MediaScannerConnectionClient) field(connection, "mClient")).onMediaScannerConnected();
		}

		/**
		 * Every scan succeeds, and its Uri is the file's own path.
		 */
		@Implementation
		protected void scanFile(String path, String mimeType) throws Exception {
			((MediaScannerConnection.MediaScannerConnectionClient) field(connection, "mClient")).onScanCompleted(path, Uri.fromFile(new File(path)));
		}

		/**
		 * Does nothing: no connection was ever opened.
		 */
		@Implementation
		protected void disconnect() {
		}
	}

	/** The served dynamic config, to change before serving it with {@link #serveConfig}. */
	protected static NSDictionary servedConfig() throws Exception {
		return (NSDictionary) PropertyListParser.parse(new File("stubs/server/data/dynamic_config.plist"));
	}

	/** Restarts the stand-in server with the same data but the given dynamic config. */
	protected void serveConfig(NSDictionary config) throws Exception {
		// Only the server changes here. ThemeManager and MenuManager keep the old config until
		// bindConfig runs, as launch does.
		serveData("dynamic_config.plist", config);
		forgetConfig();
	}

	/** Restarts the stand-in server on its data with one data file replaced. */
	protected void serveData(String file, NSObject root) throws Exception {
		// Copies from the folder now being served, so replacements from earlier calls in the same
		// test are kept.
		File from = new File(System.getProperty(ContentServer.DATA_DIR_PROPERTY, ContentServer.DEFAULT_DATA_DIR));
		File dir = Files.createTempDirectory("data").toFile();
		for (File f : from.listFiles()) Files.copy(f.toPath(), new File(dir, f.getName()).toPath());
		PropertyListParser.saveAsXML(root, new File(dir, file));
		// The server is stopped before the property changes, and the new start reads the new
		// folder.
		server.stop();
		System.setProperty(ContentServer.DATA_DIR_PROPERTY, dir.getPath());
		server = ContentServer.start();
	}

	/** Runs the launcher as the app starts and returns the screen it opened. */
	protected Activity launch() throws Exception {
		final Activity launcher = Robolectric.buildActivity(Launcher.class).setup().get();
		waitFor(new Callable<Boolean>() {
			public Boolean call() { return launcher.isFinishing(); }
		});
		// Bound again after the launcher has run, so the managers hold the config getConfig
		// returns now.
		bindConfig();
		return startNext(launcher);
	}

	/** Starts the screen that the given one asked for last, as Android would. */
	protected static Activity startNext(Activity from) throws Exception {
		// Only the most recent start request of the screen is used. Earlier ones are ignored.
		Intent next = shadowOf(from).getNextStartedActivity();
		assertNotNull("no screen was started", next);
		return start(next);
	}

	/** Starts the screen the intent names and lets its first loads finish. */
	@SuppressWarnings("unchecked")
	protected static Activity start(Intent intent) throws Exception {
		Class<? extends Activity> screen = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
		Activity activity = Robolectric.buildActivity(screen, intent).setup().get();
		settle();
		return activity;
	}

	/** Shows a tab screen's tab and returns the screen that is its content. */
	protected static Activity startTab(TabActivity host, String tag) throws Exception {
		host.getTabHost().setCurrentTabByTag(tag);
		settle();
		// Present only if the LocalActivityManager shadow started this tab, so a tag that was
		// never shown fails here.
		ActivityController<? extends Activity> tab = ((TabContentByTheHost) Shadow.extract(host.getLocalActivityManager())).started.get(tag);
		assertNotNull("no tab " + tag, tab);
		return tab.get();
	}

	private static Object field(Object o, String name) throws Exception {
		// getDeclaredField sees only a class's own fields, so the search walks up through the
		// superclasses. A name found nowhere throws NoSuchFieldException.
		for (Class<?> c = o.getClass(); c != null; c = c.getSuperclass()) {
			try {
				Field f = c.getDeclaredField(name);
				f.setAccessible(true);
				return f.get(o);
			} catch (NoSuchFieldException e) {
				// look in the superclass
			}
		}
		throw new NoSuchFieldException(name);
	}

	/** Lets the app's threads run, and runs what they posted to the UI thread. */
	protected static void settle() throws Exception {
		// Ten rounds of about 50 ms give background threads roughly half a second. Each round runs
		// what they posted to the UI thread.
		for (int i = 0; i < 10; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(50);
		}
		// Runs what was posted during the last sleep.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Waits, up to a minute, for what the app does on its threads. */
	protected static void waitFor(Callable<Boolean> done) throws Exception {
		// 1200 rounds of 50 ms make the one-minute limit.
		for (int i = 0; i < 1200; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			if (done.call()) return;
			Thread.sleep(50);
		}
		// Checked once more, so work that finishes during the last sleep still passes.
		assertTrue("timed out", done.call());
	}

	/** The texts a screen shows, in view order. */
	protected static List<String> texts(View view) {
		List<String> texts = new ArrayList<String>();
		collect(view, texts);
		return texts;
	}

	private static void collect(View view, List<String> texts) {
		// A view that is INVISIBLE or GONE hides its whole subtree. Empty texts are left out.
		if (view.getVisibility() != View.VISIBLE) return;
		if (view instanceof TextView && ((TextView) view).getText().length() > 0) texts.add(((TextView) view).getText().toString());
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) collect(((ViewGroup) view).getChildAt(i), texts);
		}
	}
}
