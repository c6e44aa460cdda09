/*
 * Robolectric tests that drive the screen filter through the app's settings, its notification, the
 * home-screen shortcut and the panel. After each step they check the "filter_dousatyuu"
 * preference, the colour and alpha of the tint views and the text of the "Screen filter"
 * notification. Every action passes through Host, which settles the looper, services and
 * activities before the asserts run.
 */
package jp.gartenia.android.swipe_plus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.app.Notification;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The screen filter: its settings screen, the tinted overlay, its notification and the other switches. */
@RunWith(RobolectricTestRunner.class)
public class FilterTest {
    /**
     * JUnit builds a new instance for each test method, so Host.start resets Host's services,
     * activities and notifications before every test.
     */
    private final Application app = Host.start();
    private final SharedPreferences prefs = app.getSharedPreferences("swipe", 0);

    /**
     * Leaving for home is simulated by the broadcast the system sends when its dialogs close, and
     * settle lets the app's receivers run.
     */
    private void home() {
        app.sendBroadcast(new Intent(Intent.ACTION_CLOSE_SYSTEM_DIALOGS));
        Host.settle();
    }

    /** A later launch of the app, then the settings' "Screen filter" row. */
    private void openFilterSettings() {
        Host.launch();
        home();
        Host.launch();
        Host.click("layout10");
    }

    private static int tint() {
        View tint = Host.find("zentai");
        // The two tint views must move together, so the helper fails as soon as their alphas
        // differ; it then reads the colour from zentai alone, which must have a ColorDrawable
        // background or the cast throws.
        assertEquals(tint.getAlpha(), Host.find("zentai2").getAlpha(), 0);
        return ((ColorDrawable) tint.getBackground()).getColor();
    }

    private static Notification filterNotification() {
        for (Notification n : Host.notifications()) {
            // String.valueOf turns a missing title into "null", so a notification without a title
            // never matches.
            if ("Screen filter".equals(String.valueOf(n.extras.getCharSequence(Notification.EXTRA_TITLE)))) {
                return n;
            }
        }
        return null;
    }

    /**
     * This helper expects the filter notification to be posted; if none is found,
     * filterNotification returns null and this line throws a NullPointerException.
     */
    private static String filterText() {
        return String.valueOf(filterNotification().extras.getCharSequence(Notification.EXTRA_TEXT));
    }

    @Test
    public void settingsTurnTheTintOnInTheChosenColourAndOpacityWithItsNotification() {
        openFilterSettings();
        Host.click("layout2"); // filter on
        assertTrue(prefs.getBoolean("filter_dousatyuu", false));
        assertEquals(0xffe35d00, tint()); // colour 3, seeded
        assertEquals(0.20f, Host.find("zentai").getAlpha(), 0.001);
        assertNull(filterNotification());
        // Without its notification the filter keeps the foreground state its helper handed over.
        org.robolectric.shadows.ShadowService filter = org.robolectric.Shadows.shadowOf(Host.service(FilterService.class));
        // The id 888 is the foreground notification id the service still holds while no filter
        // notification is posted.
        assertEquals(888, filter.getLastForegroundNotificationId());
        assertFalse(filter.isForegroundStopped());

        Host.click("layout1"); // colour and strength
        Host.click("filter_layout6");
        ((SeekBar) Host.find("slider")).setProgress(60);
        Host.settle();
        assertEquals("60", ((TextView) Host.find("slider_suuti")).getText().toString());
        Host.click("button1"); // OK
        // After OK closes the dialog, find no longer sees the slider and returns null.
        assertNull(Host.find("slider"));
        assertEquals(6, prefs.getInt("filter_num", 0));
        assertEquals(0xff187e00, tint());
        assertEquals(0.60f, Host.find("zentai").getAlpha(), 0.001);

        Host.click("layout3"); // notification on
        assertTrue(prefs.getBoolean("filter_notifi", false));
        assertEquals("Filter is on. Tap to turn it off.", filterText());

        Host.click("layout3"); // notification off: the tint stays
        assertNull(filterNotification());
        assertNotNull(Host.find("zentai"));
        Host.click("layout2"); // filter off: the service goes with its overlay
        assertNull(Host.service(FilterService.class));
        assertNull(Host.find("zentai"));
    }

    @Test
    public void notificationShortcutAndPanelButtonFlipTheFilter() throws Exception {
        // commit writes synchronously, so the launch on the next line already reads both flags.
        prefs.edit().putBoolean("syokaikidou", true).putBoolean("filter_notifi", true).commit();
        Host.launch(); // the launch starts the filter's service for its notification
        home();
        assertEquals("Filter is off. Tap to turn it on.", filterText());

        // send can throw PendingIntent.CanceledException, which is why the test declares throws
        // Exception.
        filterNotification().contentIntent.send(); // FilterMainActivity2
        Host.settle();
        assertTrue(prefs.getBoolean("filter_dousatyuu", false));
        assertEquals(0xffe35d00, tint());
        assertEquals("Filter is on. Tap to turn it off.", filterText());

        app.startActivity(new Intent(app, Filter_shortcut.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        Host.settle(); // the home-screen shortcut: off, through StopService
        assertFalse(prefs.getBoolean("filter_dousatyuu", true));
        assertNull(Host.find("zentai"));
        assertEquals("Filter is off. Tap to turn it on.", filterText());

        // The finger goes down 2 px from the left edge of swipe3_1's window and is lifted at x
        // 150, which opens the panel.
        Host.drag(Host.find("swipe3_1").getRootView(), 2, 60, 150, 60); // the panel
        Host.click("button5");
        assertTrue(prefs.getBoolean("filter_dousatyuu", false));
        assertEquals(0xffe35d00, tint());
    }

    @Test
    public void switchingOffWithoutARunningFilterStartsNoFilter() {
        // The preference claims the filter is on while no FilterService exists, so the shortcut
        // has nothing to stop.
        prefs.edit().putBoolean("syokaikidou", true).putBoolean("filter_dousatyuu", true).commit();
        app.startActivity(new Intent(app, Filter_shortcut.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        Host.settle();
        assertFalse(prefs.getBoolean("filter_dousatyuu", true));
        assertNull(Host.service(FilterService.class)); // StopService only binds a running filter
    }
}
