/*
 * Shows no content: onCreate starts NotifiCaptureService from a background thread and finishes at
 * once, without waiting for that thread.
 */
package jp.gartenia.android.swipe_plus;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

public class NotifiCaptureActivity extends Activity {
	@Override
	protected void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);
		Thread t = new Thread (new Runnable(){
			@Override
			public void run() {
				try{
					startService(new Intent(getApplicationContext(),NotifiCaptureService.class));
				} catch (Exception e){
					e.getStackTrace();
				}
			}
		});
		t.start();
		finish();
	}
}
