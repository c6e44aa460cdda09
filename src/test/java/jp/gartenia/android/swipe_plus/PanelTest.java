/*
 * Drives the swipe panel through a Robolectric host. Each test starts the app with 1536 MB free
 * and a sticky battery broadcast, swipes the bottom-left zone open, then checks the panel's
 * figures, its buttons and each way it closes. panel() finds the panel as the overlay holding
 * button9, so a null from it means the panel is closed, and a missing swipe3_1 view means the
 * zones are hidden. Settings go through the "swipe" shared preferences, so a test can flip a flag
 * while the panel is up.
 */
package jp.gartenia.android.swipe_plus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.BatteryManager;
import android.view.KeyEvent;
import android.view.View;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowApplication;

/** The swipe panel (job 3): opened by a swipe on a zone, its figures, its buttons, and the ways it closes. */
@RunWith(RobolectricTestRunner.class)
public class PanelTest {
    private Application app;

    @Before
    public void setUp() {
        app = Host.start();
        // Worked figures for the first test: 37 on a scale of 50 shows as 74 %, and 312 tenths of
        // a degree shows as 31.2 °C.
        freeMemory(app, 1536);
        battery(app, 37, 50, 312);
        Host.launch();
    }

    @Test
    public void swipeOpensPanelWithFreeMemoryBatteryAndTemperature() {
        swipe();
        // contains matches one run of texts, so the order memory, battery, temperature is checked
        // too; on failure the whole panel text is printed.
        assertTrue(Host.texts(panel()), Host.texts(panel()).contains("1536\nMB\nMemory\n74\n%\nBattery\n31.2\n°C\nCPU"));
        assertNull("zones hide while the panel is up", Host.find("swipe3_1"));
        Host.key(panel(), KeyEvent.KEYCODE_BACK);
        assertNull(panel());
        assertNull(Host.service(SwipeService.class));
        assertNotNull("zones come back", Host.find("swipe3_1"));

        // The second opening must read fresh values: 10 of 100 gives 10 % and 405 tenths gives
        // 40.5 °C, so figures kept from the first opening would fail here.
        freeMemory(app, 800);
        battery(app, 10, 100, 405);
        swipe();
        assertTrue(Host.texts(panel()), Host.texts(panel()).contains("800\nMB\nMemory\n10\n%\nBattery\n40.5\n°C"));
    }

    @Test
    public void tapOnZoneIsNoSwipeAndHidesTheZoneForAMoment() {
        View zone = Host.find("swipe3_1").getRootView();
        // A move of 10 px right and 5 px up is too small to count as a swipe.
        Host.drag(zone, 5, 60, 15, 55);
        assertNull(panel());
        assertNull("the touch goes to what lies beneath", Host.find("swipe3_1"));
        // The zone is expected back within the 2.6 s settled here.
        Host.settle(2600);
        assertNotNull(Host.find("swipe3_1"));
        // A straight upward move of 60 px on the right-corner zone also opens the panel.
        Host.drag(Host.find("swipe3_3").getRootView(), 40, 60, 40, 0); // upward, on the right corner
        assertNotNull(panel());
    }

    @Test
    public void closesOnOutsideTapScreenOffAndCloseSystemDialogs() {
        swipe();
        // Down and up at the same point (10, 10) of the panel window is the outside tap.
        Host.drag(panel(), 10, 10, 10, 10);
        assertNull(panel());
        assertNotNull(Host.find("swipe3_1"));

        swipe();
        app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        Host.settle();
        assertNull(panel());
        assertNotNull(Host.find("swipe3_1"));

        swipe();
        app.sendBroadcast(new Intent(Intent.ACTION_CLOSE_SYSTEM_DIALOGS));
        Host.settle();
        assertNull(panel());
        // On this path SwipeService is also checked to be gone, not only the panel.
        assertNull(Host.service(SwipeService.class));
        assertNotNull(Host.find("swipe3_1"));
    }

    @Test
    public void backIsIgnoredWhileBoosting() {
        swipe();
        // commit() writes synchronously, so the flag is stored before the Back key is sent.
        app.getSharedPreferences("swipe", Context.MODE_MULTI_PROCESS).edit().putBoolean("boost_syorityuu", true).commit();
        Host.key(panel(), KeyEvent.KEYCODE_BACK);
        assertNotNull(panel());
        app.getSharedPreferences("swipe", Context.MODE_MULTI_PROCESS).edit().putBoolean("boost_syorityuu", false).commit();
        Host.key(panel(), KeyEvent.KEYCODE_BACK);
        assertNull(panel());
    }

