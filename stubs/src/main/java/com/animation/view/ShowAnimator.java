// Stand-in for com.animation.view.ShowAnimator (a small view-animation library).
// Only the members the app calls: new ShowAnimator(view).duration(ms).start().
// It plays an enter animation on a view that is already visible: the view fades in from
// transparent and grows from 80% to full size, over the given duration.
package com.animation.view;

import android.view.View;
import android.view.animation.DecelerateInterpolator;

public class ShowAnimator {

    private final View view;
    private long duration = 300L;

    public ShowAnimator(View view) {
        this.view = view;
    }

    public ShowAnimator duration(long duration) {
        this.duration = duration;
        return this;
    }

    public void start() {
        view.animate().cancel();
        view.setAlpha(0f);
        view.setScaleX(0.8f);
        view.setScaleY(0.8f);
        view.animate()
                .alpha(1f)
                .scaleX(1f)
                .scaleY(1f)
                .setDuration(duration)
                .setInterpolator(new DecelerateInterpolator())
                .start();
    }
}
