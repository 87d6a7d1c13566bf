/*
 * A paged launcher that lays out one grid of LauncherButtons per page, each page one screen width
 * wide, built from the tab rows in the configuration, and snaps horizontal scrolling to whole
 * pages. A touch listener feeds each event to a gesture detector, which records the scroll
 * direction and fling speed in shared fields. On release the listener picks the target page from
 * those fields, scrolls there and keeps an optional PageControl in step. The page field is the
 * single current-page state shared by the touch handler and the page control buttons. Clicking a
 * button starts the activity or web view mapped from its tab's controller.
 */
package com.zalralor.launcher;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TableLayout;
import android.widget.TableRow;

import com.zalralor.NinjaTune.Categories;
import com.zalralor.NinjaTune.R;
import com.zalralor.helpers.ConfigurationManager;
import com.zalralor.helpers.GraphicsHelper;
import com.zalralor.helpers.Logger;
import com.zalralor.helpers.StringHelper;
import com.zalralor.helpers.Utils;
import com.zalralor.models.DataRow;
import com.zalralor.views.PageControl;

import java.util.ArrayList;
import java.util.Hashtable;

public class LauncherHorizontalView extends HorizontalScrollView {
	public final static String TAG = LauncherHorizontalView.class.getName();
	
	/**
	 * Set by onScroll. LEFT means the content moves toward a higher scroll X, so a fast fling in
	 * that direction advances the page.
	 */
	private static final int DIRECTION_NONE = 0;
	private static final int DIRECTION_LEFT = 1;
	private static final int DIRECTION_RIGHT = -1;
	
	/**
	 * Fling speed in pixels per second at or above which a release moves exactly one page, however
	 * far the view was dragged.
	 */
	private static final float VELOCITY_CRITICAL_POINT = 700f;
	
	/**
	 * Reset to 0 before every touch event reaches the detector, so it holds a value only on the
	 * release that the detector reports as a fling.
	 */
	private float velocity;
	private int direction;
	/**
	 * Current page index, kept within 0 to numPages - 1.
	 */
	private int page = 0;
	private int scrollX;
	
	private ArrayList<DataRow> tabsData;
	private ConfigurationManager confMan;
	private DataRow launcherData;
	private LayoutInflater mInflater;
	private PageControl mPageControl = null;
	private GestureDetector mGestureDetector;
	private Context context;
	
	private OnPageChangedListener mOnPageChangedListener = null;
	
	/**
	 * Grid geometry computed once in init(); displayWidth is also the width in pixels of each
	 * page.
	 */
	private int cols, rows, pageNumButtons, totalNumButtons, numAdditionalButtons, numPages, displayWidth;
	
	public LauncherHorizontalView(Context c) {
		super(c);
		context = c;
		init();
	}
	
	public LauncherHorizontalView(Context c, AttributeSet attrs) {
		super(c, attrs);
		context = c;
		init();
	}
	
	public LauncherHorizontalView(Context c, AttributeSet attrs, int defStyle) {
		super(c, attrs, defStyle);
		context = c;
		init();
	}
	
	private void init() {
		mGestureDetector = new GestureDetector(new GestureDetector.OnGestureListener() {
			
			@Override
			public boolean onSingleTapUp(MotionEvent e) {
				return false;
			}
			
			@Override
			public void onShowPress(MotionEvent e) {
			}
			
			@Override
			public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX,
					float distanceY) {
				
				if(distanceX > 0) {
					direction = DIRECTION_LEFT;
				}
				else if(distanceX < 0) {
					direction = DIRECTION_RIGHT;
				}
				else {
					direction = DIRECTION_NONE;
				}
				
				// When the event passed in is a release and the view rests nearer a page other
				// than page, this starts a fling.
				if(e2.getAction() == MotionEvent.ACTION_UP) {
					
					if(page != (scrollX + displayWidth/2)/ displayWidth) {
						fling(700);
					}
					
				}
				return false;
			}
			
			@Override
			public void onLongPress(MotionEvent e) {
			}
			
			@Override
			public boolean onFling(MotionEvent e1, MotionEvent e2,float velocityX, float velocityY) {
				// Only the speed is kept; the direction comes from the most recent onScroll.
				velocity = Math.abs(velocityX);
				
				return false;
			}
			
			@Override
			public boolean onDown(MotionEvent e) {
				return false;
			}
		});
		
		setHorizontalScrollBarEnabled(false);
		setHorizontalFadingEdgeEnabled(false);
		
		mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		
		WindowManager w = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
		DisplayMetrics display = new DisplayMetrics();
		w.getDefaultDisplay().getMetrics(display);
		
