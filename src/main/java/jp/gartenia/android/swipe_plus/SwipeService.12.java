package jp.gartenia.android.swipe_plus;

import android.app.Activity;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Point;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.daimajia.androidanimations.library.Techniques;
import com.daimajia.androidanimations.library.YoYo;

public class SwipeService extends Service {

    net.grandcentrix.tray.a_2 themeStore;





    RotateAnimation rotateAnimation;

    int mode = 0;


    private MemoryService memoryService;
    private boolean memoryEnabled = false;

    private CpuService cpuService;
    private boolean cpuEnabled = false;

    private BatteryService batteryService;
    private boolean batteryEnabled = false;

    private DeviceService deviceService;
    private boolean deviceEnabled = false;


    private CaptureButtonService captureButtonService;
    private boolean captureEnabled = false;

    private ClipService clipService;
    private boolean clipEnabled = false;



    private SharedPreferences prefs = null;


    View overlayView = null;
    WindowManager windowManager = null;
    WindowManager.LayoutParams layoutParams = null;
    LinearLayout bottomLayout;
    LayoutInflater inflater = null;
    Point screenSize = null;



    LinearLayout middleLayout;
    ImageView iconLeft;

    ImageView circleButton2;



    ImageView boostIcon;
    LinearLayout leftLayout;
    LinearLayout rightLayout;

    ImageView bottomLeftButton;

    ImageView bottomIcon;

    ImageView bottomButton;

    ImageView extraButton;
    ImageView circleButton9Overlay;



