/*
 * Shows the comments for one item, named by commentType and guid, thirty to a page. getComments
 * builds a CommentsDataModel on a worker thread and posts commentsReady or error back to the UI
 * thread. Page 1 replaces the list, and later pages are appended as onScroll reaches the end.
 * Posting goes through the header bar, which the post-comment button and the autostart extra open;
 * a successful post reloads from page 1.
 */
package com.zalralor.NinjaTune;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.zalralor.factory.ThreadFactory;
import com.zalralor.framework.AbstractActivity;
import com.zalralor.framework.AbstractListActivity;
import com.zalralor.framework.AbstractTabActivity;
import com.zalralor.helpers.HttpClient;
import com.zalralor.helpers.StringHelper;
import com.zalralor.helpers.ViewBuilder;
import com.zalralor.models.CommentsDataModel;
import com.zalralor.models.DataRow;
import com.zalralor.userActions.OnUserActionCommentPost;
import com.zalralor.views.UtilityBar;

import java.util.ArrayList;

public class Comments extends AbstractListActivity  implements OnUserActionCommentPost{
	
	public static final String TAG = Comments.class.getName();
	
	private String commentType;
	private String guid;

	private ArrayList<DataRow> comments = new ArrayList<DataRow>();
	
	private CommentsListAdapter commentsListAdapter;
	private RelativeLayout progress;

	private String url;
	private UtilityBar headerBar;
	
	private boolean autoStartCommentPosting;
	private boolean displayHeaderBar;
	private Button postCommentButton;
	
	/**
	 * Written by the fetch thread and read only by commentsReady, which the fetch posts after
	 * writing it.
	 */
	private CommentsDataModel commentsModel;
	
	/**
	 * rowsCount is the total the server reports, pageCount derives from it, and currPage is the
	 * last page asked for.
	 */
	private int rowsCount = 0;
	private int pageCount = 0;
	private int currPage = 1;
	/**
	 * Set by onScroll when it starts a page and cleared in commentsReady, so repeated scroll
	 * events near the end start only one request.
	 */
	private boolean isFetching = false;
	/**
	 * False until the first successful load; checkForComments uses it to show its toast only once.
	 */
	private boolean initialized = false;
	
