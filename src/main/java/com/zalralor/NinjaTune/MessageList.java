/*
 * Shows a list of messages, with an empty-state panel used when loading fails. onCreate builds the
 * header, the MessageListAdapter and the hidden empty view; onResume fetches the messages feed
 * from Cache with this activity as callback. onDataReady keeps the MessagesDataModel and posts
 * messagesReady to handler, which fills the adapter and hides the progress and empty views;
 * onDataError posts error, which hides the progress view and shows the empty view.
 */
package com.zalralor.NinjaTune;

import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zalralor.cache.Cache;
import com.zalralor.framework.AbstractListActivity;
import com.zalralor.helpers.ThemeManager;
import com.zalralor.helpers.ViewBuilder;
import com.zalralor.models.MessagesDataModel;
import com.zalralor.views.UtilityBar;

public class MessageList extends AbstractListActivity {
    public static final String TAG = MessageList.class.getName();

	private RelativeLayout progress;
	private MessagesDataModel messagesDataModel;
	private MessageListAdapter messageListAdapter;

	private UtilityBar headerBar;
	
	private RelativeLayout emptyView;
	
	/* (non-Javadoc)
	 * @see android.app.ListActivity#onCreate(android.os.Bundle)
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.list_empty_view);
		
		ViewBuilder.windowBackground(findViewById(R.id.content));
		super.initBackground();

		progress = (RelativeLayout) findViewById(R.id.progress_component_large);
		
		// title is a field of the base class; here it takes the messages string for the header.
		title = getString(R.string.messages);
		headerBar = (UtilityBar) findViewById(R.id.header_bar);
		headerBar.setIsHeaderBar(true);
		headerBar.setHeaderTitle(title);
		headerBar.configure(null, null, null);
		
		messageListAdapter = new MessageListAdapter(context);
		messageListAdapter.setListHasBackground(hasCustomBgImage());

		ViewBuilder.listView(getListView(), messageListAdapter);
		
		emptyView = (RelativeLayout) findViewById(R.id.container);
		// Hidden until a load fails; its title, body and icon are filled once here, and the
		// post_photo text stays hidden.
		emptyView.setVisibility(View.GONE);
		emptyView.setBackgroundDrawable(ThemeManager.getTransparentDrawable());

		TextView emptyTitle = (TextView) findViewById(R.id.title);
		emptyTitle.setText(getString(R.string.no_messages));
		emptyTitle.setTextColor(ThemeManager.getListTextColorInfo());

		TextView emptyBody = (TextView) findViewById(R.id.body);
		emptyBody.setTextColor(ThemeManager.getListTextColorInfo());
		emptyBody.setText(getString(R.string.no_messages_body));

		TextView postPhoto = (TextView)findViewById(R.id.post_photo);
		postPhoto.setVisibility(View.GONE);
		
		ImageView emptyIcon = (ImageView)findViewById(R.id.icon);
		emptyIcon.setImageResource(R.drawable.mailing);		
	}
	
	
	@Override
	protected void onResume() {
		super.onResume();
		// Fetching here instead of in onCreate reloads the list every time the activity resumes,
		// including the first time right after onCreate.
		getMessages();
	}

	private void getMessages() {
		progress.setVisibility(View.VISIBLE);
		String messageUrl = confMan.getMessagesGetUrl("");
		// Unlike the menu screens, this passes true as the third argument to getFeed.
		Cache.getInstance().getFeed(messageUrl, context, true, "Messages", this);
	}
	
    /**
     *  Set up background. 
     */
    @Override
    protected String getBackgroundImageUrl() {
    	return confMan.getTopuserBackgroundUrl();
    }

	/**
	 * See error
	 */
	private Runnable error = new Runnable() {
		@Override
		public void run() {
			progress.setVisibility(View.GONE);
			emptyView.setVisibility(View.VISIBLE);
		}
	};
	

	/**
	 * set result
	 */
	private Runnable messagesReady = new Runnable() {
		@Override
		public void run() {
			// A successful load always hides the empty view, whatever number of messages the model
			// holds.
			messageListAdapter.setItems(messagesDataModel);
			progress.setVisibility(View.GONE);
			emptyView.setVisibility(View.GONE);
		}
	};

	@Override
	public void onDataError(Exception ex) {
		handler.post(error);
	}
	@Override
	public void onDataReady(Object data) {
		messagesDataModel = (MessagesDataModel) data;
		handler.post(messagesReady);
	}
}
