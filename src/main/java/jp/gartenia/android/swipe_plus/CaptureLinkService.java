/*
 * Shows a screenshot just taken as a small floating preview on the right edge of the screen, and
 * lets the user dismiss it or open a follow-up screen. onStartCommand gets the bitmap from the
 * application object, builds the overlay window once, fades it in, and sets two timers: a fade-out
 * at 5 s and a stop at 5.4 s. A swipe of more than 80 px fades the preview out in that direction,
 * and a tap within 20 px opens NotifiCaptureKakuninActivity; both go through scheduleStop, which
 * cancels the timers. onDestroy removes the overlay, and every start also sets
 * "capture_swipe_yuukou_ok" to true after 300 ms.
 */
package jp.gartenia.android.swipe_plus;

import android.app.Service;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.PixelFormat;
import android.graphics.Point;
import android.os.Binder;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;

import com.daimajia.androidanimations.library.Techniques;
import com.daimajia.androidanimations.library.YoYo;

public class CaptureLinkService extends Service {
    private SharedPreferences prefs = null;
    boolean isActive = false;
    boolean isPortrait = true;
    View overlayView = null;
    WindowManager windowManager = null;
    WindowManager.LayoutParams layoutParams = null;
    LayoutInflater inflater = null;
    Point screenSize = null;
    int bitmapWidth = 0;
    int bitmapHeight = 0;
    /**
     * Size of the overlay window in pixels, set once in onStartCommand from screenSize and the
     * bitmap's aspect ratio.
     */
    int previewWidth = 0;
    int previewHeight = 0;
    Bitmap bitmap;
    ImageView imageView;
    AnalyticsApplication application;
    /**
     * Where the last ACTION_DOWN landed, in view coordinates; the ACTION_UP handler measures the
     * gesture from this point.
     */
    private float touchStartX;
    private float touchStartY;
    private Handler fadeHandler;
    /**
     * Posted 5000 ms after the overlay appears; plays the same 400 ms exit animation as a right
     * swipe, and stopRunnable stops the service once that animation has finished.
     */
    private final Runnable fadeOutRunnable = new Runnable() {
        @Override
        public void run() {
            try {
                YoYo.with(Techniques.FadeOutRight).duration(400).playOn(imageView);
            } catch (Exception e) {
                e.getStackTrace();
            }
        }
    };
    private Handler stopHandler;
    /**
     * Posted at 5400 ms, which is the 5000 ms fade delay plus the 400 ms fade, so the service
     * stops only after the fade-out ends; stopping leads to onDestroy, which removes the overlay.
     */
    private final Runnable stopRunnable = new Runnable() {
        @Override
        public void run() {
            try {
                stopSelf();
            } catch (Exception e) {
                e.getStackTrace();
            }
        }
    };

