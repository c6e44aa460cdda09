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

    View overlayView = null;
    LayoutInflater inflater = null;

    ImageView bottomButton;
    ImageView boostIcon;
    ImageView bottomIcon;
    ImageView bottomLeftButton;
    ImageView circleButton2;
    ImageView circleButton9;
    ImageView extraButton;
    ImageView iconLeft;
    LinearLayout bottomLayout;
    LinearLayout leftLayout;
    LinearLayout middleLayout;

    WindowManager windowManager = null;
    WindowManager.LayoutParams layoutParams = null;

    RotateAnimation rotateAnimation;
    LinearLayout rootLayout;

    int mode = 0;

    net.grandcentrix.tray.a_2 themeStore;

    private BatteryService batteryService;
    private CpuService cpuService;
    private MemoryService memoryService;
    private CaptureButtonService captureButtonService;
    private ClipService clipService;
    private DeviceService deviceService;

    private boolean batteryEnabled = false;
    private boolean cpuEnabled = false;
    private boolean memoryEnabled = false;
    private boolean captureEnabled = false;
    private boolean clipEnabled = false;
    private boolean deviceEnabled = false;

    private SharedPreferences prefs = null;
    boolean stopped = false;

    // Closes the other panels, then shows the battery panel or hides it if it is already shown
    public void toggleBatteryView() {

        try {
            // Cancels the spin left by an earlier toggle. Otherwise the battery button would keep
            // rotating after the panel was closed or replaced.
            if (rotateAnimation != null) {
                rotateAnimation.cancel();
            }
        } catch (Exception e) {
            e.getStackTrace();
        }

        try {
            // Any running BoosterService is stopped before switching panels, whether or not it was
            // running.
            stopService(new Intent(getApplicationContext(), BoosterService.class));
        } catch (Exception e) {
            e.getStackTrace();
        }

        try {
            // Each other panel is shut down only if its flag says it is enabled. Its service is
            // told to stop before it is unbound, and each panel has its own try, so one failure
            // does not skip the rest.
            if (memoryEnabled) {
                memoryService.stopSelfOnce();
                unbindMemoryService();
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

        // 切り取り
        try {
            if (captureEnabled) {
                captureButtonService.finishHidden();
                unbindAux1Service();
            }
        } catch (Exception e) {
            e.getStackTrace();
        }

        // クリップ
        try {
            if (clipEnabled) {
                clipService.closeService();
                unbindAux2Service();
            }
        } catch (Exception e) {
            e.getStackTrace();
        }

        // 端末情報
        try {
            if (deviceEnabled) {
                deviceService.stopSelfOnce();
                unbindDeviceService();
            }
        } catch (Exception e) {
            e.getStackTrace();
        }

        try {
            // After the service is marked stopped, toggling does nothing beyond the shutdown of
            // the other panels above.
            if (!stopped) {
                try {
                    // The default is true, so the pulse plays only when the key has been
                    // explicitly stored as false.
                    if (!prefs.getBoolean("muki_kirikaetyuu2", true)) {
                        YoYo.with(Techniques.Pulse)
                                .duration(200)
                                .playOn(circleButton9);
                    }

                    if (!batteryEnabled) {
                        // "hyoujityuu" records which panel is on screen. It is 3 while the battery
                        // panel is shown and 0 once it is closed. NavColorReceiver reads it to
                        // decide whether to close the view. The write uses apply on a worker
                        // thread, so a read made right after may still see the old value.
                        new Thread(new Runnable() {
                            public void run() {
                                try {
                                    SharedPreferences.Editor editor = prefs.edit();
                                    editor.putInt("hyoujityuu", 3);
                                    editor.apply();
                                } catch (Exception e) {
                                    e.getStackTrace();
                                }
                            }
                        }).start();
                    } else {
                        new Thread(new Runnable() {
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
                            // The theme defaults to 1. Values 1 to 7 each pick one colour, and any
                            // other value leaves the icon unchanged. On close, the battery button
                            // returns to the plain circle of its theme.
                            if (themeStore.a("theme", 1) == 1) {
                                circleButton9.setImageResource(R.drawable.circle_button);
                            }
                            if (themeStore.a("theme", 1) == 2) {
                                circleButton9.setImageResource(R.drawable.circle_button_blue);
                            }
                            if (themeStore.a("theme", 1) == 3) {
                                circleButton9.setImageResource(R.drawable.circle_button_green);
                            }
                            if (themeStore.a("theme", 1) == 4) {
                                circleButton9.setImageResource(R.drawable.circle_button_gray);
                            }
                            if (themeStore.a("theme", 1) == 5) {
                                circleButton9.setImageResource(R.drawable.circle_button_yellow);
                            }

                            if (themeStore.a("theme", 1) == 6) {
                                circleButton9.setImageResource(R.drawable.circle_button_red);
                            }

                            if (themeStore.a("theme", 1) == 7) {
                                circleButton9.setImageResource(R.drawable.circle_button_eme);
                            }
                        } catch (Exception e) {
                            e.getStackTrace();
                        }

                        try {
                            // The close sequence is restore the icon, stop the panel, then unbind.
                            // Each step has its own try, so a failure in one still lets the later
                            // ones run.
                            batteryService.stopSelfOnce();
                        } catch (Exception e) {
                            e.getStackTrace();
                        }

                        try {
                            final Handler handler = new Handler();
                            // Unbinding waits 200 ms and runs off the main thread, so stopSelfOnce
                            // above gets a head start before the binding is dropped.
                            handler.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    new Thread(new Runnable() {
                                        public void run() {
                                            try {
                                                unbindBatteryService();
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

                        // When the battery panel was already shown, this call only closes it and
                        // returns, so the show path below runs only when the panel was not
                        // enabled.
                        return;
                    }

                } catch (Exception e) {
                    e.getStackTrace();
                    // Any exception in the toggle or close logic ends the call here, so a
                    // half-closed state never falls through into reopening the panel.
                    return;
                }
                try {
                    // On open, the battery button gets the "_2" drawable of the theme, and every
                    // other panel button is reset to the plain one. This way only the active panel
                    // looks selected. Each button has its own try, so a button that is missing
                    // from the layout does not stop the rest.
                    if (themeStore.a("theme", 1) == 1) {
                        circleButton9.setImageResource(R.drawable.circle_button_2);
                        try {
                            circleButton2.setImageResource(R.drawable.circle_button);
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
                        try {
                            bottomLeftButton.setImageResource(R.drawable.circle_button);
                        } catch (Exception e) {
                            e.getStackTrace();
                        }
                    }
                    if (themeStore.a("theme", 1) == 2) {
                        circleButton9.setImageResource(R.drawable.circle_button_blue_2);
                        try {
                            circleButton2.setImageResource(R.drawable.circle_button_blue);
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
                        try {
                            bottomLeftButton.setImageResource(R.drawable.circle_button_blue);
                        } catch (Exception e) {
                            e.getStackTrace();
                        }
                    }
                    if (themeStore.a("theme", 1) == 3) {
                        circleButton9.setImageResource(R.drawable.circle_button_green_2);
                        try {
                            circleButton2.setImageResource(R.drawable.circle_button_green);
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
                        try {
                            bottomLeftButton.setImageResource(R.drawable.circle_button_green);
                        } catch (Exception e) {
                            e.getStackTrace();
                        }
                    }
                    if (themeStore.a("theme", 1) == 4) {
                        circleButton9.setImageResource(R.drawable.circle_button_gray_2);
                        try {
                            circleButton2.setImageResource(R.drawable.circle_button_gray);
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
                        try {
                            bottomLeftButton.setImageResource(R.drawable.circle_button_gray);
                        } catch (Exception e) {
                            e.getStackTrace();
                        }
                    }
                    if (themeStore.a("theme", 1) == 5) {
                        circleButton9.setImageResource(R.drawable.circle_button_yellow_2);
                        try {
                            circleButton2.setImageResource(R.drawable.circle_button_yellow);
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
                        try {
                            bottomLeftButton.setImageResource(R.drawable.circle_button_yellow);
                        } catch (Exception e) {
                            e.getStackTrace();
                        }
                    }

                    if (themeStore.a("theme", 1) == 6) {
                        circleButton9.setImageResource(R.drawable.circle_button_red_2);
                        try {
                            circleButton2.setImageResource(R.drawable.circle_button_red);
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
                        try {
                            bottomLeftButton.setImageResource(R.drawable.circle_button_red);
                        } catch (Exception e) {
                            e.getStackTrace();
                        }
                    }

                    if (themeStore.a("theme", 1) == 7) {
                        circleButton9.setImageResource(R.drawable.circle_button_eme_2);
                        try {
                            circleButton2.setImageResource(R.drawable.circle_button_eme);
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
                        try {
                            bottomLeftButton.setImageResource(R.drawable.circle_button_eme);
                        } catch (Exception e) {
                            e.getStackTrace();
                        }
                    }
                } catch (Exception e) {
                    e.getStackTrace();
                }

                try {
                    final Handler handler = new Handler();
                    // The spin starts 200 ms later, on the main thread. It uses the button's size
                    // at that moment.
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                // The pivot is the button's centre in its own pixels. A 96 x 96
                                // view gives a pivot of 48, 48. A view that has not been laid out
                                // yet reports 0 x 0 and would rotate about its corner.
                                rotateAnimation = new RotateAnimation(0, 360, circleButton9.getWidth() / 2, circleButton9.getHeight() / 2);
                                // It repeats forever with a linear interpolator at 2800 ms per
                                // turn, giving a constant speed. It stops only when
                                // rotateAnimation.cancel() runs at the top of a later toggle.
                                rotateAnimation.setRepeatCount(Animation.INFINITE);
                                rotateAnimation.setInterpolator(new LinearInterpolator());
                                rotateAnimation.setFillAfter(true);
                                rotateAnimation.setDuration(2800);
                                circleButton9.startAnimation(rotateAnimation);
                            } catch (Exception e) {
                                e.getStackTrace();
                            }
                        }
                    }, 200);

                    // The service is started and then bound on a worker thread. Being started, it
                    // outlives the binding, which is why the close path calls stopSelfOnce and
                    // does not rely on unbinding alone.
                    new Thread(new Runnable() {
                        public void run() {
                            try {
                                startService(new Intent(getApplicationContext(), BatteryService.class));
                            } catch (Exception e) {
                                e.getStackTrace();
                            }
                            try {
                                bindBatteryService();
                            } catch (Exception e) {
                                e.getStackTrace();
                            }
                        }
                    }).start();
                } catch (Exception e) {
                    e.getStackTrace();
                }
            }
        } catch (Exception e) {
            e.getStackTrace();
        }

    }

    private final class BackKeyActivity extends Activity {
        public void setupKeyListener() {
            SwipeService.this.overlayView.setOnKeyListener(new View.OnKeyListener() {
                @Override
                public boolean onKey(View view, int keyCode, KeyEvent event) {
                    // Only the key-down of Back is handled, so one press closes the view once and
                    // not twice. Returning false lets the event continue to other handlers.
                    if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_DOWN) {
                        // While "boost_syorityuu" is true, Back is ignored, so the view cannot be
                        // closed during a boost.
                        boolean bosutatyuu = prefs.getBoolean("boost_syorityuu", false);
                        if (!bosutatyuu) {
                            closeSwipeView();
                        }
                    }
                    return false;
                }
            });
            // The overlay must be focusable in touch mode and hold focus, or the key listener
            // receives no Back events.
            SwipeService.this.overlayView.setFocusableInTouchMode(true);
            SwipeService.this.overlayView.requestFocus();
        }
    }

    public class NavColorReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Nothing happens during a boost. The finish broadcast and the close are both skipped.
            boolean boosting = prefs.getBoolean("boost_syorityuu", false);
            if (!boosting) {
                Intent intent1 = new Intent();
                // This broadcast goes out on every non-boost receipt, even when the view stays
                // open because of the check below.
                intent1.setAction("jp.gartenia.android.swipe_plus_navcolorfinish");
                sendBroadcast(intent1);
                try {
                    // The view stays open when "hyoujityuu" is 6 or 7. Any other value, including
                    // the default 0, closes it.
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
