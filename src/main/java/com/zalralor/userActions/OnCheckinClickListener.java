/*
 * Decides where a check-in tap leads, based on which social accounts are marked logged in as
 * boolean preferences. onClick reads the Foursquare and Facebook flags. If both are set it shows a
 * dialog to choose between them, if one is set it opens VenueList directly for that service, and
 * if neither is set it shows a login dialog that opens SocialAccounts. onItemClick forwards to
 * onClick, so list rows behave like the button. createDialog builds both dialogs, and picking an
 * item starts the matching activity and dismisses the dialog.
 */
package com.zalralor.userActions;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.AdapterView;

import com.zalralor.NinjaTune.R;
import com.zalralor.NinjaTune.SocialAccounts;
import com.zalralor.NinjaTune.VenueList;
import com.zalralor.helpers.PreferenceManager;

/**
 * 
 * Open a dialog window asking the user to select if preferred place to check-in
 * is Facebook or Foursquare and fill the Facebook/Foursquare places list view.
 * 
 * 
 */
public class OnCheckinClickListener implements View.OnClickListener, AdapterView.OnItemClickListener
{
	/**
	 * Used to read preferences, build dialogs and start activities. Every start adds
	 * FLAG_ACTIVITY_NEW_TASK, which Android requires when this context is not an Activity.
	 */
	private Context context;
	private PreferenceManager prefMan;

	/**
	 * Positions of the entries in the checkin_types array, compared with the clicked index in both
	 * dialogs.
	 */
	public static final int CHECKIN_OPTION_FACEBOOK = 0;
	public static final int CHECKIN_OPTION_FOURSQUARE = 1;

	/**
	 * Private ids that pick which dialog createDialog builds; only onClick passes them.
	 */
	private static final int DIALOG_CHECKIN = 1;
	private static final int DIALOG_LOGIN = 2;

	public OnCheckinClickListener(Context context)
	{
		this.context = context;
		prefMan = new PreferenceManager(this.context);
	}

	@Override
	public void onClick(View v)
	{
		// The case where both are logged in must be tested first: if either single-service branch
		// came first, a user with both accounts would never see the choice dialog.
		if(prefMan.getBooleanPreference("isLoggedInFoursquare") &&
			prefMan.getBooleanPreference("isLoggedInFacebook"))
		{
			Dialog dialog = createDialog(DIALOG_CHECKIN);
			dialog.show();
		}
		else if(prefMan.getBooleanPreference("isLoggedInFacebook"))
		{
			// The "type" extra tells VenueList which service's places to list, either "facebook"
			// or "foursquare".
			Intent intent = new Intent(this.context, VenueList.class);	
			intent.putExtra("com.zalralor.application.type", "facebook");
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			this.context.startActivity(intent);			
		}
		else if(prefMan.getBooleanPreference("isLoggedInFoursquare"))
		{
			Intent intent = new Intent(this.context, VenueList.class);	
			intent.putExtra("com.zalralor.application.type", "foursquare");
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			this.context.startActivity(intent);			
		}
		else 
		{
			// Neither account is logged in, so the user is offered a login instead of a check-in.
			Dialog dialog = createDialog(DIALOG_LOGIN);
			dialog.show();
		}	
	}
	
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id)
	{
		// onClick ignores its view argument, so every row gives the same result as tapping the
		// button.
		this.onClick(view);
	}

	/**
	 * Builds the check-in or login dialog.
	 * 
	 * @param id DIALOG_CHECKIN or DIALOG_LOGIN
	 * @return the dialog, or null for any other id
	 */
	public Dialog createDialog(int id)
	{
		Dialog dialog = null;
		switch(id) 
		{
	        case DIALOG_CHECKIN:
	        // A checked item of -1 means nothing is preselected. Tapping an entry acts at once,
	        // since the dialog has only a Cancel button and no confirm button.
	        dialog = new AlertDialog.Builder(this.context)
            	.setIcon(R.drawable.icon)
            	.setTitle(R.string.check_in)
            	.setSingleChoiceItems(R.array.checkin_types, -1, new DialogInterface.OnClickListener()
            	{
            		public void onClick(DialogInterface dialog, int whichButton) 
            		{
            			// Positions follow the order of the checkin_types array: 0 is Facebook, 1
            			// is Foursquare, matching the CHECKIN_OPTION constants.
            			if(whichButton == CHECKIN_OPTION_FACEBOOK)
            			{
            				Intent intent = new Intent(OnCheckinClickListener.this.context, VenueList.class);
            				intent.putExtra("com.zalralor.application.type", "facebook");
            				intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            				OnCheckinClickListener.this.context.startActivity(intent);
            				dialog.dismiss();
            			}
            			else if(whichButton == CHECKIN_OPTION_FOURSQUARE)
            			{
            				Intent intent = new Intent(OnCheckinClickListener.this.context, VenueList.class);
            				intent.putExtra("com.zalralor.application.type", "foursquare");
            				intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
							OnCheckinClickListener.this.context.startActivity(intent);
            				dialog.dismiss();
            			}
            		}   
            	})
            	.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener()
            	{
            		public void onClick(DialogInterface dialog, int whichButton) 
            		{
            			dialog.dismiss();
            		}   
            	})
            	.create();				
	        break;
	        case DIALOG_LOGIN:
	        // Shows the same service list as the check-in dialog, but opens SocialAccounts with an
	        // "accountType" extra instead of VenueList with "type".
	        dialog = new AlertDialog.Builder(this.context)
	        	.setIcon(R.drawable.icon)
	        	.setTitle(R.string.login_btn)
	        	.setSingleChoiceItems(R.array.checkin_types, -1, new DialogInterface.OnClickListener()
	        	{
	        		public void onClick(DialogInterface dialog, int whichButton) 
	        		{
	        			if(whichButton == CHECKIN_OPTION_FACEBOOK)
	        			{
	    				Intent intent = new Intent(OnCheckinClickListener.this.context, SocialAccounts.class);
	    				intent.putExtra("com.zalralor.application.accountType", "facebook");
	    				intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    					OnCheckinClickListener.this.context.startActivity(intent);	    				
	            		dialog.dismiss();
	            		}
	        			else if(whichButton == CHECKIN_OPTION_FOURSQUARE)
	        			{
	    				Intent intent = new Intent(OnCheckinClickListener.this.context, SocialAccounts.class);
	    				intent.putExtra("com.zalralor.application.accountType", "foursquare");	
	    				intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
	    				OnCheckinClickListener.this.context.startActivity(intent);	    				
	            		dialog.dismiss();
	            		}
	        		}   
	        	})
	        	.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener()
	        	{
	        		public void onClick(DialogInterface dialog, int whichButton) 
	        		{
	        			dialog.dismiss();
	        		}   
	        	})
	        	.create();				
	        break;          
			// Any other id leaves the dialog null. onClick only passes the two known ids, so its
			// show() calls never get null.
			default:
			break;
		}
		return dialog;		
	}
}