		// The shorter side of the display is used as the page width, so pages keep their portrait
		// width in landscape.
		if (display.widthPixels < display.heightPixels) {
			displayWidth = display.widthPixels;
		}
		else {
			displayWidth = display.heightPixels;
		}
		
		confMan = ConfigurationManager.getConfig(context);
		launcherData = confMan.getLauncherData();
		
		// Set Padding
		try {
			// The insets are scaled by density and applied only as top and bottom padding.
			int top = GraphicsHelper.getScaledSizeBasedOnDensity(Integer.parseInt(launcherData.getValue("inset_top")), context);
			int bottom = GraphicsHelper.getScaledSizeBasedOnDensity(Integer.parseInt(launcherData.getValue("inset_bottom")), context);

			setPadding(0, top, 0, bottom);
		}
		catch (Exception e) {
			e.printStackTrace();
		}
		
		// set data
		tabsData = confMan.getTabData();
		
		try {
			setBackgroundColor(Integer.parseInt(launcherData.getValue("grid_back_rgba")));
		}
		catch (Exception e) {
			e.printStackTrace();
		}
		
		// A missing or unparsable grid size falls back to 3 columns by 3 rows.
		try {
			cols = Integer.parseInt(launcherData.getValue("columns"));
		}
		catch (Exception e) {
			cols = 3;
		}
		try {
			rows = Integer.parseInt(launcherData.getValue("rows"));
		}
		catch (Exception e) {
			rows = 3;
		}
		
		pageNumButtons = cols * rows;
		totalNumButtons = tabsData.size();
		// For example, 11 tabs on a 3x3 grid give 9 buttons per page and ceil(11 / 9) = 2 pages.
		numPages = (int) Math.ceil((double)totalNumButtons / (double)pageNumButtons);
		
		// When the count divides evenly this is 0, and the last page is full.
		int lastPageNumIcons = totalNumButtons % pageNumButtons;
		
		// pad a short last row with empty buttons
		if (lastPageNumIcons % cols > 0)
			numAdditionalButtons = cols - lastPageNumIcons % cols;
		
		// With 11 tabs and 3 columns the last page holds 2 icons, so 3 - 2 = 1 empty button is
		// added and totalNumButtons becomes 12, which completes the last row.
		totalNumButtons += numAdditionalButtons;
		
