package com.zalralor.views;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Path;
import android.graphics.RectF;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import com.zalralor.cache.ImageCache;
import com.zalralor.factory.ThreadFactory;
import com.zalralor.helpers.GraphicsHelper;
import com.zalralor.helpers.StringHelper;
import com.zalralor.helpers.Utils;

/**
 * Shows an image loaded from a URL off the UI thread through ImageCache. init builds the children
 * (the image, a progress spinner and an optional overlay image); sizes are in density-independent
 * pixels and a null size fills the parent. Scale type, rounded corner and overlay may be set before
 * or after init; they are kept and applied to the children.
 */
public class ThreadedImageView extends RelativeLayout {
	public static final String TAG = ThreadedImageView.class.getName();

	/**
	 * Worker threads post their results through this so views are only touched on the UI thread.
	 */
	private static final Handler uiHandler = new Handler(Looper.getMainLooper());

	private Context context;
	private CornerImageView image;
	private ProgressBar progress;
	private ImageView childImage;

	private ImageView.ScaleType scaleType;
	private float cornerRadius;
	private int imageWidth, imageHeight;
	private int childImageRes;
	private Integer childImageWidth, childImageHeight;
	private int progressVisibility = View.VISIBLE;

	/** The URL whose image is wanted; a load that finishes for another URL is dropped. */
	private volatile String url;

	public ThreadedImageView(Context context) {
		super(context);
		this.context = context;
	}

