package com.zalralor.NinjaTune;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.os.Bundle;
import android.view.Window;
import android.widget.Toast;

import com.zalralor.framework.AbstractActivity;
import com.zalralor.helpers.LockedFileManager;
import com.zalralor.helpers.Logger;
import com.zalralor.helpers.Utils;

/**
 * Home's QR button: starts a barcode scanner app (the ZXing SCAN intent, showing the configured
 * QRInfoText while scanning) and acts on the scanned code. A code naming an unlock group (its
 * number) unlocks the group's tracks. The screen has no view of its own and closes once the
 * scanner has answered.
 */
public class QRActivityStarter extends AbstractActivity {

	public static final String TAG = QRActivityStarter.class.getName();

	public static final String SCAN_ACTION = "com.google.zxing.client.android.SCAN";

	/**
	 * Only this request code is handled in onActivityResult. Results for other codes leave the
	 * screen open.
	 */
	protected static final int REQUEST_SCAN = 301;

	protected LockedFileManager lockedMan;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		lockedMan = LockedFileManager.getConfig(context);

		// After a rotation the scanner is already running.
		if (savedInstanceState == null) {
			startScanner();
		}
	}

	private void startScanner() {
		Intent intent = new Intent(SCAN_ACTION);
		intent.putExtra("SCAN_MODE", "QR_CODE_MODE");

		String info = confMan.getQRInfoText();
		if (!Utils.isEmpty(info)) {
			intent.putExtra("PROMPT_MESSAGE", info);
		}

		try {
			startActivityForResult(intent, REQUEST_SCAN);
		} catch (ActivityNotFoundException e) {
			Logger.loge(TAG, "No barcode scanner app");
			Toast.makeText(context, getString(R.string.qr_scanner_missing), Toast.LENGTH_LONG).show();
			finish();
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		if (requestCode == REQUEST_SCAN) {
			// A cancelled scan just closes the screen.
			if (resultCode == RESULT_OK && data != null) {
				String code = data.getStringExtra("SCAN_RESULT");
				// A missing result is passed on as an empty string, and surrounding spaces are
				// trimmed off.
				onScanResult(code == null ? "" : code.trim());
			}
			// The screen closes after every scanner answer, whether or not the code was accepted.
			finish();
		}
	}

	/**
	 * Unlocks the group the code names.
	 */
	protected void onScanResult(String code) {
		// A group is named by a number other than "0", and "0" is never taken as a group.
		if (Utils.isNumeric(code) && !"0".equals(code)) {
			// No track is named, so "0" stands for the track and only the group is recorded.
			lockedMan.unlockItem("mlf237459283", confMan.getBandId(), "0", code, LockedItemModel.LOCK_TYPE_QR);
			Toast.makeText(context, getString(R.string.track_unlocked), Toast.LENGTH_SHORT).show();
		} else {
			Toast.makeText(context, getString(R.string.qr_code_unknown), Toast.LENGTH_LONG).show();
		}
	}

}
