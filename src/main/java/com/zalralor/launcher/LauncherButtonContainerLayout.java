/*
 * Draws a button background from a cached image and loads the image on a worker thread when it is
 * not cached yet; colour overlays can be stacked on top of it.
 */
package com.zalralor.launcher;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Handler;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.zalralor.cache.ImageCache;
import com.zalralor.helpers.StringHelper;
import com.zalralor.helpers.ThemeManager;

public class LauncherButtonContainerLayout extends RelativeLayout {
	public static final String TAG = LauncherButtonContainerLayout.class.getName();
	
	private Bitmap bitmap;	
	/**
	 * Created on the constructing thread, normally the UI thread, so runnables posted to it change
	 * the background there.
	 */
	private Handler handler = new Handler();
	private String url;
	private Context context;
	
	
	public LauncherButtonContainerLayout(Context c) {
		super(c);
		context = c;
	}
	
	public void setBackgroundUrl(String imageUrl) {
		try {
			url = imageUrl;
			final ImageCache cache = ImageCache.getInstance();
			
			// A cached image is read on the calling thread, and nothing is shown if it decodes to
			// null.
			if(cache.exists(imageUrl, context)) {
				bitmap = cache.getImage(imageUrl, context);
				if (bitmap != null) {
					setBackgroundDrawable(new BitmapDrawable(bitmap));
				}
			}
			else {
				// show the default background while the image loads in the background
				setBackgroundDrawable(ThemeManager.getNavigationBackground(false));
				Thread t = new Thread( StringHelper.buildString(TAG, "->", "setBackgroundUrl().imageReady") ) {
					public void run() {
						// Reads the url field rather than the argument, so a later call to
						// setBackgroundUrl can change which image this thread loads.
						bitmap = cache.getImage(url, context);
						if (bitmap != null) {
							handler.post(imageReady);
						}
					}
				};
				t.start();
			}
		}
		catch (Exception e) {
		}
	}
	
	/**
	 * Each call adds another full-size child, so overlays stack rather than replace one another.
	 */
	public void setOverlay(int rgba) {
		LinearLayout ll = new LinearLayout(context);
		ll.setLayoutParams(new LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT));
		ll.setBackgroundColor(rgba);
		addView(ll);
	}
	
	private Runnable imageReady = new Runnable() {
		public void run() {
			setBackgroundDrawable(new BitmapDrawable(bitmap));
		}
	};
}
