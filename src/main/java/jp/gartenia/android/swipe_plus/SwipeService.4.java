package jp.gartenia.android.swipe_plus;

import android.app.Activity;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.daimajia.androidanimations.library.Techniques;
import com.daimajia.androidanimations.library.YoYo;

public class SwipeService extends Service {

    private MemoryService memoryService;
    private BatteryService batteryService;
    private CpuService cpuService;
    private CaptureButtonService captureButtonService;
    private ClipService clipService;
    private DeviceService deviceService;

    LinearLayout leftLayout,rootLayout,middleLayout,bottomLayout;
    ImageView circleButton1,iconLeft,circleButton2,bottomLeftButton,boostIcon,
            bottomIcon,bottomButton,extraButton,circleButton9;
    TextView circleText4,statusText,bottomLabel;

    int mode = 0;

    RotateAnimation rotateAnimation;
    private boolean memoryEnabled = false;
    private boolean batteryEnabled = false;
    private boolean cpuEnabled = false;
    private boolean captureEnabled = false;
    private boolean clipEnabled = false;
    private boolean deviceEnabled = false;
    net.grandcentrix.tray.a_2 themeStore;
    private SharedPreferences prefs = null;

    View overlayView = null;
    WindowManager windowManager = null;
    WindowManager.LayoutParams layoutParams = null;
    LayoutInflater inflater = null;
    boolean stopped = false;

