/*
 * Reads the primary clipboard clip and, if its first item has non-empty text, launches a web
 * search for that text. It then finishes at once without showing any layout.
 */
package jp.gartenia.android.swipe_plus;

import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Intent;
import android.os.Bundle;

public class NotifiSearchActivity extends Activity {

    ClipboardManager clipboardManager;
    String searchText = null;

    @Override
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);

        try {
            clipboardManager = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
            ClipData clipData = clipboardManager.getPrimaryClip();

            if (clipData != null) {

                // Only item 0 is used; a clip with several items searches for the first one alone.
                ClipData.Item item = clipData.getItemAt(0);

                if (item.getText().toString() != null && !(item.getText().toString().equals(""))) {
                    searchText = item.getText().toString();

                    try {
                        Intent intent = new Intent("android.intent.action.WEB_SEARCH");
                        intent.putExtra("query", searchText);
                        startActivity(intent);
                    } catch (Exception e) {
                        e.getStackTrace();
                    }
                }
            }

        } catch (Exception e){e.getStackTrace();}

        // This call is outside the try block, so the activity closes whether a search was
        // launched, the clipboard was empty, or an exception was caught.
        finish();

    }


}
