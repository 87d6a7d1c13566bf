/*
 * Shows a searchable list of attendees fetched through Cache, plus a floating letter with the
 * initial of the top visible row's last name while scrolling. getAttendees requests the feed, and
 * onDataReady stores the list and posts attendeesReady, which fills the adapter on the handler's
 * thread. Each keystroke restarts a two-second countdown thread whose end runs searchText on
 * another thread, which fills filteredAttendees and posts filteredAttendeesReady. The adapter
 * caches one row view per position. Tapping a row or an avatar opens the attendee's Twitter page
 * or URL.
 */
package com.zalralor.NinjaTune;

import android.content.Context;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.net.Uri;
import android.os.Bundle;
import android.text.Editable;
import android.util.SparseArray;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.zalralor.cache.Cache;
import com.zalralor.events.TextWatcherAdapter;
import com.zalralor.factory.ThreadFactory;
import com.zalralor.framework.AbstractListActivity;
import com.zalralor.framework.AbstractListAdapter;
import com.zalralor.helpers.StringHelper;
import com.zalralor.helpers.ThemeManager;
import com.zalralor.helpers.Utils;
import com.zalralor.helpers.ViewBuilder;
import com.zalralor.models.AttendeesDataModel;
import com.zalralor.models.DataRow;
import com.zalralor.views.MediaPlayerLayout;
import com.zalralor.views.MoroToast;
import com.zalralor.views.ThreadedImageView;
import com.zalralor.views.UtilityBar;

import java.util.ArrayList;

public class Attendees extends AbstractListActivity {
	public static final String			TAG = Attendees.class.getName();
	/**
	 * Last letter shown; it starts as Character.MIN_VALUE, so any real initial differs from it.
	 */
	private char						mPrevLetter = Character.MIN_VALUE;
	private EditText					searchEdt;
	private ImageView					searchBtn;
	private String						url;
	private String						searchString;
	private ArrayList<DataRow>			attendees;
	/**
	 * Cleared on the UI thread in afterTextChanged, filled by the search thread, then copied into
	 * the adapter by filteredAttendeesReady.
	 */
	private ArrayList<DataRow>			filteredAttendees = new ArrayList<DataRow>();
	private AttendeesListAdapter		listAdapter;
	/**
	 * Seconds counted by the countdown thread; each keystroke resets it to 0.
	 */
	private int							counter;
	private Thread						counterThread;
	private LinearLayout				bookmarkHolder;
	private TextView					mDialogText;
	/**
	 * Whether the letter overlay is visible; onScroll only re-shows it when this is false.
	 */
	private boolean						mShowing;
	private	UtilityBar					headerBar;
	private MediaPlayerLayout			mediaPlayer;
	private RelativeLayout				progress;
	
