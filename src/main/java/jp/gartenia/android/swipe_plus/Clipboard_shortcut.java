/*
 * Runs as a short-lived launcher activity. Once overlay permission is confirmed, it starts and
 * binds the layer service if the swipe preferences call for it, and returns a shortcut description
 * as its result. It then tells a running capture service and clip service to close themselves,
 * starts BoardService2, stores 7 under hyoujityuu and finishes. Each ServiceConnection field pairs
 * with a bound flag: the bind method sets the flag, and the connection makes one call on its
 * service and then unbinds itself through the matching unbind method, which clears the flag.
 * onDestroy calls unbindLayerService, which releases the layer binding only if its callback has
 * not already done so.
 */
package jp.gartenia.android.swipe_plus;

import android.app.Activity;
import android.app.ActivityManager;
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

public class Clipboard_shortcut extends Activity {

    /**
     * Service instances taken from the local binders; each is assigned only in its
     * onServiceConnected and cleared in onServiceDisconnected.
     */
    private ClipService clipService;
    private CaptureButtonService captureButtonService;
    private LayerService2 layerService;
    private SharedPreferences prefs = null;

    private boolean layerBound = false;
    /**
     * When the layer service connects, this cancels its restart notification, shows its overlay
     * and then drops the binding at once. The service keeps running because bindLayerService also
     * started it. Any exception, including a failed binder cast, is caught before the unbind,
     * which then falls to onDestroy.
     */
    private ServiceConnection layerConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder iBinder) {
            try {
                LayerService2.LocalBinder layerBinder = (LayerService2.LocalBinder) iBinder;
                layerService = layerBinder.getService();
                layerService.cancelRestartNotification();
                layerService.showOverlay();
                unbindLayerService();
            }catch(Exception e){
                e.getStackTrace();
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            layerService = null;
        }
    };

    private boolean captureBound = false;
    /**
     * Asks an already running capture service to finish via finishWithNotify, then releases the
     * binding. The binding is released only from this callback, after that one call.
     */
    private ServiceConnection captureConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder iBinder) {
            try {
                CaptureButtonService.LocalBinder captureBinder = (CaptureButtonService.LocalBinder) iBinder;
                captureButtonService = captureBinder.getService();
                captureButtonService.finishWithNotify();
                unbindCaptureService();
            }catch(Exception e){
                e.getStackTrace();
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            captureButtonService = null;
        }
    };

    private boolean clipBound = false;
    /**
     * Same pattern for the clip service: one hideAndStop call, then the binding is dropped from
     * within the callback.
     */
    private ServiceConnection clipConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder iBinder) {
            try {
                ClipService.LocalBinder clipBinder = (ClipService.LocalBinder) iBinder;
                clipService = clipBinder.getService();
                clipService.hideAndStop();
                unbindClipService();
            }catch(Exception e){
                e.getStackTrace();
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            clipService = null;
        }
    };

    /**
     * Compares the exact class name against every running service; Integer.MAX_VALUE keeps the
     * list from being capped. Any exception yields false, and onCreate then skips binding the
     * capture service.
     */
    private boolean isCaptureServiceRunning() {
        boolean serviceRunning = false;
        try {
            ActivityManager manager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
            for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
                if (service.service.getClassName().equals("jp.gartenia.android.swipe_plus.CaptureButtonService")) {
                    serviceRunning = true;
                    break;
                }
            }
        } catch (Exception e) {
            e.getStackTrace();
        }
        return serviceRunning;
    }

    /**
     * Identical scan for ClipService; a false result means onCreate does not bind, so
     * BIND_AUTO_CREATE is not used to create a clip service only to stop it.
     */
    private boolean isClipServiceRunning() {
        boolean serviceRunning = false;
        try {
            ActivityManager manager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
            for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
                if (service.service.getClassName().equals("jp.gartenia.android.swipe_plus.ClipService")) {
                    serviceRunning = true;
                    break;
                }
            }
        } catch (Exception e) {
            e.getStackTrace();
        }
        return serviceRunning;
    }

    /**
     * Starts the service before binding so it outlives the immediate unbind in layerConnection; a
     * service that is only bound is destroyed once its last binding goes away. layerBound is set
     * even if startService or bindService threw.
     */
    void bindLayerService() {
        try {
            Intent layerIntent = new Intent(this, LayerService2.class);
            startService(layerIntent);
            bindService(layerIntent, layerConnection, Context.BIND_AUTO_CREATE);
        }catch(Exception e){
            e.getStackTrace();
        }
        layerBound = true;
    }

    /**
     * The flag keeps a second call, such as the one from onDestroy after the callback already
     * unbound, from passing an unregistered connection to unbindService, which throws
     * IllegalArgumentException.
     */
    void unbindLayerService() {
        if (layerBound) {
            unbindService(layerConnection);
            layerBound = false;
        }
    }

    /**
     * Only called once isCaptureServiceRunning found the service running, so the bind normally
     * reaches that existing instance.
     */
    void bindCaptureService() {
        bindService(new Intent(this, CaptureButtonService.class), captureConnection, Context.BIND_AUTO_CREATE);
        captureBound = true;
    }

    void unbindCaptureService() {
        if (captureBound) {
            unbindService(captureConnection);
            captureBound = false;
        }
    }

    void bindClipService() {
        bindService(new Intent(this, ClipService.class), clipConnection, Context.BIND_AUTO_CREATE);
        clipBound = true;
    }

    void unbindClipService() {
        if (clipBound) {
            unbindService(clipConnection);
            clipBound = false;
        }
    }
    /**
     * Stays true below Android M, where no permission check is made; onCreate reads it right after
     * checkOverlayPermission to decide whether to do anything.
     */
    boolean overlayAllowed = true;
    /**
     * Without the permission, this opens OverlayPermission in a new task and finishes this
     * activity. finish() does not end onCreate early, so the false flag is what stops the rest of
     * it.
     */
    public void checkOverlayPermission(){
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            final boolean canDrawOverlays = Settings.canDrawOverlays(this);
            if(canDrawOverlays == false){
                overlayAllowed = false;
                Intent permissionIntent = new Intent(getApplicationContext(), OverlayPermission.class);
                permissionIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(permissionIntent);
                finish();
            }else{
                overlayAllowed = true;
            }
        }
    }
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        checkOverlayPermission();

        if(overlayAllowed == true) {
            prefs = getSharedPreferences("swipe", Context.MODE_MULTI_PROCESS);
            // A missing dousatyuu key counts as true, so the layer service is left alone. Only an
            // explicit false starts it, after which the key is set back to true.
            if (!prefs.getBoolean("dousatyuu", true)) {
                try {
                    if (!layerBound) {
                        bindLayerService();
                    }
                } catch (Exception e) {
                    e.getStackTrace();
                }
                SharedPreferences.Editor editor = prefs.edit();
                editor.putBoolean("dousatyuu", true);
                editor.apply();
            }

            // Builds the result in the shortcut extras format: the shortcut relaunches this
            // activity, with the clip_shortcut icon and the te7 string as its label. A caller that
            // started this activity for a result receives it; a plain launch ignores it.
            Intent shortcutIntent = new Intent(getApplicationContext(), Clipboard_shortcut.class);
            Intent intent = new Intent();
            intent.putExtra(Intent.EXTRA_SHORTCUT_INTENT, shortcutIntent);
            Intent.ShortcutIconResource iconResource = Intent.ShortcutIconResource.fromContext(
                    getApplicationContext(), R.drawable.clip_shortcut);
            intent.putExtra(Intent.EXTRA_SHORTCUT_ICON_RESOURCE, iconResource);
            intent.putExtra(Intent.EXTRA_SHORTCUT_NAME, getString(R.string.te7));

            setResult(RESULT_OK, intent);

            // Capture and clip services are bound only if already running, since their connections
            // exist only to close them.
            if (isCaptureServiceRunning()) {
                try {
                    bindCaptureService();
                } catch (Exception e) {
                    e.getStackTrace();
                }
            }
            if (isClipServiceRunning()) {
                try {
                    bindClipService();
                } catch (Exception e) {
                    e.getStackTrace();
                }
            }

            Intent startIntent = new Intent(getApplicationContext(), BoardService2.class);
            startIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            getApplicationContext().startService(startIntent);
            // apply() writes asynchronously, so a reader in another process may not see the 7
            // immediately.
            SharedPreferences.Editor editor = prefs.edit();
            editor.putInt("hyoujityuu", 7);
            editor.apply();

            finish();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        try {
            unbindLayerService();
        }catch(Exception e){
            e.getStackTrace();
        }
    }
}
