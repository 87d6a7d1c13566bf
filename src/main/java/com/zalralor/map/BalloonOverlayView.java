package com.zalralor.map;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.android.maps.OverlayItem;
import com.zalralor.NinjaTune.LocationsPreview;
import com.zalralor.helpers.Utils;
import com.zalralor.models.DataRow;

/**
 * The balloon shown above a tapped pin: the item's title and snippet in a rounded box, raised by
 * the bottom offset so the pin stays visible. Tapping the box opens the location.
 */
public class BalloonOverlayView extends FrameLayout {

	public static final String TAG = BalloonOverlayView.class.getName();

	private TextView title;
	private TextView snippet;

	private DataRow row;

	public BalloonOverlayView(Context context, int balloonBottomOffset) {
		super(context);
		// The bottom padding lifts the box by balloonBottomOffset so the pin below stays visible.
		// Paddings here are raw pixels, not dp.
		setPadding(10, 0, 10, balloonBottomOffset);

		GradientDrawable background = new GradientDrawable();
		background.setColor(Color.WHITE);
		// A 1-pixel grey border on the white rounded box.
		background.setStroke(1, Color.GRAY);
		background.setCornerRadius(10f);

		LinearLayout box = new LinearLayout(context);
		box.setOrientation(LinearLayout.VERTICAL);
		box.setBackgroundDrawable(background);
		box.setPadding(10, 10, 10, 10);

		title = new TextView(context);
		title.setTextColor(Color.BLACK);
		title.setTextSize(16);
		snippet = new TextView(context);
		snippet.setTextColor(Color.DKGRAY);
		snippet.setTextSize(12);
		box.addView(title);
		box.addView(snippet);

		box.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				showPreview();
			}
		});

		// WRAP_CONTENT sizes the balloon to its title and snippet.
		addView(box, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
				ViewGroup.LayoutParams.WRAP_CONTENT));
	}

	/**
	 * Shows the item's title and snippet; the row is the location the balloon opens.
	 */
	public void setData(OverlayItem item, DataRow row) {
		// showPreview reads this row, so setData has to run before the box can be tapped.
		this.row = row;
		title.setText(item.getTitle());
		snippet.setText(item.getSnippet());
	}

	/**
	 * Opens the location, as a tap on its row in the list does; a row with no id opens nothing.
	 */
	private void showPreview() {
		String locationId = row.getValue("id");

		// A row with no id opens nothing, and the tap is silently ignored.
		if (!Utils.isEmpty(locationId)) {
			Intent i = new Intent(getContext(), LocationsPreview.class);
			// FLAG_ACTIVITY_NEW_TASK lets startActivity work even when the view's context is not
			// an activity.
			i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			i.putExtra("com.zalralor.application.guid", locationId);
			getContext().startActivity(i);
		}
	}
}
