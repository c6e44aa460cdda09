/*
 * Starts the app's services in one pass and then stops itself. It cancels the notification with id
 * 1 and writes "dousatyuu" true to the shared "swipe" preferences. It then starts SwipeService or,
 * when "settei_fore" is true, opens SetteiActivity in a new task. FilterService is also started
 * when either "filter_dousatyuu" or "filter_notifi" is true.
 */
package jp.gartenia.android.swipe_plus;

import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.IBinder;

public class RestartService extends Service {

    String tag = "test";

    private SharedPreferences prefs = null;
    NotificationManager notificationManager = null;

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
            notificationManager = (NotificationManager) this.getSystemService(Service.NOTIFICATION_SERVICE);
            notificationManager.cancel(1);
        } catch (Exception e){e.getStackTrace();}


        prefs = getSharedPreferences("swipe", Context.MODE_MULTI_PROCESS);

        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean("dousatyuu", true);
        editor.apply();

        // Only one of SwipeService and SetteiActivity is launched per start. The choice depends on
        // "settei_fore", which reads as false when it was never written.
        if (!prefs.getBoolean("settei_fore", false)) {

            startService(new Intent(getApplicationContext(), SwipeService.class));

        } else {
            Intent settingsIntent = new Intent(getApplicationContext(), SetteiActivity.class);
            settingsIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

            startActivity(settingsIntent);
        }

        // Either flag alone is enough. For example, "filter_dousatyuu" false with "filter_notifi"
        // true still starts FilterService.
        if (prefs.getBoolean("filter_dousatyuu", false) || prefs.getBoolean("filter_notifi", false)) {
            try {
                startService(new Intent(getApplicationContext(), FilterService.class));
            } catch (Exception e){e.getStackTrace();}
        }

        // Stopping right after the launches means this service lives only for this call, and
        // START_NOT_STICKY keeps the system from recreating it.
        stopService(new Intent(getApplicationContext(), RestartService.class));
        return Service.START_NOT_STICKY;
    }
}
