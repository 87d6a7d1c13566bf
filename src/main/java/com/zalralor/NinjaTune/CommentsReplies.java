package com.zalralor.NinjaTune;

import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zalralor.factory.ThreadFactory;
import com.zalralor.framework.AbstractListActivity;
import com.zalralor.helpers.StringHelper;
import com.zalralor.helpers.Utils;
import com.zalralor.helpers.ViewBuilder;
import com.zalralor.models.CommentsDataModel;
import com.zalralor.models.DataRow;
import com.zalralor.userActions.OnUserActionCommentPost;
import com.zalralor.views.ThreadedImageView;
import com.zalralor.views.UtilityBar;

import java.util.ArrayList;

/**
 * One comment, shown as the list header, and its replies. The comment's id is the reply id of
 * both the feed and the posts, so a comment posted here is a reply to it.
 */
public class CommentsReplies extends AbstractListActivity implements OnUserActionCommentPost {

	public static final String TAG = CommentsReplies.class.getName();

	private String commentType;
	private String thisId;
	private String itemId;

	private ArrayList<DataRow> replies = new ArrayList<DataRow>();
	private DataRow comment;

	private CommentsListAdapter commentsListAdapter;
	private RelativeLayout progress;
	private UtilityBar headerBar;
	private Button postCommentButton;
	private View commentRow;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.comments);

		ViewBuilder.windowBackground(findViewById(R.id.window_container));
		super.initBackground();

		// Missing extras fall back to type "comments" and item "0".
		commentType = extras.getString("com.zalralor.application.commentType");
		thisId = extras.getString("com.zalralor.application.thisId");
		itemId = extras.getString("com.zalralor.application.itemId");
		// UpdatesListAdapter opens this screen with the comment's guid and no type or item.
		if (Utils.isEmpty(thisId)) {
			thisId = extras.getString("com.zalralor.application.guid");
		}
		if (Utils.isEmpty(commentType)) {
			commentType = "comments";
		}
		if (Utils.isEmpty(itemId)) {
			itemId = "0";
		}

		progress = (RelativeLayout) findViewById(R.id.progress_component_large);

		// Posting goes to the item with this comment as the parent.
		headerBar = (UtilityBar) findViewById(R.id.header_bar);
		headerBar.setIsHeaderBar(true);
		headerBar.setCommentButton(true);
		headerBar.setCommentPostingListener(this);
		headerBar.setHeaderTitle(getString(R.string.comments));
		// Posting from the header bar goes to commentType and itemId with thisId as the parent.
		headerBar.configure(commentType, itemId, thisId);
		headerBar.setVisibility(View.VISIBLE);

		postCommentButton = (Button) findViewById(R.id.post_comment);
		postCommentButton = ViewBuilder.button(postCommentButton, getString(R.string.post_comment), postComment);

		// The comment itself heads the list; it stays hidden until the feed has returned it.
		LinearLayout header = new LinearLayout(this);
		// The header is passed only for layout params; the row is added to it explicitly below.
		commentRow = getLayoutInflater().inflate(R.layout.full_avatar_row, header, false);
		commentRow.setVisibility(View.GONE);
		header.addView(commentRow);

		commentsListAdapter = new CommentsListAdapter(context);
		commentsListAdapter.setListHasBackground(hasCustomBgImage());
		ViewBuilder.listViewWithHeader(getListView(), commentsListAdapter, header, false);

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
		public void run() {
			// A successful post reloads the comment and all its replies.
			getComments();
		}
	};

	private void getComments() {
		// The post button stays hidden while loading and is shown again in commentsReady only if
		// there are no replies.
		postCommentButton.setVisibility(View.GONE);
		progress.setVisibility(View.VISIBLE);

		Thread getCommentsThread = ThreadFactory.newThread(new Runnable() {
			@Override
			public void run() {
				// The type is sent lower-cased; the last argument asks for the first page (0).
				String url = confMan.getCommentsUrl(commentType.toLowerCase(), itemId, thisId, 0);
				// The model logs its own errors and is then just empty.
				CommentsDataModel commentsModel = new CommentsDataModel(url, CommentsReplies.this);
				// comment and replies are written here and read on the UI thread in commentsReady,
				// after the post below.
				comment = commentsModel.getCommentDataRow();
				replies.clear();
				replies.addAll(commentsModel.getCommentsDataRows());
				handler.post(commentsReady);
			}
		}, StringHelper.buildString(TAG, "->", "getComments()"));
		getCommentsThread.start();
	}

	@Override
	protected String getBackgroundImageUrl() {
		return confMan.getCommentsBackgroundUrl();
	}

	private Runnable commentsReady = new Runnable() {
		@Override
		public void run() {
			showComment();
			// setItems copies replies into the adapter's own list, so the next load clearing
			// replies does not touch the shown rows.
			commentsListAdapter.setItems(replies, commentType);
			progress.setVisibility(View.GONE);

			if (replies.isEmpty()) {
				postCommentButton.setVisibility(View.VISIBLE);
			} else {
				postCommentButton.setVisibility(View.GONE);
			}
		}
	};

	/**
	 * Fills the header row the way CommentsListAdapter fills its rows, when the feed carried the
	 * comment.
	 */
	private void showComment() {
		// Without the comment or its body the header row stays hidden.
		if (comment == null || Utils.isEmpty(comment.getValue("body"))) {
			return;
		}

		ThreadedImageView avatar = (ThreadedImageView) commentRow.findViewById(R.id.avatar);
		avatar.setScaleType(ImageView.ScaleType.CENTER_CROP);
		avatar.init(null, null, 50, 50);
		avatar.setRoundedCorner(7.0F);
		avatar.setImageUrl(comment.getValue("profile_image"));

		ViewBuilder.titleText((TextView) commentRow.findViewById(R.id.title), comment.getValue("nickname"));
		ViewBuilder.bodyText((TextView) commentRow.findViewById(R.id.body), comment.getValue("body"));
		ViewBuilder.timeAgoText((TextView) commentRow.findViewById(R.id.timeago), comment.getValue("timeago"));
		// The header is the comment being answered, so it gets no reply bubble.
		commentRow.findViewById(R.id.comment_bubble_control).setVisibility(View.GONE);

		// The header takes the background of position 0.
		ViewBuilder.viewListColorBackground(commentRow, 0, hasCustomBgImage());
		commentRow.setVisibility(View.VISIBLE);
	}

	@Override
	public void onCommentPostedSuccessfully(String deviceId, String guid, String parentId, String commentType) {
		// Waits one second, as Comments does, so the new reply can appear in the feed.
		handler.postDelayed(commentPosted, 1000);
	}

}
