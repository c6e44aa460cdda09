// Stand-in for com.appyvet.rangebar.RangeBar (a two-thumb range slider library).
// Only what the app uses: inflation from XML, setConnectingLineColor, setPinRadius,
// setSelectorColor, setRangePinsByValue, setOnRangeBarChangeListener and the listener's
// onRangeChangeListener callback.
// A horizontal bar with ticks for the values 1 to 5 (index 0 to 4) and two selectors, left and
// right. A touch takes the selector nearest to it and moves it to the tick nearest the finger;
// setRangePinsByValue places both selectors by value. Each change reports both indices and
// values to the listener. The connecting line joins the two selectors; a pin (a round label
// with the value) is drawn above each selector when the pin radius is above zero.
package com.appyvet.rangebar;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

public class RangeBar extends View {

    public interface OnRangeBarChangeListener {
        void onRangeChangeListener(RangeBar rangeBar, int leftPinIndex, int rightPinIndex,
                                   String leftPinValue, String rightPinValue);
    }

    private static final float TICK_START = 1f;
    private static final float TICK_INTERVAL = 1f;
    private static final int TICK_COUNT = 5;

    private final float density;
    private final Paint barPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint connectingPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint selectorPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    private float pinRadius;
    private final float selectorRadius;
    private int leftIndex = 0;
    private int rightIndex = TICK_COUNT - 1;
    private boolean draggingLeft;
    private OnRangeBarChangeListener listener;

    /**
     * The attribute set is passed only to View, so any of the library's own XML attributes on this
     * view (tick range, colours, radii) are ignored in this stub, unlike RangeBar, which reads
     * them when it is inflated; the tick range stays 1 to 5 and the pin radius and colours stay as
     * set below until the setters change them.
     */
    public RangeBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        density = getResources().getDisplayMetrics().density;
        pinRadius = 12 * density;
        selectorRadius = 8 * density;
        barPaint.setColor(Color.LTGRAY);
        barPaint.setStrokeWidth(2 * density);
        connectingPaint.setColor(Color.parseColor("#33B5E5"));
        connectingPaint.setStrokeWidth(4 * density);
        selectorPaint.setColor(Color.parseColor("#33B5E5"));
        textPaint.setColor(Color.WHITE);
        textPaint.setTextAlign(Paint.Align.CENTER);
        textPaint.setTextSize(12 * density);
    }

    public void setConnectingLineColor(int color) {
        connectingPaint.setColor(color);
        invalidate();
    }

    public void setPinRadius(float pinRadius) {
        this.pinRadius = pinRadius;
        invalidate();
    }

    public void setSelectorColor(int color) {
        selectorPaint.setColor(color);
        invalidate();
    }

    public void setOnRangeBarChangeListener(OnRangeBarChangeListener listener) {
        this.listener = listener;
    }

    public void setRangePinsByValue(float leftPinValue, float rightPinValue) {
        setIndices(indexOfValue(leftPinValue), indexOfValue(rightPinValue));
    }

    private int indexOfValue(float value) {
        int index = Math.round((value - TICK_START) / TICK_INTERVAL);
        return Math.max(0, Math.min(TICK_COUNT - 1, index));
    }

    private String valueOfIndex(int index) {
        float value = TICK_START + index * TICK_INTERVAL;
        return value == (int) value ? String.valueOf((int) value) : String.valueOf(value);
    }

    private void setIndices(int left, int right) {
        if (left == leftIndex && right == rightIndex) {
            return;
        }
        leftIndex = left;
        rightIndex = right;
        invalidate();
        if (listener != null) {
            listener.onRangeChangeListener(this, leftIndex, rightIndex,
                    valueOfIndex(leftIndex), valueOfIndex(rightIndex));
        }
    }

    private float barLeft() {
        return getPaddingLeft() + Math.max(selectorRadius, pinRadius);
    }

    private float barRight() {
        return getWidth() - getPaddingRight() - Math.max(selectorRadius, pinRadius);
    }

    private float xOfIndex(int index) {
        return barLeft() + (barRight() - barLeft()) * index / (TICK_COUNT - 1);
    }

    private int nearestIndex(float x) {
        float step = (barRight() - barLeft()) / (TICK_COUNT - 1);
        if (step <= 0) {
            return 0;
        }
        return Math.max(0, Math.min(TICK_COUNT - 1, Math.round((x - barLeft()) / step)));
    }

    private float barY() {
        float top = getPaddingTop() + (pinRadius > 0 ? pinRadius * 2 + selectorRadius : selectorRadius);
        float bottom = getHeight() - getPaddingBottom() - selectorRadius;
        return Math.max(top, (top + bottom) / 2);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int wanted = (int) (getPaddingTop() + getPaddingBottom() + 2 * selectorRadius
                + (pinRadius > 0 ? pinRadius * 2 + selectorRadius : 0) + 8 * density);
        setMeasuredDimension(getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec),
                resolveSize(wanted, heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float y = barY();
        canvas.drawLine(barLeft(), y, barRight(), y, barPaint);
        for (int i = 0; i < TICK_COUNT; i++) {
            float x = xOfIndex(i);
            canvas.drawLine(x, y - 4 * density, x, y + 4 * density, barPaint);
        }
        canvas.drawLine(xOfIndex(leftIndex), y, xOfIndex(rightIndex), y, connectingPaint);
        drawSelector(canvas, leftIndex, y);
        drawSelector(canvas, rightIndex, y);
    }

    private void drawSelector(Canvas canvas, int index, float y) {
        float x = xOfIndex(index);
        canvas.drawCircle(x, y, selectorRadius, selectorPaint);
        if (pinRadius > 0) {
            float pinY = y - selectorRadius - pinRadius;
            canvas.drawCircle(x, pinY, pinRadius, selectorPaint);
            canvas.drawText(valueOfIndex(index), x, pinY - (textPaint.ascent() + textPaint.descent()) / 2, textPaint);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!isEnabled()) {
            return false;
        }
        float x = event.getX();
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                if (getParent() != null) {
                    getParent().requestDisallowInterceptTouchEvent(true);
                }
                float toLeft = Math.abs(x - xOfIndex(leftIndex));
                float toRight = Math.abs(x - xOfIndex(rightIndex));
                // When both selectors are equally near (or on the same tick), the one on the
                // side of the touch moves.
                draggingLeft = toLeft < toRight || (toLeft == toRight && x < xOfIndex(leftIndex));
                moveTo(x);
                return true;
            case MotionEvent.ACTION_MOVE:
            case MotionEvent.ACTION_UP:
                moveTo(x);
                return true;
            default:
                return true;
        }
    }

    private void moveTo(float x) {
        int index = nearestIndex(x);
        if (draggingLeft) {
            setIndices(index, rightIndex);
        } else {
            setIndices(leftIndex, index);
        }
    }
}
