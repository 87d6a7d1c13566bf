/*
 * Shows a list of friends loaded from the URL in the intent extras, and lets the user select
 * entries and delete them on the server. onCreate wires the buttons to Runnables and calls
 * getFriends. getFriends asks Cache for the feed with this activity as the callback, and
 * onDataReady or onDataError then post friendsReady or error to the handler to fill the list or
 * show the empty notice. Edit mode, select-all and deleting all go through the shared
 * FriendsListAdapter and its deletes list. promptDelete opens a confirm dialog, a worker thread
 * posts the selected ids, and deleteResultReady reloads the list on success.
 */
package com.zalralor.NinjaTune;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.zalralor.cache.Cache;
import com.zalralor.factory.ThreadFactory;
import com.zalralor.framework.AbstractListActivity;
import com.zalralor.helpers.GraphicsHelper;
import com.zalralor.helpers.HttpClient;
import com.zalralor.helpers.StringHelper;
import com.zalralor.helpers.ThemeManager;
import com.zalralor.helpers.Utils;
import com.zalralor.helpers.ViewBuilder;
import com.zalralor.models.DataRow;
import com.zalralor.models.FriendsDataModel;
import com.zalralor.views.MoroToast;
import com.zalralor.views.UtilityBar;

import java.util.ArrayList;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

public class FriendsList extends AbstractListActivity
{

	public static final String TAG = FriendsList.class.getName();
	/**
	 * Ids for the managed dialogs built in onCreateDialog: the progress dialog covers the delete
	 * request, and the confirm dialog asks before that request is sent.
	 */
	public static final int DELETING_FRIENDS_PROGRESS = 0;
	public static final int DELETING_FRIENDS_CONFIRM = 1;
	/**
	 * Server reply to the delete request, written on the worker thread in deleteFriends and read
	 * in deleteResultReady after the handler post.
	 */
	private String deleteFriendsResult; 
	
	private RelativeLayout progress;
	private RelativeLayout emptyView;
	private RelativeLayout topContainer;
	private RelativeLayout bottomContainer;
	private FriendsDataModel friendsDataModel; 
	private FriendsListAdapter friendsListAdapter;
	private Button editFriends;
	private Button delete;
	private Button inviteFriends;
	private Button selectAllBtn;
	private UtilityBar headerBar;
	
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
    	super.onCreate(savedInstanceState);
    	requestWindowFeature(Window.FEATURE_NO_TITLE);
    	
		setContentView(R.layout.friends_list);

		// The edit extra is compared with the literal "false" below, so a missing value leaves the
		// top container shown.
		String authenticated = extras.getString("com.zalralor.application.edit");
		String title = extras.getString("com.zalralor.application.title");
		progress = (RelativeLayout) findViewById(R.id.progress_component_large);
		ViewBuilder.windowBackground(findViewById(R.id.content));
		
		super.initBackground();
		    	
		headerBar = (UtilityBar) findViewById(R.id.header_bar);
		headerBar.setIsHeaderBar(true);
		headerBar.setHeaderTitle(title);
		headerBar.configure(null, null, null);
		
    	RelativeLayout rowDiv1 = (RelativeLayout) findViewById(R.id.row_divider1);
    	RelativeLayout rowDiv2 = (RelativeLayout) findViewById(R.id.row_divider2);
    	rowDiv2.setBackgroundDrawable(listDivider);
    	topContainer = (RelativeLayout) findViewById(R.id.top_container);
	
		
		// Which list this is comes only from the title extra, matched against string resources
		// with case ignored. It decides whether the top container stays and which empty-list text
		// is shown.
		boolean followers = title.equalsIgnoreCase(getString(R.string.friends_followers));
		boolean blocked = title.equalsIgnoreCase(getString(R.string.friends_blocked));
		
		// Followers, or an edit extra of "false", hide the top container and its divider. For
		// example, a title equal to friends_followers hides it whatever the edit extra says.
		boolean hideTopContainer = followers || (authenticated != null && authenticated.equals("false"));
		if(hideTopContainer)
		{
			topContainer.setVisibility(View.GONE);
			rowDiv1.setVisibility(View.GONE);
		} 
		else
		{
			rowDiv1.setBackgroundDrawable(listDivider);	
		}
		
		editFriends = (Button) findViewById(R.id.edit_friends_button);
		ViewBuilder.button(editFriends, getString(R.string.edit), edit);
		
		
		inviteFriends = (Button) findViewById(R.id.invite_friends_button);
		String captionStr =  StringHelper.buildString(getString(R.string.plus_sign), " ", getString(R.string.invite_friends));
		ViewBuilder.button(inviteFriends, captionStr, showAccounts);
		
		bottomContainer = (RelativeLayout) findViewById(R.id.bottom_container);
		
