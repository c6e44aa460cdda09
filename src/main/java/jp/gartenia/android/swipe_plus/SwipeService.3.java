package jp.gartenia.android.swipe_plus;

import android.app.Activity;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Binder;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.RotateAnimation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.daimajia.androidanimations.library.Techniques;
import com.daimajia.androidanimations.library.YoYo;

public class SwipeService extends Service {

    ImageView bottomButton;
    LinearLayout leftLayout;
    net.grandcentrix.tray.a_2 themeStore;
    RotateAnimation rotateAnimation;
    LinearLayout middleLayout;
    int mode = 0;
    private boolean memoryEnabled = false;
    private boolean batteryEnabled = false;
    private boolean cpuEnabled = false;
    private boolean captureEnabled = false;
    private boolean clipEnabled = false;
    private boolean deviceEnabled = false;
    private SharedPreferences prefs = null;
    NavColorReceiver receiver = null;
    View overlayView = null;
    WindowManager windowManager = null;
    WindowManager.LayoutParams layoutParams = null;
    LayoutInflater inflater = null;
    LinearLayout bottomLayout;
    LinearLayout rightLayout;
    RelativeLayout rootLayout, clipPanel;
    TextView circleText4;
    TextView clipLabelTop;
    TextView circleText3Second;
    private Handler handler;
    boolean stopped = false;
    ImageView iconLeft;
    ImageView circleButton2;
    ImageView bottomLeftButton;
    ImageView boostIcon;
    ImageView bottomIcon;
    ImageView extraButton;
    private MemoryService memoryService;
    private BatteryService batteryService;
    private CpuService cpuService;
    private CaptureButtonService captureButtonService;
    private ClipService clipService;
    private DeviceService deviceService;
    private LayerService2 layerService;

    public class LocalBinder extends Binder {
        SwipeService getService() {
            return SwipeService.this;
        }
    }

