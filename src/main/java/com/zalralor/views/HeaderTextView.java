package com.zalralor.views;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.TextView;

import com.zalralor.helpers.GraphicsHelper;
import com.zalralor.helpers.ThemeManager;

/**
 * A section header label above a list or a block of rows, themed with the section header
 * background and the list group text colour.
 */
public class HeaderTextView extends TextView {
	public static final String TAG = HeaderTextView.class.getName();

	public HeaderTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	public HeaderTextView(Context context, String text) {
		super(context);
		init(context);
		setText(text);
	}

	private void init(Context context) {
		int padding = GraphicsHelper.getScaledSizeBasedOnDensity(8, context);
		// With the 8dp base this gives 16dp on the left, 8dp on the right and 4dp at top and
		// bottom.
		setPadding(padding + padding, padding / 2, padding, padding / 2);
		setBackgroundDrawable(ThemeManager.getSectionHeaderBackground());
		setTextColor(ThemeManager.getListGroupTextColor());
		setTypeface(Typeface.DEFAULT_BOLD);
		setSingleLine(true);
	}
}
