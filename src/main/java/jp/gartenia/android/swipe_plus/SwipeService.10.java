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

import com.daimajia.androidanimations.library.Techniques;
import com.daimajia.androidanimations.library.YoYo;

public class SwipeService extends Service {
    private MemoryService memoryService;
    private BatteryService batteryService;
    private CpuService cpuService;
    private CaptureButtonService captureButtonService;
    private ClipService clipService;
    private DeviceService deviceService;
    private boolean memoryEnabled = false;
    private boolean batteryEnabled = false;
    private boolean cpuEnabled = false;
    private boolean captureEnabled = false;
    private boolean clipEnabled = false;
    private boolean deviceEnabled = false;
    private SharedPreferences prefs = null;
    net.grandcentrix.tray.a_2 themeStore;
    RotateAnimation rotateAnimation;
    ImageView iconLeft;
    ImageView circleButton2;
    ImageView bottomLeftButton;
    ImageView boostIcon;
    ImageView bottomIcon;
    ImageView bottomButton;
    ImageView extraButton;
    ImageView circleButton8Overlay;
    int mode = 0;
    View overlayView = null;
    WindowManager windowManager = null;
    LinearLayout rootLayout, leftLayout, middleLayout, bottomLayout;
    WindowManager.LayoutParams layoutParams = null;
    LayoutInflater inflater = null;
    boolean stopped = false;

