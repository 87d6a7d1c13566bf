package com.zalralor.views;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

/**
 * The full-screen loading indicator (progress_component_large): a large spinner centred in the
 * layout. If the layout already declares children, they are kept as they are.
 */
public class ProgressView extends RelativeLayout {
	public static final String TAG = ProgressView.class.getName();

	public ProgressView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected void onFinishInflate() {
		// onFinishInflate runs after the XML children are added, so the count reflects the layout.
		super.onFinishInflate();
		if (getChildCount() == 0) {
			// Uses the platform's large spinner style.
			ProgressBar spinner = new ProgressBar(getContext(), null, android.R.attr.progressBarStyleLarge);
			RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT,
					LayoutParams.WRAP_CONTENT);
			params.addRule(RelativeLayout.CENTER_IN_PARENT);
			addView(spinner, params);
		}
	}
}
