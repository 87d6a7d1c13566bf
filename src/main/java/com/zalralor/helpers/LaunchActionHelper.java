package com.zalralor.helpers;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.Gravity;
import android.widget.Toast;

import com.zalralor.NinjaTune.Categories;
import com.zalralor.NinjaTune.R;
import com.zalralor.models.DataRow;
import com.zalralor.views.MoroToast;

import java.util.ArrayList;

/**
 * Opens what the URL of a tapped row names; constructing it does the work. The URL is either a
 * section (an iPhone controller name such as "NewsViewController" or an Android section name such
 * as "News"), which starts that section's screen the way the launcher does, or a link, which is
 * opened with ACTION_VIEW. Anything that cannot be opened shows the dead-link toast. The context
 * may be an application context, so every start uses FLAG_ACTIVITY_NEW_TASK.
 */
public class LaunchActionHelper {

	public static final String TAG = LaunchActionHelper.class.getName();

	private static final String WEB_CONTROLLER = "MRWebController";
	private static final String CATEGORIES_PREFIX = "Categories_";

	private Context context;

	/**
	 * @param sourceSection
	 *            the section the row belongs to (only logged)
	 * @param title
	 *            the row's title, passed to a section screen as its header title
	 */
	public LaunchActionHelper(Context context, String url, String sourceSection, String title) {
		this.context = context;
		Logger.logd(TAG, StringHelper.buildString(sourceSection, " -> ", url));

		Intent intent = null;
		// A null URL is treated as empty and ends with the dead-link toast.
		String action = url == null ? "" : url.trim();
		ConfigurationManager confMan = ConfigurationManager.getConfig(context);
		// Section lookup comes first. A name in the section maps opens that screen, even if it
		// would also parse as a link.
		String section = confMan == null ? null : getSection(confMan, action);

		if (section != null) {
			intent = getSectionIntent(confMan, section, title);
		} else if (!Utils.isEmpty(action)) {
			Uri uri = Uri.parse(action);
			if (uri.getScheme() == null) {
				uri = Uri.parse(StringHelper.buildString("http://", action));
			}
			// Checking first means a URI that no app handles shows the toast instead of throwing.
			if (Utils.isIntentAvailable(context, Intent.ACTION_VIEW, uri)) {
				intent = new Intent(Intent.ACTION_VIEW, uri);
			}
		}

		if (intent == null) {
			MoroToast.makeText(context, R.string.link_dead, Toast.LENGTH_SHORT, Gravity.CENTER);
			return;
		}
		// setFlags replaces any flags set earlier. NEW_TASK is required when the context is not an
		// activity.
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		try {
			// A screen class that exists but is not declared in the manifest throws here, and that
			// shows the toast.
			context.startActivity(intent);
		} catch (Exception e) {
			Logger.loge(TAG, e.getMessage());
			MoroToast.makeText(context, R.string.link_dead, Toast.LENGTH_SHORT, Gravity.CENTER);
		}
	}

	/**
	 * @return the Android section the action names, or null if it names none.
	 */
	private String getSection(ConfigurationManager confMan, String action) {
		// The web controller is kept out of section lookup, so it falls through to link handling.
		if (Utils.isEmpty(action) || WEB_CONTROLLER.equals(action)) {
			return null;
		}
		// iPhone names are looked up first, for example "NewsViewController". An Android name is
		// accepted as-is when it is a key of the reverse map.
		String section = confMan.getIPhoneToAndroidSectionMap().get(action);
		if (!Utils.isEmpty(section)) {
			return section;
		}
		if (confMan.getAndroidToIPhoneSectionMap().containsKey(action)) {
			return action;
		}
		return null;
	}

	/**
	 * Builds the intent the launcher would send for the section (LauncherHorizontalView's
	 * OnLauncherClickListener), using the configured tab of that section when there is one.
	 *
	 * @return the intent, or null if no screen class exists for the section.
	 */
	private Intent getSectionIntent(ConfigurationManager confMan, String section, String title) {
		Class<?> c;
		// Every section containing "Categories_" shares one screen. The others load a class named
		// after the section without spaces: "My Music" becomes "MyMusic" after the package name.
		if (section.contains(CATEGORIES_PREFIX)) {
			c = Categories.class;
		} else {
			try {
				c = Class.forName(StringHelper.buildString(context.getPackageName(), ".",
						StringHelper.removeSpaces(section)));
			} catch (ClassNotFoundException e) {
				Logger.loge(TAG, StringHelper.buildString("no screen for section ", section));
				return null;
			}
		}

		Intent intent = new Intent(context, c);
		int index = getTabIndex(confMan, section);
		if (index > -1) {
			intent.putExtra("com.zalralor.application.activityIndex", index);
			// getTabIndex skips null rows, so the row at index is never null.
			String categoryId = confMan.getTabData().get(index).getValue("category_id");
			if (!Utils.isEmpty(categoryId)) {
				intent.putExtra("com.zalralor.application.categoryId", categoryId);
			}
		}
		if (section.contains(CATEGORIES_PREFIX)) {
			intent.putExtra("com.zalralor.application.tabType", section);
			// Starting at the root category opens the top level of the tree.
			intent.putExtra("com.zalralor.application.parentId", ConfigurationManager.ROOT_CATEGORY_ID);
		}
		if (!Utils.isEmpty(title)) {
			intent.putExtra("com.zalralor.application.title", title);
		}
		return intent;
	}

	/**
	 * @return the index of the first tab whose controller maps to the section, or -1.
	 */
	private int getTabIndex(ConfigurationManager confMan, String section) {
		ArrayList<DataRow> tabData = confMan.getTabData();
		if (tabData == null) {
			return -1;
		}
		for (int i = 0; i < tabData.size(); i++) {
			String controller = tabData.get(i) == null ? null : tabData.get(i).getValue("kTabController");
			// The first match wins when several tabs map to the same section.
			if (controller != null && section.equals(confMan.getIPhoneToAndroidSectionMap().get(controller))) {
				return i;
			}
		}
		return -1;
	}
}
