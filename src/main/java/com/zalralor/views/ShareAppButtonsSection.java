/*
 * Inflates a share section with a header, description text and Facebook and Twitter buttons, binds
 * each button to a runnable from the caller and adds the section as a child.
 * setParentHasBackgroundImage has to be called before init, because init reads the flag only once.
 */
package com.zalralor.views;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zalralor.NinjaTune.R;
import com.zalralor.helpers.ConfigurationManager;
import com.zalralor.helpers.ThemeManager;
import com.zalralor.helpers.ViewBuilder;

public class ShareAppButtonsSection extends RelativeLayout { 
	public static final String TAG = ShareAppButtonsSection.class.getName();
	
	private Context context;
	/**
	 * When true, init gives the section a semi-transparent background so an image behind the
	 * parent stays visible.
	 */
	private boolean parentHasBg;

	public ShareAppButtonsSection(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		this.context = context;
	}
	
	public ShareAppButtonsSection(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.context = context;
	}

	public ShareAppButtonsSection(Context context) {
		super(context);
		this.context = context;
	}
	
	public void setParentHasBackgroundImage(boolean hasBg) {
		parentHasBg = hasBg;
	}
	
	/**
	 * Each call inflates and adds another copy, so it is meant to run once per view.
	 */
	public void init(Runnable facebookShareRunnable, Runnable twitterShareRunnable) {
		// Inflated with no parent, so the XML root's layout params are not applied and addView
		// below gives it default ones.
		RelativeLayout rl = (RelativeLayout) ((LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.share_app_buttons_section, null, false);
		
		HeaderTextView shareApp = (HeaderTextView) rl.findViewById(R.id.share_app_header);
		shareApp.setText(context.getString(R.string.share_app_unlock_more));
		
		RelativeLayout shareAppSection = (RelativeLayout) rl.findViewById(R.id.share_this_app_container);
		
		if (parentHasBg) { 
			// Semi-transparent odd-row list colour from the config.
			shareAppSection.setBackgroundDrawable(ThemeManager.getSemiTransparentDrawable(ConfigurationManager.getConfig(context).getListColorOdd()));
		}
		
		TextView shareAppTxt = (TextView) rl.findViewById(R.id.share_app_txt);
 
		ViewBuilder.titleText(shareAppTxt, context.getString(R.string.share_app_unlock_more_desc));
		// Set after titleText, so this size and the default typeface override whatever titleText
		// applied.
		shareAppTxt.setTextSize(12);
		shareAppTxt.setTypeface(Typeface.DEFAULT);
		
		Button facebook = (Button) rl.findViewById(R.id.share_facebook_button);
		ViewBuilder.button(facebook, context.getString(R.string.share_with_facebook), facebookShareRunnable);
		
		Button twitter = (Button) rl.findViewById(R.id.share_twitter_button);
		ViewBuilder.button(twitter, context.getString(R.string.share_with_twitter), twitterShareRunnable);
		  
		addView(rl);
	}
	
}
