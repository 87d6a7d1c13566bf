// Stand-in for the Google Maps add-on (com.google.android.maps, maps.jar), which is not available; the map service is not rebuilt.
package com.google.android.maps;

import android.graphics.Canvas;
import android.graphics.Point;
import android.graphics.drawable.Drawable;

import java.util.ArrayList;
import java.util.List;

/**
 * An overlay of pins, all drawn with the default marker. The subclass hands its items over
 * through size() and createItem(int) when it calls populate(); a tap that falls on a pin's marker
 * calls onTap(index).
 */
public abstract class ItemizedOverlay<Item extends OverlayItem> extends Overlay {

	private final Drawable defaultMarker;
	private final List<Item> items = new ArrayList<Item>();

	public ItemizedOverlay(Drawable defaultMarker) {
		this.defaultMarker = defaultMarker;
	}

	protected abstract Item createItem(int i);

	public abstract int size();

	/** Reads the items again from the subclass. */
	protected final void populate() {
		items.clear();
		for (int i = 0; i < size(); i++) {
			items.add(createItem(i));
		}
	}

	/** Sets the marker's bounds so that the middle of its bottom edge is on the pin's point. */
	protected static Drawable boundCenterBottom(Drawable marker) {
		int width = marker.getIntrinsicWidth();
		int height = marker.getIntrinsicHeight();
		marker.setBounds(-width / 2, -height, width - width / 2, 0);
		return marker;
	}

	/** Called when the pin at index is tapped; returns whether the tap was handled. */
	protected boolean onTap(int index) {
		return false;
	}

	/** The topmost pin whose marker covers the tapped position gets the tap. */
	@Override
	public boolean onTap(GeoPoint p, MapView mapView) {
		Point tap = mapView.toPixels(p);
		for (int i = items.size() - 1; i >= 0; i--) {
			Point pin = mapView.toPixels(items.get(i).getPoint());
			if (defaultMarker.getBounds().contains(tap.x - pin.x, tap.y - pin.y)) {
				return onTap(i);
			}
		}
		return false;
	}

	/** Draws the marker at each pin; there is no shadow. */
	@Override
	public void draw(Canvas canvas, MapView mapView, boolean shadow) {
		if (shadow) {
			return;
		}
		for (Item item : items) {
			Point pin = mapView.toPixels(item.getPoint());
			canvas.save();
			canvas.translate(pin.x, pin.y);
			defaultMarker.draw(canvas);
			canvas.restore();
		}
	}
}
