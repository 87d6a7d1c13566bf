package com.zalralor.NinjaTune;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.dd.plist.NSDictionary;
import com.zalralor.AppTest;

import java.util.Arrays;
import java.util.List;

import org.junit.Test;

/** The start: the launcher opens the home screen of the config's tier, and what it offers. */
public class HomeTest extends AppTest {

	/** The clickable wrapper of the header button that shows the icon, or null. */
	private static View headerButton(View view, int icon) {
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
		return shadowOf(from).getNextStartedActivity().getComponent().getClassName();
	}

	@Test
	public void coreConfigOpensHomeWithItsSectionsAndHeaderButtons() throws Exception {
		NSDictionary config = servedConfig();
		config.put("kHomeActionType", "qr");
		serveConfig(config);
		Activity home = launch();
		assertEquals(Home.class, home.getClass());
		View root = home.getWindow().getDecorView();
		List<String> texts = texts(root);
		assertTrue(texts.toString(), texts.containsAll(Arrays.asList("NinjaTune Live", "Home", "Music", "News", "Videos", "More")));

		headerButton(root, R.drawable.qr_icon2x).performClick();
		assertEquals(QRActivityStarter.class.getName(), nextScreen(home));
		assertNull(headerButton(root, R.drawable.checkin_icon2x));
		headerButton(root, R.drawable.activity_icon2x).performClick();
		assertEquals(Updates.class.getName(), nextScreen(home));
	}
}
