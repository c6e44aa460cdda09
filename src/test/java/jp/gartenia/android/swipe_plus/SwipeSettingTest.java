package jp.gartenia.android.swipe_plus;

import static jp.gartenia.android.swipe_plus.MonitorTest.waitFor;
import static jp.gartenia.android.swipe_plus.PanelTest.panel;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.usage.UsageEvents;
import android.app.usage.UsageStatsManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.view.View;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowUsageStatsManager;

/**
 * What the swipe settings (job 26) store, as LayerService2 applies it: which zones, their size, and when
 * the zones listen. The settings' own dialogs cannot open with the support library of this build (see the
 * report), so the choices are stored as those dialogs store them, before the app starts.
 */
@RunWith(RobolectricTestRunner.class)
public class SwipeSettingTest {
    private Application app;
    private SharedPreferences prefs;

    @Before
    public void setUp() {
        app = Host.start();
        prefs = app.getSharedPreferences("swipe", Context.MODE_MULTI_PROCESS);
    }

    /** The screen goes off at the end: LayerService2's home poll stops, as its timer would outlive the test. */
    @After
    public void screenOff() {
        app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        Host.settle(0);
    }

    @Test
    public void chosenZonesAndSizeShapeTheZoneWindows() {
        prefs.edit().putBoolean("swipe_ryouiki_yuukou1", false).putBoolean("swipe_ryouiki_yuukou2", true)
                .putBoolean("swipe_ryouiki_yuukou3", true).putInt("swipe_ryouiki_size", 5).commit();
        Host.launch();
        assertNull(Host.find("swipe3_1"));
        assertEquals(320 / 14, Host.find("swipe3_3").getLayoutParams().width);
        assertEquals(470 / 4, Host.find("swipe3_3").getLayoutParams().height);
        assertEquals(470 / 2, Host.find("swipe3_5").getLayoutParams().height);
        Host.drag(Host.find("swipe3_5").getRootView(), 5, 100, 150, 100);
        assertNotNull("a swipe from the left edge opens the panel", panel());
    }

    @Test
    public void homeScreenOnlyModeShowsZonesOnlyOverTheHomeApp() {
        prefs.edit().putInt("swipe_time", 1).commit();
        Host.launch();
        ActivityInfo home = app.getPackageManager().resolveActivity(new Intent(Intent.ACTION_MAIN)
                .addCategory(Intent.CATEGORY_HOME), PackageManager.MATCH_DEFAULT_ONLY).activityInfo; // the phone's home app
        foreground(home.packageName, home.name);
        waitFor(() -> Host.find("swipe3_1") != null);
        long stay = System.currentTimeMillis() + 2500; // the user stays on the home screen a moment
        waitFor(() -> System.currentTimeMillis() > stay);
        foreground("com.example.browser", "com.example.browser.Main");
        waitFor(() -> Host.find("swipe3_1") == null);
        foreground(home.packageName, home.name);
        waitFor(() -> Host.find("swipe3_1") != null);
    }

    @Test
    public void fullScreenModeHidesZonesWhileAnotherAppIsFullScreen() {
        prefs.edit().putInt("swipe_time", 2).commit();
        Host.launch();
        View screen = Host.overlays().get(0); // LayerService2's ScreenSizeView
        Host.resize(screen, 0, 446); // the status bar is shown
        assertNotNull(Host.find("swipe3_1"));
        Host.resize(screen, 0, 470); // another app went full screen
        assertNull(Host.find("swipe3_1"));
        Host.resize(screen, 0, 446);
        assertNotNull(Host.find("swipe3_1"));

        prefs.edit().putInt("swipe_time", 3).commit(); // "always": full screen changes nothing
        Host.resize(screen, 0, 470);
        assertNotNull(Host.find("swipe3_1"));
    }

    /** The system's usage record: that activity came to the front now. */
    private void foreground(String pkg, String cls) {
        UsageEvents.Event event = ShadowUsageStatsManager.EventBuilder.buildEvent()
                .setPackage(pkg).setClass(cls).setTimeStamp(System.currentTimeMillis())
                .setEventType(UsageEvents.Event.MOVE_TO_FOREGROUND).build();
        shadowOf((UsageStatsManager) app.getSystemService(Context.USAGE_STATS_SERVICE)).addEvent(event);
    }
}
