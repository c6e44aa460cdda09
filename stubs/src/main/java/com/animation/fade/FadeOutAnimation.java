// Stand-in for com.animation.fade.FadeOutAnimation (a small view-animation library).
// Only the members the app calls: new FadeOutAnimation(view).setDuration(ms).start().
// The view fades from its current opacity to transparent over the given duration.
package com.animation.fade;

import android.view.View;

public class FadeOutAnimation {

    private final View view;
    private long duration = 300L;

    public FadeOutAnimation(View view) {
        this.view = view;
    }

    public FadeOutAnimation setDuration(long duration) {
        this.duration = duration;
        return this;
    }

    public void start() {
        view.animate().cancel();
        view.animate().alpha(0f).setDuration(duration).start();
    }
}
