package jp.gartenia.android.swipe_plus;

import android.app.Activity;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.graphics.Point;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.view.Display;
import android.view.Gravity;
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
import java.util.Timer;

public class SwipeService extends Service {
    private final IBinder binder = new LocalBinder();
    LinearLayout innerLayout;
    RelativeLayout clipPanel;
    TextView clipLabelTop;
    ImageView button;
    ImageView iconLeft;
    ImageView boardIcon;
    ImageView bottomIcon;
    ImageView boostIcon;
    TextView circleText2;
    TextView circleText2Second;
    TextView batteryLabel;
    TextView circleText3Second;
    TextView circleText4;
    TextView bottomLabel;
    TextView clipLabelBottom;
    ImageView circleButton1;
    ImageView circleButton2;
    ImageView circleButton5Overlay;
    ImageView circleButton6Overlay;
    ImageView circleButton8Overlay;
    ImageView circleButton9Overlay;
    ImageView circleButton9Highlight;

    ImageView bottomButton;
    ImageView bottomLeftButton;
    TextView clipText;
    LinearLayout leftLayout;
    LinearLayout middleLayout;
    LinearLayout bottomLayout;
    LinearLayout allLayout;
    ImageView backgroundImage;
    boolean isPortrait = true;
    private SharedPreferences prefs = null;
    NavColorReceiver receiver = null;
    View overlayView = null;
    WindowManager windowManager = null;
    WindowManager.LayoutParams layoutParams = null;
    LayoutInflater inflater = null;
    WindowManager.LayoutParams filterParams = null;
    View filterView = null;
    RotateAnimation rotateAnimation;
    private Handler handler;
    private LayerService2 layerService;
    private boolean layerBound = false;
    Point screenSize = null;
    private boolean memoryEnabled = false;
    private boolean batteryEnabled = false;
    private boolean cpuEnabled = false;
    private boolean captureEnabled = false;
    private boolean clipEnabled = false;
    private boolean deviceEnabled = false;
    private boolean captureBound = false;
    private boolean boardBound = false;
    int mode = 0;
    net.grandcentrix.tray.a_2 themeStore;
    Timer pollTimer;

