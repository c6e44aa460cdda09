/*
 * Ends a capture session and finishes immediately. On Lollipop and later it hands off to
 * NotifiCaptureFinishService. On earlier versions it sets the "hyoujityuu" preference to 0 and
 * stops Capture4DetectService itself.
 */
package jp.gartenia.android.swipe_plus;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.os.Build;
import android.os.Bundle;

public class NotifiCaptureFinishActivity extends Activity {
	private SharedPreferences prefs = null;

	@Override
	protected void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			Thread t = new Thread (new Runnable(){
				@Override
				public void run() {
					try{
						startService(new Intent(getApplicationContext(),NotifiCaptureFinishService.class));
					} catch (Exception e){
						e.getStackTrace();
					}
				}
			});
			t.start();
		} else {
			try {
				Thread t = new Thread (new Runnable(){
					@Override
					public void run() {
						try {
							// This preference write runs on its own thread while stopService runs
							// right away, so the two steps have no fixed order.
							prefs = getSharedPreferences("swipe", Context.MODE_MULTI_PROCESS);
							Editor e = prefs.edit();
							e.putInt("hyoujityuu", 0);
							e.apply();
						} catch (Exception e) {
							e.getStackTrace();
						}
					}
				});
				t.start();

				stopService(new Intent(this.getApplicationContext(), Capture4DetectService.class));
			} catch (Exception e) {
				e.getStackTrace();
			}
		}
		finish();
	}
}
