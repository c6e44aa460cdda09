/*
 * Runs the same one-shot bind, call, unbind and stop cycle as CapturePermissionTsunagi, but calls
 * restartCaptureButton and binds directly on the thread that delivers onStartCommand.
 * CapturingAnimationService starts it once its "capture_hozon_kanryou" poll succeeds.
 */
package jp.gartenia.android.swipe_plus;

import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;

public class CapturePermissionTsunagi2 extends Service {
    private SwipeService swipeService;
    /**
     * True from the moment bindService is called until unbindSwipeService runs, so a second start
     * during a pending bind is ignored.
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
                // The work runs once per connection, then the binding is released and the service
                // stops; an exception here skips both.
                swipeService.restartCaptureButton();
                unbindSwipeService();
                stopSelf();
            } catch (Exception e) {
                e.getStackTrace();
            }
        }
        @Override
        public void onServiceDisconnected(ComponentName arg0) {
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
            if (!isBound) {
                bindSwipeService();
            }
        } catch (Exception e) {
            e.getStackTrace();
        }
        return START_NOT_STICKY;
    }
}