    /**
     * Called after a gesture has started its own 400 ms exit animation. It cancels both automatic
     * timers so the 5 s fade cannot replay on top of that animation, then stops the service 400 ms
     * later, when the animation is done. The delayed stop goes on a new Handler, so removing
     * stopRunnable does not cancel it.
     */
    public void scheduleStop() {
        // If setup failed before the handlers were created, the null handler throws here; the
        // catch lets the delayed stop still be posted.
        try {
            fadeHandler.removeCallbacks(fadeOutRunnable);
        } catch (Exception e) {
            e.getStackTrace();
        }
        try {
            stopHandler.removeCallbacks(stopRunnable);
        } catch (Exception e) {
            e.getStackTrace();
        }
        new android.os.Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                try {
                    stopSelf();
                } catch (Exception e) {
                    e.getStackTrace();
                }
            }
        }, 400L);
    }

    /**
     * Cancels the same timers as scheduleStop but stops at once, cutting short any running
     * animation as onDestroy removes the overlay.
     */
    public void stopNow() {
        try {
            fadeHandler.removeCallbacks(fadeOutRunnable);
        } catch (Exception ex) {
            ex.getStackTrace();
        }
        try {
            stopHandler.removeCallbacks(stopRunnable);
        } catch (Exception ex) {
            ex.getStackTrace();
        }
        stopSelf();
    }

    private final IBinder binder = new CaptureLinkBinder();

    /**
     * Lets a client in the same process that binds to this service get the instance and call
     * scheduleStop or stopNow on it.
     */
    public class CaptureLinkBinder extends Binder {
        CaptureLinkService getService() {
            return CaptureLinkService.this;
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    @Override
    public void onRebind(Intent intent) {}

    /**
     * Returning true makes the system call onRebind, not onBind, when a client binds again after
     * all clients have unbound.
     */
    @Override
    public boolean onUnbind(Intent intent) {
        return true;
    }


    /**
     * Sets isPortrait from the orientation in the current resources configuration; any orientation
     * other than landscape counts as portrait.
     */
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

    /**
     * Removing the overlay here covers every way the service ends; if the overlay was never added,
     * the exception from removeView is caught.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        try {
            windowManager.removeView(overlayView);
        } catch (Exception e) {
            e.getStackTrace();
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        try {

            // Fetched again on every start; "screen_by_shortcut" decides which activity's
            // application supplies the bitmap.
            prefs = getSharedPreferences("swipe", MODE_MULTI_PROCESS);

            // inflater is assigned only after the bitmap and preview size have been worked out. A
            // failure before that point leaves it null, for example a null bitmap, a missing
            // screenSize, or a bitmap height of 0 that makes the division throw, and the next
            // start tries the whole setup again. Once inflater is set, later starts skip the
            // overlay setup.
            if (inflater == null) {
            // From Lollipop on, the application is reached through the static instance of
            // CaptureActivity or Screenshot_shortcut, chosen by "screen_by_shortcut". Before
            // Lollipop it is this service's own application context. In both cases the bitmap is
            // whatever the application object holds at this moment.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                if (!prefs.getBoolean("screen_by_shortcut", false)) {
                    application = (AnalyticsApplication) CaptureActivity.getInstance().getApplication();
                }
                if (prefs.getBoolean("screen_by_shortcut", false)) {
                    application = (AnalyticsApplication) Screenshot_shortcut.getInstance().getApplication();
                }
                bitmap = application.getBitmap();
            } else {
                bitmap = ((AnalyticsApplication) this.getApplicationContext()).getBitmap();
            }

            bitmapWidth = bitmap.getWidth();
            bitmapHeight = bitmap.getHeight();

            try {
                Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
                screenSize = new Point();
                display.getSize(screenSize);
            } catch (Exception e) {
                e.getStackTrace();
            }

            // The preview is one third of the screen height, and its width is scaled to keep the
            // bitmap's aspect ratio; multiplying before dividing keeps the integer result precise.
            // Example: a 1080x1920 screen and a 1080x1920 bitmap give previewHeight 640 and
            // previewWidth 1080*640/1920 = 360.
            previewHeight = screenSize.y / 3;
            previewWidth = bitmapWidth * previewHeight / bitmapHeight;

                try {
                    inflater = LayoutInflater.from(this);
                } catch (Exception e) {
                    e.getStackTrace();
                }

                try {
                    // FLAG_NOT_FOCUSABLE keeps key input with the window underneath, and
                    // FLAG_NOT_TOUCH_MODAL passes touches outside the preview to other windows;
                    // the gravity pins the preview to the right edge, centred vertically.
                    layoutParams = new WindowManager.LayoutParams(previewWidth, previewHeight, WindowManager.LayoutParams.TYPE_SYSTEM_ALERT, WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL | WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED, PixelFormat.TRANSLUCENT);
                    layoutParams.gravity = Gravity.RIGHT | Gravity.CENTER;
                } catch (Exception e) {
                    e.getStackTrace();
                }

                try {
                    windowManager = (WindowManager) getSystemService(WINDOW_SERVICE);
                } catch (Exception e) {
                    e.getStackTrace();
                }
                try {
                    overlayView = inflater.inflate(R.layout.capture_link_service, null);
                } catch (Exception e) {
                    e.getStackTrace();
                }
                try {
                    windowManager.addView(overlayView, layoutParams);
                } catch (Exception e) {
                    e.getStackTrace();
                }

                // imageView is shared with the fade and gesture animations, which all play on it
                // rather than on overlayView.
                imageView = overlayView.findViewById(R.id.image);
                imageView.setImageBitmap(bitmap);

                // Posted rather than played inline, so the fade-in starts on a later pass of the
                // main loop, after onStartCommand has returned.
                new android.os.Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        YoYo.with(Techniques.FadeInRight).duration(400).playOn(imageView);
                    }
                }, 1L);

                try {
                    fadeHandler = new Handler();
                } catch (Exception e) {
                    e.getStackTrace();
                }
                try {
                    // The 5000 ms fade and the 5400 ms stop are measured from here, so with no
                    // gesture the preview lasts about 5.4 s in total.
                    fadeHandler.postDelayed(fadeOutRunnable, 5000L);
                } catch (Exception e) {
                    e.getStackTrace();
                }
                try {
                    stopHandler = new Handler();
                } catch (Exception e) {
                    e.getStackTrace();
                }
                try {
                    stopHandler.postDelayed(stopRunnable, 5400L);
                } catch (Exception e) {
                    e.getStackTrace();
                }

                overlayView.setOnTouchListener(new View.OnTouchListener() {
                    @Override
                    public boolean onTouch(View v, MotionEvent event) {
                        try {
                            if (event.getAction() == MotionEvent.ACTION_DOWN) {
                                touchStartX = event.getX();
                                touchStartY = event.getY();
                            }
                            // On release, the distance from the ACTION_DOWN point picks the exit:
                            // more than 80 px right, left, down or up, checked in that order. So a
                            // diagonal drag of +100 in x and +100 in y fades out to the right. A
                            // release within 20 px on both axes counts as a tap. A release that
                            // moved more than 20 px but no more than 80 px on its larger axis
                            // matches nothing, and the preview stays.
                            if (event.getAction() == MotionEvent.ACTION_UP) {
                                if ((touchStartX + 80 < event.getX())) {
                                    try {
                                        YoYo.with(Techniques.FadeOutRight).duration(400).playOn(imageView);
                                    } catch (Exception e) {
                                        e.getStackTrace();
                                    }
                                    scheduleStop();
                                } else if ((touchStartX - 80 > event.getX())) {
                                    try {
                                        YoYo.with(Techniques.FadeOutLeft).duration(400).playOn(imageView);
                                    } catch (Exception e) {
                                        e.getStackTrace();
                                    }
                                    scheduleStop();
                                } else if ((touchStartY + 80 < event.getY())) {
                                    try {
                                        YoYo.with(Techniques.FadeOutDown).duration(400).playOn(imageView);
                                    } catch (Exception e) {
                                        e.getStackTrace();
                                    }
                                    scheduleStop();
                                } else if ((touchStartY - 80 > event.getY())) {
                                    try {
                                        YoYo.with(Techniques.FadeOutUp).duration(400).playOn(imageView);
                                    } catch (Exception e) {
                                        e.getStackTrace();
                                    }
                                    scheduleStop();
                                } else if ((touchStartX + 20 >= event.getX()) && (touchStartX - 20 <= event.getX()) && (touchStartY + 20 >= event.getY()) && (touchStartY - 20 <= event.getY())) {
                                    try {
                                        YoYo.with(Techniques.ZoomOut).duration(400).playOn(imageView);
                                    } catch (Exception e) {
                                        e.getStackTrace();
                                    }
                                    try {
                                        // FLAG_ACTIVITY_NEW_TASK is required because the activity
                                        // is started from a service, which has no task of its own.
                                        Intent i = new Intent(CaptureLinkService.this.getApplicationContext(), NotifiCaptureKakuninActivity.class);
                                        i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                        startActivity(i);
                                    } catch (Exception e) {
                                        e.getStackTrace();
                                    }
                                    scheduleStop();
                                }
                            }
                        } catch (Exception e) {
                            e.getStackTrace();
                        }
                        return false;
                    }
                });
            }
        } catch (Exception e) {
            e.getStackTrace();
        }

            // Runs on every start, outside the setup block and its try, so the flag is written
            // even when the overlay was built earlier or setup failed; the write happens 300 ms
            // later on a worker thread.
            new android.os.Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            SharedPreferences.Editor editor = prefs.edit();
                            editor.putBoolean("capture_swipe_yuukou_ok", true);
                            editor.apply();
                    }
                    }).start();
                }
            }, 300L);

        // START_NOT_STICKY: the system does not recreate the service after killing it, so the
        // preview is not rebuilt on its own.
        return START_NOT_STICKY;
    }
}
