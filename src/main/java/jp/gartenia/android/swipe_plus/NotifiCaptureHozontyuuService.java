/*
 * A one-shot helper: onCreate binds LayerService2 on the main thread. When the connection arrives,
 * it calls startCaptureNotice, unbinds and stops the service. onStartCommand adds nothing and
 * onBind returns null.
 */
package jp.gartenia.android.swipe_plus;

import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;

public class NotifiCaptureHozontyuuService extends Service {
	private LayerService2 layerService;
	private boolean isBound = false;
	private ServiceConnection connection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			try {
				LayerService2.LocalBinder binder = (LayerService2.LocalBinder) service;
				layerService = binder.getService();
				// A failed cast or call is caught, so the unbind and stop below happen either way.
				layerService.startCaptureNotice();
			} catch (Exception e) {
				e.getStackTrace();
			}
			try {
				unbindLayerService();
			} catch (Exception e) {
				e.getStackTrace();
			}
			try {
				stopSelf();
			} catch (Exception e) {
				e.getStackTrace();
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			layerService = null;
		}
	};

	@Override
	public void onCreate() {
		super.onCreate();
		try {
			if (!isBound) {
				bindLayerService();
			}
		} catch (Exception e) {
			e.getStackTrace();
		}
	}

	void bindLayerService() {
		Intent intent = new Intent(this, LayerService2.class);
		bindService(intent, connection, Context.BIND_AUTO_CREATE);
		// Setting the flag after bindService is enough here, because the connection callback is
		// posted to the main thread and cannot run until onCreate returns.
		isBound = true;
	}

	void unbindLayerService() {
		if (isBound) {
			unbindService(connection);
			isBound = false;
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		return START_NOT_STICKY;
	}
}
