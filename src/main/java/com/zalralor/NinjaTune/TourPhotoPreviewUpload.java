/*
 * Previews a picked image and uploads it for one show. onCreate reads the image uri and show id,
 * decodes the image into the preview and wires the post button to upload. upload locks the button,
 * shows the spinner and sends a multipart request on a worker thread. It then posts uploaded or
 * uploadFailed to handler, so the result is applied where the views may be touched. Success closes
 * the screen with a result, and failure puts the controls back for another try.
 */
package com.zalralor.NinjaTune;

import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.zalralor.factory.ThreadFactory;
import com.zalralor.framework.AbstractActivity;
import com.zalralor.helpers.Logger;
import com.zalralor.helpers.MultipartPostRequest;
import com.zalralor.helpers.StringHelper;
import com.zalralor.helpers.Utils;
import com.zalralor.helpers.ViewBuilder;
import com.zalralor.views.MoroToast;
import com.zalralor.views.UtilityBar;

import org.apache.http.NameValuePair;

import java.io.FileNotFoundException;
import java.util.ArrayList;

/**
 * Shows the image picked in TourPhotos and, when the user posts it, uploads it as a photo of the
 * show, then returns to TourPhotos with RESULT_OK.
 */
public class TourPhotoPreviewUpload extends AbstractActivity {

	public static final String TAG = TourPhotoPreviewUpload.class.getName();

	/**
	 * Kept as a string, parsed for the preview and passed unchanged to the multipart request.
	 */
	private String imageUri;
	private String id;

	private RelativeLayout progress;
	private Button uploadButton;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.tour_photo_preview_upload);

		imageUri = extras.getString("com.zalralor.application.imageUri");
		id = extras.getString("com.zalralor.application.id");

		UtilityBar headerBar = (UtilityBar) findViewById(R.id.header_bar);
		headerBar.setIsHeaderBar(true);
		headerBar.setHeaderTitle(getString(R.string.share_photo_from_this_show));
		headerBar.configure(null, null, null);

		// The picked image is a content:// (gallery) or file:// uri; the resolver opens both.
		ImageView imageView = (ImageView) findViewById(R.id.preview_image);
		try {
			// If the uri cannot be opened, the error is only logged; the preview stays empty but
			// posting still works.
			imageView.setImageBitmap(BitmapFactory.decodeStream(getContentResolver().openInputStream(Uri.parse(imageUri))));
		} catch (FileNotFoundException e) {
			Logger.loge(TAG, e.getMessage());
		}

		progress = (RelativeLayout) findViewById(R.id.progress_component_large);

		uploadButton = (Button) findViewById(R.id.upload_button);
		ViewBuilder.button(uploadButton, getString(R.string.post), upload);
	}

	private Runnable upload = new Runnable() {
		public void run() {
			// The button is disabled and the spinner shown together so a second tap cannot start a
			// second upload.
			uploadButton.setEnabled(false);
			progress.setVisibility(View.VISIBLE);

			ThreadFactory.newThread(new Runnable() {
				public void run() {
					// The show, band and device are all in the url; the image is the only part.
					MultipartPostRequest mpr = new MultipartPostRequest(confMan.getPostShowUrl(id),
							new ArrayList<NameValuePair>(), imageUri, "image");
					String response = mpr.uploadPicture();
					// A null or empty response is treated as a failed upload.
					handler.post(Utils.isEmpty(response) ? uploadFailed : uploaded);
				}
			}, StringHelper.buildString(TAG, "->", "upload()")).start();
		}
	};

	private Runnable uploaded = new Runnable() {
		public void run() {
			// Only this path sets RESULT_OK; leaving by back keeps the default RESULT_CANCELED.
			setResult(RESULT_OK);
			finish();
		}
	};

	private Runnable uploadFailed = new Runnable() {
		public void run() {
			// Both of upload's changes are undone so the user can retry.
			progress.setVisibility(View.GONE);
			uploadButton.setEnabled(true);
			MoroToast.makeText(context, R.string.error_uploading_photo, Toast.LENGTH_SHORT);
		}
	};
}
