/*
 * Shows a single image with a header offering to save or share it, plus an optional caption. All
 * content comes from intent extras read in onCreate. The thumbnail URL feeds both the image view
 * and the header's save and attach targets, the poster name chooses the header title, and the
 * title and play count build the caption.
 */
package com.zalralor.NinjaTune;

import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import com.zalralor.framework.AbstractActivity;
import com.zalralor.helpers.StringHelper;
import com.zalralor.helpers.Utils;
import com.zalralor.views.ThreadedImageView;
import com.zalralor.views.UtilityBar;

public class ImagePreview extends AbstractActivity{

    public static final String TAG = ImagePreview.class.getName();

    private String thumbnail;
    private String id;
    private String title;
    private String playCount;
    private String postedBy;

    private ThreadedImageView imageView;
    private TextView caption;
    private UtilityBar headerBar;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.image_preview);

        // Every value is read from extras, so the starting intent must carry them. Items, for
        // example, passes the thumbnail, an empty id and the section title.
        thumbnail = extras.getString("com.zalralor.application.thumbnail");
        id = extras.getString("com.zalralor.application.id");
        title = extras.getString("com.zalralor.application.title");
        playCount = extras.getString("com.zalralor.application.count");
        postedBy = extras.getString("com.zalralor.application.postedBy");

        imageView = (ThreadedImageView)findViewById(R.id.preview_image);
        imageView.init(null, null,null, null);
        imageView.setImageUrl(thumbnail);

        headerBar = (UtilityBar)findViewById(R.id.header_bar);
        headerBar.setIsHeaderBar(true);
        // With a poster name, the title is formatted through the posted_by_title string; otherwise
        // the generic preview string is used.
        if(!Utils.isEmpty(postedBy)){
            headerBar.setHeaderTitle(String.format(getString(R.string.posted_by_title), postedBy));
        }
        else{
            headerBar.setHeaderTitle(getString(R.string.preview));
        }
        // The share button offers to save the image (or share it).
        headerBar.setSharingButton(true);
        headerBar.setSaveOption(true);
        headerBar.setImageToSave(thumbnail);
        headerBar.setImageToAttach(thumbnail);
        headerBar.configure(null, null, null);

        caption = (TextView)findViewById(R.id.image_caption);

        // The caption stays hidden when both title and play count are empty. A play count is
        // appended after a newline, so with no title it begins with an empty line.
        if(!Utils.isEmpty(title)){
            caption.setText(title);
            caption.setVisibility(View.VISIBLE);
       }

        if(!Utils.isEmpty(playCount)){
            caption.append(StringHelper.buildString("\n",String.format(getString(R.string.plays), playCount)));
            caption.setVisibility(View.VISIBLE);
        }

        if(!Utils.isNumeric(id)){
            id = "0";
        }

    }

}
