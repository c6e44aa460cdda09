/*
 * A shortcut activity that sets no layout: it flips "filter_dousatyuu" in the "swipe" preferences,
 * starts StopService or FilterService to match, and finishes. On API 23 and later it first checks
 * overlay permission; without it, it opens OverlayPermission and stops there. When "dousatyuu" is
 * stored as false, it also starts and binds LayerService2, whose connection callback cancels the
 * restart notification, shows the overlay and unbinds; the flag is then set to true. It sets a
 * result carrying the shortcut intent, icon and name, the form a launcher reads when it creates a
 * shortcut.
 */
package jp.gartenia.android.swipe_plus;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.provider.Settings;
import android.view.Window;

public class Filter_shortcut extends Activity {

    /**
     * Set only inside onServiceConnected and cleared on disconnect.
     */
    private LayerService2 layerService;
    private SharedPreferences prefs = null;
    /**
     * Guards unbindLayerService, so unbindService runs at most once for each bind.
     */
    private boolean serviceBound = false;
    /**
     * Starts as true, so below API 23, where checkOverlayPermission changes nothing, onCreate goes
     * on.
     */
    boolean overlayGranted = true;


    void bindLayerService() {
        try {
            // Starting the service before binding keeps it running after the connection unbinds,
            // since a started service is not destroyed when its last client leaves.
            startService(new Intent(Filter_shortcut.this, LayerService2.class));
            // Bound through the application context: this activity finishes at once, and the
            // binding must outlive it until the connection has shown the overlay and unbound.
            getApplicationContext().bindService(new Intent(Filter_shortcut.this, LayerService2.class), serviceConnection,
                    Context.BIND_AUTO_CREATE);
        } catch (Exception e) {
            e.getStackTrace();
        }
        serviceBound = true;
    }

    void unbindLayerService() {
        if (serviceBound) {
            getApplicationContext().unbindService(serviceConnection);
            serviceBound = false;
        }
    }

    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            try {
                // The cast works only when LayerService2 returns its LocalBinder in this process;
                // the steps run in order: cancel the notification, show the overlay, then unbind.
                final LayerService2.LocalBinder binder = (LayerService2.LocalBinder) service;
                layerService = binder.getService();
                layerService.cancelRestartNotification();
                layerService.showOverlay();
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

    public void checkOverlayPermission(){
        if (Build.VERSION.SDK_INT >= 23) {
            if (!Settings.canDrawOverlays(this)) {
                overlayGranted = false;
                Intent intent = new Intent(getApplicationContext(), OverlayPermission.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(intent);
                // finish() does not end onCreate; onCreate tests overlayGranted to skip the rest.
                Filter_shortcut.this.finish();
            }else{
                overlayGranted = true;
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);

        checkOverlayPermission();

        if (overlayGranted) {

            prefs = getSharedPreferences("swipe", MODE_MULTI_PROCESS);

            // The default of true means a missing key neither binds nor writes anything.
            if (prefs.getBoolean("dousatyuu", true) == false) {
                try {
                    if (!serviceBound) bindLayerService();
                } catch (Exception e) {
                    e.getStackTrace();
                }
                SharedPreferences.Editor editor = prefs.edit();
                editor.putBoolean("dousatyuu", true).apply();
            }

            // The result points back to this class with its icon and name string; when the
            // activity is opened from an existing shortcut, the result has no effect.
            try {
                Intent shortcutIntent = new Intent(getApplicationContext(), Filter_shortcut.class);
                Intent intent = new Intent();
                intent.putExtra(Intent.EXTRA_SHORTCUT_INTENT, shortcutIntent);
                Intent.ShortcutIconResource iconResource = Intent.ShortcutIconResource
                        .fromContext(getApplicationContext(), R.drawable.filter_shortcut);
                intent.putExtra(Intent.EXTRA_SHORTCUT_ICON_RESOURCE, iconResource);
                intent.putExtra(Intent.EXTRA_SHORTCUT_NAME, this
                        .getString(R.string.te210));
                setResult(RESULT_OK, intent);

                // Same flip as the active row in FilterSettingActivity, whose onResume shows the
                // new state.
                if (prefs.getBoolean("filter_dousatyuu", false) == true) {
                    SharedPreferences.Editor editor = prefs.edit();
                    editor.putBoolean("filter_dousatyuu", false).apply();
                    startService(new Intent(getApplicationContext(), StopService.class));
                } else {
                    SharedPreferences.Editor editor = prefs.edit();
                    editor.putBoolean("filter_dousatyuu", true).apply();
                    startService(new Intent(getApplicationContext(), FilterService.class));
                }

                Filter_shortcut.this.finish();
            } catch (Exception e) {
                e.getStackTrace();
            }
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

}
