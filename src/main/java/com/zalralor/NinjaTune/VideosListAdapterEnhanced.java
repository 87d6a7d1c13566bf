package com.zalralor.NinjaTune;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zalralor.helpers.ThemeManager;
import com.zalralor.models.DataRow;
import com.zalralor.models.VideosDataModel;
import com.zalralor.views.ThreadedImageView;

/**
 * The video list's rows in the full-screen movie style (MRMoviePreviewStyleFullscreen): the large
 * image across the row, with the title and plays on a band over its foot. VideosList recycles it
 * when it leaves the screen, since these images are large.
 */
public class VideosListAdapterEnhanced extends VideosListAdapterAbstract {

	public static final String TAG = VideosListAdapterEnhanced.class.getName();

	/** Height of a row's image, in dip. */
	private static final int IMAGE_HEIGHT = 180;

	public VideosListAdapterEnhanced(Context context, VideosList list) {
		super(context, list);
	}

	@Override
	protected View makeView(ViewGroup parent) {
		View rowView = mInflater.inflate(R.layout.videos_item_row_enhanced, parent, false);

		ViewHolder holder = new ViewHolder();
		holder.image = (ThreadedImageView) rowView.findViewById(R.id.avatar);
		// CENTER_CROP fills the full width and height by cropping, where VideosListAdapter
		// stretches with FIT_XY.
		holder.image.setScaleType(ImageView.ScaleType.CENTER_CROP);
		holder.image.setChildImageSize(50, 50);
		// The image fills the row's width at IMAGE_HEIGHT (180 dip) tall. The lock or play icon is
		// 50x50.
		holder.image.initFillHorizontal(null, null, IMAGE_HEIGHT);
		// The title band takes its background from the theme and lies over the image's foot.
		rowView.findViewById(R.id.title_wrapper).setBackgroundDrawable(ThemeManager.getTransparentTitleBackground());
		holder.title = (TextView) rowView.findViewById(R.id.title);
		holder.plays = (TextView) rowView.findViewById(R.id.sub_title);
		holder.commentControl = (RelativeLayout) rowView.findViewById(R.id.comment_bubble_control);
		rowView.setTag(holder);

		return rowView;
	}

	@Override
	protected String getImageUrl(DataRow row) {
		// The full-size image, not the thumbnail.
		return row.getValue(VideosDataModel.KEY_FULL_SIZE);
	}
}
