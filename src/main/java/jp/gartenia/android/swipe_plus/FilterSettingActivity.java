/*
 * A settings screen that reads and writes flags in the shared "swipe" preferences file and starts
 * FilterService or StopService as they change. onCreate sets the two switch images from
 * "filter_dousatyuu" and "filter_notifi", registers a receiver for ACTION_CLOSE_SYSTEM_DIALOGS on
 * the application context and wires the row listeners; onDestroy unregisters that receiver.
 * onResume and onStop set and clear "filter_activity_hyoujityuu", so other code reading the same
 * file can tell whether this screen is showing. The nested dialog fragment edits "filter_num" and
 * "filter_opacity" and sends FilterService a new start request after each change while
 * "filter_dousatyuu" is true.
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
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.gc.materialdesign.views.LayoutRipple;

/**
 * Extends the support FragmentActivity because the color dialog is a support DialogFragment shown
 * through getSupportFragmentManager.
 */
public class FilterSettingActivity extends android.support.v4.app.FragmentActivity {

    /**
     * Tappable rows found in onCreate: layout1 opens the color dialog, layout2 toggles
     * "filter_dousatyuu" and layout3 toggles "filter_notifi".
     */
    LinearLayout backLayout;
    LinearLayout colorSettingLayout;
    LinearLayout activeToggleLayout;
    LinearLayout notifyToggleLayout;

    /**
     * The switch images mirror the stored booleans: onswitch for true, offswitch for false.
     */
    ImageView activeSwitch;
    ImageView notifySwitch;

    /**
     * Kept in a field so onDestroy can unregister the same instance that onCreate registered; it
     * stays null until onCreate runs.
     */
    CloseSystemDialogsReceiver closeDialogReceiver = null;

    /**
     * Assigned in onCreate; every listener and lifecycle method below reads this one instance, so
     * none of them may run before onCreate.
     */
    private SharedPreferences prefs = null;

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // requestWindowFeature has to come before setContentView, because the platform rejects
        // feature requests once content has been added.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.filter_setting_activity);

        // The "swipe" name is the file that the dialog and Filter_shortcut also open; with
        // MODE_MULTI_PROCESS, getSharedPreferences reloads the file when another process has
        // changed it.
        prefs = getSharedPreferences("swipe", MODE_MULTI_PROCESS);

        backLayout = (LinearLayout) findViewById(R.id.back);
        colorSettingLayout = (LinearLayout) findViewById(R.id.layout1);
        activeToggleLayout = (LinearLayout) findViewById(R.id.layout2);
        notifyToggleLayout = (LinearLayout) findViewById(R.id.layout3);

        activeSwitch = (ImageView) findViewById(R.id.onoff2);
        notifySwitch = (ImageView) findViewById(R.id.onoff3);

        // The two checks on the same key exclude each other, so exactly one image is set; a
        // missing key reads as false and shows offswitch.
        if (prefs.getBoolean("filter_dousatyuu", false) == false) {
            activeSwitch.setImageResource(R.drawable.offswitch);
        }
        if (prefs.getBoolean("filter_dousatyuu", false) == true) {
            activeSwitch.setImageResource(R.drawable.onswitch);
        }
        if (prefs.getBoolean("filter_notifi", false) == false) {
            notifySwitch.setImageResource(R.drawable.offswitch);
        }
        if (prefs.getBoolean("filter_notifi", false) == true) {
            notifySwitch.setImageResource(R.drawable.onswitch);
        }

        // The receiver is registered on the application context rather than on the activity, so
        // nothing removes it automatically; onDestroy must unregister it through that same
        // context, or the inner receiver keeps this activity reachable.
        closeDialogReceiver = new CloseSystemDialogsReceiver();
        IntentFilter closeDialogFilter = new IntentFilter();
        closeDialogFilter.addAction(Intent.ACTION_CLOSE_SYSTEM_DIALOGS);
        getApplicationContext().registerReceiver(closeDialogReceiver, closeDialogFilter);

