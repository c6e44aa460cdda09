/*
 * Draws a coloured, translucent filter over the whole screen using two system overlay windows. It
 * also keeps a low-priority ongoing notification whose tap opens FilterMainActivity2 to toggle the
 * filter. Each start command reads the "swipe" preferences: "filter_notifi" decides whether the
 * notification is shown, "filter_dousatyuu" whether the filter is on, and "filter_num" and
 * "filter_opacity" its colour and alpha. With the notification off, the first start launches
 * NotifiPhantomService2; a later start, once that service is running, takes foreground state here
 * and stops it. Bound clients call refreshState to apply changed settings.
 */
package jp.gartenia.android.swipe_plus;

import android.app.ActivityManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.os.Binder;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.LinearLayout;

import java.util.List;

public class FilterService extends Service {
    private final IBinder binder = new FilterBinder();
    /**
     * Set on the first start with notifications off, so the helper service is launched only once;
     * later such starts move on to the foreground takeover instead.
     */
    boolean phantomStarted = false;
    /**
     * Set by refreshState after it removes both overlays; the next onStartCommand sees it and
     * inflates and adds them again.
     */
    boolean overlayNeedsRebuild = false;
    private SharedPreferences prefs = null;
    NotificationCompat.Builder filterNotification;
    Intent filterIntent;
    PendingIntent filterPendingIntent;
    NotificationCompat.Builder phantomNotification;
    Intent phantomIntent;
    PendingIntent phantomPendingIntent;
    /**
     * overlayView and overlayView2 are added and removed together through windowManager, and both
     * receive the same colour and alpha.
     */
    View overlayView = null;
    WindowManager windowManager = null;
    WindowManager.LayoutParams overlayParams = null;
    View overlayView2 = null;
    WindowManager windowManager2 = null;
    WindowManager.LayoutParams overlayParams2 = null;
    LayoutInflater inflater = null;
    LinearLayout backgroundLayout;
    LinearLayout backgroundLayout2;
    /**
     * Alpha applied to both backgrounds, taken from filter_opacity as a fraction of 100.
     */
    float opacity = 0.00f;


    /**
     * Scans every running service (Integer.MAX_VALUE sets no cap on the list) for the helper's
     * class name. Any exception during the scan yields false.
     */
    private boolean isPhantomServiceRunning() {
        boolean ret = false;
        try {
            final ActivityManager am = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
            final List<ActivityManager.RunningServiceInfo> list = am.getRunningServices(Integer.MAX_VALUE);
            for (ActivityManager.RunningServiceInfo rsi : list) {
                if( rsi.service.getClassName().equals( "jp.gartenia.android.swipe_plus.NotifiPhantomService2" ) ) {
                    ret = true;
                    break;
                }
            }
        } catch( Exception e ) {
            e.getStackTrace();
        }
        return ret;
    }


    /**
     * Makes this service foreground with a minimal notification under id 888, then stops the
     * helper, so foreground status is held here instead. It leaves phantomNotification non-null,
     * which onStartCommand checks before dropping foreground state.
     */
    public void startPhantomNotification() {

        try {
            phantomNotification = null;
            phantomIntent = null;
            phantomPendingIntent = null;
        } catch( Exception e  ) {
            e.getStackTrace();
        }

        phantomNotification = new NotificationCompat.Builder( this );
        phantomNotification.setSmallIcon( R.drawable.notifi );
        // The minimum priority matches the filter notification.
        phantomNotification.setPriority( NotificationCompat.PRIORITY_MIN );


        startForeground( 888, phantomNotification.build());

        try {stopService( new Intent( this.getApplicationContext(), NotifiPhantomService2.class ) );} catch( Exception e ) {e.getStackTrace();}
    }


    /**
     * Replaces any current foreground notification, including the id 888 one, with the filter
     * notification under id 222. Its text shows whether the filter is on.
     */
    public void showFilterNotification() {
        try {
            stopForeground( true );
        } catch( Exception e  ) {
            e.getStackTrace();
        }

        filterNotification = new NotificationCompat.Builder( this );

        filterNotification.setContentTitle( getString( R.string.te206 ) );
        // The two checks cover both cases: on gives te208 and off gives te207, with the same icon
        // either way.
        if( prefs.getBoolean( "filter_dousatyuu", false ) == true ) {
            filterNotification.setSmallIcon(  R.drawable.filter2 );
            filterNotification.setContentText( getString( R.string.te208 ) );
        }

        if( prefs.getBoolean( "filter_dousatyuu", false ) == false ) {
            filterNotification.setSmallIcon(  R.drawable.filter2 );
            filterNotification.setContentText( getString( R.string.te207 ) );
        }


        filterNotification.setPriority( NotificationCompat.PRIORITY_MIN );

        filterNotification.setWhen( 0L );
        // Ongoing and not auto-cancelled, so neither a swipe nor a tap removes the entry.
        filterNotification.setOngoing( true );
        filterNotification.setAutoCancel( false );

        filterIntent = new Intent( this.getApplicationContext(), FilterMainActivity2.class );
        // Tapping the notification launches FilterMainActivity2, which flips the filter and starts
        // either this service or StopService.
        filterPendingIntent = PendingIntent.getActivity(this.getApplicationContext(), 0, filterIntent, 0);
        filterNotification.setContentIntent( filterPendingIntent );

        startForeground( 222, filterNotification.build());

    }

