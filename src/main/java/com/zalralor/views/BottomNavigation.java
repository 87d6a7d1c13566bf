package com.zalralor.views;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zalralor.NinjaTune.Categories;
import com.zalralor.NinjaTune.R;
import com.zalralor.helpers.ConfigurationManager;
import com.zalralor.helpers.GraphicsHelper;
import com.zalralor.helpers.Logger;
import com.zalralor.helpers.StringHelper;
import com.zalralor.helpers.ThemeManager;
import com.zalralor.helpers.Utils;
import com.zalralor.models.DataRow;

import java.util.ArrayList;

/**
 * The bottom tab bar: one button per navigation section of the configuration, with the section's
 * icon and title, the current section marked. A tap starts the section the way the launcher does;
 * "More" lists the remaining sections in a dialog. init only builds views, so it may run on a
 * worker thread before the bar is attached.
 */
public class BottomNavigation extends LinearLayout {
	public static final String TAG = BottomNavigation.class.getName();

	private static final String MORE = "More";
	private static final String WEB_CONTROLLER = "MRWebController";
	private static final String CATEGORIES_PREFIX = "Categories_";

	private Context context;
	private ConfigurationManager confMan;

	public BottomNavigation(Context context) {
		super(context);
		this.context = context;
		confMan = ConfigurationManager.getConfig(context);
		setOrientation(HORIZONTAL);
		setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
	}

	/**
	 * @param selectedSection the section to mark as current ("More" for a section listed under
	 *            More); a name that is not a navigation section marks none
	 */
	public void init(String selectedSection) {
		ArrayList<String> sections = confMan.getNavSectionNames();
		ArrayList<Integer> tabIndexes = getMappedTabIndexes();

		// Each non-More section i uses tabIndexes.get(i), which throws if fewer tabs are mapped
		// than sections come before More.
		for (int i = 0; i < sections.size(); i++) {
			final String section = sections.get(i);
			final boolean isMore = MORE.equals(section);
			// The navigation sections are the first mapped tabs, in order, plus More at the end.
			final int tabIndex = isMore ? -1 : tabIndexes.get(i);
			// A null selectedSection marks no button.
			boolean selected = section.equals(selectedSection);

			String title;
			String controller;
			if (isMore) {
				title = context.getString(R.string.more);
				controller = MORE;
			} else {
				title = getTabValue(tabIndex, "kTabDisplayName");
				controller = getTabValue(tabIndex, "kTabController");
			}

			View button = makeButton(title, controller, selected);
			if (isMore) {
				button.setOnClickListener(new OnClickListener() {
					public void onClick(View v) {
						showMore();
					}
				});
			} else if (!selected) {
				button.setOnClickListener(new OnClickListener() {
					public void onClick(View v) {
						startSection(section, tabIndex);
					}
				});
			}
			addView(button);
		}
	}

	private View makeButton(String title, String controller, boolean selected) {
		LinearLayout button = new LinearLayout(context);
		button.setOrientation(VERTICAL);
		button.setGravity(Gravity.CENTER);
		int padding = GraphicsHelper.getScaledSizeBasedOnDensity(3, context);
		button.setPadding(padding, padding, padding, padding);
		// Width 0 with weight 1 gives every button an equal share of the bar.
		button.setLayoutParams(new LinearLayout.LayoutParams(0, LayoutParams.MATCH_PARENT, 1f));
		button.setBackgroundDrawable(ThemeManager.getNavigationColorStates(ThemeManager.NO_ALPHA));
		button.setClickable(true);
		button.setSelected(selected);

		// Without an icon entry for the controller, the button shows only its label.
		if (controller != null && ConfigurationManager.activity_icons.containsKey(controller)) {
			ImageView icon = new ImageView(context);
			int size = GraphicsHelper.getScaledSizeBasedOnDensity(28, context);
			icon.setLayoutParams(new LinearLayout.LayoutParams(size, size));
			icon.setImageResource(ConfigurationManager.activity_icons.get(controller));
			button.addView(icon);
		}

		TextView label = new TextView(context);
		label.setText(title);
		label.setTextSize(TypedValue.COMPLEX_UNIT_SP, 11);
		label.setTextColor(ThemeManager.getNavigationTextColor());
		label.setGravity(Gravity.CENTER);
		label.setSingleLine(true);
		label.setEllipsize(TextUtils.TruncateAt.END);
		button.addView(label);

		return button;
	}

	/**
	 * Lists the More sections and starts the one picked.
	 */
	private void showMore() {
		final ArrayList<String> sections = confMan.getMoreSectionNames();
		ArrayList<Integer> tabIndexes = getMappedTabIndexes();
		// The More sections are the last mapped tabs, in order.
		final int first = tabIndexes.size() - sections.size();
		final int[] indexes = new int[sections.size()];
		String[] titles = new String[sections.size()];
		for (int i = 0; i < sections.size(); i++) {
			indexes[i] = tabIndexes.get(first + i);
			titles[i] = getTabValue(indexes[i], "kTabDisplayName");
		}

		new AlertDialog.Builder(context)
				.setTitle(R.string.more)
				.setItems(titles, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						startSection(sections.get(which), indexes[which]);
					}
				})
				.show();
	}

	/**
	 * Starts a section like the launcher (LauncherHorizontalView's OnLauncherClickListener).
	 */
	private void startSection(String section, int tabIndex) {
		try {
			Class<?> c;
			// contains, not startsWith: "Categories_" anywhere in the name counts.
			if (section.contains(CATEGORIES_PREFIX)) {
				c = Categories.class;
			} else if (WEB_CONTROLLER.equals(getTabValue(tabIndex, "kTabController"))) {
				// A web tab opens its kUrl with ACTION_VIEW. NEW_TASK lets this start from a
				// context that is not an Activity.
				Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(getTabValue(tabIndex, "kUrl")));
				i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				context.startActivity(i);
				return;
			} else {
				// The class is the package name plus the section with its spaces removed, e.g.
				// "Top News" gives "<package>.TopNews".
				c = Class.forName(StringHelper.buildString(context.getPackageName(), ".",
						StringHelper.removeSpaces(section)));
			}

			Intent i = new Intent(context, c);
			// The index into the tab data, not the section's position in the bar.
			i.putExtra("com.zalralor.application.activityIndex", tabIndex);
			String categoryId = getTabValue(tabIndex, "category_id");
			if (!Utils.isEmpty(categoryId)) {
				i.putExtra("com.zalralor.application.categoryId", categoryId);
			}
			if (section.contains(CATEGORIES_PREFIX)) {
				i.putExtra("com.zalralor.application.tabType", section);
				i.putExtra("com.zalralor.application.parentId", ConfigurationManager.ROOT_CATEGORY_ID);
			}
			context.startActivity(i);
		} catch (Exception e) {
			Logger.loge(TAG, e.getMessage());
		}
	}

	/**
	 * @return the indexes in the tab data of the tabs whose controller maps to a section, in order
	 */
	private ArrayList<Integer> getMappedTabIndexes() {
		ArrayList<DataRow> tabData = confMan.getTabData();
		ArrayList<Integer> indexes = new ArrayList<Integer>();
		for (int i = 0; i < tabData.size(); i++) {
			// Tabs whose controller has no section in the map are skipped, so a tab's index can
			// exceed its position among sections.
			String section = confMan.getIPhoneToAndroidSectionMap().get(tabData.get(i).getValue("kTabController"));
			if (!Utils.isEmpty(section)) {
				indexes.add(i);
			}
		}
		return indexes;
	}

	private String getTabValue(int tabIndex, String key) {
		return confMan.getTabData().get(tabIndex).getValue(key);
	}
}
