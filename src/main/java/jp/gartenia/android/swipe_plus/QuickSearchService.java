/*
 * Shows a small icon as a system overlay at the left edge of the screen, slides it in, and takes
 * it away five seconds after the latest start unless it is tapped. The first start inflates and
 * adds the overlay and wires up the icon's click. Later starts, while the service is alive, only
 * restart the hide timer, because a non-null inflater marks the overlay as already built.
 * hideRunnable slides the icon out and stops the service 200 ms later, and onDestroy removes the
 * overlay. Tapping the icon hides it at once and opens NotifiSearchActivity, which searches for
 * the clipboard text.
 */
package jp.gartenia.android.swipe_plus;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.PixelFormat;
import android.graphics.Point;
import android.os.Handler;
import android.os.IBinder;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;

import com.daimajia.androidanimations.library.Techniques;
import com.daimajia.androidanimations.library.YoYo;

public class QuickSearchService extends Service {

    ImageView iconView;
    private SharedPreferences prefs = null;
    View overlayView = null;
    WindowManager windowManager = null;
    WindowManager.LayoutParams layoutParams = null;
    LayoutInflater inflater = null;
    Point screenSize = null;
    private Handler handler;
    boolean shown = false;

    /**
     * The timeout, the click and repeated starts all post this one runnable. Each later start
     * removes it before reposting, so only one hide is pending and the deadline moves to 5000 ms
     * after that start.
     */
    private final Runnable hideRunnable = new Runnable() {
        @Override
        public void run() {
            YoYo.with(Techniques.SlideOutLeft)
                    .duration(200)
                    .playOn(iconView);

            // A second Handler delays stopSelf until the 200 ms slide-out has played, so onDestroy
            // removes the overlay only after the animation ends.
            Handler handler = new Handler();
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    stopSelf();
                }
            }, 200);
        }
    };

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

        try{
            // If the overlay was never added, windowManager or overlayView is null and the
            // exception is caught and ignored.
            windowManager.removeView(overlayView);
        } catch (Exception e){e.getStackTrace();}
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        prefs = getSharedPreferences("swipe", Context.MODE_MULTI_PROCESS);

        // inflater is only assigned in this branch, so it doubles as the marker that the overlay
        // already exists.
        if (inflater == null) {
            try {
                windowManager = (WindowManager) getSystemService(WINDOW_SERVICE);
                Display display = windowManager.getDefaultDisplay();
                screenSize = new Point();
                display.getSize(screenSize);
            } catch (Exception e) {e.getStackTrace();}

            inflater = LayoutInflater.from(this);

            // TYPE_SYSTEM_ALERT places the view above other apps. FLAG_NOT_FOCUSABLE and
            // FLAG_NOT_TOUCH_MODAL send key input and touches outside the icon to the windows
            // below.
            layoutParams = new WindowManager.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT,
                    WindowManager.LayoutParams.TYPE_SYSTEM_ALERT,
                    WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL | WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
                    PixelFormat.TRANSLUCENT);
            layoutParams.gravity = Gravity.LEFT | Gravity.CENTER;

            windowManager = (WindowManager) getSystemService(WINDOW_SERVICE);
            overlayView = inflater.inflate(R.layout.quick_search,null);

            windowManager.addView(overlayView, layoutParams);

            iconView = (ImageView) overlayView.findViewById(R.id.quick_img);

            try {
                handler = new Handler();
            } catch (Exception e){e.getStackTrace();}

            try{
                // A zero-length slide-out first moves the icon off screen. 100 ms later it slides
                // in over 400 ms and shown is set, so the icon appears to enter from the left
                // edge.
                YoYo.with(Techniques.SlideOutLeft)
                        .duration(0)
                        .playOn(iconView);

                Handler handler = new Handler();
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        YoYo.with(Techniques.SlideInLeft)
                                .duration(400)
                                .playOn(iconView);
                        shown = true;
                    }
                }, 100);
                // This posts on the field handler, the one the click and later starts cancel, not
                // on the local handler used for the slide-in.
                try {
                    this.handler.postDelayed(hideRunnable, 5000);
                } catch (Exception e) {e.getStackTrace();}
            } catch(Exception e) {e.getStackTrace();}

            iconView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    // Cancelling the pending timeout and posting hideRunnable with no delay hides
                    // the icon right away instead of at the five-second mark. The activity is then
                    // started with NEW_TASK because it is launched from a service context.
                    try {
                        handler.removeCallbacks(hideRunnable);
                    } catch (Exception e) {
                        e.getStackTrace();
                    }

                    try {

                    try {
                        handler.postDelayed(hideRunnable, 0);
                    } catch (Exception e) { e.getStackTrace();}

                    Intent intent = new Intent(getApplicationContext(), NotifiSearchActivity.class);
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(intent);
                    } catch (Exception e) {
                        e.getStackTrace();
                    }

                }
            });

        } else {

            try {
                handler.removeCallbacks(hideRunnable);
            } catch (Exception e) {e.getStackTrace();}

            try {

                // Once the icon has slid in, it is put back at its shown position instantly.
                // Before shown is set, the slide-in still pending from the first start is left to
                // play.
                if(shown) {
                    YoYo.with(Techniques.SlideInLeft)
                            .duration(0)
                            .playOn(iconView);
                }

                try {
                    handler.postDelayed(hideRunnable, 5000);
                } catch (Exception e) {e.getStackTrace();}

            } catch(Exception e){e.getStackTrace();}

        }

        return Service.START_NOT_STICKY;
    }
}