    // Stops the other monitors, then switches the CPU monitor off when it runs, or on when it does not
    public void toggleCpuMonitor() {


        try {
            // Any rotation left from an earlier start is cancelled first. On the first call the
            // field is still null, and the catch absorbs that so the stop steps below still run.
            rotateAnimation.cancel();
        } catch (Exception e) {
            e.getStackTrace();
        }

        try {
            Intent serviceIntent = new Intent(getApplicationContext(), BoosterService.class);
            stopService(serviceIntent);
        } catch (Exception e) {
            e.getStackTrace();
        }

        // Each other monitor is released before it is unbound, and only when its flag says it is
        // on. Each one has its own try block, so a failure in one does not skip the others.
        try {
            if (memoryEnabled) {
                memoryService.release();
                unbindMemoryService();
            }
        } catch (Exception e) {
            e.getStackTrace();
        }

        try {
            if (batteryEnabled) {
                batteryService.release();
                unbindBatteryService();
            }
        } catch (Exception e) {
            e.getStackTrace();
        }

        try {
            if (captureEnabled) {
                captureButtonService.release();
                unbindCaptureButtonService();
            }
        } catch (Exception e) {
            e.getStackTrace();
        }

        try {
            if (clipEnabled) {
                clipService.release();
                unbindClipService();
            }
        } catch (Exception e) {
            e.getStackTrace();
        }

        try {
            if (deviceEnabled) {
                deviceService.release();
                unbindDeviceService();
            }
        } catch (Exception e) {
            e.getStackTrace();
        }

        try {
            // Once the service is marked stopped, only the teardown above runs. No view is touched
            // and the CPU monitor is neither started nor stopped.
            if (stopped) return;

            // The pulse plays only when this flag is stored as false. An unset key reads as true,
            // so no pulse plays until it is written.
            if (!prefs.getBoolean("muki_kirikaetyuu2", true)) {
                YoYo.with(Techniques.Pulse).duration(200).playOn(circleButton9Overlay);
            }

            // A false flag means the CPU monitor is off, so this branch starts it. The else branch
            // stops it and returns before the start code.
            if (!cpuEnabled) {
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            // Writes 4 while the monitor is being shown. The else branch writes 0
                            // when it is closed, and NavColorReceiver skips closing the view only
                            // for values 6 and 7.
                            SharedPreferences.Editor editor = prefs.edit();
                            editor.putInt("hyoujityuu", 4);
                            editor.apply();
                        } catch (Exception e) {
                            e.getStackTrace();
                        }
                    }
                }).start();
            } else {
                new Thread(new Runnable() {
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
                }).start();
                try {
                    // The seven comparisons pick one colour set for values 1 to 7. Any other
                    // result leaves the current image, and the default argument is 1.
                    if (themeStore.a("theme", 1) == 1)
                        circleButton9Overlay.setImageResource(R.drawable.circle_button);

                    if (themeStore.a("theme", 1) == 2)
                        circleButton9Overlay.setImageResource(R.drawable.circle_button_blue);

                    if (themeStore.a("theme", 1) == 3)
                        circleButton9Overlay.setImageResource(R.drawable.circle_button_green);

                    if (themeStore.a("theme", 1) == 4)
                        circleButton9Overlay.setImageResource(R.drawable.circle_button_gray);

                    if (themeStore.a("theme", 1) == 5)
                        circleButton9Overlay.setImageResource(R.drawable.circle_button_yellow);

                    if (themeStore.a("theme", 1) == 6)
                        circleButton9Overlay.setImageResource(R.drawable.circle_button_red);

                    if (themeStore.a("theme", 1) == 7)
                        circleButton9Overlay.setImageResource(R.drawable.circle_button_eme);
                } catch (Exception e) {
                    e.getStackTrace();
                }
                // The service is released here, before the delayed unbind below, so the unbind
                // never runs on a service that is still active.
                try {
                    cpuService.release();
                } catch (Exception e) {
                    e.getStackTrace();
                }


                // The unbind waits 200 ms after release and then runs on its own thread. The
                // Handler is created on the calling thread, so that thread needs a Looper.
                new Handler().postDelayed(new Runnable() {
                    public void run() {
                        new Thread(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    unbindCpuService();
                                } catch (Exception e) {
                                    e.getStackTrace();
                                }


                            }
                        }).start();
                    }
                }, 200);

                // Without this return the stop path would fall through and restart the monitor at
                // once.
                return;
            }


            try {
                // The overlay button gets the "_2" variant of the chosen colour and the other
                // buttons get the plain variant. Each of the other buttons has its own try, so a
                // button that was never inflated does not stop the rest from being updated.
                if (themeStore.a("theme", 1) == 1) {
                    circleButton9Overlay.setImageResource(R.drawable.circle_button_2);

                    try { circleButton2.setImageResource(R.drawable.circle_button); } catch (Exception e) { e.getStackTrace(); }

                    try { bottomLeftButton.setImageResource(R.drawable.circle_button); } catch (Exception e) { e.getStackTrace(); }

                    try { bottomIcon.setImageResource(R.drawable.circle_button); } catch (Exception e) { e.getStackTrace(); }

                    try { bottomButton.setImageResource(R.drawable.circle_button); } catch (Exception e) { e.getStackTrace(); }

                    try { extraButton.setImageResource(R.drawable.circle_button); } catch (Exception e) { e.getStackTrace(); }
                }


                if (themeStore.a("theme", 1) == 2) {
                    circleButton9Overlay.setImageResource(R.drawable.circle_button_blue_2);

                    try { circleButton2.setImageResource(R.drawable.circle_button_blue); } catch (Exception e) { e.getStackTrace(); }

                    try { bottomLeftButton.setImageResource(R.drawable.circle_button_blue); } catch (Exception e) { e.getStackTrace(); }

                    try { bottomIcon.setImageResource(R.drawable.circle_button_blue); } catch (Exception e) { e.getStackTrace(); }

                    try { bottomButton.setImageResource(R.drawable.circle_button_blue); } catch (Exception e) { e.getStackTrace(); }

                    try { extraButton.setImageResource(R.drawable.circle_button_blue); } catch (Exception e) { e.getStackTrace(); }
                }

                if (themeStore.a("theme", 1) == 3) {
                    circleButton9Overlay.setImageResource(R.drawable.circle_button_green_2);

                    try { circleButton2.setImageResource(R.drawable.circle_button_green); } catch (Exception e) { e.getStackTrace(); }

                    try { bottomLeftButton.setImageResource(R.drawable.circle_button_green); } catch (Exception e) { e.getStackTrace(); }

                    try { bottomIcon.setImageResource(R.drawable.circle_button_green); } catch (Exception e) { e.getStackTrace(); }

                    try { bottomButton.setImageResource(R.drawable.circle_button_green); } catch (Exception e) { e.getStackTrace(); }

                    try { extraButton.setImageResource(R.drawable.circle_button_green); } catch (Exception e) { e.getStackTrace(); }
                }

                if (themeStore.a("theme", 1) == 4) {
                    circleButton9Overlay.setImageResource(R.drawable.circle_button_gray_2);

                    try { circleButton2.setImageResource(R.drawable.circle_button_gray); } catch (Exception e) { e.getStackTrace(); }

                    try { bottomLeftButton.setImageResource(R.drawable.circle_button_gray); } catch (Exception e) { e.getStackTrace(); }

                    try { bottomIcon.setImageResource(R.drawable.circle_button_gray); } catch (Exception e) { e.getStackTrace(); }

                    try { bottomButton.setImageResource(R.drawable.circle_button_gray); } catch (Exception e) { e.getStackTrace(); }

                    try { extraButton.setImageResource(R.drawable.circle_button_gray); } catch (Exception e) { e.getStackTrace(); }
                }

                if (themeStore.a("theme", 1) == 5) {
                    circleButton9Overlay.setImageResource(R.drawable.circle_button_yellow_2);

                    try { circleButton2.setImageResource(R.drawable.circle_button_yellow); } catch (Exception e) { e.getStackTrace(); }

                    try { bottomLeftButton.setImageResource(R.drawable.circle_button_yellow); } catch (Exception e) { e.getStackTrace(); }

                    try { bottomIcon.setImageResource(R.drawable.circle_button_yellow); } catch (Exception e) { e.getStackTrace(); }

                    try { bottomButton.setImageResource(R.drawable.circle_button_yellow); } catch (Exception e) { e.getStackTrace(); }

                    try { extraButton.setImageResource(R.drawable.circle_button_yellow); } catch (Exception e) { e.getStackTrace(); }
                }

                if (themeStore.a("theme", 1) == 6) {
                    circleButton9Overlay.setImageResource(R.drawable.circle_button_red_2);

                    try { circleButton2.setImageResource(R.drawable.circle_button_red); } catch (Exception e) { e.getStackTrace(); }

                    try { bottomLeftButton.setImageResource(R.drawable.circle_button_red); } catch (Exception e) { e.getStackTrace(); }

                    try { bottomIcon.setImageResource(R.drawable.circle_button_red); } catch (Exception e) { e.getStackTrace(); }

                    try { bottomButton.setImageResource(R.drawable.circle_button_red); } catch (Exception e) { e.getStackTrace(); }

                    try { extraButton.setImageResource(R.drawable.circle_button_red); } catch (Exception e) { e.getStackTrace(); }
                }

                if (themeStore.a("theme", 1) == 7) {
                    circleButton9Overlay.setImageResource(R.drawable.circle_button_eme_2);

                    try { circleButton2.setImageResource(R.drawable.circle_button_eme); } catch (Exception e) { e.getStackTrace(); }

                    try { bottomLeftButton.setImageResource(R.drawable.circle_button_eme); } catch (Exception e) { e.getStackTrace(); }

                    try { bottomIcon.setImageResource(R.drawable.circle_button_eme); } catch (Exception e) { e.getStackTrace(); }

                    try { bottomButton.setImageResource(R.drawable.circle_button_eme); } catch (Exception e) { e.getStackTrace(); }

                    try { extraButton.setImageResource(R.drawable.circle_button_eme); } catch (Exception e) { e.getStackTrace(); }
                }

            } catch (Exception e) {
                e.getStackTrace();
            }


            // The delay of 200 ms lets the overlay be laid out before its size is read. The pivot
            // is half the width and height, so a 120 by 120 view turns around (60, 60). A width
            // still at 0 would put the pivot at the corner.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    try {
                        rotateAnimation = new RotateAnimation(
                                0, 360,
                                circleButton9Overlay.getWidth() / 2,
                                circleButton9Overlay.getHeight() / 2);
                        // One full turn takes 2800 ms at constant speed and repeats until
                        // cancelled. Cancelling happens at the top of the next toggle call.
                        rotateAnimation.setRepeatCount(RotateAnimation.INFINITE);
                        rotateAnimation.setInterpolator(new LinearInterpolator());
                        rotateAnimation.setFillAfter(true);
                        rotateAnimation.setDuration(2800);
                        circleButton9Overlay.startAnimation(rotateAnimation);
                    } catch (Exception e) {
                        e.getStackTrace();
                    }
                }
            }, 200);
            // The service is started before it is bound, so it is not tied only to the binding.
            // Both calls run off the calling thread.
            new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        Intent serviceIntent = new Intent(getApplicationContext(), CpuService.class);
                        startService(serviceIntent);
                    } catch (Exception e) {
                        e.getStackTrace();
                    }
                    try {
                        bindCpuService();
                    } catch (Exception e) {
                        e.getStackTrace();
                    }

                }
            }).start();
        } catch (Exception e) {
            e.getStackTrace();
        }


    }


    /**
     * When true, toggleCpuMonitor still releases the other monitors but returns before changing
     * any view or the CPU monitor.
     */
    boolean stopped = false;

    /**
     * Reacts only while "boost_syorityuu" is false. It first sends the finish action and then
     * closes the swipe view, unless "hyoujityuu" is 6 or 7.
     */
    public class NavColorReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {

            if (!prefs.getBoolean("boost_syorityuu", false)) {


                // The finish broadcast is sent even when the view stays open because "hyoujityuu"
                // is 6 or 7.
                Intent serviceIntent = new Intent();
                serviceIntent.setAction("jp.gartenia.android.swipe_plus_navcolorfinish");
                sendBroadcast(serviceIntent);


                try {
                    // Any exception, such as prefs still being null, is caught, so the broadcast
                    // above has already gone out whatever happens here.
                    if (prefs.getInt("hyoujityuu", 0) != 7) {
                        if (prefs.getInt("hyoujityuu", 0) != 6) {


                            closeSwipeView();
                        }


                    }
                } catch (Exception e) {
                    e.getStackTrace();
                }
            }

        }
    }


    /**
     * Back key handling is attached to overlayView. The view must exist before setupKeyListener is
     * called.
     */
    private final class BackKeyActivity extends android.app.Activity {

        public void setupKeyListener() {
            overlayView.setOnKeyListener(new View.OnKeyListener() {
                @Override
                public boolean onKey(View v, int keyCode, android.view.KeyEvent event) {
                    if (keyCode == KeyEvent.KEYCODE_BACK) {
                        if (event.getAction() == KeyEvent.ACTION_DOWN) {


                            // Back does nothing while "boost_syorityuu" is true. Only ACTION_DOWN
                            // is handled, so the view closes once per press and not again on
                            // release.
                            if (!prefs.getBoolean("boost_syorityuu", false)) {


                                closeSwipeView();
                            }
                        }
                    }
                    // Returning false leaves the event unconsumed, so other handlers still receive
                    // the back key.
                    return false;
                }
            });
            // The overlay must be focusable in touch mode and hold focus, or its OnKeyListener is
            // not given key events.
            overlayView.setFocusableInTouchMode(true);
            overlayView.requestFocus();
        }
    }


}
