/*
 * Receives text shared through ACTION_SEND, puts it on the clipboard, confirms with a toast, and
 * finishes without showing anything. Before finishing, it stops ClipService if that is running. On
 * a separate thread, it starts BoardService2 unless it is already running. Both checks scan
 * ActivityManager's running services for the fully qualified class name. Any other action, or a
 * share without extras, only finishes the activity.
 */
package jp.gartenia.android.swipe_plus;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.ClipData;
import android.content.ClipDescription;
import android.content.ClipboardManager;
import android.content.Intent;
import android.os.Bundle;
import android.view.Window;
import android.widget.Toast;

import java.util.Iterator;
import java.util.List;

public class RecieveShareActivity extends Activity {

    /**
     * Returns true at the first match. Any exception during the lookup gives false, and
     * stopService is then skipped.
     */
    private boolean isClipServiceRunning() {

        boolean ret = false;

        try {
            ActivityManager manager = (ActivityManager) getSystemService(ACTIVITY_SERVICE);
            List<ActivityManager.RunningServiceInfo> services = manager.getRunningServices(Integer.MAX_VALUE);
            Iterator<ActivityManager.RunningServiceInfo> iter = services.iterator();
            while (iter.hasNext()) {
                ActivityManager.RunningServiceInfo service = iter.next();
                if (service.service.getClassName().equals("jp.gartenia.android.swipe_plus.ClipService")) {
                    ret = true;
                    return ret;
                }
            }
        } catch (Exception e) {e.getStackTrace();}
        return ret;
    }

    /**
     * A lookup failure returns false, which leads the caller to start BoardService2. Starting a
     * service that is already running does not create a second instance.
     */
    private boolean isBoardServiceRunning() {

        boolean ret = false;

        try {
            ActivityManager manager = (ActivityManager) getSystemService(ACTIVITY_SERVICE);
            List<ActivityManager.RunningServiceInfo> services = manager.getRunningServices(Integer.MAX_VALUE);
            Iterator<ActivityManager.RunningServiceInfo> iter = services.iterator();
            while (iter.hasNext()) {
                ActivityManager.RunningServiceInfo service = iter.next();
                if (service.service.getClassName().equals("jp.gartenia.android.swipe_plus.BoardService2")) {
                    ret = true;
                    return ret;
                }
            }
        } catch (Exception e) {e.getStackTrace();}
        return ret;
    }

    @Override
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);

        try {

            // The title bar is dropped because the activity shows no content of its own before it
            // finishes.
            requestWindowFeature(Window.FEATURE_NO_TITLE);

            Intent intent = getIntent();
            CharSequence extraText = null;
            String action = intent.getAction();

            if (Intent.ACTION_SEND.equals(action)) {
                Bundle extras = intent.getExtras();

                if (extras != null) {
                    // If the share carries no EXTRA_TEXT, extraText is null and toString throws.
                    // The outer catch then skips the clipboard, toast and service steps, and only
                    // finish runs.
                    extraText = extras.getCharSequence(Intent.EXTRA_TEXT);

                    ClipData.Item item = new ClipData.Item(extraText.toString());
                    // The clip is labelled "text_data" and declared as the text/uri-list MIME
                    // type, whatever the shared text contains.
                    String[] mimeType = new String[]{ClipDescription.MIMETYPE_TEXT_URILIST};
                    ClipData cd = new ClipData(new ClipDescription("text_data", mimeType), item);
                    ClipboardManager cm = (ClipboardManager)getSystemService(CLIPBOARD_SERVICE);
                    cm.setPrimaryClip(cd);

                    try {
                        Toast.makeText(getApplicationContext(), getString(R.string.te62), Toast.LENGTH_SHORT).show();
                    } catch (Exception e){e.getStackTrace();}

                    try {
                        if (isClipServiceRunning()) {
                            stopService(new Intent(getApplicationContext(), ClipService.class));
                        }
                    } catch (Exception e){e.getStackTrace();}

                    // The BoardService2 check and start run on a new thread, so the activity
                    // reaches finish without waiting for the running-services query.
                    Thread thread = new Thread(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                if (!isBoardServiceRunning()) {
                                    startService(new Intent(getApplicationContext(), BoardService2.class));
                                }
                            } catch (Exception e){e.getStackTrace();}
                        }
                    });
                    thread.start();
                }
            }


        } catch (Exception e){e.getStackTrace();}

        // finish sits outside the try block, so the activity closes whether or not the share was
        // handled.
        finish();

    }
}
