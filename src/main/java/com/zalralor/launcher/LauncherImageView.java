/*
 * An icon view that first shows a bundled default for its controller and then replaces it with the
 * image at its URL once the image cache can supply it.
 */
package com.zalralor.launcher;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.zalralor.cache.ImageCache;
import com.zalralor.helpers.ConfigurationManager;

public class LauncherImageView extends ImageView {
	public final static String TAG = LauncherImageView.class.getName();

	private String controller;
	private String url;
	private Context context;

	public LauncherImageView(Context c) {
		super(c);
		context = c;
	}

	public LauncherImageView(Context c, AttributeSet attrs) {
		super(c, attrs);
		context = c;
	}

	// Sets a default while loading from cache
	public void setImageUrl(String imageUrl, String controllerName) {
		controller = controllerName;
		url = imageUrl;
		useDefault();

		// imageReady is handed to the cache; when it runs, it reads the cached bitmap and leaves
		// the default in place if the bitmap is null.
		ImageCache.getInstance().put(imageUrl, context, true, imageReady);
	}
	
	private void useDefault() {
		if (ConfigurationManager.activity_icons.contains(controller)) {
			setImageResource(ConfigurationManager.activity_icons.get(controller).intValue());
		}
	}

	private Runnable imageReady = new Runnable() {
		public void run() {
			Bitmap bitmap = ImageCache.getInstance().getImage(url, context);
			if(bitmap != null) {
				setImageBitmap(bitmap);
			}
		}
	};

}
