// Stand-in for net.grandcentrix.tray.AppPreferences (Tray, a cross-process preference store).
// Only the members the app calls: the (Context) constructor, getInt and put.
// Values live in one SharedPreferences file of their own, opened afresh on every call with
// MODE_MULTI_PROCESS (reloaded when another process has written the file) and written with
// commit(), so every service and activity reads the same value.
package net.grandcentrix.tray;

import android.content.Context;
import android.content.SharedPreferences;

public class AppPreferences {

    static final String FILE_NAME = "tray_app_preferences";

    private final Context context;

    public AppPreferences(Context context) {
        this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
    }

    @SuppressWarnings("deprecation")
    private SharedPreferences store() {
        // Values are kept in SharedPreferences here; Tray itself stores them through a
        // ContentProvider.
        return context.getSharedPreferences(FILE_NAME, Context.MODE_MULTI_PROCESS);
    }

    public int getInt(String key, int defaultValue) {
        return store().getInt(key, defaultValue);
    }

    public boolean put(String key, int value) {
        return store().edit().putInt(key, value).commit();
    }
}
