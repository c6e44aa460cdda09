// Stand-in for com.gc.materialdesign.views.ButtonFloat (Material Design widgets library).
// Only what the app uses: inflation from XML ((Context, AttributeSet) constructor) and the plain
// View API (clicks, visibility, animations).
// A round floating action button: an ImageButton (so android:src gives its icon) drawn on a
// filled circle. The circle takes the colour of a plain-colour android:background if the layout
// gives one; it is raised with an elevation where the platform has shadows (API 21+).
package com.gc.materialdesign.views;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.OvalShape;
import android.os.Build;
import android.util.AttributeSet;
import android.widget.ImageButton;
import android.widget.ImageView;

public class ButtonFloat extends ImageButton {

    private static final int DEFAULT_COLOR = Color.parseColor("#1E88E5");

    public ButtonFloat(Context context, AttributeSet attrs) {
        super(context, attrs);
        int color = DEFAULT_COLOR;
        Drawable background = getBackground();
        if (background instanceof ColorDrawable) {
            color = ((ColorDrawable) background).getColor();
        }
        ShapeDrawable circle = new ShapeDrawable(new OvalShape());
        circle.getPaint().setColor(color);
        setBackground(circle);
        setScaleType(ImageView.ScaleType.CENTER_INSIDE);
        setClickable(true);
        if (Build.VERSION.SDK_INT >= 21) {
            setElevation(6 * getResources().getDisplayMetrics().density);
        }
    }
}
