/*
 * Supplies the two hooks that VideosListAdapterAbstract leaves open. makeView builds a
 * videos_item_row with its frame and a ViewHolder, and the base's getView fills that holder.
 * getImageUrl gives the small thumbnail, while the enhanced adapter uses the full-size image.
 */
package com.zalralor.NinjaTune;

import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zalralor.models.DataRow;
import com.zalralor.models.VideosDataModel;
import com.zalralor.views.ThreadedImageView;

/**
 * The video list's rows in the usual style: a framed thumbnail beside the title and plays.
 */
public class VideosListAdapter extends VideosListAdapterAbstract {

	public static final String TAG = VideosListAdapter.class.getName();

	/**
	 * Loaded once in the constructor and set as the background of every row's frame.
	 */
	private Drawable avatarFrameDrawable;

	public VideosListAdapter(Context context, Activity list) {
		super(context, list);
		avatarFrameDrawable = context.getResources().getDrawable(R.drawable.frame_overlay_with_gloss2x);
	}

	@Override
	protected View makeView(ViewGroup parent) {
		View rowView = mInflater.inflate(R.layout.videos_item_row, parent, false);

		ViewHolder holder = new ViewHolder();
		holder.image = (ThreadedImageView) rowView.findViewById(R.id.avatar);
		holder.image.setScaleType(ImageView.ScaleType.FIT_XY);
		// The 35x35 child image is where the base draws the play or lock icon, over a 95x62
		// thumbnail.
		holder.image.setChildImageSize(35, 35);
		holder.image.init(null, null, 95, 62);
		rowView.findViewById(R.id.avatar_frame).setBackgroundDrawable(avatarFrameDrawable);
		holder.title = (TextView) rowView.findViewById(R.id.title);
		holder.plays = (TextView) rowView.findViewById(R.id.sub_title);
		holder.commentControl = (RelativeLayout) rowView.findViewById(R.id.comment_bubble_control);
		// The base's getView casts this tag to ViewHolder and fills all four fields, so each must
		// be set here.
		rowView.setTag(holder);

		return rowView;
	}

	@Override
	protected String getImageUrl(DataRow row) {
		// The thumbnail key, unlike the enhanced adapter's full-size image.
		return row.getValue(VideosDataModel.KEY_THUMBNAIL);
	}
}
