/*
 * Activity run when its shortcut is created or tapped. It first checks the overlay permission and,
 * if the permission is missing, hands off to OverlayPermission and finishes. Otherwise it may
 * start LayerService2 and bind to it just long enough to call showOverlay, then builds the
 * shortcut result and starts SwipeService. The "dousatyuu" flag in the "swipe" preferences decides
 * whether the overlay step runs, and it is set to true once that step has run. CreateShortcutTask
 * does the shortcut and service work and finishes the activity, so the screen never stays open.
 */
package jp.gartenia.android.swipe_plus;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.provider.Settings;
import android.view.Window;

public class Swipe_shortcut extends Activity {
    String extraName = null;
    String extraValue = null;


    private SharedPreferences prefs = null;
    private LayerService2 layerService;
    /**
     * True from the moment bindLayerService runs until unbindLayerService releases the connection;
     * onCreate checks it to avoid a second bind, and unbindLayerService checks it to avoid
     * unbinding twice.
     */
    private boolean bound = false;

    /**
     * Starting the service before binding keeps it running once the short binding is dropped,
     * since a started service is not destroyed when its last client unbinds.
     */
    void bindLayerService() {

        try {
            startService(new Intent(this, LayerService2.class));
            // Bound through the application context: this activity finishes at once, and the
            // binding must outlive it until the connection has shown the overlay and unbound.
            getApplicationContext().bindService(new Intent(this, LayerService2.class), serviceConnection, Context.BIND_AUTO_CREATE);
        } catch (Exception e) {
            e.getStackTrace();
        }

        bound = true;
    }

    void unbindLayerService() {
        if (bound) {
            getApplicationContext().unbindService(serviceConnection);
            bound = false;
        }
    }
    /**
     * The binding is only used to call showOverlay once, after which the connection is released
     * right away.
     */
    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {

            try {
                layerService = ((LayerService2.LocalBinder) service).getService();
                layerService.showOverlay();
                // Unbinding here ends the one-shot use of the binding; the service keeps running
                // because bindLayerService also started it.
                unbindLayerService();
            } catch (Exception e) {
                e.getStackTrace();
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {

            layerService = null;
        }
    };

    /**
     * Stays true below API 23 and when the permission is held; when it is false, onCreate does
     * nothing further.
     */
    boolean overlayGranted = true;


    public void checkOverlayPermission() {
        // Below Android 6.0 the overlay permission is granted at install time, so there is nothing
        // to check.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            return;
        }

        if (!Settings.canDrawOverlays(this)) {
            overlayGranted = false;
            Intent i = new Intent(getApplicationContext(), OverlayPermission.class);
            // Opens the permission screen in its own task, since this activity finishes straight
            // after.
            i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(i);
            finish();
        } else {
            overlayGranted = true;
        }
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        checkOverlayPermission();
        if(overlayGranted) {
            prefs = this.getSharedPreferences("swipe", Context.MODE_MULTI_PROCESS);
            // With a default of true, nothing runs when the key was never written; the overlay is
            // bound and shown only when the key holds false, and the flag is then written as true
            // so later launches skip this step.
            if (prefs.getBoolean("dousatyuu", true)) {

            } else {

                try {
                        if (!bound) {
                            bindLayerService();
                        }
                } catch (Exception e2) {
                    e2.getStackTrace();
                }

                SharedPreferences.Editor editor = prefs.edit();
                editor.putBoolean("dousatyuu", true);
                editor.apply();

            }
            // Runs whether or not the overlay step ran; the "Test" argument is passed through to
            // createShortcut, which ignores it.
            new CreateShortcutTask(this).execute("Test");
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }


    public class CreateShortcutTask extends AsyncTask<String, String, String> {
        String label = null;
        private Swipe_shortcut activity;

        public CreateShortcutTask(Swipe_shortcut activity) {
            this.activity = activity;
        }

        @Override
        protected void onPreExecute() {
        }

        protected String createShortcut(String... params) {
            try {
                // The shortcut points back at this activity, so tapping it reruns the same
                // permission, overlay and service steps.
                Intent shortcutIntent = new Intent(this.activity.getApplicationContext(), Swipe_shortcut.class);

                Intent shortcut = new Intent();
                shortcut.putExtra(Intent.EXTRA_SHORTCUT_INTENT, shortcutIntent);

                Intent.ShortcutIconResource iconResource = Intent.ShortcutIconResource.fromContext(
                        this.activity.getApplicationContext(), R.drawable.icon_short);
                shortcut.putExtra(Intent.EXTRA_SHORTCUT_ICON_RESOURCE, iconResource);

                // ショートカット名
                shortcut.putExtra(Intent.EXTRA_SHORTCUT_NAME, getString(R.string.app_name));

                // インテント発行元にショートカット作成済みであることを伝えるためにセット
                setResult(RESULT_OK, shortcut);
                // SwipeService is started through the application context so it is not tied to
                // this activity, which finishes two lines below.
                Intent serviceIntent = new Intent(getApplicationContext(), SwipeService.class);
                serviceIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                getApplicationContext().startService(serviceIntent);
                // Finishing hands the RESULT_OK intent with the shortcut extras back to the caller
                // that asked for the shortcut.
                finish();
            } catch (Exception e2) {
                e2.getStackTrace();
            }
            // The return value is not used: handleResult, called from onPostExecute, is empty.
            return "";
        }

        protected void handleResult(String result) {
        }

        @Override
        protected String doInBackground(String... params) {
            return this.createShortcut(params);
        }

        @Override
        protected void onPostExecute(String result) {
            this.handleResult(result);
        }
    }


}
