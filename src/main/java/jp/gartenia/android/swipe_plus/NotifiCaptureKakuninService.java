/*
 * A one-shot helper: onCreate binds LayerService2 from a worker thread. The connection callback
 * calls startScreenshotForeground, unbinds and stops the service. Unlike the other capture
 * helpers, it returns a binder from onBind, though KakuninBinder exposes no methods.
 */
package jp.gartenia.android.swipe_plus;

import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Binder;
import android.os.IBinder;

public class NotifiCaptureKakuninService extends Service {
	private LayerService2 layerService;
	private boolean isBound = false;
	private ServiceConnection connection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			try {
				LayerService2.LocalBinder binder = (LayerService2.LocalBinder) service;
				layerService = binder.getService();
				// Exceptions from the cast or this call are caught, so unbinding and stopSelf
				// still follow.
				layerService.startScreenshotForeground();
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
			// Clears only the reference; the bind flag is reset by unbindLayerService.
			layerService = null;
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
						bindLayerService();
					}
				} catch (Exception e) {
					e.getStackTrace();
				}
			}
		});
		t.start();
	}

	void bindLayerService() {
		Intent intent = new Intent(this, LayerService2.class);
		bindService(intent, connection, Context.BIND_AUTO_CREATE);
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
		return binder;
	}

	@Override
	public boolean onUnbind(Intent intent) {
		// Returning true makes later binds after a full unbind arrive at onRebind, which does
		// nothing.
		return true;
	}

	@Override
	public void onRebind(Intent intent) {
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		return START_NOT_STICKY;
	}

	/**
	 * Field initializers run during construction, so this is set before the system can call
	 * onBind, even though it is declared below.
	 */
	private final IBinder binder = new KakuninBinder();

	/**
	 * An empty binder: a client that binds gets a handle but no methods to call on it.
	 */
	public class KakuninBinder extends Binder {

	}
}