		LinearLayout ll = new LinearLayout(context);
		ll.setLayoutParams(new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
		
		// Each page is a displayWidth-wide RelativeLayout holding one table, and the pages sit
		// side by side in ll, so page n starts at scroll X n * displayWidth.
		for (int i=0; i<numPages; i++) {
			RelativeLayout rl = new RelativeLayout(context);
			rl.setLayoutParams(new LayoutParams(displayWidth, LayoutParams.WRAP_CONTENT));
			TableLayout tl = (TableLayout)mInflater.inflate(R.layout.launcher_grid, rl, false);
			tl.setShrinkAllColumns(true);
			
			LauncherButton lb;
			int m = i * pageNumButtons;
			TableRow tr = new TableRow(context);
			// Walks the page's slots from index m; slots at or past totalNumButtons get no button,
			// so the last page has only the rows it needs.
			for (int j=m; j<pageNumButtons + m; j++) {
				if (j<totalNumButtons) {
					lb = new LauncherButton(context);
					// Indices before the padding get tab data and a click listener; the rest
					// become empty init() buttons.
					if (j < totalNumButtons - numAdditionalButtons) {
						lb.setOnClickListener(new OnLauncherClickListener(tabsData.get(j).getValue("kTabController"), j));
						lb.init(tabsData.get(j));
					}
					else {
						lb.init();
					}
					tr.addView(lb);
					// A row is closed after every cols-th button, counted by global index. This
					// works because each page starts at m = i * cols * rows, a multiple of cols.
					if ((j+1) % cols == 0) {
						tl.addView(tr);
						tr = new TableRow(context);
					}
				}
			}
			// Adds the row still open after the loop, which holds any buttons placed after the
			// last full row.
			tl.addView(tr);
			rl.addView(tl);
			ll.addView(rl);
		}
		addView(ll);
		
		setOnTouchListener(new OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				
				velocity = 0;
				
				mGestureDetector.onTouchEvent(event);
				
				// Returning true on release consumes the event, so HorizontalScrollView's own
				// handling and its fling never see it and this snapping sets the final position.
				// Move events return false and scroll the view normally.
				if((event.getAction() == MotionEvent.ACTION_UP) || (event.getAction() == MotionEvent.ACTION_CANCEL)){
					
					scrollX = getScrollX();
					
					// a fast fling moves one page; otherwise snap to the nearest page
					if(velocity >= VELOCITY_CRITICAL_POINT ) {
						if(direction == DIRECTION_LEFT) {
							// The page is clamped at both ends, so a fling past the first or last
							// page stays there.
							if(page < numPages - 1) {
								page++;
							}
						}
						else if (direction == DIRECTION_RIGHT) {
							if(page > 0) {
								page--;
							}
						}
					}
					else if(page != (scrollX + displayWidth/2)/ displayWidth) {
						// Rounds to the nearest page: with displayWidth 480, scrollX 700 gives
						// (700 + 240) / 480 = 1, and scrollX 730 gives 970 / 480 = 2.
						page = (scrollX + displayWidth/2)/ displayWidth;
					}
					
					// Scrolls even when the page has not changed, which returns a partial drag to
					// the page edge.
					smoothScrollTo(page * displayWidth, 0);
					if (mPageControl != null) {
						mPageControl.setCurrentPage(page);
					}
					
					return true;
				}
				return false;
			}
		});
		
	}
	
	public void setPageControl(PageControl pageControl) {
		// With a single page no control is attached and mPageControl stays null, which the touch
		// handler checks before use.
		if (numPages > 1) {
			mPageControl = pageControl;
			pageControl.setPageCount(numPages);
			pageControl.setCurrentPage(page);
			pageControl.setOnPageControlClickListener(new PageControl.OnPageControlClickListener() {
				// These buttons change the same page field as swipes, so both ways of paging stay
				// in step.
				public void goForwards() {
					if(page < numPages - 1) {
						page++;
					}
					smoothScrollTo(page * displayWidth, 0);
					mPageControl.setCurrentPage(page);
				}
				
				public void goBackwards() {
					if(page > 0) {
						page--;
					}
					smoothScrollTo(page * displayWidth, 0);
					mPageControl.setCurrentPage(page);
				}
			});
		}
	}
	
	public PageControl getPageControl() {
		return mPageControl;
	}
	
	public void setOnPageChangedListener(OnPageChangedListener onPageChangedListener) {
		mOnPageChangedListener = onPageChangedListener;
	}
	
	public OnPageChangedListener getOnPageChangedListener() {
		return mOnPageChangedListener;
	}
	
	/**
	 * Holds the tab's controller key and its index into the tab data, used to choose and configure
	 * the target.
	 */
	private class OnLauncherClickListener implements OnClickListener {
		private String controller;
		private int index;
		
		public OnLauncherClickListener(String controller, int index) {
			this.controller = controller;
			this.index = index;
		}
		
		@Override
		public void onClick(View v) {
			Class<?> c = null;
			// Maps the controller to an activity name. If there is no mapping, activity is null,
			// the contains call below throws, and the catch logs it.
			Hashtable<String, String> secMap = confMan.getIPhoneToAndroidSectionMap();
			String activity = secMap.get(controller);
			ArrayList<DataRow> tabData = confMan.getTabData();
			try {
				
				// If Category
				if(activity.contains("Categories_")) {
					c = Categories.class;
				}
				else if(controller.equals("MRWebController")) {
					// A tab with controller MRWebController opens its kUrl in an external viewer;
					// FLAG_ACTIVITY_NEW_TASK lets this start from a non-Activity context.
					Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(tabData.get(index).getValue("kUrl")));
		            i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		            context.startActivity(i);
		            return;
				}
				else {
					// Other names are resolved by reflection to a class in the app package; for
					// example, activity "My News" becomes <package>.MyNews. An unknown name throws
					// and is logged.
					String className = context.getPackageName() +"." + StringHelper.removeSpaces(activity);
					
					c = Class.forName(className);	
				}
				
				if(c != null) {
					Intent i = new Intent(context ,c);
					// The started activity receives the tab index, an optional category id and,
					// for category tabs, the tab type and the root parent id.
					i.putExtra("com.zalralor.application.activityIndex", index);
					
					String val = tabData.get(index).getValue("category_id");
					if(!Utils.isEmpty(val)) {
						i.putExtra("com.zalralor.application.categoryId", val);
					}

					// Used in categories
					if(activity.contains("Categories_")) {
						// Set the tab type
						i.putExtra("com.zalralor.application.tabType", activity);
						// Set the parent ID
						i.putExtra("com.zalralor.application.parentId", ConfigurationManager.ROOT_CATEGORY_ID);
					}
			
					context.startActivity(i);
				}
				
			} catch (Exception e) {
				Logger.loge(TAG, e.getMessage());
			} 
		}
	}
	
	/**
	 * Declares a callback taking the previous and the new page index; it is stored through
	 * setOnPageChangedListener.
	 */
	public interface OnPageChangedListener {
		public void onPageChanged(int oldPage, int newPage);
	}
}
