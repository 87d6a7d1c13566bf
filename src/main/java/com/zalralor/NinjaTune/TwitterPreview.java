/*
 * Shows one tweet by guid, with its comments below it. onCreate wires the views and bars and
 * requests the detail feed through Cache; onDataReady picks the row for the guid, and newsReady
 * fills the header, body and avatar, reconfigures both bars with the type from the data, then
 * starts getComments. getComments builds a CommentsDataModel on a background thread and posts
 * commentsReady or error back through the handler. Tapping a comment opens CommentsReplies, and a
 * successfully posted comment reloads the list.
 */
package com.zalralor.NinjaTune;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zalralor.cache.Cache;
import com.zalralor.factory.ThreadFactory;
import com.zalralor.framework.AbstractListActivity;
import com.zalralor.helpers.DateUtil;
import com.zalralor.helpers.StringHelper;
import com.zalralor.helpers.Utils;
import com.zalralor.helpers.ViewBuilder;
import com.zalralor.models.CommentsDataModel;
import com.zalralor.models.DataRow;
import com.zalralor.models.NewsDataModel;
import com.zalralor.userActions.OnUserActionCommentPost;
import com.zalralor.views.MediaPlayerLayout;
import com.zalralor.views.ThreadedImageView;
import com.zalralor.views.UtilityBar;

import java.util.ArrayList;
import java.util.Arrays;

public class TwitterPreview extends AbstractListActivity implements OnUserActionCommentPost {

	public static final String TAG = TwitterPreview.class.getName();

	private String guid;
	private String newsType;
	private RelativeLayout progress;
	private TextView twitterPost;
	private TextView nickname;
	private TextView timeAgo;
	private LinearLayout bodyWrapper;
	private RelativeLayout headerWrapper;
	private UtilityBar headerBar;
	private UtilityBar utilityBar;
	private ImageView rightArrow;