        // 戻るボタン
        backLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        // Flips "filter_dousatyuu": a stored true becomes false, shows offswitch and starts
        // StopService; anything else becomes true, shows onswitch and starts FilterService.
        activeToggleLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                if (prefs.getBoolean("filter_dousatyuu", false) == true) {
                    SharedPreferences.Editor editor = prefs.edit();
                    // apply updates the in-memory map before it returns and writes to disk later,
                    // so a read in this process right after it already sees the new value.
                    editor.putBoolean("filter_dousatyuu", false).apply();
                    activeSwitch.setImageResource(R.drawable.offswitch);
                    startService(new Intent(getApplicationContext(), StopService.class));
                } else {
                    SharedPreferences.Editor editor = prefs.edit();
                    editor.putBoolean("filter_dousatyuu", true).apply();
                    activeSwitch.setImageResource(R.drawable.onswitch);
                    startService(new Intent(getApplicationContext(), FilterService.class));
                }
            }
        });

        // Same flip pattern for "filter_notifi" and its own image, starting the same two services
        // as the active toggle.
        notifyToggleLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (prefs.getBoolean("filter_notifi", false) == true) {
                    SharedPreferences.Editor editor = prefs.edit();
                    editor.putBoolean("filter_notifi", false).apply();
                    notifySwitch.setImageResource(R.drawable.offswitch);
                    startService(new Intent(getApplicationContext(), StopService.class));
                } else {
                    SharedPreferences.Editor editor = prefs.edit();
                    editor.putBoolean("filter_notifi", true).apply();
                    notifySwitch.setImageResource(R.drawable.onswitch);
                    startService(new Intent(getApplicationContext(), FilterService.class));
                }
            }
        });

        // フィルター色設定ダイアログを表示
        colorSettingLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Any exception from creating or showing the dialog is caught, so a failed show
                // leaves the screen unchanged instead of crashing it.
                try {
                    FilterColorDialogFragment dialog = new FilterColorDialogFragment();
                    // The fragment manager owns the dialog from here on and recreates it by its
                    // class, which is why the fragment is a static nested class.
                    dialog.show(getSupportFragmentManager(), "dialog");
                } catch (Exception e) {
                    e.getStackTrace();
                }
            }
        });

    }
    @Override
    public void onDestroy() {
        super.onDestroy();
        // unregisterReceiver throws IllegalArgumentException for a receiver that is not
        // registered; the catch lets destruction finish in that case.
        try {
            getApplicationContext().unregisterReceiver(closeDialogReceiver);
        } catch (Exception e) {
            e.getStackTrace();
        }
        // System.gc only asks the runtime for a collection and gives no guarantee that one runs.
        System.gc();
    }

    // システムダイアログが閉じられたら終了する
    public class CloseSystemDialogsReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            finish();
        }
    }

    /**
     * Reloads only the active switch from storage, because Filter_shortcut can flip
     * "filter_dousatyuu" while this screen is hidden. The flag written here stays true until
     * onStop clears it.
     */
    @Override
    public void onResume() {
        super.onResume();

        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean("filter_activity_hyoujityuu", true);
        editor.apply();

        if (prefs.getBoolean("filter_dousatyuu", false) == false) {
            activeSwitch.setImageResource(R.drawable.offswitch);
        }
        if (prefs.getBoolean("filter_dousatyuu", false) == true) {
            activeSwitch.setImageResource(R.drawable.onswitch);
        }


    }

    /**
     * Paired with onResume, this keeps "filter_activity_hyoujityuu" true from resume to stop,
     * which includes the time the screen is paused but still visible.
     */
    @Override
    public void onStop() {
        super.onStop();
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean("filter_activity_hyoujityuu", false);
        editor.apply();
    }

    /**
     * A static nested class with the implicit no-argument constructor, which the fragment manager
     * needs to rebuild the dialog after a configuration change.
     */
    @SuppressLint("ValidFragment")
    public static class FilterColorDialogFragment extends android.support.v4.app.DialogFragment {
        // The support fragment manager takes only static fragment classes, so the activity is reached through getActivity().
        SharedPreferences getSharedPreferences(String name, int mode) { return getActivity().getSharedPreferences(name, mode); }
        /**
         * Each helper dereferences getActivity(), which is null once the fragment is detached, so
         * they only work while the fragment is attached, as it is in onCreateDialog and while the
         * dialog is shown.
         */
        Context getApplicationContext() { return getActivity().getApplicationContext(); }
        void startService(Intent intent) { getActivity().startService(intent); }

        /**
         * Closes the dialog; every value is already saved by the time it is tapped.
         */
        LayoutRipple rippleButton;
        /**
         * Assigned in onCreateDialog and read by every listener the dialog installs.
         */
        private SharedPreferences prefs;
        /**
         * One row for each filter choice; tapping row N stores N in "filter_num".
         */
        RelativeLayout filterLayout1;
        RelativeLayout filterLayout2;
        RelativeLayout filterLayout3;
        RelativeLayout filterLayout4;
        RelativeLayout filterLayout5;
        RelativeLayout filterLayout6;
        RelativeLayout filterLayout7;
        RelativeLayout filterLayout8;
        /**
         * Check marks for the eight rows; after any tap, only the tapped row's mark is visible.
         */
        ImageView filterCheck1;
        ImageView filterCheck2;
        ImageView filterCheck3;
        ImageView filterCheck4;
        ImageView filterCheck5;
        ImageView filterCheck6;
        ImageView filterCheck7;
        ImageView filterCheck8;
        /**
         * The slider edits "filter_opacity", and the text view shows its current progress as a
         * number.
         */
        SeekBar opacitySlider;
        TextView opacityText;

        // フィルター色と不透明度を設定するダイアログを作成
        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {

            // Goes through the helper above to the host activity, so the same "swipe" file is
            // shared with the activity and the services.
            prefs = getSharedPreferences("swipe", MODE_MULTI_PROCESS);

            Dialog dialog = new Dialog(getActivity());
            // Like the activity, the dialog window must request its features before
            // setContentView.
            dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
            dialog.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN
                    , WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN);

            dialog.setContentView(R.layout.dialog_filter_color_setting);
            // The transparent background replaces the default dialog frame, so only the layout's
            // own drawing shows around the content.
            dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

            filterLayout1 = (RelativeLayout) dialog.findViewById(R.id.filter_layout1);
            filterLayout2 = (RelativeLayout) dialog.findViewById(R.id.filter_layout2);
            filterLayout3 = (RelativeLayout) dialog.findViewById(R.id.filter_layout3);
            filterLayout4 = (RelativeLayout) dialog.findViewById(R.id.filter_layout4);
            filterLayout5 = (RelativeLayout) dialog.findViewById(R.id.filter_layout5);
            filterLayout6 = (RelativeLayout) dialog.findViewById(R.id.filter_layout6);
            filterLayout7 = (RelativeLayout) dialog.findViewById(R.id.filter_layout7);
            filterLayout8 = (RelativeLayout) dialog.findViewById(R.id.filter_layout8);

            filterCheck1 = (ImageView) dialog.findViewById(R.id.filter_check1);
            filterCheck2 = (ImageView) dialog.findViewById(R.id.filter_check2);
            filterCheck3 = (ImageView) dialog.findViewById(R.id.filter_check3);
            filterCheck4 = (ImageView) dialog.findViewById(R.id.filter_check4);
            filterCheck5 = (ImageView) dialog.findViewById(R.id.filter_check5);
            filterCheck6 = (ImageView) dialog.findViewById(R.id.filter_check6);
            filterCheck7 = (ImageView) dialog.findViewById(R.id.filter_check7);
            filterCheck8 = (ImageView) dialog.findViewById(R.id.filter_check8);

            opacityText = (TextView) dialog.findViewById(R.id.slider_suuti);

            opacitySlider = (SeekBar) dialog.findViewById(R.id.slider);

            rippleButton = (LayoutRipple) dialog.findViewById(R.id.button1);
            rippleButton.setRippleSpeed(120);

            // Each check reads "filter_num" again and at most one matches; a missing key reads as
            // 1, so the first mark shows by default, and a stored value outside 1 to 8 makes none
            // of these checks set a mark.
            if (prefs.getInt("filter_num", 1) == 1) filterCheck1.setVisibility(View.VISIBLE);
            if (prefs.getInt("filter_num", 1) == 2) filterCheck2.setVisibility(View.VISIBLE);
            if (prefs.getInt("filter_num", 1) == 3) filterCheck3.setVisibility(View.VISIBLE);
            if (prefs.getInt("filter_num", 1) == 4) filterCheck4.setVisibility(View.VISIBLE);
            if (prefs.getInt("filter_num", 1) == 5) filterCheck5.setVisibility(View.VISIBLE);
            if (prefs.getInt("filter_num", 1) == 6) filterCheck6.setVisibility(View.VISIBLE);
            if (prefs.getInt("filter_num", 1) == 7) filterCheck7.setVisibility(View.VISIBLE);
            if (prefs.getInt("filter_num", 1) == 8) filterCheck8.setVisibility(View.VISIBLE);

            // Each row listener stores its number first, then shows its own mark and hides the
            // other seven, and only if "filter_dousatyuu" is true sends FilterService a new start
            // request. For example, tapping row 3 stores 3, shows filterCheck3 and hides marks 1,
            // 2 and 4 to 8. With the filter off, only the stored value changes.
            filterLayout1.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    SharedPreferences.Editor editor = prefs.edit();
                    editor.putInt("filter_num", 1).apply();
                    filterCheck1.setVisibility(View.VISIBLE);
                    filterCheck2.setVisibility(View.INVISIBLE);
                    filterCheck3.setVisibility(View.INVISIBLE);
                    filterCheck4.setVisibility(View.INVISIBLE);
                    filterCheck5.setVisibility(View.INVISIBLE);
                    filterCheck6.setVisibility(View.INVISIBLE);
                    filterCheck7.setVisibility(View.INVISIBLE);
                    filterCheck8.setVisibility(View.INVISIBLE);
                    if (prefs.getBoolean("filter_dousatyuu", false)) {
                        // startService can throw, for instance when the host activity is gone or
                        // the platform refuses the start; the catch keeps the saved choice and the
                        // check marks as they are.
                        try {
                            startService(new Intent(getApplicationContext(), FilterService.class));
                        } catch (Exception e) {
                            e.getStackTrace();
                        }
                    }
                }
            });
            // Same steps as row 1 with the value 2; the order of the hide calls has no effect,
            // since only filterCheck2 stays visible.
            filterLayout2.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    SharedPreferences.Editor editor = prefs.edit();
                    editor.putInt("filter_num", 2).apply();
                    filterCheck2.setVisibility(View.VISIBLE);
                    filterCheck1.setVisibility(View.INVISIBLE);
                    filterCheck3.setVisibility(View.INVISIBLE);
                    filterCheck4.setVisibility(View.INVISIBLE);
                    filterCheck5.setVisibility(View.INVISIBLE);
                    filterCheck6.setVisibility(View.INVISIBLE);
                    filterCheck7.setVisibility(View.INVISIBLE);
                    filterCheck8.setVisibility(View.INVISIBLE);
                    if (prefs.getBoolean("filter_dousatyuu", false)) {
                        try {
                            startService(new Intent(getApplicationContext(), FilterService.class));
                        } catch (Exception e) {
                            e.getStackTrace();
                        }
                    }
                }
            });
            // Row 3: stores 3 and leaves only filterCheck3 visible.
            filterLayout3.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    SharedPreferences.Editor editor = prefs.edit();
                    editor.putInt("filter_num", 3).apply();
                    filterCheck3.setVisibility(View.VISIBLE);
                    filterCheck2.setVisibility(View.INVISIBLE);
                    filterCheck1.setVisibility(View.INVISIBLE);
                    filterCheck4.setVisibility(View.INVISIBLE);
                    filterCheck5.setVisibility(View.INVISIBLE);
                    filterCheck6.setVisibility(View.INVISIBLE);
                    filterCheck7.setVisibility(View.INVISIBLE);
                    filterCheck8.setVisibility(View.INVISIBLE);
                    if (prefs.getBoolean("filter_dousatyuu", false)) {
                        try {
                            startService(new Intent(getApplicationContext(), FilterService.class));
                        } catch (Exception e) {
                            e.getStackTrace();
                        }
                    }
                }
            });
            // Row 4: stores 4 and leaves only filterCheck4 visible.
            filterLayout4.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    SharedPreferences.Editor editor = prefs.edit();
                    editor.putInt("filter_num", 4).apply();
                    filterCheck4.setVisibility(View.VISIBLE);
                    filterCheck2.setVisibility(View.INVISIBLE);
                    filterCheck3.setVisibility(View.INVISIBLE);
                    filterCheck1.setVisibility(View.INVISIBLE);
                    filterCheck5.setVisibility(View.INVISIBLE);
                    filterCheck6.setVisibility(View.INVISIBLE);
                    filterCheck7.setVisibility(View.INVISIBLE);
                    filterCheck8.setVisibility(View.INVISIBLE);
                    if (prefs.getBoolean("filter_dousatyuu", false)) {
                        try {
                            startService(new Intent(getApplicationContext(), FilterService.class));
                        } catch (Exception e) {
                            e.getStackTrace();
                        }
                    }
                }
            });
            // Row 5: stores 5 and leaves only filterCheck5 visible.
            filterLayout5.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    SharedPreferences.Editor editor = prefs.edit();
                    editor.putInt("filter_num", 5).apply();
                    filterCheck5.setVisibility(View.VISIBLE);
                    filterCheck2.setVisibility(View.INVISIBLE);
                    filterCheck3.setVisibility(View.INVISIBLE);
                    filterCheck4.setVisibility(View.INVISIBLE);
                    filterCheck1.setVisibility(View.INVISIBLE);
                    filterCheck6.setVisibility(View.INVISIBLE);
                    filterCheck7.setVisibility(View.INVISIBLE);
                    filterCheck8.setVisibility(View.INVISIBLE);
                    if (prefs.getBoolean("filter_dousatyuu", false)) {
                        try {
                            startService(new Intent(getApplicationContext(), FilterService.class));
                        } catch (Exception e) {
                            e.getStackTrace();
                        }
                    }
                }
            });
            // Row 6: stores 6 and leaves only filterCheck6 visible.
            filterLayout6.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    SharedPreferences.Editor editor = prefs.edit();
                    editor.putInt("filter_num", 6).apply();
                    filterCheck6.setVisibility(View.VISIBLE);
                    filterCheck2.setVisibility(View.INVISIBLE);
                    filterCheck3.setVisibility(View.INVISIBLE);
                    filterCheck4.setVisibility(View.INVISIBLE);
                    filterCheck5.setVisibility(View.INVISIBLE);
                    filterCheck1.setVisibility(View.INVISIBLE);
                    filterCheck7.setVisibility(View.INVISIBLE);
                    filterCheck8.setVisibility(View.INVISIBLE);
                    if (prefs.getBoolean("filter_dousatyuu", false)) {
                        try {
                            startService(new Intent(getApplicationContext(), FilterService.class));
                        } catch (Exception e) {
                            e.getStackTrace();
                        }
                    }
                }
            });
            // Row 7: stores 7 and leaves only filterCheck7 visible.
            filterLayout7.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    SharedPreferences.Editor editor = prefs.edit();
                    editor.putInt("filter_num", 7).apply();
                    filterCheck7.setVisibility(View.VISIBLE);
                    filterCheck2.setVisibility(View.INVISIBLE);
                    filterCheck3.setVisibility(View.INVISIBLE);
                    filterCheck4.setVisibility(View.INVISIBLE);
                    filterCheck5.setVisibility(View.INVISIBLE);
                    filterCheck6.setVisibility(View.INVISIBLE);
                    filterCheck1.setVisibility(View.INVISIBLE);
                    filterCheck8.setVisibility(View.INVISIBLE);
                    if (prefs.getBoolean("filter_dousatyuu", false)) {
                        try {
                            startService(new Intent(getApplicationContext(), FilterService.class));
                        } catch (Exception e) {
                            e.getStackTrace();
                        }
                    }
                }
            });
            // Row 8, the last one: stores 8 and leaves only filterCheck8 visible.
            filterLayout8.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    SharedPreferences.Editor editor = prefs.edit();
                    editor.putInt("filter_num", 8).apply();
                    filterCheck8.setVisibility(View.VISIBLE);
                    filterCheck2.setVisibility(View.INVISIBLE);
                    filterCheck3.setVisibility(View.INVISIBLE);
                    filterCheck4.setVisibility(View.INVISIBLE);
                    filterCheck5.setVisibility(View.INVISIBLE);
                    filterCheck6.setVisibility(View.INVISIBLE);
                    filterCheck7.setVisibility(View.INVISIBLE);
                    filterCheck1.setVisibility(View.INVISIBLE);
                    if (prefs.getBoolean("filter_dousatyuu", false)) {
                        try {
                            startService(new Intent(getApplicationContext(), FilterService.class));
                        } catch (Exception e) {
                            e.getStackTrace();
                        }
                    }
                }
            });

            // The slider is seeded from "filter_opacity" (default 20) before its listener is
            // attached, so this setup neither writes the value back nor starts the service.
            // setProgress clamps to the SeekBar's range, and the label shows the clamped progress
            // rather than the raw stored number.
            opacitySlider.setProgress(prefs.getInt("filter_opacity", 20));
            opacityText.setText(String.valueOf(opacitySlider.getProgress()));

            //シークバーをいじったときの処理
            opacitySlider.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener(){
                //つまみがドラッグされると呼ばれる
                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    // Reads getProgress, which matches the progress argument. Each change writes
                    // the value and, while "filter_dousatyuu" is true, sends another start
                    // request, so a drag from 20 to 25 can cause up to five writes and five
                    // requests.
                    opacityText.setText(String.valueOf(opacitySlider.getProgress()));
                    SharedPreferences.Editor editor = prefs.edit();
                    editor.putInt("filter_opacity", opacitySlider.getProgress()).apply();
                    if (prefs.getBoolean("filter_dousatyuu", false)) {
                        try {
                            startService(new Intent(getApplicationContext(), FilterService.class));
                        } catch (Exception e) {
                            e.getStackTrace();
                        }
                    }
                }

                //つまみがタッチされた時に呼ばれる
                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {
                }

                //つまみがリリースされた時に呼ばれる
                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {
                }
            });

            rippleButton.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    // dismiss lets the fragment manager remove the dialog; nothing is left to
                    // commit because every change was applied as it happened.
                    dismiss();
                }
            });

            // The returned dialog is shown and dismissed by the DialogFragment, not by this
            // method.
            return dialog;
        }
    }

}
