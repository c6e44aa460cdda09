/*
 * Shows the usage_setsumei_service layout as a full-screen system overlay from a started service
 * and removes it when dismissed. The first onStartCommand registers a receiver for
 * ACTION_CLOSE_SYSTEM_DIALOGS, builds the window, adds the view and slides it in; a touch release,
 * the back key and that broadcast all lead to hideOverlay, which slides the view out and then
 * stops the service. onDestroy unregisters the receiver and removes the view, so both last as long
 * as the service instance.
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
import android.os.Handler;
import android.os.IBinder;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.RelativeLayout;

import com.daimajia.androidanimations.library.Techniques;
import com.daimajia.androidanimations.library.YoYo;

public class UsageSetsumeiService extends Service {

    View overlayView = null;
    WindowManager windowManager = null;
    WindowManager.LayoutParams layoutParams = null;
    LayoutInflater inflater = null;

    RelativeLayout root;
    private SharedPreferences prefs = null;
    CloseDialogReceiver receiver = null;

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        try {
            prefs = getSharedPreferences("swipe", Context.MODE_MULTI_PROCESS);
            // inflater is set only on the first start of this instance, so a repeat start while
            // the overlay is shown adds no second view or receiver.
            if (inflater == null) {
                receiver = new CloseDialogReceiver();
                IntentFilter filter = new IntentFilter();
                filter.addAction(Intent.ACTION_CLOSE_SYSTEM_DIALOGS);
                // Registered on the application context, which onDestroy also uses to unregister
                // it.
                getApplicationContext().registerReceiver(receiver, filter);

                try {
                    inflater = LayoutInflater.from(UsageSetsumeiService.this);
                } catch (Exception e) {
                    e.getStackTrace();
                }

                try {
                    // A full-screen TYPE_SYSTEM_ALERT window; without FLAG_NOT_FOCUSABLE it can
                    // take key focus, which the back-key handler needs.
                    layoutParams = new WindowManager.LayoutParams(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT,
                            WindowManager.LayoutParams.TYPE_SYSTEM_ALERT, WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL |
                            WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS, PixelFormat.TRANSLUCENT);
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
                    overlayView = inflater.inflate(R.layout.usage_setsumei_service, null);
                } catch (Exception e) {
                    e.getStackTrace();
                }

                try {
                    windowManager.addView(overlayView, layoutParams);
                } catch (Exception e) {
                    e.getStackTrace();
                }

                root = (RelativeLayout) overlayView.findViewById(R.id.zentai);
                // Slides in over 300 ms, matching the 300 ms slide-out in hideOverlay.
                YoYo.with(Techniques.SlideInUp).duration(300).playOn(root);
                new OverlayKeyHandler().attachKeyListener();

                overlayView.setOnTouchListener(new View.OnTouchListener() {
                    public boolean onTouch(View v, MotionEvent event) {
                        // Only the release ends the overlay; returning false leaves the event
                        // unconsumed.
                        if (event.getAction() == MotionEvent.ACTION_UP) {
                            hideOverlay();
                        }


                        return false;
                    }
                });

            }
        } catch (Exception e) {
            e.getStackTrace();
        }
        // START_NOT_STICKY: if the process is killed, the service and its overlay are not
        // recreated.
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Each step has its own try, so a failed unregister still lets the view be removed.
        try {
            getApplicationContext().unregisterReceiver(receiver);
        } catch (Exception e) {
            e.getStackTrace();
        }

        try {
            windowManager.removeView(overlayView);
        } catch (Exception e) {
            e.getStackTrace();
        }


    }

    private final class OverlayKeyHandler extends Activity {
        /**
         * A view receives key events only while focused, hence focusable-in-touch-mode and
         * requestFocus after the listener is set.
         */
        public void attachKeyListener() {
            overlayView.setOnKeyListener(new View.OnKeyListener() {
                @Override
                public boolean onKey(View view, int keyCode, KeyEvent event) {
                    // Only the press of back hides the overlay, so its release does not trigger a
                    // second hide; false lets the event continue.
                    if ((keyCode == KeyEvent.KEYCODE_BACK) && (event.getAction() == KeyEvent.ACTION_DOWN)) {
                        hideOverlay();
                    }
                    return false;
                }
            });

            overlayView.setFocusableInTouchMode(true);
            overlayView.requestFocus();
        }
    }

    public void hideOverlay() {
        YoYo.with(Techniques.SlideOutDown).duration(300).playOn(root);
        // The 500 ms delay outlasts the 300 ms slide-out, so stopSelf, and with it the view
        // removal in onDestroy, comes after the animation ends; the Handler posts to the calling
        // thread's looper, the main thread for the touch, key and broadcast callbacks.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                stopSelf();
            }
        }, 500);
    }

    /**
     * Any close-system-dialogs broadcast, such as the one sent when the home key is pressed,
     * dismisses the overlay.
     */
    public class CloseDialogReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            hideOverlay();
        }
    }
}
