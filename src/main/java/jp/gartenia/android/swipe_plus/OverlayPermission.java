package jp.gartenia.android.swipe_plus;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;

/**
 * Opened when the app may not draw over other apps: sends the user to the system screen for this
 * app's overlay permission and closes without showing UI.
 */
public class OverlayPermission extends Activity {
	@Override
	protected void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);
		try{
			// The package URI opens this app's own overlay permission page, not the list of all
			// apps.
			Intent intent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, Uri.parse("package:" + getPackageName()));
			startActivity(intent);
		} catch (Exception e){
			e.getStackTrace();
		}
		// Runs even when the settings screen could not be opened.
		finish();
	}
}