		selectAllBtn = (Button) findViewById(R.id.select_all_button);
		ViewBuilder.button(selectAllBtn, getString(R.string.select_all), selectAll);

		delete = (Button) findViewById(R.id.delete_button);
		ViewBuilder.button(delete, getString(R.string.delete_selected), promptDelete);
		
		// One adapter holds the items, the edit and select-all flags and the deletes list for the
		// whole activity.
		friendsListAdapter = new FriendsListAdapter(context);
		friendsListAdapter.setListHasBackground(hasCustomBgImage());
		ViewBuilder.listView(getListView(), friendsListAdapter);
		
		// This container serves as the empty-list notice and stays hidden until the error runnable
		// shows it. Its themed background is then copied onto the top and bottom containers so
		// they match.
		emptyView = (RelativeLayout) findViewById(R.id.container);
		emptyView.setVisibility(View.GONE);
		emptyView = (RelativeLayout) ViewBuilder.viewListColorBackground(emptyView, 1, hasCustomBgImage());	
		
		if(!hideTopContainer)
		{
			topContainer.setBackgroundDrawable(emptyView.getBackground());
		}
		
		bottomContainer.setBackgroundDrawable(emptyView.getBackground());
		
		TextView titleTxt = (TextView) emptyView.findViewById(R.id.title);
		titleTxt.setTextColor(ThemeManager.getListTextColorInfo());
		
		TextView body = (TextView) emptyView.findViewById(R.id.body);
		body.setTextColor(ThemeManager.getListTextColorInfo());
		
		// For the empty text, blocked is checked before followers, and any other title gets the
		// followings text.
		if(blocked)
		{
			titleTxt.setText(getString(R.string.blocked_none));
			body.setText(getString(R.string.blocked_none_body));
		}
		else if(followers)
		{
			titleTxt.setText(getString(R.string.followers_none));
			body.setText(getString(R.string.no_results_found_body_invite));
		}
		else
		{
			titleTxt.setText(getString(R.string.followings_none));
			body.setText(getString(R.string.followings_none_body));
		}
		
		TextView postPhoto = (TextView) emptyView.findViewById(R.id.post_photo);
		postPhoto.setVisibility(View.GONE);
		
		ImageView icon = (ImageView) emptyView.findViewById(R.id.icon);
		icon.setImageResource(R.drawable.accounts);
		
