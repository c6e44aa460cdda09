/*
 * Binds to CaptureButtonService on a background thread as soon as it is created, tells it to fade
 * out and capture, then unbinds and stops itself. The bound flag ensures unbindService is called
 * only after a bind request was made. Clients may also bind here and receive an empty LocalBinder,
 * and returning true from onUnbind lets the system call onRebind later. onStartCommand only
 * returns START_NOT_STICKY, so the work is driven by onCreate whether the service is started or
 * bound.
 */
package jp.gartenia.android.swipe_plus;

import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Binder;
import android.os.IBinder;

public class NotifiCaptureService extends Service {
    private CaptureButtonService captureService;
    private boolean bound = false;

    private ServiceConnection connection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {

            // Each step has its own try block, so a failed capture does not skip the unbind, and a
            // failed unbind does not skip stopSelf.
            try {
                CaptureButtonService.LocalBinder binder = (CaptureButtonService.LocalBinder) service;
                captureService = binder.getService();
                captureService.fadeOutAndCapture();
            } catch (Exception e){e.getStackTrace();}
            try {
                unbindCaptureService();
            } catch (Exception e){e.getStackTrace();}
            try {
                stopSelf();
            } catch (Exception e){e.getStackTrace();}
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            captureService = null;
        }
    };

    void bindCaptureService() {
        Intent intent = new Intent(this, CaptureButtonService.class);
        bindService(intent, connection, Context.BIND_AUTO_CREATE);
        // The flag is set as soon as the bind is requested, so unbindCaptureService called from
        // the connection callback sees true and releases it exactly once.
        bound = true;
    }

    void unbindCaptureService() {
        if (bound) {
            unbindService(connection);
            bound = false;
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    @Override
    public boolean onUnbind(Intent intent) {
        return true;
    }

    @Override
    public void onRebind(Intent intent) {
    }

    public class LocalBinder extends Binder {

    }

    private final IBinder binder = new LocalBinder();

    @Override
    public void onCreate() {
        super.onCreate();

        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // A second bind is skipped while one is already outstanding.
                    if (!bound) {
                        bindCaptureService();
                    }
                } catch (Exception e){e.getStackTrace();}

            }
        });
        thread.start();

    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        return Service.START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

    }
}
