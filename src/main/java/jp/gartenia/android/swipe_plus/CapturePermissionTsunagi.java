/*
 * Runs one bind-and-call cycle per start. onStartCommand binds from a worker thread, the
 * connection callback does the work when the connection arrives, and isBound stops repeated starts
 * from opening a second binding while one is pending.
 */
package jp.gartenia.android.swipe_plus;

import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;

/**
 * One-shot helper. It binds to SwipeService, calls toggleCaptureButton on it, then unbinds and
 * stops itself. onBind returns null, so it is reached only through startService.
 */
public class CapturePermissionTsunagi extends Service {
    private SwipeService swipeService;
    /**
     * Set as soon as bindService is called, not when the connection arrives, so a start that comes
     * in before the callback does not bind again.
     */
    private boolean isBound = false;

    void bindSwipeService() {
        Intent intent = new Intent(this, SwipeService.class);
        bindService(intent, connection, Context.BIND_AUTO_CREATE);
        isBound = true;
    }

    void unbindSwipeService() {
        if (isBound) {
            unbindService(connection);
            isBound = false;
        }
    }

    private ServiceConnection connection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            try {
                SwipeService.LocalBinder binder = (SwipeService.LocalBinder) service;
                swipeService = binder.getService();
                // If toggleCaptureButton throws, the catch skips the unbind and stopSelf below it.
                swipeService.toggleCaptureButton();
                unbindSwipeService();
                stopSelf();
            } catch (Exception e) {
                e.getStackTrace();
            }
        }
        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            // Runs only when the connection to SwipeService is lost while bound; isBound is left
            // unchanged.
            swipeService = null;
        }
    };

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
    super.onCreate();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        try {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    if (!isBound) {
                        bindSwipeService();
                    }
                }
            }).start();
        } catch (Exception e) {
            e.getStackTrace();
        }
        return START_NOT_STICKY;
    }
}
