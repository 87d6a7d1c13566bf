package com.zalralor.helpers;

import android.content.Context;
import android.graphics.Color;
import android.util.DisplayMetrics;

/**
 * Colour arithmetic on packed ARGB ints, and scaling of configured pixel sizes to the device.
 */
public class GraphicsHelper {

	public static final String TAG = GraphicsHelper.class.getName();

	/** Width in pixels of the screen the configured launcher sizes were designed for. */
	private static final int REFERENCE_DISPLAY_WIDTH = 320;

	/**
	 * @return the alpha channel of the colour, 0..255.
	 */
	public static int getAlpha(int color) {
		// The mask keeps the result in 0..255 even for negative ints: 0x80FF0000 gives 128.
		return (color >>> 24) & 0xFF;
	}

	/**
	 * @return the colour with its RGB kept and its alpha replaced.
	 */
	public static int changeAlpha(int color, int alpha) {
		// Alpha is masked, not clamped: 256 wraps to 0, and -1 becomes 255.
		return (color & 0x00FFFFFF) | ((alpha & 0xFF) << 24);
	}

	/**
	 * @return the packed ARGB int of the four 0..255 channels.
	 */
	public static int RgbToInt(int a, int r, int g, int b) {
		// Each channel wraps to its low 8 bits: (255, 255, 0, 0) gives 0xFFFF0000, and r = 300
		// acts as 44.
		return ((a & 0xFF) << 24) | ((r & 0xFF) << 16) | ((g & 0xFF) << 8) | (b & 0xFF);
	}

	/**
	 * @return the colour as "#AARRGGBB", the form Color.parseColor accepts.
	 */
	public static String RgbToHex(int a, int r, int g, int b) {
		// %08X keeps leading zeros, so the text is always eight digits: (10, 0, 0, 0) gives
		// "#0A000000".
		return String.format("#%08X", RgbToInt(a, r, g, b));
	}

	/**
	 * Shifts the HSV value (brightness) of the colour by amount: positive is lighter, negative
	 * darker. The value is clamped to 0..1 and the alpha is kept.
	 */
	public static int changeLightness(int color, float amount) {
		float[] hsv = new float[3];
		Color.colorToHSV(color, hsv);
		// amount is in value units. For example, 0.2 lifts 0.5 to 0.7, and 0.9 would be cut to
		// 1.0.
		hsv[2] = Math.max(0f, Math.min(1f, hsv[2] + amount));
		// colorToHSV drops the alpha, so it is passed back in separately.
		return Color.HSVToColor(getAlpha(color), hsv);
	}

	/**
	 * @return size (given in density-independent pixels) in device pixels.
	 */
	public static int getScaledSizeBasedOnDensity(int size, Context context) {
		// For example, 48 dp at density 1.5 gives 72 px.
		return Math.round(size * context.getResources().getDisplayMetrics().density);
	}

	/**
	 * Scales a width designed for a 320 pixel wide screen to the shorter side of this display,
	 * so the result is the same in portrait and landscape.
	 */
	public static int getScaledWidthBasedOnDisplay(int width, Context context) {
		DisplayMetrics metrics = context.getResources().getDisplayMetrics();
		int displayWidth = Math.min(metrics.widthPixels, metrics.heightPixels);
		// Multiplying before dividing keeps integer precision: 100 on a 480 px short side gives
		// 150. Dividing first would give 0.
		return width * displayWidth / REFERENCE_DISPLAY_WIDTH;
	}
}
