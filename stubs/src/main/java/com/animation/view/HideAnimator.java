// Stand-in for com.animation.view.HideAnimator (a small view-animation library).
// Only the members the app calls: new HideAnimator(view).duration(ms).start().
// It plays an exit animation: the view fades out and shrinks to 80% over the given duration.
// The view stays transparent afterwards; callers remove its window or stop the service once
// the same time has passed.
package com.animation.view;

import android.view.View;
import android.view.animation.AccelerateInterpolator;

public class HideAnimator {

    private final View view;
    private long duration = 300L;

    public HideAnimator(View view) {
        this.view = view;
    }

    public HideAnimator duration(long duration) {
        this.duration = duration;
        return this;
    }

    public void start() {
        view.animate().cancel();
        view.animate()
                .alpha(0f)
                .scaleX(0.8f)
                .scaleY(0.8f)
                .setDuration(duration)
                .setInterpolator(new AccelerateInterpolator())
                .start();
    }
}
