package com.zalralor.views;

import android.content.Context;
import android.content.res.ColorStateList;

import com.zalralor.helpers.ThemeManager;

/**
 * A tab indicator for tabs nested inside a tab: the active tab has the glossy navigation-coloured
 * background with the navigation text colour, the others the inactive tab colour.
 */
public class SubTabView extends TabView {
	public static final String TAG = SubTabView.class.getName();

	public SubTabView(Context context) {
		super(context);
	}

	@Override
	protected void applyTheme() {
		setBackgroundDrawable(states(ThemeManager.getGlossyTabBackground(true),
				ThemeManager.getTabBackground(false, true)));
		// The selected entry comes first because the first matching state wins. getDefaultColor
		// drops any states in the theme colours.
		caption.setTextColor(new ColorStateList(new int[][] {
				new int[] { android.R.attr.state_selected },
				new int[] {}
			}, new int[] { ThemeManager.getNavigationTextColor().getDefaultColor(),
				ThemeManager.getListTextColorTitle().getDefaultColor() }));
	}
}
