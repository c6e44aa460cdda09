/*
 * Enters the foreground with a minimal-priority notification under its own id, separate from the
 * one NotifiPhantomService uses, and then starts FilterService. Every call to onStartCommand
 * repeats both steps, and the same id means the single notification is replaced rather than
 * duplicated. The notification is dropped in onDestroy.
 */
package jp.gartenia.android.swipe_plus;

import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;

public class NotifiPhantomService2 extends Service {

    NotificationCompat.Builder notificationBuilder;
    Intent launchIntent;
    PendingIntent pendingIntent;

    public void showNotificationAndFilter() {
        try {
            notificationBuilder = null;
            launchIntent = null;
            pendingIntent = null;
        } catch (Exception e){e.getStackTrace();}

        notificationBuilder = new NotificationCompat.Builder(this);

        notificationBuilder.setSmallIcon(R.drawable.icon_notifi);

        notificationBuilder.setPriority(Notification.PRIORITY_MIN);

        startForeground(888, notificationBuilder.build());

        // A failure to start FilterService is caught, so this service stays in the foreground
        // anyway.
        try {
            startService(new Intent(getApplicationContext(), FilterService.class));
        } catch (Exception e){e.getStackTrace();}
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
        stopForeground(true);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        showNotificationAndFilter();

        return Service.START_NOT_STICKY;
    }
}
