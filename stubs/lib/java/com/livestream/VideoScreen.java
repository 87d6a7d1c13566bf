// Stand-in for the Livestream channel library (com.livestream), which is not available; only the calls the app makes.
package com.livestream;

import android.app.Activity;

/**
 * The library's channel player screen, started with the extra "selected_channel". The Livestream
 * player is not rebuilt, so the screen stays empty.
 */
public class VideoScreen extends Activity {
}
