/*
 * Shows the review layout with two ripple buttons. Either button stores "reviewzumi" true in the
 * shared "swipe" preferences and closes the activity. The second button also opens the app's store
 * page through a market URI before closing. onBackPressed has an empty body, so the back key
 * cannot dismiss the screen and one of the buttons must be used.
 */
package jp.gartenia.android.swipe_plus;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.view.Window;
import android.widget.LinearLayout;

import com.gc.materialdesign.views.LayoutRipple;

public class Review extends FragmentActivity {
    private SharedPreferences prefs = null;
    SharedPreferences.Editor editor;
    LinearLayout firstLayout = null;
    LinearLayout secondLayout = null;
    LayoutRipple declineButton = null;
    LayoutRipple rateButton = null;

    @Override
    public void onBackPressed() {

    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    @Override
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);

        // All setup shares one try block. An exception in any lookup or cast is caught, and the
        // listeners that follow it are then not attached.
        try {

        requestWindowFeature(Window.FEATURE_NO_TITLE);

        setContentView(R.layout.review);

        // Both click listeners read prefs, so it is assigned before they are attached.
        prefs = getSharedPreferences("swipe", Context.MODE_MULTI_PROCESS);

        declineButton = (LayoutRipple) findViewById(R.id.button1);
        rateButton = (LayoutRipple) findViewById(R.id.button2);
        firstLayout = (LinearLayout) findViewById(R.id.layout1);
        secondLayout = (LinearLayout) findViewById(R.id.layout2);

        declineButton.setRippleSpeed(120);
        rateButton.setRippleSpeed(120);

        declineButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                editor = prefs.edit();
                editor.putBoolean("reviewzumi", true);
                editor.apply();
                finish();
            }
        });

        rateButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The flag is written before the store is opened, so it is saved even if
                // startActivity throws because nothing can handle the market URI.
                editor = prefs.edit();
                editor.putBoolean("reviewzumi", true);
                editor.apply();

                    try {
                        Uri uri = Uri.parse("market://details?id=jp.gartenia.android.swipe_plus");
                        Intent i = new Intent(Intent.ACTION_VIEW, uri);
                        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        startActivity(i);
                    } catch (Exception e){e.getStackTrace();}

                // finish is outside the inner try, so the screen closes whether or not the store
                // opened.
                finish();
            }
        });

        } catch (Exception e) {
            e.getStackTrace();
        }

    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

}
