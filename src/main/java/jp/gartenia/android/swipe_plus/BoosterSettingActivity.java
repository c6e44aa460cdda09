/*
 * Settings screen for the booster feature. The back row finishes it, the first option row opens
 * BoosterTargetDialog, which sets the boolean "booster_taisyou_lanch" in the shared "swipe"
 * preferences, and the second row launches BoosterJyogaiActivity. A receiver for
 * ACTION_CLOSE_SYSTEM_DIALOGS is registered on the application context in onCreate and removed in
 * onDestroy, so the screen also finishes when the system closes its dialogs, such as on a Home
 * press.
 */
package jp.gartenia.android.swipe_plus;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;

public class BoosterSettingActivity extends android.support.v4.app.FragmentActivity {

    private SharedPreferences prefs = null;

    LinearLayout backButton;
    LinearLayout targetLayout;
    LinearLayout exclusionLayout;

    BoosterCloseReceiver closeReceiver = null;
    /**
     * Finishes the activity on each close-system-dialogs broadcast; it holds the outer instance,
     * which is why onDestroy must unregister it from the application context.
     */
    public class BoosterCloseReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            finish();
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The no-title feature has to be requested before setContentView, or the framework throws.
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.booster_setting_activity);

        prefs = getSharedPreferences("swipe", MODE_MULTI_PROCESS);

        backButton = (LinearLayout) findViewById(R.id.back);

        targetLayout = (LinearLayout) findViewById(R.id.layout1);
        exclusionLayout = (LinearLayout) findViewById(R.id.layout2);

        closeReceiver = new BoosterCloseReceiver();
        IntentFilter filter = new IntentFilter();
        filter.addAction(Intent.ACTION_CLOSE_SYSTEM_DIALOGS);
        // Registered on the application context rather than the activity, so the framework does
        // not drop it when the activity goes away; the unregister in onDestroy is what releases
        // it.
        getApplicationContext().registerReceiver(closeReceiver, filter);

        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View view) {
                finish();
            }
        });

        targetLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                try {
                    BoosterTargetDialog dialog = new BoosterTargetDialog();
                    // From here the support fragment manager owns the dialog and can rebuild it
                    // through its static class and no-argument constructor if the activity is
                    // recreated.
                    dialog.show(getSupportFragmentManager(), "dialog");
                } catch (Exception e) {
                    e.getStackTrace();
                }
            }
        });

        exclusionLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                try {
                    Intent jyogai = new Intent(getApplicationContext(), BoosterJyogaiActivity.class);
                    jyogai.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    jyogai.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                    startActivity(jyogai);
                } catch (Exception e) {
                    e.getStackTrace();
                }
            }
        });
    }

    @SuppressLint("ValidFragment")
    public static class BoosterTargetDialog extends android.support.v4.app.DialogFragment {
        // The support fragment manager takes only static fragment classes, so the activity is reached through getActivity().
        SharedPreferences getSharedPreferences(String name, int mode) { return getActivity().getSharedPreferences(name, mode); }

        /**
         * Views from the dialog's own layout, looked up in onCreateDialog and used by both click
         * listeners to swap the two radio images.
         */
        LinearLayout select1Layout;
        LinearLayout select2Layout;
        ImageView select1Image;
        ImageView select2Image;

        private SharedPreferences prefs;

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            // Uses the same shared preference file "swipe" as the outer activity, reached through
            // getActivity().
            prefs = getSharedPreferences("swipe", MODE_MULTI_PROCESS);
            // ブースター対象選択ダイアログ
            final Dialog dialog = new Dialog(getActivity());
            // As with an activity, the window feature has to be requested before setContentView
            // below.
            dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
            dialog.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN);
            dialog.setContentView(R.layout.dialog_booster_taisyou);
            // A transparent window background leaves only the layout's own drawing visible,
            // without the default dialog frame.
            dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

            select1Layout = (LinearLayout) dialog.findViewById(R.id.select1);
            select2Layout = (LinearLayout) dialog.findViewById(R.id.select2);
            select1Image = (ImageView) dialog.findViewById(R.id.select1_img);
            select2Image = (ImageView) dialog.findViewById(R.id.select2_img);

            // A missing key reads as true, so with nothing saved the first option shows as
            // selected; the two checks are exact opposites, so exactly one pair of images is set.
            if (prefs.getBoolean("booster_taisyou_lanch", true)) {
                select1Image.setImageResource(R.drawable.radio_on);
                select2Image.setImageResource(R.drawable.radio_off);
            }
            if (!prefs.getBoolean("booster_taisyou_lanch", true)) {
                select1Image.setImageResource(R.drawable.radio_off);
                select2Image.setImageResource(R.drawable.radio_on);
            }

            select1Layout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // apply() stores the choice asynchronously while the radios are swapped at
                    // once, so the on-screen state does not wait on the write.
                    SharedPreferences.Editor editor = prefs.edit();
                    editor.putBoolean("booster_taisyou_lanch", true);
                    editor.apply();

                    select1Image.setImageResource(R.drawable.radio_on);
                    select2Image.setImageResource(R.drawable.radio_off);

                    // The handler is created on the UI thread inside the click, so dismiss runs
                    // there 50 ms later, leaving the switched radio on screen briefly before the
                    // dialog closes.
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {

                            dismiss();
                        }
                    }, 50);
                }
            });

            // Mirror of the first option: saves false, marks the second radio and closes the same
            // way.
            select2Layout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    SharedPreferences.Editor editor = prefs.edit();
                    editor.putBoolean("booster_taisyou_lanch", false);
                    editor.apply();

                    select1Image.setImageResource(R.drawable.radio_off);
                    select2Image.setImageResource(R.drawable.radio_on);

                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {

                            dismiss();
                        }
                    }, 50);
                }
            });

            return dialog;
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // unregisterReceiver throws IllegalArgumentException for a receiver that is not
        // registered; the catch lets destruction continue in that case.
        try {

            getApplicationContext().unregisterReceiver(closeReceiver);
        } catch (Exception e) {
            e.getStackTrace();
        }

        System.gc();
        System.gc();
        System.gc();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onStop() {
        super.onStop();
    }
}
