package com.zalralor.viewHolders;

import android.widget.TextView;

/**
 * Views of a row holding a single text (layout simple_text_row).
 */
public class SingleTextViewHolder {
	/**
	 * The row's only view; it holds the whole text.
	 */
	public TextView description;
}
