/*
 * Inflates a single-button share section with a header, description text and a share button bound
 * to a runnable from the caller, then adds it as a child. Call setParentHasBackgroundImage before
 * init, because the flag is read only there.
 */
package com.zalralor.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zalralor.NinjaTune.R;
import com.zalralor.helpers.ViewBuilder;

public class ShareAppSection extends RelativeLayout { 
	public static final String TAG = ShareAppSection.class.getName();
	
	private Context context;
	private boolean parentHasBg;

	public ShareAppSection(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		this.context = context;
	}
	
	public ShareAppSection(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.context = context;
	}

	public ShareAppSection(Context context) {
		super(context);
		this.context = context;
	}
	
	public void setParentHasBackgroundImage(boolean hasBg) {
		parentHasBg = hasBg;
	}
	
	/**
	 * Each call inflates and adds another copy of the section.
	 */
	public void init(Runnable shareRunnable) {
		RelativeLayout rl = (RelativeLayout) ((LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.share_app_section, null, false);
		
		HeaderTextView shareApp = (HeaderTextView) rl.findViewById(R.id.share_app_header);
		shareApp.setText(context.getString(R.string.share_app));
		
		RelativeLayout shareAppSection = (RelativeLayout) rl.findViewById(R.id.share_this_app_container);
		
		// parentHasBg is passed on so the list-colour background can take a possible parent image
		// into account.
		ViewBuilder.viewListColorBackground(shareAppSection, 1, parentHasBg); 
		
		TextView shareAppTxt = (TextView) rl.findViewById(R.id.share_app_txt);
 
		ViewBuilder.bodyText(shareAppTxt, context.getString(R.string.share_app_desc));
		  
		// ImageButton is not imported, so it refers to this package's class rather than the
		// Android widget. The runnable goes on the inner button returned by getButton.
		ImageButton shareBtn = (ImageButton) rl.findViewById(R.id.share_app_button);
		ViewBuilder.button(shareBtn.getButton(), context.getString(R.string.share_app_button_text), shareRunnable);
		shareBtn.setIcon(R.drawable.share_beveled2x);
		shareBtn.setIconDimensions(35, 35, 45, 7);
		 
		addView(rl);
	}
	
}
