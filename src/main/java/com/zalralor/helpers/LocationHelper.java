package com.zalralor.helpers;

import android.content.Context;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;

/**
 * Keeps the device's latest position. Construct it on the UI thread: it starts with the last known
 * fix and then listens for updates until {@link #stopLocationUpdates()}. Without a fix (or without
 * the location permission) the position is 0.0, 0.0, never null.
 */
public class LocationHelper implements LocationListener {

	public static final String TAG = LocationHelper.class.getName();

	/**
	 * Updates come at most once a minute and after at least 100 m of movement. Both values are
	 * hints to the provider.
	 */
	private static final long MIN_UPDATE_TIME_MS = 60 * 1000;
	private static final float MIN_UPDATE_DISTANCE_M = 100;

	private LocationManager locationManager;
	private volatile double lat = 0.0;
	private volatile double lon = 0.0;

	public LocationHelper(Context context) {
		locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
		if (locationManager == null) {
			return;
		}
		try {
			Location best = null;
			// Only enabled providers are asked. The newest fix wins, not the most accurate.
			for (String provider : locationManager.getProviders(true)) {
				Location last = locationManager.getLastKnownLocation(provider);
				if (last != null && (best == null || last.getTime() > best.getTime())) {
					best = last;
				}
			}
			if (best != null) {
				// The seed goes through the same path as live updates, so the position is set the
				// same way.
				onLocationChanged(best);
			}

			Criteria criteria = new Criteria();
			// Coarse accuracy lets a network provider serve. If no matching provider is enabled,
			// nothing is requested and the seeded position stays.
			criteria.setAccuracy(Criteria.ACCURACY_COARSE);
			String provider = locationManager.getBestProvider(criteria, true);
			if (provider != null) {
				// Callbacks arrive on the constructing thread's Looper. A thread without one makes
				// this throw a RuntimeException, which is not caught here.
				locationManager.requestLocationUpdates(provider, MIN_UPDATE_TIME_MS, MIN_UPDATE_DISTANCE_M, this);
			}
		} catch (SecurityException e) {
			Logger.loge(TAG, StringHelper.buildString("no location permission: ", e.getMessage()));
		} catch (IllegalArgumentException e) {
			Logger.loge(TAG, StringHelper.buildString("location updates unavailable: ", e.getMessage()));
		}
	}

	/**
	 * @return the latitude of the latest fix, or 0.0 without one. Safe to call from any thread.
	 */
	public Double getLat() {
		return Double.valueOf(lat);
	}

	/**
	 * @return the longitude of the latest fix, or 0.0 without one. Safe to call from any thread.
	 */
	public Double getLon() {
		return Double.valueOf(lon);
	}

	/**
	 * Stops listening; the last position stays readable.
	 */
	public void stopLocationUpdates() {
		if (locationManager != null) {
			try {
				// Until this is called, the location manager holds this listener and keeps
				// delivering fixes to it.
				locationManager.removeUpdates(this);
			} catch (SecurityException e) {
				Logger.loge(TAG, e.getMessage());
			}
		}
	}

	public void onLocationChanged(Location location) {
		lat = location.getLatitude();
		lon = location.getLongitude();
	}

	public void onStatusChanged(String provider, int status, Bundle extras) {
	}

	public void onProviderEnabled(String provider) {
	}

	public void onProviderDisabled(String provider) {
	}
}
