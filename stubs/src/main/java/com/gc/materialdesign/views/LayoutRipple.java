// Stand-in for com.gc.materialdesign.views.LayoutRipple (Material Design widgets library).
// Only what the app uses: inflation from XML, child views (it is a RelativeLayout), clicks,
// and setRippleSpeed(int).
// A press shows a translucent circle that spreads from the touch point over the children;
// the speed set by setRippleSpeed is how many pixels the circle's radius grows per frame.
// The circle is cleared when the press ends.
package com.gc.materialdesign.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.RelativeLayout;

public class LayoutRipple extends RelativeLayout {

    private int rippleSpeed = 10;
    private final Paint ripplePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private float touchX;
    private float touchY;
    private float radius = -1f;

    public LayoutRipple(Context context, AttributeSet attrs) {
        super(context, attrs);
        setClickable(true);
        setWillNotDraw(false);
        ripplePaint.setColor(Color.argb(60, 0, 0, 0));
    }

    public void setRippleSpeed(int rippleSpeed) {
        this.rippleSpeed = rippleSpeed;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (isEnabled()) {
            switch (event.getActionMasked()) {
                case MotionEvent.ACTION_DOWN:
                    touchX = event.getX();
                    touchY = event.getY();
                    radius = 0f;
                    invalidate();
                    break;
                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_CANCEL:
                    radius = -1f;
                    invalidate();
                    break;
                default:
                    break;
            }
        }
        return super.onTouchEvent(event);
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        super.dispatchDraw(canvas);
        if (radius < 0f) {
            return;
        }
        canvas.drawCircle(touchX, touchY, radius, ripplePaint);
        float maxRadius = (float) Math.hypot(Math.max(touchX, getWidth() - touchX),
                Math.max(touchY, getHeight() - touchY));
        if (radius < maxRadius) {
            radius = Math.min(maxRadius, radius + Math.max(1, rippleSpeed));
            postInvalidateOnAnimation();
        }
    }
}
