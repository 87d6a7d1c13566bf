// Stand-in for the Google Maps add-on (com.google.android.maps, maps.jar), which is not available; the map service is not rebuilt.
package com.google.android.maps;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Point;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;

/**
 * The map: it holds the overlays, the centre and zoom level its controller sets, and the child
 * views placed at a GeoPoint. It draws no map tiles, only its overlays; a tap is handed to the
 * overlays, topmost first, as the GeoPoint under the finger.
 * <p>
 * Points map to pixels linearly around the centre, with 256 * 2^zoom pixels per 360 degrees on
 * both axes.
 */
public class MapView extends ViewGroup {

	private final List<Overlay> overlays = new ArrayList<Overlay>();
	private final MapController controller = new MapController(this);

	GeoPoint center = new GeoPoint(0, 0);
	int zoom = 1;

	public MapView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setWillNotDraw(false);
	}

	/** The stand-in shows no zoom controls. */
	public void setBuiltInZoomControls(boolean on) {
	}

	public List<Overlay> getOverlays() {
		return overlays;
	}

	public MapController getController() {
		return controller;
	}

	public int getZoomLevel() {
		return zoom;
	}

	private double pixelsPerDegree() {
		return 256.0 * Math.pow(2, zoom) / 360.0;
	}

	/** The view pixel of the point. */
	Point toPixels(GeoPoint point) {
		// Latitude scales like longitude here; the add-on's Mercator projection stretches it away
		// from the equator.
		double scale = pixelsPerDegree() / 1E6;
		return new Point((int) Math.round(getWidth() / 2 + (point.lonE6 - center.lonE6) * scale),
				(int) Math.round(getHeight() / 2 - (point.latE6 - center.latE6) * scale));
	}

	/** The point under the view pixel. */
	GeoPoint fromPixels(float x, float y) {
		double scale = 1E6 / pixelsPerDegree();
		return new GeoPoint((int) Math.round(center.latE6 - (y - getHeight() / 2) * scale),
				(int) Math.round(center.lonE6 + (x - getWidth() / 2) * scale));
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		measureChildren(widthMeasureSpec, heightMeasureSpec);
		setMeasuredDimension(getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec),
				getDefaultSize(getSuggestedMinimumHeight(), heightMeasureSpec));
	}

	/**
	 * A child with MapView.LayoutParams in MODE_MAP is placed with the middle of its bottom edge
	 * on its point; any other child at the top left.
	 */
	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		for (int i = 0; i < getChildCount(); i++) {
			View child = getChildAt(i);
			int width = child.getMeasuredWidth();
			int height = child.getMeasuredHeight();
			int x = 0;
			int y = 0;
			if (child.getLayoutParams() instanceof LayoutParams
					&& ((LayoutParams) child.getLayoutParams()).mode == LayoutParams.MODE_MAP) {
				Point at = toPixels(((LayoutParams) child.getLayoutParams()).point);
				x = at.x - width / 2;
				y = at.y - height;
			}
			child.layout(x, y, x + width, y + height);
		}
	}

	@Override
	protected void onDraw(Canvas canvas) {
		for (Overlay overlay : new ArrayList<Overlay>(overlays)) {
			overlay.draw(canvas, this, true);
			overlay.draw(canvas, this, false);
		}
	}

	/** A tap (down then up) goes to the overlays, the last added first, until one takes it. */
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Every UP is a tap, even after a drag, and the map never pans, unlike the add-on.
		if (event.getAction() == MotionEvent.ACTION_UP) {
			GeoPoint p = fromPixels(event.getX(), event.getY());
			List<Overlay> topFirst = new ArrayList<Overlay>(overlays);
			for (int i = topFirst.size() - 1; i >= 0; i--) {
				if (topFirst.get(i).onTap(p, this)) {
					break;
				}
			}
		}
		return true;
	}

	/** Places a child view on the map. */
	public static class LayoutParams extends ViewGroup.LayoutParams {

		/** The child's point is the middle of its bottom edge (the only alignment laid out). */
		public static final int BOTTOM_CENTER = 0x51;

		/** The child moves with the map, at its point. */
		public static final int MODE_MAP = 0;

		public int mode = MODE_MAP;
		public GeoPoint point;

		/**
		 * The alignment is ignored here, unlike in the add-on.
		 */
		public LayoutParams(int width, int height, GeoPoint point, int alignment) {
			super(width, height);
			this.point = point;
		}
	}
}
