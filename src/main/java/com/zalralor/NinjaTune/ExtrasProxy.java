/*
 * Fetches one extras section by id, then forwards to the screen that fits it, showing nothing of
 * its own beyond a spinner. onCreate reads the id and title from the intent and starts the fetch.
 * onDataReady keeps the section's items and the children map, and extraReady picks a target: a
 * child list, a view of a URL, or ExtrasPreview for a body or header image. When no target fits,
 * or the fetch fails, a dead-link toast is shown. Both paths finish the activity.
 */
package com.zalralor.NinjaTune;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.widget.Toast;

import com.zalralor.cache.Cache;
import com.zalralor.framework.AbstractActivity;
import com.zalralor.helpers.StringHelper;
import com.zalralor.helpers.Utils;
import com.zalralor.helpers.ViewBuilder;
import com.zalralor.models.ExtrasDataModel;
import com.zalralor.views.MoroToast;
import com.zalralor.views.ProgressView;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Iterator;

public class ExtrasProxy extends AbstractActivity {
	
	public static final String TAG = ExtrasProxy.class.getName();
	
	/**
	 * Items of the fetched section, each a map of field name to value.
	 */
	private ArrayList<Hashtable<String, String>> extra;
	private String extraId;
	private String title;
	private String url;
    private ProgressView progress;
    /**
     * Children of every section, keyed by parent id; only the entry for extraId is checked.
     */
    private Hashtable<String, ArrayList<Hashtable<String, String>>> extraChildren;
    
    public void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);
        
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.extras_proxy);
        
        ViewBuilder.windowBackground(findViewById(R.id.window_container));
        
        progress = (ProgressView) findViewById(R.id.progress_component_large);
        
        // Both come from the intent; title is passed on only to ExtrasChildrenList.
        extraId = extras.getString("com.zalralor.application.extraId");
        title = extras.getString("com.zalralor.application.title");
        
        url = confMan.getExtrasUrl(extraId);
        
        getExtra();
    }
    
    private void getExtra(){
    	
    	progress.setVisibility(View.VISIBLE);
    	
        Cache.getInstance().getFeed(url, context, false, "Extras", this);
    }
    
    @Override
    public void onDataReady(Object data){
        
    	ExtrasDataModel dataModel = (ExtrasDataModel) data;
        
        extra = dataModel.getExtra();
        extraChildren = dataModel.getChildren();
        
        handler.post(extraReady);
    }
    
    @Override
	public void onDataError(Exception e){
		handler.post(error);
	}
    
    private Runnable error = new Runnable(){

		@Override
		public void run() {
			// A fetch failure shows the dead-link toast and closes the proxy.
			MoroToast.makeText(context, R.string.link_dead, Toast.LENGTH_SHORT, 
					Gravity.CENTER_VERTICAL);
			
			progress.setVisibility(View.GONE);
			finish();
		}
    	
    };
    
    private Runnable extraReady = new Runnable(){
        
        @SuppressWarnings("unchecked")
		public void run(){
        	
        	Intent intent = null;
        	
        	// Children take priority: a section that has children always opens as a list, even if
        	// it also has a URL or body. An empty children list counts as none.
        	if(!Utils.isEmpty(extraChildren.get(extraId))){
        		//If there are children then go to the ExtrasChildrenList
        		intent = new Intent(context, ExtrasChildrenList.class);            
            	intent.putExtra("com.zalralor.application.extraId", extraId);
            	intent.putExtra("com.zalralor.application.title", title);
        	}else if(!Utils.isEmpty(extra)){
        		//If the extra is not empty then determine how to launch it
        		
        		Hashtable<String, String> allKeyValuePairs = new Hashtable<String, String>();
        		
        		//Collect the key/value pairs of every item under prefixed intent keys
        		for(Hashtable<String, String> item : extra){

            		// Later items overwrite earlier ones for the same key. For example, if two
            		// items both have url, whichever the loop reads last is kept.
            		Iterator<String> itr = item.keySet().iterator();
                	
            		while(itr.hasNext()){
    	        		String key = itr.next();
                    	
    	        		// Keys are prefixed so their names match what ExtrasPreview reads, e.g.
    	        		// body becomes com.zalralor.application.body.
    	        		String intentKey = StringHelper.buildString("com.zalralor.application.", key);
    	        		allKeyValuePairs.put(intentKey, item.get(key));
    	        	}
            		
            	}

        		String urlKey = StringHelper.buildString("com.zalralor.application.", "url");
        		
        		String linkUrl = allKeyValuePairs.get(urlKey);
        		
            	String bodyKey = StringHelper.buildString("com.zalralor.application.", "body");        
            	String body = allKeyValuePairs.get(bodyKey);
            	
            	String headerImgKey = StringHelper.buildString("com.zalralor.application.", "header_img");
    	        
    	        String headerImg = allKeyValuePairs.get(headerImgKey);
    	        
    	        // A URL wins over body and header image. If no installed activity can view it,
    	        // intent stays null and the dead-link toast is shown; the body is not tried in
    	        // that case.
    	        if(!Utils.isEmpty(linkUrl)){
            	
            		Uri uri = Uri.parse(linkUrl);
                	
        			if(Utils.isIntentAvailable(context, Intent.ACTION_VIEW, uri)){
        				
                		intent = new Intent(Intent.ACTION_VIEW, uri);
                	}
        		}else if (!Utils.isEmpty(body) || !Utils.isEmpty(headerImg)){
        			//If no url then check for html body text or header image and send to preview,
        			//placing all the collected key/value pairs into the Intent extras.
	    	        intent = new Intent(context, ExtrasPreview.class);
	    	        
	    	        int cnt = allKeyValuePairs.size();
	    	        
	    	        for(int i=0; i < cnt; i++){
	    	        
	        			Iterator<String> itr = allKeyValuePairs.keySet().iterator();
	        	        
	                    while(itr.hasNext()){
	                    	
	                    	String key = itr.next();
	                    	
	                    	// Every collected pair is copied, not just body and header image, so
	                    	// ExtrasPreview also gets the title under its prefixed key.
	                    	intent.putExtra(key, allKeyValuePairs.get(key));
	                    }
	                }
    		    }
        	}
        	
        	// The spinner is hidden before leaving, whether or not a target was found.
        	progress.setVisibility(View.GONE);
        	
    		if(intent != null){
    			startActivity(intent);
    		}else{
    			MoroToast.makeText(context, R.string.link_dead, Toast.LENGTH_SHORT, 
    					Gravity.CENTER_VERTICAL);
    		}
    		
    		// The activity finishes on every load, as on an error, so it never stays in the back stack.
    		finish();
        }
        
    };
	
}
