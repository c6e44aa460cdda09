// Stand-in for com.animation.library.ViewAnimator (a small view-animation library).
// Only the members the app calls: new ViewAnimator(view).setDuration(ms).setAnimationType(t).start().
// The app uses type 4 only: slide out down, the exit counterpart of the panel's slide-in-up.
// The view moves down by its own height (at least to the bottom of its parent) and fades out;
// the caller hides it once the same duration has passed. Other types are not used by the app
// and leave the view where it is.
package com.animation.library;

import android.view.View;
import android.view.ViewGroup;

public class ViewAnimator {

    public static final int SLIDE_OUT_DOWN = 4;

    private final View view;
    private long duration = 300L;
    private int animationType = 0;

    public ViewAnimator(View view) {
        this.view = view;
    }

    public ViewAnimator setDuration(long duration) {
        this.duration = duration;
        return this;
    }

    public ViewAnimator setAnimationType(int animationType) {
        this.animationType = animationType;
        return this;
    }

    public void start() {
        if (animationType != SLIDE_OUT_DOWN) {
            return;
        }
        float distance = view.getHeight();
        if (view.getParent() instanceof ViewGroup) {
            distance = Math.max(distance, ((ViewGroup) view.getParent()).getHeight() - view.getTop());
        }
        view.animate().cancel();
        view.animate()
                .translationY(distance)
                .alpha(0f)
                .setDuration(duration)
                .start();
    }
}
