/*
 * Robolectric tests of the launcher icon path. A launch with syokaikidou unset or false stores
 * seed values and screen metrics, starts the zone services and their notification, and opens
 * TutolialActivity. A launch after that opens SetteiActivity. Tests set syokaikidou back to false
 * to replay the first launch within one test. The tutorial animates and polls on real timers, so
 * tests settle for the stated delays and count live Timer threads to prove that demos were
 * cancelled.
 */
package jp.gartenia.android.swipe_plus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.view.View;

import net.grandcentrix.tray.AppPreferences;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The launcher icon: first launch (seeds, swipe zones, notification, tutorial) and later launches (settings). */
@RunWith(RobolectricTestRunner.class)
public class LaunchTest {
    private final Application app = Host.start();
    private final SharedPreferences prefs = app.getSharedPreferences("swipe", 0);

    @Test
    public void firstLaunchSeedsStartsTheZonesAndNotificationAndOpensTheTutorial() {
        // Two installed apps give the booster seeding something to register. Each preference key
        // is the package name followed by the label.
        Host.install("com.example.mail", "Mail", Color.BLUE);
        Host.install("com.example.maps", "Maps", Color.GREEN);
        Host.launch();
        Host.settle(1000); // the title slides in at 0.6 s, the text at 1.1 s, the play button at 1.8 s

        assertTrue(prefs.getBoolean("syokaikidou", false));
        // The emulated screen here is 320 x 470 at 160 dpi, and the stored metrics and device
        // texts must match it.
        assertEquals(3, prefs.getInt("swipe_ryouiki_size", 0));
        assertEquals(320, prefs.getInt("metrics_width", 0));
        assertEquals(470, prefs.getInt("metrics_height", 0));
        assertEquals("320 x 470", prefs.getString("device_text4", null));
        assertEquals("160 dpi", prefs.getString("device_text5", null));
        assertFalse(prefs.getBoolean("com.example.mailMail", true)); // registered for the booster, not excluded
        assertFalse(prefs.getBoolean("com.example.mapsMaps", true));

        assertNull(Host.service(NotifiPhantomService.class)); // it handed over to LayerService2
        assertNotNull(Host.service(LayerService2.class));
        assertNotNull(Host.service(ActiveService.class));
        Notification n = Host.notifications().get(0);
        assertEquals(Notification.PRIORITY_MIN, n.priority);
        assertTrue((n.flags & Notification.FLAG_FOREGROUND_SERVICE) != 0);
        // Integer division gives the sizes: 320 / 17 = 18 px wide and 470 / 6 = 78 px high.
        View zone = Host.find("swipe3_1"); // seeded: zones 1 and 2, bottom-left and bottom-right, 1/17 x 1/6 of the screen
        assertEquals(320 / 17, zone.getLayoutParams().width);
        assertEquals(470 / 6, zone.getLayoutParams().height);
        // Two seeded zones give four zone views, swipe3_1 to swipe3_4. swipe3_5 belongs to zone 3,
        // which is not seeded.
        for (String id : new String[] {"swipe3_2", "swipe3_3", "swipe3_4"}) {
            assertNotNull(id, Host.find(id));
        }
        assertNull(Host.find("swipe3_5"));

        TutolialActivity tutorial = Host.activity(TutolialActivity.class);
        assertFalse(tutorial.isFinishing());
        assertTrue(Host.texts(tutorial.getWindow().getDecorView()).contains("Welcome"));
        for (String id : new String[] {"title", "welcom_text1", "tuto_play"}) {
            assertNotNull(id, Host.find(id));
        }
        // The launched FullscreenActivity must be destroyed once it has handed over to the
        // tutorial.
        assertTrue(Host.activity(FullscreenActivity.class).isDestroyed());
    }

    @Test
    public void laterLaunchOpensTheSettingsWithItsRowsAndSwitch() {
        Host.launch();
        app.sendBroadcast(new Intent(Intent.ACTION_CLOSE_SYSTEM_DIALOGS)); // Home: the tutorial ends
        Host.settle();
        Host.launch();

        // Once syokaikidou is set, a second launch opens the settings and the tutorial stays
        // destroyed.
        SetteiActivity settings = Host.activity(SetteiActivity.class);
        assertFalse(settings.isFinishing());
        assertTrue(Host.activity(TutolialActivity.class).isDestroyed());
        String texts = Host.texts(settings.getWindow().getDecorView());
        for (String row : new String[] {"Swipe panel", "Swipe settings", "Memory booster", "Theme", "Temperature unit",
                "Home screen shortcuts", "Screenshot settings", "Screen filter", "More apps", "v 1.0"}) {
            assertTrue(row, texts.contains(row));
        }
        // The switch shows the onswitch drawable because the swipe is running.
        assertEquals(R.drawable.onswitch, shadowOf(((android.widget.ImageView) Host.find("dousa_onoff")).getDrawable())
                .getCreatedFromResId());
        assertNull(Host.activity(Review.class)); // not before a day has passed
        assertNotNull(Host.find("swipe3_1"));
    }

