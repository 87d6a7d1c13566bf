// Stand-in for the Google Maps add-on (com.google.android.maps, maps.jar), which is not available; the map service is not rebuilt.
package com.google.android.maps;

import android.graphics.Canvas;

/**
 * Something drawn over the map that may answer taps. By default it draws nothing and takes no tap.
 */
public abstract class Overlay {

	/** Called by the MapView twice per frame, first with shadow true, then false. */
	public void draw(Canvas canvas, MapView mapView, boolean shadow) {
	}

	/**
	 * Called by the MapView with the tapped position, topmost overlay first, until one returns
	 * true.
	 */
	public boolean onTap(GeoPoint p, MapView mapView) {
		return false;
	}
}
