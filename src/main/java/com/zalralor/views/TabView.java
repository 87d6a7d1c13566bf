package com.zalralor.views;

import android.content.Context;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zalralor.helpers.GraphicsHelper;
import com.zalralor.helpers.ThemeManager;

/**
 * A TabHost tab indicator showing a caption on the themed tab background. TabWidget marks the
 * current tab as selected, which switches to the active background.
 */
public class TabView extends LinearLayout {
	public static final String TAG = TabView.class.getName();

	protected TextView caption;

	public TabView(Context context) {
		super(context);
		setGravity(Gravity.CENTER);
		// Keeps short captions at least 36dp high.
		setMinimumHeight(GraphicsHelper.getScaledSizeBasedOnDensity(36, context));

		caption = new TextView(context);
		caption.setGravity(Gravity.CENTER);
		caption.setTypeface(Typeface.DEFAULT_BOLD);
		caption.setSingleLine(true);
		int padding = GraphicsHelper.getScaledSizeBasedOnDensity(6, context);
		caption.setPadding(padding, padding, padding, padding);
		addView(caption);
	}

	/**
	 * @param text the caption
	 * @param state ThemeManager.TAB_ACTIVE (0) for the first tab, ThemeManager.TAB_INACTIVE (1) for
	 *            the others; the tab starts out in that state until TabWidget selects one
	 */
	public void init(String text, int state) {
		caption.setText(text);
		// Themed in init, not in the constructor, so an applyTheme override runs after its
		// subclass is fully built.
		applyTheme();
		setSelected(state == ThemeManager.TAB_ACTIVE);
	}

	/**
	 * Active and inactive backgrounds from the tab colours, with rounded top corners.
	 */
	protected void applyTheme() {
		setBackgroundDrawable(states(ThemeManager.getTabBackground(true, true),
				ThemeManager.getTabBackground(false, true)));
		caption.setTextColor(ThemeManager.getListTextColorTitle());
	}

	protected static StateListDrawable states(Drawable active, Drawable inactive) {
		StateListDrawable states = new StateListDrawable();
		// StateListDrawable uses the first matching state, and the empty set matches everything,
		// so it must come last.
		states.addState(new int[] { android.R.attr.state_selected }, active);
		states.addState(new int[] {}, inactive);
		return states;
	}
}
