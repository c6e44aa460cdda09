/*
 * Plays a full-screen capture animation over everything, then hands off to the preview service and
 * the follow-up service. onStartCommand must run first: it loads prefs, adds the overlay window
 * once, finds its four layers, hides the preview and content, and reads the stored screen sizes.
 * startAnimation, which a client can reach through LocalBinder, then loads the bitmap and runs a
 * fixed timeline: flash and landing at 40 ms, dim at 140 ms, zoom-out at 900 ms, an optional
 * NotifiCaptureKakuninService start at 1160 ms, and from 1300 ms a 50 ms poll. When the poll finds
 * "capture_hozon_kanryou" true, it starts CaptureLinkService and CapturePermissionTsunagi2 and
 * stops this service.
 */
package jp.gartenia.android.swipe_plus;

import android.app.Service;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.daimajia.androidanimations.library.Techniques;
import com.daimajia.androidanimations.library.YoYo;

import java.util.Timer;
import java.util.TimerTask;

public class CapturingAnimationService extends Service {
    private SharedPreferences prefs = null;
    boolean isActive = false;
    boolean isPortrait = true;
    View overlayView = null;
    WindowManager wm = null;
    WindowManager.LayoutParams layoutParams = null;
    LayoutInflater inflater = null;
    /**
     * contentLayout, flashLayer, dimLayer and previewImage are the zentai, zentai2, zentai3 and
     * image views of the overlay, looked up once in onStartCommand.
     */
    RelativeLayout contentLayout;
    RelativeLayout flashLayer;
    RelativeLayout dimLayer;
    ImageView previewImage;
    int metricsWidth = 0;
    int metricsHeight = 0;
    int metricsDensity = 0;
    /**
     * Sizes read from the "swipe" preferences in onStartCommand; realWidth and realHeight set the
     * preview's aspect ratio in startAnimation, and all of them default to 0 when the keys are
     * absent.
     */
    int realWidth = 0;
    int realHeight = 0;
    float scaledHeight = 0;
    float scaledWidth = 0;
    float scaleY = 0;
    float scaleX = 0;

    Bitmap bitmap;
    AnalyticsApplication application;

    /**
     * Polls on its own background thread; it is cancelled and cleared from inside its own task
     * when the hand-off runs.
     */
    Timer pollTimer;

    /**
     * Needs onStartCommand to have run, since it reads prefs and previewImage set there.
     * "screen_by_shortcut" chooses the application object that holds the bitmap, as in
     * CaptureLinkService. Every delay below is measured from this call, each on a new Handler of
     * the calling thread.
     */
    public void startAnimation(){

        if (!prefs.getBoolean("screen_by_shortcut", false)) {
            application = (AnalyticsApplication) CaptureActivity.getInstance().getApplication();
        }
        if (prefs.getBoolean("screen_by_shortcut", false)) {
            application = (AnalyticsApplication) Screenshot_shortcut.getInstance().getApplication();
        }
        bitmap = application.getBitmap();
        previewImage.setImageBitmap(bitmap);

        try {
            if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
                isPortrait = false;
            } else {
                isPortrait = true;
            }
        } catch (Exception e) {
            e.getStackTrace();
        }

        // getWidth and getHeight return 0 until the overlay has been laid out, so the scale is
        // computed after a 40 ms delay. In portrait, the view's height is stretched to width ×
        // realHeight / realWidth: a 540x800 view with real sizes 1080x1920 gives scaledWidth
        // 540*1920/1080 = 960 and scaleY 960/800 = 1.2. In landscape, the width is scaled to
        // height × realHeight / realWidth instead. With realWidth left at 0, the float division
        // gives Infinity or NaN rather than throwing.
        new android.os.Handler().postDelayed(new Runnable() {
            @Override
            public void run() {

                if (isPortrait) {
                    scaledWidth = (float) previewImage.getWidth() * realHeight / realWidth;
                    scaleY = scaledWidth / previewImage.getHeight();
                    previewImage.setScaleY(scaleY);
                    previewImage.setVisibility(View.VISIBLE);
                }
                if (!isPortrait) {
                    scaledHeight = (float) previewImage.getHeight() * realHeight / realWidth;
                    scaleX = scaledHeight / previewImage.getWidth();
                    previewImage.setScaleX(scaleX);
                    previewImage.setVisibility(View.VISIBLE);
                }

                // The flash gets a translucent white background and fades over 100 ms. The
                // content, hidden in onStartCommand, becomes visible only now, so it first appears
                // with the 500 ms landing animation.
                flashLayer.setBackgroundColor(Color.parseColor("#66FFFFFF"));
                YoYo.with(Techniques.FadeOut).duration(100).playOn(flashLayer);
                contentLayout.setVisibility(View.VISIBLE);
                YoYo.with(Techniques.Landing).duration(500).playOn(contentLayout);
            }
        },40L);

