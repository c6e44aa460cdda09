/*
 * Shows a full-screen memory-boost animation over other apps while it kills background processes,
 * then reports how many megabytes of available memory were gained and stops itself. onStartCommand
 * sets the "boost_syorityuu" preference, binds SwipeService from a new thread and adds four
 * overlay windows (result, animation, an alert-type layer and a tinted filter). It then starts the
 * animations and runs MemoryBoostTask. The task's background step calls killBackgroundApps and
 * pads the run to at least two seconds. Its main-thread finish step plays a closing animation,
 * removes the windows on a fixed schedule and shows the result. The views, animation fields,
 * timing fields and prefs are shared fields read across these callbacks, and onDestroy unbinds,
 * clears the flag and removes any window still attached.
 */
package jp.gartenia.android.swipe_plus;

import android.app.ActivityManager;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.graphics.Point;
import android.os.AsyncTask;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.view.animation.AnimationSet;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.view.animation.ScaleAnimation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.daimajia.androidanimations.library.Techniques;
import com.daimajia.androidanimations.library.YoYo;

import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

/**
 * A started service that can also be bound. onBind hands out a LocalBinder, which declares no
 * members of its own.
 */
public class BoosterService2
extends Service {
    View mainView = null;
    WindowManager windowManager = null;
    WindowManager.LayoutParams mainLayoutParams = null;
    WindowManager.LayoutParams animLayoutParams = null;
    View animView = null;
    WindowManager.LayoutParams booster3LayoutParams = null;
    View booster3View = null;
    WindowManager.LayoutParams filterLayoutParams = null;
    View filterView = null;
    LayoutInflater inflater = null;
    LinearLayout resultLayout;
    LinearLayout filterLayout;
    TextView noChangeText;
    TextView memoryAmountText;
    TextView memoryLabelText;
    TextView percentText;
    /**
     * Returned from every onBind call; created once in the constructor.
     */
    private final IBinder binder;
    /**
     * Set when the opening scale-and-spin animation starts, and read by onBoostFinished to find
     * where the spin currently is.
     */
    long startTime;
    ImageView boostCircleImage;
    RotateAnimation rotateAnim;
    AnimationSet boostCircleAnimSet;
    ImageView smartphoneImage;
    ImageView circleImage2;
    ImageView circleImage3;
    Timer pulseTimer;
    AlphaAnimation fadeAnim;
    AnimationSet pulseAnimSet;
    AnimationSet circle3AnimSet;
    RelativeLayout animContainer;
    Handler handler;
    AnimationSet closeAnimSet;
    /**
     * Set by onBoostFinished; once true, onConfigurationChanged no longer rebuilds the animation
     * window.
     */
    boolean isDone;
    boolean isPortrait;
    boolean isStarted;
    Point screenSize;
    /**
     * Angle, in degrees, at which the closing spin starts, so that it continues from the spin's
     * current position.
     */
    int rotationAngle;
    /**
     * Set in onPreExecute on the main thread and read in boostMemory to enforce the two-second
     * minimum.
     */
    long taskStartTime;
    /**
     * Available memory in megabytes, taken just before any process is killed.
     */
    int memoryBefore;
    /**
     * Available memory in megabytes, taken 700 ms after the task finishes, when the result is
     * shown.
     */
    int memoryAfter;
    int savedMemory;
    private SharedPreferences prefs;
    private boolean isBound;
    /**
     * Set when the SwipeService connection arrives and cleared on disconnect. While it is null,
     * the pulseCircleButton call after the boost throws and is caught.
     */
    private SwipeService swipeService;
    private ServiceConnection serviceConnection;

    public BoosterService2() {
        this.startTime = 0L;
        this.isBound = false;
        this.serviceConnection = new ServiceConnection(){

            public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
                try {
                    // The binder is expected to be SwipeService's LocalBinder. Any other type
                    // throws ClassCastException, which is caught and leaves swipeService null.
                    SwipeService.LocalBinder localBinder = (SwipeService.LocalBinder)iBinder;
                    BoosterService2.this.swipeService = localBinder.getService();
                }
                catch (Exception exception) {
                    exception.getStackTrace();
                }
            }

            public void onServiceDisconnected(ComponentName componentName) {
                // Clearing the reference makes later calls on it fail inside their try blocks
                // instead of reaching a disconnected service.
                BoosterService2.this.swipeService = null;
            }
        };
        this.prefs = null;
        this.isStarted = false;
        // Initial fade, which is replaced by a new 0.6-to-0 fade each time a ring pulse starts in
        // setupViews.
        this.fadeAnim = new AlphaAnimation(1.0f, 0.0f);
        this.isDone = false;
        this.isPortrait = true;
        this.screenSize = null;
        this.rotationAngle = 0;
        this.taskStartTime = 0L;
        this.memoryBefore = 0;
        this.memoryAfter = 0;
        this.savedMemory = 0;
        this.binder = new LocalBinder();
    }

    /**
     * BIND_AUTO_CREATE creates SwipeService if it is not already running. isBound
     * is set as soon as the request is made, before the connection callback arrives, so that
     * unbindSwipeService releases the binding even if onServiceConnected never ran.
     */
    void bindSwipeService() {
        Intent intent = new Intent(this, SwipeService.class);
        this.bindService(intent, this.serviceConnection, Context.BIND_AUTO_CREATE);
        this.isBound = true;
    }

    /**
     * Resetting isBound makes a second call, such as the one from onDestroy, do nothing.
     */
    void unbindSwipeService() {
        if (this.isBound) {
            this.unbindService(this.serviceConnection);
            this.isBound = false;
        }
    }

    /**
     * Looks up the animation views in whatever animView currently holds and starts three
     * animations on the main thread: a delayed spin of the boost circle, a repeating pulse of ring
     * 2 and a single pulse of ring 3. It must run after animView has been inflated, and it runs
     * again after each rebuild of that view.
     */
    public void setupViews() {
        this.circleImage2 = (ImageView)this.animView.findViewById(R.id.bure_circle_img2);
        this.circleImage3 = (ImageView)this.animView.findViewById(R.id.bure_circle_img3);
        this.boostCircleImage = (ImageView)this.animView.findViewById(R.id.boost_circle);
        this.smartphoneImage = (ImageView)this.animView.findViewById(R.id.smartphone);
        this.animContainer = (RelativeLayout)this.animView.findViewById(R.id.boost_anim_zentai);
        // Runs 500 ms later and creates the spin only if rotateAnim is still null. On the first
        // start, the 1 ms post in onStartCommand has already set rotateAnim by then, so nothing
        // happens. After a configuration change, rotateAnim was nulled, so the new view gets its
        // spin here.
        new Handler().postDelayed(new Runnable(){

            @Override
            public void run() {
                if (BoosterService2.this.rotateAnim == null) {
                    // The pivot is the image's centre in pixels, read at run time and rounded down
                    // by integer division; for example, a width of 201 gives a pivot x of 100.
                    BoosterService2.this.rotateAnim = new RotateAnimation(0.0f, 180.0f, BoosterService2.this.boostCircleImage.getWidth() / 2, BoosterService2.this.boostCircleImage.getHeight() / 2);
                    // A repeat count of -1 is Animation.INFINITE. At 180 degrees per 500 ms with a
                    // linear interpolator, the circle turns at a constant speed.
                    BoosterService2.this.rotateAnim.setRepeatCount(-1);
                    BoosterService2.this.rotateAnim.setInterpolator(new LinearInterpolator());
                    BoosterService2.this.rotateAnim.setDuration(500L);
                    BoosterService2.this.boostCircleImage.startAnimation(BoosterService2.this.rotateAnim);
                }
            }
        }, 500L);
        // Timer callbacks run on the timer's own thread, so each pulse is posted to this
        // main-thread handler before it touches any view.
        this.handler = new Handler();
        this.pulseTimer = new Timer();
        // First fires after 10 ms, then every 1000 ms. Each pulse grows ring 2 from nothing to 15
        // times its size while fading from 0.6 to 0 over 500 ms. fillAfter keeps it at alpha 0
        // until the next pulse, so it rests for half of each second.
        this.pulseTimer.schedule(new TimerTask(){

            @Override
            public void run() {
                BoosterService2.this.handler.post(new Runnable(){

                    @Override
                    public void run() {
                        BoosterService2.this.pulseAnimSet = new AnimationSet(false);
                        ScaleAnimation scaleAnimation = new ScaleAnimation(0.0f, 15.0f, 0.0f, 15.0f, BoosterService2.this.circleImage2.getWidth() / 2, BoosterService2.this.circleImage2.getHeight() / 2);
                        scaleAnimation.setInterpolator(new LinearInterpolator());
                        BoosterService2.this.fadeAnim = new AlphaAnimation(0.6f, 0.0f);
                        BoosterService2.this.pulseAnimSet.addAnimation(scaleAnimation);
                        BoosterService2.this.pulseAnimSet.addAnimation(BoosterService2.this.fadeAnim);
                        BoosterService2.this.pulseAnimSet.setDuration(500L);
                        BoosterService2.this.pulseAnimSet.setFillAfter(true);
                        BoosterService2.this.circleImage2.startAnimation(BoosterService2.this.pulseAnimSet);
                    }
                });
            }
        }, 10L, 1000L);
        // Ring 3 gets one pulse, 60 ms after setup, with the same scale and fade as ring 2; it is
        // not repeated.
        new Handler().postDelayed(new Runnable(){

            @Override
            public void run() {
                BoosterService2.this.circle3AnimSet = new AnimationSet(false);
                ScaleAnimation scaleAnimation = new ScaleAnimation(0.0f, 15.0f, 0.0f, 15.0f, BoosterService2.this.circleImage3.getWidth() / 2, BoosterService2.this.circleImage3.getHeight() / 2);
                scaleAnimation.setInterpolator(new LinearInterpolator());
                BoosterService2.this.fadeAnim = new AlphaAnimation(0.6f, 0.0f);
                BoosterService2.this.circle3AnimSet.addAnimation(scaleAnimation);
                BoosterService2.this.circle3AnimSet.addAnimation(BoosterService2.this.fadeAnim);
                BoosterService2.this.circle3AnimSet.setDuration(500L);
                BoosterService2.this.circle3AnimSet.setFillAfter(true);
                BoosterService2.this.circleImage3.startAnimation(BoosterService2.this.circle3AnimSet);
            }
        }, 60L);
    }

    /**
     * Runs on the AsyncTask's worker thread and touches no views. It records available memory
     * first, then asks ActivityManager to kill the background processes of either launcher apps or
     * all installed apps. Per-app boolean preferences exclude apps when an exclusion count is set.
     * Any failure calls stopSelf.
     */
    public void killBackgroundApps() {
        try {
            ActivityManager activityManager = (ActivityManager)this.getSystemService(Context.ACTIVITY_SERVICE);
            ActivityManager.MemoryInfo memoryInfo = new ActivityManager.MemoryInfo();
            activityManager.getMemoryInfo(memoryInfo);
            // availMem is in bytes, so dividing by 1024 twice gives megabytes; for example,
            // 1,610,612,736 bytes gives 1536.
            this.memoryBefore = (int)(memoryInfo.availMem / 1024L / 1024L);
            // The "booster_taisyou_lanch" preference (default true) chooses the launcher-activity
            // list. When it is false, the branch below uses every installed application instead.
            if (this.prefs.getBoolean("booster_taisyou_lanch", true)) {
                PackageManager packageManager = this.getPackageManager();
                Intent intent = new Intent(Intent.ACTION_MAIN, null);
                intent.addCategory(Intent.CATEGORY_LAUNCHER);
                List<ResolveInfo> launcherActivities = packageManager.queryIntentActivities(intent, 0);
                if (launcherActivities != null) {
                    for (ResolveInfo resolveInfo : launcherActivities) {
                        // The app's own package is never passed to killBackgroundProcesses.
                        if (resolveInfo.activityInfo.packageName.equals("jp.gartenia.android.swipe_plus")) continue;
                        try {
                            SharedPreferences.Editor editor;
                            // While "jyogaisuu1" is positive, each app is looked up under a key
                            // made of its package name immediately followed by its label. An
                            // unseen app gets the key stored as false and is killed. A stored true
                            // excludes it, and a stored false lets it be killed.
                            if (this.prefs.getInt("jyogaisuu1", 0) > 0) {
                                // loadLabel returns a CharSequence. If it is not a String, the
                                // cast throws, the catch calls stopSelf, and the loop still moves
                                // on to the next app.
                                String jyogai = resolveInfo.activityInfo.packageName + (String)resolveInfo.loadLabel(packageManager);
                                if (!this.prefs.contains(jyogai)) {
                                    editor = this.prefs.edit();
                                    editor.putBoolean(jyogai, false);
                                    editor.apply();
                                    activityManager.killBackgroundProcesses(resolveInfo.activityInfo.packageName);
                                } else if (!this.prefs.getBoolean(jyogai, false)) {
                                    activityManager.killBackgroundProcesses(resolveInfo.activityInfo.packageName);
                                }
                            }
                            // Only a count of exactly zero kills every app without consulting the
                            // keys. A negative count passes neither test, so no app is killed.
                            if (this.prefs.getInt("jyogaisuu1", 0) != 0) continue;
                            activityManager.killBackgroundProcesses(resolveInfo.activityInfo.packageName);
                        }
                        catch (Exception exception) {
                            this.stopSelf();
                            exception.getStackTrace();
                        }
                    }
                }
            } else {
                PackageManager packageManager = this.getPackageManager();
                // This list can hold several applications that share one process name. The process
                // name is used both as the name to kill and as the prefix of the exclusion key.
                List<ApplicationInfo> installedApps = packageManager.getInstalledApplications(PackageManager.GET_UNINSTALLED_PACKAGES | PackageManager.GET_DISABLED_COMPONENTS);
                for (ApplicationInfo applicationInfo : installedApps) {
                    if (applicationInfo.processName.equals("jp.gartenia.android.swipe_plus")) continue;
                    try {
                        SharedPreferences.Editor editor;
                        // Same exclusion rules as the launcher branch, but counted by "jyogaisuu2"
                        // and keyed by process name plus label.
                        if (this.prefs.getInt("jyogaisuu2", 0) > 0) {
                            String jyogai = applicationInfo.processName + (String)applicationInfo.loadLabel(packageManager);
                            if (!this.prefs.contains(jyogai)) {
                                editor = this.prefs.edit();
                                editor.putBoolean(jyogai, false);
                                editor.apply();
                                activityManager.killBackgroundProcesses(applicationInfo.processName);
                            } else if (!this.prefs.getBoolean(jyogai, false)) {
                                activityManager.killBackgroundProcesses(applicationInfo.processName);
                            }
                        }
                        if (this.prefs.getInt("jyogaisuu2", 0) != 0) continue;
                        activityManager.killBackgroundProcesses(applicationInfo.processName);
                    }
                    catch (Exception exception) {
                        this.stopSelf();
                        exception.getStackTrace();
                    }
                }
            }
        }
        catch (Exception exception) {
            this.stopSelf();
            exception.getStackTrace();
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return this.binder;
    }

    /**
     * While a boost is still running, replaces the animation window with the layout for the new
     * orientation. The pulse timer and spin are cancelled first, and rotateAnim is nulled, so
     * setupViews builds fresh ones bound to the new views. The result, alert and filter windows
     * are left as they are.
     */
    @Override
    public void onConfigurationChanged(Configuration configuration) {
        if (!this.isDone) {
            try {
                this.windowManager.removeView(this.animView);
                if (this.pulseTimer != null) {
                    this.pulseTimer.cancel();
                    this.pulseTimer = null;
                }
                try {
                    // Cancelled and nulled in its own try so that a missing rotateAnim does not
                    // skip the rebuild below.
                    this.rotateAnim.cancel();
                    this.rotateAnim = null;
                }
                catch (Exception exception) {
                    exception.getStackTrace();
                }
                try {
                    if (this.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
                        try {
                            this.animView = this.inflater.inflate(R.layout.booster_service_anim_land2, null);
                        }
                        catch (Exception exception) {
                            exception.getStackTrace();
                        }
                    } else {
                        try {
                            this.animView = this.inflater.inflate(R.layout.booster_service_anim, null);
                        }
                        catch (Exception exception) {
                            exception.getStackTrace();
                        }
                    }
                }
                catch (Exception exception) {
                    exception.getStackTrace();
                }
                // Reuses the same full-screen centred parameters that the first animation window
                // used.
                this.windowManager.addView(this.animView, this.animLayoutParams);
                this.setupViews();
            }
            catch (Exception exception) {
                exception.getStackTrace();
            }
        }
        // Called after the rebuild, whether or not a rebuild took place.
        super.onConfigurationChanged(configuration);
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    /**
     * Tears everything down in separate try blocks. A window that was already removed, such as
     * animView after the boost finished, throws IllegalArgumentException from removeView. That
     * exception is caught, and the remaining windows are still removed.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        try {
            if (this.isBound) {
                this.unbindSwipeService();
            }
        }
        catch (Exception exception) {
            exception.getStackTrace();
        }
        try {
            SharedPreferences.Editor editor = this.prefs.edit();
            // Clears the running flag even when the service stops before MemoryBoostTask finishes.
            editor.putBoolean("boost_syorityuu", false);
            editor.apply();
        }
        catch (Exception exception) {
            exception.getStackTrace();
        }
        try {
            if (this.pulseTimer != null) {
                this.pulseTimer.cancel();
                this.pulseTimer = null;
            }
            this.rotateAnim.cancel();
        }
        catch (Exception exception) {
            exception.getStackTrace();
        }
        try {
            this.windowManager.removeView(this.mainView);
        }
        catch (Exception exception) {
            exception.getStackTrace();
        }
        try {
            this.windowManager.removeView(this.animView);
        }
        catch (Exception exception) {
            exception.getStackTrace();
        }
        try {
            this.windowManager.removeView(this.booster3View);
        }
        catch (Exception exception) {
            exception.getStackTrace();
        }
        try {
            this.windowManager.removeView(this.filterView);
        }
        catch (Exception exception) {
            exception.getStackTrace();
        }
    }

    /**
     * Because onUnbind returns true, the system calls this method when a client binds again; there
     * is nothing to restore.
     */
    @Override
    public void onRebind(Intent intent) {
    }

    /**
     * If inflater is already set, a boost is under way. A repeated start only sets the flag again
     * and returns, so no second set of windows or second task is created. With
     * START_NOT_STICKY the system does not restart the service after killing it.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        try {
            // bindService returns at once. Its connection callback is delivered on the main
            // thread, whichever thread made the request.
            new Thread(new Runnable(){

                @Override
                public void run() {
                    try {
                        if (!BoosterService2.this.isBound) {
                            BoosterService2.this.bindSwipeService();
                        }
                    }
                    catch (Exception exception) {
                        exception.getStackTrace();
                    }
                }
            }).start();
            // prefs must be set before any preference access here and in the background task,
            // which both read it.
            this.prefs = this.getSharedPreferences("swipe", Context.MODE_MULTI_PROCESS);
            try {
                SharedPreferences.Editor editor = this.prefs.edit();
                // Cleared again by onBoostFinished and by onDestroy.
                editor.putBoolean("boost_syorityuu", true);
                editor.apply();
            }
            catch (Exception exception) {
                exception.getStackTrace();
            }
            if (this.inflater != null) {
                return START_NOT_STICKY;
            }
            try {
                this.inflater = LayoutInflater.from(this);
            }
            catch (Exception exception) {
                exception.getStackTrace();
            }
            try {
                // The screen size is in pixels. Only its height is used, to size the portrait
                // result window.
                Display display = ((WindowManager)this.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
                this.screenSize = new Point();
                display.getSize(this.screenSize);
            }
            catch (Exception exception) {
                exception.getStackTrace();
            }
            // In portrait the result window covers the top three quarters of the screen. Example:
            // a screen height of 1920 gives 1920 / 4 * 3 = 1440 px. Integer division comes first,
            // so heights not divisible by 4 round down. In landscape the window fills the screen.
            if (this.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
                this.isPortrait = false;
                try {
                    // In landscape, the result window fills the whole screen as a translucent
                    // system overlay.
                    this.mainLayoutParams = new WindowManager.LayoutParams(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.TYPE_SYSTEM_OVERLAY, WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS | WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL, PixelFormat.TRANSLUCENT);
                    this.mainLayoutParams.gravity = Gravity.TOP | Gravity.CENTER_HORIZONTAL;
                }
                catch (Exception exception) {
                    exception.getStackTrace();
                }
            } else {
                this.isPortrait = true;
                try {
                    this.mainLayoutParams = new WindowManager.LayoutParams(WindowManager.LayoutParams.MATCH_PARENT, this.screenSize.y / 4 * 3, WindowManager.LayoutParams.TYPE_SYSTEM_OVERLAY, WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS | WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL, PixelFormat.TRANSLUCENT);
                    this.mainLayoutParams.gravity = Gravity.TOP | Gravity.CENTER_HORIZONTAL;
                }
                catch (Exception exception) {
                    exception.getStackTrace();
                }
            }
            try {
                this.windowManager = (WindowManager)this.getSystemService(Context.WINDOW_SERVICE);
            }
            catch (Exception exception) {
                exception.getStackTrace();
            }
            try {
                this.mainView = this.inflater.inflate(R.layout.booster_service, null);
            }
            catch (Exception exception) {
                exception.getStackTrace();
            }
            try {
                this.windowManager.addView(this.mainView, this.mainLayoutParams);
            }
            catch (Exception exception) {
                exception.getStackTrace();
            }
            // The animation window always fills the screen and is centred, whatever the
            // orientation.
            this.animLayoutParams = new WindowManager.LayoutParams(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.TYPE_SYSTEM_OVERLAY, WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS | WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL, PixelFormat.TRANSLUCENT);
            this.animLayoutParams.gravity = Gravity.CENTER;
            try {
                if (!this.isPortrait) {
                    try {
                        this.animView = this.inflater.inflate(R.layout.booster_service_anim_land2, null);
                    }
                    catch (Exception exception) {
                        exception.getStackTrace();
                    }
                } else {
                    try {
                        this.animView = this.inflater.inflate(R.layout.booster_service_anim, null);
                    }
                    catch (Exception exception) {
                        exception.getStackTrace();
                    }
                }
            }
            catch (Exception exception) {
                exception.getStackTrace();
            }
            // Unlike the result window, this addView and the steps after it are not individually
            // guarded. A failure here skips the remaining windows, the animations and the task,
            // and goes straight to the outer catch.
            this.windowManager.addView(this.animView, this.animLayoutParams);
            // This layer is the only one created as TYPE_SYSTEM_ALERT; all the others use
            // TYPE_SYSTEM_OVERLAY.
            this.booster3LayoutParams = new WindowManager.LayoutParams(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.TYPE_SYSTEM_ALERT, WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS | WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL, PixelFormat.TRANSLUCENT);
            this.booster3LayoutParams.gravity = Gravity.CENTER;
            this.booster3View = this.inflater.inflate(R.layout.booster3_service, null);
            this.windowManager.addView(this.booster3View, this.booster3LayoutParams);
            // Height is the stored "metrics_height" minus "status_bar_size", both defaulting to 0;
            // for example, 1920 - 72 = 1848 px. Being not touchable and not focusable, the filter
            // lets touches pass through to what is beneath.
            this.filterLayoutParams = new WindowManager.LayoutParams(WindowManager.LayoutParams.MATCH_PARENT, this.prefs.getInt("metrics_height", 0) - this.prefs.getInt("status_bar_size", 0), 0, 0, WindowManager.LayoutParams.TYPE_SYSTEM_OVERLAY, WindowManager.LayoutParams.FLAG_LAYOUT_INSET_DECOR | WindowManager.LayoutParams.FLAG_FULLSCREEN | WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS | WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE | WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE, PixelFormat.TRANSLUCENT);
            this.filterLayoutParams.gravity = Gravity.CENTER;
            this.filterView = this.inflater.inflate(R.layout.filter_service, null);
            this.windowManager.addView(this.filterView, this.filterLayoutParams);
            this.filterLayout = (LinearLayout)this.filterView.findViewById(R.id.zentai);
            // An ARGB colour string, so the filter tints the screen with translucent black.
            this.filterLayout.setBackgroundColor(Color.parseColor("#AA000000"));
            // The result texts live in the result window, which stays attached after the animation
            // window is removed.
            this.memoryAmountText = (TextView)this.mainView.findViewById(R.id.text1);
            this.memoryLabelText = (TextView)this.mainView.findViewById(R.id.text2);
            this.noChangeText = (TextView)this.mainView.findViewById(R.id.text3);
            this.percentText = (TextView)this.mainView.findViewById(R.id.text4);
            this.resultLayout = (LinearLayout)this.mainView.findViewById(R.id.kekka);
            // The result panel keeps its layout space but stays hidden until the boost finishes.
            this.resultLayout.setVisibility(View.INVISIBLE);
            // Must follow the animView inflation above, because setupViews reads its child views.
            this.setupViews();
            // Posted so that it runs after the current layout pass. It sets rotateAnim before the
            // delayed check in setupViews, fades in the phone image, grows the circle from nothing
            // to full size while spinning, and records startTime for the closing spin.
            new Handler().postDelayed(new Runnable(){

                @Override
                public void run() {
                    YoYo.with(Techniques.FadeIn).duration(300L).playOn(BoosterService2.this.smartphoneImage);
                    BoosterService2.this.boostCircleAnimSet = new AnimationSet(false);
                    ScaleAnimation scaleAnimation = new ScaleAnimation(0.0f, 1.0f, 0.0f, 1.0f, BoosterService2.this.boostCircleImage.getWidth() / 2, BoosterService2.this.boostCircleImage.getHeight() / 2);
                    scaleAnimation.setFillAfter(true);
                    scaleAnimation.setDuration(300L);
                    BoosterService2.this.rotateAnim = new RotateAnimation(0.0f, 180.0f, BoosterService2.this.boostCircleImage.getWidth() / 2, BoosterService2.this.boostCircleImage.getHeight() / 2);
                    BoosterService2.this.rotateAnim.setRepeatCount(-1);
                    BoosterService2.this.rotateAnim.setInterpolator(new LinearInterpolator());
                    BoosterService2.this.rotateAnim.setFillAfter(true);
                    BoosterService2.this.rotateAnim.setDuration(500L);
                    BoosterService2.this.boostCircleAnimSet.addAnimation(scaleAnimation);
                    BoosterService2.this.boostCircleAnimSet.addAnimation(BoosterService2.this.rotateAnim);
                    BoosterService2.this.boostCircleAnimSet.setFillAfter(true);
                    BoosterService2.this.boostCircleAnimSet.setDuration(500L);
                    BoosterService2.this.boostCircleImage.startAnimation(BoosterService2.this.boostCircleAnimSet);
                    BoosterService2.this.startTime = System.currentTimeMillis();
                }
            }, 1L);
            // Runs killBackgroundApps off the main thread; onPreExecute and onPostExecute run on
            // the main thread around it.
            new MemoryBoostTask(this).execute(new String[]{"Test"});
        }
        catch (Exception exception) {
            // A window that cannot be added (no overlay permission) leaves no boost to wait for, so
            // the service stops and onDestroy clears the running flag.
            this.stopSelf();
            exception.getStackTrace();
        }
        return START_NOT_STICKY;
    }

    @Override
    public boolean onUnbind(Intent intent) {
        return true;
    }

    public class LocalBinder
    extends Binder {
    }

    /**
     * A raw AsyncTask, so parameters and results pass as Object and are cast back in
     * doInBackground and onPostExecute.
     */
    public class MemoryBoostTask
    extends AsyncTask {
        private BoosterService2 owner;

        public MemoryBoostTask(BoosterService2 boosterService2) {
            this.owner = boosterService2;
        }

        /**
         * Runs on the worker thread; it must not touch views.
         */
        protected String boostMemory(String ... strings) {
            BoosterService2.this.killBackgroundApps();
            // keep the boost animation visible for at least two seconds
            if (System.currentTimeMillis() - BoosterService2.this.taskStartTime < 2000L) {
                try {
                    // Sleeps for the rest of the two seconds; for example, if killing took 700 ms,
                    // it sleeps 1300 ms. An interrupt ends the wait early.
                    Thread.sleep(2000L - (System.currentTimeMillis() - BoosterService2.this.taskStartTime));
                }
                catch (InterruptedException interruptedException) {}
            }
            return "";
        }

        /**
         * Runs on the main thread and drives the ending on a fixed schedule. At 0 ms the circle
         * shrinks while spinning, and at 120 ms the animation container fades out. At 320 ms the
         * pulses and spin stop and the animation window is removed. At 700 ms the alert and filter
         * windows go and the result appears; it fades at 3200 ms, and the service stops at 3700
         * ms.
         */
        protected void onBoostFinished(String result) {
            try {
                SharedPreferences.Editor editor = BoosterService2.this.prefs.edit();
                editor.putBoolean("boost_syorityuu", false);
                editor.apply();
            }
            catch (Exception exception) {
                exception.getStackTrace();
            }
            // From here on, rotations no longer rebuild the animation window.
            BoosterService2.this.isDone = true;
            BoosterService2.this.closeAnimSet = new AnimationSet(false);
            ScaleAnimation scaleAnimation = new ScaleAnimation(1.0f, 0.0f, 1.0f, 0.0f, BoosterService2.this.boostCircleImage.getWidth() / 2, BoosterService2.this.boostCircleImage.getHeight() / 2);
            scaleAnimation.setDuration(300L);
            try {
                // Elapsed time modulo 500 ms is the position within the current half-turn. For
                // example, 1234 ms elapsed leaves 234 ms, and 234 / 500 * 180 = 84.24, stored as
                // 84 degrees.
                BoosterService2.this.rotationAngle = (int)((System.currentTimeMillis() - BoosterService2.this.startTime) % 500L / 500.0 * 180.0);
            }
            catch (Exception exception) {
                BoosterService2.this.rotationAngle = 0;
                exception.getStackTrace();
            }
            // Turns 108 degrees in 300 ms, which is 0.36 degrees per ms, the same speed as 180
            // degrees in 500 ms, so the spin does not visibly jump. This replaces rotateAnim, so
            // the later cancel stops this closing spin.
            BoosterService2.this.rotateAnim = new RotateAnimation(BoosterService2.this.rotationAngle, BoosterService2.this.rotationAngle + 108, BoosterService2.this.boostCircleImage.getWidth() / 2, BoosterService2.this.boostCircleImage.getHeight() / 2);
            BoosterService2.this.rotateAnim.setRepeatCount(-1);
            BoosterService2.this.rotateAnim.setInterpolator(new LinearInterpolator());
            BoosterService2.this.rotateAnim.setFillAfter(true);
            BoosterService2.this.rotateAnim.setDuration(300L);
            BoosterService2.this.closeAnimSet.addAnimation(BoosterService2.this.rotateAnim);
            BoosterService2.this.closeAnimSet.addAnimation(scaleAnimation);
            BoosterService2.this.closeAnimSet.setFillAfter(true);
            BoosterService2.this.closeAnimSet.setDuration(300L);
            BoosterService2.this.boostCircleImage.startAnimation(BoosterService2.this.closeAnimSet);
            new Handler().postDelayed(new Runnable(){

                @Override
                public void run() {
                    YoYo.with(Techniques.FadeOut).duration(200L).playOn(BoosterService2.this.animContainer);
                }
            }, 120L);
            // Runs once the 300 ms closing animation and the 120 ms + 200 ms fade-out are both
            // over.
            new Handler().postDelayed(new Runnable(){

                @Override
                public void run() {
                    if (BoosterService2.this.pulseTimer != null) {
                        BoosterService2.this.pulseTimer.cancel();
                        BoosterService2.this.pulseTimer = null;
                    }
                    BoosterService2.this.rotateAnim.cancel();
                    BoosterService2.this.animContainer.setVisibility(View.GONE);
                    try {
                        BoosterService2.this.windowManager.removeView(BoosterService2.this.animView);
                    }
                    catch (Exception exception) {
                        exception.getStackTrace();
                    }
                }
            }, 320L);
            // Runs after 700 ms, by which time most of the killed processes' memory can show up as
            // available.
            new Handler().postDelayed(new Runnable(){

                @Override
                public void run() {
                    try {
                        BoosterService2.this.windowManager.removeView(BoosterService2.this.booster3View);
                    }
                    catch (Exception exception) {
                        exception.getStackTrace();
                    }
                    try {
                        BoosterService2.this.windowManager.removeView(BoosterService2.this.filterView);
                    }
                    catch (Exception exception) {
                        exception.getStackTrace();
                    }
                    ActivityManager activityManager = (ActivityManager)BoosterService2.this.getSystemService(Context.ACTIVITY_SERVICE);
                    ActivityManager.MemoryInfo memoryInfo = new ActivityManager.MemoryInfo();
                    activityManager.getMemoryInfo(memoryInfo);
                    BoosterService2.this.memoryAfter = (int)(memoryInfo.availMem / 1024L / 1024L);
                    try {
                        // Throws, and is caught, when SwipeService has not connected or has
                        // disconnected.
                        BoosterService2.this.swipeService.pulseCircleButton();
                    }
                    catch (Exception exception) {
                        exception.getStackTrace();
                    }
                    // A gain under 10 MB, including a negative one, shows only the no-change text.
                    // Otherwise the megabytes and percentage are shown and the no-change text is
                    // hidden.
                    int gain = BoosterService2.this.memoryAfter - BoosterService2.this.memoryBefore;
                    if (gain < 10) {
                        BoosterService2.this.memoryAmountText.setVisibility(View.GONE);
                        BoosterService2.this.memoryLabelText.setVisibility(View.GONE);
                        BoosterService2.this.percentText.setVisibility(View.GONE);
                    } else {
                        BoosterService2.this.noChangeText.setVisibility(View.GONE);
                        BoosterService2.this.memoryAmountText.setText(String.valueOf(gain) + "MB");
                        // The gain is measured against the memory available before the boost; for
                        // example, 1500 MB before and 1650 MB after gives 150 MB, which is 10
                        // percent.
                        double percent = 100.0 * ((double)gain / (double)BoosterService2.this.memoryBefore);
                        // Small gains still show at least 1 percent; for example, 12 MB out of
                        // 2000 MB is 0.6, which is raised to 1. The value is then truncated to an
                        // int for display.
                        if (percent < 1.0) {
                            percent = 1.0;
                        }
                        BoosterService2.this.percentText.setText(String.valueOf((int)percent) + BoosterService2.this.getString(R.string.te143));
                    }
                    // The result panel was INVISIBLE, not GONE, so showing it does not shift the
                    // layout of the result window.
                    BoosterService2.this.resultLayout.setVisibility(View.VISIBLE);
                    new Handler().postDelayed(new Runnable(){

                        @Override
                        public void run() {
                            YoYo.with(Techniques.FadeOut).duration(500L).playOn(BoosterService2.this.resultLayout);
                        }
                    }, 2500L);
                    // stopSelf leads to onDestroy, which removes the result window, the last one
                    // still attached.
                    new Handler().postDelayed(new Runnable(){

                        @Override
                        public void run() {
                            BoosterService2.this.stopSelf();
                        }
                    }, 3000L);
                }
            }, 700L);
        }

        @Override
        protected Object doInBackground(Object ... params) {
            return this.boostMemory((String[])params);
        }

        @Override
        protected void onPostExecute(Object object) {
            this.onBoostFinished((String)object);
        }

        @Override
        protected void onPreExecute() {
            // Runs on the main thread before doInBackground starts, so boostMemory always sees
            // this start time.
            BoosterService2.this.taskStartTime = System.currentTimeMillis();
        }

    }

}