    public void stopForegroundNotification() {
        stopForeground( true );
    }

    /**
     * Applies a changed notification or filter setting without a start command. With the
     * notification on, it shows the notification and, if the filter is off, removes both overlays
     * and flags a rebuild. With the notification off, it stops the service when the filter is also
     * off; otherwise it only drops foreground state and keeps the overlays.
     */
    public void refreshState() {
        if( prefs.getBoolean( "filter_notifi", false ) == true ) {
            showFilterNotification();

            if( prefs.getBoolean( "filter_dousatyuu", false ) == false ) {

                try {
                    // If the first removal throws, the second removal and the flag are both
                    // skipped, so no rebuild is requested.
                    windowManager.removeView( overlayView );
                    windowManager.removeView( overlayView2 );
                    overlayNeedsRebuild = true;
                } catch( Exception e4 ) {
                    e4.getStackTrace();
                }

            }

        } else {
            //通知バーを消す
            if( prefs.getBoolean( "filter_dousatyuu", false ) == false ) {
                stopSelf();
            } else {
                stopForegroundNotification();
            }
        }
    }



    @Override
    public IBinder onBind( final Intent intent ) {
        return binder;
    }


    public class FilterBinder extends Binder {
        FilterService getService() {
            return FilterService.this;
        }
    }

    @Override
    public boolean onUnbind( final Intent intent ) {
        return true;
    }

