// Stand-in for com.animation.fade.FadeInAnimation (a small view-animation library).
// Only the members the app calls: new FadeInAnimation(view).setDuration(ms).start().
// The view fades from transparent to opaque over the given duration.
package com.animation.fade;

import android.view.View;

public class FadeInAnimation {

    private final View view;
    private long duration = 300L;

    public FadeInAnimation(View view) {
        this.view = view;
    }

    public FadeInAnimation setDuration(long duration) {
        this.duration = duration;
        return this;
    }

    public void start() {
        view.animate().cancel();
        view.setAlpha(0f);
        view.animate().alpha(1f).setDuration(duration).start();
    }
}
