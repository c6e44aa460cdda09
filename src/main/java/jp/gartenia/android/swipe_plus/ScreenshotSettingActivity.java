/*
 * Screenshot settings screen, backed entirely by the "swipe" shared preferences. It toggles the
 * "tuuti" and "preview" booleans, picks a save directory whose path goes to "dir_name", opens the
 * last capture, and opens a dialog for cloud upload settings. Each toggle reads the stored value,
 * swaps the switch image and writes the opposite value, so the preference, not the image, is the
 * source of truth. A close-system-dialogs receiver finishes the screen; it is registered in
 * onCreate and unregistered in onDestroy. CloudUploadDialog keeps a Wi-Fi-only flag and a Dropbox
 * token, and pendingAction connects a sign-in tap to reading the token back in onResume.
 */
package jp.gartenia.android.swipe_plus;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.balysv.materialripple.MaterialRippleLayout;
import com.dropbox.core.android.Auth;
import com.github.angads25.filepicker.controller.DialogSelectionListener;
import com.github.angads25.filepicker.model.DialogConfigs;
import com.github.angads25.filepicker.model.DialogProperties;
import com.github.angads25.filepicker.view.FilePickerDialog;

import java.io.File;

public class ScreenshotSettingActivity extends android.support.v4.app.FragmentActivity {

    LinearLayout backLayout;
    LinearLayout notifyLayout;
    LinearLayout previewLayout;
    LinearLayout cloudLayout;
    ImageView notifySwitch;
    ImageView previewSwitch;
    TextView statusText;
    Button chooseDirButton;
    TextView dirNameText;
    Button latestShotButton;
    FilePickerDialog filePickerDialog;
    /**
     * Registered on the application context in onCreate, which is why onDestroy unregisters it
     * through getApplicationContext().
     */
    CloseActivityReceiver closeReceiver = null;
    String lastPath = null;

