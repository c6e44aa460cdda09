/*
 * Robolectric tests that drive the app with broadcasts, service kills and alarm firings, then
 * check which zone views, services, preference values and notifications are left. Each test
 * instance gets its own Application from Host.start() and reads the "swipe" shared preferences
 * directly, both to seed earlier state and to check results. The app's timers and AsyncTasks run
 * on real threads, so the tests pair Thread.sleep with Host.settle before asserting. The @After
 * screen-off broadcast runs after every test.
 */
package jp.gartenia.android.swipe_plus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.AppOpsManager;
import android.app.Application;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Process;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;

/** Home-screen-only mode, the watchdog's restart, the restore at boot and after an update, the restart notification. */
@RunWith(RobolectricTestRunner.class)
public class KeepAliveTest {
    /**
     * The launcher activity that tests report as the front app for the launcher package. It is
     * also stored as class_name to stand for the home screen when usage access is gone.
     */
    private static final String LAUNCHER = "com.android.launcher3.Main";
    /**
     * Field initializers run once per test instance, so every test builds its own Application and
     * opens its own preferences.
     */
    private final Application app = Host.start();
    private final SharedPreferences prefs = app.getSharedPreferences("swipe", 0);

    /** The screen goes off at the end: LayerService2's home poll stops, as its timer would outlive the test. */
    @After
    public void screenOff() {
        app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        Host.settle(0);
    }

    /**
     * Simulates pressing Home by sending ACTION_CLOSE_SYSTEM_DIALOGS, then settles so the app has
     * handled the broadcast before the caller asserts.
     */
    private void home() {
        app.sendBroadcast(new Intent(Intent.ACTION_CLOSE_SYSTEM_DIALOGS));
        Host.settle();
    }

    /** What the app stored before: its seeds and the screen size, the swipe on, the given extras. */
    private void usedBefore() {
        prefs.edit().putBoolean("syokaikidou", true).putBoolean("dousatyuu", true).putInt("metrics_width", 320)
                .putInt("metrics_height", 470).putBoolean("swipe_ryouiki_yuukou1", true).commit();
    }

    /**
     * Polls up to 100 times, 20 ms apart, which is about 2 s, because the repeating alarm is
     * scheduled off the main thread. It returns null if no alarm appears, so a caller that
     * dereferences the result fails there.
     */
    private ShadowAlarmManager.ScheduledAlarm alarm() throws InterruptedException {
        ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
        for (int i = 0; i < 100 && alarms.peekNextScheduledAlarm() == null; i++) {
            Thread.sleep(20); // set from an AsyncTask
            Host.settle(0);
        }
        return alarms.peekNextScheduledAlarm();
    }

    /**
     * Sleeps just past one poll period, then settles for 200 ms, so at least one home poll has run
     * and its view changes are applied.
     */
    private static void tick() throws InterruptedException {
        Thread.sleep(1100); // the home poll looks every second
        Host.settle(200);
    }

    @Test
    public void homeOnlyModeShowsTheZonesOnTheHomeScreenAndTheAlarmRecordsTheFrontApp() throws Exception {
        // These tests set swipe_time to 1 for home-screen-only mode.
        prefs.edit().putInt("swipe_time", 1).commit();
        Host.front("com.android.launcher3", LAUNCHER);
        Host.launch();
        home();
        tick();
        assertNotNull(Host.find("swipe3_1"));

        // After one poll with a mail activity in front, both zone 1 and zone 3 views must be gone.
        Host.front("com.example.mail", "com.example.mail.Inbox");
        tick();
        assertNull(Host.find("swipe3_1"));
        assertNull(Host.find("swipe3_3"));

        ShadowAlarmManager.ScheduledAlarm alarm = alarm();
        // 700000 ms means the alarm repeats about every 11.7 minutes.
        assertEquals(700000, alarm.getIntervalMs());
        alarm.operation.send(); // the alarm goes off: MyAlarmService -> MyAlarmNotificationReceiver
        Thread.sleep(50);
        Host.settle();
        // Firing the alarm stores the current front activity as class_name, and MyAlarmService is
        // gone once its work is done.
        assertEquals("com.example.mail.Inbox", prefs.getString("class_name", null));
        assertNull(Host.service(MyAlarmService.class));

        // Going back to the launcher shows the zones again, so the home poll keeps running after
        // the alarm has fired.
        Host.front("com.android.launcher3", LAUNCHER);
        tick();
        assertNotNull(Host.find("swipe3_1"));
    }

    @Test
    public void aZoneServiceTakenDownInHomeOnlyModeShowsNoMoreZones() throws Exception {
        prefs.edit().putInt("swipe_time", 1).commit();
        Host.front("com.example.mail", "com.example.mail.Inbox");
        Host.launch();
        home();
        tick();
        assertNull(Host.find("swipe3_1"));
        // LayerService2 is killed while its zones are hidden, so the later switch to the launcher
        // tests that no orphaned poll brings them back.
        Host.kill(LayerService2.class);
        Host.front("com.android.launcher3", LAUNCHER);
        tick();
        assertNull(Host.find("swipe3_1")); // no poll is left to show the zones of a service that is gone
    }

