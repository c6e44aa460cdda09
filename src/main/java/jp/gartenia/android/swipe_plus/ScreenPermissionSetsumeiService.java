/*
 * Shows a full-screen translucent overlay that explains the screen capture permission, and records
 * in shared preferences that it has been shown. onStartCommand writes the flag, then builds the
 * layout params, inflates the view and adds it to the window manager. It also registers a
 * close-system-dialogs receiver and wires the exit button and the back key. Each of those three
 * paths calls stopSelf(), and onDestroy then unregisters the receiver and removes the overlay.
 * Setup runs only while layoutInflater is still null, so one service instance adds the overlay at
 * most once.
 */
package jp.gartenia.android.swipe_plus;

import android.app.Activity;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.PixelFormat;
import android.os.IBinder;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

public class ScreenPermissionSetsumeiService extends Service {
    /**
     * Opened on every start with the same "swipe" file and MODE_MULTI_PROCESS that
     * Screenshot_shortcut uses to read the flag written below.
     */
    private SharedPreferences prefs = null;
    View overlayView = null;
    WindowManager windowManager = null;
    WindowManager.LayoutParams layoutParams = null;
    LayoutInflater layoutInflater = null;
    TextView exitButton;
    /**
     * Registered on the application context in onStartCommand, so onDestroy must unregister it
     * through that same context.
     */
    StopOnSystemDialogReceiver dismissReceiver = null;
    OverlayActivity keyHelper;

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

        try{
            // If onStartCommand never reached registration, or the view was never added, these
            // calls throw; each sits in its own try so the second cleanup still runs.
            getApplicationContext().unregisterReceiver(dismissReceiver);
        }catch(Exception e){
            e.getStackTrace();
        }
        try{
            windowManager.removeView(overlayView);
        }catch(Exception e){
            e.getStackTrace();
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {


        try{
            // The flag is written before any view work, so even if building the overlay fails,
            // Screenshot_shortcut will not start this service again.
            prefs = getSharedPreferences("swipe", Context.MODE_MULTI_PROCESS);

            SharedPreferences.Editor editor = prefs.edit();
            editor.putBoolean("screen_permission_setsumeizumi", true);
            editor.apply();

            // A second startService on a running instance skips this block instead of stacking
            // another overlay window.
            if(layoutInflater == null) {

                try {
                    layoutInflater = LayoutInflater.from(this);
                } catch (Exception e) {
                    e.getStackTrace();
                }


                try {
                    // MATCH_PARENT on both axes covers the screen. TYPE_SYSTEM_ALERT needs the
                    // overlay permission that Screenshot_shortcut checks first. FLAG_NOT_FOCUSABLE
                    // is not set, so the window can take key focus for the back-key listener.
                    layoutParams = new WindowManager.LayoutParams(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT,
                            WindowManager.LayoutParams.TYPE_SYSTEM_ALERT, WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL,
                            PixelFormat.TRANSLUCENT);

                    layoutParams.gravity = Gravity.CENTER;
                } catch (Exception e) {
                    e.getStackTrace();
                }


                try {
                    windowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
                } catch (Exception e) {
                    e.getStackTrace();
                }


                try {
                    overlayView = layoutInflater.inflate(R.layout.screen_permission_setsumei_service, null);
                } catch (Exception e) {
                    e.getStackTrace();
                }

                try {
                    // Each step has its own try, so a failed earlier step leaves a null that makes
                    // the later steps throw into their own catch.
                    windowManager.addView(overlayView, layoutParams);
                } catch (Exception e) {
                    e.getStackTrace();
                }

                // ACTION_CLOSE_SYSTEM_DIALOGS is sent, for example, when the user presses Home, so
                // the overlay goes away together with other system dialogs.
                dismissReceiver = new StopOnSystemDialogReceiver();
                IntentFilter filter = new IntentFilter();
                filter.addAction(Intent.ACTION_CLOSE_SYSTEM_DIALOGS);
                getApplicationContext().registerReceiver(dismissReceiver, filter);

                // Created with new and never started as an activity; it serves only as a holder
                // for the key-listener setup, which works on the service's overlayView.
                keyHelper = new OverlayActivity();
                keyHelper.setupKeyListener();

                // If inflation failed, overlayView is null here, and the outer catch ends setup
                // without an exit button.
                exitButton = (TextView) overlayView.findViewById(R.id.dialog_button1);
                exitButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        stopSelf();
                    }
                });
            }
        }catch(Exception e){
            e.getStackTrace();
        }


        // START_NOT_STICKY keeps the system from recreating the service, and its overlay, after
        // the process is killed.
        return START_NOT_STICKY;
    }

    /**
     * Runs on the close-system-dialogs broadcast; stopSelf() leads to onDestroy, which removes the
     * overlay.
     */
    public class StopOnSystemDialogReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            stopSelf();
        }
    }

    private final class OverlayActivity extends Activity {
        // Stops the service when the back key is pressed on the overlay
        public void setupKeyListener() {

            // Only ACTION_DOWN stops the service, so one back press gives one stop. Returning
            // false leaves the event unconsumed.
            overlayView.setOnKeyListener(new View.OnKeyListener() {
                @Override
                public boolean onKey(View v, int keyCode, KeyEvent event) {
                    if (keyCode == KeyEvent.KEYCODE_BACK) {

                        if (event.getAction() == KeyEvent.ACTION_DOWN) {
                            stopSelf();
                        }
                    }
                    return false;
                }
            });

            // Without focus in touch mode the view would receive no key events, and the back key
            // would not close the overlay.
            overlayView.setFocusableInTouchMode(true);
            overlayView.requestFocus();
        }
    }

}