	@Override
	public void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.attendees);
		title = Utils.getTitle("AttendeesViewController", context);
		
		url = confMan.getAttendeesUrl();
		// Starts true while the overlay is invisible, so the first scroll only schedules
		// removeWindow, which clears the flag; later scrolls onto a new letter then show it.
		mShowing = true;

		headerBar = (UtilityBar)findViewById(R.id.header_bar);
		headerBar.setIsHeaderBar(true);
		headerBar.setHeaderTitle(title);
		headerBar.configure(null, null, null);
		
		ViewBuilder.windowBackground(findViewById(R.id.window_container));
		super.initBackground();
		
		progress = (RelativeLayout)findViewById(R.id.progress_component_large);
		mediaPlayer = (MediaPlayerLayout)findViewById(R.id.media_player);
	
		LinearLayout searchContainer = (LinearLayout)findViewById(R.id.search_container);
		ViewBuilder.viewListColorBackground(searchContainer, 1, hasCustomBgImage());
		
		TextView searchLabel = (TextView)findViewById(R.id.search_label);
		searchLabel.setTextColor(ThemeManager.getListTextColorBody());
		StringBuffer sb = new StringBuffer(getString(R.string.search));
		sb.append(getString(R.string.input_field_char));
		searchLabel.setText(sb.toString());
		
		searchEdt = (EditText)findViewById(R.id.search_text);
		searchEdt.addTextChangedListener(new TextWatcherAdapter() {
			@Override
			public void afterTextChanged(Editable s) {
				// The list is emptied before every new query so results from the previous search
				// don't carry over.
				filteredAttendees.clear();
				searchString = s.toString().trim().toLowerCase();
				// An empty query with loaded data shows the full list at once. Any other text, or
				// an empty query before data arrives, goes through the delayed search.
				if(searchString.length()==0 && !Utils.isEmpty(attendees)){
		    		handler.post(attendeesReady);
		    	}else{
					countDown();
				};
			}
		});
		
		searchBtn = (ImageView)findViewById(R.id.search_btn);
		searchBtn.setClickable(true);
		searchBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				searchEdt.setText("");
		    	if(!Utils.isEmpty(attendees)){
		    		handler.post(attendeesReady);
		    	}
			}
		});
	
		bookmarkHolder = (LinearLayout)findViewById(R.id.bookmark_holder);
		// The overlay is inflated once and only toggled between visible and invisible afterwards.
		mDialogText = (TextView)((LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.toast_text_view, null);
		mDialogText.setTextColor(ThemeManager.getListTextColorBody());
		mDialogText.setVisibility(View.INVISIBLE);
	        
		int wrap = ViewGroup.LayoutParams.WRAP_CONTENT;
		WindowManager.LayoutParams lp = new WindowManager.LayoutParams(
		            wrap, wrap,
		            WindowManager.LayoutParams.TYPE_APPLICATION,
		            WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE,
		            PixelFormat.TRANSLUCENT);
		bookmarkHolder.addView(mDialogText, lp);
		
		listAdapter = new AttendeesListAdapter(this);
        ListView lv = ViewBuilder.listView(getListView(), listAdapter);
        // Scroll events go to this activity's onScroll, which drives the letter overlay.
        lv.setOnScrollListener(this);
        
        getAttendees();
	}
	
	@Override
	protected String getBackgroundImageUrl() {
		return confMan.getMoreBackgroundUrl();
	}
	
	@Override
	protected void onResume(){
		super.onResume();
		if(mediaPlayer!=null) mediaPlayer.reattach();
	}
	
	private void getAttendees(){
		// The spinner stays up until attendeesReady or error hides it on the handler's thread.
		progress.setVisibility(View.VISIBLE);
		// The last argument is the fetch timeout in milliseconds.
		Cache.getInstance().getFeed(url, context, false, "Attendees", this, Cache.TIMEOUT_EXTENDED);
	}
	
	@Override
	public void onScroll (AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        // Takes the uppercased first letter of the top visible row's last name. For example,
        // scrolling from "adams" to "Baker" changes the overlay to "B".
        try {
            // An empty last name or out-of-range index throws; the catch swallows both, so the
            // letter just stays unchanged.
            char firstLetter = ((DataRow) listAdapter.getItem(firstVisibleItem)).getValue("last_name").charAt(0);
            firstLetter = Character.toUpperCase(firstLetter);
            if (!mShowing && firstLetter != mPrevLetter) {
                mShowing = true;
                mDialogText.setVisibility(View.VISIBLE);
            }
            mDialogText.setText(((Character)firstLetter).toString());
            // Removing the pending hide before posting a new one keeps a single timer, so the
            // overlay hides 2000 ms after the last scroll event.
            handler.removeCallbacks(removeWindowRunnable);
            handler.postDelayed(removeWindowRunnable, 2000);
            mPrevLetter = firstLetter;
        } catch (Exception e) {}
	}
	
	private void removeWindow() {
        // Acts only while shown, so repeated calls are harmless.
        if (mShowing) {
            mShowing = false;
            mDialogText.setVisibility(View.INVISIBLE);
        }
    }
	
	private void searchText(){
		// Runs off the UI thread. Each attendee's first name, last name and company are lowercased
		// and joined with spaces, then matched as a substring against the already lowercased
		// query. For example, "ann smi" matches Ann Smith at Acme because "ann smith acme"
		// contains it.
		ThreadFactory.newThread(new Runnable() {
			public void run() {
				String allTogether;
				if(attendees!=null){
					for (DataRow item : attendees) {
						String fName = item.getValue("first_name").toLowerCase();
						String lName = item.getValue("last_name").toLowerCase();
						String company = item.getValue("company").toLowerCase();
						allTogether = fName+" "+lName+" "+company;
						
						if(allTogether.contains(searchString)){
							filteredAttendees.add(item);
						}
					}
					// The results are handed to the UI thread, so the adapter is only changed
					// there.
					handler.post(filteredAttendeesReady);
				}
			}
		}, StringHelper.buildString(TAG, "->", "searchText()")).start();
	}
	
	// Waits two seconds after the last keystroke before running the search
	private void countDown(){
		progress.setVisibility(View.VISIBLE);
		counter = 0;
		// A pending countdown is interrupted, so its sleep throws and it ends without searching. A
		// thread that finished its search has already set its own interrupted flag, so it is
		// skipped. For example, with keys at 0.0 s and 0.5 s, the first thread dies at 0.5 s and
		// the search runs at about 2.5 s.
		if(counterThread!=null && !counterThread.isInterrupted()){
			counterThread.interrupt();
		}

		counterThread = new Thread(StringHelper.buildString(TAG, "->", "countDown()")){
			public void run(){
				try{
					// Two one-second sleeps give the two-second pause.
					while(counter<2){
						sleep(1000);
						counter++;
					}
					if(counter>=2){
						searchText();
						interrupt();
					}
				}catch(InterruptedException ie){}
			}
		};
		counterThread.start();
	}
	
	@Override
	public void onDataError(Exception e){
		handler.post(error);
	}
	
	@Override
	public void onDataReady(Object data){
		// Keeps the full list for later searches and posts the adapter update to the handler.
		AttendeesDataModel dataModel = (AttendeesDataModel)data;
		attendees = dataModel.getAttendees();
		handler.post(attendeesReady);
	}
	
	private void updateTitle(){
		// Uses the adapter's current row count, so after a search the title reflects the filtered
		// size, not the full list.
		setTitle(StringHelper.appendCount(title, listAdapter.getCount()));
	}
	
	private Runnable removeWindowRunnable = new Runnable() {
		public void run() {
			removeWindow();
		}
	};
	
	private Runnable attendeesReady = new Runnable(){
		public void run(){
			listAdapter.setItems(attendees);
			progress.setVisibility(View.GONE);
			searchBtn.requestFocus();
			updateTitle();
		}
	};
	
	private Runnable error = new Runnable(){
		public void run(){
			progress.setVisibility(View.GONE);
			// Clearing the flag lets the next scroll show the overlay.
			mShowing = false;
			updateTitle();
		}
	};
	
	private Runnable filteredAttendeesReady = new Runnable(){
		public void run(){
			listAdapter.setItems(filteredAttendees);
			progress.setVisibility(View.GONE);
			// An empty result still replaces the list, which leaves it blank, and a toast explains
			// why.
			if(Utils.isEmpty(filteredAttendees)){
				Toast.makeText(context, getString(R.string.error_no_search_results), Toast.LENGTH_SHORT).show();
			}
			updateTitle();
			mShowing = false;
		}
	};
	
	private class AttendeesListAdapter extends AbstractListAdapter {
		/**
		 * Points at the row most recently built by makeView, and getView fills it right after
		 * makeView returns.
		 */
		private ViewHolder holder;
		
		public AttendeesListAdapter(Attendees activity) {
			super(activity.getApplicationContext());
			views = new SparseArray<View>();
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// Once more than 12 rows are cached, recycle frees their images and drops every cached
			// row, so rows are rebuilt as they come into view. convertView is not reused; rows are
			// built and cached per position instead.
			if(views.size()>12) recycle();
			View rowView = views.get(position);
			if (rowView == null){
				rowView = makeView(parent);
				views.put(position, rowView);
				
				DataRow row = items.get(position);
				// Counts the avatar and flag shown. With neither, the text gets no left padding;
				// with either, it gets 12.
				int avatarCnt = 0;
				
				String val = row.getValue("thumbnail");
				if(!Utils.isEmpty(val)){
					holder.avatar.setRoundedCorner(7);
					holder.avatar.setImageUrl(val);
					holder.avatar.setVisibility(View.VISIBLE);
					holder.avatar.setOnClickListener(new OnAttendeeClickListener(position));
					++avatarCnt;
				}else{
					holder.avatar.setVisibility(View.GONE);
				}
				
				val = row.getValue("country");
				if(!Utils.isEmpty(val)){
					holder.flag.setVisibility(View.VISIBLE);
					holder.flag.setImageUrl(confMan.getFlagUrl(val));
					++avatarCnt;
				}else{
					holder.flag.setVisibility(View.GONE);
				}
					
				// Joins the names with one space, so "Ann" and "Smith" give "Ann Smith". A missing
				// first name leaves a leading space, as in " Smith".
				val = row.getValue("first_name");
				StringBuffer firstName = new StringBuffer();
				StringBuffer lastName = new StringBuffer();
				if(!Utils.isEmpty(val)){
					firstName.append(val);
				}
				
				val = row.getValue("last_name");
				if(!Utils.isEmpty(val)){
					lastName.append(" ").append(val);
				}
				
				ViewBuilder.titleText(holder.name, firstName.append(lastName).toString());
				
				val = row.getValue("company");
				if(!Utils.isEmpty(val)){
					ViewBuilder.infoText(holder.company, val);
					holder.company.setVisibility(View.VISIBLE);
				}else{
					holder.company.setVisibility(View.GONE);
				}
				
				LinearLayout ll = (LinearLayout)rowView.findViewById(R.id.text_wrapper);
				if(avatarCnt==0){
					ll.setPadding(0, 0, 10, 0);
				}else{
					ll.setPadding(12, 0, 10, 0);
				}
				
				ViewBuilder.listViewRow(rowView, position, Attendees.this.hasCustomBgImage(), holder.arrow);
			}
			return rowView;
		}

		private View makeView(ViewGroup parent){
			View rowView = mInflater.inflate(R.layout.attendees_item_row, parent, false);
			
			holder = new ViewHolder();
			holder.avatar = (ThreadedImageView)rowView.findViewById(R.id.avatar);
			holder.avatar.setScaleType(ImageView.ScaleType.CENTER_CROP);
			holder.avatar.init(null, null, 50, 50);
			holder.flag = (ThreadedImageView)rowView.findViewById(R.id.flag);
			holder.flag.setScaleType(ImageView.ScaleType.FIT_CENTER);
			holder.flag.init(null, null, 16, 16);
			holder.name = (TextView)rowView.findViewById(R.id.name);
			holder.company = (TextView)rowView.findViewById(R.id.company);
			holder.arrow = (ImageView)rowView.findViewById(R.id.right_arrow);
			
			rowView.setTag(holder);
			
			return rowView;
		}
		
		// Frees images of rows scrolled off the top of the screen
		private void recycle(){
			int cnt = views.size();
			
			for(int i=0; i<cnt; i++){
				View view = views.get(views.keyAt(i));
				int[] location = new int[2];
				view.getLocationOnScreen(location);
				// A negative y means the row's top edge is above the top of the screen.
				if(location[1]<0){
					ViewHolder vh = (ViewHolder)view.getTag();
					vh.avatar.recycle();
					vh.flag.recycle();
					// Clears the holder's image references once their images are recycled.
					vh.avatar = null;
					vh.flag = null;
				}
			}
			
			// Every cached row is dropped, freed or not, so getView rebuilds each one on demand.
			views.clear();
			System.gc();
		}
		
		
		
		/**
		 * Copies into the adapter's own list, so clearing the source list later leaves the shown
		 * items intact. Rows cached for the old items are dropped.
		 */
		public void setItems(ArrayList<DataRow> items){
			views.clear();
			this.items.clear();
			this.items.addAll(items);
			notifyDataSetChanged();
		}
		
		
		private class ViewHolder {
			ImageView arrow;
			TextView name;
			TextView company;
			ThreadedImageView avatar;
			ThreadedImageView flag;
		}

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			showPreview(position);
		}

		
		private void showPreview(int position) {
			DataRow row = items.get(position);

			String twitter = row.getValue("twitter");
			String lUrl = row.getValue("url");
			if(!Utils.isEmpty(twitter)){
				StringBuffer sb = new StringBuffer("http://www.twitter.com");
				sb.append("/").append(twitter);
				lUrl = sb.toString();
			}
			
			if(!Utils.isEmpty(lUrl)){
				Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(lUrl));
				intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			    context.startActivity(intent);
			}else{
				MoroToast.makeText( context,  R.string.no_preview_available, 
				        Toast.LENGTH_SHORT,
				        Gravity.CENTER_VERTICAL);
			}
			
		}
		
		/**
		 * Keeps the row position from bind time, so tapping the avatar opens the same preview as
		 * tapping the row.
		 */
		private class OnAttendeeClickListener implements View.OnClickListener {
			private int position;
			
			public OnAttendeeClickListener(int position) {
				this.position = position;
			}
			
			@Override
			public void onClick(View v) {
				showPreview(position);
			}
		}
	}

}
