/*
 * Singleton that builds the shared options menu and carries out its selections. addGlobalOptions
 * adds Home, Preferences, Accounts and, when the configuration tier is above 0, Search.
 * handleMenuOption maps those ids back to actions for the calling activity. The int constants
 * serve as both the menu group and the item ids.
 */
package com.zalralor.helpers;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.view.Menu;
import android.view.MenuItem;

import com.zalralor.NinjaTune.Home;
import com.zalralor.NinjaTune.HomePro;
import com.zalralor.NinjaTune.R;
import com.zalralor.NinjaTune.UserAccount;
import com.zalralor.NinjaTune.UserSettings;
import com.zalralor.framework.AbstractHome;
import com.zalralor.views.UtilityBar;

public class MenuManager {
	
	public static final String TAG = MenuManager.class.getName();
	
	public static final int ROOT_GROUP = 0;
	public static final int HOME = 1;
    public static final int SEARCH = 2;
    /**
     * Shares the value 0 with ROOT_GROUP; only the four item ids need to stay distinct, because
     * handleMenuOption switches on them.
     */
    public static final int GENERAL_SETTINGS = 0;
    public static final int ACCOUNTS = 3;
    
    /**
     * Built when the class loads, so it captures AbstractHome.APPLICATION_CONTEXT at that moment;
     * that field needs to be set before the first use.
     */
    private static final MenuManager INSTANCE = new MenuManager();
    
    private Context context;
    private ConfigurationManager confMan;
 
	private MenuManager() {
		this.context = AbstractHome.APPLICATION_CONTEXT;
		this.confMan = ConfigurationManager.getConfig(context);
	}
	
	public static MenuManager getInstance() {
		return INSTANCE;
	}
	
	public void addGlobalOptions(Menu menu) {
		
		//If we have already added the global menu do not add again
		if (menu.findItem(HOME) == null) {
			// All items share order 0, so they appear in the order they are added.
			menu.add(ROOT_GROUP, HOME, 0, context.getString(R.string.home)).setIcon(
	                R.drawable.ic_menu_home);
			menu.add(ROOT_GROUP, GENERAL_SETTINGS, 0, context.getString(R.string.preferences)).setIcon(
	                R.drawable.ic_menu_preferences);
			if (this.confMan != null
					&& this.confMan.getTier() > 0) {
				menu.add(ROOT_GROUP, SEARCH, 0, context.getString(R.string.search)).setIcon(
				        R.drawable.ic_menu_search);
			}
			menu.add(ROOT_GROUP, ACCOUNTS, 0, context.getString(R.string.accounts)).setIcon(
					R.drawable.ic_menu_account_list);
		}
		
	}
	
	public void handleMenuOption(MenuItem item, Activity current) {
		
		boolean isHome = false;
		Intent intent;
		
		// Handle item selection
        switch (item.getItemId()) {
        case HOME:
        	// Compares exact classes, so a subclass of Home or HomePro does not count as home.
        	isHome = current.getClass().equals(HomePro.class) 
        			|| current.getClass().equals(Home.class);
    		
        	if (!isHome) {
    			// Tier 2 goes to HomePro and any other tier to Home. CLEAR_TOP finishes activities
    			// stacked above an existing instance.
    			if (this.confMan != null && confMan.getTier() == 2) {
    				intent = new Intent(context, HomePro.class);
    			} else {
    				intent = new Intent(context, Home.class);
    			}
    			
    			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
    			current.startActivity(intent);
    		} else {
    			// Pressing Home while already on a home screen opens the app-sharing chooser
    			// dialog instead.
    			UtilityBar ub = new UtilityBar(current);
    			ub.setSharingParams("", this.confMan.getAppName(), SharingHelper.SHARE_TYPE_APP, "Biography");
    			ub.configure(null, null, null);
    			Dialog dialog = ub.createDialog(UtilityBar.DIALOG_CHOOSE_SHARING_TYPE);
    			dialog.show();
    		}
	        
            break;
            
        case SEARCH:
        	current.onSearchRequested();
            break;
            
        case GENERAL_SETTINGS:
        	intent = new Intent(context, UserSettings.class);
            current.startActivity(intent);
            break;
            
        case ACCOUNTS:
            intent = new Intent(context, UserAccount.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            current.startActivity(intent);
            break;
        }
	}
}