		getFriends();

	}
	
	
	/**
	 * Starts a load: it shows the spinner and disables Edit and Invite until a callback runs. It
	 * is called on create and after a successful delete, and the result comes back through
	 * onDataReady or onDataError.
	 */
	private void getFriends()
	{
		progress.setVisibility(View.VISIBLE);
		setEditDoneEnabled(false);
		setInviteEnabled(false);
		
		String url = extras.getString("com.zalralor.application.url");
	
		
        Cache.getInstance().getFeed(url, context, true, "Friends", this);
	}

	
	
	
	
	
	
	/**
	 * Rebuilds the header from the title extra plus the adapter count, which also drops the " /
	 * Edit" suffix added by the edit runnable. One item uses one_friend, 0 to 49 items are
	 * formatted into friends_count (e.g. 12), and 50 or more into top_x (e.g. 50).
	 */
	private void updateTitle()
	{   	
		StringBuffer sb = new StringBuffer(extras.getString("com.zalralor.application.title"));
		sb.append(" ").append("(");
    	int cnt = friendsListAdapter.getCount();

    	if(cnt == 1)
    	{
    		sb.append(getString(R.string.one_friend));
    	}
    	else if(cnt < 50)
    	{
    		sb.append(String.format(getString(R.string.friends_count), friendsListAdapter.getCount()));
    	}
    	else
    	{
    		sb.append(String.format(getString(R.string.top_x), friendsListAdapter.getCount()));
    	}
    	
    	sb.append(")");
    	
    	headerBar.setHeaderTitle(sb.toString());
	}
	
	
	
	
	@Override
	protected String getBackgroundImageUrl()
	{
		return confMan.getTopuserBackgroundUrl();
	}
	
	

	
	/**
	 * Create the dialogs
	 * @param id The number of the dialog
	 */
	@Override  
	protected Dialog onCreateDialog(int id) 
	{  
 	    ProgressDialog pd;
		AlertDialog dialog = null;
	    
		switch (id)
		{
			// This dialog is not cancelable, so it stays up until deleteResultReady dismisses it.
			// It is only dismissed, never removed, so the managed instance is reused on the next
			// delete.
			case DELETING_FRIENDS_PROGRESS:
				pd = new ProgressDialog(this);
				pd.setMessage(getString(R.string.deleting_followees));
				pd.setIndeterminate(true);
				pd.setCancelable(false);
				dialog = pd;
				break;
				
			case DELETING_FRIENDS_CONFIRM:

				dialog = new AlertDialog.Builder(this)
             		.setTitle(R.string.delete_friends_confirm)
             		.setIcon(android.R.drawable.ic_delete)
             		.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener()
             		{
						@Override
						public void onClick(DialogInterface dialog, int which)
						{
	 						// The confirm dialog is removed rather than dismissed, so each prompt
	 						// builds a fresh one. The request runs on a new named thread because
	 						// it does network I/O, and deleteFriends posts back to the handler
	 						// when it is done.
	 						removeDialog(DELETING_FRIENDS_CONFIRM);
	 						showDialog(DELETING_FRIENDS_PROGRESS);
	 							
	 						ThreadFactory.newThread(deleteFriends, StringHelper.buildString(TAG, "->","onCreateDialog().deleteFriends")).start();
						}
             		})
             		
             		.setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener()
             		{
						@Override
						public void onClick(DialogInterface dialog, int whichButton) 
						{
	 						removeDialog(DELETING_FRIENDS_CONFIRM);
	 			        }
             		})
             		.create();
          
				break;
		}

		
		// Any id other than the two constants yields null.
		return dialog;

	}


	
	
	
	
	@Override
	public void onDataError(Exception e)
	{
		// Both callbacks only hand work to the handler, so the views are touched from the
		// handler's thread and not from the caller's.
		handler.post(error);		
	}
	
	
	

	@Override
	public void onDataReady(Object data)
	{
		// The model is kept in a field so that friendsReady can read it when the post runs.
		friendsDataModel = (FriendsDataModel) data;
		handler.post(friendsReady);	
	}
	
	

	
	
	/**
	 * Leaves edit mode. It restores the title, drops every cached row so rows rebuild without
	 * checkboxes, clears the flags and the selection, hides the bottom container and re-enables
	 * Invite. It is used by onStop and by a Done press.
	 */
	private void resetEdit()
	{
		updateTitle();
		friendsListAdapter.recycle(true);
		friendsListAdapter.setEditMode(false);
		friendsListAdapter.setSelectAllMode(false);
		friendsListAdapter.getDeletes().clear();
		friendsListAdapter.notifyDataSetChanged();
		bottomContainer.setVisibility(View.GONE);
		findViewById(R.id.row_divider2).setVisibility(View.GONE);
		editFriends.setText(getString(R.string.edit));
		selectAllBtn.setText(getString(R.string.select_all));
		setInviteEnabled(true);
	
	}
	
	
	private void setInviteEnabled(boolean on)
	{
		inviteFriends.setEnabled(on);
		
		if(on)
		{
			inviteFriends.setTextColor(ThemeManager.Button.textColor());
		}
		else
		{
			// The disabled look is the current text color with its lightness changed by 0.3
			// through GraphicsHelper.
			inviteFriends.setTextColor(GraphicsHelper.changeLightness(inviteFriends.getTextColors().getDefaultColor(), 0.3F));
		}
	}
	
	
	private void setEditDoneEnabled(boolean on)
	{
		editFriends.setEnabled(on);	
		
		if(on)
		{
			editFriends.setTextColor(ThemeManager.Button.textColor());
		}
		else
		{
			editFriends.setTextColor(GraphicsHelper.changeLightness(editFriends.getTextColors().getDefaultColor(), 0.3F));
		}
	}
	
	
	
	@Override
	protected void onStop() 
	{
		super.onStop(); 
		// Leaving the screen ends any edit session and releases all cached rows and their avatars.
		resetEdit();
	}
	
	
	
	private Runnable friendsReady = new Runnable()
	{
		@Override
		public void run()
		{
			// Items are replaced before the title is rebuilt, so the header shows the new count.
			// setItems keeps the current select-all state.
			friendsListAdapter.setItems(friendsDataModel);	
			setEditDoneEnabled(true);
			setInviteEnabled(true);
			emptyView.setVisibility(View.GONE);
			updateTitle();
			progress.setVisibility(View.GONE);
		}
	};
	
	

	
	private Runnable error = new Runnable()
	{
		@Override
		public void run()
		{
			// On failure the empty notice is shown and Edit stays disabled. The adapter keeps
			// whatever items it already had, and the title counts those.
			emptyView.setVisibility(View.VISIBLE);
			setEditDoneEnabled(false);
			setInviteEnabled(true);
			updateTitle();
			progress.setVisibility(View.GONE);
		}
	};
	
	
	
	
	
	private Runnable edit = new Runnable()
	{
		@Override
		public void run()
		{
			// The button label carries the edit state: a label equal to done means editing is on,
			// so this press ends it.
			final String EDIT = FriendsList.this.editFriends.getText().toString();
			if(EDIT.equalsIgnoreCase(getString(R.string.done)))
			{
				FriendsList.this.resetEdit();
			}
			else if(FriendsList.this.friendsListAdapter.getCount() == 0)
			{
				MoroToast.makeText(FriendsList.this.context, R.string.friends_no_edit, Toast.LENGTH_SHORT);
			}
			else
			{
				// The adapter returns cached rows unchanged, so the cache is dropped before the
				// mode switch; without that, rows already built would show no checkbox.
				friendsListAdapter.recycle(true);
				FriendsList.this.friendsListAdapter.setEditMode(true); 
				friendsListAdapter.notifyDataSetChanged();
				FriendsList.this.editFriends.setText(getString(R.string.done));
				FriendsList.this.setInviteEnabled(false);
				FriendsList.this.bottomContainer.setVisibility(View.VISIBLE);
				findViewById(R.id.row_divider2).setVisibility(View.VISIBLE);
				// Appends " / " and the edit text to the current header. updateTitle removes it
				// later by rebuilding the title from the extra.
				StringBuffer sb = new StringBuffer(headerBar.getHeaderTitle());
				sb.append(" / ").append(getString(R.string.edit));
				headerBar.setHeaderTitle(sb.toString());
			}
		}
	};
	
	
	
	
	
	private Runnable selectAll = new Runnable()
	{
		@Override
		public void run()
		{
			// The label sets the direction: while it reads select_all, every item goes into
			// deletes; otherwise the selection is cleared. The label then flips.
			final boolean SELECT = FriendsList.this.selectAllBtn.getText().equals(getString(R.string.select_all)) ;
			friendsListAdapter.recycle(true);
			friendsListAdapter.setSelectAllMode(SELECT); 
			friendsListAdapter.notifyDataSetChanged();
			
			if(SELECT)
			{
				FriendsList.this.selectAllBtn.setText(getString(R.string.deselect_all));
			}
			else
			{
				FriendsList.this.selectAllBtn.setText(getString(R.string.select_all));
			}
		}
	};
	
	
	
	private Runnable showAccounts = new Runnable()
	{
		@Override
		public void run()
		{
			Intent intent = new Intent(context, FriendsInvite.class);
			// Only the deviceId extra is passed on to the invite screen.
			intent.putExtra("com.zalralor.application.deviceId", extras.getString("com.zalralor.application.deviceId"));
			startActivity(intent);
		}
	};
	
	
	
	
	private Runnable promptDelete = new Runnable()
	{
		@Override
		public void run()
		{
			// The confirm dialog opens only when at least one row is selected, which deleteFriends
			// relies on when it trims the last comma.
			if(friendsListAdapter.getDeletes().isEmpty())
			{
				MoroToast.makeText(FriendsList.this.context, R.string.no_friends_selected, Toast.LENGTH_SHORT);
			}
			else
			{
				showDialog(DELETING_FRIENDS_CONFIRM);
			}
		}
	};
	
	
	
	
	private Runnable deleteFriends = new Runnable()
	{
		@Override
		public void run()
		{	
			HttpClient httpClient = HttpClient.getInstance(context);
			String url = confMan.getFriendsDeleteUrl();
			ArrayList<NameValuePair> params = new ArrayList<NameValuePair>();
			
			StringBuffer sb = new StringBuffer();
			// Ids are joined with commas. For example, selected rows with device_id a and b give
			// "a,b," before the trim and "a,b" after it.
			for(DataRow row : friendsListAdapter.getDeletes())
			{
				sb.append(row.getValue("device_id")).append(",");
			}

			// Drop the trailing comma
			sb = sb.delete(sb.toString().length() - 1, sb.toString().length());

			
			params.add(new BasicNameValuePair("delete_ids", sb.toString()));
			// The call blocks this worker thread until the reply arrives, and the result then
			// reaches deleteResultReady through the handler.
			deleteFriendsResult = httpClient.postRequest(url, params);	
			handler.post(deleteResultReady);
		}
	};

	
	private Runnable deleteResultReady = new Runnable()
	{

		@Override
		public void run()
		{
			dismissDialog(DELETING_FRIENDS_PROGRESS);
			
			// Only the exact reply "true" counts as success. Any other reply, including an empty
			// one, shows the failure toast and leaves the list and the selection as they are.
			if(Utils.isEmpty(deleteFriendsResult) || ( ! deleteFriendsResult.equals("true")))
			{
				MoroToast.makeText(FriendsList.this.context, R.string.error_delete_friends_failure, Toast.LENGTH_LONG);
			}
			else
			{
				// On success the cached rows are dropped and the list is fetched again. Edit mode
				// stays on, and setItems then resets deletes according to the select-all flag.
				friendsListAdapter.recycle(true);
				getFriends();
			}
		}
	};

	
	
}
