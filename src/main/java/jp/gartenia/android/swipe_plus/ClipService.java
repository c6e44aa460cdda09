/*
 * Shows a small floating button in a system-alert overlay window and decides, from how the user
 * touches it, whether to move it or to open the board. onStartCommand builds the overlay once per
 * instance. It picks the button image from the "theme" value in AppPreferences, restores a saved
 * position from the "swipe" SharedPreferences, attaches the touch handler and fades the button in.
 * A drag moves the window and saves its offset under "params_x" and "params_y"; a tap starts
 * BoardService2, hides the button and stops the service, after which onDestroy removes the
 * overlay. The isClosing flag makes the close paths (tap, hideAndStop, closeService) act only once
 * per instance.
 */
package jp.gartenia.android.swipe_plus;

import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.graphics.PixelFormat;
import android.graphics.Point;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.animation.view.HideAnimator;
import com.animation.view.ShowAnimator;

import net.grandcentrix.tray.AppPreferences;

public class ClipService extends Service {

    /**
     * Returned from onBind, so a client in the same process can cast the binder and call this
     * instance directly, for example to ask it to close.
     */
    public class LocalBinder extends Binder {
        ClipService getService() {
            return ClipService.this;
        }
    }

    private LayerService2 layerService;
    private boolean isBound = false;

