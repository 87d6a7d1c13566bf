/*
 * Shows a single photo-count row for one tour show and lets the user add photos to it. onCreate
 * reads the show id, sets up the header, the add-photo button and the list, then asks the shared
 * Cache for the show's photo feed with this activity as the listener. onDataReady and onDataError
 * post photosReady or error to the handler, which update the list and hide the progress view. The
 * add button opens a dialog offering the camera or the gallery. A camera result rescans media and
 * opens the gallery a second later, and a picked image goes to TourPhotoPreviewUpload; every
 * successful result refetches with isFresh set to true.
 */
package com.zalralor.NinjaTune;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zalralor.cache.Cache;
import com.zalralor.framework.AbstractListActivity;
import com.zalralor.helpers.Logger;
import com.zalralor.helpers.StringHelper;
import com.zalralor.helpers.ViewBuilder;
import com.zalralor.models.DataRow;
import com.zalralor.models.TourPhotosDataModel;

import java.io.File;
import java.util.ArrayList;
import java.util.Hashtable;

public class TourPhotos extends AbstractListActivity {
	
	public static final String TAG = TourPhotos.class.getName();
	
	/**
	 * Request codes for startActivityForResult, matched in onActivityResult, so they must stay
	 * distinct; RESULT_PHOTO_UPLOADED has no case there and only triggers the common refetch.
	 */
	private static final int RESULT_PHOTO_TAKEN = 1000;
	private static final int RESULT_PHOTO_PICKED = 1001;
	private static final int RESULT_PHOTO_UPLOADED = 1002;
	
	/**
	 * Passed to showDialog and matched in onCreateDialog; each of the dialog's buttons dismisses
	 * it by this same id.
	 */
	private static final int DIALOG_CHOOSE_PHOTO_SOURCE = 1;
	
	/**
	 * Rows from the last photo feed; only their count is shown, and onDataReady replaces the whole
	 * list.
	 */
	private ArrayList<DataRow> items = new ArrayList<DataRow>();
	
	//UI references
	private TourPhotosListAdapter listAdapter;
	private RelativeLayout progress;
	private TextView headerText;
	private Button takePhoto;
	
