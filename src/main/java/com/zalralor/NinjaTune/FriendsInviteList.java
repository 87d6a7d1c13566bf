/*
 * Loads the user's friends from an external account (twitter or facebook, chosen by an intent
 * extra) and lets them pick friends to invite. onCreate wires the views and calls
 * getExternalFriends, which posts the stored credentials on a background thread, parses the
 * response into FriendsExternalDataModel and reports through onDataReady or onDataError. Those two
 * post accountDetailsReady or error to the handler, so all view changes happen on the main thread.
 * The selection itself lives in FriendsInviteListAdapter; inviteSelected shows a progress dialog
 * and calls submit, whose worker stores the reply in submitResult and posts submitResultReady to
 * report the outcome and finish.
 */
package com.zalralor.NinjaTune;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.zalralor.factory.ThreadFactory;
import com.zalralor.framework.AbstractListActivity;
import com.zalralor.helpers.GraphicsHelper;
import com.zalralor.helpers.HttpClient;
import com.zalralor.helpers.PreferenceManager;
import com.zalralor.helpers.StringHelper;
import com.zalralor.helpers.ThemeManager;
import com.zalralor.helpers.ViewBuilder;
import com.zalralor.models.DataRow;
import com.zalralor.models.FriendsExternalDataModel;
import com.zalralor.views.UtilityBar;

import java.io.InputStream;
import java.util.ArrayList;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

public class FriendsInviteList extends AbstractListActivity {

	public static final String TAG = FriendsInviteList.class.getName();
	
	public static final int SUBMITTING_PROGRESS = 0;

	/**
	 * Overwritten in onCreate from the extras; any value other than "facebook" takes the twitter
	 * credential branch in getExternalFriends and submit.
	 */
	private String accountType = "twitter";

	private FriendsInviteListAdapter listAdapter;

	/**
	 * Says what the select-all button does on its next press: true selects everything, false
	 * clears; selectAll flips it after each press.
	 */
	private boolean selectAllMode = true;
	/**
	 * Written by the submit worker thread and read only in submitResultReady, after handler.post
	 * has moved control back to the main thread.
	 */
	private String submitResult;
	private UtilityBar headerBar;
	/**
	 * Assigned on the fetch thread before onDataReady is called, then read by accountDetailsReady.
	 */
	private FriendsExternalDataModel friendsExternalDataModel;
	private Button selectAllBtn;
	private Button inviteSelectedBtn;
	/**
	 * Serves both as the loading indicator and as the list's empty view while data is pending.
	 */
	private RelativeLayout progress;
	private RelativeLayout emptyView;

	@Override
	public void onCreate( Bundle savedInstanceState )
	{
		super.onCreate( savedInstanceState );

		requestWindowFeature( Window.FEATURE_NO_TITLE );

		setContentView( R.layout.friends_invite_list );

		ViewBuilder.windowBackground(findViewById( R.id.window_container));
		
		super.initBackground();


		accountType = extras.getString( "com.zalralor.application.accountType" );

		progress = (RelativeLayout) findViewById(R.id.progress_component_large);
		
		headerBar = (UtilityBar) findViewById( R.id.header_bar );
		headerBar.setIsHeaderBar( true );
		// makeTitle reads accountType, so this must follow the assignment from the extras above.
		headerBar.setHeaderTitle( makeTitle());
		headerBar.configure(null, null, null);
		
		RelativeLayout topContainer = (RelativeLayout) findViewById( R.id.top_container );
		topContainer.setBackgroundDrawable( ThemeManager.getNavigationBackground(false));

		TextView desc = (TextView) findViewById( R.id.tab_desc_text );
		// Shows a count of 0 until accountDetailsReady writes the real count.
		desc.setText( String.format(getString( R.string.friends_to_invite ), 0 ));

		listAdapter = new FriendsInviteListAdapter( context );
		listAdapter.setListHasBackground( hasCustomBgImage() );
		ViewBuilder.listView(getListView(), listAdapter);

		findViewById( R.id.bottom_container ).setBackgroundDrawable(ThemeManager.getNavigationBackground(false));

		selectAllBtn = (Button) findViewById( R.id.select_all_button );
		ViewBuilder.button(selectAllBtn, getString(R.string.select_all), selectAll);

		inviteSelectedBtn = (Button) findViewById( R.id.add_button );
		ViewBuilder.button(inviteSelectedBtn, getString(R.string.invite_selected), inviteSelected);
		
		// Both buttons stay disabled until accountDetailsReady enables them, so nothing can be
		// selected or sent before the list is filled.
		setBottomButtonsEnabled(false);
		
		emptyView = (RelativeLayout) findViewById( R.id.container );
		emptyView.setVisibility( View.GONE );
		emptyView.setBackgroundDrawable( ThemeManager.getListColorStates( 1, ThemeManager.LIST_BG_ALPHA, false ) );

		// Started last, after every view the callbacks touch has been assigned.
		getExternalFriends();
	}
	
	
	/**
	 * Builds "<title extra> / <provider>"; e.g. title "Friends" with accountType "facebook" gives
	 * "Friends / " plus the facebook string, and an unknown account type leaves the provider
	 * empty, giving "Friends / ".
	 */
	private String makeTitle(){
		
		String provider = "";
		
		if (accountType.equals("twitter")) {
			provider = getString( R.string.twitter );
		} else if (accountType.equals("facebook")) {
			provider = getString( R.string.facebook );
		}
		
		return StringHelper.buildString( extras.getString( "com.zalralor.application.title" ), 
				" ",
				"/", 
				" ",
				provider);
		
	}
	
	
	@Override
	protected String getBackgroundImageUrl() {
		return confMan.getTopuserBackgroundUrl();
	}