    /**
     * Used only for a short bind: once LayerService2 connects, its binder is cast to
     * LayerService2.LocalBinder, dismissClipForeground is called on it and the binding is dropped
     * straight away. If the cast or the call throws, the catch skips the unbind as well.
     */
    private ServiceConnection connection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            try {
                LayerService2.LocalBinder lb = (LayerService2.LocalBinder) service;
                layerService = lb.getService();
                layerService.dismissClipForeground();
                unbindLayerService();
            } catch (Exception e) {
                e.getStackTrace();
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            layerService = null;
        }
    };

    /**
     * isBound is set without checking what bindService returned; unbindLayerService relies on it
     * to call unbindService at most once per bind.
     */
    void bindLayerService() {
        Intent intent = new Intent(this, LayerService2.class);
        bindService(intent, connection, Context.BIND_AUTO_CREATE);
        isBound = true;
    }

    void unbindLayerService() {
        if (isBound) {
            unbindService(connection);
            isBound = false;
        }
    }

    /**
     * Set by the first close request and never reset, so later calls to hideAndStop or
     * closeService, or a second tap, do nothing. The move handler also checks it, so the window
     * stops following the finger once closing has begun.
     */
    boolean isClosing = false;
    ImageView iconView;
    View floatView = null;
    WindowManager windowManager = null;
    WindowManager.LayoutParams layoutParams = null;
    LayoutInflater inflater = null;
    Point screenSize = null;
    /**
     * Null until onStartCommand runs; closeService and the touch handler read it, so they expect a
     * start to have happened first.
     */
    private SharedPreferences prefs = null;
    AppPreferences trayPrefs;
    RelativeLayout detailLayout;

    /**
     * The 1 ms post runs the visibility change and the 200 ms show animation on a later pass of
     * the calling thread's message loop, after onStartCommand has added the view to the window.
     */
    public void showWithAnimation(){
        new Handler().postDelayed
                (new Runnable() {
                    @Override
                    public void run() {
                        detailLayout.setVisibility(View.VISIBLE);
                        new ShowAnimator(detailLayout).duration(200L).start();
                    }
                }, 1);
    }

    /**
     * Unlike the tap path it starts no other service; stopSelf leads to onDestroy, which removes
     * the overlay window.
     */
    public void hideAndStop(){
            if(!isClosing){
                isClosing = true;
                new Handler().postDelayed
                        (new Runnable() {
                            @Override
                            public void run() {
                                new HideAnimator(detailLayout).duration(200L).start();
                            }
                        }, 1);
                // Stop once the hide animation has finished
                new Handler().postDelayed
                        (new Runnable() {
                            @Override
                            public void run() {
                                stopSelf();
                            }
                        }, 200);
            }
    }

    /**
     * Closes without animation. When "clip_notifi" is on (default true) it first binds
     * LayerService2, whose connection callback asks it to dismissClipForeground, and then requests
     * its own stop at once.
     */
    public void closeService(){
            if(!isClosing){
                isClosing = true;
                if (prefs.getBoolean("clip_notifi", true)) {
                    try {
                        bindLayerService();
                    } catch (Exception e) {
                        e.getStackTrace();
                    }
                }
                try {
                    stopSelf();
                } catch (Exception e) {
                    e.getStackTrace();
                }
            }
    }

    private final IBinder binder = new LocalBinder();

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Created here so the theme value is readable when onStartCommand builds the button.
        trayPrefs = new AppPreferences(ClipService.this);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        try {
            // Kept in a try because floatView may never have been added, for example if the
            // service was stopped before onStartCommand built the overlay or if addView failed.
            windowManager.removeView(floatView);
        } catch (Exception e) {
            e.getStackTrace();
        }
    }

    /**
     * Returning true asks the system to call onRebind, which does nothing, when clients bind again
     * after all have unbound.
     */
    @Override
    public boolean onUnbind(Intent intent) {
        return true;
    }

    @Override
    public void onRebind(Intent intent) {

    }

    /**
     * Every start rewrites "hyoujityuu" and may start LayerService2, but the overlay is built only
     * on the first start, because inflater stays non-null afterwards. Each step has its own try,
     * so a failing step leaves its field null and the later steps fail inside their own catches;
     * the outer try covers the steps that have none.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        try {
            prefs = getSharedPreferences("swipe", MODE_MULTI_PROCESS);
            new Thread(new Runnable() {
            public void run() {
                try {
                    SharedPreferences.Editor edit = prefs.edit();
                    edit.putInt("hyoujityuu", 7);
                    edit.apply();
                } catch (Exception e) {
                    e.getStackTrace();
                }
            }
        }).start();
            // With "clip_notifi" on (default true), LayerService2 is started alongside the button
            // on every start, not only the first.
            if (prefs.getBoolean("clip_notifi", true)) {
                startService(new Intent(getApplicationContext(), LayerService2.class));
            }
            if (inflater == null) {
                try {
                    inflater = LayoutInflater.from(ClipService.this);
                } catch (Exception e) {
                    e.getStackTrace();
                }
                try {
                    windowManager = (WindowManager) getSystemService(WINDOW_SERVICE);
                    Display disp = windowManager.getDefaultDisplay();
                    screenSize = new Point();
                    disp.getSize(screenSize);
                } catch (Exception e) {
                    e.getStackTrace();
                }
                try {
                    // The window wraps the button and uses the system-alert type. It is not
                    // focusable and not touch modal, so key input and touches outside the button
                    // go to the windows below. With Gravity.CENTER, x and y are offsets from the
                    // screen centre, so with no saved position (x and y both 0) the button sits in
                    // the middle.
                    layoutParams = new WindowManager.LayoutParams(
                            WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT,
                            WindowManager.LayoutParams.TYPE_SYSTEM_ALERT,
                            WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED
                                    | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL
                                    | WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE, PixelFormat.TRANSLUCENT);
                    layoutParams.gravity = Gravity.CENTER;
                } catch (Exception e) {
                    e.getStackTrace();
                }
                try {
                    windowManager = (WindowManager) getSystemService(WINDOW_SERVICE);
                } catch (Exception e) {
                    e.getStackTrace();
                }
                try {
                    floatView = inflater.inflate(R.layout.clip_detail, null);
                } catch (Exception e) {
                    e.getStackTrace();
                }

                try {
                    windowManager.addView(floatView, layoutParams);
                } catch (Exception e) {
                    e.getStackTrace();
                }
                try {
                    // detailLayout is the part faded in by showWithAnimation and faded out by the
                    // close paths.
                    detailLayout = (RelativeLayout) floatView.findViewById(R.id.button1);
                    iconView = (ImageView) floatView.findViewById(R.id.img1);
                    // Theme values 1 to 7 each pick a tinted image. Values 3 and 7 both give the
                    // green one, a missing value counts as 1 (purple), and any other value keeps
                    // the image from the layout.
                    if (trayPrefs.getInt("theme", 1) == 1) {
                        iconView.setImageResource(R.drawable.clip10_purple);
                    }
                    if (trayPrefs.getInt("theme", 1) == 2) {
                        iconView.setImageResource(R.drawable.clip10);
                    }
                    if (trayPrefs.getInt("theme", 1) == 3) {
                        iconView.setImageResource(R.drawable.clip10_green);
                    }
                    if (trayPrefs.getInt("theme", 1) == 4) {
                        iconView.setImageResource(R.drawable.clip10_gray);
                    }
                    if (trayPrefs.getInt("theme", 1) == 5) {
                        iconView.setImageResource(R.drawable.clip10_yellow);
                    }
                    if (trayPrefs.getInt("theme", 1) == 6) {
                        iconView.setImageResource(R.drawable.clip10_red);
                    }
                    if (trayPrefs.getInt("theme", 1) == 7) {
                        iconView.setImageResource(R.drawable.clip10_green);
                    }
                } catch (Exception e) {
                    e.getStackTrace();
                }

                // Restores the last dragged offset; "params_y" is read together with "params_x"
                // and defaults to 0 if only the x key exists.
                if (prefs.contains("params_x")) {
                    layoutParams.x = prefs.getInt("params_x", 0);
                    layoutParams.y = prefs.getInt("params_y", 0);
                    windowManager.updateViewLayout(floatView, layoutParams);
                }
                // Drag and tap are told apart by a 20 px threshold on either axis, measured from
                // the raw screen position at ACTION_DOWN. Example: down at (500, 800) with the
                // window at (0, 0); a move to (530, 810) has dx = 30 > 20, so the window moves to
                // (30, 10), and lifting there saves params_x = 30, params_y = 10. Lifting at (510,
                // 805) instead keeps both deltas within 20 and counts as a tap.
                floatView.setOnTouchListener(new View.OnTouchListener() {
                    private float touchDownRawX;
                    private float touchDownRawY;
                    private int initialParamX;
                    private int initialParamY;

                    @Override
                    public boolean onTouch(View v, MotionEvent event) {
                        switch (event.getAction()) {
                            case MotionEvent.ACTION_DOWN:
                                // The window offset and the finger position at touch down are the
                                // base from which every later move and the saved position are
                                // computed.
                                initialParamX = layoutParams.x;
                                initialParamY = layoutParams.y;
                                touchDownRawX = event.getRawX();
                                touchDownRawY = event.getRawY();
                                return true;
                            case MotionEvent.ACTION_UP:
                                // A move of more than 20px is a drag: remember the new position
                                if (Math.abs(event.getRawX() - touchDownRawX) > 20
                                        || Math.abs(event.getRawY() - touchDownRawY) > 20) {
                                    // The saved values use the same formula as the last
                                    // ACTION_MOVE, so they match where the window was last drawn.
                                    try {
                                        SharedPreferences.Editor edit = prefs.edit();
                                        edit.putInt("params_x",
                                                initialParamX + (int) (event.getRawX() - touchDownRawX));
                                        edit.putInt("params_y",
                                                initialParamY + (int) (event.getRawY() - touchDownRawY));
                                        edit.apply();
                                    } catch (Exception e) {
                                        e.getStackTrace();
                                    }
                                    return true;
                                }
                                // Otherwise it is a tap: open the board and close this button
                                if (!isClosing) {
                                    // A tap hides the button, starts BoardService2 and stops this
                                    // service after 200 ms; setting the flag here stops a second
                                    // tap from starting the board again.
                                    isClosing = true;
                                    new Handler().postDelayed
                                            (new Runnable() {
                                                @Override
                                                public void run() {
                                                    new HideAnimator(detailLayout).duration(200L).start();
                                                }
                                            }, 1);
                                    try {
                                        startService(new Intent(getApplicationContext(), BoardService2.class));
                                    } catch (Exception e) {
                                        e.getStackTrace();
                                    }
                                    new Handler().postDelayed
                                            (new Runnable() {
                                                @Override
                                                public void run() {
                                                    try {
                                                        stopSelf();
                                                    } catch (Exception e) {
                                                        e.getStackTrace();
                                                    }
                                                }
                                            }, 200);
                                }
                                return true;
                            case MotionEvent.ACTION_MOVE:
                                if (!isClosing
                                        && (Math.abs(event.getRawX() - touchDownRawX) > 20
                                        || Math.abs(event.getRawY() - touchDownRawY) > 20)) {
                                    layoutParams.x = initialParamX + (int) (event.getRawX() - touchDownRawX);
                                    layoutParams.y = initialParamY + (int) (event.getRawY() - touchDownRawY);
                                    windowManager.updateViewLayout(floatView, layoutParams);
                                }
                                return true;
                        }
                        // Other actions, such as ACTION_CANCEL, are not consumed.
                        return false;
                    }
                });
                showWithAnimation();
                // Runs only on the first start, after the overlay is built, and sets
                // "muki_kirikaetyuu2" to false.
                new Thread(new Runnable() {
                    public void run() {
                        try {
                            SharedPreferences.Editor edit2 = prefs.edit();
                            edit2.putBoolean("muki_kirikaetyuu2", false);
                            edit2.apply();
                        } catch (Exception e) {
                            e.getStackTrace();
                        }
                    }
                }).start();
            }
        } catch (Exception e) {
            e.getStackTrace();
        }
        // START_NOT_STICKY: if the process is killed, the system does not recreate the service
        // until it is started again.
        return START_NOT_STICKY;
    }
}
