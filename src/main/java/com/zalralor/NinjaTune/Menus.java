/*
 * Shows a list of menu sections with an optional header image, loaded asynchronously. onCreate
 * shows the progress spinner and asks Cache for the index feed with this activity as the listener.
 * onDataReady or onDataError then post sectionsReady or error to the handler, so the view work
 * happens on the UI thread. sectionsReady fills the adapter, sets the header image and, once,
 * opens the preview of a section requested at launch; orientation changes redraw the header image
 * with values for the new orientation.
 */
package com.zalralor.NinjaTune;

import android.content.res.Configuration;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.zalralor.cache.Cache;
import com.zalralor.framework.AbstractListActivity;
import com.zalralor.helpers.Utils;
import com.zalralor.helpers.ViewBuilder;
import com.zalralor.models.MenusDataModel;
import com.zalralor.views.HeaderTextView;
import com.zalralor.views.ThreadedImageView;
import com.zalralor.views.UtilityBar;

public class Menus extends AbstractListActivity {
	
	public static final String TAG = Menus.class.getName();
	
	public final static String ACTION_LIST = "index";
	public final static String ACTION_SECTION = "section";
	public final static String ACTION_ITEM = "itemDetail";
	
	private RelativeLayout progress;
	private MenusListAdapter menusListAdapter;
	
	private UtilityBar headerBar;
	private HeaderTextView sectionHeader;

	private MenusDataModel sectionDataModel;
	
	private ThreadedImageView header;
	private String headerImageUrl;

	
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.list_header_img);
        ViewBuilder.windowBackground(findViewById(R.id.window_container));
        super.initBackground();
        
		progress = (RelativeLayout) findViewById(R.id.progress_component_large);

		
		// Configure header.
		
		String sectionTitle = Utils.getTitle("MenusViewController", context);
		
		if (extras != null) {
			int activityIndex = extras.getInt("com.zalralor.application.activityIndex", -1);
			if (activityIndex > -1) { // Get title from menu
				sectionTitle = Utils.getTitle("MenusViewController", context, activityIndex);
			}
		}
		
		headerBar = (UtilityBar)findViewById(R.id.header_bar);
		headerBar.setIsHeaderBar(true);
		headerBar.setHeaderTitle(sectionTitle);
		headerBar.configure(null, null, null);
		
		header = (ThreadedImageView) findViewById(R.id.image);

		menusListAdapter = new MenusListAdapter(context);
		menusListAdapter.setListHasBackground(this.hasCustomBgImage());
		ViewBuilder.listView(getListView(), menusListAdapter);
		
		sectionHeader = (HeaderTextView) findViewById(R.id.list_header);
		sectionHeader.setText(getString(R.string.menu_sections));
		
		getSections();
	}


	/*
	 * Background fetches
	 */
	private void getSections() {
		progress.setVisibility(View.VISIBLE);
		final String url = confMan.getMenusUrl(ACTION_LIST, null);
	    // This activity is the callback target, so the result comes back through onDataReady or
	    // onDataError.
	    Cache.getInstance().getFeed(url, context, false, "Menus", this);
	}
	
	
	@Override
	protected String getBackgroundImageUrl() {
		return confMan.getMenusBackgroundUrl();
	}


	@Override
	public void onDataError(Exception e) {
		handler.post(error);
	}
	
	
   /*
	* Using callbacks/handlers to do actual work, pushed out from BG threads.
	*/
	@Override
	public void onDataReady(Object data) {
		// The model is stored in a field before posting so sectionsReady can read it on the UI
		// thread; the cast requires the Menus feed to yield a MenusDataModel.
		sectionDataModel = (MenusDataModel) data;
		handler.post(sectionsReady);
	}
	

	private Runnable sectionsReady = new Runnable() {

		@Override
		public void run() {
			
			menusListAdapter.setItems(sectionDataModel);
			headerImageUrl = sectionDataModel.getMenuHeader();
			setHeaderImage();
			sectionHeader.setVisibility(View.VISIBLE);
			
			// Open the preview of the section requested at launch, if any.
			if (autostartDetailSectionId != null) {
				// A position of -1 means the id was not found and skips the preview; the id is
				// cleared either way, so a later reload does not reopen it.
				final int position = sectionDataModel.getPosition(autostartDetailSectionId);
				
				if (position != -1) {
					menusListAdapter.showPreview(position);
				}
				autostartDetailSectionId = null;
			}
			
			progress.setVisibility(View.GONE);
		}
	};

	
	private Runnable error = new Runnable() {
		@Override
		public void run() {
			// On failure only the spinner is hidden; the list and header stay as they were.
			progress.setVisibility(View.GONE);
		}
	};

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		
		// Only a real orientation change rebuilds the header, and currentOrientation is updated
		// here so repeated callbacks for the same orientation do nothing.
		if (newConfig.orientation != currentOrientation) {
			currentOrientation = newConfig.orientation;
			setHeaderImage();
		}
	}
	
	
	private void setHeaderImage() {
		// Clears child views first so each call starts from an empty header.
		header.removeAllViews();
		if (!Utils.isEmpty(headerImageUrl)) {
			// Landscape stretches the image with FIT_XY and passes 90 as init's last argument;
			// portrait crops with CENTER_CROP and passes 130.
			if(Utils.isLandscapeMode(context)) {
				header.setScaleType(ImageView.ScaleType.FIT_XY);
				header.init( null, null, null, 90);
			} else {
				header.setScaleType(ImageView.ScaleType.CENTER_CROP);
				header.init( null, null, null, 130);
			}
			
			header.setImageUrl(headerImageUrl);
			findViewById(R.id.image_container).setVisibility(View.VISIBLE);
			
		} else {
			// Without a URL the whole image container is hidden rather than left as an empty
			// frame.
			findViewById(R.id.image_container).setVisibility(View.GONE);
		}
	}
}