        new android.os.Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                // At 140 ms, after the 100 ms flash has faded, the dim layer darkens the screen
                // behind the content with semi-transparent black.
                dimLayer.setBackgroundColor(Color.parseColor("#B4000000"));
            }
        },140L);

        new android.os.Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                // At 900 ms the content and the dim layer both leave over 300 ms, finishing by
                // 1200 ms, before the poll starts at 1300 ms.
                YoYo.with(Techniques.ZoomOutUp).duration(300).playOn(contentLayout);
                YoYo.with(Techniques.FadeOut).duration(300).playOn(dimLayer);
            }
        },900L);

        // Runs only when "tuuti" is true or absent; the service start is made from a new thread
        // 1160 ms after startAnimation.
        if (prefs.getBoolean("tuuti", true)) {
            new android.os.Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            startService(new Intent(CapturingAnimationService.this.getApplicationContext(), NotifiCaptureKakuninService.class));
                        }
                    }).start();
                }
            }, 1160L);
        }

            // First check at 1300 ms, then every 50 ms on the Timer thread, until
            // "capture_hozon_kanryou" reads true; a missing key counts as true, so in that case
            // the first tick already hands off.
            pollTimer = new Timer();
            pollTimer.scheduleAtFixedRate(new TimerTask() {
                @Override
                public void run() {
                    if (prefs.getBoolean("capture_hozon_kanryou", true)) {
                        // タイマー停止
                        if (pollTimer != null) {
                            // Cancelling from inside the task stops further runs once this run
                            // returns, so the services below are started only once.
                            pollTimer.cancel();
                            pollTimer = null;
                        }
                        // CaptureLinkService starts only when "preview" is true or absent;
                        // CapturePermissionTsunagi2 starts in either case.
                        if (prefs.getBoolean("preview", true)) {
                            try {
                                startService(new Intent(CapturingAnimationService.this.getApplicationContext(), CaptureLinkService.class));
                            } catch (Exception e) {
                                e.getStackTrace();
                            }
                        }
                        try {
                            startService(new Intent(CapturingAnimationService.this.getApplicationContext(), CapturePermissionTsunagi2.class));
                        } catch (Exception e) {
                            e.getStackTrace();
                        }
                        try {
                            // Stopping leads to onDestroy, which removes the overlay window.
                            stopSelf();
                        } catch (Exception e) {
                            e.getStackTrace();
                        }
                    }
                }
            }, 1300L, 50L);
    }

    // ---------------------- Binderクラス ----------------------
    private final IBinder binder = new LocalBinder();
    public class LocalBinder extends Binder {
        CapturingAnimationService getService() {
            return CapturingAnimationService.this;
        }
    }
    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }
    @Override
    public void onRebind(Intent intent) {}
    /**
     * Returning true sends a later bind, made after all clients have unbound, to onRebind.
     */
    @Override
    public boolean onUnbind(Intent intent) {
        return true;
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        try {
            if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
                isPortrait = false;
            } else {
                isPortrait = true;
            }
        } catch (Exception e) {
            e.getStackTrace();
        }

    }

    @Override
    public void onCreate() {
    super.onCreate();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        try {
            // If the overlay was never added, removeView throws and the catch ignores it.
            wm.removeView(overlayView);
        } catch (Exception e) {
            e.getStackTrace();
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        try {

            // Loaded on every start, but the window is built only while inflater is null, so later
            // starts while the service runs leave the overlay and the stored sizes as they are.
            prefs = getSharedPreferences("swipe", MODE_MULTI_PROCESS);

            if (inflater == null) {
                try {
                    inflater = LayoutInflater.from(this);
                } catch (Exception e) {
                    e.getStackTrace();
                }

                try {
                    // Full-screen TYPE_SYSTEM_OVERLAY window; PixelFormat.TRANSLUCENT lets the
                    // screen beneath show through the transparent parts of the layers.
                    layoutParams = new WindowManager.LayoutParams(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.TYPE_SYSTEM_OVERLAY, WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL | WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED | WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS, PixelFormat.TRANSLUCENT);
                    layoutParams.gravity = Gravity.CENTER;
                } catch (Exception e) {
                    e.getStackTrace();
                }

                try {
                    wm = (WindowManager) getSystemService(WINDOW_SERVICE);
                } catch (Exception e) {
                    e.getStackTrace();
                }
                try {
                    // Both branches inflate the same layout; the orientation only sets isPortrait,
                    // and startAnimation reads the orientation again itself.
                    if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
                        isPortrait = false;
                        try {
                            overlayView = inflater.inflate(R.layout.capturing_animation, null);
                        } catch (Exception e) {
                            e.getStackTrace();
                        }
                    } else {
                        isPortrait = true;
                        try {
                            overlayView = inflater.inflate(R.layout.capturing_animation, null);
                        } catch (Exception e) {
                            e.getStackTrace();
                        }
                    }
                } catch (Exception e) {
                    e.getStackTrace();
                }
                try {
                    wm.addView(overlayView, layoutParams);
                } catch (Exception e) {
                    e.getStackTrace();
                }

                contentLayout = overlayView.findViewById(R.id.zentai);
                flashLayer = overlayView.findViewById(R.id.zentai2);
                dimLayer = overlayView.findViewById(R.id.zentai3);
                previewImage = overlayView.findViewById(R.id.image);
                // Both stay hidden until startAnimation scales the preview and shows them at 40
                // ms.
                previewImage.setVisibility(View.INVISIBLE);
                contentLayout.setVisibility(View.INVISIBLE);
                metricsWidth = prefs.getInt("metrics_width", 0);
                metricsHeight = prefs.getInt("metrics_height", 0);
                metricsDensity = prefs.getInt("metrics_density", 0);
                realWidth = prefs.getInt("real_width", 0);
                realHeight = prefs.getInt("real_height", 0);
            }

        } catch (Exception e) {
            e.getStackTrace();
        }
        return START_NOT_STICKY;
    }
}
