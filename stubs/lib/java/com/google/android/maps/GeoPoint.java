// Stand-in for the Google Maps add-on (com.google.android.maps, maps.jar), which is not available; the map service is not rebuilt.
package com.google.android.maps;

/**
 * A position in microdegrees (degrees times one million).
 */
public class GeoPoint {

	final int latE6;
	final int lonE6;

	public GeoPoint(int latitudeE6, int longitudeE6) {
		latE6 = latitudeE6;
		lonE6 = longitudeE6;
	}
}
