// Stand-in for the Google Maps add-on (com.google.android.maps, maps.jar), which is not available; the map service is not rebuilt.
package com.google.android.maps;

/**
 * Moves and zooms its MapView. Moves are immediate; nothing is animated.
 */
public class MapController {

	private final MapView mapView;

	MapController(MapView mapView) {
		this.mapView = mapView;
	}

	/** @return the new zoom level */
	public int setZoom(int zoomLevel) {
		// Unlike the Maps add-on, which clamps the level to its valid range and returns the
		// clamped value, this stub keeps and returns any value.
		mapView.zoom = zoomLevel;
		mapView.requestLayout();
		mapView.invalidate();
		return zoomLevel;
	}

	/** Centres the map on the point. */
	public void animateTo(GeoPoint point) {
		mapView.center = point;
		mapView.requestLayout();
		mapView.invalidate();
	}
}
