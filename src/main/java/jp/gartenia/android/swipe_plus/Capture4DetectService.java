/*
 * Shows a full-screen overlay and, once its button is tapped, waits for a new screenshot. The tap
 * fades the overlay, puts the service in the foreground and registers a MediaStore observer on its
 * own HandlerThread. When a new image row appears while the shared int "hyoujityuu" is 6, the path
 * is saved to preferences, a downscaled bitmap is decoded on a worker thread and handed to the
 * application object, and CaptureLinkService is started. A touch release, Back, or a
 * close-system-dialogs broadcast before the tap fades and stops the service, and onDestroy resets
 * the int, removes the view and ends the observer.
 */
package jp.gartenia.android.swipe_plus;

import android.app.Activity;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.database.ContentObserver;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.PixelFormat;
import android.net.Uri;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Message;
import android.provider.MediaStore;
import android.support.v4.app.NotificationCompat;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.daimajia.androidanimations.library.Techniques;
import com.daimajia.androidanimations.library.YoYo;

public class Capture4DetectService extends Service {

    private SharedPreferences prefs = null;

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Writes 0 to "hyoujityuu" on a separate thread, after which the observer's check for 6 no
        // longer passes.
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
            // removeView throws if the view was never added, for example when addView failed in
            // onStartCommand; the catch absorbs that.
            windowManager.removeView(overlayView);
        } catch (Exception e) {
            e.getStackTrace();
        }
        // The screenshot watch started by startScreenshotDetection ends with the service.
        try {
            // If the button was never tapped, both fields are still null, and the resulting
            // failure is caught here.
            getContentResolver().unregisterContentObserver(screenshotObserver);
            observerThread.quit();
        } catch (Exception e) {
            e.getStackTrace();
        }
    }

    /**
     * Set once startForeground has run; it turns later calls to showForegroundNotification into
     * no-ops.
     */
    boolean foregroundStarted = false;
    NotificationCompat.Builder notificationBuilder;
    Intent finishIntent;
    PendingIntent finishPendingIntent;

    public void showForegroundNotification() {
        if (!foregroundStarted) {
            try {
                notificationBuilder = null;
                finishIntent = null;
                finishPendingIntent = null;
            } catch (Exception e) {
                e.getStackTrace();
            }

            notificationBuilder = new NotificationCompat.Builder(this);
            notificationBuilder.setContentTitle(getString(R.string.app_name3));
            notificationBuilder.setSmallIcon(R.drawable.camera2);
            notificationBuilder.setWhen(0L);
            notificationBuilder.setOngoing(true);
            notificationBuilder.setAutoCancel(false);
            notificationBuilder.setTicker(getString(R.string.te104));
            notificationBuilder.setContentText(getString(R.string.te103));

            //終了通知ボタン
            finishIntent = new Intent(getApplicationContext(), NotifiCaptureFinishActivity.class);
            // Tapping the notification opens NotifiCaptureFinishActivity; with request code 0 and
            // no flags, a matching existing PendingIntent is returned as it is.
            finishPendingIntent = PendingIntent.getActivity(getApplicationContext(), 0, finishIntent, 0);
            notificationBuilder.setContentIntent(finishPendingIntent);

            // Promotes the service to the foreground under notification id 333, marked ongoing.
            startForeground(333, notificationBuilder.build());
            foregroundStarted = true;
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        prefs = getSharedPreferences("swipe", MODE_MULTI_PROCESS);

        // This receiver lets a system dialog close the overlay before detection starts;
        // dismissOverlay unregisters it.
        systemDialogReceiver = new SystemDialogReceiver();
        IntentFilter filter = new IntentFilter();
        filter.addAction(Intent.ACTION_CLOSE_SYSTEM_DIALOGS);
        getApplicationContext().registerReceiver(systemDialogReceiver, filter);

        //LayoutInflaterのインスタンス化
        try {
            inflater = LayoutInflater.from(this);
        } catch (Exception e) {
            e.getStackTrace();
        }

        //WindowManagerのレイアウトパラメータの設定
        try {
            // Full-screen translucent overlay of the system alert type, which needs overlay
            // permission; FLAG_NOT_FOCUSABLE keeps the window from taking key focus.
            overlayParams = new WindowManager.LayoutParams(
                    WindowManager.LayoutParams.MATCH_PARENT,
                    WindowManager.LayoutParams.MATCH_PARENT,
                    WindowManager.LayoutParams.TYPE_SYSTEM_ALERT,
                    WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL |
                            WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED |
                            WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
                    PixelFormat.TRANSLUCENT);
            overlayParams.gravity = Gravity.CENTER;
        } catch (Exception e) {
            e.getStackTrace();
        }

        //WindowManagerのインスタンス化
        try {
            windowManager = (WindowManager) getSystemService(WINDOW_SERVICE);
        } catch (Exception e) {
            e.getStackTrace();
        }

        //Viewのインスタンス化
        try {
            // Inflated with no parent, because the window manager becomes its parent through
            // addView below.
            overlayView = inflater.inflate(R.layout.capture4detect, null);
        } catch (Exception e) {
            e.getStackTrace();
        }

        //WindowManagerに登録
        try {
            windowManager.addView(overlayView, overlayParams);
        } catch (Exception e) {
            e.getStackTrace();
        }

        // Attaches the Back-key handler; it must come after the inflate because it works on
        // overlayView.
        new OverlayKeyHelper().bindKeyListener();

        // The two layouts are what both the detection start and the dismiss fade out.
        dialogButton = (TextView) overlayView.findViewById(R.id.dialog_button1);
        mainLayout = (LinearLayout) overlayView.findViewById(R.id.zentai);
        subLayout = (LinearLayout) overlayView.findViewById(R.id.zentai2);

        dialogButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View view) {
                startScreenshotDetection();
            }
        });

        overlayView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent event) {
                // Any touch released on the overlay outside consuming children closes it.
                if (event.getAction() == MotionEvent.ACTION_UP) {
                    dismissOverlay();
                }
                return false;
            }
        });

        // START_NOT_STICKY: if the process is killed, the service is not recreated until it is
        // started again.
        return START_NOT_STICKY;
    }

    /**
     * Becomes true when detection starts and is never reset; it ensures the observer is registered
     * only once and makes later close-system-dialogs broadcasts be ignored.
     */
    boolean hiding = false;
    View overlayView = null;
    WindowManager windowManager = null;
    WindowManager.LayoutParams overlayParams = null;
    LayoutInflater inflater = null;
    SystemDialogReceiver systemDialogReceiver = null;

    //他のダイアログが開いたときにアニメーション付きで閉じるか
    boolean hideOnSystemDialog = true;

    TextView dialogButton;
    LinearLayout mainLayout;
    LinearLayout subLayout;

    /**
     * Last decoded screenshot, written by the decoding worker thread.
     */
    Bitmap capturedBitmap;

    public class SystemDialogReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            try {
                // Once detection has started, the broadcast is ignored, so later system-dialog
                // closes do not stop the watch.
                if (!hiding) {
                    if (hideOnSystemDialog) {
                        dismissOverlay();
                    } else {
                        // Stops without the fade; because hideOnSystemDialog is initialised to
                        // true, this branch is not taken unless that field changes.
                        stopSelf();
                    }
                }
            } catch (Exception e) {
                e.getStackTrace();
            }
        }
    }

    /**
     * Inner helper used only to attach the Back-key listener and give the overlay view focus in
     * touch mode so it can receive key events.
     */
    private final class OverlayKeyHelper extends Activity {
        public void bindKeyListener() {
            overlayView.setOnKeyListener(
                    new View.OnKeyListener() {

                        @Override
                        public boolean onKey(View v, int keyCode, KeyEvent event) {

                            // Acts only on key down, so one press dismisses once; returning false
                            // leaves the event unconsumed.
                            if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_DOWN) {

                                dismissOverlay();

                            }
                            return false;

                        }
                    });
            overlayView.setFocusableInTouchMode(true);
            overlayView.requestFocus();
        }
    }

    public void startScreenshotDetection() {
        // The flag makes this run only once, so repeated taps do not create another thread or
        // observer.
        if (!hiding) {
            hiding = true;

            if (!foregroundStarted) {
                showForegroundNotification();
            }

            YoYo.with(Techniques.FadeOut)
                    .duration(300)
                    .playOn(mainLayout);

            YoYo.with(Techniques.FadeOut)
                    .duration(300)
                    .playOn(subLayout);

            final Handler handler = new Handler();
            // Hides the view after the 300 ms fades have finished, leaving the window in place
            // while the service keeps watching.
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    overlayView.setVisibility(View.GONE);
                }
            }, 300);

            // A dedicated looper thread delivers the observer callbacks, so the media query below
            // runs off the UI thread; onDestroy quits it.
            observerThread = new HandlerThread("content_observer");
            observerThread.start();
            final Handler observerHandler = new Handler(observerThread.getLooper()) {
                @Override
                public void handleMessage(Message msg) {
                    super.handleMessage(msg);
                }
            };
            getContentResolver().registerContentObserver(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                    true, screenshotObserver = new ContentObserver(observerHandler) {
                        @Override
                        public boolean deliverSelfNotifications() {
                            return super.deliverSelfNotifications();
                        }

                        @Override
                        public void onChange(boolean selfChange) {
                            super.onChange(selfChange);
                        }

                        @Override
                        public void onChange(boolean selfChange, Uri uri) {
                            // Acts only while the shared int is exactly 6; any other value,
                            // including the 0 written on destroy, skips the change.
                            if (prefs.getInt("hyoujityuu", 0) == 6) {
                                // Only URIs of a single row pass, for example the collection URI
                                // followed by "/42"; the bare collection URI and other paths are
                                // ignored.
                                if (uri.toString().matches(MediaStore.Images.Media.EXTERNAL_CONTENT_URI.toString() + "/[0-9]+")) {
                                    Cursor cursor = null;
                                    try {
                                        cursor = getContentResolver().query(uri,
                                                new String[]{
                                                        MediaStore.Images.ImageColumns.DISPLAY_NAME,
                                                        MediaStore.Images.ImageColumns.DATA
                                                },
                                                null,
                                                null,
                                                null
                                        );
                                        // If the cursor is null or empty, nothing happens and the
                                        // finally block closes it if present.
                                        if (cursor != null && cursor.moveToFirst()) {
                                            int columnIndex = cursor.getColumnIndex(MediaStore.Images.ImageColumns.DISPLAY_NAME);
                                            cursor.getString(columnIndex);

                                            columnIndex = cursor.getColumnIndex(MediaStore.Images.ImageColumns.DATA);
                                            // DATA holds the file's path on disk; it is captured
                                            // as final for the worker thread.
                                            final String filePath = cursor.getString(columnIndex);

                                            new Thread(new Runnable() {
                                                public void run() {
                                                    try {
                                                        SharedPreferences.Editor editor = prefs.edit();
                                                        editor.putString("capture_uri", filePath);
                                                        editor.apply();
                                                    } catch (Exception e) {
                                                        e.getStackTrace();
                                                    }

                                                    // The first decode only reads the dimensions and
                                                    // returns null; the second decodes with a sample
                                                    // size from the height divided by 600. For example,
                                                    // outHeight 2400 gives 4, a quarter-size image; 1920
                                                    // gives 3, which the decoder rounds down to 2;
                                                    // anything under 600 gives 0, which is treated as
                                                    // full size.
                                                    BitmapFactory.Options options = new BitmapFactory.Options();
                                                    options.inJustDecodeBounds = true;
                                                    capturedBitmap = BitmapFactory.decodeFile(filePath, options);
                                                    options.inSampleSize = options.outHeight / 600;
                                                    options.inJustDecodeBounds = false;
                                                    capturedBitmap = BitmapFactory.decodeFile(filePath, options);

                                                    // The cast requires the application object to be
                                                    // AnalyticsApplication; the bitmap is set there
                                                    // before CaptureLinkService is started.
                                                    try {
                                                        ((AnalyticsApplication) getApplicationContext()).setBitmap(capturedBitmap);
                                                    } catch (Exception e) {
                                                        e.getStackTrace();
                                                    }

                                                    try {
                                                        startService(new Intent(getApplicationContext(), CaptureLinkService.class));
                                                    } catch (Exception e) {
                                                        e.getStackTrace();
                                                    }
                                                }
                                            }).start();

                                        }
                                    } finally {
                                        if (cursor != null)
                                            cursor.close();
                                    }
                                }
                                super.onChange(selfChange, uri);
                            }
                        }
                    });
        }
    }

    public void dismissOverlay() {

        // Both layouts fade over 300 ms, matching the delay before stopSelf, so the animation can
        // finish before onDestroy removes the view.
        YoYo.with(Techniques.FadeOut)
                .duration(300)
                .playOn(mainLayout);

        YoYo.with(Techniques.FadeOut)
                .duration(300)
                .playOn(subLayout);

        try {
            // A second dismiss, or a dismiss after the receiver was already removed, makes this
            // throw; the catch lets the fade and stop continue.
            getApplicationContext().unregisterReceiver(systemDialogReceiver);
        } catch (Exception e) {
            e.getStackTrace();
        }

        final Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {

                try {
                    stopSelf();
                } catch (Exception e) {
                    e.getStackTrace();
                }

            }
        }, 300);
    }

    /**
     * Both are created only by startScreenshotDetection and released in onDestroy; they stay null
     * until the button is tapped.
     */
    HandlerThread observerThread;
    ContentObserver screenshotObserver;
}
