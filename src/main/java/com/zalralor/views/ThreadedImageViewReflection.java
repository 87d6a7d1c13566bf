package com.zalralor.views;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Shader;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.zalralor.cache.ImageCache;
import com.zalralor.factory.ThreadFactory;
import com.zalralor.helpers.StringHelper;
import com.zalralor.helpers.Utils;

/**
 * An ImageView that loads an image URL off the UI thread through ImageCache and shows it with a
 * mirrored reflection below it, half the image's height, separated by a gap. The reflection fades
 * from the start colour's alpha to the end colour's alpha.
 */
public class ThreadedImageViewReflection extends ImageView {
	public static final String TAG = ThreadedImageViewReflection.class.getName();

	private static final Handler uiHandler = new Handler(Looper.getMainLooper());

	private Context context;
	private int gap;
	private int startColor = 0x55FFFFFF;
	private int endColor = 0x00FFFFFF;
	private volatile String url;

	public ThreadedImageViewReflection(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.context = context;
	}

	/**
	 * @param gap pixels between the image and its reflection
	 */
	public void setGap(int gap) {
		// Like setColors, this affects only images loaded afterwards.
		this.gap = gap;
	}

	/**
	 * Only the alpha of the colours is used: the reflection's opacity at its top and bottom.
	 */
	public void setColors(int startColor, int endColor) {
		this.startColor = startColor;
		this.endColor = endColor;
	}

	public void setImageUrl(final String imageUrl) {
		url = imageUrl;
		// Clears the previous image so it does not show while the new one loads.
		setImageDrawable(null);
		if (Utils.isEmpty(imageUrl)) {
			return;
		}

		ThreadFactory.newThread(new Runnable() {
			public void run() {
				Bitmap bitmap = ImageCache.getInstance().getImage(imageUrl, context);
				// A failed load leaves the view empty.
				if (bitmap == null) {
					return;
				}
				// The reflected bitmap is built on the worker thread, keeping that work off the UI
				// thread.
				final Bitmap reflected = withReflection(bitmap);
				uiHandler.post(new Runnable() {
					public void run() {
						// Drops the result if another URL was set in the meantime.
						if (imageUrl.equals(url)) {
							setImageBitmap(reflected);
						}
					}
				});
			}
		}, StringHelper.buildString(TAG, "->", "setImageUrl()")).start();
	}

	private Bitmap withReflection(Bitmap source) {
		int width = source.getWidth();
		int height = source.getHeight();
		// Integer half, e.g. a 201 px image gives 100. With a gap of 4 the reflection starts at
		// 205 and the result is 305 high.
		int reflectionHeight = height / 2;
		int reflectionTop = height + gap;
		// A source 0 or 1 px high gives a 0 height, which createBitmap rejects, so the source is
		// returned as is.
		if (reflectionHeight == 0) {
			return source;
		}

		Matrix flip = new Matrix();
		flip.preScale(1, -1);
		// Takes the bottom half and flips it, so the edge nearest the gap matches the image's
		// bottom.
		Bitmap mirror = Bitmap.createBitmap(source, 0, height - reflectionHeight, width, reflectionHeight, flip, false);

		// ARGB_8888 keeps the gap transparent and lets the fade hold alpha.
		Bitmap result = Bitmap.createBitmap(width, reflectionTop + reflectionHeight, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(result);
		canvas.drawBitmap(source, 0, 0, null);
		canvas.drawBitmap(mirror, 0, reflectionTop, null);

		// DST_IN keeps the reflection's pixels scaled by the gradient's alpha.
		Paint fade = new Paint();
		fade.setShader(new LinearGradient(0, reflectionTop, 0, result.getHeight(), startColor, endColor,
				Shader.TileMode.CLAMP));
		fade.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_IN));
		canvas.drawRect(0, reflectionTop, width, result.getHeight(), fade);

		return result;
	}
}
