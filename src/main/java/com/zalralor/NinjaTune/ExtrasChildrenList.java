/*
 * Lists the child entries of one extras section. onCreate resolves the section id, builds the
 * header bar and the adapter, and fetches the extras feed through the cache. onDataReady keeps the
 * model's children map and posts extrasReady, which hides the spinner and gives the adapter the
 * list stored under this section's id.
 */
package com.zalralor.NinjaTune;

import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.RelativeLayout;

import com.zalralor.cache.Cache;
import com.zalralor.framework.AbstractListActivity;
import com.zalralor.helpers.Utils;
import com.zalralor.helpers.ViewBuilder;
import com.zalralor.models.ExtrasDataModel;
import com.zalralor.views.UtilityBar;

import java.util.ArrayList;
import java.util.Hashtable;

public class ExtrasChildrenList extends AbstractListActivity implements AdapterView.OnItemClickListener {
	
	public static final String TAG = ExtrasChildrenList.class.getName();
	
    /**
     * Children of every section, keyed by parent extra id; only the entry for extraId is shown.
     */
    private Hashtable<String, ArrayList<Hashtable<String, String>>> extraChildren;
	private String extraId;
	private ExtrasChildrenListAdapter listAdapter;
	private RelativeLayout progress;
    private String url;
    private UtilityBar headerBar;
    
    public void onCreate(Bundle savedInstanceState){
	    super.onCreate(savedInstanceState);
	    
	    requestWindowFeature(Window.FEATURE_NO_TITLE);
	    setContentView(R.layout.list_admob);
	    
	    ViewBuilder.windowBackground(findViewById(R.id.window_container));
	    super.initBackground();
	    
	    //The extra id handed in the intent extras wins; the Extras section has none and takes
	    //the one from the configuration unless it is "false".
	    if(extras.getString("com.zalralor.application.extraId") == null && !confMan.getExtrasId().equals("false")){
	    	extraId = confMan.getExtrasId();
	    }else{
	    	extraId = extras.getString("com.zalralor.application.extraId");
	    }
	    
	    // The header title defaults to the app name unless the intent supplies a non-empty title.
	    String sectionTitle = confMan.getAppName();
	    if(!Utils.isEmpty(extras.getString("com.zalralor.application.title"))){
	    	sectionTitle = extras.getString("com.zalralor.application.title");
	    }
	    
	    url = confMan.getExtrasUrl(extraId);
	    
	    progress = (RelativeLayout) findViewById(R.id.progress_component_large);
    	
    	headerBar = (UtilityBar) findViewById(R.id.header_bar);
	    headerBar.setIsHeaderBar(true);
	    headerBar.setHeaderTitle(sectionTitle);
	    headerBar.configure(null, null, null);
    	headerBar.setVisibility(View.VISIBLE);
    	
    	listAdapter = new ExtrasChildrenListAdapter(context);
		// Tells the adapter whether a custom background image is in use, which each new row holder
		// records.
		listAdapter.setListHasBackground(hasCustomBgImage());
        ViewBuilder.listView(getListView(), listAdapter);
    	
        getExtra();
    }
    
    private void getExtra(){
        // The activity passes itself as listener, so results come back in onDataReady.
        Cache.getInstance().getFeed(url, context, false, "Extras", this);
    }
    
    @Override
    public void onDataReady(Object data){
        
        ExtrasDataModel dataModel = (ExtrasDataModel) data;
        
        extraChildren = dataModel.getChildren();
        
        // Posts so the list update runs through handler rather than in the cache callback.
        handler.post(extrasReady);
    }
    
    private Runnable extrasReady = new Runnable(){
        
        public void run(){
            progress.setVisibility(View.GONE);
            listAdapter.setItems(extraChildren.get(extraId));
        };
        
    };
    
    @Override
	protected String getBackgroundImageUrl(){
		return confMan.getMoreBackgroundUrl();
	}
    
}