    private SharedPreferences prefs = null;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.screenshot_setting_activity);
        // MODE_MULTI_PROCESS and the "swipe" name match the services and the shortcut activity,
        // which read the same keys.
        prefs = getSharedPreferences("swipe", Context.MODE_MULTI_PROCESS);

        closeReceiver = new CloseActivityReceiver();
        IntentFilter filter = new IntentFilter();
        filter.addAction(Intent.ACTION_CLOSE_SYSTEM_DIALOGS);
        getApplicationContext().registerReceiver(closeReceiver, filter);

        backLayout = (LinearLayout) findViewById(R.id.back);
        notifyLayout = (LinearLayout) findViewById(R.id.layout1);
        previewLayout = (LinearLayout) findViewById(R.id.layout2);
        cloudLayout = (LinearLayout) findViewById(R.id.layout6);
        notifySwitch = (ImageView) findViewById(R.id.tuuti_onoff);
        previewSwitch = (ImageView) findViewById(R.id.preview_onoff);
        statusText = (TextView) findViewById(R.id.text1);
        chooseDirButton = (Button) findViewById(R.id.choose_dir);
        dirNameText = (TextView) findViewById(R.id.dir_name);
        latestShotButton = (Button) findViewById(R.id.latest_shot);

        // Both checks use the default true, so a missing key shows as on. The two conditions
        // exclude each other, so exactly one image is set.
        if(prefs.getBoolean("tuuti",true))
        {
            notifySwitch.setImageResource(R.drawable.onswitch);
        }

        if(!prefs.getBoolean("tuuti",true))
        {
            notifySwitch.setImageResource(R.drawable.offswitch);
        }

        // Same pattern as "tuuti": a missing "preview" key counts as on.
        if(prefs.getBoolean("preview",true))
        {
            previewSwitch.setImageResource(R.drawable.onswitch);
        }

        if(!prefs.getBoolean("preview",true))
        {
            previewSwitch.setImageResource(R.drawable.offswitch);
        }

        backLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                finish();

            }
        });

        // With no directory chosen yet, the default "" leaves the label empty.
        dirNameText.setText(prefs.getString("dir_name",""));

        notifyLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Example: stored "tuuti" is true, or the key is missing, so the image turns off
                // and false is written; the next tap reads false and restores true.
                if(prefs.getBoolean("tuuti",true))
                {
                    notifySwitch.setImageResource(R.drawable.offswitch);
                    SharedPreferences.Editor editor = prefs.edit();
                    editor.putBoolean("tuuti", false);
                    editor.apply();
                }
                else
                {
                    notifySwitch.setImageResource(R.drawable.onswitch);
                    SharedPreferences.Editor editor = prefs.edit();
                    editor.putBoolean("tuuti", true);
                    editor.apply();
                }
            }
        });

        previewLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // The same read, flip and write toggle as the notification switch, on the
                // "preview" key.
                if(prefs.getBoolean("preview",true))
                {
                    previewSwitch.setImageResource(R.drawable.offswitch);
                    SharedPreferences.Editor editor = prefs.edit();
                    editor.putBoolean("preview", false);
                    editor.apply();
                }
                else
                {
                    previewSwitch.setImageResource(R.drawable.onswitch);
                    SharedPreferences.Editor editor = prefs.edit();
                    editor.putBoolean("preview", true);
                    editor.apply();
                }
            }
        });

        cloudLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // The dialog fragment reopens its own copy of the "swipe" preferences in
                // onCreateDialog.
                new CloudUploadDialog().show(getSupportFragmentManager(), "dialog");

            }
        });

        // Concatenating with "" turns the external storage File into its path string, which is
        // then wrapped in a File again as the picker root.
        String path = Environment.getExternalStorageDirectory() + "";
        File file = new File(path);

        DialogProperties properties = new DialogProperties();
        // SINGLE_MODE with DIR_SELECT makes the picker return one directory, read below as
        // files[0].
        properties.selection_mode = DialogConfigs.SINGLE_MODE;
        properties.selection_type = DialogConfigs.DIR_SELECT;
        properties.root = file;
        properties.error_dir = new File("/sdcard");
        properties.extensions = null;
        filePickerDialog = new FilePickerDialog(ScreenshotSettingActivity.this, properties);
        filePickerDialog.setTitle(getString(R.string.te1600));

        filePickerDialog.setDialogSelectionListener(new DialogSelectionListener() {
            @Override
            public void onSelectedFilePaths(String[] files) {
                // An empty selection array makes files[0] throw; the catch shows the te1700 toast
                // and leaves "dir_name" unchanged.
                try{
                    Log.v("log_check", files[0]);
                    dirNameText.setText(files[0]);
                    SharedPreferences.Editor editor = prefs.edit();
                    editor.putString("dir_name", files[0]);
                    editor.apply();
                }catch(Exception e){
                    Toast.makeText(ScreenshotSettingActivity.this, getString(R.string.te1700),Toast.LENGTH_SHORT).show();
                }
            }
        });

        chooseDirButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                filePickerDialog.show();

            }
        });

        latestShotButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showLatestShot(ScreenshotSettingActivity.this, prefs);
            }
        });

    }

    /**
     * Opens the last capture in an image viewer. Shared with NotifiCaptureKakuninActivity.
     */
    static void showLatestShot(Context context, SharedPreferences prefs) {
                // The extension is matched anywhere in the stored path, with ".jpg" tested first.
                // For example "/x/a.png" opens as image/png, and a path with neither extension
                // does nothing and shows no toast. A missing "capture_uri" key shows te2200. Any
                // failure to start a viewer is caught and dropped.
                try{
                    if(prefs.getString("capture_uri",null)!=null)
                    {
                        if(prefs.getString("capture_uri",null).indexOf(".jpg")!=-1)
                        {
                            File captureFile = new File(prefs.getString("capture_uri",null));
                            Intent intent = new Intent();
                            intent.setAction(Intent.ACTION_VIEW);
                            intent.setDataAndType(Uri.fromFile(captureFile), "image/jpg");
                            intent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(captureFile));
                            context.startActivity(intent);
                        } else if(prefs.getString("capture_uri",null).indexOf(".png")!=-1) {
                            File captureFile = new File(prefs.getString("capture_uri",null));
                            Intent intent = new Intent();
                            intent.setAction(Intent.ACTION_VIEW);
                            intent.setDataAndType(Uri.fromFile(captureFile), "image/png");
                            intent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(captureFile));
                            context.startActivity(intent);
                        }
                    }
                    else
                    {
                        Toast.makeText(context, context.getString(R.string.te2200),Toast.LENGTH_SHORT).show();
                    }
                }catch(Exception e){
                    e.getStackTrace();
                }

    }


    @Override
    public void onDestroy() {
        super.onDestroy();

        try{
            // Throws if the receiver is not registered; the exception is swallowed so that
            // destruction carries on.
            getApplicationContext().unregisterReceiver(closeReceiver);
        }catch(Exception e){
            e.getStackTrace();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onStop() {
        super.onStop();

    }


    @SuppressLint("ValidFragment")
    public static class CloudUploadDialog extends android.support.v4.app.DialogFragment {

        private SharedPreferences prefs;
        MaterialRippleLayout wifiRipple;
        MaterialRippleLayout cloudRipple;
        ImageView wifiSwitch;
        ImageView tokenSwitch;
        /**
         * 1 means the last tap was the Dropbox switch, so onResume() reads the token back. 0 means there
         * is nothing to read.
         */
        int pendingAction = 0;

        /**
         * Called on resume after the sign-in flow. A non-null token is stored under "access-token"
         * and the switch shows on. A null token shows off but leaves any stored token in place.
         */
        public void updateTokenSwitch()
        {
            String accessToken = Auth.getOAuth2Token();
            if (accessToken != null) {
                prefs.edit().putString("access-token", accessToken).apply();
                tokenSwitch.setImageResource(R.drawable.onswitch);
            } else {
                tokenSwitch.setImageResource(R.drawable.offswitch);
            }
        }

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            // Read here rather than in a constructor, because getActivity() is only usable once
            // the fragment is attached.
            prefs = getActivity().getSharedPreferences("swipe", Context.MODE_MULTI_PROCESS);

            Dialog dialog = new Dialog(getActivity());
            dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
            dialog.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                    WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN);
            dialog.setContentView(R.layout.dialog_cloud);
            dialog.getWindow().setBackgroundDrawable(
                    new ColorDrawable(Color.TRANSPARENT));

            wifiRipple = (MaterialRippleLayout) dialog.findViewById(R.id.ripple10);
            cloudRipple = (MaterialRippleLayout) dialog.findViewById(R.id.ripple1);
            wifiSwitch = (ImageView) dialog.findViewById(R.id.dousa_onoff10);
            tokenSwitch = (ImageView) dialog.findViewById(R.id.dousa_onoff1);

            // Each new dialog starts with no pending sign-in, so a resume before any tap reads
            // nothing.
            pendingAction = 0;

            // The switch reflects only whether the "access-token" key exists, not whether the
            // token is still valid.
            if(!prefs.contains("access-token"))
            {
                tokenSwitch.setImageResource(R.drawable.offswitch);
            }

            if(prefs.contains("access-token"))
            {
                tokenSwitch.setImageResource(R.drawable.onswitch);
            }

            // This key defaults to false, unlike the toggles on the main screen, so a missing key
            // shows Wi-Fi-only upload as off.
            if(prefs.getBoolean("wifi_tyuu_nomi_upload", false))
            {
                wifiSwitch.setImageResource(R.drawable.onswitch);
            }

            if(!prefs.getBoolean("wifi_tyuu_nomi_upload", false))
            {
                wifiSwitch.setImageResource(R.drawable.offswitch);
            }

            wifiRipple.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    // A Wi-Fi tap clears the pending flag, so a later onResume() does not re-read the
                    // token.
                    pendingAction = 0;
                    // Same read, flip and write toggle as the activity switches, on
                    // "wifi_tyuu_nomi_upload".
                    if(prefs.getBoolean("wifi_tyuu_nomi_upload", false))
                    {
                        wifiSwitch.setImageResource(R.drawable.offswitch);
                        SharedPreferences.Editor editor = prefs.edit();
                        editor.putBoolean("wifi_tyuu_nomi_upload", false);
                        editor.apply();
                    }
                    else
                    {
                        wifiSwitch.setImageResource(R.drawable.onswitch);
                        SharedPreferences.Editor editor = prefs.edit();
                        editor.putBoolean("wifi_tyuu_nomi_upload", true);
                        editor.apply();
                    }
                }
            });

            cloudRipple.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    // Set before the delay, so the resume that follows the sign-in screen finds it
                    // already at 1.
                    pendingAction = 1;
                    // The Handler is created on the UI thread during the click, so the runnable
                    // runs there 200 ms later and may touch tokenSwitch.
                    Handler handler = new Handler();
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {

                            // With no token, the switch turns on before sign-in even starts. The
                            // onResume read then sets the real state, and turns it off if sign-in
                            // gave no token.
                            if(!prefs.contains("access-token"))
                            {
                                tokenSwitch.setImageResource(R.drawable.onswitch);
                                Auth.startOAuth2Authentication(getActivity().getApplicationContext(), getString(R.string.APP_KEY));
                            }
                            else
                            {
                                tokenSwitch.setImageResource(R.drawable.offswitch);
                                prefs.edit().remove("access-token").apply();
                                // A logout leaves no sign-in result to read back on resume.
                                pendingAction = 0;
                            }
                        }
                    }, 200);


                }
            });

            return dialog;
        }

        @Override
        public void onResume() {
            super.onResume();

            // Example: the user returns from Dropbox sign-in with pendingAction still 1, so the
            // token is read and stored. Nothing resets it to 0 here, so later resumes read again
            // until a Wi-Fi tap or a logout clears it.
            if(pendingAction==1) {
                updateTokenSwitch();
            }
        }
    }

    /**
     * Finishes the settings screen on ACTION_CLOSE_SYSTEM_DIALOGS, for example when the user
     * presses Home.
     */
    public class CloseActivityReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            finish();
        }
    }

}
