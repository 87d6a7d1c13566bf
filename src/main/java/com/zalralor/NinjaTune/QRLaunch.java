package com.zalralor.NinjaTune;

import android.content.Intent;
import android.widget.Toast;

import com.zalralor.helpers.Utils;

/**
 * QR unlock of one locked track, started by MusicListAdapter with the track's extras. The scanned
 * code must name the track's unlock group or the track itself; the track then opens in
 * MusicPreview with the "unlock" initiator, which records the unlock and plays it.
 */
public class QRLaunch extends QRActivityStarter {

	public static final String TAG = QRLaunch.class.getName();

	@Override
	protected void onScanResult(String code) {
		String guid = extras.getString("com.zalralor.application.guid");
		String groupId = extras.getString("com.zalralor.application.groupId");

		// A groupId of "0" or empty means the track has no group, so only the track's own guid can
		// unlock it. With groupId "12", a code of "12" matches.
		boolean namesGroup = !Utils.isEmpty(groupId) && !"0".equals(groupId) && groupId.equals(code);
		boolean namesTrack = !Utils.isEmpty(guid) && guid.equals(code);

		if (!namesGroup && !namesTrack) {
			Toast.makeText(context, getString(R.string.qr_code_unknown), Toast.LENGTH_LONG).show();
			return;
		}

		// The unlock is not recorded here. MusicPreview records it, and this screen closes behind
		// it once onActivityResult finishes.
		Intent intent = new Intent(this, MusicPreview.class);
		intent.putExtra("com.zalralor.application.guid", guid);
		intent.putExtra("com.zalralor.application.initiator", "unlock");
		startActivity(intent);
	}

}
