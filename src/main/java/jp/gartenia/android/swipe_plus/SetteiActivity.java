/*
 * Main settings screen of the app. Each row either opens a sub-settings activity or, for the
 * temperature row, shows a two-choice dialog that stores a unit flag. The power row flips the
 * "dousatyuu" preference, which counts as on when absent, and starts or stops the notification,
 * overlay and filter services to match. LayerService2 is bound in onResume and unbound in onStop,
 * and on stop the overlay is shown again while the feature is on. State lives in the "swipe"
 * preferences file, which the dialog opens too, and a close-system-dialogs broadcast finishes the
 * screen.
 */
package jp.gartenia.android.swipe_plus;

import android.annotation.SuppressLint;
import android.app.ActivityManager;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.text.format.DateUtils;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

public class SetteiActivity extends android.support.v4.app.FragmentActivity {
    /**
     * Cached by readVersionName and static, so it outlives this activity instance. If a lookup
     * fails, the value from an earlier call is returned, or null when none has succeeded.
     */
    static String versionName = null;
    /**
     * Set by connection once the bind completes and cleared on disconnect, so it is null before
     * the first connection; every call through it in this class sits inside a try block.
     */
    private LayerService2 layerService;
    private SharedPreferences prefs = null;
    LinearLayout toggleLayout;
    LinearLayout swipeLayout;
    LinearLayout boosterLayout;
    LinearLayout themeLayout;
    LinearLayout tempLayout;
    LinearLayout shortcutLayout;
    LinearLayout screenshotLayout;
    LinearLayout marketLayout;
    LinearLayout filterLayout;
    ImageView onoffSwitch;
    TextView versionText;
    /**
     * Set once bindService has been requested and cleared by unbindLayerService, which unbinds
     * only while it is set; onResume and the power toggle check it so a second bind is not
     * requested.
     */
    private boolean bound = false;
    /**
     * Registered on the application context in onCreate and unregistered on that same context in
     * onDestroy.
     */
    CloseDialogReceiver closeReceiver = null;

