/*
 * Shows one level of a category tree as a list, with a rotating strip of featured images above it.
 * onCreate reads the intent extras, derives the feed URL and asks the Cache for it. onDataReady
 * takes the rows for parentId off the model and posts categoriesReady, which fills the list and
 * loads the first featured image. After that, switcherImageReady and startSwitching hand control
 * back and forth, one image every five seconds, sharing counter, bitmap and currSwitcherCat
 * between worker threads and the UI thread. A row tap either opens this screen one level deeper or
 * leaves for the item the row points at.
 */
package com.zalralor.NinjaTune;

import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.ImageSwitcher;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.Toast;
import android.widget.ViewSwitcher;

import com.zalralor.cache.Cache;
import com.zalralor.cache.ImageCache;
import com.zalralor.factory.ThreadFactory;
import com.zalralor.framework.AbstractListActivity;
import com.zalralor.helpers.LaunchActionHelper;
import com.zalralor.helpers.StringHelper;
import com.zalralor.helpers.ThemeManager;
import com.zalralor.helpers.Utils;
import com.zalralor.helpers.ViewBuilder;
import com.zalralor.models.CategoriesDataModel;
import com.zalralor.models.DataRow;
import com.zalralor.views.HeaderTextView;
import com.zalralor.views.MediaPlayerLayout;
import com.zalralor.views.MoroToast;
import com.zalralor.views.UtilityBar;

import java.util.ArrayList;
import java.util.List;

