/*
 * Asks the user for screen-capture permission through MediaProjectionManager. On approval it
 * clears "screen_by_shortcut", stores the result code and data in static fields that other
 * components read through the synchronized getters, starts CapturePermissionTsunagi and finishes;
 * a refusal just finishes. Unless the explanation key is saved as true, it also starts
 * ScreenPermissionSetsumeiService 600 ms after creation.
 */
package jp.gartenia.android.swipe_plus;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.projection.MediaProjectionManager;
import android.os.Bundle;
import android.os.Handler;
import android.view.Window;

public class CaptureActivity extends Activity {

    private SharedPreferences prefs = null;

    /**
     * Static, so the values outlive this short-lived activity; instance and appContext are set in
     * onCreate, and the result pair only on approval.
     */
    private static CaptureActivity instance;

    private static int resultCode;
    private static Intent resultData;
    private static MediaProjectionManager projectionManager;
    private static Context appContext;

    public static synchronized int getResultCode() {
        return resultCode;
    }

    public static synchronized Intent getResultData() {
        return resultData;
    }

    public static synchronized CaptureActivity getInstance() {
        return instance;
    }

    public static synchronized MediaProjectionManager getProjectionManager() {
        return projectionManager;
    }

    public static synchronized Context getAppContext() {
        return appContext;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request code 1 is the one passed with the capture intent in onCreate.
        if (1 == requestCode) {
            // On refusal, the static result fields keep whatever an earlier approval stored.
            if (resultCode != RESULT_OK) {
                finish();
            } else {
                SharedPreferences.Editor editor = prefs.edit();
                editor.putBoolean("screen_by_shortcut", false);
                editor.apply();

                // The parameter shadows the static field, hence the class qualifier.
                CaptureActivity.resultCode = resultCode;
                resultData = data;

                try {
                    Intent intent = new Intent(getApplicationContext(), CapturePermissionTsunagi.class);
                    startService(intent);
                } catch (Exception e) {
                    e.getStackTrace();
                }

                finish();
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);

        prefs = getSharedPreferences("swipe", MODE_MULTI_PROCESS);
        appContext = getApplicationContext();
        instance = this;

        // The projection manager is fetched and the request started on a new thread;
        // getProjectionManager returns null until that thread has run.
        new Thread(new Runnable() {
            public void run() {
                projectionManager = (MediaProjectionManager) getSystemService(
                        Context.MEDIA_PROJECTION_SERVICE);
                // 権限要求ダイアログ表示
                Intent intent = projectionManager.createScreenCaptureIntent();
                CaptureActivity.this.startActivityForResult(intent, 1);
            }
        }).start();

        // A missing key reads as false, so the explanation service is started unless the key was
        // saved as true.
        if (!prefs.getBoolean("screen_permission_setsumeizumi", false)) {
            final Handler handler = new Handler();
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    Intent intent = new Intent(getApplicationContext(), ScreenPermissionSetsumeiService.class);
                    startService(intent);
                }
            }, 600);
        }
    }
}
