/*
 * Short-lived launcher entry that starts the booster. On API 23 and up, if overlay permission is
 * missing, it hands off to OverlayPermission and finishes. Otherwise, when the "dousatyuu" flag is
 * false, it starts and binds LayerService2 and marks the flag true. It then returns a shortcut
 * description pointing back at itself, starts BoosterService2 and finishes. The service connection
 * completes the work after the activity is gone: it cancels the restart notification, shows the
 * overlay and unbinds.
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

public class Booster_shortcut extends Activity {

    private LayerService2 layerService;
    private SharedPreferences prefs = null;
    /**
     * Tracks whether a bind was issued, so unbindLayerService releases the connection at most
     * once.
     */
    private boolean serviceBound = false;

    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder binder) {
            try {
                layerService = ((LayerService2.LocalBinder) binder).getService();
                layerService.cancelRestartNotification();

                layerService.showOverlay();

                unbindLayerService();
            } catch (Exception e) {
                e.getStackTrace();
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            layerService = null;
        }
    };

    void bindLayerService() {
        try {
            Intent service = new Intent(this, LayerService2.class);
            startService(service);
            // Bound through the application context: this activity finishes at once, and the
            // binding must outlive it until the connection has shown the overlay and unbound.
            getApplicationContext().bindService(service, serviceConnection, Context.BIND_AUTO_CREATE);
        } catch (Exception e) {
            e.getStackTrace();
        }
        serviceBound = true;
    }

    void unbindLayerService() {
        // Unbinding a connection that is not bound throws, so the flag guards against repeated
        // calls.
        if (serviceBound) {
            getApplicationContext().unbindService(serviceConnection);
            serviceBound = false;
        }
    }

    /**
     * Starts as true, so below API 23, where the check is skipped, the flow always continues.
     */
    boolean overlayAllowed = true;

    public void checkOverlayPermission(){
        //まず最初にアプリそのものの権限を取得
        if (Build.VERSION.SDK_INT >= 23) {
            if (!Settings.canDrawOverlays(this)) {
                overlayAllowed = false;
                Intent intent = new Intent(getApplicationContext(), OverlayPermission.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(intent);
                finish();
            }else {
                overlayAllowed = true;
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);

        checkOverlayPermission();
        if (overlayAllowed) {
            prefs = getSharedPreferences("swipe", MODE_MULTI_PROCESS);
            // A missing key reads as true, so binding happens only when the flag has been saved as
            // false; writing true afterwards keeps a second launch from binding again.
            if (!prefs.getBoolean("dousatyuu", true)) {
                try {
                    if (!serviceBound) {
                        bindLayerService();
                    }
                } catch (Exception e) {
                    e.getStackTrace();
                }
                SharedPreferences.Editor editor = prefs.edit();
                editor.putBoolean("dousatyuu", true);
                editor.apply();
            }

            try {
                Intent shortcutIntent = new Intent(getApplicationContext(), Booster_shortcut.class);

                // The result carries the extras a launcher reads when it starts this activity to
                // create a shortcut: target intent, icon resource and label.
                Intent result = new Intent();
                result.putExtra(Intent.EXTRA_SHORTCUT_INTENT, shortcutIntent);
                result.putExtra(Intent.EXTRA_SHORTCUT_ICON_RESOURCE, Intent.ShortcutIconResource.fromContext(getApplicationContext(), R.drawable.booster_shortcut));
                result.putExtra(Intent.EXTRA_SHORTCUT_NAME, getString(R.string.te1));

                setResult(Activity.RESULT_OK, result);


                // BoosterService2 is started on every launch that passes the permission check,
                // whatever the flag said.
                startService(new Intent(getApplicationContext(), BoosterService2.class));
                finish();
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
