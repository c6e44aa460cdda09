package jp.gartenia.android.swipe_plus;

import android.app.Activity;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Point;
import android.os.Build;
import android.os.Handler;
import android.provider.Settings;
import android.view.Display;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.daimajia.androidanimations.library.Techniques;
import com.daimajia.androidanimations.library.YoYo;

/**
 * Service that shows the swipe overlay, themes its buttons, and closes it on back, screen off, an
 * outside tap or the nav-colour broadcast.
 */
public class SwipeService extends Service {
    WindowManager windowManager = null;
    boolean overlayAllowed = true;

    LinearLayout bottomLayout, middleLayout, leftLayout, backLayout;
    ImageView circleButton1, circleButton2, bottomLeftButton, boostIcon,
            button, bottomIcon, bottomButton, extraButton, circleButton9, circleButton9Overlay;
    ImageView backgroundImage, iconLeft, circleButton5Overlay, circleButton6Overlay, boardIcon,
            circleButton8Overlay, circleButton9Highlight;
    TextView circleText2, circleText2Second, batteryLabel, circleText3Second,
            circleText4, bottomLabel;
    RelativeLayout bottomPanel, clipPanel, batteryPanel;
    RelativeLayout button1Layout, button3Layout, button4Layout, rootLayout, button6Layout,
            button8Layout, button9Layout;
    TextView clipText;
    LinearLayout button1TextLayout, button2TextLayout, batteryRow, button4TextLayout,
            button5TextLayout, button6TextLayout, button7TextLayout, boardRow, button9TextLayout;
    TextView boostLabel, freeLabel, featureLabel3, featureLabel4, featureLabel5, sensorLabel,
            statusText, clipLabelTop, clipLabelBottom;
    net.grandcentrix.tray.a_2 themeStore;
    BackKeyActivity keyActivity;
    RotateAnimation rotateAnimation;
    int mode = 0;
    private SharedPreferences prefs = null;
    View overlayView = null;
    LayoutInflater layoutInflater = null;

