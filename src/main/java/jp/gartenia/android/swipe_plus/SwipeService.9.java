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
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.daimajia.androidanimations.library.Techniques;
import com.daimajia.androidanimations.library.YoYo;

public class SwipeService extends Service {
    int mode = 0;

    private MemoryService memoryService;
    private BatteryService batteryService;
    private CpuService cpuService;
    private CaptureButtonService captureButtonService;
    private ClipService clipService;
    private DeviceService deviceService;



    /**
     * Installs a key listener on overlayView so the Back key can close the overlay. The listener
     * works only if overlayView is focusable in touch mode and holds focus, which is why both are
     * set after registering it.
     */
    private final class BackKeyActivity extends Activity {
        public void listenBackKey() {
            overlayView.setOnKeyListener(
                    new View.OnKeyListener() {
                        @Override
                        public boolean onKey(View view, int i, KeyEvent keyEvent) {
                            // Key code 4 is KEYCODE_BACK and action 0 is ACTION_DOWN, so the
                            // overlay closes once per press rather than also on release.
                            if (i == 4 && keyEvent.getAction() == 0) {

                                // While boost_syorityuu is true, Back is ignored so a boost in
                                // progress is not cut off; a missing key counts as false.
                                if (!prefs.getBoolean("boost_syorityuu", false)) {
                                    closeSwipeView();
                                }

                            }
                            // Returning false leaves the event unconsumed, so other handlers still
                            // receive the Back key.
                            return false;
                        }
                    });
            overlayView.setFocusableInTouchMode(true);
            overlayView.requestFocus();
        }
    }