public class Categories extends AbstractListActivity implements ViewSwitcher.ViewFactory,
View.OnClickListener {
	
	public static final String TAG = Categories.class.getName();

	private String tabType;
	private String parentId;
	private int activityIndex;
	private String url;
	/**
	 * Index of the next featured row to load; the loading threads wrap it to 0 once it reaches
	 * featured.size().
	 */
	private int counter = 0;
	private UtilityBar headerBar;
	
	private List<String> thumbLinks = new ArrayList<String>();
	
	private ArrayList<DataRow> categories = new ArrayList<DataRow>();
	private ArrayList<DataRow> featured = new ArrayList<DataRow>();
	
	private CategoriesListAdapter listAdapter;
	private LinearLayout browseByLayout;
	private ImageSwitcher mSwitcher;
	private RelativeLayout progress;
	private MediaPlayerLayout mediaPlayer;
	
	/**
	 * Handed from the thread that loads an image to switcherImageReady, which shows it on the UI
	 * thread.
	 */
	private Bitmap bitmap;
	private Thread imageSwitcherThread;
	/**
	 * Index of the featured row whose image is on screen; it is set together with bitmap, so
	 * onClick opens the category that is shown.
	 */
	private int currSwitcherCat;
	/**
	 * Set in onPause and cleared in onResume; switcherImageReady checks it before starting another
	 * round.
	 */
	private boolean paused;
	
	private String controller;
	private String activity;
 
	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.categories);
        
        tabType = extras.getString("com.zalralor.application.tabType");
        parentId = extras.getString("com.zalralor.application.parentId");
        activityIndex = extras.getInt("com.zalralor.application.activityIndex");
        
        // One part of tabType, split on underscores, names the section; it keys the section map
        // here and, in onItemClick and onClick, names the Activity class looked up in this
        // package.
        activity = StringHelper.getSplitStringPart(tabType, "_", 1);
        controller = confMan.getAndroidToIPhoneSectionMap().get(activity);
        url = confMan.getCategoriesUrl(controller);
        
        // Title order: an explicit title extra wins, then the indexed title, then the plain
        // section title. Bundle.getInt gives 0 for a missing index, and 0 passes the > -1 test, so
        // only an explicit negative index reaches the plain title.
        String sectionTitle = Utils.getTitle(controller, context);
        if(!Utils.isEmpty(extras.getString("com.zalralor.application.title"))) {
        	sectionTitle =  extras.getString("com.zalralor.application.title");
        } else if (activityIndex > -1) {
        	sectionTitle = Utils.getTitle(controller, context, activityIndex);
        }
        
        ViewBuilder.windowBackground(findViewById(R.id.window_container));
        super.initBackground();
        
        headerBar = (UtilityBar) findViewById(R.id.header_bar);
        headerBar.setIsHeaderBar(true);
        headerBar.setHeaderTitle(sectionTitle);
        headerBar.configure(null, null, null);
        
        mSwitcher = (ImageSwitcher) findViewById(R.id.switcher);
        // ViewSwitcher calls makeView once for each of the two views it alternates between.
        mSwitcher.setFactory(this);
        mSwitcher.setInAnimation(AnimationUtils.loadAnimation(this, R.anim.fade_in));
        mSwitcher.setOutAnimation(AnimationUtils.loadAnimation(this, R.anim.fade_out));
        mSwitcher.setOnClickListener(this);
        
        progress = (RelativeLayout) findViewById(R.id.progress_component_large);
        
        HeaderTextView browseByHeader = new HeaderTextView(context, getString(R.string.label_categories_browse));
		
		browseByLayout = new LinearLayout(context);
		browseByLayout.setOrientation(LinearLayout.VERTICAL);
		browseByLayout.addView(browseByHeader);

		listAdapter = new CategoriesListAdapter(context);
		listAdapter.setListHasBackground(hasCustomBgImage());
        // The browse header is the list's first row, so list positions run one ahead of the
        // categories list; onItemClick subtracts one.
        ListView lv = ViewBuilder.listViewWithHeader(getListView(), listAdapter, browseByLayout, true);
        lv.setOnItemClickListener(this);
        
        mediaPlayer = (MediaPlayerLayout) findViewById(R.id.media_player);
        
        getItems();
    }
		
	@Override
	protected String getBackgroundImageUrl() {
		return confMan.getCategoriesBackgroundUrl();
		}

    @Override
	protected void onResume() {
		super.onResume();
		if (mediaPlayer != null)
			mediaPlayer.reattach();
		// The rotation that onPause stopped starts again.
		paused = false;
		// onResume also runs right after onCreate, before any feed has arrived and while featured
		// is empty, so nothing starts then; categoriesReady starts the first round instead.
		if (featured.size() > 1)
			startSwitching();
	}

	@Override
	protected void onStop() {
		super.onStop();
		interruptImageSwitcher();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		interruptImageSwitcher();
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Set before the interrupt so that a switcherImageReady already queued on the handler does
		// not start a new round.
		paused = true;
		interruptImageSwitcher();
	}

	/**
	 * Before the first startSwitching the field is null; the empty catch absorbs the resulting
	 * NullPointerException, so the lifecycle methods can call this at any time.
	 */
	private void interruptImageSwitcher() {
		try {
			imageSwitcherThread.interrupt();
		} catch (Exception e) {
		}
	}

	@Override
	public View makeView() {
		ImageView imageView = new ImageView(this);
        imageView.setBackgroundDrawable(ThemeManager.getTabBackground(true, false));
        imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
        imageView.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.FILL_PARENT,FrameLayout.LayoutParams.FILL_PARENT));
        return imageView;
		}
	
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// Position 0 is the browse header added in onCreate, and a tap on it does nothing.
		if (position != 0) {
			DataRow row = categories.get(position - 1);
			String catUrl = row.getValue("url");
			String sTitle = row.getValue("name");
			String childCnt = row.getValue("children");
			
			//Make sure we are not on the last category instance
			if (Utils.isNumeric(childCnt) && Integer.parseInt(childCnt) > 0) {
				// A row with children opens this same screen one level down, with the same tab and
				// index, the row's name as title and its id as the new parentId.
				Intent intent = new Intent(context, Categories.class);
				intent.putExtra("com.zalralor.application.activityIndex", activityIndex);
				intent.putExtra("com.zalralor.application.tabType", tabType);
				intent.putExtra("com.zalralor.application.title", sTitle);
				intent.putExtra("com.zalralor.application.parentId", row.getValue("id"));
				startActivity(intent);
			} else if (!Utils.isEmpty(catUrl)) {
				new LaunchActionHelper(context, catUrl, "Categories", sTitle);
				} else {
					try {
						Class<?> c = Class.forName(StringHelper.buildString(getPackageName(), ".", activity));
						Intent intent = new Intent(context, c);
						intent.putExtra("com.zalralor.application.activityIndex", activityIndex);
						intent.putExtra("com.zalralor.application.categoryId", row.getValue("id"));
						startActivity(intent);
					} catch (ClassNotFoundException e) {
							MoroToast.makeText(context, R.string.link_dead, Toast.LENGTH_SHORT, Gravity.CENTER);
						}
				}
			}
		}
	
	@Override
	public void onClick(View v) {
		// Opens the section Activity for the featured category now shown; a failure in either step
		// is dropped without a message.
		Intent intent = null;
		try {
			Class<?> c = Class.forName(StringHelper.buildString(getPackageName(), ".", activity));
			intent = new Intent(context, c);
			intent.putExtra("com.zalralor.application.categoryId", featured.get(currSwitcherCat).getValue("id"));
			} catch (Exception exc) {
				}
		try {
			startActivity(intent);
			} catch (Exception e1) {
				}
	}
	
	private void getItems() {
		// The spinner stays up until categoriesReady or error hides it; this screen is the
		// listener for the feed.
		progress.setVisibility(View.VISIBLE);
		Cache cache = Cache.getInstance();
		cache.getFeed(url, context, false, "Categories", this);
	}
	
	/**
	 * Each thread shows one image and, through switcherImageReady, starts the next; a new thread
	 * stops the one before, so only one switching thread runs at a time.
	 */
	private synchronized void startSwitching() {
		interruptImageSwitcher();
		imageSwitcherThread = new Thread(StringHelper.buildString(TAG, "->", "startSwitching()")) {
			@Override 
			public void run() {
				try {
					// Five seconds between images; an interrupt during the sleep ends the chain
					// without posting. The shown category changes only with its image.
					Thread.sleep(5000);
					// With three featured rows, counter loads rows 0, 1 and 2, then is reset to 0
					// when it reaches 3.
					if (counter == featured.size())
						counter = 0;
					bitmap = ImageCache.getInstance().getImage(featured.get(counter).getValue("featured_image"), context);
					currSwitcherCat = counter;
					counter++;
					handler.post(switcherImageReady);
					} catch (InterruptedException e) {
						}
			} 
			};
		imageSwitcherThread.start();
		}
	
	/**
	 * Loads the first featured image at once, with no five-second wait, and switcherImageReady
	 * then starts the timed chain. This thread is not kept in imageSwitcherThread, so the
	 * lifecycle interrupts do not reach it.
	 */
	private void getFirstFeatured() {
		Thread firstFeatureImageThread = ThreadFactory.newThread(new Runnable() {
			@Override
			public void run() {
				if (counter == featured.size())
					counter = 0;
				bitmap = ImageCache.getInstance().getImage(featured.get(counter).getValue("featured_image"), context);
				currSwitcherCat = counter;
				counter++;
				handler.post(switcherImageReady);
				}
			}, StringHelper.buildString(TAG, "->", "getFirstFeatured()"));
			firstFeatureImageThread.start();
			}
	
	private Runnable categoriesReady = new Runnable() {
		@Override
		public void run() {
			listAdapter.setItems(categories);
			if (featured.size() > 0) {
				 getFirstFeatured();
				 // The switcher stays hidden in landscape, as in onConfigurationChanged.
				 if (!Utils.isLandscapeMode(context))
					 mSwitcher.setVisibility(View.VISIBLE);
			}
			progress.setVisibility(View.GONE);
			}
		};
		
	private Runnable error = new Runnable() {
		@Override
		public void run() {
			// Only the spinner goes; the list keeps whatever rows it had.
			progress.setVisibility(View.GONE);
		}
	};
	
	private Runnable switcherImageReady = new Runnable() {
		@Override
		public void run() {
			// A null bitmap leaves the previous image up but still lets the chain go on.
			if (bitmap != null)
				mSwitcher.setImageDrawable(new BitmapDrawable(bitmap));
			// With a single featured row the image is shown once and no rotation is started; nor
			// while the screen is paused or gone, as an image still loading then posts late.
			if (featured.size() > 1 && !paused)
				startSwitching();
			}
	};
		
	@Override
	public void onDataError(Exception e) {
		handler.post(error);
		}
	
	@Override
	public void onDataReady(Object data) {
		CategoriesDataModel dataModel = (CategoriesDataModel) data;

		// Both lists are replaced, not merged, with the rows filed under this screen's parentId.
		categories = dataModel.getCategories(parentId);
		featured = dataModel.getFeatured(parentId);
			
		for (DataRow item: featured) {
			thumbLinks.add(item.getValue("featured_image"));
			}
		handler.post(categoriesReady);
			}
	
	/**
	 * The switcher visibility follows orientation: hidden in landscape, shown in portrait when
	 * there are featured rows.
	 */
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		if (Utils.isLandscapeMode(context))
			mSwitcher.setVisibility(View.GONE);
		else if (featured.size() > 0)
			mSwitcher.setVisibility(View.VISIBLE);
		}
	
	}
