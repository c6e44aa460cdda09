package jp.gartenia.android.swipe_plus;

import static jp.gartenia.android.swipe_plus.MonitorTest.waitFor;
import static jp.gartenia.android.swipe_plus.PanelTest.panel;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.AppOpsManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Process;
import android.provider.Settings;
import android.view.View;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;

/**
 * The swipe settings (job 26) through their own dialogs: which zones, their size on the RangeBar, and when
 * the zones listen, as LayerService2 applies them.
 */
@RunWith(RobolectricTestRunner.class)
public class SwipeSettingTest {
    private Application app;
    private SharedPreferences prefs;

    @Before
    public void setUp() {
        app = Host.start();
        prefs = app.getSharedPreferences("swipe", Context.MODE_MULTI_PROCESS);
        Host.launch();
        app.sendBroadcast(new Intent(Intent.ACTION_CLOSE_SYSTEM_DIALOGS)); // the tutorial left with Home
        Host.settle();
        Host.launch(); // the settings hub
        Host.click("layout2"); // swipe settings
    }

    /** The screen goes off at the end: LayerService2's home poll stops, as its timer would outlive the test. */
    @After
    public void screenOff() {
        app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        Host.settle(0);
    }

    @Test
    public void zoneDialogTurnsZonesOnAndOffAndItsRangeBarSizesThem() {
        Host.click("layout1"); // zone size and place
        Host.click("select1"); // bottom-left corner off
        Host.click("select3"); // left edge on
        Host.click("select3"); // a slip: off again
        Host.click("select3"); // and on
        View bar = Host.find("rangebar");
        // Dragged to one pixel inside the bar's right end: the top step, stored as 5; the left end
        // stores 1.
        Host.drag(bar, bar.getWidth() / 2, bar.getHeight() / 2, bar.getWidth() - 1, bar.getHeight() / 2); // the largest
        assertEquals(5, prefs.getInt("swipe_ryouiki_size", 0));
        Host.click("button1"); // OK
        Host.settle();
        assertNull(Host.find("rangebar"));
        assertNull(Host.find("swipe3_1"));
        // On the 320 × 470 screen, with integer division: 320/14 = 22 px wide, 470/4 = 117 px
        // tall.
        assertEquals(320 / 14, Host.find("swipe3_3").getLayoutParams().width);
        assertEquals(470 / 4, Host.find("swipe3_3").getLayoutParams().height);
        // The left edge zone spans half the height: 470/2 = 235 px.
        assertEquals(470 / 2, Host.find("swipe3_5").getLayoutParams().height);

        Host.click("layout1");
        bar = Host.find("rangebar");
        Host.drag(bar, bar.getWidth() - 1, bar.getHeight() / 2, 1, bar.getHeight() / 2); // the smallest
        assertEquals(1, prefs.getInt("swipe_ryouiki_size", 0));
        Host.click("button1");
        Host.settle();
        // At size 1 the height stays 235 px and only the width shrinks, to 320/44 = 7 px.
        assertEquals(470 / 2, Host.find("swipe3_5").getLayoutParams().height);
        assertEquals(320 / 44, Host.find("swipe3_5").getLayoutParams().width);
        app.sendBroadcast(new Intent(Intent.ACTION_CLOSE_SYSTEM_DIALOGS)); // Home
        Host.settle();
        // The drag runs on the zone's own window and starts at x 2, inside a zone only 7 px wide.
        Host.drag(Host.find("swipe3_5").getRootView(), 2, 100, 150, 100);
        assertNotNull("a swipe from the left edge opens the panel", panel());
    }

    @Test
    public void homeScreenOnlyModeAsksForUsageAccessThenShowsZonesOnlyOverTheHomeApp() {
        AppOpsManager appOps = (AppOpsManager) app.getSystemService(Context.APP_OPS_SERVICE);
        // Usage access refused at first, so choosing home-only has to send the user to the system
        // settings.
        shadowOf(appOps).setMode(AppOpsManager.OPSTR_GET_USAGE_STATS, Process.myUid(), app.getPackageName(),
                AppOpsManager.MODE_IGNORED);
        ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
        Host.click("layout2"); // swipe time
        Host.click("select1"); // home screen only, before usage access is granted
        // 3 is the "always" value: without usage access the home-only choice is not stored yet.
        assertEquals(3, prefs.getInt("swipe_time", 0));
        Host.settle(700);
        // The first start outside the app is the usage access screen.
        assertEquals(Settings.ACTION_USAGE_ACCESS_SETTINGS, Host.outsideStarts().get(0).getAction());
        assertNotNull(Host.service(UsageSetsumeiService.class)); // explains what to switch on
        assertNotNull(Host.find("zentai"));

        shadowOf(appOps).setMode(AppOpsManager.OPSTR_GET_USAGE_STATS, Process.myUid(), app.getPackageName(),
                AppOpsManager.MODE_ALLOWED); // the user switched it on
        Host.click("select1");
        assertEquals(1, prefs.getInt("swipe_time", 0));
        waitFor(() -> alarms.peekNextScheduledAlarm() != null); // AlarmScheduler keeps the home poll alive
        assertNull(Host.find("select1")); // the dialog closes

        app.sendBroadcast(new Intent(Intent.ACTION_CLOSE_SYSTEM_DIALOGS)); // Home
        Host.settle();
        Host.front("com.android.launcher3", "com.android.launcher3.Main");
        waitFor(() -> Host.find("swipe3_1") != null);
        long stay = System.currentTimeMillis() + 2500; // the user stays on the home screen a moment
        waitFor(() -> System.currentTimeMillis() > stay);
        // Any other app in front counts as leaving home, so the zones go.
        Host.front("com.example.browser", "com.example.browser.Main");
        waitFor(() -> Host.find("swipe3_1") == null);
        Host.front("com.android.launcher3", "com.android.launcher3.Main");
        waitFor(() -> Host.find("swipe3_1") != null);
    }

    @Test
    public void fullScreenModeHidesZonesWhileAnotherAppIsFullScreen() {
        Host.click("layout2");
        Host.click("select2"); // hidden while full screen
        assertEquals(2, prefs.getInt("swipe_time", 0));
        app.sendBroadcast(new Intent(Intent.ACTION_CLOSE_SYSTEM_DIALOGS)); // Home
        Host.settle();
        // Index 0 assumes the size window is added before the zones.
        View screen = Host.overlays().get(0); // LayerService2's ScreenSizeView
        // 446 of 470 px: the status bar takes 24 px; the full 470 means another app has hidden it.
        Host.resize(screen, 0, 446); // the status bar is shown
        assertNotNull(Host.find("swipe3_1"));
        Host.resize(screen, 0, 470); // another app went full screen
        assertNull(Host.find("swipe3_1"));
        Host.resize(screen, 0, 446);
        assertNotNull(Host.find("swipe3_1"));

        Host.launch();
        // The first tap opens the swipe settings from the hub, the second their swipe-time dialog.
        Host.click("layout2");
        Host.click("layout2");
        Host.click("select3"); // "always": full screen changes nothing
        assertEquals(3, prefs.getInt("swipe_time", 0));
        app.sendBroadcast(new Intent(Intent.ACTION_CLOSE_SYSTEM_DIALOGS));
        Host.settle();
        Host.resize(screen, 0, 470);
        assertNotNull(Host.find("swipe3_1"));
    }
}
