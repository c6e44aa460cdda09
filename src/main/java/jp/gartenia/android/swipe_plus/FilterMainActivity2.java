/*
 * Toggles the screen filter each time the activity opens, then closes at once without showing
 * anything. It flips the "filter_dousatyuu" flag in the "swipe" preferences and starts
 * FilterService when turning the filter on or StopService when turning it off. If the settings
 * flag says the settings screen was showing, it reopens that screen.
 */
package jp.gartenia.android.swipe_plus;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;

public class FilterMainActivity2 extends Activity {

    private SharedPreferences prefs = null;


    @Override
    protected void onCreate(final Bundle savedInstanceState ) {
        super.onCreate(savedInstanceState);

        prefs = getSharedPreferences("swipe", Context.MODE_MULTI_PROCESS );
        final SharedPreferences.Editor editor = prefs.edit();

        // A missing flag counts as off, so the first launch turns the filter on.
        if( prefs.getBoolean( "filter_dousatyuu", false ) == false ) {
            editor.putBoolean("filter_dousatyuu", true);

            startService( new Intent( this.getApplicationContext(), FilterService.class ) );

        } else {
            editor.putBoolean("filter_dousatyuu", false);

            startService( new Intent( this.getApplicationContext(), StopService.class ) );

        }

        editor.apply();


        if( prefs.getBoolean( "filter_activity_hyoujityuu", false ) == true ) {
            Intent intent = new Intent(this.getApplicationContext(), FilterSettingActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(intent);
        }

        finish();
    }
}