    // Closes the panel when the screen turns off
    BroadcastReceiver screenOffReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            try {
                closeSwipeView();
            } catch (Exception e) {
                e.getStackTrace();
            }
        }
    };

    public class LocalBinder extends Binder {
        SwipeService getService() {
            return SwipeService.this;
        }
    }

    void unbindLayerService() {
        if (layerBound) {
            unbindService(layerConnection);
            layerBound = false;
        }
    }
    void bindMemoryService() {
        Intent i = new Intent(this, MemoryService.class);
        bindService(i, memoryConnection, Context.BIND_AUTO_CREATE);
        memoryEnabled = true;
    }

    void unbindMemoryService() {
        if (memoryEnabled) {
            unbindService(memoryConnection);
            memoryEnabled = false;
        }
    }

    void bindBatteryService() {
        Intent i = new Intent(this, BatteryService.class);
        bindService(i, batteryConnection, Context.BIND_AUTO_CREATE);
        batteryEnabled = true;
    }

    void unbindBatteryService() {
        if (batteryEnabled) {
            unbindService(batteryConnection);
            batteryEnabled = false;
        }
    }

    void bindCpuService() {
        Intent i = new Intent(this, CpuService.class);
        bindService(i, cpuConnection, Context.BIND_AUTO_CREATE);
        cpuEnabled = true;
    }

    void unbindCpuService() {
        if (cpuEnabled) {
            unbindService(cpuConnection);
            cpuEnabled = false;
        }
    }

    void unbindAux1Service() {
        if (captureEnabled) {
            unbindService(captureButtonConnection);
            captureEnabled = false;
        }
    }
    void unbindAux2Service() {
        if (clipEnabled) {
            unbindService(clipConnection);
            clipEnabled = false;
        }
    }

    void bindDeviceService() {
        Intent i = new Intent(this, DeviceService.class);
        bindService(i, deviceConnection, Context.BIND_AUTO_CREATE);
        deviceEnabled = true;
    }

    void unbindDeviceService() {
        if (deviceEnabled) {
            unbindService(deviceConnection);
            deviceEnabled = false;
        }
    }

    void bindCaptureService() {
        if (!captureBound) {
            Intent i = new Intent(this, CaptureLinkService.class);
            bindService(i, captureLinkConnection, Context.BIND_AUTO_CREATE);
            captureBound = true;
        }
    }

    void unbindCaptureService() {
        if (captureBound) {
            unbindService(captureLinkConnection);
            captureBound = false;
        }
    }

    void bindBoardService() {
        if (!boardBound) {
            Intent i = new Intent(this, BoardService2.class);
            bindService(i, boardConnection, Context.BIND_AUTO_CREATE);
            boardBound = true;
        }
    }

    void unbindBoardService() {
        if (boardBound) {
            unbindService(boardConnection);
            boardBound = false;
        }
    }
    private boolean clipSettingBound = false;

    void bindClipSettingService() {
        if (!clipSettingBound) {
            Intent i = new Intent(this, ClipSettingService.class);
            bindService(i, clipSettingConnection, Context.BIND_AUTO_CREATE);
            clipSettingBound = true;
        }
    }

    void unbindClipSettingService() {
        if (clipSettingBound) {
            unbindService(clipSettingConnection);
            clipSettingBound = false;
        }
    }

    public class NavColorReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // While boost_syorityuu is set, closing system dialogs neither broadcasts the finish
            // action nor closes the panel.
            if (prefs.getBoolean("boost_syorityuu", false)) {
            } else {
                Intent startdash0 = new Intent();
                startdash0.setAction("jp.gartenia.android.swipe_plus_navcolorfinish");
                sendBroadcast(startdash0);
                try {
                    // The panel stays open on system-dialog close when hyoujityuu is 6 or 7, the
                    // clip-panel modes shown in onStartCommand.
                    if (!(prefs.getInt("hyoujityuu", 0) == 7 || prefs.getInt("hyoujityuu", 0) == 6)) {
                        closeSwipeView();
                    }
                } catch (Exception e) {
                    e.getStackTrace();
                }
            }
        }
    }

    /**
     * The key listener returns false, so the back key is never consumed and its ACTION_UP still
     * reaches other handlers.
     */
    private final class BackKeyActivity extends Activity {
        public void setupKeyListener() {
            overlayView.setOnKeyListener(new View.OnKeyListener() {
                @Override
                public boolean onKey(View v, int keyCode, KeyEvent event) {
                    if (keyCode == KeyEvent.KEYCODE_BACK) {
                        if (event.getAction() == KeyEvent.ACTION_DOWN) {
                            if (prefs.getBoolean("boost_syorityuu", false)) {
                            } else {
                                closeSwipeView();
                            }
                        }
                    }
                    return false;
                }
            });
            // The overlay must be focusable and hold focus, or it receives no key events.
            overlayView.setFocusableInTouchMode(true);
            overlayView.requestFocus();
        }
    }

    private DeviceService deviceService;
    private MemoryService memoryService;
    private BatteryService batteryService;
    private CpuService cpuService;

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        try {
            windowManager.removeView(filterView);
        } catch (Exception e) {
            e.getStackTrace();
        }
        try {
            windowManager.removeView(overlayView);
            windowManager = ((WindowManager) (getSystemService(
                    WINDOW_SERVICE)));
            Display display = windowManager.getDefaultDisplay();
            screenSize = new Point();
            display.getSize(screenSize);
        } catch (Exception e) {
            e.getStackTrace();
        }
        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            isPortrait = false;
            try {
                overlayView = inflater.inflate(
                        R.layout.swipe_service_land, null);
            } catch (Exception e) {
                e.getStackTrace();
            }
        } else {
            isPortrait = true;
            try {
                overlayView = inflater.inflate(
                        R.layout.swipe_service, null);
            } catch (Exception e) {
                e.getStackTrace();
            }
        }
        try {
            windowManager.addView(overlayView, layoutParams);
        } catch (Exception e) {
            e.getStackTrace();
        }

        // Views are looked up again because the re-inflated overlay replaces the old view tree.
        setupViews();

        // Each bound child service redraws its own view for the new orientation; a child whose
        // reference was never set throws, and that exception is swallowed here.
        try {
            if (memoryEnabled) {
                memoryService.recreateView();
            }
        } catch (Exception e) {
            e.getStackTrace();
        }
        try {
            if (batteryEnabled) {
                batteryService.showOverlay();
            }
        } catch (Exception e) {
            e.getStackTrace();
        }
        try {
            if (cpuEnabled) {
                cpuService.recreateView();
            }
        } catch (Exception e) {
            e.getStackTrace();
        }

        try {
            if (deviceEnabled) {
                deviceService.addDetailView();
            }
        } catch (Exception e) {
            e.getStackTrace();
        }
        super.onConfigurationChanged(newConfig);
    }
    @Override
    public void onCreate() {
        super.onCreate();
        themeStore = new net.grandcentrix.tray.a_2(this);
    }
    @Override
    public void onDestroy() {
        super.onDestroy();
        try {
            // rotateAnimation may never have been created, so this call can throw; it is caught so
            // the remaining cleanup in onDestroy still runs.
            rotateAnimation.cancel();
        } catch (Exception e) {
            e.getStackTrace();
        }
        try {
            // registered on the application context in onStartCommand
            getApplicationContext().unregisterReceiver(receiver);
        } catch (Exception e) {
            e.getStackTrace();
        }

        try {
            if(batteryReceiver != null) {
                unregisterReceiver(batteryReceiver);
            }
        } catch (Exception e) {
            e.getStackTrace();
        }
         try {
            if (screenOffReceiver != null) {
                unregisterReceiver(screenOffReceiver);
            }
        } catch (Exception e) {
            e.getStackTrace();
        }
        try {
            if (pollTimer != null) {
                pollTimer.cancel();
                pollTimer = null;
            }
        } catch (Exception e) {
            e.getStackTrace();
        }
        try {
            windowManager.removeView(overlayView);
        } catch (Exception e) {
            e.getStackTrace();
        }
        try {
            windowManager.removeView(filterView);
        } catch (Exception e) {
            e.getStackTrace();
        }
    }
    @Override
    public void onRebind(Intent intent) {
    }
    @Override
    public int onStartCommand(final Intent intent, int flags, int startId) {

// This whole setup block runs only on the first start, while inflater is still null; later starts
// skip it and go straight to registering the close-dialogs receiver and the delayed clip-panel
// check.
try {
 checkOverlayPermission();

    // Binding the layer service happens off the main thread, so layerService may still be null
    // when the delayed clip-panel runnable below reads it; an exception there ends only that
    // worker thread.
    new Thread(new Runnable() {
        @Override
        public void run() {
            try {
                if (!layerBound) {
                    bindLayerService();
                }
            } catch (Exception e) {
                e.getStackTrace();

            }
        }
    }).start();
    // Mode 4 is Context.MODE_MULTI_PROCESS, which makes this preference file reload from disk so
    // values written by other processes are seen.
    prefs = getSharedPreferences(
            "swipe", 4);

    if (inflater == null) {
        try {
            inflater = LayoutInflater
                    .from(this);

        } catch (Exception e) {
            // Throwable.getStackTrace only returns the frames, so every catch block of this form
            // swallows the failure and execution continues with whatever fields were already set.
            e.getStackTrace();
        }
        try {
            layoutParams = new WindowManager.LayoutParams(
                    WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT,
                    WindowManager.LayoutParams.TYPE_SYSTEM_ALERT,
                    WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS
                            | WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED
                            | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL,
                    PixelFormat.TRANSLUCENT);
            layoutParams.gravity = Gravity.CENTER;
        } catch (Exception e) {
            e.getStackTrace();
        }
        try {
            windowManager = ((WindowManager) (getSystemService(
                    WINDOW_SERVICE)));
        } catch (Exception e) {
            e.getStackTrace();
        }

        try {
            if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
                isPortrait = false;
                try {
                    overlayView = inflater.inflate(
                            R.layout.swipe_service_land, null);
                } catch (Exception e) {
                    e.getStackTrace();
                }
            } else {
                isPortrait = true;
                try {
                    overlayView = inflater.inflate(
                            R.layout.swipe_service, null);
                } catch (Exception e) {
                    e.getStackTrace();
                }
            }
        } catch (Exception e) {
            e.getStackTrace();
        }
        try {
            windowManager.addView(overlayView, layoutParams);
        } catch (Exception e) {
            e.getStackTrace();

        }
        // dark filter layer shown together with the panel
        filterParams = new WindowManager.LayoutParams(
                WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT,
                0, prefs.getInt("metrics_height", 0) - prefs.getInt("status_bar_size", 0),
                WindowManager.LayoutParams.TYPE_SYSTEM_OVERLAY,
                WindowManager.LayoutParams.FLAG_LAYOUT_INSET_DECOR
                        | WindowManager.LayoutParams.FLAG_FULLSCREEN
                        | WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS
                        | WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE
                        | WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
                PixelFormat.TRANSLUCENT);
        filterParams.gravity = Gravity.CENTER;
        // Unlike the surrounding steps, this inflate and addView have no local catch, so a failure
        // here skips everything up to the outer catch, including setupViews and the animations.
        filterView = inflater.inflate(R.layout.filter_service, null);
        windowManager.addView(filterView, filterParams);
        allLayout = (LinearLayout) (filterView.findViewById(R.id.zentai));
        // The filter layer is opaque black as set here; the fade on backgroundImage happens in the
        // overlay, not on this layer.
        allLayout.setBackgroundColor(
                Color.parseColor("#000000"));
        // setupViews must run after overlayView is added, because the visibility calls below use
        // the views it looks up; if it leaves any of them null, the outer catch stops the rest of
        // this block.
        setupViews();
        // These views start hidden and are shown again by the runnable posted with a 301 ms delay,
        // one millisecond after the 300 ms entrance animations end.
        iconLeft.setVisibility(View.INVISIBLE);
        circleButton2.setVisibility(View.INVISIBLE);
        circleButton6Overlay.setVisibility(View.INVISIBLE);
        circleButton8Overlay.setVisibility(View.INVISIBLE);
        boardIcon.setVisibility(View.INVISIBLE);
        circleButton9Overlay.setVisibility(View.INVISIBLE);
        circleButton9Highlight.setVisibility(View.INVISIBLE);
        circleText2.setVisibility(View.INVISIBLE);
        circleText2Second.setVisibility(View.INVISIBLE);
        batteryLabel.setVisibility(View.INVISIBLE);
        circleText3Second.setVisibility(View.INVISIBLE);
        circleText4.setVisibility(View.INVISIBLE);
        bottomLabel.setVisibility(View.INVISIBLE);

        // Registering the screen-off and battery receivers is done on a worker thread; onDestroy
        // unregisters both from this service context, matching where they are registered.
        new Thread(new Runnable() {
            @Override
            public void run() {
                IntentFilter filter = new IntentFilter(Intent.ACTION_SCREEN_OFF);
                try {
                    registerReceiver(screenOffReceiver, filter);
                } catch (Exception e) {
                    e.getStackTrace();
                }
                IntentFilter filter2 = new IntentFilter();
                try {
                    filter2.addAction(Intent.ACTION_BATTERY_CHANGED);
                    registerReceiver(batteryReceiver, filter2);
                } catch (Exception e) {
                    e.getStackTrace();
                }
            }
        }).start();


        // The 1 ms delay defers the animations until after this call returns, so they play on a
        // laid-out overlay rather than during inflation.
        new android.os.Handler().postDelayed(
                new Runnable() {
                    public void run() {

                        YoYo.with(Techniques.FadeIn)
                                .duration(300)
                                .playOn(backgroundImage);
                        // Portrait and landscape layouts animate bottomLayout differently: Landing
                        // in portrait, a plain FadeIn in landscape.
                        if (isPortrait) {
                            YoYo.with(Techniques.Landing)
                                    .duration(300)
                                    .playOn(bottomLayout);
                        }
                        if (!isPortrait) {
                            YoYo.with(Techniques.FadeIn)
                                    .duration(300)
                                    .playOn(bottomLayout);
                        }
                        // Polling starts only once the entrance animation has been scheduled, so
                        // no data updates reach views before they begin to appear.
                        startPolling();
                    }
                },
                1);

        new android.os.Handler().postDelayed(
                new Runnable() {
                    public void run() {
                        circleText2.setVisibility(View.VISIBLE);
                        circleText2Second.setVisibility(View.VISIBLE);
                        iconLeft.setVisibility(View.VISIBLE);
                        circleButton2.setVisibility(View.VISIBLE);
                        circleButton6Overlay.setVisibility(View.VISIBLE);
                        circleButton8Overlay.setVisibility(View.VISIBLE);
                        boardIcon.setVisibility(View.VISIBLE);
                        circleButton9Overlay.setVisibility(View.VISIBLE);
                        circleButton9Highlight.setVisibility(View.VISIBLE);
                        batteryLabel.setVisibility(View.VISIBLE);
                        circleText3Second.setVisibility(View.VISIBLE);
                        circleText4.setVisibility(View.VISIBLE);
                        bottomLabel.setVisibility(View.VISIBLE);
                    }
                },
                301);

    }
} catch (Exception e) {
    e.getStackTrace();
}

        // A new NavColorReceiver is created and registered on every start, even on repeat starts,
        // and onDestroy unregisters only the last one held in receiver.
        receiver = new NavColorReceiver();

        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("android.intent.action.CLOSE_SYSTEM_DIALOGS");
        // This receiver is on the application context, so onDestroy must unregister it through
        // getApplicationContext() rather than through the service.
        getApplicationContext().registerReceiver(
                receiver, intentFilter);

        new android.os.Handler().postDelayed(
                new Runnable() {
                    public void run() {
                        // hyoujityuu values 6 and 7 select the two clip-panel variants;
                        // NavColorReceiver also leaves the panel open for these two values when
                        // system dialogs close.
                        if (prefs.getInt("hyoujityuu", 0) == 6) {
                            clipPanel.setVisibility(View.VISIBLE);
                            clipText.setText(getString(R.string.te105));

                            try {
                                YoYo.with(Techniques.SlideInUp)
                                        .duration(300)
                                        .playOn(clipPanel);
                            } catch (Exception e) {
                                e.getStackTrace();
                            }


                            try {
                                // A new Handler is created each time, so hideRunnable is posted on
                                // whichever handler was made last, and the panel auto-hides 2300
                                // ms after the 300 ms slide-in starts.
                                handler = new android.os.Handler();
                            } catch (Exception e) {
                                e.getStackTrace();
                            }
                            try {
                                handler.postDelayed(hideRunnable, 2300);
                            } catch (Exception e) {
                                e.getStackTrace();
                            }

                            new Thread(new Runnable() {
                                @Override
                                public void run() {
                                       // layerService is set by the asynchronous bind started
                                       // above; if that bind has not completed, this throws and
                                       // ends the thread before the capture services are stopped.
                                       layerService.prepareCaptureMode();
                                       // Capture4DetectService and CaptureButtonService are
                                       // stopped while this panel is shown; CaptureLinkService is
                                       // bound to instead, but only if it is already running.
                                       if (isCapture4DetectRunning()) {
                                           stopService(new Intent(getApplicationContext(), Capture4DetectService.class));
                                       }
                                        if (isCaptureLinkRunning()) {
                                            if (!captureBound) {
                                                bindCaptureService();
                                            }
                                        }
                                    stopService(new Intent(getApplicationContext(), CaptureButtonService.class));
                                }
                            }).start();
                        }
                        if (prefs.getInt("hyoujityuu", 0) == 7) {
                            // The clip notification defaults to on, and is skipped whenever the
                            // board service is running.
                            if (prefs.getBoolean("clip_notifi", true) && !isBoardServiceRunning()) {
                                layerService.showClipNotification();
                            }
                            clipPanel.setVisibility(View.VISIBLE);
                            clipText.setText(getString(R.string.te106));

                            try {
                                YoYo.with(Techniques.SlideInUp)
                                        .duration(300)
                                        .playOn(clipPanel);
                            } catch (Exception e) {
                                e.getStackTrace();
                            }


                            try {
                                handler = new android.os.Handler();
                            } catch (Exception e) {
                                e.getStackTrace();
                            }
                            try {
                                handler.postDelayed(hideRunnable, 2300);
                            } catch (Exception e) {
                                e.getStackTrace();
                            }
                            new Thread(new Runnable() {
                                @Override
                                public void run() {
                                        if (isBoardServiceRunning()) {
                                            if (!boardBound) {
                                                bindBoardService();
                                            }
                                        }
                                        if (isClipSettingRunning()) {
                                            if (!clipSettingBound) {
                                                bindClipSettingService();
                                            }
                                        }
                                        // ClipService is stopped only when the board service is
                                        // not running; the board and clip-setting services are
                                        // bound only if they are already running.
                                        if (!isBoardServiceRunning()) {
                                            stopService(new Intent(getApplicationContext(), ClipService.class));
                                        }
                                }
                            }).start();

                        }
                    }
                }, 1);

        // START_NOT_STICKY means the system does not restart this service on its own after killing
        // it, so the overlay comes back only through a new start request.
        return START_NOT_STICKY;

    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true makes the system call onRebind, which is empty, when a client binds
        // again.
        return true;
    }
}