	public ThreadedImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.context = context;
	}

	/**
	 * @param frameWidth width of a frame around the image, or null for none
	 * @param frameColor colour of that frame, or null for none
	 * @param width image width, or null to fill the parent
	 * @param height image height, or null to fill the parent
	 */
	public void init(Integer frameWidth, Integer frameColor, Integer width, Integer height) {
		build(frameWidth, frameColor, scale(width), scale(height));
	}

	/**
	 * Fills the parent's width; the height follows the image's aspect ratio.
	 */
	public void initFill(Integer frameWidth, Integer frameColor) {
		build(frameWidth, frameColor, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		// With WRAP_CONTENT height, adjustViewBounds makes the height follow the bitmap's aspect
		// ratio.
		image.setAdjustViewBounds(true);
	}

	/**
	 * Fills the parent's width at a fixed height.
	 */
	public void initFillHorizontal(Integer frameWidth, Integer frameColor, Integer height) {
		build(frameWidth, frameColor, ViewGroup.LayoutParams.MATCH_PARENT, scale(height));
	}

	/**
	 * Loads the image on a worker thread and shows it; an empty URL just clears the image.
	 */
	public void setImageUrl(final String imageUrl) {
		url = imageUrl;
		// Before init there are no children. build clears url, so a URL set now is never loaded.
		if (image == null) {
			return;
		}
		// Cleared first so a reused view does not show its previous image while loading.
		image.setImageDrawable(null);
		if (Utils.isEmpty(imageUrl)) {
			progress.setVisibility(View.GONE);
			return;
		}
		progress.setVisibility(progressVisibility);

		// One thread per call with no cancellation; stale results are dropped by the URL check
		// below.
		ThreadFactory.newThread(new Runnable() {
			public void run() {
				final Bitmap bitmap = ImageCache.getInstance().getImage(imageUrl, context);
				uiHandler.post(new Runnable() {
					public void run() {
						// The view may have been given another URL, or recycled, meanwhile.
						if (!imageUrl.equals(url) || image == null) {
							return;
						}
						progress.setVisibility(View.GONE);
						// A failed load hides the spinner and leaves the image empty.
						if (bitmap != null) {
							image.setImageBitmap(bitmap);
						}
					}
				});
			}
		}, StringHelper.buildString(TAG, "->", "setImageUrl()")).start();
	}

	/**
	 * Shows the bitmap (a default image) instead of any URL set earlier.
	 */
	public void setImageBitmap(Bitmap bitmap) {
		// Clearing url makes a load still in flight drop its result instead of replacing this
		// bitmap.
		url = null;
		if (image != null) {
			progress.setVisibility(View.GONE);
			image.setImageBitmap(bitmap);
		}
	}

	public void setScaleType(ImageView.ScaleType scaleType) {
		this.scaleType = scaleType;
		if (image != null) {
			image.setScaleType(scaleType);
		}
	}

	public void setRoundedCorner(float radius) {
		// The radius is rounded to whole dp before scaling, e.g. 4.6 becomes 5dp. A radius of 0
		// turns clipping off.
		cornerRadius = GraphicsHelper.getScaledSizeBasedOnDensity(Math.round(radius), context);
		if (image != null) {
			image.invalidate();
		}
	}

	/**
	 * Shows a drawable on top of the image, centred, e.g. a gloss overlay or a play icon.
	 */
	public void setChildImage(int drawableRes) {
		childImageRes = drawableRes;
		applyChildImage();
	}

	/**
	 * Size of the overlay image; by default it has the size of the image.
	 */
	public void setChildImageSize(int width, int height) {
		childImageWidth = width;
		childImageHeight = height;
		applyChildImage();
	}

	/**
	 * Visibility of the progress spinner while an image loads.
	 */
	public void setProgressVisibility(int visibility) {
		progressVisibility = visibility;
		// A hidden spinner stays hidden; the new value applies from the next load.
		if (progress != null && progress.getVisibility() != View.GONE) {
			progress.setVisibility(visibility);
		}
	}

	/**
	 * Releases the shown image. The bitmap belongs to ImageCache, so it is only dropped here,
	 * never recycled.
	 */
	public void recycle() {
		recycle(false);
	}

	/**
	 * Same as recycle(); the flag is accepted for the callers that free every row at once.
	 */
	public void recycle(boolean force) {
		url = null;
		if (image != null) {
			image.setImageDrawable(null);
			progress.setVisibility(View.GONE);
		}
	}

	private void build(Integer frameWidth, Integer frameColor, int width, int height) {
		// init may be called again. The old children are replaced, and clearing url drops their
		// pending loads.
		removeAllViews();
		url = null;
		imageWidth = width;
		imageHeight = height;

		image = new CornerImageView(context);
		if (scaleType != null) {
			image.setScaleType(scaleType);
		}
		if (frameWidth != null) {
			// The frame is padding, with the background colour showing through it.
			int frame = scale(frameWidth);
			image.setPadding(frame, frame, frame, frame);
		}
		if (frameColor != null) {
			image.setBackgroundColor(frameColor);
		}
		// Children are added in this order: image, spinner, overlay. Later children draw on top.
		addView(image, centred(width, height));

		progress = new ProgressBar(context, null, android.R.attr.progressBarStyleSmall);
		progress.setVisibility(View.GONE);
		addView(progress, centred(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));

		childImage = new ImageView(context);
		addView(childImage);
		applyChildImage();
	}

	private void applyChildImage() {
		if (childImage == null) {
			return;
		}
		// Resource 0 means no overlay.
		if (childImageRes == 0) {
			childImage.setVisibility(View.GONE);
			return;
		}
		// By default the overlay uses the image's size, which may be MATCH_PARENT or WRAP_CONTENT.
		int width = childImageWidth != null ? scale(childImageWidth) : imageWidth;
		int height = childImageHeight != null ? scale(childImageHeight) : imageHeight;
		childImage.setLayoutParams(centred(width, height));
		childImage.setImageResource(childImageRes);
		childImage.setVisibility(View.VISIBLE);
	}

	private static RelativeLayout.LayoutParams centred(int width, int height) {
		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(width, height);
		params.addRule(RelativeLayout.CENTER_IN_PARENT);
		return params;
	}

	/**
	 * @return the size in device pixels, or MATCH_PARENT for null
	 */
	private int scale(Integer size) {
		if (size == null) {
			return ViewGroup.LayoutParams.MATCH_PARENT;
		}
		return GraphicsHelper.getScaledSizeBasedOnDensity(size, context);
	}

	/**
	 * An ImageView that clips its drawing to the rounded corner of the enclosing view.
	 */
	private class CornerImageView extends ImageView {
		private final Path clip = new Path();
		private final RectF bounds = new RectF();

		CornerImageView(Context context) {
			super(context);
		}

		@Override
		protected void onDraw(Canvas canvas) {
			// The clip covers the whole view, frame padding included. save and restore keep it
			// from affecting later drawing.
			if (cornerRadius > 0) {
				bounds.set(0, 0, getWidth(), getHeight());
				clip.reset();
				clip.addRoundRect(bounds, cornerRadius, cornerRadius, Path.Direction.CW);
				canvas.save();
				canvas.clipPath(clip);
				super.onDraw(canvas);
				canvas.restore();
			} else {
				super.onDraw(canvas);
			}
		}
	}
}
