// Stand-in for the Google Maps add-on (com.google.android.maps, maps.jar), which is not available; the map service is not rebuilt.
package com.google.android.maps;

import android.app.Activity;

/**
 * Base of a screen that shows a MapView.
 */
public abstract class MapActivity extends Activity {

	/** Whether the screen shows a route; the map service asks it for its terms of use. */
	protected abstract boolean isRouteDisplayed();
}