    @Test
    public void playShowsTheSwipeDemoAndDoneComesOnceThePanelRuns() throws Exception {
        Host.launch();
        Host.settle(500);
        Host.click("tuto_play"); // the play button answers from 2.3 s on
        Host.settle(1000);
        for (String id : new String[] {"tuto_swipe_left", "tuto_swipe_right", "tuto_swipe_setsumei", "hand"}) {
            assertNotNull(id, Host.find(id));
        }
        // button1 (Done) must not appear until the panel has been opened.
        assertNull(Host.find("button1"));

        Host.drag(Host.find("swipe3_1").getRootView(), 2, 60, 150, 60); // a swipe to the right on the bottom-left zone
        Thread.sleep(500); // the tutorial looks for the panel every 0.4 s
        Host.settle();
        // A drag on the zone's root view opens the panel. The zone view is then hidden, and
        // pressing Done ends the tutorial and shows the zones again.
        assertNotNull(Host.service(SwipeService.class));
        assertNull(Host.find("swipe3_1")); // hidden under the panel
        Host.click("button1");
        assertTrue(Host.activity(TutolialActivity.class).isDestroyed());
        assertNotNull(Host.find("swipe3_1")); // the tutorial shows the zones as it goes
    }

    /** The tutorial's live timer threads. */
    private static int timers() throws InterruptedException {
        Thread.sleep(100); // a cancelled timer's thread ends
        int n = 0;
        for (Thread t : Thread.getAllStackTraces().keySet()) {
            n += t.getName().startsWith("Timer-") && t.isAlive() ? 1 : 0;
        }
        return n;
    }

    @Test
    public void playTappedTwiceOrLeftAtOnceLeavesNoDemoRunning() throws Exception {
        Host.launch();
        Host.settle(500);
        int before = timers();
        Host.click("tuto_play");
        Host.click("tuto_play"); // again: one look and one demo
        // Two taps must add exactly two threads, not four.
        assertEquals(before + 2, timers());
        app.sendBroadcast(new Intent(Intent.ACTION_CLOSE_SYSTEM_DIALOGS)); // Home
        Host.settle();
        // After Home, every timer the tutorial started must be gone.
        assertEquals(before, timers());

        // Resetting syokaikidou replays the first launch. performClick with no settle lets Home
        // arrive before the demo has started, and no timer may be left.
        prefs.edit().putBoolean("syokaikidou", false).commit();
        Host.launch();
        Host.settle(500);
        Host.find("tuto_play").performClick();
        app.sendBroadcast(new Intent(Intent.ACTION_CLOSE_SYSTEM_DIALOGS)); // Home before the demo starts
        Host.settle();
        assertEquals(before, timers());
    }

    @Test
    public void skipOrHomeEndsTheTutorial() {
        Host.launch();
        // Either skip or Home ends the tutorial, and Home leaves the zones in place.
        Host.click("skip");
        assertTrue(Host.activity(TutolialActivity.class).isDestroyed());

        prefs.edit().putBoolean("syokaikidou", false).commit();
        Host.launch();
        app.sendBroadcast(new Intent(Intent.ACTION_CLOSE_SYSTEM_DIALOGS));
        Host.settle();
        assertTrue(Host.activity(TutolialActivity.class).isDestroyed());
        assertNotNull(Host.find("swipe3_1")); // the zones stay
    }

    @Test
    public void launchKeepsStoredValuesAndResetsOnlyThePerLaunchFlags() {
        // Seeds values a launch must keep (size 5, zone 3 on, the mail exclusion) and per-launch
        // flags it must reset: boost_syorityuu goes back to false and capture_swipe_yuukou_ok back
        // to true. A Tray theme of 0 must become 1.
        prefs.edit().putInt("swipe_ryouiki_size", 5).putBoolean("swipe_ryouiki_yuukou3", true)
                .putBoolean("com.example.mailMail", true).putBoolean("boost_syorityuu", true)
                .putBoolean("capture_swipe_yuukou_ok", false).commit();
        new AppPreferences(app).put("theme", 0); // an unset theme
        Host.install("com.example.mail", "Mail", Color.BLUE);
        Host.launch();

        assertEquals(5, prefs.getInt("swipe_ryouiki_size", 0));
        assertTrue(prefs.getBoolean("com.example.mailMail", false)); // the user's exclusion stays
        assertFalse(prefs.getBoolean("boost_syorityuu", true));
        assertTrue(prefs.getBoolean("capture_swipe_yuukou_ok", false));
        assertEquals(1, new AppPreferences(app).getInt("theme", 0));
        // Size 5 gives 320 / 14 = 22 px wide for zone 1. Zone 3 on the left edge is 470 / 2 = 235
        // px high.
        assertEquals(320 / 14, Host.find("swipe3_1").getLayoutParams().width); // size 5
        assertEquals(470 / 2, Host.find("swipe3_5").getLayoutParams().height); // zone 3 on the left edge
    }
}
