/*
 * Shows a single extra whose content came in through the launching intent. onCreate sets the
 * header title, loads the HTML body into a WebView that it creates and adds to the layout, and
 * shows the header image. Each part is hidden when its extra is empty. Because the WebView is
 * created in code, onDestroy destroys it and drops the reference.
 */
package com.zalralor.NinjaTune;

import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.zalralor.framework.AbstractActivity;
import com.zalralor.helpers.StringHelper;
import com.zalralor.helpers.Utils;
import com.zalralor.helpers.ViewBuilder;
import com.zalralor.helpers.WebHelper;
import com.zalralor.views.MoroWebViewClient;
import com.zalralor.views.ThreadedImageView;
import com.zalralor.views.UtilityBar;

/**
 * Shows an extra's HTML body and header image, read from intent extras that use the
 * "com.zalralor.application." prefix that ExtrasProxy puts on them.
 */
public class ExtrasPreview extends AbstractActivity {
	
	public static final String TAG = ExtrasPreview.class.getName();
	
    private UtilityBar headerBar;
    private WebView webView;
    private ThreadedImageView header;
    
    public void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);
        
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.extras_preview);
        
        ViewBuilder.windowBackground(findViewById(R.id.window_container));
        
        headerBar = (UtilityBar) findViewById(R.id.header_bar);
        headerBar.setIsHeaderBar(true);
        
        // Keys use the same prefix that ExtrasProxy put on each pair, e.g. title becomes
        // com.zalralor.application.title.
        String titleKey = StringHelper.buildString("com.zalralor.application.", "title");
        headerBar.setHeaderTitle(extras.getString(titleKey));
        headerBar.configure("Extras", confMan.getBandId(), "0");
        
        // create webview and views
        webView = new WebView(context);
        // The custom client is set before any page is loaded into the view.
        webView.setWebViewClient(new MoroWebViewClient());
        
        RelativeLayout webViewContainer = (RelativeLayout) findViewById(R.id.webview_wrapper);
        // The WebView spans the full width, and its height follows its content.
        webViewContainer.addView(webView, 
                new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 
                ViewGroup.LayoutParams.WRAP_CONTENT));
        
        String bodyKey = StringHelper.buildString("com.zalralor.application.", "body");
        String body = extras.getString(bodyKey);
        
        // With no body, the whole web container is hidden instead of showing an empty WebView.
        if(!Utils.isEmpty(body)){
            WebHelper.loadWebPage(webView, body);
        }else{
            webViewContainer.setVisibility(View.GONE);
        }
        
        header = (ThreadedImageView) findViewById(R.id.header_image);
        String headerImgKey = StringHelper.buildString("com.zalralor.application.", "header_img");
        String headerImageUrl = extras.getString(headerImgKey);
        
        // CENTER_INSIDE keeps the whole image visible within the fill-width frame.
        if(!Utils.isEmpty(headerImageUrl)){
	    	
	    	header.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
	    	
	    	header.initFillHorizontal(null, null, 225);
	    	header.setImageUrl(headerImageUrl);
	    	
	    }else{
	    	header.setVisibility(View.GONE);
	    }
        
    }
    
    @Override
    protected void onDestroy(){
        super.onDestroy();
        // Frees the WebView this activity created; nulling the field drops the activity's
        // reference to it.
        webView.destroy();
        webView = null;
    }
}
