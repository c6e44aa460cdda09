/*
 * Screen without its own UI: it reads the text stored under "migi_select_str", offers it through
 * the system share chooser as plain text, and finishes at once whether or not the launch
 * succeeded.
 */
package jp.gartenia.android.swipe_plus;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.Window;

public class ShareActivity extends Activity {

    private SharedPreferences prefs = null;

    @Override
    protected void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);
        try {
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        prefs = getSharedPreferences("swipe", Context.MODE_PRIVATE + Context.MODE_MULTI_PROCESS);

        Intent intent2 = new Intent();
        intent2.setAction(Intent.ACTION_SEND);
        // If the key is unset, the extra carries null.
        intent2.putExtra(Intent.EXTRA_TEXT, prefs.getString("migi_select_str",null));
        intent2.setType("text/plain");
        intent2.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(Intent.createChooser(intent2,this.getResources().getText(R.string.te66)));

        } catch (Exception e) {
            e.getStackTrace();
        }
        finish();
    }



}