	//Photo upload
	private String id;
	/**
	 * Set by startCameraIntent before the camera launches and checked in onActivityResult; null
	 * until a capture has been started in this instance.
	 */
	private Uri cameraImageUri;
	private String filename;
	
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.tour_tab_detail);
		// The show id put in the extras by TourPreview's photos tab; it keys both the feed URL and
		// the adapter's row taps.
		id = extras.getString("com.zalralor.application.id");
		
		//-----get widgets
		progress = (RelativeLayout) findViewById(R.id.progress_component_large);
		LinearLayout header = (LinearLayout) findViewById(R.id.header);
		
		//------background
		ViewBuilder.viewListColorBackground(header, 0, hasCustomBgImage());

		//-----text
		headerText = (TextView) findViewById(R.id.tour_text);
		ViewBuilder.titleText(headerText, getString(R.string.share_photo_from_this_show));
		
		//-----button		
		takePhoto = (Button) findViewById(R.id.tour_button);
		ViewBuilder.button(takePhoto, getString(R.string.ADD_PHOTO), new TakePhotoButtonRunnable());
		
		//-----list		
		listAdapter = new TourPhotosListAdapter(context, id);
		listAdapter.setListHasBackground(hasCustomBgImage());
		ViewBuilder.listView(getListView(), listAdapter);
		
		// The first load passes isFresh false; only a successful activity result asks with true.
		getItems(false);
	}
	
	
	/**
	 * Shows the spinner and requests the feed under the "TourPhotos" key; the answer comes back
	 * through onDataReady or onDataError, which hand off to the handler.
	 */
	public void getItems(boolean isFresh) {
		progress.setVisibility(View.VISIBLE);
		
		String url = confMan.getShowPhotosUrl(id);
		Cache.getInstance().getFeed(url, context, isFresh, "TourPhotos" , this);
	}
	
	
	/**
	 * Builds one list row whose caption is the count plus a singular or plural phrase: 1 item
	 * gives "1 " plus photo_added, 3 give "3 " plus photos_added, and 0 also takes the plural. The
	 * "caption" key is what the adapter's getView reads.
	 */
	private Runnable photosReady = new Runnable() {
		public void run() {
			ArrayList<Hashtable<String, String>> result = new ArrayList<Hashtable<String, String>>();			
			Hashtable<String, String> msg = new Hashtable<String, String>();			
			String message;
			
			if (items.size() == 1) message = getString(R.string.photo_added); 
			else message = getString(R.string.photos_added);
			
			msg.put("caption", StringHelper.buildString(String.valueOf(items.size()), " ", message));
			result.add(msg);
			
			listAdapter.setItems(result);			
			progress.setVisibility(View.GONE);
		}
	};
	
	
	/**
	 * Only hides the spinner, so the list keeps whatever rows it showed before the failed fetch.
	 */
	private Runnable error = new Runnable() {
		public void run() {
			progress.setVisibility(View.GONE);
		}
	};
	
	
	private class TakePhotoButtonRunnable implements Runnable {
		public void run() {
			showDialog(DIALOG_CHOOSE_PHOTO_SOURCE);
		}
	}
	
	
	@Override
	public boolean hasCustomBgImage() {
		// The cast requires this activity to run as a tab inside TourPreview; any other parent
		// throws ClassCastException.
		TourPreview parent = (TourPreview) getParent();
		return parent.hasCustomBgImage();
	}
	
	
	@Override
	protected Dialog onCreateDialog(int dialogId) {
		// With the managed showDialog mechanism this runs once per id; an unknown id falls through
		// and returns null.
		Dialog dialog = null;
		LayoutInflater factory = LayoutInflater.from(this);
		
		switch (dialogId) {
        case DIALOG_CHOOSE_PHOTO_SOURCE:
        	final View imageSourceChooserView = factory.inflate(R.layout.dialog_select_image_source, null);
        	Button choosePhotoBtn = (Button) imageSourceChooserView.findViewById(R.id.choose_photo_button);
        	Button takePhotoBtn = (Button) imageSourceChooserView.findViewById(R.id.take_photo_button);

        	takePhotoBtn.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					startCameraIntent();					
					dismissDialog(DIALOG_CHOOSE_PHOTO_SOURCE);        	
				}
			});
        	choosePhotoBtn.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					startGalleryIntent();					
					dismissDialog(DIALOG_CHOOSE_PHOTO_SOURCE);        	
				}
			});
        	
        	dialog = new AlertDialog.Builder(this)
                    .setIcon(R.drawable.icon)
                    .setTitle(R.string.select_image_source)
                    .setView(imageSourceChooserView)
                    .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                        	dismissDialog(DIALOG_CHOOSE_PHOTO_SOURCE);
                        }
                    })
                    .create();
        	break;
        }
		
		return dialog;
	}
	
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
	    super.onActivityResult(requestCode, resultCode, data);
	    
	    // Cancelled or failed results do nothing, not even a refetch.
	    if (resultCode == RESULT_OK) {
	    	this.getItems(true);
	    	
		    switch (requestCode) {
		    case RESULT_PHOTO_TAKEN:
		    	if (cameraImageUri != null) {
		    		//ask for a rescan of external storage so the new camera image is listed
		    		sendBroadcast(new Intent(Intent.ACTION_MEDIA_MOUNTED, Uri.parse("file://" + Environment.getExternalStorageDirectory())));
		    		
		    		//open the gallery after a short delay
		    		Thread t = new Thread(StringHelper.buildString(TAG, "->", "onActivityResult().startGalleryIntent()")) {
		    		    public void run() {
		    		        try {
		    		            sleep(1000);
		    		            handler.post(new Runnable() {
									public void run() {
										startGalleryIntent();
									}
								});	            
		    		        } catch (InterruptedException e) {
		    		        }
		    		    }
		    		};
		    		t.start();
		    		
		    	}
		    	break;
		    	
		    case RESULT_PHOTO_PICKED:
		    	// A result with no data Uri launches nothing.
		    	if (data.getData() != null) {
					Intent i = new Intent(this, TourPhotoPreviewUpload.class);
					i.putExtra("com.zalralor.application.imageUri", data.getData().toString());
					i.putExtra("com.zalralor.application.id", id);				
					// A successful upload return re-enters this method, refetches, and matches no
					// case.
					startActivityForResult(i, RESULT_PHOTO_UPLOADED);
				}
		    	break;
		    	
		    default:
		    	//do nothing
		    }
	    }//end if result ok
	    
	}
	
	
	
	private void startCameraIntent() {
		Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
		
		// Gives a name of the form tour_image<current millis>.jpg, so each capture gets its own
		// file.
		filename = StringHelper.buildString("tour_image", String.valueOf(System.currentTimeMillis()), ".jpg");
		// The file sits in the external storage root; EXTRA_OUTPUT tells the camera app to write
		// the full image there.
		cameraImageUri = Uri.fromFile(new File(Environment.getExternalStorageDirectory(), filename));
		
		intent.putExtra(MediaStore.EXTRA_OUTPUT, cameraImageUri);
    	try {
    		intent.putExtra("return-data", true);
    		startActivityForResult(intent, RESULT_PHOTO_TAKEN);
        } catch (ActivityNotFoundException e) {
            Logger.loge(TAG, e.getMessage());
        }
	}
	
	
	private void startGalleryIntent() {
    	// ACTION_GET_CONTENT with any image MIME type; the chosen item's Uri comes back as
    	// data.getData() under RESULT_PHOTO_PICKED.
    	Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
		intent.setType("image/*");		
		startActivityForResult(intent, RESULT_PHOTO_PICKED);
	}
	
	
	@Override
	public void onDataError(Exception e) {
		handler.post(error);
	}

	@SuppressWarnings("unchecked")
	@Override
	public void onDataReady(Object data) {
		// The cast requires the cache to deliver a TourPhotosDataModel for the "TourPhotos" key;
		// items is replaced before photosReady is posted, so the runnable counts the new rows.
		TourPhotosDataModel dataModel = (TourPhotosDataModel) data;
		items = dataModel.getData();
		handler.post(photosReady);
	}

}
