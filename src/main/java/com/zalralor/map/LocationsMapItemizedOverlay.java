package com.zalralor.map;

import android.graphics.drawable.Drawable;

import com.google.android.maps.MapView;
import com.google.android.maps.OverlayItem;
import com.zalralor.models.DataRow;

import java.util.ArrayList;

/**
 * The pins of the locations map, each with the location's row for its balloon.
 */
public class LocationsMapItemizedOverlay extends BalloonItemizedOverlay<OverlayItem> {

	/**
	 * Log tag for this class, its fully qualified name.
	 */
	public static final String TAG = LocationsMapItemizedOverlay.class.getName();

	private ArrayList<OverlayItem> overlays = new ArrayList<OverlayItem>();

	public LocationsMapItemizedOverlay(Drawable defaultMarker, MapView mapView) {
		// The pin's point is the middle of the marker's bottom edge; the balloon sits above it.
		super(boundCenterBottom(defaultMarker), mapView);
		// DEFAULT_BALLOON_BOTTOM_OFFSET comes from the balloon base class.
		setBalloonBottomOffset(DEFAULT_BALLOON_BOTTOM_OFFSET);
	}

	/**
	 * Adds a pin; the row goes to the user data at the same index as the item.
	 */
	public void addOverlay(OverlayItem overlay, DataRow row) {
		overlays.add(overlay);
		addUserData(row);
		// populate() calls size() and createItem(), so it must come after the item is in the list.
		populate();
	}

	@Override
	protected OverlayItem createItem(int i) {
		// Index i runs from 0 to size() - 1, in the order the pins were added.
		return overlays.get(i);
	}

	@Override
	public int size() {
		return overlays.size();
	}
}