	private static final int MENU_FLAG = 0;
	private static final int MENU_VIEW = 1;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.comments);
        
		// When the backgroundparent extra is true, the enclosing activity draws the background and
		// hasCustomBgImage asks it instead.
		boolean localBackground = !extras.getBoolean("com.zalralor.application.backgroundparent", false);
		if (localBackground) {
			ViewBuilder.windowBackground(findViewById(R.id.window_container));
			super.initBackground();
		}

        commentType = extras.getString("com.zalralor.application.commentType");
        guid = extras.getString("com.zalralor.application.guid");

        progress = (RelativeLayout) findViewById(R.id.progress_component_large);
        
        autoStartCommentPosting = extras.getBoolean("com.zalralor.application.autostartCommentPosting");
        displayHeaderBar = extras.getBoolean("com.zalralor.application.displayHeader", false);
        
        headerBar = (UtilityBar) findViewById(R.id.header_bar);
        headerBar.setIsHeaderBar(true);
        headerBar.setCommentButton(true);
        headerBar.setCommentPostingListener(this);
        headerBar.setUploadOption(true);
        headerBar.setHeaderTitle(getString(R.string.comments));
        headerBar.configure(commentType, guid, "0");
        
        // The autostart extra opens the posting flow at once, before any comments have loaded.
        if (autoStartCommentPosting)
        	headerBar.autoStartPostComment();
        
        if (displayHeaderBar)
        	headerBar.setVisibility(View.VISIBLE);
        else
        	headerBar.setVisibility(View.GONE);
        
        postCommentButton = (Button) findViewById(R.id.post_comment);
        // postComment, handed over here with the button, opens the posting flow through the header
        // bar.
        postCommentButton = ViewBuilder.button(postCommentButton, getString(R.string.post_comment), postComment);
        
        commentsListAdapter = new CommentsListAdapter(context);
        commentsListAdapter.setListHasBackground(hasCustomBgImage());
        ListView lv = ViewBuilder.listView(getListView(), commentsListAdapter, this);
		lv.setOnScrollListener(this);	
        // Long presses give the flag and view menu built in onCreateContextMenu.
        registerForContextMenu(lv);
        
        getComments();
    }
    
	private Runnable postComment = new Runnable() {
		@Override
		public void run() {
			headerBar.autoStartPostComment();
		}
	};
	
	private Runnable commentPosted = new Runnable() {
		@Override
		public void run() {//need to refresh the list;
			// Page 1 makes commentsReady clear the list, so the new comment shows in a fresh first
			// page.
			currPage = 1;
			getComments();
		}
	};
	
	private void getComments() {
		// Hidden during the load; checkForComments shows it again if the list turns out empty.
		postCommentButton.setVisibility(View.GONE);
		progress.setVisibility(View.VISIBLE);
		
		Thread getCommentsThread = ThreadFactory.newThread(new Runnable() {
			@Override
			public void run() {
				// The first page is asked for as page 0, later ones by their number; commentsReady
				// puts page 1 in place of the list and appends later pages.
				url = confMan.getCommentsUrl(commentType.toLowerCase(), guid, "0", currPage > 1 ? currPage : 0);
				try {
					// The model is built on this worker thread; any exception from it posts error
					// instead of commentsReady.
					commentsModel = new CommentsDataModel(url, Comments.this);
					handler.post(commentsReady);
				} catch (Exception e) {
					handler.post(error);
				}
			};
		}, StringHelper.buildString(TAG, "->", "getComments()"));
		getCommentsThread.start();
	}
	
	@Override
	protected String getBackgroundImageUrl() {
		return confMan.getCommentsBackgroundUrl();
	}
	
	@Override
	public boolean hasCustomBgImage() {
		// Without the backgroundparent extra, this screen answers for itself. With it, the parent
		// activity is asked if it is one of the three base types; otherwise the answer falls back
		// to this screen's own.
		Activity parent;
		boolean localBackground = !extras.getBoolean("com.zalralor.application.backgroundparent", false);
		if (localBackground)
			return super.hasCustomBgImage();
		
		parent = getParent();
		if (parent instanceof AbstractActivity)
			return ( (AbstractActivity) parent).hasCustomBgImage();
		else if (parent instanceof AbstractListActivity)
			return ( (AbstractListActivity) parent).hasCustomBgImage();
		else if (parent instanceof AbstractTabActivity)
			return ( (AbstractTabActivity) parent).hasCustomBgImage();
		
		return super.hasCustomBgImage();
	}
    
	@Override
	public void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// A new intent restarts from page 1, using the commentType and guid already read in
		// onCreate.
		currPage = 1;
		getComments();
		}
	
	@Override
	public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
		// Fires when the last row is visible, more pages exist and no fetch is running. With 61
		// rows pageCount is 3, so after page 1 a scroll to the end asks for page 2, later page 3,
		// and then stops.
		if ((firstVisibleItem + visibleItemCount >= totalItemCount) &&
		    totalItemCount <= rowsCount &&
		    currPage < pageCount &&
		    !isFetching &&
		    currPage != -1)
			{
		    isFetching = true;
		    currPage++;
		    getComments();
			}
		}
	
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		menu.setHeaderTitle(getString(R.string.actions));
		menu.add(0, MENU_FLAG, 0, getString(R.string.flag_button_text));
		menu.add(0, MENU_VIEW, 1, getString(R.string.view));
		}
	
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
		switch (item.getItemId()) {
			case MENU_FLAG:
				flagComment(info.position);
				break;
			case MENU_VIEW:
				showComments(info.position);
				break;
			default:
				break;
			}
		// Returning false lets normal context menu processing go on after the action has run.
		return false;
		}
	
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		showComments(position);
		}
	
	private void showComments(int position) {
		Intent intent = new Intent(context, CommentsReplies.class);
		// This list has no header row, so the position is the index into comments.
		DataRow row = comments.get(position);
		intent.putExtra("com.zalralor.application.commentType", commentType);
		intent.putExtra("com.zalralor.application.thisId", row.getValue("id"));
		intent.putExtra("com.zalralor.application.itemId", row.getValue("item_id"));
		startActivity(intent);
		}
	
	private void flagComment(int position) {
		final int p = position;
		Thread flagThread = ThreadFactory.newThread(new Runnable() {
			@Override
			public void run() {
				String url = confMan.getFlagCommentUrl(comments.get(p).getValue("id"));
				HttpClient httpClient = HttpClient.getInstance(context);
				// The response is not read; the toast appears once the request returns.
				httpClient.makeHttpGetRequestGetString(url);
				handler.post(commentFlagged);
				}
			}, StringHelper.buildString(TAG, "->", "flagComment()"));
			flagThread.start();
			}

	private Runnable commentFlagged = new Runnable() {
		@Override
		public void run() {
			Toast.makeText(context, getString(R.string.comment_flagged), Toast.LENGTH_SHORT).show();
		}
		};
	
	private Runnable commentsReady = new Runnable() {
		@Override
		public void run() {
			isFetching = false;
			// The rows change here, on the UI thread that shows them and reads them on a tap.
			if (currPage == 1)
				comments.clear();
			comments.addAll(commentsModel.getCommentsDataRows());
			commentsListAdapter.setItems(comments, commentType);
			rowsCount = commentsModel.getTotal();
			// 30 rows a page: 60 rows make 2 pages, 61 make 3.
			pageCount = (rowsCount + 29) / 30;
			progress.setVisibility(View.GONE);
			checkForComments();

			// Set after checkForComments, so the first successful load is the one that may show
			// the toast.
			initialized = true;
		}
	};

	private Runnable error = new Runnable() {
		@Override
		public void run() {
			// Keeps the rows already loaded and only refreshes the adapter and the button state.
			commentsListAdapter.setItems(comments, commentType);
			progress.setVisibility(View.GONE);
			checkForComments();
		}
	};

	/**
	 * The picture picked from the post-comment dialog (UtilityBar's gallery pick) goes with the
	 * comment.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode == UtilityBar.RESULT_PHOTO_PICKED && resultCode == RESULT_OK && data != null && data.getData() != null)
			headerBar.setUploadPictureUri(data.getData().toString());
	}

	@Override
	public void onCommentPostedSuccessfully(String deviceId, String guid, String parentId, String commentType) {
		// The picture went with this comment only.
		headerBar.setUploadPictureUri(null);
		// The list reloads from page 1 one second after the post succeeds.
		handler.postDelayed(commentPosted, 1000);
	}
	
	private void checkForComments() {
		// An empty list shows the post-comment button; a non-empty first load instead shows a
		// toast with the same prompt and hides the button.
		if (comments.isEmpty()) {
			postCommentButton.setVisibility(View.VISIBLE);
		} else {
			if (!initialized) {
				Toast.makeText(context, getString(R.string.post_comment), Toast.LENGTH_SHORT).show();
			}
			postCommentButton.setVisibility(View.GONE);
		}
	}

}
