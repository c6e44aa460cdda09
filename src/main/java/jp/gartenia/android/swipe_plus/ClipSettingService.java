/*
 * Shows a settings panel as a system-alert overlay and keeps it tied to BoardService2 while it is
 * open. onStartCommand binds BoardService2 on a background thread and, on the first start only,
 * sizes the window for the current orientation, adds the clip_setting layout and calls setupViews.
 * setupViews shows four switches whose state lives in the "swipe" SharedPreferences and flips each
 * one on click. It also makes the two tabs close the panel through dismissBoard and the import row
 * through dismissBoardFully. Both dismiss methods fade the panel out, tell the board to close,
 * unbind, clear "board_select_closing" and stop the service after 300 ms, and onDestroy then
 * removes the overlay.
 */
package jp.gartenia.android.swipe_plus;

import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.PixelFormat;
import android.graphics.Point;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.animation.view.HideAnimator;

public class ClipSettingService extends Service {

    /**
     * Handed out by onBind so a client in the same process can reach this instance directly.
     */
    public class LocalBinder extends Binder {
        ClipSettingService getService() {
            return ClipSettingService.this;
        }
    }

    private BoardService2 boardService;
    private boolean isBound = false;

    /**
     * boardService is null until the bind started in onStartCommand connects, and null again after
     * the connection is lost.
     */
    private ServiceConnection connection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            try {
                BoardService2.BoardBinder lb = (BoardService2.BoardBinder) service;
                boardService = lb.getService();
            } catch (Exception e) {
                e.getStackTrace();
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            boardService = null;
        }
    };

    /**
     * Called from a background thread in onStartCommand; isBound is set without checking
     * bindService's result, and unbindBoardService uses it to unbind only once.
     */
    void bindBoardService() {
        Intent intent = new Intent(this, BoardService2.class);
        bindService(intent, connection, Context.BIND_AUTO_CREATE);
        isBound = true;
    }

    void unbindBoardService() {
        if (isBound) {
            unbindService(connection);
            isBound = false;
        }
    }

    /**
     * Set by whichever dismiss method runs first and never reset, so any later dismiss call, from
     * either method, does nothing.
     */
    boolean isClosing = false;
    View floatView = null;
    WindowManager windowManager = null;
    WindowManager.LayoutParams layoutParams = null;
    LayoutInflater inflater = null;
    Point screenSize = null;
    private SharedPreferences prefs = null;
    Context context;
    ClipDbHelper store;
    /**
     * Records whether the panel was built for portrait (true) or landscape (false) when
     * onStartCommand ran.
     */
    boolean isPortrait = true;
    RelativeLayout tab1Layout;
    RelativeLayout tab3Layout;
    RelativeLayout settingsRoot;
    LinearLayout settingsContainer = null;
    RelativeLayout rootLayout;
    ImageView setting1Icon;
    ImageView setting2Icon;
    ImageView setting3Icon;
    ImageView setting5Icon;
    RelativeLayout setting1Layout;
    RelativeLayout setting2Layout;
    RelativeLayout setting3Layout;
    RelativeLayout setting4Layout;
    RelativeLayout setting5Layout;
    /**
     * Needs floatView to be inflated first, and onStartCommand calls it right after addView. All
     * lookups and listeners share one try, so if a view is missing, no listener after that point
     * is attached.
     */
    public void setupViews(){
        try {
            rootLayout = (RelativeLayout) floatView.findViewById(R.id.zentai);
            tab1Layout = (RelativeLayout) floatView.findViewById(R.id.tab1);
            tab3Layout = (RelativeLayout) floatView.findViewById(R.id.tab3);
            settingsRoot = (RelativeLayout) floatView.findViewById(R.id.setting_zentai);
            setting1Layout = (RelativeLayout) floatView.findViewById(R.id.settei1);
            setting2Layout = (RelativeLayout) floatView.findViewById(R.id.settei2);
            setting3Layout = (RelativeLayout) floatView.findViewById(R.id.settei3);
            setting4Layout = (RelativeLayout) floatView.findViewById(R.id.settei4);
            setting5Layout = (RelativeLayout) floatView.findViewById(R.id.settei5);
            setting1Icon = (ImageView) floatView.findViewById(R.id.settei1_img);
            setting2Icon = (ImageView) floatView.findViewById(R.id.settei2_img);
            setting3Icon = (ImageView) floatView.findViewById(R.id.settei3_img);
            setting5Icon = (ImageView) floatView.findViewById(R.id.settei5_img);
            // Each switch image is set by a pair of opposite checks on the same key and default,
            // so exactly one branch runs. The defaults are true for "clip_notifi",
            // "select_to_close" and "copy_message" and false for "quick_search". The click
            // handlers below read the same defaults, so an unset key both shows and toggles from
            // that state.
            if (!prefs.getBoolean("clip_notifi", true)) {
                setting3Icon.setImageResource(R.drawable.offswitch);
            }
            if (prefs.getBoolean("clip_notifi", true)) {
                setting3Icon.setImageResource(R.drawable.onswitch);
            }
            if (!prefs.getBoolean("select_to_close", true)) {
                setting1Icon.setImageResource(R.drawable.offswitch);
            }
            if (prefs.getBoolean("select_to_close", true)) {
                setting1Icon.setImageResource(R.drawable.onswitch);
            }
            if (!prefs.getBoolean("quick_search", false)) {
                setting2Icon.setImageResource(R.drawable.offswitch);
            }
            if (prefs.getBoolean("quick_search", false)) {
                setting2Icon.setImageResource(R.drawable.onswitch);
            }
            if (!prefs.getBoolean("copy_message", true)) {
                setting5Icon.setImageResource(R.drawable.offswitch);
            }
            if (prefs.getBoolean("copy_message", true)) {
                setting5Icon.setImageResource(R.drawable.onswitch);
            }
            // Besides flipping "clip_notifi", this starts LayerService2 in both directions:
            // turning on starts it plainly, while turning off sends an intent with the extra
            // "clip_notifi_off_kirikae" set to true. ClipService reads the same key to decide
            // whether to start LayerService2.
            setting3Layout.setOnClickListener(new View.OnClickListener() {
                public void onClick(View view) {
                    try {
                        if (!prefs.getBoolean("clip_notifi", true)) {
                            SharedPreferences.Editor edit2 = prefs.edit();
                            edit2.putBoolean("clip_notifi", true);
                            edit2.apply();
                            setting3Icon.setImageResource(R.drawable.onswitch);
                            startService(new Intent(getApplicationContext(),LayerService2.class));
                        } else {
                            SharedPreferences.Editor edit2 = prefs.edit();
                            edit2.putBoolean("clip_notifi", false);
                            edit2.apply();
                            setting3Icon.setImageResource(R.drawable.offswitch);
                            Intent intent = new Intent(getApplicationContext(),LayerService2.class);
                            intent.putExtra("clip_notifi_off_kirikae", true);
                            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            startService(intent);
                        }
                    } catch (Exception e) {
                        e.getStackTrace();
                    }
                }
            });
            // Only the stored value and its icon change here; this class does nothing else with
            // "select_to_close".
            setting1Layout.setOnClickListener(new View.OnClickListener() {
                public void onClick(View view) {
                    try {
                        if (!prefs.getBoolean("select_to_close", true)) {
                            SharedPreferences.Editor edit2 = prefs.edit();
                            edit2.putBoolean("select_to_close", true);
                            edit2.apply();
                            setting1Icon.setImageResource(R.drawable.onswitch);
                        } else {
                            SharedPreferences.Editor edit2 = prefs.edit();
                            edit2.putBoolean("select_to_close", false);
                            edit2.apply();
                            setting1Icon.setImageResource(R.drawable.offswitch);
                        }
                    } catch (Exception e) {
                        e.getStackTrace();
                    }
                }
            });
            // Same pattern as the other switches, but with false as the default, so the first
            // click on a never-set key turns "quick_search" on.
            setting2Layout.setOnClickListener(new View.OnClickListener() {
                public void onClick(View view) {
                    try {
                        if (!prefs.getBoolean("quick_search", false)) {
                            SharedPreferences.Editor edit2 = prefs.edit();
                            edit2.putBoolean("quick_search", true);
                            edit2.apply();
                            setting2Icon.setImageResource(R.drawable.onswitch);
                        } else {
                            SharedPreferences.Editor edit2 = prefs.edit();
                            edit2.putBoolean("quick_search", false);
                            edit2.apply();
                            setting2Icon.setImageResource(R.drawable.offswitch);
                        }
                    } catch (Exception e) {
                        e.getStackTrace();
                    }
                }
            });
            setting5Layout.setOnClickListener(new View.OnClickListener() {
                public void onClick(View view) {
                    try {
                        // This check reads the default as true, as setupViews does.
                        if (!prefs.getBoolean("copy_message", true)) {
                            SharedPreferences.Editor edit2 = prefs.edit();
                            edit2.putBoolean("copy_message", true);
                            edit2.apply();
                            setting5Icon.setImageResource(R.drawable.onswitch);
                        } else {
                            SharedPreferences.Editor edit2 = prefs.edit();
                            edit2.putBoolean("copy_message", false);
                            edit2.apply();
                            setting5Icon.setImageResource(R.drawable.offswitch);
                        }
                    } catch (Exception e) {
                        e.getStackTrace();
                    }
                }
            });
            // FLAG_ACTIVITY_NEW_TASK is needed because the activity is started from a service
            // context rather than an activity. dismissBoardFully runs even if the start throws, so
            // the panel closes either way.
            setting4Layout.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    try {
                        Intent intent = new Intent(getApplicationContext(),ImportActivity.class);
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        startActivity(intent);
                    } catch (Exception e) {
                        e.getStackTrace();
                    }
                    dismissBoardFully();
                }
            });
            // Both tabs close the panel through dismissBoard, which calls close on the board
            // rather than closeFully.
            tab1Layout.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    try {
                        dismissBoard();
                    } catch (Exception e) {
                        e.getStackTrace();
                    }
                }
            });
            tab3Layout.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    try {
                        dismissBoard();
                    } catch (Exception e) {
                        e.getStackTrace();
                    }
                }
            });
        } catch (Exception e){
            e.getStackTrace();
        }
    }

    /**
     * Runs once per service instance. The call on boardService throws if the bind has not
     * completed yet; the catch lets the unbind and stop still run.
     */
    public void dismissBoard(){
            if(!isClosing) {
                isClosing = true;
                new HideAnimator(rootLayout).duration(300L).start();
                try {
                    boardService.close();
                } catch (Exception e) {
                    e.getStackTrace();
                }
                // Unbinding runs on its own thread; since boardService.close was already called
                // above, the board receives the close request before the binding is dropped.
                new Thread(new Runnable() {
                    public void run() {
                        try {
                            unbindBoardService();
                        } catch (Exception e) {
                            e.getStackTrace();
                        }
                    }
                }).start();
                // Stop once the hide animation has finished
                new Handler().postDelayed
                        (new Runnable() {
                            public void run() {
                                try {
                                    new Thread(new Runnable() {
                                        public void run() {
                                            // Clears "board_select_closing" once the panel has
                                            // finished closing; the write starts on its own thread
                                            // and stopSelf does not wait for it.
                                            SharedPreferences.Editor edit = prefs.edit();
                                            edit.putBoolean("board_select_closing", false);
                                            edit.apply();
                                        }
                                    }).start();
                                    stopSelf();
                                } catch (Exception e) {
                                    e.getStackTrace();
                                }
                            }
                        }, 300);
            }
    }

    /**
     * Same close sequence as dismissBoard, but it closes the board fully, as ImportActivity
     * restarts it.
     */
    public void dismissBoardFully(){
        if(!isClosing) {
            isClosing = true;
            new HideAnimator(rootLayout).duration(300L).start();
            try {
                // closeFully is the only call that differs from dismissBoard; the animation,
                // unbind, flag reset and stop follow the same order.
                boardService.closeFully();
            } catch (Exception e) {
                e.getStackTrace();
            }
            new Thread(new Runnable() {
                public void run() {
                    try {
                        unbindBoardService();
                    } catch (Exception e) {
                        e.getStackTrace();
                    }
                }
            }).start();
            // As in dismissBoard, the flag reset and stopSelf wait 300 ms, the length of the hide
            // animation started above.
            new Handler().postDelayed
                    (new Runnable() {
                        public void run() {
                            try {
                                new Thread(new Runnable() {
                                    public void run() {
                                        SharedPreferences.Editor edit = prefs.edit();
                                        edit.putBoolean("board_select_closing", false);
                                        edit.apply();
                                    }
                                }).start();
                                stopSelf();
                            } catch (Exception e) {
                                e.getStackTrace();
                            }
                        }
                    }, 300);
        }
    }

    /**
     * One binder instance serves every bind.
     */
    private final IBinder binder = new LocalBinder();

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    /**
     * Nothing is set up here. prefs, the binding and the window are all created in onStartCommand,
     * so they stay null until the first start.
     */
    @Override
    public void onCreate() {
        super.onCreate();
    }

    /**
     * The unbind covers a stop that happens without a dismiss method having unbound first. It runs
     * on a background thread, while the overlay removal below runs at once, inside a try because
     * floatView or windowManager may never have been set.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        new Thread(new Runnable() {
            public void run() {
                try {
                    if (isBound) {
                        unbindBoardService();
                    }
                } catch (Exception e) {
                    e.getStackTrace();
                }
            }
        }).start();
        try {
            windowManager.removeView(floatView);
        } catch (Exception e) {
            e.getStackTrace();
        }
    }

    /**
     * Returning true makes the system call onRebind, which does nothing, when clients bind again.
     */
    @Override
    public boolean onUnbind(Intent intent) {
        return true;
    }

    @Override
    public void onRebind(Intent intent) {

    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
                // Each start creates a new ClipDbHelper, reloads prefs and asks for another bind,
                // while the window below is built only on the first start.
                store = new ClipDbHelper(getApplicationContext());
                prefs = getSharedPreferences("swipe", MODE_MULTI_PROCESS);
                context = this;
                // The bind is requested off the main thread and the connection callback comes
                // later, so boardService stays null for a while after a start, and a quick dismiss
                // may find it unset.
                new Thread(new Runnable() {
                            public void run() {
                                try {
                                    bindBoardService();
                                } catch (Exception e) {
                                    e.getStackTrace();
                                }
                            }
                        }).start();
                // inflater is non-null after the first start, so repeated starts do not add a
                // second panel.
                if (inflater == null) {
                        try {
                            inflater = LayoutInflater.from(ClipSettingService.this);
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
                            // In landscape the panel takes 2/5 of the width and the full height
                            // on the right edge; for example, a 2000 px wide screen gives
                            // 2000/5*2 = 800 px.
                            if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
                                isPortrait = false;
                                try {
                                    // Unlike ClipService's button, this window has no
                                    // FLAG_NOT_FOCUSABLE, so it can take focus, while
                                    // FLAG_NOT_TOUCH_MODAL still lets touches outside it reach the
                                    // windows below.
                                    layoutParams = new WindowManager.LayoutParams(
                                            screenSize.x / 5 * 2, WindowManager.LayoutParams.MATCH_PARENT,
                                            WindowManager.LayoutParams.TYPE_SYSTEM_ALERT,
                                            WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED
                                                    | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL, PixelFormat.TRANSLUCENT);
                                    layoutParams.gravity = Gravity.RIGHT | Gravity.CENTER_VERTICAL;
                                } catch (Exception e) {
                                    e.getStackTrace();
                                }

                                try {
                                    windowManager = (WindowManager) getSystemService(WINDOW_SERVICE);
                                } catch (Exception e) {
                                    e.getStackTrace();
                                }
                                try {
                                    floatView = inflater.inflate(R.layout.clip_setting, null);
                                } catch (Exception e) {
                                    e.getStackTrace();
                                }
                            } else {
                                // In portrait the panel takes 5/8 of the width and 3/5 of the
                                // height at the top right. Integer division comes first, so a 1080
                                // × 1920 screen gives 1080/8*5 = 675 px by 1920/5*3 = 1152 px.
                                isPortrait = true;
                                try {
                                    layoutParams = new WindowManager.LayoutParams(
                                            screenSize.x / 8 * 5, screenSize.y / 5 * 3,
                                            WindowManager.LayoutParams.TYPE_SYSTEM_ALERT,
                                            WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED
                                                    | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL, PixelFormat.TRANSLUCENT);
                                    layoutParams.gravity = Gravity.RIGHT | Gravity.TOP;
                                } catch (Exception e) {
                                    e.getStackTrace();
                                }
                                try {
                                    windowManager = (WindowManager) getSystemService(WINDOW_SERVICE);
                                } catch (Exception e) {
                                    e.getStackTrace();
                                }
                                try {
                                    floatView = inflater.inflate(R.layout.clip_setting, null);
                                } catch (Exception e) {
                                    e.getStackTrace();
                                }
                            }
                        } catch (Exception e) {
                            e.getStackTrace();
                        }

                        try {
                            windowManager.addView(floatView, layoutParams);
                        } catch (Exception e) {
                            e.getStackTrace();
                        }
                        // setupViews runs after addView, once floatView has been inflated, and
                        // only on the first start.
                        setupViews();
                        // Sets "muki_kirikaetyuu2" to false once the panel is built, the same
                        // write ClipService makes after building its button.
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
        // START_NOT_STICKY: after the process is killed, the panel is not recreated until
        // something starts the service again.
        return START_NOT_STICKY;
    }
}