    public class NavColorReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // While "boost_syorityuu" is true, this receiver does nothing: it sends no finish
            // broadcast and does not close. The finish broadcast goes out before the close
            // attempt, so it is sent even when the close is skipped or throws.
            if (prefs.getBoolean("boost_syorityuu", false) != true) {
                {
                    android.content.Intent intent1 = new android.content.Intent();
                    intent1.setAction("jp.gartenia.android.swipe_plus_navcolorfinish");
                    sendBroadcast(intent1);
                }
                try {
                    // The view stays open while "hyoujityuu" is 6 or 7. Any other value, including
                    // a missing key read as 0, closes it.
                    if (prefs.getInt("hyoujityuu", 0) != 7 && prefs.getInt("hyoujityuu", 0) != 6) {
                        closeSwipeView();
                    }
                } catch (Exception e) {
                    e.getStackTrace();
                }
            }
        }
    }

    private final class BackKeyActivity extends Activity {
        // 戻るキーイベントハンドラー
        public void setupKeyListener() {
            // The listener only reacts to the down event of the back key, so one press closes the
            // view once. It returns false, so the key event is never consumed and still reaches
            // other handlers.
            overlayView.setOnKeyListener(new View.OnKeyListener() {
                @Override
                public boolean onKey(View v, int keyCode, KeyEvent event) {
                    if (keyCode == KeyEvent.KEYCODE_BACK) {
                        if (event.getAction() == KeyEvent.ACTION_DOWN) {
                            // A back press does not close the view while "boost_syorityuu" is
                            // true.
                            if (prefs.getBoolean("boost_syorityuu", false) != true) {
                                closeSwipeView();
                            }
                        }
                    }
                    return false;
                }
            });
            // The overlay has to be focusable in touch mode and hold focus, or key events never
            // reach this listener.
            overlayView.setFocusableInTouchMode(true);
            overlayView.requestFocus();
        }
    }

    /**
     * shutdown2 first tears down the aux services, then toggles the memory feature. If
     * memoryEnabled is true, it resets "hyoujityuu" to 0, releases and unbinds MemoryService and
     * restores the normal circle image. Otherwise it sets "hyoujityuu" to 2, swaps in the
     * highlighted images, starts a spin and starts and binds MemoryService. Each step has its own
     * try block, so one failure does not stop the steps after it.
     */
    public void shutdown2() {
        // The spin is cancelled before anything else, so a second call during a running spin stops
        // the old one. A never-created animation only throws here, and that is caught.
        try {
            rotateAnimation.cancel();
        } catch (Exception e) {
            e.getStackTrace();
        }
        try {
            // The booster service is stopped on every call, whatever the enabled flags say.
            stopService(new Intent(getApplicationContext(), BoosterService.class));
        } catch (Exception e) {
            e.getStackTrace();
        }
        try {
            // Each aux service is released before it is unbound, and only when its enabled flag is
            // set. A release that throws skips the unbind for that service only.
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
            if (deviceEnabled) {
                deviceService.release();
                unbindDeviceService();
            }
        } catch (Exception e) {
            e.getStackTrace();
        }
        try {
            // Once stopped is set, only the aux service teardown above still runs. The pulse, the
            // "hyoujityuu" update and the memory toggle are all skipped.
            if (stopped) return;
            // The key defaults to true, so the pulse plays only when "muki_kirikaetyuu2" is stored
            // as false.
            if (prefs.getBoolean("muki_kirikaetyuu2", true) != true) {
                YoYo.with(Techniques.Pulse).duration(200).playOn(circleButton2);
            }
            // Memory service active: release it and restore the button; otherwise highlight the buttons and start it
            if (memoryEnabled) {
                // The "hyoujityuu" write runs on a background thread and apply() is asynchronous.
                // A read made right after shutdown2 returns may still see the old value.
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            SharedPreferences.Editor e = prefs.edit();
                            e.putInt("hyoujityuu", 0);
                            e.apply();
                        } catch (Exception e) {
                            e.getStackTrace();
                        }
                    }
                }).start();
                try {
                    memoryService.release();
                } catch (Exception e) {
                    e.getStackTrace();
                }
                // Unbinding waits 200 ms after release() on the main looper, then runs on its own
                // thread, so release() is always called before the unbind. The stored "hyoujityuu"
                // reset may still land before or after both, since it runs on a separate thread.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        new Thread(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    unbindMemoryService();
                                } catch (Exception e) {
                                    e.getStackTrace();
                                }
                            }
                        }).start();
                    }
                }, 200);
                try {
                    // The stored theme number, default 1, picks the drawable. A value outside 1 to
                    // 7 matches no branch and leaves the current image unchanged.
                    if (themeStore.a("theme", 1) == 1) {
                        circleButton2.setImageResource(R.drawable.circle_button);
                    }
                    if (themeStore.a("theme", 1) == 2) {
                        circleButton2.setImageResource(R.drawable.circle_button_blue);
                    }
                    if (themeStore.a("theme", 1) == 3) {
                        circleButton2.setImageResource(R.drawable.circle_button_green);
                    }
                    if (themeStore.a("theme", 1) == 4) {
                        circleButton2.setImageResource(R.drawable.circle_button_gray);
                    }
                    if (themeStore.a("theme", 1) == 5) {
                        circleButton2.setImageResource(R.drawable.circle_button_yellow);
                    }
                    if (themeStore.a("theme", 1) == 6) {
                        circleButton2.setImageResource(R.drawable.circle_button_red);
                    }
                    if (themeStore.a("theme", 1) == 7) {
                        circleButton2.setImageResource(R.drawable.circle_button_eme);
                    }
                } catch (Exception e) {
                    e.getStackTrace();
                }
            } else {
                // 2 is written as the "hyoujityuu" value while the memory feature runs. Note that
                // 6 and 7 are the values that keep the view open in NavColorReceiver.
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            SharedPreferences.Editor e = prefs.edit();
                            e.putInt("hyoujityuu", 2);
                            e.apply();
                        } catch (Exception e) {
                            e.getStackTrace();
                        }
                    }
                }).start();
                try {
                    // In the active state, the centre button gets the "_2" variant and the other
                    // five buttons get the plain theme colour. Each of those five has its own try
                    // block, so a button that is missing from the current layout does not stop the
                    // rest.
                    if (themeStore.a("theme", 1) == 1) {
                        circleButton2.setImageResource(R.drawable.circle_button_2);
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
                        circleButton2.setImageResource(R.drawable.circle_button_blue_2);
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
                        circleButton2.setImageResource(R.drawable.circle_button_green_2);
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
                        circleButton2.setImageResource(R.drawable.circle_button_gray_2);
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
                        circleButton2.setImageResource(R.drawable.circle_button_yellow_2);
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
                        circleButton2.setImageResource(R.drawable.circle_button_red_2);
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
                        circleButton2.setImageResource(R.drawable.circle_button_eme_2);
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
                // The new spin starts 200 ms later on the looper of the calling thread. shutdown2
                // must therefore be called from a thread with a Looper, or the Handler constructor
                // throws and the branch stops here.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            // The pivot is half the button's current width and height, read 200 ms
                            // after the images change rather than at once. For a 120 by 120 view
                            // the spin turns about (60, 60), its centre.
                            rotateAnimation = new RotateAnimation(0, 360, circleButton2.getWidth() / 2, circleButton2.getHeight() / 2);
                            // The spin repeats without end at one turn per 2800 ms. It lasts until
                            // shutdown2 cancels it on a later call.
                            rotateAnimation.setRepeatCount(Animation.INFINITE);
                            rotateAnimation.setInterpolator(new LinearInterpolator());
                            rotateAnimation.setFillAfter(true);
                            rotateAnimation.setDuration(2800);
                            circleButton2.startAnimation(rotateAnimation);
                        } catch (Exception e) {
                            e.getStackTrace();
                        }
                    }
                }, 200);
                // Starting and binding MemoryService run off the calling thread, so they may
                // finish after shutdown2 returns. memoryEnabled and memoryService can therefore
                // still be in their old state right after this call.
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            startService(new Intent(getApplicationContext(), MemoryService.class));
                        } catch (Exception e) {
                            e.getStackTrace();
                        }
                        try {
                            bindMemoryService();
                        } catch (Exception e) {
                            e.getStackTrace();
                        }
                    }
                }).start();
            }
        } catch (Exception e) {
            e.getStackTrace();
        }
    }
}
