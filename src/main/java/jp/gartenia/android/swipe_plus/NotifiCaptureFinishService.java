/*
 * A one-shot helper: onCreate binds CaptureButtonService from a worker thread. Once connected, it
 * calls finishWithAnimation, unbinds and stops itself. The service is driven only by being
 * started, since onStartCommand adds nothing and onBind returns null.
 */
package jp.gartenia.android.swipe_plus;

import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;

public class NotifiCaptureFinishService extends Service {
	private CaptureButtonService captureService;
	/**
	 * Guards unbindCaptureService so that unbindService runs at most once per bind.
	 */
	private boolean isBound = false;
	private ServiceConnection connection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			try {
				// The cast expects CaptureButtonService to return its LocalBinder. Any failure
				// here is caught, and the unbind and stopSelf below still run.
				CaptureButtonService.LocalBinder binder = (CaptureButtonService.LocalBinder) service;
				captureService = binder.getService();
				captureService.finishWithAnimation();
			} catch (Exception e) {
				e.getStackTrace();
			}
			try {
				unbindCaptureService();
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
			// Only drops the reference; the binding itself lasts until unbindCaptureService.
			captureService = null;
		}
	};

	@Override
	public void onCreate() {
		super.onCreate();
		Thread t = new Thread (new Runnable(){
			@Override
			public void run() {
				try {
					if (!isBound) {
						bindCaptureService();
					}
				} catch (Exception e) {
					e.getStackTrace();
				}
			}
		});
		t.start();
	}

	void bindCaptureService() {
		Intent intent = new Intent(this, CaptureButtonService.class);
		// Set before the bind: the connection may arrive on the main thread before bindService
		// returns on this worker, and its unbind checks the flag.
		isBound = true;
		bindService(intent, connection, Context.BIND_AUTO_CREATE);
	}

	void unbindCaptureService() {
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
