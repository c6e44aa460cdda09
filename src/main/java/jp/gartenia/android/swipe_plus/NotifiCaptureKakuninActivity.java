package jp.gartenia.android.swipe_plus;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;

/**
 * Opened from the saved-screenshot notification and from the floating preview: shows the last
 * capture ("capture_uri") in an image viewer and closes without showing UI.
 */
public class NotifiCaptureKakuninActivity extends Activity {
	private SharedPreferences prefs = null;

	@Override
	protected void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);
		// MODE_MULTI_PROCESS makes the app's other processes read capture_uri again here.
		prefs = getSharedPreferences("swipe", Context.MODE_MULTI_PROCESS);
		ScreenshotSettingActivity.showLatestShot(this, prefs);
		// Finishes at once, so only the viewer stays on screen.
		finish();
	}
}