	private void getExternalFriends() {

		progress.setVisibility( View.VISIBLE );
		// While the adapter has no items, the list shows this progress view in place of rows.
		getListView().setEmptyView( progress );

		PreferenceManager prefMan = new PreferenceManager( context );

		final String url = confMan.getFriendsFindUrl( accountType );

		final HttpClient httpClient = HttpClient.getInstance( context );

		final ArrayList<NameValuePair> params = new ArrayList<NameValuePair>();

		params.add( new BasicNameValuePair( "service_type", accountType ) );

		// Each account type sends its own pair of stored credentials alongside service_type.
		if ( "facebook".equals( accountType ) ) {
			params.add( new BasicNameValuePair( "fbuid", prefMan.getStringPreference( "fbuid" ) ));
			params.add( new BasicNameValuePair( "session", prefMan.getStringPreference( "fbsession" ) ));

		}
		else
		{
			params.add( new BasicNameValuePair( "username", prefMan.getStringPreference( "twitter_username" ) ));
			params.add( new BasicNameValuePair( "password", prefMan.getStringPreference( "twitter_pass" ) ));

		}

		// The request runs off the main thread; results reach the views only through onDataReady
		// and onDataError, which post to the handler.
		new Thread(  new Runnable()
		{
			public void run() {

				InputStream is = httpClient.postRequestGetInputStream( url, params );

				try {

					friendsExternalDataModel = new FriendsExternalDataModel( is );

					// An empty filtered list is handled like a failure, so the user sees the
					// no-results view rather than a blank list.
					if ( !friendsExternalDataModel.getExternalFriendsFiltered(false, false).isEmpty() )
					{
						onDataReady( null );
					}
					else
					{
						onDataError( null );
					}

				} catch ( Exception e ) {
					// Any exception while parsing the stream also ends in the no-results view.
					onDataError( null );
				}
			};
		}, StringHelper.buildString ( TAG, "->", "getExternalFriends()" )).start();

	}
	
	/**
	 * When disabling, both buttons get one colour derived from selectAllBtn's current default text
	 * colour with lightness changed by 0.4, so they always match.
	 */
	private void setBottomButtonsEnabled(boolean enabled) {
		
		selectAllBtn.setEnabled(enabled);
		inviteSelectedBtn.setEnabled(enabled);
		
		if ( enabled ) {
			selectAllBtn.setTextColor(ThemeManager.Button.textColor());
			inviteSelectedBtn.setTextColor(ThemeManager.Button.textColor());
		}
		else {
			final int lightened = GraphicsHelper.changeLightness(selectAllBtn.getTextColors().getDefaultColor(), 0.4f);
			selectAllBtn.setTextColor(lightened);
			inviteSelectedBtn.setTextColor(lightened);
		}
	}

	/**
	 * Called only from inviteSelected after it has checked that at least one row is selected,
	 * which the trailing-comma removal below relies on.
	 */
	private void submit() {

		progress.setVisibility( View.VISIBLE );
		setBottomButtonsEnabled(false);

		PreferenceManager prefMan = new PreferenceManager( context );

		final String url = confMan.getFriendsInviteUrl( accountType );

		final HttpClient httpClient = HttpClient.getInstance( context );

		final ArrayList<NameValuePair> params = new ArrayList<NameValuePair>();

		if ( "facebook".equals( accountType ) ) {
			params.add( new BasicNameValuePair( "fbuid", prefMan.getStringPreference( "fbuid" ) ));
			params.add( new BasicNameValuePair( "session", prefMan.getStringPreference( "fbsession" ) ));

		}
		else
		{
			params.add( new BasicNameValuePair( "username", prefMan.getStringPreference( "twitter_username" ) ));
			params.add( new BasicNameValuePair( "password", prefMan.getStringPreference( "twitter_pass" ) ));
		}

		StringBuffer sb = new StringBuffer();

		// E.g. selected rows with twitter_id 12 and 34 build "12,34,", which becomes "12,34" once
		// the last comma is deleted.
		for ( DataRow dr : listAdapter.getAdds() )
		{
			sb.append( dr.getValue( "twitter_id" ) ).append( "," );
		}

		// drop the trailing comma
		sb = sb.delete( sb.toString().length() -1, sb.toString().length() );

		params.add( new BasicNameValuePair( "friend_list", sb.toString() ));

		ThreadFactory.newThread( new Runnable()
		{
			public void run() {

				// Blocking network call; the reply, possibly null, is kept for submitResultReady.
				submitResult = httpClient.postRequest( url, params );

				// Hands the result back to the main thread, where the dialog and toast can be
				// touched.
				handler.post( submitResultReady );

			};
		}, StringHelper.buildString( TAG, "->", "submit()") ).start();
	}