    @Override
    public void onRebind( final Intent intent ) {
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // Fetched here as well as in onStartCommand, so refreshState has preferences even if it is
        // called before the first start.
        prefs = getSharedPreferences( "swipe", Context.MODE_MULTI_PROCESS );
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        try {
            // If either overlay was never added, the exception is caught and destruction
            // continues.
            windowManager.removeView( overlayView );
            windowManager.removeView( overlayView2 );
        } catch( Exception e4 ) {
            e4.getStackTrace();
        }
    }

    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId) {
        // With MODE_MULTI_PROCESS each call reloads the file if it has changed, so values written
        // by another process are seen here.
        prefs = getSharedPreferences( "swipe", Context.MODE_MULTI_PROCESS );

        try {

        // Two-step takeover when the notification is off. The first start launches the helper; a
        // later start moves foreground status here once isPhantomServiceRunning finds the helper.
        // If the helper is not running yet, nothing happens on this start.
        if( prefs.getBoolean( "filter_notifi", false ) == false ) {
            if( phantomStarted == false ) {

                phantomStarted = true;
                try {
                    startService( new Intent( this.getApplicationContext(), NotifiPhantomService2.class ) );
                } catch( Exception e4 ) {
                    e4.getStackTrace();
                }

            } else {
                if( isPhantomServiceRunning() ) {

                    startPhantomNotification();  //フォアグランドサービス化する

                }
            }
        }

        // Builds the overlays on the first start or after refreshState removed them; the layout
        // params are recreated, so the current height values are used.
        if( inflater == null || overlayNeedsRebuild ) {
            overlayNeedsRebuild = false;

            inflater = LayoutInflater.from(this);

            // The arguments are width, height, x, y, type, flags and format. y is metrics_height
            // minus status_bar_size, so 1920 − 72 gives 1848, and missing keys give 0. The window
            // is neither touchable nor focusable, so touches pass to whatever is below.
            overlayParams = new WindowManager.LayoutParams(
                    WindowManager.LayoutParams.MATCH_PARENT, // 横幅
                    WindowManager.LayoutParams.MATCH_PARENT,  // 縦幅
                    0,
                    prefs.getInt("metrics_height", 0) - prefs.getInt("status_bar_size", 0),
                    WindowManager.LayoutParams.TYPE_SYSTEM_OVERLAY,
                    WindowManager.LayoutParams.FLAG_LAYOUT_INSET_DECOR | WindowManager.LayoutParams.FLAG_FULLSCREEN | WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS | WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE | WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
                    PixelFormat.TRANSLUCENT
            );
            overlayParams.gravity = Gravity.CENTER;

            // タッチ判定無し 一番上に表示
            overlayParams2 = new WindowManager.LayoutParams(
                    WindowManager.LayoutParams.MATCH_PARENT,// 横幅
                    WindowManager.LayoutParams.MATCH_PARENT,// 縦幅
                    WindowManager.LayoutParams.TYPE_SYSTEM_OVERLAY,
                    WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL,
                    PixelFormat.TRANSLUCENT
            );
            // The second overlay is full size and anchored at the top centre.
            overlayParams2.gravity = Gravity.TOP | Gravity.CENTER_HORIZONTAL;


            windowManager = (WindowManager) getSystemService(WINDOW_SERVICE);
            overlayView = inflater.inflate(R.layout.filter_service, null);
            windowManager.addView(overlayView, overlayParams);
            overlayView2 = inflater.inflate(R.layout.filter_service2, null);
            windowManager.addView(overlayView2, overlayParams2);
            // The layouts that carry the colour and alpha; a rebuild replaces them with the
            // layouts of the new views.
            backgroundLayout = (LinearLayout) overlayView.findViewById(R.id.zentai);
            backgroundLayout2 = (LinearLayout) overlayView2.findViewById(R.id.zentai2);

        }

        if( prefs.getBoolean( "filter_notifi", false ) == true ) {

            // Besides showing the filter notification, this removes any id 888 notification
            // through the stopForeground call inside showFilterNotification.
            showFilterNotification();

        }

        // The foreground state taken over from the helper (phantomNotification set) is kept.
        if( prefs.getBoolean( "filter_notifi", false ) == false && phantomNotification == null ) {

            stopForegroundNotification();
        }


        // Colour and alpha are applied only while the filter is on; when it is off this step is
        // skipped and the overlays are left unchanged.
        if( prefs.getBoolean( "filter_dousatyuu", false ) == true ) {

            // filter_num values 1 to 8 each choose one fixed colour for both layouts, with 1 as
            // the default; any other value keeps the current background.
            if (prefs.getInt("filter_num", 1) == 1) {
                backgroundLayout.setBackgroundColor(Color.parseColor("#ffff18"));
                backgroundLayout2.setBackgroundColor(Color.parseColor("#ffff18"));
            }

            if (prefs.getInt("filter_num", 1) == 2) {

                backgroundLayout.setBackgroundColor(Color.parseColor("#f5c700"));
                backgroundLayout2.setBackgroundColor(Color.parseColor("#f5c700"));
            }
            if (prefs.getInt("filter_num", 1) == 3) {
                backgroundLayout.setBackgroundColor(Color.parseColor("#e35d00"));
                backgroundLayout2.setBackgroundColor(Color.parseColor("#e35d00"));
            }
            if (prefs.getInt("filter_num", 1) == 4) {
                backgroundLayout.setBackgroundColor(Color.parseColor("#d60a00"));
                backgroundLayout2.setBackgroundColor(Color.parseColor("#d60a00"));
            }
            if (prefs.getInt("filter_num", 1) == 5) {
                backgroundLayout.setBackgroundColor(Color.parseColor("#845400"));
                backgroundLayout2.setBackgroundColor(Color.parseColor("#845400"));
            }
            if (prefs.getInt("filter_num", 1) == 6) {
                backgroundLayout.setBackgroundColor(Color.parseColor("#187e00"));
                backgroundLayout2.setBackgroundColor(Color.parseColor("#187e00"));
            }
            if (prefs.getInt("filter_num", 1) == 7) {
                backgroundLayout.setBackgroundColor(Color.parseColor("#aa00a4"));
                backgroundLayout2.setBackgroundColor(Color.parseColor("#aa00a4"));
            }
            if (prefs.getInt("filter_num", 1) == 8) {
                backgroundLayout.setBackgroundColor(Color.parseColor("#000000"));
                backgroundLayout2.setBackgroundColor(Color.parseColor("#000000"));
            }

            // Converts a percentage to a fraction: the default 50 gives 0.5f, 100 gives fully
            // opaque and 0 fully transparent.
            opacity = ( float ) prefs.getInt("filter_opacity", 50 ) / 100.00f;

            backgroundLayout.setAlpha( opacity );
            backgroundLayout2.setAlpha( opacity );
        }


        } catch( Exception e4 ) {
            // Any exception in the steps above ends this command early, and the later steps, such
            // as colouring, are skipped.
            e4.getStackTrace();
        }
        // Not sticky: after the process is killed, the service is not recreated unless start
        // intents are pending.
        return START_NOT_STICKY;
    }
}
