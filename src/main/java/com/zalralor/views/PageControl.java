/*
 * Draws one dot per page, centred in the view, with the current page opaque white and the others
 * translucent white. setPageCount asks for a new layout because the measured width depends on the
 * count, while setCurrentPage only redraws. Touches are handled only with a listener and at least
 * two pages, and the listener learns on ACTION_UP which half was tapped.
 */
package com.zalralor.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.zalralor.helpers.GraphicsHelper;

/**
 * A row of page dots with the current page highlighted. A tap on the right half asks the listener
 * to go forwards, a tap on the left half to go backwards.
 */
public class PageControl extends View {
	public static final String TAG = PageControl.class.getName();

	private static final int DOT_SIZE = 7;
	private static final int DOT_SPACING = 10;

	private int pageCount;
	private int currentPage;
	private int dotSize, dotSpacing;
	private Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private OnPageControlClickListener listener;

	public PageControl(Context context, AttributeSet attrs) {
		super(context, attrs);
		// Both sizes are given in density-independent pixels and converted to device pixels once,
		// here.
		dotSize = GraphicsHelper.getScaledSizeBasedOnDensity(DOT_SIZE, context);
		dotSpacing = GraphicsHelper.getScaledSizeBasedOnDensity(DOT_SPACING, context);
	}

	public void setPageCount(int count) {
		pageCount = count;
		requestLayout();
		invalidate();
	}

	/**
	 * @param page 0-based index of the page to highlight
	 */
	public void setCurrentPage(int page) {
		currentPage = page;
		invalidate();
	}

	public void setOnPageControlClickListener(OnPageControlClickListener listener) {
		this.listener = listener;
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int width = getPaddingLeft() + getPaddingRight() + dotsWidth();
		int height = getPaddingTop() + getPaddingBottom() + dotSize;
		setMeasuredDimension(resolveSize(width, widthMeasureSpec), resolveSize(height, heightMeasureSpec));
	}

	@Override
	protected void onDraw(Canvas canvas) {
		float radius = dotSize / 2f;
		// x starts at the first dot's centre, and the row is centred in the full width, so
		// horizontal padding is not taken into account.
		float x = (getWidth() - dotsWidth()) / 2f + radius;
		float y = getPaddingTop() + (getHeight() - getPaddingTop() - getPaddingBottom()) / 2f;
		for (int i = 0; i < pageCount; i++) {
			paint.setColor(i == currentPage ? Color.WHITE : 0x66FFFFFF);
			canvas.drawCircle(x, y, radius, paint);
			x += dotSize + dotSpacing;
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Returning false leaves the touch to the parent when there is nothing to page.
		if (listener == null || pageCount < 2) {
			return false;
		}
		if (event.getAction() == MotionEvent.ACTION_UP) {
			if (event.getX() >= getWidth() / 2f) {
				listener.goForwards();
			} else {
				listener.goBackwards();
			}
		}
		// Returning true for ACTION_DOWN is what makes the view receive the later ACTION_UP.
		return true;
	}

	private int dotsWidth() {
		// With dotSize 7 and dotSpacing 10, three pages give 3*7 + 2*10 = 41 pixels, while zero
		// pages give 0 rather than -10.
		return pageCount == 0 ? 0 : pageCount * dotSize + (pageCount - 1) * dotSpacing;
	}

	public interface OnPageControlClickListener {
		public void goForwards();

		public void goBackwards();
	}
}