    /**
     * The system sends ACTION_CLOSE_SYSTEM_DIALOGS when, for example, the home or recents key is
     * pressed, so the settings screen closes at that point.
     */
    public class CloseDialogReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            finish();
        }
    }
    /**
     * Asks the package manager for this app's own package info (flags 0) and copies versionName
     * into the static cache before returning it.
     */
    private static String readVersionName(Context context){
        try {
            PackageManager packageManager = context.getPackageManager();
            PackageInfo packageInfo = packageManager.getPackageInfo(context.getPackageName(), 0);
            versionName = packageInfo.versionName;
        } catch (Exception e) {
            e.getStackTrace();
        }
        return versionName;
    }
    /**
     * The returned binder is cast to LayerService2.LocalBinder to reach the service object; a
     * binder of another type makes the cast throw, which is caught and leaves layerService
     * unchanged.
     */
    private ServiceConnection connection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
           try {
               layerService = ((LayerService2.LocalBinder) service).getService();
           } catch (Exception e){e.getStackTrace();}
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {layerService = null;}
    };

    /**
     * Scans every running service the ActivityManager reports (limit Integer.MAX_VALUE) for one
     * whose class name equals FilterService's; any exception reports false, so the off branch
     * skips stopService and the on branch tries to start it.
     */
    private boolean isFilterServiceRunning() {
        try {
            ActivityManager manager = (ActivityManager) getSystemService(ACTIVITY_SERVICE);
            for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) { if (FilterService.class.getName().equals(service.service.getClassName())) {  return true;}}
        } catch (Exception e) {e.getStackTrace();}
        return false;
    }

    /**
     * BIND_AUTO_CREATE creates LayerService2 if it is not running yet. The service object arrives
     * later through connection, not during this call.
     */
    void bindLayerService() {
        try {
            bindService(new Intent(this, LayerService2.class), connection, Context.BIND_AUTO_CREATE);
        } catch (Exception e) {e.getStackTrace();}
        bound = true;
    }

    /**
     * Guarded by bound because unbindService throws IllegalArgumentException for a connection that
     * is not bound.
     */
    void unbindLayerService() {
        if(bound) {
            unbindService(connection);
            bound = false;
        }
    }

     /**
      * Radio dialog for the "temp_c" flag: the first option stores true, the second false. With
      * the key absent the first option is shown as chosen, since every read here defaults to true.
      */
     @SuppressLint("ValidFragment")
     public static class TempSettingDialog extends android.support.v4.app.DialogFragment {
        // The support fragment manager takes only static fragment classes, so the activity is reached through getActivity().
        SharedPreferences getSharedPreferences(String name, int mode) { return getActivity().getSharedPreferences(name, mode); }
        LinearLayout option1Layout;
        LinearLayout option2Layout;
        ImageView option1Img;
        ImageView option2Img;
        private SharedPreferences prefs;

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            // MODE_PRIVATE is 0, so the sum equals MODE_MULTI_PROCESS alone; that flag asks the
            // platform to reload the file when another process has changed it.
            prefs = getSharedPreferences("swipe", Context.MODE_PRIVATE + Context.MODE_MULTI_PROCESS);

            Dialog dialog = new Dialog(getActivity());
            // Window features must be requested before setContentView, or the platform throws
            // AndroidRuntimeException.
            dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
            dialog.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN);
            dialog.setContentView(R.layout.dialog_temp);
            // A transparent window background leaves only the drawn layout visible instead of the
            // default dialog frame.
            dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            option1Layout = (LinearLayout) dialog.findViewById(R.id.select1);
            option2Layout = (LinearLayout) dialog.findViewById(R.id.select2);
            option1Img = (ImageView) dialog.findViewById(R.id.select1_img);
            option2Img = (ImageView) dialog.findViewById(R.id.select2_img);

            // Both checks read the same key with the same default, so exactly one of them sets the
            // images.
            if (prefs.getBoolean("temp_c", true)) {
                option1Img.setImageResource(R.drawable.radio_on);
                option2Img.setImageResource(R.drawable.radio_off);
            }
            if (!prefs.getBoolean("temp_c", true)) {
                option1Img.setImageResource(R.drawable.radio_off);
                option2Img.setImageResource(R.drawable.radio_on);
            }

        option1Layout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SharedPreferences.Editor editor = prefs.edit();
                editor.putBoolean("temp_c",true);
                editor.apply();

                option1Img.setImageResource(R.drawable.radio_on);
                option2Img.setImageResource(R.drawable.radio_off);

                // Dismissal waits 50 ms so the updated radio image is drawn before the dialog
                // closes; the preference is already applied by then.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        dismiss();
                    }
                }, 50);

            }
        });

            option2Layout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    SharedPreferences.Editor editor = prefs.edit();
                    editor.putBoolean("temp_c",false);
                    editor.apply();

                    option1Img.setImageResource(R.drawable.radio_off);
                    option2Img.setImageResource(R.drawable.radio_on);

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
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    /**
     * From Android 6.0 (API 23) drawing over other apps needs a runtime grant. Without it the user
     * is sent to OverlayPermission and this screen finishes; finish() does not end onCreate, so
     * the rest of the setup still runs once.
     */
    public void checkOverlayPermission() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (!Settings.canDrawOverlays(this)) {
                Intent intent = new Intent(this.getApplicationContext(), OverlayPermission.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(intent);
                finish();
            }
        }
    }
    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // As in the dialog, the no-title feature must be requested before setContentView.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        checkOverlayPermission();
        setContentView(R.layout.settei_activity);

        closeReceiver = new CloseDialogReceiver();
        IntentFilter filter = new IntentFilter();
        filter.addAction(Intent.ACTION_CLOSE_SYSTEM_DIALOGS);
        // Registering on the application context ties the receiver to the process rather than this
        // window, which is why onDestroy unregisters through the same context.
        getApplicationContext().registerReceiver(closeReceiver, filter);

        prefs = getSharedPreferences("swipe", Context.MODE_PRIVATE + Context.MODE_MULTI_PROCESS);

        // The feature counts as on unless "dousatyuu" was stored as false. NotifiPhantomService is
        // started from a worker thread, and a failure to start is caught so the screen still
        // opens.
        if(prefs.getBoolean("dousatyuu", true)){
            new Thread(new Runnable() {@Override public void run(){try {startService(new Intent(getApplicationContext(), NotifiPhantomService.class));} catch (Exception e){e.getStackTrace();}}}).start();
        }

        versionText = (TextView) findViewById(R.id.version_text);
        onoffSwitch = (ImageView) findViewById(R.id.dousa_onoff);

        toggleLayout = (LinearLayout) findViewById(R.id.layout1);
        swipeLayout = (LinearLayout) findViewById(R.id.layout2);
        boosterLayout = (LinearLayout) findViewById(R.id.layout3);
        themeLayout = (LinearLayout) findViewById(R.id.layout4);
        tempLayout = (LinearLayout) findViewById(R.id.layout6);
        shortcutLayout = (LinearLayout) findViewById(R.id.layout7);
        screenshotLayout = (LinearLayout) findViewById(R.id.layout8);
        filterLayout = (LinearLayout) findViewById(R.id.layout10);
        marketLayout = (LinearLayout) findViewById(R.id.layout11);

        // Every sub-screen row below follows the same pattern: an intent for the target activity
        // with FLAG_ACTIVITY_NEW_TASK, started on tap.
        swipeLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getApplicationContext(), SwipeSettingActivity.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(intent);
            }
        });

        boosterLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getApplicationContext(), BoosterSettingActivity.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(intent);
            }
        });

        themeLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getApplicationContext(), ThemeSettingActivity.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(intent);
            }
        });
        tempLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                    try {
                        // A fresh fragment is shown on each tap under the tag "dialog"; the catch
                        // covers show() throwing IllegalStateException once the activity state has
                        // been saved.
                        TempSettingDialog dialog = new TempSettingDialog();
                        dialog.show(getSupportFragmentManager(), "dialog");
                    }catch (Exception e){e.getStackTrace();}
            }
        });

        shortcutLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getApplicationContext(), ShortcutCreateActivity.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(intent);
            }
        });

        screenshotLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getApplicationContext(), ScreenshotSettingActivity.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(intent);
            }
        });

        filterLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getApplicationContext(), FilterSettingActivity.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(intent);
            }
        });

        marketLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    // startActivity throws ActivityNotFoundException when no installed app handles
                    // the market: scheme; the catch keeps the tap from crashing.
                    Uri uri = Uri.parse("market://search?q=pub:Example Publisher");
                    Intent goToMarket = new Intent(Intent.ACTION_VIEW, uri);
                    goToMarket.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(goToMarket);
                } catch (Exception e){e.getStackTrace();}
            }
        });

        // The switch image mirrors the stored state; onResume repeats this so a change made while
        // the screen was hidden shows up.
        if(prefs.getBoolean("dousatyuu", true)){
            onoffSwitch.setImageResource(R.drawable.onswitch);
        }
        if(!prefs.getBoolean("dousatyuu", true)){
            onoffSwitch.setImageResource(R.drawable.offswitch);
        }

        versionText.setText("v " + readVersionName(getApplicationContext()));
        // Power toggle. Turning off hides the overlay, stores false and stops FilterService, then
        // either keeps LayerService2 and shows its restart notification (below API 25) or unbinds
        // and stops it (API 25 and up). Turning on stores true, restarts the services and cancels
        // that notification.
        toggleLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                if(prefs.getBoolean("dousatyuu", true)){
                    // layerService is null before the service connects; the catch lets the off
                    // state below be saved all the same.
                    try {layerService.hideOverlay();} catch (Exception e){e.getStackTrace();}
                    onoffSwitch.setImageResource(R.drawable.offswitch);
                    SharedPreferences.Editor editor = prefs.edit();
                    editor.putBoolean("dousatyuu",false);
                    editor.apply();

                    if (isFilterServiceRunning()){
                        stopService(new Intent(getApplicationContext(), FilterService.class));
                    }

                    // The two version checks are exclusive: below N_MR1 the service stays alive
                    // and reports through a notification, from N_MR1 on it is unbound and stopped.
                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N_MR1) {
                        try {layerService.showRestartNotification();} catch (Exception e){e.getStackTrace();}
                    }

                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N_MR1) {
                        try {
                            unbindLayerService();
                        } catch (Exception e){e.getStackTrace();}
                        try {
                            stopService(new Intent(getApplicationContext(), LayerService2.class));
                        } catch (Exception e){e.getStackTrace();}
                    }

                    // swipe_time defaults to 3; in this handler only the value 1 involves the home
                    // timer and the alarm, which are stopped here and restarted in the on branch.
                    if(prefs.getInt("swipe_time", 3) == 1) {
                        try {
                            layerService.stopHomeTimer();
                            layerService.unregisterScreenReceivers();

                            // AlarmScheduler is used only from Lollipop (API 21) on.
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                                new AlarmScheduler(getApplicationContext()).cancelAlarm();
                            }

                        } catch (Exception e){e.getStackTrace();}
                    }
                }
                else{
                    onoffSwitch.setImageResource(R.drawable.onswitch);
                    SharedPreferences.Editor editor = prefs.edit();
                    editor.putBoolean("dousatyuu",true);
                    editor.apply();
                    try {
                        startService(new Intent(getApplicationContext(), NotifiPhantomService.class));
                    } catch (Exception e){e.getStackTrace();}
                    if (!bound) { layerService = null; bindLayerService(); } // the old LayerService2 was unbound and stopped

                    // FilterService runs when either filter flag is set (both default to false),
                    // and it is started only if the scan finds it not already running.
                    if(prefs.getBoolean("filter_dousatyuu", false) || prefs.getBoolean("filter_notifi", false)) {
                        if (!isFilterServiceRunning()) {
                            try {
                                startService(new Intent(getApplicationContext(), FilterService.class));
                            } catch (Exception e) {
                                e.getStackTrace();
                            }
                        }
                    }

                    // bindService completes asynchronously, so when a rebind was just requested
                    // layerService is still null here, and this call and startHomeTimer end in
                    // their catch blocks.
                    try{
                        layerService.cancelRestartNotification();
                    } catch (Exception e){e.getStackTrace();}

                    if(prefs.getInt("swipe_time", 3) == 1) {
                        try {
                            layerService.startHomeTimer();
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                                // The cancel before scheduling clears an alarm that may still be
                                // pending from an earlier on state.
                                new AlarmScheduler(getApplicationContext()).cancelAlarm();
                                new AlarmScheduler(getApplicationContext()).scheduleAlarm(0);
                            }
                        } catch (Exception e) {
                            e.getStackTrace();
                        }
                    }
                }
            }
        });

        // The review prompt opens while "reviewzumi" is false and "reviewtime" is more than a day
        // old. With reviewtime unset it reads 0, and 0 < now − 86,400,000 for any current clock,
        // so the prompt appears on the first launch.
        if (!prefs.getBoolean("reviewzumi", false)) {
            if (prefs.getLong("reviewtime", 0) < System.currentTimeMillis() - DateUtils.DAY_IN_MILLIS) {
                try {
                    Intent intent = new Intent(this, Review.class);
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(intent);
                } catch (Exception e) {
                    e.getStackTrace();
                }
            }
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // onStop normally unbinds first, so the bound check here usually finds nothing left to do.
        new Thread(new Runnable() {@Override public void run(){
            try {
                if (bound) {
                    unbindLayerService();
                }
            } catch (Exception e){e.getStackTrace();}
        }}).start();

        try {
            // The catch covers a receiver that was never registered, for which unregisterReceiver
            // throws IllegalArgumentException.
            getApplicationContext().unregisterReceiver(closeReceiver);
        }catch(Exception e){e.getStackTrace();}
    }

    /** Activity が表示された */
    @Override
    public void onResume() {
        super.onResume();
        // Binding and the foreground flag run on a worker thread; ServiceConnection callbacks are
        // still delivered on the main thread.
        new Thread(new Runnable() {@Override public void run(){
        try {
            if (!bound) {
                bindLayerService();
            }
        } catch (Exception e){e.getStackTrace();}

            try {
                    SharedPreferences.Editor editor = prefs.edit();
                    // "settei_fore" is true while this screen is in the foreground and is set back
                    // to false in onStop.
                    editor.putBoolean("settei_fore", true);
                    editor.apply();
        } catch (Exception e) { e.getStackTrace(); }
    }}).start();


        try{
            // Refreshed on the UI thread because the toggle state may have changed while the
            // screen was hidden.
            if(prefs.getBoolean("dousatyuu", true)){
                onoffSwitch.setImageResource(R.drawable.onswitch);
            }
            if(!prefs.getBoolean("dousatyuu", true)){
                onoffSwitch.setImageResource(R.drawable.offswitch);
            }
        }catch(Exception e) {
            e.getStackTrace();
        }
    }


    /** Activity が終了した */
    @Override
    public void onStop() {
        super.onStop();

        try{
            // When the feature is on, leaving the screen shows the overlay again. If layerService
            // is still null, the NullPointerException lands in the catch, which starts
            // LayerService2 directly instead.
            if (prefs.getBoolean("dousatyuu", true)) {
                layerService.showOverlay();
            }
        }catch(Exception e) {
            startService(new Intent(getApplicationContext(), LayerService2.class));
            e.getStackTrace();
        }
        // Unbinding comes after showOverlay, which needs the live service reference, and runs on a
        // worker thread.
        new Thread(new Runnable() {@Override public void run(){
            try {
                unbindLayerService();
            } catch (Exception e){e.getStackTrace();}
        }}).start();

        try {
            SharedPreferences.Editor editor = prefs.edit();
            editor.putBoolean("settei_fore", false);
            editor.apply();
        } catch (Exception e) {
            e.getStackTrace();
        }

    }

}
