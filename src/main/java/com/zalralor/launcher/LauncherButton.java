/*
 * A launcher grid cell: construction reads the shared button and icon sizes from the launcher
 * configuration and prepares a sized, empty container, and then one of the init methods fills it.
 * init(DataRow) inflates the button layout and sets a caption, an icon, a background image and an
 * overlay from that row's values. init() adds the container with nothing in it, so the cell can
 * pad out a grid row. Call exactly one init method, once, after construction, because each one
 * adds the same container to this view and a view can have only one parent.
 */
package com.zalralor.launcher;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zalralor.NinjaTune.R;
import com.zalralor.helpers.ConfigurationManager;
import com.zalralor.helpers.GraphicsHelper;
import com.zalralor.helpers.Utils;
import com.zalralor.models.DataRow;

public class LauncherButton extends LinearLayout {
	public static final String TAG = LauncherButton.class.getName();
	
	/**
	 * Launcher-wide settings; the sizes read from here apply to every button, unlike the
	 * per-button DataRow passed to init.
	 */
	private DataRow launcherData;
	private LayoutInflater mInflater;
	private ConfigurationManager confMan;
	private LauncherButtonContainerLayout container;
	private TextView tv;
	private Context context;
	
	private String buttonImage;
	/**
	 * Pixel sizes set by initialize(); any value not reached before a parse failure stays 0.
	 */
	private int buttonWidth, 
		buttonHeight, 
		buttonMarginX, 
		buttonMarginY, 
		iconWidth, 
		iconHeight, 
		overlayColor;
	
	public LauncherButton(Context context) {
		super(context);
		
		this.context = context;
		
		initialize();
	}
	
	public LauncherButton(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.context = context;
		
		initialize();
	}
	
	/**
	 * Keeps only the container's size and this view's padding from initialize(), giving a blank
	 * cell of the same footprint as a real button.
	 */
	public void init() {
		addView(container);
	}
	
	public void init(DataRow data) {
		// Inflated without attaching (false), so it can be placed inside the container rather than
		// directly in this view.
		LinearLayout buttonView = (LinearLayout)mInflater.inflate(R.layout.launcher_button, this, false);
		
		// Set the button text if any
		tv = (TextView)buttonView.findViewById(R.id.text);
		// Any exception in this block, such as an unparsable colour, hides the caption through the
		// outer catch.
		try {
			String text = data.getValue("icon_text").trim();
			
			try {
				// A caption that matches a section title key once its spaces are removed is
				// replaced by that localized string; a failed lookup keeps the raw text.
				Integer stringId = ConfigurationManager.section_titles.get(text.replace(" ", ""));
				if (stringId != null)
					text = context.getString(stringId.intValue());
			}
			catch (Exception e) {
			}
			
			if (!Utils.isEmpty(text)) {
				int rgba = Integer.parseInt(data.getValue("icon_text_rgba"));
				// The same colour is used for the text and its 1px shadow.
				tv.setTextColor(rgba);
				tv.setShadowLayer(1f, 1f, 1f, rgba);
				tv.setText(text);
			}
			else {
				tv.setVisibility(View.GONE);
			}
		}
		catch (Exception e) {
			e.printStackTrace();
			tv.setVisibility(View.GONE);
		}
		
		// Set the icon
		LauncherImageView iv = (LauncherImageView)buttonView.findViewById(R.id.icon);
		// The icon takes the density-scaled size from initialize(), so it is 0x0 if those values
		// could not be read.
		iv.setLayoutParams(new LinearLayout.LayoutParams(iconWidth, iconHeight));
		iv.setScaleType(ImageView.ScaleType.FIT_CENTER); 
		iv.setImageUrl(data.getValue("icon_image_url"), data.getValue("kTabController"));
		
		// Set the button background image url and overlay
		buttonImage = data.getValue("button_image_url");
		// The background and the overlay are in separate try blocks, so a bad overlay colour does
		// not stop the background image.
		try {
			container.setBackgroundUrl(buttonImage);
		}
		catch (Exception e) {
			e.printStackTrace();
		}
		try {
			overlayColor = Integer.parseInt(data.getValue("button_overlay_rgba"));
			// The overlay is added to the container before buttonView, so it draws beneath the
			// icon and caption and tints only the background.
			container.setOverlay(overlayColor);
		}
		catch (Exception e) {
			e.printStackTrace();
		}
		
		// The container is made by initialize(); it keeps its content's size if the sizes
		// could not be read there.
		container.addView(buttonView);
		addView(container);
	}
	
	private void initialize() {
		confMan = ConfigurationManager.getConfig(context);
		launcherData = confMan.getLauncherData();
		
		mInflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		
		container = new LauncherButtonContainerLayout(context);
		container.setGravity(Gravity.CENTER);
		
		// A failure at any step skips the rest of the block, so later sizes stay 0 and neither the
		// layout params nor the padding are set.
		try {
			// Icon sizes and margins are scaled by density, while the button width is scaled to
			// the display.
			iconWidth = GraphicsHelper.getScaledSizeBasedOnDensity(Integer.parseInt(launcherData.getValue("icon_width")), context);
			iconHeight = GraphicsHelper.getScaledSizeBasedOnDensity(Integer.parseInt(launcherData.getValue("icon_height")), context);
			buttonWidth = Integer.parseInt(launcherData.getValue("button_width"));
			buttonHeight = Integer.parseInt(launcherData.getValue("button_height"));
			// scale the button to the display, keeping its aspect ratio
			int newButtonWidth = GraphicsHelper.getScaledWidthBasedOnDisplay(buttonWidth, context);
			// Height follows the width's scale factor to keep the aspect ratio, e.g. 100x80 scaled
			// to 150 wide gives 120 high; a zero width throws and leaves the container unsized.
			int newButtonHeight = buttonHeight * newButtonWidth / buttonWidth;
			buttonMarginX = GraphicsHelper.getScaledSizeBasedOnDensity(Integer.parseInt(launcherData.getValue("button_margin_x")), context);
			buttonMarginY = GraphicsHelper.getScaledSizeBasedOnDensity(Integer.parseInt(launcherData.getValue("button_margin_y")), context);
			
			LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(newButtonWidth, newButtonHeight);
			container.setLayoutParams(params);
			
			// The margins become this view's own padding, spacing the container inside its grid
			// cell.
			setPadding(buttonMarginX, buttonMarginY, buttonMarginX, buttonMarginY);
		}
		catch (Exception e) {
		}
	}
}