    Point screenSize = null;
    boolean isPortrait = true;
    /**
     * Closes the overlay when the screen turns off. It is registered in setupViews.
     */
    BroadcastReceiver screenOffReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context c, Intent i) {
            try {
                closeSwipeView();
            } catch (Exception e) {
                e.getStackTrace();
            }
        }
    };

    // Closes the overlay when the back key is pressed.
    private final class BackKeyActivity extends Activity {
        public void setupKeyListener() {
            overlayView.setOnKeyListener(new View.OnKeyListener() {
                @Override
                public boolean onKey(View v, int keyCode, KeyEvent event) {
                    // Back closes the overlay only on key down and only while "boost_syorityuu" is
                    // false, so a running boost cannot be dismissed this way. Returning false lets
                    // the key event carry on to other handlers.
                    if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_DOWN
                            && !prefs.getBoolean("boost_syorityuu", false)) {
                        closeSwipeView();
                    }
                    return false;
                }
            });
            // The view must be focusable in touch mode and hold focus, or its key listener never
            // gets the back key.
            overlayView.setFocusableInTouchMode(true);
            overlayView.requestFocus();
        }
    }

    /**
     * Binds every overlay view, applies the theme and the spinning state, wires the click
     * handlers, registers both receivers and starts polling.
     */
    public void setupViews() {
        try {
            windowManager = (WindowManager) getSystemService(
                    Context.WINDOW_SERVICE);
            Display display = windowManager.getDefaultDisplay();
            screenSize = new Point();
            display.getSize(screenSize);
        } catch (Exception e3) {
            e3.getStackTrace();
        }
        // All view lookups assume overlayView has already been inflated. Any exception aborts the
        // rest of the setup, including the listener and receiver registration further down.
        try {
            if (screenSize == null) {
                screenSize.y = 500;
            }
            backLayout = overlayView.findViewById(R.id.back);
            leftLayout = overlayView.findViewById(R.id.zentai);
            middleLayout = overlayView.findViewById(R.id.jyoubu);
            bottomLayout = overlayView.findViewById(R.id.kabu);
            circleButton1 = overlayView.findViewById(
                    R.id.circle_button1);
            circleButton2 = overlayView.findViewById(
                    R.id.circle_button2);
            bottomLeftButton = overlayView.findViewById(
                    R.id.circle_button3);
            boostIcon = overlayView.findViewById(
                    R.id.circle_button4);
            button = overlayView.findViewById(
                    R.id.circle_button5);
            bottomIcon = overlayView.findViewById(
                    R.id.circle_button6);
            bottomButton = overlayView.findViewById(
                    R.id.circle_button7);
            extraButton = overlayView.findViewById(
                    R.id.circle_button8);
            circleButton9 = overlayView.findViewById(
                    R.id.circle_button9);
            backgroundImage = overlayView.findViewById(
                    R.id.close_kado);
            button1Layout = overlayView.findViewById(
                    R.id.button1);
            bottomPanel = overlayView.findViewById(
                    R.id.button2);
            button3Layout = overlayView.findViewById(
                    R.id.button3);
            button4Layout = overlayView.findViewById(
                    R.id.button4);
            rootLayout = overlayView.findViewById(
                    R.id.button5);
            button6Layout = overlayView.findViewById(
                    R.id.button6);
            batteryPanel = overlayView.findViewById(
                    R.id.button7);
            button8Layout = overlayView.findViewById(
                    R.id.button8);
            button9Layout = overlayView.findViewById(
                    R.id.button9);
            button1TextLayout = overlayView.findViewById(
                    R.id.button1_text);
            button2TextLayout = overlayView.findViewById(
                    R.id.button2_text);
            batteryRow = overlayView.findViewById(
                    R.id.button3_text);
            button4TextLayout = overlayView.findViewById(
                    R.id.button4_text);
            button5TextLayout = overlayView.findViewById(
                    R.id.button5_text);
            button6TextLayout = overlayView.findViewById(
                    R.id.button6_text);
            button7TextLayout = overlayView.findViewById(
                    R.id.button7_text);
            boardRow = overlayView.findViewById(
                    R.id.button8_text);
            button9TextLayout = overlayView.findViewById(
                    R.id.button9_text);
            clipPanel = overlayView.findViewById(
                    R.id.info);
            // The info panel starts hidden each time the views are bound.
            clipPanel.setVisibility(View.INVISIBLE);
            clipText = overlayView.findViewById(
                    R.id.info_text);
            iconLeft = overlayView.findViewById(
                    R.id.circle_button1_2);
            circleButton5Overlay = overlayView.findViewById(
                    R.id.circle_button5_2);
            circleButton6Overlay = overlayView.findViewById(
                    R.id.circle_button6_2);
            boardIcon = overlayView.findViewById(
                    R.id.circle_button7_2);
            circleButton8Overlay = overlayView.findViewById(
                    R.id.circle_button8_2);
            circleButton9Overlay = overlayView.findViewById(
                    R.id.circle_button9_2);
            circleButton9Highlight = overlayView.findViewById(
                    R.id.circle_button9_3);
            circleText2 = overlayView.findViewById(
                    R.id.circle_text2);
            circleText2Second = overlayView.findViewById(
                    R.id.circle_text2_2);
            batteryLabel = overlayView.findViewById(
                    R.id.circle_text3);
            circleText3Second = overlayView.findViewById(
                    R.id.circle_text3_2);
            circleText4 = overlayView.findViewById(
                    R.id.circle_text4);
            bottomLabel = overlayView.findViewById(
                    R.id.circle_text4_2);
            boostLabel = overlayView.findViewById(
                    R.id.kinou_text1);
            freeLabel = overlayView.findViewById(
                    R.id.kinou_text2);
            featureLabel3 = overlayView.findViewById(
                    R.id.kinou_text3);
            featureLabel4 = overlayView.findViewById(
                    R.id.kinou_text4);
            featureLabel5 = overlayView.findViewById(
                    R.id.kinou_text5);
            sensorLabel = overlayView.findViewById(
                    R.id.kinou_text6);
            statusText = overlayView.findViewById(
                    R.id.kinou_text7);
            clipLabelTop = overlayView.findViewById(
                    R.id.kinou_text8);
            clipLabelBottom = overlayView.findViewById(
                    R.id.kinou_text9);
            // Values 1 through 7 each select a whole colour set. Any other value keeps the
            // drawables from the layout file.
            if (themeStore.a("theme", 1) == 1) {
                backgroundImage.setImageResource(
                        R.drawable.close_kado);
                circleButton1.setImageResource(
                        R.drawable.circle_button);
                circleButton2.setImageResource(
                        R.drawable.circle_button);
                bottomLeftButton.setImageResource(
                        R.drawable.circle_button);
                boostIcon.setImageResource(
                        R.drawable.circle_button);
                button.setImageResource(
                        R.drawable.circle_button);
                bottomIcon.setImageResource(
                        R.drawable.circle_button);
                bottomButton.setImageResource(
                        R.drawable.circle_button);
                extraButton.setImageResource(
                        R.drawable.circle_button);
                circleButton9.setImageResource(
                        R.drawable.circle_button);
            }
            if (themeStore.a("theme", 1) == 2) {
                backgroundImage.setImageResource(
                        R.drawable.close_kado_blue);
                circleButton1.setImageResource(
                        R.drawable.circle_button_blue);
                circleButton2.setImageResource(
                        R.drawable.circle_button_blue);
                bottomLeftButton.setImageResource(
                        R.drawable.circle_button_blue);
                boostIcon.setImageResource(
                        R.drawable.circle_button_blue);
                button.setImageResource(
                        R.drawable.circle_button_blue);
                bottomIcon.setImageResource(
                        R.drawable.circle_button_blue);
                bottomButton.setImageResource(
                        R.drawable.circle_button_blue);
                extraButton.setImageResource(
                        R.drawable.circle_button_blue);
                circleButton9.setImageResource(
                        R.drawable.circle_button_blue);
            }
            if (themeStore.a("theme", 1) == 3) {
                backgroundImage.setImageResource(
                        R.drawable.close_kado_green);
                circleButton1.setImageResource(
                        R.drawable.circle_button_green);
                circleButton2.setImageResource(
                        R.drawable.circle_button_green);
                bottomLeftButton.setImageResource(
                        R.drawable.circle_button_green);
                boostIcon.setImageResource(
                        R.drawable.circle_button_green);
                button.setImageResource(
                        R.drawable.circle_button_green);
                bottomIcon.setImageResource(
                        R.drawable.circle_button_green);
                bottomButton.setImageResource(
                        R.drawable.circle_button_green);
                extraButton.setImageResource(
                        R.drawable.circle_button_green);
                circleButton9.setImageResource(
                        R.drawable.circle_button_green);
            }
            // Themes 4 to 7 also replace the bottom panel background, with separate portrait and
            // landscape artwork chosen by isPortrait.
            if (themeStore.a("theme", 1) == 4) {
                if (isPortrait) {
                    bottomLayout.setBackgroundResource(
                            R.drawable.kabu_background_gray);
                }
                if (!isPortrait) {
                    bottomLayout.setBackgroundResource(
                            R.drawable.kabu_background_land_gray);
                }
                backgroundImage.setImageResource(
                        R.drawable.close_kado_gray);
                circleButton1.setImageResource(
                        R.drawable.circle_button_gray);
                circleButton2.setImageResource(
                        R.drawable.circle_button_gray);
                bottomLeftButton.setImageResource(
                        R.drawable.circle_button_gray);
                boostIcon.setImageResource(
                        R.drawable.circle_button_gray);
                button.setImageResource(
                        R.drawable.circle_button_gray);
                bottomIcon.setImageResource(
                        R.drawable.circle_button_gray);
                bottomButton.setImageResource(
                        R.drawable.circle_button_gray);
                extraButton.setImageResource(
                        R.drawable.circle_button_gray);
                circleButton9.setImageResource(
                        R.drawable.circle_button_gray);
                // Only themes 4 and 5 recolour the feature labels. The other themes keep the label
                // colours from the layout.
                boostLabel.setTextColor(Color.parseColor("#3f4854"));
                freeLabel.setTextColor(Color.parseColor("#3f4854"));
                featureLabel3.setTextColor(Color.parseColor("#3f4854"));
                featureLabel4.setTextColor(Color.parseColor("#3f4854"));
                featureLabel5.setTextColor(Color.parseColor("#3f4854"));
                sensorLabel.setTextColor(Color.parseColor("#3f4854"));
                statusText.setTextColor(Color.parseColor("#3f4854"));
                clipLabelTop.setTextColor(Color.parseColor("#3f4854"));
                clipLabelBottom.setTextColor(Color.parseColor("#3f4854"));
            }
            if (themeStore.a("theme", 1) == 5) {
                if (isPortrait) {
                    bottomLayout.setBackgroundResource(
                            R.drawable.kabu_background_yellow);
                }
                if (!isPortrait) {
                    bottomLayout.setBackgroundResource(
                            R.drawable.kabu_background_land_yellow);
                }
                backgroundImage.setImageResource(
                        R.drawable.close_kado_yellow);
                circleButton1.setImageResource(
                        R.drawable.circle_button_yellow);
                circleButton2.setImageResource(
                        R.drawable.circle_button_yellow);
                bottomLeftButton.setImageResource(
                        R.drawable.circle_button_yellow);
                boostIcon.setImageResource(
                        R.drawable.circle_button_yellow);
                button.setImageResource(
                        R.drawable.circle_button_yellow);
                bottomIcon.setImageResource(
                        R.drawable.circle_button_yellow);
                bottomButton.setImageResource(
                        R.drawable.circle_button_yellow);
                extraButton.setImageResource(
                        R.drawable.circle_button_yellow);
                circleButton9.setImageResource(
                        R.drawable.circle_button_yellow);
                boostLabel.setTextColor(Color.parseColor("#665937"));
                freeLabel.setTextColor(Color.parseColor("#665937"));
                featureLabel3.setTextColor(Color.parseColor("#665937"));
                featureLabel4.setTextColor(Color.parseColor("#665937"));
                featureLabel5.setTextColor(Color.parseColor("#665937"));
                sensorLabel.setTextColor(Color.parseColor("#665937"));
                statusText.setTextColor(Color.parseColor("#665937"));
                clipLabelTop.setTextColor(Color.parseColor("#665937"));
                clipLabelBottom.setTextColor(Color.parseColor("#665937"));
            }
            if (themeStore.a("theme", 1) == 6) {
                if (isPortrait) {
                    bottomLayout.setBackgroundResource(
                            R.drawable.kabu_background_red);
                }
                if (!isPortrait) {
                    bottomLayout.setBackgroundResource(
                            R.drawable.kabu_background_land_red);
                }
                backgroundImage.setImageResource(
                        R.drawable.close_kado_red);
                circleButton1.setImageResource(
                        R.drawable.circle_button_red);
                circleButton2.setImageResource(
                        R.drawable.circle_button_red);
                bottomLeftButton.setImageResource(
                        R.drawable.circle_button_red);
                boostIcon.setImageResource(
                        R.drawable.circle_button_red);
                button.setImageResource(
                        R.drawable.circle_button_red);
                bottomIcon.setImageResource(
                        R.drawable.circle_button_red);
                bottomButton.setImageResource(
                        R.drawable.circle_button_red);
                extraButton.setImageResource(
                        R.drawable.circle_button_red);
                circleButton9.setImageResource(
                        R.drawable.circle_button_red);
            }
            if (themeStore.a("theme", 1) == 7) {
                if (isPortrait) {
                    bottomLayout.setBackgroundResource(
                            R.drawable.kabu_background_eme);
                }
                if (!isPortrait) {
                    bottomLayout.setBackgroundResource(
                            R.drawable.kabu_background_land_eme);
                }
                backgroundImage.setImageResource(
                        R.drawable.close_kado_eme);
                circleButton1.setImageResource(
                        R.drawable.circle_button_eme);
                circleButton2.setImageResource(
                        R.drawable.circle_button_eme);
                bottomLeftButton.setImageResource(
                        R.drawable.circle_button_eme);
                boostIcon.setImageResource(
                        R.drawable.circle_button_eme);
                button.setImageResource(
                        R.drawable.circle_button_eme);
                bottomIcon.setImageResource(
                        R.drawable.circle_button_eme);
                bottomButton.setImageResource(
                        R.drawable.circle_button_eme);
                extraButton.setImageResource(
                        R.drawable.circle_button_eme);
                circleButton9.setImageResource(
                        R.drawable.circle_button_eme);
            }
            // "temp_c" defaults to true, so te132 is shown unless the pref has been explicitly set
            // to false.
            if (prefs.getBoolean("temp_c", true)) {
                bottomLabel.setText(getString(R.string.te132));
            }
            if (!prefs.getBoolean("temp_c", true)) {
                bottomLabel.setText(getString(R.string.te133));
            }
            // The "hyoujityuu" value picks which button shows its "_2" artwork and spins: 2, 3, 4
            // and 8 each pick one button. Any other value, including the default 0, leaves every
            // button still.
            if (prefs.getInt("hyoujityuu", 0) == 2) {
                try {
                    if (themeStore.a("theme", 1) == 1) {
                        circleButton2.setImageResource(
                                R.drawable.circle_button_2);
                    }
                    if (themeStore.a("theme", 1) == 2) {
                        circleButton2.setImageResource(
                                R.drawable.circle_button_blue_2);
                    }
                    if (themeStore.a("theme", 1) == 3) {
                        circleButton2.setImageResource(
                                R.drawable.circle_button_green_2);
                    }
                    if (themeStore.a("theme", 1) == 4) {
                        circleButton2.setImageResource(
                                R.drawable.circle_button_gray_2);
                    }
                    if (themeStore.a("theme", 1) == 5) {
                        circleButton2.setImageResource(
                                R.drawable.circle_button_yellow_2);
                    }
                    if (themeStore.a("theme", 1) == 6) {
                        circleButton2.setImageResource(
                                R.drawable.circle_button_red_2);
                    }
                    if (themeStore.a("theme", 1) == 7) {
                        circleButton2.setImageResource(
                                R.drawable.circle_button_eme_2);
                    }
                } catch (Exception e3) {
                    e3.getStackTrace();
                }
                // The 100 ms delay lets the button be measured first, so the pivot lands on its
                // centre. Run before layout, the pivot would be 0,0 and the button would swing
                // around its corner. Each turn takes 2800 ms, repeats forever and uses a linear
                // interpolator so the speed stays even.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            // rotateAnimation keeps only the most recently started spin.
                            // pulseCircleButton cancels whatever this field points to.
                            rotateAnimation = new RotateAnimation(0, 360,
                                    circleButton2.getWidth() / 2,
                                    circleButton2.getHeight() / 2);
                            rotateAnimation.setRepeatCount(Animation.INFINITE);
                            rotateAnimation.setInterpolator(new LinearInterpolator());
                            rotateAnimation.setFillAfter(true);
                            rotateAnimation.setDuration(2800);
                            circleButton2.startAnimation(rotateAnimation);
                        } catch (Exception e4) {
                            e4.getStackTrace();
                        }
                    }
                }, 100);
            }
            if (prefs.getInt("hyoujityuu", 0) == 3) {
                try {
                    if (themeStore.a("theme", 1) == 1) {
                        bottomLeftButton.setImageResource(
                                R.drawable.circle_button_2);
                    }
                    if (themeStore.a("theme", 1) == 2) {
                        bottomLeftButton.setImageResource(
                                R.drawable.circle_button_blue_2);
                    }
                    if (themeStore.a("theme", 1) == 3) {
                        bottomLeftButton.setImageResource(
                                R.drawable.circle_button_green_2);
                    }
                    if (themeStore.a("theme", 1) == 4) {
                        bottomLeftButton.setImageResource(
                                R.drawable.circle_button_gray_2);
                    }
                    if (themeStore.a("theme", 1) == 5) {
                        bottomLeftButton.setImageResource(
                                R.drawable.circle_button_yellow_2);
                    }
                    if (themeStore.a("theme", 1) == 6) {
                        bottomLeftButton.setImageResource(
                                R.drawable.circle_button_red_2);
                    }
                    if (themeStore.a("theme", 1) == 7) {
                        bottomLeftButton.setImageResource(
                                R.drawable.circle_button_eme_2);
                    }
                } catch (Exception e3) {
                    e3.getStackTrace();
                }
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            rotateAnimation = new RotateAnimation(0, 360,
                                    bottomLeftButton.getWidth() / 2,
                                    bottomLeftButton.getHeight() / 2);
                            rotateAnimation.setRepeatCount(Animation.INFINITE);
                            rotateAnimation.setInterpolator(new LinearInterpolator());
                            rotateAnimation.setFillAfter(true);
                            rotateAnimation.setDuration(2800);
                            bottomLeftButton.startAnimation(rotateAnimation);
                        } catch (Exception e4) {
                            e4.getStackTrace();
                        }
                    }
                }, 100);
            }
            if (prefs.getInt("hyoujityuu", 0) == 4) {
                try {
                    if (themeStore.a("theme", 1) == 1) {
                        boostIcon.setImageResource(
                                R.drawable.circle_button_2);
                    }
                    if (themeStore.a("theme", 1) == 2) {
                        boostIcon.setImageResource(
                                R.drawable.circle_button_blue_2);
                    }
                    if (themeStore.a("theme", 1) == 3) {
                        boostIcon.setImageResource(
                                R.drawable.circle_button_green_2);
                    }
                    if (themeStore.a("theme", 1) == 4) {
                        boostIcon.setImageResource(
                                R.drawable.circle_button_gray_2);
                    }
                    if (themeStore.a("theme", 1) == 5) {
                        boostIcon.setImageResource(
                                R.drawable.circle_button_yellow_2);
                    }
                    if (themeStore.a("theme", 1) == 6) {
                        boostIcon.setImageResource(
                                R.drawable.circle_button_red_2);
                    }
                    if (themeStore.a("theme", 1) == 7) {
                        boostIcon.setImageResource(
                                R.drawable.circle_button_eme_2);
                    }
                } catch (Exception e3) {
                    e3.getStackTrace();
                }
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            rotateAnimation = new RotateAnimation(0, 360,
                                    boostIcon.getWidth() / 2,
                                    boostIcon.getHeight() / 2);
                            rotateAnimation.setRepeatCount(Animation.INFINITE);
                            rotateAnimation.setInterpolator(new LinearInterpolator());
                            rotateAnimation.setFillAfter(true);
                            rotateAnimation.setDuration(2800);
                            boostIcon.startAnimation(rotateAnimation);
                        } catch (Exception e4) {
                            e4.getStackTrace();
                        }
                    }
                }, 100);
            }
            if (prefs.getInt("hyoujityuu", 0) == 8) {
                try {
                    if (themeStore.a("theme", 1) == 1) {
                        extraButton.setImageResource(
                                R.drawable.circle_button_2);
                    }
                    if (themeStore.a("theme", 1) == 2) {
                        extraButton.setImageResource(
                                R.drawable.circle_button_blue_2);
                    }
                    if (themeStore.a("theme", 1) == 3) {
                        extraButton.setImageResource(
                                R.drawable.circle_button_green_2);
                    }
                    if (themeStore.a("theme", 1) == 4) {
                        extraButton.setImageResource(
                                R.drawable.circle_button_gray_2);
                    }
                    if (themeStore.a("theme", 1) == 5) {
                        extraButton.setImageResource(
                                R.drawable.circle_button_yellow_2);
                    }
                    if (themeStore.a("theme", 1) == 6) {
                        extraButton.setImageResource(
                                R.drawable.circle_button_red_2);
                    }
                    if (themeStore.a("theme", 1) == 7) {
                        extraButton.setImageResource(
                                R.drawable.circle_button_eme_2);
                    }
                } catch (Exception e3) {
                    e3.getStackTrace();
                }
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            rotateAnimation = new RotateAnimation(0, 360,
                                    extraButton.getWidth() / 2,
                                    extraButton.getHeight() / 2);
                            rotateAnimation.setRepeatCount(Animation.INFINITE);
                            rotateAnimation.setInterpolator(new LinearInterpolator());
                            rotateAnimation.setFillAfter(true);
                            rotateAnimation.setDuration(2800);
                            extraButton.startAnimation(rotateAnimation);
                        } catch (Exception e4) {
                            e4.getStackTrace();
                        }
                    }
                }, 100);
            }
            // This is posted rather than run inline because getWidth() returns 0 until the overlay
            // has been laid out. Everything sized here depends on that width.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    float dNew = 0;
                    // One sixth of circleButton1's pixel width sets the icon padding. A 216 px
                    // button gives 36, so the outer icons get 36 / 3 * 2 = 24 px. The division
                    // happens before the multiply, so 35 gives 11 * 2 = 22 rather than 23. A width
                    // of 0 gives no padding at all.
                    mode = (int) (circleButton1.getWidth() / 6);
                    iconLeft.setPadding(mode / 3 * 2,
                            mode / 3 * 2,
                            mode / 3 * 2,
                            mode / 3 * 2);
                    circleButton5Overlay.setPadding(mode / 3 * 2,
                            mode / 3 * 2,
                            mode / 3 * 2,
                            mode / 3 * 2);
                    circleButton6Overlay.setPadding(mode,
                            mode,
                            mode,
                            mode);
                    boardIcon.setPadding(mode,
                            mode,
                            mode,
                            mode);
                    circleButton8Overlay.setPadding(mode,
                            mode,
                            mode,
                            mode);
                    circleButton9Overlay.setPadding(mode,
                            mode,
                            mode,
                            mode);
                    // Text scale relative to a 72 dp wide button, using the "density" value stored
                    // in prefs. For example, a button 216 px wide at density 3.0 is 72 dp, so dNew
                    // is 1 and the labels below get 10, 8 and 9 sp. A 108 px button at that
                    // density gives 0.5, so the labels get 5, 4 and 4.5 sp.
                    dNew = circleButton1.getWidth() / prefs.getFloat("density", 0) / 72;
                    circleText2.setTextSize(10 * dNew);
                    circleText2Second.setTextSize(8 * dNew);
                    batteryLabel.setTextSize(10 * dNew);
                    circleText3Second.setTextSize(8 * dNew);
                    circleText4.setTextSize(10 * dNew);
                    bottomLabel.setTextSize(8 * dNew);
                    // Each label's bottom or top padding from the layout is scaled by dNew and the
                    // other three sides are forced to 0. If this runnable ran twice, the padding
                    // would be scaled twice.
                    circleText2.setPadding(0, 0, 0, (int) (circleText2.getPaddingBottom() * dNew));
                    circleText2Second.setPadding(0, (int) (circleText2Second.getPaddingTop() * dNew), 0, 0);
                    batteryLabel.setPadding(0, 0, 0, (int) (batteryLabel.getPaddingBottom() * dNew));
                    circleText3Second.setPadding(0, (int) (circleText3Second.getPaddingTop() * dNew), 0, 0);
                    circleText4.setPadding(0, 0, 0, (int) (circleText4.getPaddingBottom() * dNew));
                    bottomLabel.setPadding(0, (int) (bottomLabel.getPaddingTop() * dNew), 0, 0);
                    boostLabel.setTextSize(9 * dNew);
                    freeLabel.setTextSize(9 * dNew);
                    featureLabel3.setTextSize(9 * dNew);
                    featureLabel4.setTextSize(9 * dNew);
                    featureLabel5.setTextSize(9 * dNew);
                    sensorLabel.setTextSize(9 * dNew);
                    statusText.setTextSize(9 * dNew);
                    clipLabelTop.setTextSize(9 * dNew);
                    clipLabelBottom.setTextSize(9 * dNew);
                }
            }, 1);
            // Each action is wired to both its circle layout and its text row, so tapping either
            // one does the same thing.
            button1Layout.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    stopOverlay();
                }
            });
            button1TextLayout.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    stopOverlay();
                }
            });
            bottomPanel.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    shutdown2();
                }
            });
            button2TextLayout.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    shutdown2();
                }
            });
            button3Layout.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    stopAllServices2();
                }
            });
            batteryRow.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    stopAllServices2();
                }
            });
            button4Layout.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    shutdown3();
                }
            });
            button4TextLayout.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    shutdown3();
                }
            });
            rootLayout.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    toggleFilter();
                }
            });
            button5TextLayout.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    toggleFilter();
                }
            });
            button6Layout.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    // On API 21 and above this button calls stopAllServices. On older versions it
                    // calls shutdown instead. Both the button and its text row follow the same
                    // rule.
                    if (Build.VERSION.SDK_INT >= 21) {
                        stopAllServices();
                    } else {
                        shutdown();
                    }
                }
            });
            button6TextLayout.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    if (Build.VERSION.SDK_INT >= 21) {
                        stopAllServices();
                    } else {
                        shutdown();
                    }
                }
            });
            batteryPanel.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    tearDown();
                }
            });
            button7TextLayout.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    tearDown();
                }
            });
            button8Layout.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    resetOverlay();
                }
            });
            boardRow.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    resetOverlay();
                }
            });
            button9Layout.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    openSettings();
                }
            });
            button9TextLayout.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    openSettings();
                }
            });
            // Tapping the corner image closes the overlay.
            backgroundImage.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    closeSwipeView();
                }
            });
            // An ACTION_UP on the overlay root closes it. Returning false leaves the event
            // unconsumed, so child click listeners are not blocked.
            overlayView.setOnTouchListener(new View.OnTouchListener() {
                public boolean onTouch(View v, MotionEvent event) {
                    if (event.getAction() == MotionEvent.ACTION_UP) {
                        closeSwipeView();
                    }
                    return false;
                }
            });
            // Both receivers are unregistered before being registered, so calling setupViews again
            // does not leave a second registration. Unregistering a receiver that was never
            // registered throws IllegalArgumentException, which the catch absorbs.
            try {
                if (batteryReceiver != null) {
                    unregisterReceiver(batteryReceiver);
                }
            } catch (Exception e3) {
                e3.getStackTrace();
            }
            try {
                if (screenOffReceiver != null) {
                    unregisterReceiver(screenOffReceiver);
                }
            } catch (Exception e3) {
                e3.getStackTrace();
            }
            // A screen-off broadcast triggers screenOffReceiver, which closes the overlay.
            IntentFilter filter = new IntentFilter("android.intent.action.SCREEN_OFF");
            try {
                registerReceiver(screenOffReceiver, filter);
            } catch (Exception e3) {
                e3.getStackTrace();
            }
            // ACTION_BATTERY_CHANGED is a sticky broadcast, so batteryReceiver gets the current
            // battery state as soon as it is registered.
            IntentFilter batteryFilter = new IntentFilter();
            try {
                batteryFilter.addAction(Intent.ACTION_BATTERY_CHANGED);
                registerReceiver(batteryReceiver, batteryFilter);
            } catch (Exception e3) {
                e3.getStackTrace();
            }
            startPolling();
            // BackKeyActivity is created with new here only so its listener setup can run against
            // overlayView. overlayView must already be inflated at this point.
            keyActivity = new BackKeyActivity();
            keyActivity.setupKeyListener();
        } catch (Exception e3) {
            e3.getStackTrace();
        }
    }

    public void checkOverlayPermission() {
        // The overlay permission check exists only from API 23. Below that, overlayAllowed keeps
        // its current value, which starts as true.
        if (Build.VERSION.SDK_INT >= 23) {
            if (!Settings.canDrawOverlays(this)) {
                overlayAllowed = false;
                try {
                    // Without the draw-over-apps permission the service stops itself.
                    stopSelf();
                } catch (Exception e3) {
                    e3.getStackTrace();
                }
            } else {
                overlayAllowed = true;
            }
        }
    }

    public void pulseCircleButton() {
        try {
            // Cancels the spin started in setupViews, if there is one. When nothing has spun,
            // rotateAnimation is null and the exception is caught.
            rotateAnimation.cancel();
        } catch (Exception e3) {
            e3.getStackTrace();
        }
        // A 200 ms pulse on circleButton1, after which its plain themed image is restored for
        // theme values 1 to 7.
        YoYo.with(Techniques.Pulse).duration(200).playOn(circleButton1);
        try {
            if (themeStore.a("theme", 1) == 1) {
                circleButton1.setImageResource(
                        R.drawable.circle_button);
            }
            if (themeStore.a("theme", 1) == 2) {
                circleButton1.setImageResource(
                        R.drawable.circle_button_blue);
            }
            if (themeStore.a("theme", 1) == 3) {
                circleButton1.setImageResource(
                        R.drawable.circle_button_green);
            }
            if (themeStore.a("theme", 1) == 4) {
                circleButton1.setImageResource(
                        R.drawable.circle_button_gray);
            }
            if (themeStore.a("theme", 1) == 5) {
                circleButton1.setImageResource(
                        R.drawable.circle_button_yellow);
            }
            if (themeStore.a("theme", 1) == 6) {
                circleButton1.setImageResource(
                        R.drawable.circle_button_red);
            }
            if (themeStore.a("theme", 1) == 7) {
                circleButton1.setImageResource(
                        R.drawable.circle_button_eme);
            }
        } catch (Exception e3) {
            e3.getStackTrace();
        }
    }

    /**
     * Handles the nav-colour broadcast. It sends the finish action and closes the overlay unless a
     * boost is running.
     */
    public class NavColorReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context c, Intent i) {
            // While "boost_syorityuu" is true, this receiver sends nothing and leaves the overlay
            // open.
            if (!prefs.getBoolean("boost_syorityuu", false)) {
                Intent intent = new Intent();
                intent.setAction("jp.gartenia.android.swipe_plus_navcolorfinish");
                sendBroadcast(intent);
                try {
                    // The overlay stays open when "hyoujityuu" is 6 or 7. For every other value it
                    // closes after announcing the nav-colour finish.
                    if (prefs.getInt("hyoujityuu", 0) != 7
                            && prefs.getInt("hyoujityuu", 0) != 6) {
                        closeSwipeView();
                    }
                } catch (Exception e3) {
                    e3.getStackTrace();
                }
            }
        }
    }
}
