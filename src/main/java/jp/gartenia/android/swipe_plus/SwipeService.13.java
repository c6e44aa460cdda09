package jp.gartenia.android.swipe_plus;

import android.app.Activity;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Binder;
import android.view.KeyEvent;
import android.view.View;
import android.view.animation.RotateAnimation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.daimajia.androidanimations.library.Techniques;
import com.daimajia.androidanimations.library.YoYo;

public class SwipeService extends Service {

    LinearLayout rootLayout;

    net.grandcentrix.tray.a_2 themeStore;

    TextView sensorLabel;

    RotateAnimation rotateAnimation;

    LinearLayout middleLayout;

    ImageView button;

    ImageView circleButton9Highlight;

    int mode = 0;

    private SharedPreferences prefs = null;

    NavColorReceiver receiver = null;

    View overlayView = null;

    boolean stopped = false;

    /**
     * Cancels the rotation, broadcasts the finish action, stops BoosterService, then flips the
     * filter state and closes the overlay. Each step has its own catch, so a failure in one does
     * not skip the rest.
     */
    public void toggleFilter(){

        try {
            rotateAnimation.cancel();
        } catch (Exception e) {
            e.getStackTrace();
        }

        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("jp.gartenia.android.swipe_plus_navcolorfinish");
        sendBroadcast(broadcastIntent);

        try {
            stopService(new Intent(getApplicationContext(), BoosterService.class));
        } catch (Exception e) {
            e.getStackTrace();
        }

        try {
            // Once stopped is set, only the cancel, broadcast and service stop run; the button and
            // filter are left untouched.
            if (!stopped) {
                YoYo.with(Techniques.Pulse)
                        .duration(200L)
                        .playOn(button);

                // Show the button image matching the selected theme
                try {
                    // Theme defaults to 1 when unset. A value outside 1 to 7 leaves the current
                    // image in place.
                    if (themeStore.a("theme", 1) == 1) {
                        button.setImageResource(R.drawable.circle_button_2);
                    }
                    if (themeStore.a("theme", 1) == 2) {
                        button.setImageResource(R.drawable.circle_button_blue_2);
                    }
                    if (themeStore.a("theme", 1) == 3) {
                        button.setImageResource(R.drawable.circle_button_green_2);
                    }
                    if (themeStore.a("theme", 1) == 4) {
                        button.setImageResource(R.drawable.circle_button_gray_2);
                    }
                    if (themeStore.a("theme", 1) == 5) {
                        button.setImageResource(R.drawable.circle_button_yellow_2);
                    }
                    if (themeStore.a("theme", 1) == 6) {
                        button.setImageResource(R.drawable.circle_button_red_2);
                    }
                    if (themeStore.a("theme", 1) == 7) {
                        button.setImageResource(R.drawable.circle_button_eme_2);
                    }
                } catch (Exception e) {
                    e.getStackTrace();
                }

                Thread th = new Thread(new Runnable() {
                    @Override
                    public void run() {
                        // Runs on a worker thread, so this read-then-write of "filter_dousatyuu"
                        // is not atomic; two quick taps can both read the same value and start the
                        // same service twice.
                        if (prefs.getBoolean("filter_dousatyuu", false)) {
                            SharedPreferences.Editor filterDousatyuu = prefs.edit();
                            filterDousatyuu.putBoolean("filter_dousatyuu", false);
                            filterDousatyuu.apply();
                            startService(new Intent(getApplicationContext(), StopService.class));
                        } else {
                            SharedPreferences.Editor filterDousatyuu = prefs.edit();
                            filterDousatyuu.putBoolean("filter_dousatyuu", true);
                            filterDousatyuu.apply();
                            startService(new Intent(getApplicationContext(), FilterService.class));
                        }
                    }
                });
                th.start();
                // Runs right after the thread starts, so the overlay may close before the filter
                // preference is written.
                closeSwipeView();

            }
        } catch (Exception e) {
            e.getStackTrace();
        }
    }

    /**
     * Gives bound clients direct access to this service instance.
     */
    public class LocalBinder extends Binder {
        SwipeService getService() {
            return SwipeService.this;
        }
    }

    public class NavColorReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context arg0, Intent arg1) {
            // Nothing happens while "boost_syorityuu" is true, so a boost in progress keeps the
            // overlay and sends no finish broadcast.
            if(!prefs.getBoolean("boost_syorityuu",false)){
                Intent broadcastIntent = new Intent();
                broadcastIntent.setAction("jp.gartenia.android.swipe_plus_navcolorfinish");
                sendBroadcast(broadcastIntent);

                try {
                    // While "hyoujityuu" is 6 or 7 the overlay stays open on this broadcast; every
                    // other value closes it.
                    if(prefs.getInt("hyoujityuu",0) != 7 && prefs.getInt("hyoujityuu",0) != 6){
                        closeSwipeView();
                    }
                } catch (Exception e){
                    e.getStackTrace();
                }
            }
        }
    }

    private final class BackKeyActivity extends Activity {
        public void setupKeyListener() {
            overlayView.setOnKeyListener(new View.OnKeyListener() {
                @Override
                public boolean onKey(View v, int keyCode, KeyEvent event) {
                    if (keyCode == KeyEvent.KEYCODE_BACK
                            && event.getAction() == KeyEvent.ACTION_DOWN) {
                        // Back is ignored for closing while a boost is in progress. Returning
                        // false in both branches leaves the key event to other handlers.
                        if(!prefs.getBoolean("boost_syorityuu",false)){
                            closeSwipeView();
                        }
                        return false;
                    } else {
                        return false;
                    }
                }
            });

            // The view must be focusable in touch mode and hold focus, or it never receives key
            // events and the back listener above never fires.
            overlayView.setFocusableInTouchMode(true);
            overlayView.requestFocus();
        }
    }

}