    @Test
    public void withoutUsageAccessTheAlarmKeepsTheLastFrontApp() throws Exception {
        // Seeds an earlier use with the launcher stored as the last front app, then sets usage
        // stats access to MODE_IGNORED. The app cannot read that mail is really in front.
        usedBefore();
        prefs.edit().putInt("swipe_time", 1).putString("class_name", LAUNCHER).commit();
        AppOpsManager appOps = (AppOpsManager) app.getSystemService(Context.APP_OPS_SERVICE);
        shadowOf(appOps).setMode(AppOpsManager.OPSTR_GET_USAGE_STATS, Process.myUid(), app.getPackageName(),
                AppOpsManager.MODE_IGNORED); // the user took usage access back
        Host.front("com.example.mail", "com.example.mail.Inbox");
        Host.launch();
        home();
        tick();
        assertNotNull(Host.find("swipe3_1")); // the stored front app is the launcher

        // Sends the alarm action as a plain broadcast instead of through the scheduled
        // PendingIntent. Without usage access, class_name must keep its stored value.
        app.sendBroadcast(new Intent("jp.gartenia.android.swipe_plus_MyAlarmAction"));
        Host.settle();
        assertEquals(LAUNCHER, prefs.getString("class_name", null));
    }

    @Test
    public void theWatchdogsRestartBringsTheZoneServiceBack() throws Exception {
        Host.launch();
        home();
        // LayerService2 is killed first, which removes the zones. Killing ActiveService afterwards
        // is the step that must restart both services.
        Host.kill(LayerService2.class); // the system takes both down
        assertNull(Host.find("swipe3_1"));
        Host.kill(ActiveService.class);
        Thread.sleep(100); // the receiver looks again every 50 ms for 5 s
        Host.settle();
        assertNotNull(Host.service(LayerService2.class));
        assertNotNull(Host.service(ActiveService.class));
        assertNotNull(Host.find("swipe3_1"));
        // The restart must leave exactly one notification, not a second one beside the running
        // service's.
        assertEquals(1, Host.notifications().size());

        // Launching again opens the settings. Clicking layout1 there switches the app off, after
        // which killing ActiveService must not restart LayerService2.
        Host.launch();
        Host.click("layout1"); // switched off: no restart
        Host.kill(ActiveService.class);
        Thread.sleep(100);
        Host.settle();
        assertNull(Host.service(LayerService2.class));
    }

    @Test
    public void bootAndUpdateRestoreTheZonesAndTheFilterAsStored() throws Exception {
        // A boot before the app was ever opened starts nothing.
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED)); // before the app was ever opened
        Host.settle();
        assertNull(Host.service(LayerService2.class));

        // Seeds a filter with opacity 40 and hyoujityuu 7. Boot must reset hyoujityuu to 0 and
        // restore the zones and the filter. Opacity 40 shows up as an alpha of 40 / 100 = 0.4 on
        // zentai.
        usedBefore();
        prefs.edit().putBoolean("filter_dousatyuu", true).putInt("filter_num", 8).putInt("filter_opacity", 40)
                .putInt("swipe_time", 1).putInt("hyoujityuu", 7).commit();
        Host.front("com.android.launcher3", LAUNCHER);
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        Host.settle();
        assertEquals(0, prefs.getInt("hyoujityuu", -1));
        assertNotNull(Host.find("swipe3_1"));
        assertEquals(0.4f, Host.find("zentai").getAlpha(), 0.001);
        assertNotNull(alarm()); // home-screen-only mode polls the front app

        // With both services killed, ACTION_MY_PACKAGE_REPLACED must bring back the zones and the
        // filter view, as boot does.
        Host.kill(FilterService.class);
        Host.kill(LayerService2.class);
        app.sendBroadcast(new Intent(Intent.ACTION_MY_PACKAGE_REPLACED));
        Host.settle();
        assertNotNull(Host.find("swipe3_1"));
        assertNotNull(Host.find("zentai"));
    }

    /**
     * Starts LayerService2 while the app is switched off so the restart notification is posted. It
     * then returns the first notification whose content intent targets RestartService, or null if
     * there is none.
     */
    private Notification restartNotification() {
        app.startService(new Intent(app, LayerService2.class)); // a start while switched off, as ClipService's
        Host.settle();
        for (Notification n : Host.notifications()) {
            if (n.contentIntent != null && shadowOf(n.contentIntent).getSavedIntent().getComponent().getClassName()
                    .equals(RestartService.class.getName())) {
                return n;
            }
        }
        return null;
    }

    @Test
    public void restartNotificationOpensTheSettingsInFrontOrElseThePanel() throws Exception {
        // Launch, Home, then launch again reaches the settings screen.
        Host.launch();
        home();
        Host.launch();
        Host.click("layout1"); // switched off in the settings, which stay in front
        // The instance is kept so that a different SetteiActivity after the tap proves the
        // settings were opened again.
        SetteiActivity settings = Host.activity(SetteiActivity.class);
        Notification restart = restartNotification();
        assertEquals("Stopped. Tap to start again.", String.valueOf(restart.extras.getCharSequence(Notification.EXTRA_TEXT)));
        // With the settings in front, tapping sets dousatyuu back to true and reopens the settings
        // instead of the panel. RestartService ends once it has done this.
        restart.contentIntent.send();
        Host.settle();
        assertTrue(prefs.getBoolean("dousatyuu", false));
        assertTrue(Host.activity(SetteiActivity.class) != settings); // the settings again
        assertNull(Host.service(SwipeService.class));
        assertNull(Host.service(RestartService.class));

        // In the second round the settings are no longer in front, so the same tap opens the panel
        // (SwipeService) and removes the restart notification.
        Host.click("layout1"); // off again, then Home
        home();
        restartNotification().contentIntent.send();
        Host.settle();
        assertTrue(prefs.getBoolean("dousatyuu", false));
        assertNotNull(Host.service(SwipeService.class)); // the panel
        assertEquals(1, Host.notifications().size()); // the restart notification is gone
    }
}
