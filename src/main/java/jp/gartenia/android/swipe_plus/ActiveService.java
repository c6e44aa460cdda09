/*
 * A bound service that hands every client the same empty binder and sends the
 * "jp.gartenia.android.swipe_plus_Restart" broadcast when it is destroyed. A start request does no
 * work: it stops the service at once.
 */
package jp.gartenia.android.swipe_plus;

import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Binder;
import android.os.IBinder;

public class ActiveService extends Service {

    private LayerService2 mService;
    private boolean mBound = false;


    /**
     * On disconnect it clears mService and sends the same restart broadcast as onDestroy. The
     * connect callback is empty.
     */
    private ServiceConnection connection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {

        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            mService = null;
            try {
                Intent intent = new Intent();
                intent.setAction("jp.gartenia.android.swipe_plus_Restart");
                sendBroadcast(intent);
            } catch (Exception e) {
                e.getStackTrace();
            }
        }
    };

    private final IBinder binder = new LocalBinder();


    public ActiveService() {
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    @Override
    public void onRebind(Intent intent) {
    }

    /**
     * Returning true asks the system to call onRebind, rather than onBind, when clients bind again
     * later.
     */
    @Override
    public boolean onUnbind(Intent intent) {
        return true;
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A start request is not kept: the service stops itself, and START_NOT_STICKY keeps the
        // system from recreating it after it is killed.
        stopSelf();
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Each destruction sends the restart action, so whatever receives it is told every time
        // this service goes away.
        try {
            Intent intent = new Intent();
            intent.setAction("jp.gartenia.android.swipe_plus_Restart");
            sendBroadcast(intent);
        } catch (Exception e) {
            e.getStackTrace();
        }
    }

    public class LocalBinder extends Binder {

    }
}
