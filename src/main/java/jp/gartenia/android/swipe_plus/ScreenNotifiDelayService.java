/*
 * Waits 500 ms after each start, then binds to LayerService2, calls startCaptureForeground on it,
 * unbinds and stops itself. While a bind is outstanding, the bound flag makes later delayed
 * runnables skip binding again. It also lets unbindLayerService release the connection only once.
 */
package jp.gartenia.android.swipe_plus;

import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Handler;
import android.os.IBinder;

public class ScreenNotifiDelayService extends Service {
    private LayerService2 layerService;
    private boolean bound = false;

    private ServiceConnection connection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {

            // Calling startCaptureForeground directly requires LayerService2 to return its
            // LocalBinder. A failed cast or call skips the unbind, but stopSelf below still runs.
            try {
                LayerService2.LocalBinder binder = (LayerService2.LocalBinder) service;
                layerService = binder.getService();
                layerService.startCaptureForeground();
                unbindLayerService();
            } catch (Exception e){e.getStackTrace();}

            stopSelf();

        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            layerService = null;
        }
    };

    void bindLayerService() {
        try {
            Intent intent = new Intent(this, LayerService2.class);
            bindService(intent, connection, Context.BIND_AUTO_CREATE);
        } catch (Exception e){e.getStackTrace();}
        bound = true;
    }

    void unbindLayerService() {
        if (bound) {
            unbindService(connection);
            bound = false;
        }
    }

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

        // The Handler belongs to the thread running onStartCommand, so the delayed bind runs on
        // that thread after 500 ms.
        Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {

                try {
                    if (!bound) {
                        bindLayerService();
                    }
                } catch (Exception e){e.getStackTrace();}
            }
        }, 500);

        return Service.START_NOT_STICKY;
    }

}