    @Test
    public void buttonsStartTheirFeatures() {
        swipe();
        Host.click("button5");
        assertNotNull(Host.service(FilterService.class));
        assertNull(panel());

        swipe();
        Host.click("button9");
        assertNotNull(Host.activity(SetteiActivity.class));
        assertNull(panel());
        // Returns from the settings activity before the next swipe.
        Host.back();

        swipe();
        Host.click("button7");
        assertNotNull(Host.service(ClipService.class));
        assertNull(panel());
    }

    @Test
    public void boostButtonStartsTheBooster() {
        swipe();
        Host.click("button1");
        assertNotNull(Host.service(BoosterService.class));
    }

    @Test
    public void boostTappedBeforeTheMemoryMonitorConnectedWorksOnTheNextTap() throws Exception {
        swipe();
        // performClick skips Host.click's settling, so button1's first tap lands while button2's
        // bind is still pending; only the later tap is required to start the booster.
        Host.find("button2").performClick();
        Thread.sleep(200); // the monitor's bind is asked for, not yet answered
        Host.find("button1").performClick();
        Host.settle();
        Host.click("button1");
        assertNotNull(Host.service(BoosterService.class));
    }

    @Test
    public void screenshotButtonAsksForTheCapture() {
        swipe();
        Host.click("button6");
        assertNotNull(Host.activity(CaptureActivity.class));
    }

    @Test
    public void aRepeatStartLeavesNoCloseReceiverBehind() {
        swipe();
        app.startService(new Intent(app, SwipeService.class)); // as the shortcut and the restart do
        Host.settle();
        Host.key(panel(), KeyEvent.KEYCODE_BACK);
        assertNull(Host.service(SwipeService.class));
        // Every receiver still registered with the application is checked, so one left behind by
        // either start fails the test.
        for (ShadowApplication.Wrapper w : shadowOf(app).getRegisteredReceivers()) {
            assertFalse(w.broadcastReceiver instanceof SwipeService.NavColorReceiver);
        }
    }

    @Test
    public void aStartAfterTheZoneServiceWasLostStillClearsTheShutterAndTheClipButton() {
        SharedPreferences prefs = app.getSharedPreferences("swipe", Context.MODE_MULTI_PROCESS);
        prefs.edit().putInt("hyoujityuu", 6).commit(); // screenshot mode
        swipe();
        // With LayerService2 killed, the panel's start still has to clear the shutter and the clip
        // button.
        Host.kill(LayerService2.class);
        app.startService(new Intent(app, CaptureButtonService.class));
        app.startService(new Intent(app, SwipeService.class));
        Host.settle();
        assertNull("the shutter goes while the panel is up", Host.service(CaptureButtonService.class));

        prefs.edit().putInt("hyoujityuu", 7).commit(); // clipboard mode
        app.startService(new Intent(app, ClipService.class));
        app.startService(new Intent(app, SwipeService.class));
        Host.settle();
        assertNull("the clip button goes while the panel is up", Host.service(ClipService.class));
        assertNotNull(panel());
    }

    @Test
    public void fahrenheitWhenTempCIsOff() {
        // With temp_c off, 31.2 °C becomes 31.2 × 9 / 5 + 32 = 88.16, shown as 88.2 °F.
        app.getSharedPreferences("swipe", Context.MODE_MULTI_PROCESS).edit().putBoolean("temp_c", false).commit();
        swipe();
        assertTrue(Host.texts(panel()), Host.texts(panel()).contains("88.2\n°F"));
    }

    /**
     * Returns the first overlay that contains button9, or null when no such window is up.
     */
    static View panel() {
        for (View window : Host.overlays()) {
            if (window.findViewById(R.id.button9) != null) {
                return window;
            }
        }
        return null;
    }

    /** A finger moved to the right from the bottom-left zone. */
    static void swipe() {
        // A 200 px move to the right on the zone's root view, then 1 s for the panel to appear.
        Host.drag(Host.find("swipe3_1").getRootView(), 5, 60, 205, 60);
        Host.settle(1000);
    }

    static void freeMemory(Application app, long mb) {
        // availMem is given in bytes (1536 MB is 1536 × 1024 × 1024) and the panel is expected to
        // show it back in MB; totalMem stays at 4096 MB.
        ActivityManager.MemoryInfo info = new ActivityManager.MemoryInfo();
        info.availMem = mb * 1024 * 1024;
        info.totalMem = 4096L * 1024 * 1024;
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setMemoryInfo(info);
    }

    /** The battery broadcast the system keeps (sticky) and sends on each change. */
    static Intent battery(Application app, int level, int scale, int tenthsOfDegree) {
        // Level over scale gives the percent shown; the temperature is in tenths of a degree.
        Intent intent = new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_LEVEL, level)
                .putExtra(BatteryManager.EXTRA_SCALE, scale)
                .putExtra(BatteryManager.EXTRA_TEMPERATURE, tenthsOfDegree);
        // Sticky, so a receiver registered after this call still gets these values.
        app.sendStickyBroadcast(intent);
        return intent;
    }
}
