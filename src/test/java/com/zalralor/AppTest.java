package com.zalralor;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.TabActivity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TabHost;
import android.widget.TextView;

import com.dd.plist.NSDictionary;
import com.dd.plist.PropertyListParser;
import com.zalralor.NinjaTune.Launcher;
import com.zalralor.framework.AbstractHome;
import com.zalralor.helpers.ConfigurationManager;

import contentserver.ContentServer;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/**
 * What the app's tests share: the stand-in content server, a new start of the app for each test,
 * starting screens as Android would, and waiting for the app's threads.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {

	protected final Context ctx = RuntimeEnvironment.getApplication();
	protected ContentServer server;

	@Before
	public void startApp() throws Exception {
		server = ContentServer.start();
		Field confMan = ConfigurationManager.class.getDeclaredField("confMan");
		confMan.setAccessible(true);
		confMan.set(null, null);
		AbstractHome.APPLICATION_CONTEXT = null;
		shadowOf((TelephonyManager) ctx.getSystemService(Context.TELEPHONY_SERVICE)).setDeviceId("test-device");
	}

	@After
	public void stopServer() {
		server.stop();
		System.clearProperty(ContentServer.DATA_DIR_PROPERTY);
	}

	/** The served dynamic config, to change before serving it with {@link #serveConfig}. */
	protected static NSDictionary servedConfig() throws Exception {
		return (NSDictionary) PropertyListParser.parse(new File("stubs/server/data/dynamic_config.plist"));
	}

	/** Restarts the stand-in server with the same data but the given dynamic config. */
	protected void serveConfig(NSDictionary config) throws Exception {
		File dir = Files.createTempDirectory("data").toFile();
		for (File f : new File("stubs/server/data").listFiles()) Files.copy(f.toPath(), new File(dir, f.getName()).toPath());
		PropertyListParser.saveAsXML(config, new File(dir, "dynamic_config.plist"));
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
		return startNext(launcher);
	}

	/** Starts the screen that the given one asked for last, as Android would. */
	protected static Activity startNext(Activity from) throws Exception {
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

	/**
	 * Starts the content of a tab screen's tab, which the host does itself here (see
	 * ../shared/HOST.md): the tab's own Intent, with the tab screen as its parent.
	 */
	@SuppressWarnings("unchecked")
	protected static Activity startTab(TabActivity host, String tag) throws Exception {
		for (Object spec : (List<Object>) field(host.getTabHost(), "mTabSpecs")) {
			if (tag.equals(((TabHost.TabSpec) spec).getTag())) {
				Intent intent = (Intent) field(field(spec, "mContentStrategy"), "mIntent");
				Class<? extends Activity> screen = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
				ActivityController<? extends Activity> tab = Robolectric.buildActivity(screen, intent);
				shadowOf(tab.get()).setParent(host);
				tab.setup();
				settle();
				return tab.get();
			}
		}
		throw new AssertionError("no tab " + tag);
	}

	private static Object field(Object o, String name) throws Exception {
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
		for (int i = 0; i < 10; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(50);
		}
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Waits, up to 20 seconds, for what the app does on its threads. */
	protected static void waitFor(Callable<Boolean> done) throws Exception {
		for (int i = 0; i < 400; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			if (done.call()) return;
			Thread.sleep(50);
		}
		assertTrue("timed out", done.call());
	}

	/** The texts a screen shows, in view order. */
	protected static List<String> texts(View view) {
		List<String> texts = new ArrayList<String>();
		collect(view, texts);
		return texts;
	}

	private static void collect(View view, List<String> texts) {
		if (view.getVisibility() != View.VISIBLE) return;
		if (view instanceof TextView && ((TextView) view).getText().length() > 0) texts.add(((TextView) view).getText().toString());
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) collect(((ViewGroup) view).getChildAt(i), texts);
		}
	}
}
