/*
 * Handles each start by making sure BoardService2 is running and, if ClipService is running,
 * binding to it to hide and stop it. After that it unbinds and stops itself. Whether each service
 * is running is found by scanning ActivityManager.getRunningServices for its fully qualified class
 * name. If ClipService is not running, no bind happens and this service does not stop itself,
 * because stopSelf is only reached from the connection callback.
 */
package jp.gartenia.android.swipe_plus;

import android.app.ActivityManager;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.os.IBinder;

import java.util.Iterator;
import java.util.List;

public class NotifiTapService extends Service {
    private SharedPreferences prefs = null;
    private ClipService clipService;
    private boolean bound = false;

    private ServiceConnection connection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            try {
                // The cast requires ClipService to hand out its LocalBinder. hideAndStop and the
                // unbind share one try block, so an exception in hideAndStop skips the unbind, but
                // stopSelf below still runs.
                ClipService.LocalBinder binder = (ClipService.LocalBinder) service;
                clipService = binder.getService();
                clipService.hideAndStop();
                unbindClipService();
            } catch (Exception e){e.getStackTrace();}

            try {
                stopSelf();
            } catch (Exception e){e.getStackTrace();}
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            clipService = null;
        }
    };

    /**
     * Returns true at the first running service whose class name matches BoardService2. Any
     * exception during the lookup yields false, which makes onStartCommand start BoardService2.
     */
    private boolean isBoardServiceRunning() {

        boolean ret = false;

        try {
            ActivityManager manager = (ActivityManager) getSystemService(ACTIVITY_SERVICE);
            // Integer.MAX_VALUE asks for every running service, so the match cannot be cut off by
            // a count limit.
            List<ActivityManager.RunningServiceInfo> services = manager.getRunningServices(Integer.MAX_VALUE);
            Iterator<ActivityManager.RunningServiceInfo> iter = services.iterator();
            while (iter.hasNext()) {
                ActivityManager.RunningServiceInfo service = iter.next();
                if (service.service.getClassName().equals("jp.gartenia.android.swipe_plus.BoardService2")) {
                    ret = true;
                    return ret;
                }
            }
        } catch (Exception e) {e.getStackTrace();}
        return ret;
    }

    /**
     * Same scan as isBoardServiceRunning, matching ClipService instead; a lookup failure returns
     * false and no bind is attempted.
     */
    private boolean isClipServiceRunning() {

        boolean ret = false;

        try {
            ActivityManager manager = (ActivityManager) getSystemService(ACTIVITY_SERVICE);
            List<ActivityManager.RunningServiceInfo> services = manager.getRunningServices(Integer.MAX_VALUE);
            Iterator<ActivityManager.RunningServiceInfo> iter = services.iterator();
            while (iter.hasNext()) {
                ActivityManager.RunningServiceInfo service = iter.next();
                if (service.service.getClassName().equals("jp.gartenia.android.swipe_plus.ClipService")) {
                    ret = true;
                    return ret;
                }
            }
        } catch (Exception e) {e.getStackTrace();}
        return ret;
    }

    void bindClipService() {
        Intent intent = new Intent(this, ClipService.class);
        bindService(intent, connection, Context.BIND_AUTO_CREATE);
        // The flag is set as soon as the bind is requested, so unbindClipService releases the
        // connection only after a bind. Clearing the flag makes a second unbind call do nothing.
        bound = true;
    }

    void unbindClipService() {
        if (bound) {
            unbindService(connection);
            bound = false;
        }
    }

    @Override
    public IBinder onBind(Intent arg0) {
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

        // BoardService2 is started only when it is not already running, and only then is
        // hyoujityuu set to 7.
        if (!isBoardServiceRunning()) {

            startService(new Intent(getApplicationContext(), BoardService2.class));

            // The value goes to the shared "swipe" file opened with MODE_MULTI_PROCESS, the same
            // file the other services here read and write.
            prefs = getSharedPreferences("swipe", Context.MODE_MULTI_PROCESS);
            try {
                SharedPreferences.Editor editor = prefs.edit();
                editor.putInt("hyoujityuu", 7);
                editor.apply();
            } catch (Exception e){e.getStackTrace();}
        }

        if (isClipServiceRunning()) {


            // Only the bind request runs on the new thread; the ServiceConnection callbacks that
            // hide ClipService and stop this service still arrive on the main thread.
            Thread thread = new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        bindClipService();
                    } catch (Exception e){e.getStackTrace();}
                }
            });
            thread.start();

        }

        return Service.START_NOT_STICKY;

    }
}
