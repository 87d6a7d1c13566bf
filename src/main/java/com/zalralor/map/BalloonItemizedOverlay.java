package com.zalralor.map;

import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup.LayoutParams;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.ItemizedOverlay;
import com.google.android.maps.MapController;
import com.google.android.maps.MapView;
import com.google.android.maps.Overlay;
import com.google.android.maps.OverlayItem;
import com.zalralor.models.DataRow;

import java.util.ArrayList;
import java.util.List;

/**
 * Map overlay that shows one reusable balloon view above a tapped item and keeps balloons of
 * sibling overlays hidden.
 */
public abstract class BalloonItemizedOverlay<Item> extends ItemizedOverlay<OverlayItem>  {	
	public static final int DEFAULT_BALLOON_BOTTOM_OFFSET = 42;
	public static final String TAG = BalloonItemizedOverlay.class.getName();
	private MapView mapView;
	private BalloonOverlayView balloonView;
	private int viewOffset;
	private final MapController mc;
	private ArrayList<DataRow> userData;
	/**
	 * Create a new BalloonItemizedOverlay
	 * 
	 * @param defaultMarker - A bounded Drawable to be drawn on the map for each item in the overlay.
	 * @param mapView - The view upon which the overlay items are drawn.
	 */
	public BalloonItemizedOverlay(Drawable defaultMarker, MapView mapView) {
		super(defaultMarker);
		this.mapView = mapView;
		viewOffset = 0;
		mc = mapView.getController();
		userData = new ArrayList<DataRow>();
	}
	
	public void addUserData(DataRow row) {
		
		userData.add(row);
		
	}
	
	public void setBalloonBottomOffset(int pixels) {
		
		viewOffset = pixels;
		
	}
	
	/**
	 * Override this method to handle a "tap" on a balloon. By default, does nothing
	 * and returns false.
	 *  
	 * @return true if you handled the tap, otherwise false.
	 */
	protected boolean onBalloonTap() {
		return false;
	}
	
		
	@Override
	public void draw(Canvas canvas, MapView mapView, boolean shadow) {
		
		// Shadow is always passed as false, so item shadows are never drawn whatever the caller
		// asks.
		super.draw(canvas, mapView, false);
		
	}

	@Override
	protected final boolean onTap(int index) {		
		boolean isRecycled;
		GeoPoint point = createItem(index).getPoint();		
		
		if (balloonView == null) {
			balloonView = new BalloonOverlayView(mapView.getContext(), viewOffset);
			isRecycled = false;
		} else {
			isRecycled = true;
		}
		
		// Hidden while its data and position change, then shown again once they are set.
		balloonView.setVisibility(View.GONE);
		List<Overlay> mapOverlays = mapView.getOverlays();
		
		// With only this overlay on the map there is no other balloon to hide.
		if (mapOverlays.size() > 1) {
			hideOtherBalloons(mapOverlays);
		}
		
		// Item index also indexes userData, so addUserData must be called once per item in the
		// same order; a shorter list throws IndexOutOfBoundsException here.
		balloonView.setData(createItem(index), userData.get(index));
		
		MapView.LayoutParams params = new MapView.LayoutParams(
				LayoutParams.WRAP_CONTENT,
				LayoutParams.WRAP_CONTENT, 
				point,
				MapView.LayoutParams.BOTTOM_CENTER);
		
		// MODE_MAP anchors the balloon to the GeoPoint so it pans with the map instead of staying
		// at a screen position.
		params.mode = MapView.LayoutParams.MODE_MAP;
		
		balloonView.setVisibility(View.VISIBLE);
		
		// A recycled balloon is already a child of the MapView, so only its layout params move;
		// adding it a second time would fail.
		if (isRecycled) {
			balloonView.setLayoutParams(params);
		} else {
			mapView.addView(balloonView, params);
		}
		
		// A tap always leaves the map at zoom 11 or closer before centering on the point; closer
		// zoom levels are kept.
		if (mapView.getZoomLevel() < 11) {
			mc.setZoom(11);
		}
		
		mc.animateTo(point);		
		
		return true;
	}
	
	/**
	 * Sets the visibility of this overlay's balloon view to GONE.
	 */
	private void hideBalloon() {
		if (balloonView != null) {
			balloonView.setVisibility(View.GONE);
		}
	}
	
	/**
	 * Hides the balloon view for any other BalloonItemizedOverlay instances that might be
	 * present on the MapView.
	 * 
	 * @param overlays - list of overlays (including this) on the MapView.
	 */
	private void hideOtherBalloons(List<Overlay> overlays) {
		
		for (Overlay overlay : overlays) {
			
			// Skips this instance so only balloons owned by other overlays are hidden.
			if (overlay instanceof BalloonItemizedOverlay<?> && overlay != this) {
				((BalloonItemizedOverlay<?>)overlay).hideBalloon();
			}
			
		}
		
	}

}