	private ArrayList<DataRow> comments = new ArrayList<DataRow>();
	private NewsDataModel dataModel;
	private DataRow item;
	private CommentsDataModel commentsModel;
	private MediaPlayerLayout mediaPlayer;
	private OnAvatarClickListener profileListener;
	private CommentsListAdapter commentsAdapter;
	private ThreadedImageView avatar;
	private boolean initialized;
	private boolean hasCustomBgImage;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.twitter_preview);
	
		super.initBackground();
		
		// Read once and passed to the highlight calls in newsReady.
		hasCustomBgImage = hasCustomBgImage();
		
		newsType = extras.getString("com.zalralor.application.newsType");
		guid = extras.getString("com.zalralor.application.guid");

		ViewBuilder.windowBackground(findViewById(R.id.window_container));
		
		progress = (RelativeLayout) findViewById(R.id.progress_component_large);
		headerWrapper = (RelativeLayout) findViewById(R.id.header_wrapper);
		nickname = (TextView) findViewById(R.id.nickname);
		twitterPost = (TextView) findViewById(R.id.body);
		timeAgo = (TextView) findViewById(R.id.timeago);
		rightArrow = (ImageView) findViewById(R.id.right_arrow);
		bodyWrapper = (LinearLayout) findViewById(R.id.body_wrapper);
		mediaPlayer = (MediaPlayerLayout) findViewById(R.id.media_player);

		avatar  = (ThreadedImageView) findViewById(R.id.avatar);
		avatar.setProgressVisibility(View.INVISIBLE);
		avatar.init(null, null, 72, 72);

		headerBar = (UtilityBar) findViewById(R.id.header_bar);
		headerBar.setIsHeaderBar(true);
		headerBar.setLikeButton(true);
		headerBar.setController("NewsViewController");

		utilityBar = (UtilityBar) findViewById(R.id.utility_bar);
		utilityBar.setSharingButton(true);
		utilityBar.setCommentButton(true);
		utilityBar.setFavoriteButton(true);
		utilityBar.setController(confMan.getAndroidToIPhoneSectionMap().get("News"));
		utilityBar.setCommentPostingListener(this);
		// First configured with the type from the extras; newsReady configures it again with the
		// type read from the data.
		utilityBar.configure(newsType, guid, "0");

		commentsAdapter = new CommentsListAdapter(context);
		commentsAdapter.setListHasBackground(hasCustomBgImage());
		// This activity receives item clicks, which onItemClick handles.
		ViewBuilder.listView(getListView(), commentsAdapter, this);
		
		getNews();
		
	}

	private void getNews() {
		progress.setVisibility(View.VISIBLE);
		String url = confMan.getNewsDetailUrl(guid);
		Cache.getInstance()
				.getFeed(url, context, false, "News", this);
	}

	private void getComments() {
		progress.setVisibility(View.VISIBLE);
		// The model is built off the UI thread; the field is written there and read only in
		// commentsReady, after the post.
		Thread thread = ThreadFactory.newThread(new Runnable() {
			public void run() {
				// newsType is read when the thread runs, by which point newsReady has set it from
				// the data.
				String url = confMan
						.getCommentsUrl(
								newsType.toLowerCase(), guid,
								"0", 0);
				try {
					commentsModel = new CommentsDataModel(url, TwitterPreview.this);
					
					handler.post(commentsReady);
				} catch (Exception e) {
					// Any failure only hides the progress, and the comments shown before stay.
					handler.post(error);
				}
			}
		}, StringHelper.buildString(TAG, "->", "getComments()"));
		thread.start();
	}

	private Runnable commentsReady = new Runnable() {
		public void run() {
			// The list is replaced here, on the UI thread that shows it and reads it on a tap.
			comments.clear();
			comments = commentsModel.getCommentsDataRows();
			
			commentsAdapter.setItems(comments, newsType);
			
			progress.setVisibility(View.GONE);
		}
	};

	/**
	 * Shared by feed and comment failures.
	 */
	private Runnable error = new Runnable() {
		public void run() {
			progress.setVisibility(View.GONE);
		}
	};

	@Override
	public void onDataError(Exception e) {
		handler.post(error);
	}

	@Override
	public void onDataReady(Object data) {

		dataModel = (NewsDataModel) data;
		// newsReady reads this row, so it is set before the post.
		item = dataModel.getData(guid);
		handler.post(newsReady);

	}

	private Runnable newsReady = new Runnable() {
		public void run() {
			
			// Replaces the type from the extras, so comment URLs and reply intents use the type in
			// the data.
			newsType = item.getValue("type");
			
			// The header title is the capitalized type, or News when the data has none.
			if ( ! Utils.isEmpty(newsType) ) {
				headerBar.setHeaderTitle(StringHelper.capitalize(newsType));
			} else {
				headerBar.setHeaderTitle(StringHelper.capitalize("News"));
			}
			
		    String posted = "";
			// Without a publish date, the info line gets an empty string.
			if( ! Utils.isEmpty( item.getValue("pub_date")) ) {
				posted = StringHelper.buildString(getString(R.string.posted), " ", 
						DateUtil.getTimeElapsed(item.getValue("pub_date")));
			}

			ViewBuilder.viewListColorHighlight(bodyWrapper, 1, hasCustomBgImage);
			
			// Tapping the header row runs viewTwitterProfile, which hands the click to the avatar
			// listener built below.
			ViewBuilder.viewListColorHighlight(headerWrapper, 0, 
					hasCustomBgImage, viewTwitterProfile, rightArrow, Arrays.asList(new View[] { nickname }));
			
			String fullPost = item.getValue("fullpost");
			String titleVal = item.getValue("title");
			
			ViewBuilder.titleText(nickname, titleVal);
			ViewBuilder.infoText(timeAgo, posted, true);
			ViewBuilder.bodyText(twitterPost, fullPost);
			
			String thumbnail = item.getValue("thumbnail");
			
			avatar.setRoundedCorner(7.0F);
			avatar.setImageUrl(thumbnail);
			
			// Rebuilt on each load with the title value; viewTwitterProfile calls it.
			profileListener = new OnAvatarClickListener(context, null, titleVal);			

			RelativeLayout dividerTop = (RelativeLayout) findViewById(R.id.divider_top);
			dividerTop.setBackgroundDrawable(listDivider);
			RelativeLayout dividerBottom = (RelativeLayout) findViewById(R.id.divider_bottom);
			dividerBottom.setBackgroundDrawable(listDivider);

			// Clears the bar's child views before configuring it again, since onCreate already
			// configured it.
			utilityBar.removeAllViews();
			utilityBar.configure(newsType, guid, "0");
			headerBar.setSharingParams(fullPost, titleVal, "like", "Comments");
			utilityBar.setSharingParams(fullPost, titleVal, "text/html", "Comments");
			headerBar.configure(newsType, guid, "0");
			progress.setVisibility(View.GONE);

			// Reattaches here only on the first load, and onResume does it after that; with no
			// media player, initialized stays false.
			if ( !initialized ) {
				if(mediaPlayer != null) {
					mediaPlayer.reattach();
					initialized = true;
				}
			}
			
			// Comments are requested only after the item is shown, so the type from the data is
			// used.
			getComments();

		}
	};

	@Override
	protected void onResume() { 
		super.onResume(); 
		
		if ( initialized ) {
			if ( mediaPlayer != null ) {
				mediaPlayer.reattach();
			}
		}
	} 

	private Runnable viewTwitterProfile = new Runnable() {
		public void run() {
			profileListener.onClick(headerWrapper);
		}
	};
	
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		showComments(position);
	}
	
	private void showComments(int position) {
		Intent intent = new Intent(context, CommentsReplies.class);

		// The position indexes the current comments list, which commentsReady replaces on each load.
		DataRow row = comments.get(position);

		// The reply screen gets the current type plus the comment's id and item id.
		intent.putExtra("com.zalralor.application.commentType", newsType);
		intent.putExtra("com.zalralor.application.thisId", row.getValue("id"));
		intent.putExtra("com.zalralor.application.itemId", row.getValue("item_id"));

		startActivity(intent);
	}

	@Override
	protected String getBackgroundImageUrl() {
		return confMan.getNewsBackgroundUrl();
	}

	@Override
	public void onCommentPostedSuccessfully(String deviceId, String postGuid, String parentId, String commentType) {
		// Reloads so the new comment appears in the list.
		getComments();
	}
}