    /**
     * Handles a close broadcast: it does nothing during a boost, otherwise it broadcasts the nav
     * colour finish action and closes the overlay, except while hyoujityuu is 6 or 7.
     */
    public class CloseReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context paramContext, Intent paramIntent) {

            if (!prefs.getBoolean("boost_syorityuu", false)) {
                Intent intent = new Intent();
                // The finish broadcast is sent even when the hyoujityuu check below keeps the
                // overlay open.
                intent.setAction("jp.gartenia.android.swipe_plus_navcolorfinish");
                sendBroadcast(intent);
                try {
                    if ((prefs.getInt("hyoujityuu", 0) != 7) && (prefs.getInt("hyoujityuu", 0) != 6)) {
                        closeSwipeView();
                    }
                } catch (Exception e) {
                    e.getStackTrace();
                }
            }

        }
    }





    private boolean memoryEnabled = false;
    private boolean batteryEnabled = false;
    private boolean cpuEnabled = false;
    private boolean captureEnabled = false;
    private boolean clipEnabled = false;
    private boolean deviceEnabled = false;

    private SharedPreferences prefs = null;
    View overlayView = null;
    WindowManager windowManager = null;
    WindowManager.LayoutParams layoutParams = null;
    LayoutInflater inflater = null;

    net.grandcentrix.tray.a_2 themeStore;


    LinearLayout leftLayout;
    LinearLayout middleLayout;
    LinearLayout bottomLayout;


    ImageView circleButton1;
    ImageView iconLeft;
    ImageView circleButton2;
    ImageView bottomLeftButton;
    ImageView boostIcon;

    ImageView bottomIcon;
    ImageView bottomButton;
    ImageView extraButton;

    LinearLayout wrapperLayout;




    RotateAnimation rotateAnimation;



    boolean stopped = false;
    boolean isRestarting = false;


    /**
     * Re-entry guard: a second call is ignored until the 1500 ms handler below clears
     * isRestarting, so rapid repeated calls run the teardown and restart sequence once per window.
     * If an exception escapes before that handler is posted, or the early returns for stopped or
     * memoryEnabled are taken, isRestarting stays true and later calls do nothing.
     */
    public void stopOverlay() {
        if (!isRestarting) {
            isRestarting = true;
            // Each teardown step sits in its own try so a null field or a failing call in one step
            // does not stop the steps after it; failures are only read into a stack trace array
            // and otherwise dropped.
            try {
                // rotateAnimation is null until the delayed runnable below has run at least once;
                // the resulting NullPointerException is swallowed here.
                rotateAnimation.cancel();

            } catch (Exception e) {
                e.getStackTrace();
            }
            try {
                // BoosterService is stopped first and, on the non-memory path, started again
                // further down, so the booster always begins from a fresh start after a restart.
                stopService(new Intent(getApplicationContext(), BoosterService.class));
            } catch (Exception e) {
                e.getStackTrace();
            }

            try {
                // Each helper is stopped through its own stopSelfOnce or close call before it is
                // unbound, and only when its enabled flag is set; a flag left true with a null
                // service field throws and the catch skips that unbind.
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
                if (clipEnabled) {
                     clipService.closeService();
                     unbindAux2Service();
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
                // When stopped is set, teardown still runs but the view refresh, rotation and
                // booster restart are skipped, and isRestarting is never reset.
                if (stopped) return;

                // The pulse plays only when the stored flag is explicitly false; a missing key
                // defaults to true and skips it.
                if (!prefs.getBoolean("muki_kirikaetyuu2", true)) {
                    YoYo.with(Techniques.Pulse).duration(200).playOn(circleButton1);
                }

                // With the memory view enabled the method only resets hyoujityuu and repaints
                // circleButton1, then returns before the rotation, the booster restart and the
                // isRestarting reset are scheduled.
                if (memoryEnabled) {
                    try {
                        // The preference write goes to a background thread; apply() itself already
                        // writes to disk asynchronously, so the thread only moves the in-memory
                        // commit off the calling thread.
                        new Thread(
                                new Runnable() {
                                    @Override
                                    public void run() {
                                        try {


                                            SharedPreferences.Editor editor = prefs.edit();
                                            // hyoujityuu is set to 0 here; CloseReceiver refuses
                                            // to close the overlay only while it holds 6 or 7, so
                                            // after this write a close broadcast can close the
                                            // view again.
                                            editor.putInt("hyoujityuu", 0);
                                            editor.apply();


                                        } catch (Exception e) {
                                            e.getStackTrace();
                                        }
                                    }
                                }).start();


                        try {
                            // theme is expected in 1..7, defaulting to 1 when unset; any other
                            // value matches no branch and leaves the current images unchanged. The
                            // store is read again for every comparison, so a theme change made
                            // between reads can apply two branches.
                            if (themeStore.a("theme", 1) == 1) {
                                circleButton1.setImageResource(R.drawable.circle_button);
                            }
                            if (themeStore.a("theme", 1) == 2) {
                                circleButton1.setImageResource(R.drawable.circle_button_blue);
                            }
                            if (themeStore.a("theme", 1) == 3) {
                                circleButton1.setImageResource(R.drawable.circle_button_green);
                            }
                            if (themeStore.a("theme", 1) == 4) {
                                circleButton1.setImageResource(R.drawable.circle_button_gray);
                            }
                            if (themeStore.a("theme", 1) == 5) {
                                circleButton1.setImageResource(R.drawable.circle_button_yellow);
                            }
                            if (themeStore.a("theme", 1) == 6) {
                                circleButton1.setImageResource(R.drawable.circle_button_red);
                            }
                            if (themeStore.a("theme", 1) == 7) {
                                circleButton1.setImageResource(R.drawable.circle_button_eme);
                            }
                        } catch (Exception e) {
                            e.getStackTrace();
                        }


                    } catch (Exception e) {
                        e.getStackTrace();
                    }
                    // with the memory view shown, no rotation or booster restart follows
                    return;
                } else {
                    try {
                        // Outside memory mode circleButton1 gets the _2 variant of the theme
                        // drawable, while the other buttons get the plain variant; in memory mode
                        // circleButton1 gets the plain one.
                        if (themeStore.a("theme", 1) == 1) {
                            circleButton1.setImageResource(R.drawable.circle_button_2);
                            // The secondary buttons each have their own try because any of them
                            // may be null when its layout was not inflated; a null one is skipped
                            // without affecting the rest.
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
                            try {
                                extraButton.setImageResource(R.drawable.circle_button);
                            } catch (Exception e) {
                                e.getStackTrace();
                            }
                        }

                        if (themeStore.a("theme", 1) == 2) {
                            circleButton1.setImageResource(R.drawable.circle_button_blue_2);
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
                            try {
                                extraButton.setImageResource(R.drawable.circle_button_blue);
                            } catch (Exception e) {
                                e.getStackTrace();
                            }
                        }

                        if (themeStore.a("theme", 1) == 3) {
                            circleButton1.setImageResource(R.drawable.circle_button_green_2);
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
                            try {
                                extraButton.setImageResource(R.drawable.circle_button_green);
                            } catch (Exception e) {
                                e.getStackTrace();
                            }
                        }

                        if (themeStore.a("theme", 1) == 4) {
                            circleButton1.setImageResource(R.drawable.circle_button_gray_2);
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
                            try {
                                extraButton.setImageResource(R.drawable.circle_button_gray);
                            } catch (Exception e) {
                                e.getStackTrace();
                            }
                        }


                        if (themeStore.a("theme", 1) == 5) {
                            circleButton1.setImageResource(R.drawable.circle_button_yellow_2);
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
                            try {
                                extraButton.setImageResource(R.drawable.circle_button_yellow);
                            } catch (Exception e) {
                                e.getStackTrace();
                            }
                        }

                        if (themeStore.a("theme", 1) == 6) {
                            circleButton1.setImageResource(R.drawable.circle_button_red_2);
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
                            try {
                                extraButton.setImageResource(R.drawable.circle_button_red);
                            } catch (Exception e) {
                                e.getStackTrace();
                            }
                        }


                        if (themeStore.a("theme", 1) == 7) {
                            circleButton1.setImageResource(R.drawable.circle_button_eme_2);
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
                            try {
                                extraButton.setImageResource(R.drawable.circle_button_eme);
                            } catch (Exception e) {
                                e.getStackTrace();
                            }
                        }


                    } catch (Exception e) {
                        e.getStackTrace();
                    }
                }




                // The 200 ms delay matches the pulse duration above, so the rotation starts after
                // the pulse has played. It also lets circleButton1 be laid out, because a width or
                // height of 0 would put the pivot at the top-left corner instead of the centre.
                // The Handler takes the looper of the calling thread, so this method must run on a
                // thread with a Looper, normally the main thread.
                new Handler().postDelayed(new Runnable() {

                    @Override
                    public void run() {
                        try {
                            // The pivot is in absolute pixels from the view's own size; a 120x120
                            // px button pivots at (60, 60).
                            rotateAnimation = new RotateAnimation(
                                    0, 360,
                                    circleButton1.getWidth() / 2,
                                    circleButton1.getHeight() / 2);
                            // The rotation repeats forever, at 2800 ms per turn with a linear
                            // interpolator so the speed stays even; it stops only when the next
                            // stopOverlay call cancels it.
                            rotateAnimation.setRepeatCount(RotateAnimation.INFINITE);
                            rotateAnimation.setInterpolator(new LinearInterpolator());
                            rotateAnimation.setFillAfter(true);
                            rotateAnimation.setDuration(2800);
                            circleButton1.startAnimation(rotateAnimation);
                        } catch (Exception e) {
                            e.getStackTrace();
                        }
                    }
                }, 200);


                new Thread(
                        new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    // The same reset as in the memory path, so hyoujityuu is 0 on
                                    // both branches once the view has been refreshed.
                                    SharedPreferences.Editor editor = prefs.edit();
                                    editor.putInt("hyoujityuu", 0);
                                    editor.apply();
                                } catch (Exception e) {
                                    e.getStackTrace();
                                }
                            }
                        }).start();


                new Thread(
                        new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    // startService is called from a plain worker thread and any
                                    // failure, such as a background start being refused, is
                                    // swallowed, so a failed booster start leaves no trace.
                                    startService(new Intent(getApplicationContext(), BoosterService.class));
                                } catch (Exception e) {
                                    e.getStackTrace();
                                }
                            }
                        }).start();


                // Clears the guard 1500 ms after the restart began; a call arriving sooner is
                // dropped rather than queued.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        isRestarting = false;
                    }
                }, 1500);

            } catch (Exception e) {
                e.getStackTrace();
            }
        }
    }

}
