package com.zalralor.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.Button;
import android.widget.RelativeLayout;

import com.zalralor.helpers.GraphicsHelper;

/**
 * A Button with an icon drawn on top of it at a fixed size and offset. The button is styled by the
 * caller through getButton().
 */
public class ImageButton extends RelativeLayout {
	public static final String TAG = ImageButton.class.getName();

	private Button button;
	private Drawable icon;
	private int iconWidth, iconHeight, iconX, iconY;

	public ImageButton(Context context, AttributeSet attrs) {
		super(context, attrs);
		button = new Button(context);
		// The button fills the width; the icon is drawn over it in dispatchDraw.
		addView(button, new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
	}

	public Button getButton() {
		return button;
	}

	/**
	 * Sets the icon at its own size, at the top left, until setIconDimensions is called.
	 */
	public void setIcon(int drawableRes) {
		// This resets the size but keeps any offset from setIconDimensions, so call
		// setIconDimensions afterwards to override the size.
		icon = getContext().getResources().getDrawable(drawableRes);
		// Drawables with no intrinsic size report -1; give those a size through setIconDimensions.
		iconWidth = icon.getIntrinsicWidth();
		iconHeight = icon.getIntrinsicHeight();
		invalidate();
	}

	/**
	 * Icon size and its offset from the top left, in density-independent pixels.
	 */
	public void setIconDimensions(int width, int height, int x, int y) {
		Context context = getContext();
		// Values are in dp and are converted to device pixels here.
		iconWidth = GraphicsHelper.getScaledSizeBasedOnDensity(width, context);
		iconHeight = GraphicsHelper.getScaledSizeBasedOnDensity(height, context);
		iconX = GraphicsHelper.getScaledSizeBasedOnDensity(x, context);
		iconY = GraphicsHelper.getScaledSizeBasedOnDensity(y, context);
		invalidate();
	}

	@Override
	protected void dispatchDraw(Canvas canvas) {
		super.dispatchDraw(canvas);
		// Drawn after the children so the icon stays above the button.
		if (icon != null) {
			icon.setBounds(iconX, iconY, iconX + iconWidth, iconY + iconHeight);
			icon.draw(canvas);
		}
	}
}