    /**
     * The key listener is attached to the overlay view, so it reaches this service's fields
     * through the outer instance.
     */
    private final class BackKeyActivity extends Activity {
        public void setupKeyListener() {
            overlayView.setOnKeyListener(new View.OnKeyListener() {
                @Override
                public boolean onKey(View v, int keyCode, KeyEvent event) {
                    // Only the back key's down event closes the view, and only while the boost
                    // flag is unset. Returning false leaves the event unconsumed.
                    if (keyCode == KeyEvent.KEYCODE_BACK) {
                        if (event.getAction() == KeyEvent.ACTION_DOWN) {
                            if (!prefs.getBoolean("boost_syorityuu", false)) {
                                closeSwipeView();
                            }
                        }
                    }
                    return false;
                }
            });
            // The view must be focusable in touch mode and hold focus, or it never receives key
            // events.
            overlayView.setFocusableInTouchMode(true);
            overlayView.requestFocus();
        }
    }
    /**
     * Stops the spin and the booster, then releases and unbinds each monitor whose flag is set.
     * Unless the service is stopped, it then toggles the device feature. Every step is guarded on
     * its own, so a null service or view never aborts the steps after it.
     */
    public void resetOverlay() {
        // rotateAnimation is null until the first delayed spin has run, so the cancel call is
        // guarded.
        try {
            rotateAnimation.cancel();
        } catch (Exception e) {
            e.getStackTrace();
        }
        try {

            stopService(new Intent(getApplicationContext(), BoosterService.class));
        } catch (Exception e) {
            e.getStackTrace();
        }
        // The release call comes before the unbind so the service can clean up while it is still
        // bound; the same order is used for each monitor below.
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
            if (cpuEnabled) {
                cpuService.release();
                unbindCpuService();
            }
        } catch (Exception e) {
            e.getStackTrace();
        }
        try {
            if (captureEnabled) {
                captureButtonService.release();
                unbindAux1Service();
            }
        } catch (Exception e) {
            e.getStackTrace();
        }
        try {
            if (clipEnabled) {
                clipService.release();
                unbindAux2Service();
            }
        } catch (Exception e) {
            e.getStackTrace();
        }
        try {
            // Once the service is marked stopped, everything below is skipped, but the monitor
            // services above have already been released and unbound.
            if (stopped) {
               return;
            }
            // The pulse plays only when this preference is explicitly false; a missing key counts
            // as true and skips the pulse.
            if (!prefs.getBoolean("muki_kirikaetyuu2", true)) {
                YoYo.with(Techniques.Pulse).duration(200).playOn(extraButton);
            }
            // The deviceEnabled flag chooses the direction: when it is false, this branch turns
            // the device feature on, and the else branch turns it off.
            if (!deviceEnabled) {
                // The preference write runs on a worker thread so the UI thread never waits on the
                // editor; apply() is asynchronous, so a reader on another thread may still see the
                // old value for a moment.
                new Thread(new Runnable() {
                    public void run() {
                        try {
                            SharedPreferences.Editor editor2 = prefs.edit();
                            // A display state of 8 is stored while the device feature is active.
                            // The else branch resets it to 0, and NavColorReceiver compares this
                            // key against 6 and 7.
                            editor2.putInt("hyoujityuu", 8);
                            editor2.apply();
                        } catch (Exception e) {
                            e.getStackTrace();
                        }
                    }
                }).start();
                try {
                    // Each block runs only when the call returns the matching number from 1 to 7.
                    // Any other value leaves every image unchanged. The call is repeated for each
                    // block, so a value that changed in between could apply two blocks or none.
                    if (themeStore.a("theme", 1) == 1) {
                        extraButton.setImageResource(R.drawable.circle_button_2);
                        // Each sibling image sits in its own try, so one failing view does not
                        // stop the remaining buttons from being re-skinned.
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
                            bottomButton.setImageResource(R.drawable.circle_button);
                        } catch (Exception e) {
                            e.getStackTrace();
                        }
                    }
                    if (themeStore.a("theme", 1) == 2) {
                        extraButton.setImageResource(R.drawable.circle_button_blue_2);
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
                            bottomButton.setImageResource(R.drawable.circle_button_blue);
                        } catch (Exception e) {
                            e.getStackTrace();
                        }
                    }
                    if (themeStore.a("theme", 1) == 3) {
                        extraButton.setImageResource(R.drawable.circle_button_green_2);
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
                            bottomButton.setImageResource(R.drawable.circle_button_green);
                        } catch (Exception e) {
                            e.getStackTrace();
                        }
                    }
                    if (themeStore.a("theme", 1) == 4) {
                        extraButton.setImageResource(R.drawable.circle_button_gray_2);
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
                            bottomButton.setImageResource(R.drawable.circle_button_gray);
                        } catch (Exception e) {
                            e.getStackTrace();
                        }
                    }
                    if (themeStore.a("theme", 1) == 5) {
                        extraButton.setImageResource(R.drawable.circle_button_yellow_2);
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

                            bottomButton.setImageResource(R.drawable.circle_button_yellow);
                        } catch (Exception e) {
                            e.getStackTrace();
                        }
                    }
                    if (themeStore.a("theme", 1) == 6) {
                        extraButton.setImageResource(R.drawable.circle_button_red_2);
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

                            bottomButton.setImageResource(R.drawable.circle_button_red);
                        } catch (Exception e) {
                            e.getStackTrace();
                        }
                    }
                    if (themeStore.a("theme", 1) == 7) {
                        extraButton.setImageResource(R.drawable.circle_button_eme_2);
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
                            bottomButton.setImageResource(R.drawable.circle_button_eme);
                        } catch (Exception e) {
                            e.getStackTrace();
                        }
                    }
                } catch (Exception e) {
                    e.getStackTrace();
                }
                // A Handler with no arguments binds to the calling thread's looper, so
                // resetOverlay must be called on a thread that has one.
                Handler mainHandler2 = new Handler();
                mainHandler2.postDelayed(new Runnable() {
                    public void run() {
                        try {
                            // The pivot is half the button's current width and height, so the spin
                            // turns around its centre; it runs 200 ms after the pulse because the
                            // size read here is only meaningful once the button has been laid out.
                            rotateAnimation = new RotateAnimation(0.0f, 360.0f, extraButton.getWidth() / 2, extraButton.getHeight() / 2);
                            // With an infinite repeat the spin never stops by itself, and only
                            // rotateAnimation.cancel() at the start of resetOverlay or
                            // openSettings ends it.
                            rotateAnimation.setRepeatCount(Animation.INFINITE);
                            rotateAnimation.setInterpolator(new LinearInterpolator());
                            rotateAnimation.setFillAfter(true);
                            // At 2800 ms per turn, the button makes a little over 21 turns per
                            // minute.
                            rotateAnimation.setDuration(2800);
                            extraButton.startAnimation(rotateAnimation);
                        } catch (Exception e) {
                            e.getStackTrace();
                        }
                    }
                }, 200);
                // Starting the service and then binding it are done off the UI thread. Each step
                // has its own try, so a failed start still attempts the bind.
                new Thread(new Runnable() {
                    public void run() {

                        try {
                            startService(new Intent(getApplicationContext(), DeviceService.class));
                        } catch (Exception e) {
                            e.getStackTrace();
                        }
                        try {
                            bindDeviceService();
                        } catch (Exception e) {
                            e.getStackTrace();
                        }
                    }
                }).start();
            } else {
                new Thread(new Runnable() {
                    public void run() {
                        try {
                            SharedPreferences.Editor editor2 = prefs.edit();
                            editor2.putInt("hyoujityuu", 0);
                            editor2.apply();
                        } catch (Exception e) {
                            e.getStackTrace();
                        }
                    }
                }).start();
                try {
                    if (themeStore.a("theme", 1) == 1) {
                        extraButton.setImageResource(R.drawable.circle_button);
                    }

                    if (themeStore.a("theme", 1) == 2) {
                        extraButton.setImageResource(R.drawable.circle_button_blue);
                    }

                    if (themeStore.a("theme", 1) == 3) {
                        extraButton.setImageResource(R.drawable.circle_button_green);
                    }

                    if (themeStore.a("theme", 1) == 4) {
                        extraButton.setImageResource(R.drawable.circle_button_gray);
                    }

                    if (themeStore.a("theme", 1) == 5) {
                        extraButton.setImageResource(R.drawable.circle_button_yellow);
                    }
                    if (themeStore.a("theme", 1) == 6) {
                        extraButton.setImageResource(R.drawable.circle_button_red);
                    }
                    if (themeStore.a("theme", 1) == 7) {
                        extraButton.setImageResource(R.drawable.circle_button_eme);
                    }
                } catch (Exception e) {
                    e.getStackTrace();
                }
                // Releasing runs before the unbind, and the unbind waits 200 ms. Together they
                // give the device service time to finish its release before the connection is
                // dropped.
                try {
                    deviceService.release();
                } catch (Exception e) {
                    e.getStackTrace();
                }
                try {
                    Handler mainHandler1 = new Handler();
                    mainHandler1.postDelayed(new Runnable() {
                        public void run() {
                            // The delayed runnable runs on this thread's looper, then moves the
                            // unbind onto a worker thread.
                            new Thread(new Runnable() {
                                public void run() {
                                    try {
                                        unbindDeviceService();
                                    } catch (Exception e) {
                                        e.getStackTrace();
                                    }
                                }
                            }).start();
                        }
                    }, 200);
                } catch (Exception e) {
                    e.getStackTrace();
                }
            }
        } catch (Exception e) {
            e.getStackTrace();
        }
    }
    /**
     * Stops the spin and the booster, marks the settings button, closes every overlay view, and
     * then opens the settings screen. Nothing happens once the service is stopped.
     */
    public void openSettings() {
        try {
            rotateAnimation.cancel();
        } catch (Exception e) {
            e.getStackTrace();
        }
        try {
            if (!stopped) {
                try {
                    stopService(new Intent(getApplicationContext(), BoosterService.class));
                } catch (Exception e) {
                    e.getStackTrace();
                }

                // The pulse and re-skin are applied before closeSwipeViewAll, and they are guarded
                // separately, so a skin failure still closes the views.
                YoYo.with(Techniques.Pulse).duration(200).playOn(circleButton9);
                try {
                    if (themeStore.a("theme", 1) == 1) {
                        circleButton9.setImageResource(R.drawable.circle_button_2);
                    }

                    if (themeStore.a("theme", 1) == 2) {
                        circleButton9.setImageResource(R.drawable.circle_button_blue_2);
                    }

                    if (themeStore.a("theme", 1) == 3) {
                        circleButton9.setImageResource(R.drawable.circle_button_green_2);
                    }

                    if (themeStore.a("theme", 1) == 4) {
                        circleButton9.setImageResource(R.drawable.circle_button_gray_2);
                    }

                    if (themeStore.a("theme", 1) == 5) {
                        circleButton9.setImageResource(R.drawable.circle_button_yellow_2);
                    }
                    if (themeStore.a("theme", 1) == 6) {
                        circleButton9.setImageResource(R.drawable.circle_button_red_2);
                    }
                    if (themeStore.a("theme", 1) == 7) {
                        circleButton9.setImageResource(R.drawable.circle_button_eme_2);
                    }
                } catch (Exception e) {
                    e.getStackTrace();
                }
                closeSwipeViewAll();
                // The activity is started from a worker thread after the views are closed. A
                // service context has no task of its own, so the NEW_TASK flag is required to
                // start an activity from it.
                new Thread(new Runnable() {
                    public void run() {
                        Intent setteiIntent = null;
                        setteiIntent = new Intent(getApplicationContext(), SetteiActivity.class);
                        setteiIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        startActivity(setteiIntent);
                    }
                }).start();

            }
        } catch (Exception e) {
            e.getStackTrace();
        }
    }

    /**
     * Closes the swipe view when a broadcast arrives, unless a boost is in progress.
     */
    public class NavColorReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (!prefs.getBoolean("boost_syorityuu", false)) {
                Intent intent2 = new Intent();
                // The finish broadcast is sent before the display-state check, so listeners are
                // notified even when the view stays open.
                intent2.setAction("jp.gartenia.android.swipe_plus_navcolorfinish");
                sendBroadcast(intent2);
                try {
                    // While the display state is 6 or 7, the view is kept open. A missing key
                    // reads as 0, so the view closes.
                    if (prefs.getInt("hyoujityuu", 0) != 7 && prefs.getInt("hyoujityuu", 0) != 6) {
                        closeSwipeView();
                    }
                } catch (Exception e) {
                    e.getStackTrace();
                }
            }
        }
    }
}