	private Runnable accountDetailsReady = new Runnable()
	{
		public void run()
		{
			emptyView.setVisibility( View.GONE );
			// Runs on the main thread after onDataReady; the same filter call as in the fetch
			// thread supplies the rows.
			listAdapter.setItems( friendsExternalDataModel.getExternalFriendsFiltered(false, false) );
			setBottomButtonsEnabled(true);
			progress.setVisibility( View.GONE );
			getListView().setEmptyView( progress );

			TextView desc = (TextView) findViewById( R.id.tab_desc_text );
			
			int resId = R.string.friends_to_invite;

			int cnt = listAdapter.getCount();
			
			// Picks the singular string only for exactly one friend; e.g. 1 uses friend_to_invite,
			// while 0 or 5 use friends_to_invite.
			if (cnt == 1) resId = R.string.friend_to_invite;

			desc.setText( String.format( getString( resId ), cnt ));
		}
	};

	/**
	 * On the first press selectAllMode is true, so the label becomes deselect all and the adapter
	 * selects every item; the flag then flips, so the next press clears the selection.
	 */
	private Runnable selectAll = new Runnable()
	{
		public void run()
		{
			if ( selectAllMode ) {
				selectAllBtn.setText( getString( R.string.deselect_all ));
			}
			else
			{
				selectAllBtn.setText( getString( R.string.select_all ));
			}
			
			listAdapter.setSelectAllMode( selectAllMode );
			listAdapter.notifyDataSetChanged();
 
			selectAllMode = !selectAllMode;
			
		}
	};

	private Runnable submitResultReady = new Runnable()
	{
		public void run() {
			// Dismisses the non-cancelable dialog shown by inviteSelected.
			removeDialog( SUBMITTING_PROGRESS );
			
			String msg;
			boolean lError = false;
			
			// Only a reply equal to "false", ignoring case, counts as failure; null or any other
			// body is reported as success.
			if (submitResult != null && submitResult.equalsIgnoreCase( "false" ))
			{
				msg = getString( R.string.error_invite_friends_failure );
				lError = true;
			}
			else
			{
				msg = getString( R.string.additions_invite_success );
			}

			Toast.makeText( context, msg, Toast.LENGTH_SHORT).show();
			finish();
			
			if (!lError)
				getExternalFriends();
		};
	};

	private Runnable inviteSelected = new Runnable()
	{
		public void run() {

			// Guards submit, which needs a non-empty selection to build friend_list.
			if (listAdapter.getAdds().isEmpty())
			{
				Toast.makeText( context, R.string.no_friends_selected, Toast.LENGTH_SHORT).show();
			}
			else
			{
				showDialog( SUBMITTING_PROGRESS );
				submit();
			}
		};
	};

	/**
	 * Fills the empty view with the no-results text and icon, hides post_photo and the progress
	 * view, and keeps the buttons disabled.
	 */
	private Runnable error = new Runnable()
	{
		public void run() {

			TextView titleTxt = (TextView) findViewById( R.id.title );
			titleTxt.setTextColor( ThemeManager.getListTextColorInfo() );
			titleTxt.setText( getString( R.string.no_results_found_title_invite ));

			TextView body = (TextView) findViewById( R.id.body );
			body.setTextColor( ThemeManager.getListTextColorInfo() );
			body.setText( getString( R.string.no_results_found_body_invite ));

			ImageView image = (ImageView) findViewById( R.id.icon );
			image.setImageResource( R.drawable.invite_icon );

			findViewById( R.id.post_photo ).setVisibility( View.GONE );
			progress.setVisibility( View.GONE );
			setBottomButtonsEnabled(false);
			emptyView.setVisibility( View.VISIBLE );
		};
	};

	@Override
	protected Dialog onCreateDialog( int id )
	{
		ProgressDialog dialog;
		switch( id )
		{
		case SUBMITTING_PROGRESS:
			dialog = new ProgressDialog( this );
			dialog.setMessage( getString( R.string.saving_additions ) );
			dialog.setIndeterminate( true );
			// Not cancelable, so it stays up until submitResultReady removes it.
			dialog.setCancelable( false );
			break;
		default:
			dialog = null;
		}
		return dialog;
	}


	/**
	 * Called from the fetch thread, so the view work is posted to the handler instead of done
	 * here.
	 */
	@Override
	public void onDataError( Exception e )
	{
		handler.post( error );
	}

	/**
	 * Same threading as onDataError: the list is filled by accountDetailsReady on the main thread.
	 */
	@Override
	public void onDataReady( Object data )
	{
		handler.post( accountDetailsReady );
	}
}