    /**
     * Closes the swipe view when a nav color change is broadcast. Before closing, it sends
     * navcolorfinish.
     */
    public class NavColorReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // While boost_syorityuu is true, the broadcast is ignored completely, so a boost in
            // progress is never cut off by a nav color change.
            if (!prefs.getBoolean("boost_syorityuu", false)) {
                Intent intent2 = new Intent();
                intent2.setAction("jp.gartenia.android.swipe_plus_navcolorfinish");
                sendBroadcast(intent2);
                try {
                    // Values 7 and 6 of hyoujityuu keep the view open. A missing key reads as 0,
                    // so the view closes.
                    if (prefs.getInt("hyoujityuu", 0) != 7 && prefs.getInt("hyoujityuu", 0) != 6) {
                        closeSwipeView();
                    }
                } catch (Exception e) {
                    e.getStackTrace();
                }
            }
        }
    }

    /**
     * Holds the back-key hookup for overlayView. The listener closes the swipe view on a back
     * press, except while a boost is running.
     */
    private final class BackKeyActivity extends Activity {
        public void setupKeyListener() {
            overlayView.setOnKeyListener(
                    new View.OnKeyListener() {
                        @Override
                        public boolean onKey(View v, int keyCode, KeyEvent event) {
                            if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_DOWN) {
                                // Same guard as NavColorReceiver: back is ignored while a boost is
                                // in progress.
                                if (!prefs.getBoolean("boost_syorityuu", false)) {
                                    closeSwipeView();
                                }
                            }
                            // Returning false leaves the back key unconsumed, so other listeners
                            // and the default handling still see it.
                            return false;
                        };
                    });

            // The view has to be focusable and hold focus, or it never gets key events and this
            // listener never fires.
            overlayView.setFocusableInTouchMode(true);
            overlayView.requestFocus();
        }
    }

    /**
     * Closes the swipe view. Each step has its own try/catch, so a failure in one step (a service
     * that was never bound, a view that was never inflated) does not stop the steps after it.
     * Nothing here is checked for null first; a null field just makes that one step fail quietly.
     */
    public void tearDown() {
        try {
            rotateAnimation.cancel();
        } catch (Exception e) {
            e.getStackTrace();
        }
        // The navcolorfinish broadcast goes out before any early return or stop, so listeners
        // always hear that the view is ending.
        Intent intent3 = new Intent();
        intent3.setAction("jp.gartenia.android.swipe_plus_navcolorfinish");
        sendBroadcast(intent3);
        try {
            Intent intent = new Intent(getApplicationContext(), BoosterService.class);
            stopService(intent);
        } catch (Exception e) {
            e.getStackTrace();
        }
        // Each info service is told to stop and then unbound, and only if its flag says it was
        // bound. Unbinding a service that was never bound would throw.
        try {
            if (memoryEnabled) {
                memoryService.stopSelfOnce();
                unbindMemoryService();
            }
        } catch (Exception e) {
            e.getStackTrace();
        }
        try {
            if (batteryEnabled) {
                batteryService.stopSelfOnce();
                unbindBatteryService();
            }
        } catch (Exception e) {
            e.getStackTrace();
        }
        try {
            if (cpuEnabled) {
                cpuService.stopSelfOnce();
                unbindCpuService();
            }
        } catch (Exception e) {
            e.getStackTrace();
        }
        try {
            if (captureEnabled) {
                captureButtonService.finishHidden();
                unbindAux1Service();
            }
        } catch (Exception e) {
            e.getStackTrace();
        }
        try {
            if (deviceEnabled) {
                deviceService.stopSelfOnce();
                unbindDeviceService();
            }
        } catch (Exception e) {
            e.getStackTrace();
        }
        try {
            // Once stopped is true, all of the view and theme work below is skipped. The
            // broadcast, the BoosterService stop and the unbinding of the enabled info services
            // above still run every time.
            if (!stopped) {
                // The pulse only plays when muki_kirikaetyuu2 is false. A missing key counts as
                // true, so there is no pulse by default.
                if (!prefs.getBoolean("muki_kirikaetyuu2", true)) {
                    YoYo.with(Techniques.Pulse).duration(200).playOn(bottomButton);
                }
                // The branch turns on clipEnabled. When it is false, the whole swipe view closes
                // and this service stops itself. When it is true, only the clip panel is closed
                // and the service keeps running.
                if (!clipEnabled) {
                    // The pref write runs on a separate thread. apply() already writes to disk in
                    // the background, so this only moves the edit() call off the calling thread.
                    Thread thread = new Thread(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                SharedPreferences.Editor editor = prefs.edit();
                                editor.putInt("hyoujityuu", 7);
                                editor.apply();
                            } catch (Exception e) {
                                e.getStackTrace();
                            }
                        }
                    });
                    thread.start();
                    // The theme is read once for every check. A missing key reads as 1, which
                    // gives the default drawables. Values outside 1 to 7 match no branch, and the
                    // images stay as they are.
                    if (themeStore.a("theme", 1) == 1) {
                        // Each setImageResource has its own try, so one null view does not stop
                        // the others from updating.
                        try {
                            bottomButton.setImageResource(R.drawable.circle_button_2);
                        } catch (Exception e) {
                            e.getStackTrace();
                        }
                        try {
                            circleButton2.setImageResource(R.drawable.circle_button);
                        } catch (Exception e) {
                            e.getStackTrace();
                        }
                        try {
                            bottomLeftButton.setImageResource(R.drawable.circle_button);
                        } catch (Exception e) {
                            e.getStackTrace();
                        }
                        try {
                            boostIcon.setImageResource(R.drawable.circle_button);
                        } catch (Exception e) {
                            e.getStackTrace();
                        }
                        try {
                            bottomIcon.setImageResource(R.drawable.circle_button);
                        } catch (Exception e) {
                            e.getStackTrace();
                        }
                        try {
                            extraButton.setImageResource(R.drawable.circle_button);
                        } catch (Exception e) {
                            e.getStackTrace();
                        }
                    }
                    if (themeStore.a("theme", 1) == 2) {
                        try {
                            bottomButton.setImageResource(R.drawable.circle_button_blue_2);
                        } catch (Exception e) {
                            e.getStackTrace();
                        }
                        try {
                            circleButton2.setImageResource(R.drawable.circle_button_blue);
                        } catch (Exception e) {
                            e.getStackTrace();
                        }
                        try {
                            bottomLeftButton.setImageResource(R.drawable.circle_button_blue);
                        } catch (Exception e) {
                            e.getStackTrace();
                        }
                        try {
                            boostIcon.setImageResource(R.drawable.circle_button_blue);
                        } catch (Exception e) {
                            e.getStackTrace();
                        }
                        try {
                            bottomIcon.setImageResource(R.drawable.circle_button_blue);
                        } catch (Exception e) {
                            e.getStackTrace();
                        }
                        try {
                            extraButton.setImageResource(R.drawable.circle_button_blue);
                        } catch (Exception e) {
                            e.getStackTrace();
                        }
                    }
                    if (themeStore.a("theme", 1) == 3) {
                        try {
                            bottomButton.setImageResource(R.drawable.circle_button_green_2);
                        } catch (Exception e) {
                            e.getStackTrace();
                        }
                        try {
                            circleButton2.setImageResource(R.drawable.circle_button_green);
                        } catch (Exception e) {
                            e.getStackTrace();
                        }
                        try {
                            bottomLeftButton.setImageResource(R.drawable.circle_button_green);
                        } catch (Exception e) {
                            e.getStackTrace();
                        }
                        try {
                            boostIcon.setImageResource(R.drawable.circle_button_green);
                        } catch (Exception e) {
                            e.getStackTrace();
                        }
                        try {
                            bottomIcon.setImageResource(R.drawable.circle_button_green);
                        } catch (Exception e) {
                            e.getStackTrace();
                        }
                        try {
                            extraButton.setImageResource(R.drawable.circle_button_green);
                        } catch (Exception e) {
                            e.getStackTrace();
                        }
                    }
                    if (themeStore.a("theme", 1) == 4) {
                        try {
                            bottomButton.setImageResource(R.drawable.circle_button_gray_2);
                        } catch (Exception e) {
                            e.getStackTrace();
                        }
                        try {
                            circleButton2.setImageResource(R.drawable.circle_button_gray);
                        } catch (Exception e) {
                            e.getStackTrace();
                        }
                        try {
                            bottomLeftButton.setImageResource(R.drawable.circle_button_gray);
                        } catch (Exception e) {
                            e.getStackTrace();
                        }
                        try {
                            boostIcon.setImageResource(R.drawable.circle_button_gray);
                        } catch (Exception e) {
                            e.getStackTrace();
                        }
                        try {
                            bottomIcon.setImageResource(R.drawable.circle_button_gray);
                        } catch (Exception e) {
                            e.getStackTrace();
                        }
                        try {
                            extraButton.setImageResource(R.drawable.circle_button_gray);
                        } catch (Exception e) {
                            e.getStackTrace();
                        }
                    }
                    if (themeStore.a("theme", 1) == 5) {
                        try {
                            bottomButton.setImageResource(R.drawable.circle_button_yellow_2);
                        } catch (Exception e) {
                            e.getStackTrace();
                        }
                        try {
                            circleButton2.setImageResource(R.drawable.circle_button_yellow);
                        } catch (Exception e) {
                            e.getStackTrace();
                        }
                        try {
                            bottomLeftButton.setImageResource(R.drawable.circle_button_yellow);
                        } catch (Exception e) {
                            e.getStackTrace();
                        }
                        try {
                            boostIcon.setImageResource(R.drawable.circle_button_yellow);
                        } catch (Exception e) {
                            e.getStackTrace();
                        }
                        try {
                            bottomIcon.setImageResource(R.drawable.circle_button_yellow);
                        } catch (Exception e) {
                            e.getStackTrace();
                        }
                        try {
                            extraButton.setImageResource(R.drawable.circle_button_yellow);
                        } catch (Exception e) {
                            e.getStackTrace();
                        }
                    }
                    if (themeStore.a("theme", 1) == 6) {
                        try {
                            bottomButton.setImageResource(R.drawable.circle_button_red_2);
                        } catch (Exception e) {
                            e.getStackTrace();
                        }
                        try {
                            circleButton2.setImageResource(R.drawable.circle_button_red);
                        } catch (Exception e) {
                            e.getStackTrace();
                        }
                        try {
                            bottomLeftButton.setImageResource(R.drawable.circle_button_red);
                        } catch (Exception e) {
                            e.getStackTrace();
                        }
                        try {
                            boostIcon.setImageResource(R.drawable.circle_button_red);
                        } catch (Exception e) {
                            e.getStackTrace();
                        }
                        try {
                            bottomIcon.setImageResource(R.drawable.circle_button_red);
                        } catch (Exception e) {
                            e.getStackTrace();
                        }
                        try {
                            extraButton.setImageResource(R.drawable.circle_button_red);
                        } catch (Exception e) {
                            e.getStackTrace();
                        }
                    }
                    if (themeStore.a("theme", 1) == 7) {
                        try {
                            bottomButton.setImageResource(R.drawable.circle_button_eme_2);
                        } catch (Exception e) {
                            e.getStackTrace();
                        }
                        try {
                            circleButton2.setImageResource(R.drawable.circle_button_eme);
                        } catch (Exception e) {
                            e.getStackTrace();
                        }
                        try {
                            bottomLeftButton.setImageResource(R.drawable.circle_button_eme);
                        } catch (Exception e) {
                            e.getStackTrace();
                        }
                        try {
                            boostIcon.setImageResource(R.drawable.circle_button_eme);
                        } catch (Exception e) {
                            e.getStackTrace();
                        }
                        try {
                            bottomIcon.setImageResource(R.drawable.circle_button_eme);
                        } catch (Exception e) {
                            e.getStackTrace();
                        }
                        try {
                            extraButton.setImageResource(R.drawable.circle_button_eme);
                        } catch (Exception e) {
                            e.getStackTrace();
                        }
                    }
                    Thread thread2 = new Thread(new Runnable() {
                        @Override
                        public void run() {
                            // ClipService is started only if it is not already running, so it
                            // outlives this service after stopSelf.
                            if (!isBoardServiceRunning()) {
                                try {
                                    startService(new Intent(getApplicationContext(), ClipService.class));
                                } catch (Exception e) {
                                    e.getStackTrace();
                                }
                            }
                        }
                    });
                    thread2.start();
                    try {
                        // If the layer service is not bound, layerService is null and this throws.
                        // The catch then starts LayerService2 as a started service, so the overlay
                        // can still be brought back.
                        layerService.showOverlay();
                    } catch (Exception e) {
                        startService(new Intent(getApplicationContext(), LayerService2.class));
                        e.getStackTrace();
                    }
                    // The home timer only starts when swipe_time is 1. The default of 3 means no
                    // timer unless the pref was set.
                    if (prefs.getInt("swipe_time", 3) == 1) {
                        try {
                            layerService.startHomeTimer();
                        } catch (Exception e) {
                            e.getStackTrace();
                        }
                    }
                    // The pending hide callback is only removed while the clip panel is visible.
                    // If the panel is hidden, hideRunnable is left posted on the handler.
                    if (clipPanel.isShown()) {
                        try {
                            handler.removeCallbacks(hideRunnable);
                        } catch (Exception e) {
                            e.getStackTrace();
                        }
                    }
                    // Unbinding runs on a background thread so it does not hold up the UI thread
                    // before stopSelf. The service flags may already have been unbound at the top
                    // of tearDown, so a second unbind is expected to throw here and is caught.
                    Thread thread3 = new Thread(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                unbindLayerService();
                            } catch (Exception e) {
                                e.getStackTrace();
                            }
                            try {
                                if (memoryEnabled) {
                                    unbindMemoryService();
                                }
                            } catch (Exception e) {
                                e.getStackTrace();
                            }
                            try {
                                if (batteryEnabled) {
                                    unbindBatteryService();
                                }
                            } catch (Exception e) {
                                e.getStackTrace();
                            }
                            try {
                                if (cpuEnabled) {
                                    unbindCpuService();
                                }
                            } catch (Exception e) {
                                e.getStackTrace();
                            }
                            try {
                                if (captureEnabled) {
                                    unbindAux1Service();
                                }
                            } catch (Exception e) {
                                e.getStackTrace();
                            }
                            try {
                                if (deviceEnabled) {
                                    unbindDeviceService();
                                }
                            } catch (Exception e) {
                                e.getStackTrace();
                            }
                        }
                    });
                    thread3.start();

                    // BoosterService was already stopped near the top. Stopping it again does
                    // nothing if it is not running.
                    try {
                        Intent intent = new Intent(getApplicationContext(), BoosterService.class);
                        stopService(intent);
                    } catch (Exception e) {
                        e.getStackTrace();
                    }
                    try {
                        stopSelf();
                    } catch (Exception e) {
                        e.getStackTrace();
                    }
                } else {
                    // Writes 0 to hyoujityuu, while the full-close path writes 7. NavColorReceiver
                    // leaves the view open while this value is 7 or 6.
                    Thread thread = new Thread(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                SharedPreferences.Editor editor = prefs.edit();
                                editor.putInt("hyoujityuu", 0);
                                editor.apply();
                            } catch (Exception e) {
                                e.getStackTrace();
                            }
                        }
                    });
                    thread.start();
                    // In clip mode only bottomButton is reset, and it gets the plain drawable, not
                    // the _2 variant used on full close.
                    try {
                        if (themeStore.a("theme", 1) == 1) {
                            bottomButton.setImageResource(R.drawable.circle_button);
                        }
                        if (themeStore.a("theme", 1) == 2) {
                            bottomButton.setImageResource(R.drawable.circle_button_blue);
                        }
                        if (themeStore.a("theme", 1) == 3) {
                            bottomButton.setImageResource(R.drawable.circle_button_green);
                        }
                        if (themeStore.a("theme", 1) == 4) {
                            bottomButton.setImageResource(R.drawable.circle_button_gray);
                        }
                        if (themeStore.a("theme", 1) == 5) {
                            bottomButton.setImageResource(R.drawable.circle_button_yellow);
                        }
                        if (themeStore.a("theme", 1) == 6) {
                            bottomButton.setImageResource(R.drawable.circle_button_red);
                        }
                        if (themeStore.a("theme", 1) == 7) {
                            bottomButton.setImageResource(R.drawable.circle_button_eme);
                        }
                    } catch (Exception e) {
                        e.getStackTrace();
                    }
                    // In clip mode only the clip service is closed and unbound. The other bindings
                    // and this service itself stay alive.
                    try {
                        clipService.closeService();
                    } catch (Exception e) {
                        e.getStackTrace();
                    }
                    Thread thread2 = new Thread(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                unbindClipService();
                            } catch (Exception e) {
                                e.getStackTrace();
                            }
                        }
                    });
                    thread2.start();
                }
            }
        } catch (Exception e) {
            e.getStackTrace();
        }
    }

}
