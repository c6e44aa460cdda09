package jp.gartenia.android.swipe_plus;

import android.content.Context;
import android.graphics.Point;
import android.view.View;
import android.view.WindowManager;

/**
 * The zero-width, full-height window of LayerService2. Its height reaches the display's height
 * only while another app hides the status bar (full screen): then onShow is reported, and onDismiss
 * once the bar is back.
 */
public class ScreenSizeView extends View {
    private ServiceCallbacks callbacks = null;
    private boolean fullscreen = false;

    public ScreenSizeView(Context context) {
        super(context);
    }

    public void setOnScreenSizeChangedListener(ServiceCallbacks listener) {
        callbacks = listener;
    }

    /**
     * Runs on every resize. A height equal to or above the display's height counts as full screen.
     */
    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        try {
            WindowManager wm = (WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE);
            Point size = new Point();
            // Reads the display size again on each resize, so a rotation is taken into account.
            wm.getDefaultDisplay().getSize(size);
            // Reported only when the state changes.
            if ((h >= size.y) != fullscreen) {
                fullscreen = (h >= size.y);
                // The state is tracked even with no listener. A listener set later hears only the
                // next change.
                if (callbacks != null) {
                    if (fullscreen) {
                        callbacks.onShow();
                    } else {
                        callbacks.onDismiss();
                    }
                }
            }
        } catch (Exception e) {
            e.getStackTrace();
        }
    }
}
