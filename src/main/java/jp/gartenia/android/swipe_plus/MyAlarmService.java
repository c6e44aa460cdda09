/*
 * Each start command spawns a thread that sends the "jp.gartenia.android.swipe_plus_MyAlarmAction"
 * broadcast, which MyAlarmNotificationReceiver handles, and then stops the service.
 */
package jp.gartenia.android.swipe_plus;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class MyAlarmService extends Service {

	@Override
	public void onCreate() {
		super.onCreate();
	}

	@Override
	public IBinder onBind(Intent arg0) {
		// Returning null means clients cannot bind; the service is only started.
		return null;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		try {
			new Thread(null, broadcastTask, "MyAlarmServiceThread").start();
		} catch (Exception e) {
			e.getStackTrace();
		}
		return START_NOT_STICKY;
	}

	Runnable broadcastTask = new Runnable() {
		@Override
		public void run() {
			try {
				Intent mIntent = new Intent();
				mIntent.setAction("jp.gartenia.android.swipe_plus_MyAlarmAction");
				sendBroadcast(mIntent);
				// stopSelf without a start id stops the service even if newer start commands are
				// still pending.
				stopSelf();
			} catch (Exception e) {
				e.getStackTrace();
			}
		}
	};
}
