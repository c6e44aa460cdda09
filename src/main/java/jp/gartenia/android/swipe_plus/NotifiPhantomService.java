/*
 * Puts itself in the foreground with a minimal-priority notification each time it is started, then
 * passes the extras it received on to LayerService2. onStartCommand copies the "hyouji" and
 * "clip_closing" extras into displayEnabled and clipClosing, and showForegroundNotification reads
 * those fields. When clip_closing is set, only that extra is passed on. Otherwise exactly one
 * start carrying "hyouji" true or false is sent. The notification is removed in onDestroy.
 */
package jp.gartenia.android.swipe_plus;

import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;

public class NotifiPhantomService extends Service {

    NotificationCompat.Builder notificationBuilder;
    Intent launchIntent;
    PendingIntent pendingIntent;
    boolean displayEnabled = false;
    boolean clipClosing = false;

    public void showForegroundNotification() {
        try {
            notificationBuilder = null;
            launchIntent = null;
            pendingIntent = null;
        } catch (Exception e){e.getStackTrace();}

        notificationBuilder = new NotificationCompat.Builder(this);

        notificationBuilder.setSmallIcon(R.drawable.icon_notifi);

        notificationBuilder.setPriority(Notification.PRIORITY_MIN);

        // The same notification id is used on every start, so repeated starts replace the one
        // notification instead of adding more.
        startForeground(999, notificationBuilder.build());

        // clipClosing wins: when it is true, the hyouji value is not forwarded at all.
        if(clipClosing) {
            Intent intent = new Intent(getApplicationContext(), LayerService2.class);
            intent.putExtra("clip_closing", true);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startService(intent);
        } else {

        // The two checks together cover both values of displayEnabled, so LayerService2 is started
        // on every call that is not a clip closing.
        if (displayEnabled) {
            Intent intent = new Intent(getApplicationContext(), LayerService2.class);
            intent.putExtra("hyouji", true);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startService(intent);
        }

        if (!displayEnabled) {
            Intent intent = new Intent(getApplicationContext(), LayerService2.class);
            intent.putExtra("hyouji", false);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startService(intent);
        }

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
        stopForeground(true);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        // Both extras default to false. An intent with no extras therefore sets both fields false
        // and ends in the last branch, sending LayerService2 "hyouji" false.
        boolean hyoujiExtra = intent.getBooleanExtra("hyouji", false);

        if (hyoujiExtra) {
            displayEnabled = true;
        }

        if (!hyoujiExtra) {
            displayEnabled = false;
        }

        boolean clipClosingExtra = intent.getBooleanExtra("clip_closing", false);

        if (clipClosingExtra) {
            clipClosing = true;
        }

        if (!clipClosingExtra) {
            clipClosing = false;
        }

        showForegroundNotification();

        return Service.START_NOT_STICKY;
    }
}
