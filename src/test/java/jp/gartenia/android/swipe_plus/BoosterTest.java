/*
 * Exercises the memory booster end to end: opening the panel by a swipe on the bottom-left zone,
 * boosting from panel button 1 or from the home-screen shortcut, and reading the result window's
 * text and the processes left running. phone() builds a device whose numbers make every expected
 * result computable. Ending Mail and Maps, for example, frees 320 MB of the 574 MB free, shown as
 * 55%. Other tests cover the overlay permission, windows refused by the system, all-apps mode,
 * exclusions, the rounding of small gains and the back key. The helpers poll because the boost's
 * worker runs on real time.
 */
package jp.gartenia.android.swipe_plus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager.RunningAppProcessInfo;
import android.app.Application;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowWindowManagerImpl;

/** Jobs 4 and 5: a memory boost from the panel and from the home-screen shortcut, and the rules they rest on. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class BoosterTest {
    /**
     * This app's own package, run as a cached process in two tests to check that the booster
     * spares it in both target modes.
     */
    static final String OWN = "jp.gartenia.android.swipe_plus";

    /** 1024 MB free before these apps: Mail (120 MB, cached) and Maps (200 MB, service) in the background,
     * Music (80 MB) in the foreground, Sync (50 MB, cached) without a launcher entry. */
    static Application phone() {
        Application app = Host.start();
        Host.install("com.example.mail", "Mail", Color.RED, Intent.CATEGORY_LAUNCHER);
        Host.install("com.example.maps", "Maps", Color.BLUE, Intent.CATEGORY_LAUNCHER);
        Host.install("com.example.music", "Music", Color.GREEN, Intent.CATEGORY_LAUNCHER);
        Host.install("com.example.sync", "Sync", Color.GRAY);
        // Importance decides what a boost may end: the cached and service processes can go, while
        // the foreground Music stays in every test here.
        Host.run("com.example.mail", 120, RunningAppProcessInfo.IMPORTANCE_CACHED);
        Host.run("com.example.maps", 200, RunningAppProcessInfo.IMPORTANCE_SERVICE);
        Host.run("com.example.music", 80, RunningAppProcessInfo.IMPORTANCE_FOREGROUND);
        // Sync is cached, but it has no launcher entry, so launcher-mode boosts leave it running.
        Host.run("com.example.sync", 50, RunningAppProcessInfo.IMPORTANCE_CACHED);
        return app;
    }

    /** Swipes right on the bottom-left zone: the panel opens. */
    static void openPanel() {
        // The zone's root view receives the touches, so they pass through the window's full touch
        // handling.
        View zone = Host.find("swipe3_1").getRootView();
        long t = SystemClock.uptimeMillis();
        // The finger moves right from x 5 to x 120 at a constant y of 60, over 200 ms.
        zone.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 5, 60, 0));
        zone.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_MOVE, 60, 60, 0));
        zone.dispatchTouchEvent(MotionEvent.obtain(t, t + 200, MotionEvent.ACTION_UP, 120, 60, 0));
        Host.settle();
    }

    /** Lets the boost run until its result is shown: its worker keeps the animation up for two real seconds. */
    static String result() {
        // Each of at most 100 rounds advances the test clock 100 ms and also sleeps 50 ms of real
        // time, about five real seconds in all. The shadow clock alone would not end the worker's
        // real-time wait.
        for (int i = 0; i < 100 && Host.find("kekka") == null; i++) {
            Host.settle(100);
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        View result = Host.find("kekka");
        assertNotNull("no boost result", result);
        return Host.texts(result);
    }

    /** Panel button 1, then the boost runs to its result. */
    static String boostFromPanel() {
        openPanel();
        Host.click("button1");
        return result();
    }

    /** The booster's result window (its result stays invisible while the boost runs). */
    static View boosterWindow() {
        // Scans the overlay windows for the one holding kekka. If none is open it returns null,
        // and tapResult would then fail with a NullPointerException.
        for (View window : Host.overlays()) {
            if (window.findViewById(R.id.kekka) != null) {
                return window;
            }
        }
        return null;
    }

    static void tapResult() {
        View result = boosterWindow();
        long t = SystemClock.uptimeMillis();
        // A down and an up at the same point 50 ms apart make a tap on the result, which dismisses
        // it.
        result.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, 100, 0));
        result.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, 100, 100, 0));
        Host.settle();
    }

    /** Opens the home-screen "Memory booster" shortcut as the launcher does. */
    static void shortcut(Application app) {
        // The intent is started from the Application, not from an activity, so
        // FLAG_ACTIVITY_NEW_TASK is required.
        Intent intent = new Intent(Intent.ACTION_VIEW).setClassName(app, Booster_shortcut.class.getName());
        app.startActivity(intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        Host.settle(1000);
    }

    static int imageRes(String id) {
        return shadowOf(((ImageView) Host.find(id)).getDrawable()).getCreatedFromResId();
    }

    @Test
    public void boostFromThePanelEndsBackgroundAppsShowsTheGainAndClosesThePanel() {
        phone();
        Host.launch();
        openPanel();
        Host.find("button1").performClick();
        // Only 300 ms pass here, so the result is not shown yet and the spinning button can be
        // checked mid-boost.
        Host.settle(300); // the result comes 700 ms after the boost's work ends
        assertEquals(R.drawable.circle_button_2, imageRes("circle_button1")); // the button spins while boosting
        // 1024 minus the 450 MB of the four apps leaves 574 MB free; Mail's 120 MB plus Maps' 200
        // MB make 320 MB, and 320 / 574 is 55.7%, shown as 55%.
        assertEquals("320MB\nof memory freed\n55% more free memory\n", result());
        // Mail, cached, and Maps, a service, are ended; the foreground Music and the launcher-less
        // Sync remain.
        assertEquals(Arrays.asList("com.example.music", "com.example.sync"), Host.running());
        assertEquals(R.drawable.circle_button, imageRes("circle_button1")); // pulsed back through the bind
        tapResult();
        // Tapping the result closes the panel and stops BoosterService, while the zone window
        // swipe3_1 stays.
        assertNull(Host.find("button1"));
        assertNull(Host.service(BoosterService.class));
        assertNotNull(Host.find("swipe3_1"));
        // nothing left to end: the second boost says so
        assertEquals("Memory is already in good shape\n", boostFromPanel());
    }

    @Test
    public void boosterShortcutAsksForTheOverlayPermissionThenBoostsAndStartsTheZones() {
        Application app = phone();
        Host.launch();
        Host.launch(); // settings
        // layout1 on the settings screen turns the master switch off, which takes the zone windows
        // down; the shortcut is expected to bring them back.
        Host.click("layout1"); // master switch off
        assertNull(Host.find("swipe3_1"));
        // With drawing over other apps denied, the shortcut opens OverlayPermission and starts no
        // BoosterService2.
        ShadowSettings.setCanDrawOverlays(false);
        shortcut(app);
        assertNotNull(Host.activity(OverlayPermission.class));
        assertNull(Host.service(BoosterService2.class));
        ShadowSettings.setCanDrawOverlays(true);
        shortcut(app);
        SharedPreferences prefs = app.getSharedPreferences("swipe", 0);
        WindowManager.LayoutParams dim = Host.service(BoosterService2.class).filterLayoutParams; // its window is gone with the boost
        assertEquals(0, dim.y); // the dimming covers the screen below the status bar, not shifted off it
        // The dim is metrics_height minus status_bar_size tall, both read from the preferences, so
        // it fills exactly the space under the status bar.
        assertEquals(prefs.getInt("metrics_height", 0) - prefs.getInt("status_bar_size", 0), dim.height);
        assertNotNull(Host.find("swipe3_1"));
        assertNotNull(Host.service(LayerService2.class));
        assertEquals("320MB\nof memory freed\n55% more free memory\n", result());
        assertEquals(Arrays.asList("com.example.music", "com.example.sync"), Host.running());
        // After the fade and self-stop, boost_syorityuu must read false even with a true default,
        // so the running flag was cleared; the zones and LayerService2 stay up.
        Host.settle(3500); // the result fades and the booster stops itself
        assertNull(Host.service(BoosterService2.class));
        assertNull(Host.find("kekka"));
        assertFalse(prefs.getBoolean("boost_syorityuu", true));
        assertNotNull(Host.find("swipe3_1"));
        assertNotNull(Host.service(LayerService2.class));
    }

    /** The phone refuses the app's windows while refused is set, as it does once the overlay permission is taken back. */
    @Implements(className = "android.view.WindowManagerImpl", isInAndroidSdk = false)
    public static class RefusedWindows extends ShadowWindowManagerImpl {
        /**
         * Static, so a test can turn refusal on just around one click and off again before later
         * windows open.
         */
        static boolean refused;

        @Implementation
        @Override
        public void addView(View view, ViewGroup.LayoutParams params) {
            // Only window types at or above FIRST_SYSTEM_WINDOW are refused, which includes the
            // overlay types; ordinary windows still open.
            if (refused && ((WindowManager.LayoutParams) params).type >= WindowManager.LayoutParams.FIRST_SYSTEM_WINDOW) {
                // BadTokenException is the exception type the platform's addView raises for a
                // window it refuses.
                throw new WindowManager.BadTokenException("permission denied for window type " + ((WindowManager.LayoutParams) params).type);
            }
            super.addView(view, params);
        }
    }

    @Test
    @Config(shadows = RefusedWindows.class)
    public void aBoostWhoseWindowsAreRefusedStopsAndTheNextBoostRuns() {
        Application app = phone();
        SharedPreferences prefs = app.getSharedPreferences("swipe", 0);
        Host.launch();
        openPanel();
        RefusedWindows.refused = true;
        Host.click("button1");
        RefusedWindows.refused = false;
        // The refused boost must leave neither its service nor a true boost_syorityuu behind, so
        // that the next click below runs a full boost.
        assertNull(Host.service(BoosterService.class));
        assertFalse(prefs.getBoolean("boost_syorityuu", true));
        Host.click("button1");
        assertEquals("320MB\nof memory freed\n55% more free memory\n", result());
        tapResult();

        // The same check on the shortcut's path, through BoosterService2.
        RefusedWindows.refused = true;
        shortcut(app);
        RefusedWindows.refused = false;
        assertNull(Host.service(BoosterService2.class));
        assertFalse(prefs.getBoolean("boost_syorityuu", true));
    }

    @Test
    public void allAppsModeEndsProcessesByNameButSparesExclusionsAndThisApp() {
        Application app = phone();
        Host.run(OWN, 30, RunningAppProcessInfo.IMPORTANCE_CACHED);
        Host.launch();
        // All-apps mode with one exclusion, Mail, stored as its package name followed by its
        // label.
        app.getSharedPreferences("swipe", 0).edit().putBoolean("booster_taisyou_lanch", false)
                .putInt("jyogaisuu2", 1).putBoolean("com.example.mailMail", true).apply();
        // With this app's 30 MB running, 1024 minus 480 leaves 544 MB free. Maps' 200 MB plus
        // Sync's 50 MB make 250 MB, and 250 / 544 is 45.9%, shown as 45%; Mail is excluded and
        // Music is in the foreground.
        assertEquals("250MB\nof memory freed\n45% more free memory\n", boostFromPanel());
        assertEquals(Arrays.asList("com.example.mail", "com.example.music", OWN), Host.running());
    }

    @Test
    public void shortcutBoostSparesLauncherExclusionsAndRecordsNewApps() {
        Application app = phone();
        Host.run(OWN, 30, RunningAppProcessInfo.IMPORTANCE_CACHED);
        Host.launch();
        // News is installed after launch, so it has no exclusion entry yet.
        Host.install("com.example.news", "News", Color.YELLOW, Intent.CATEGORY_LAUNCHER);
        Host.run("com.example.news", 40, RunningAppProcessInfo.IMPORTANCE_CACHED);
        SharedPreferences prefs = app.getSharedPreferences("swipe", 0);
        prefs.edit().putInt("jyogaisuu1", 1).putBoolean("com.example.mapsMaps", true).apply();
        shortcut(app);
        // 1024 minus 520 MB leaves 504 MB free. Maps is excluded, Music is foreground, and Sync
        // and this app are spared, so Mail's 120 MB plus News' 40 MB make 160 MB; 160 / 504 is
        // 31.7%, shown as 31%.
        assertEquals("160MB\nof memory freed\n31% more free memory\n", result());
        assertEquals(Arrays.asList("com.example.maps", "com.example.music", "com.example.sync", OWN), Host.running());
        // Read with a true default, false proves the boost wrote the entry for News.
        assertFalse(prefs.getBoolean("com.example.newsNews", true)); // a new app is recorded as not excluded
    }

    @Test
    public void smallGainsReadAsGoodShapeAndShownGainsAsAtLeastOnePercent() {
        // Only Clock runs, so free memory is 1024 MB minus Clock's size.
        Host.start();
        Host.install("com.example.clock", "Clock", Color.BLACK, Intent.CATEGORY_LAUNCHER);
        Host.run("com.example.clock", 9, RunningAppProcessInfo.IMPORTANCE_CACHED);
        Host.launch();
        // 9 MB freed out of 1015 MB free is reported as good shape, with no figure.
        assertEquals("Memory is already in good shape\n", boostFromPanel());
        tapResult();
        Host.run("com.example.clock", 10, RunningAppProcessInfo.IMPORTANCE_CACHED); // 10 of 1014 MB is under 1 %
        // 10 MB is 0.99% of 1014 MB, yet the text says 1%: a gain that is shown is raised to at
        // least one percent.
        assertEquals("10MB\nof memory freed\n1% more free memory\n", boostFromPanel());
    }

    @Test
    public void backClosesTheBoostOnlyOnceTheResultIsShown() {
        phone();
        Host.launch();
        openPanel();
        Host.click("button1");
        View booster = boosterWindow();
        // Back during the animation is ignored: the service is still present once the result
        // appears.
        booster.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        result();
        assertNotNull(Host.service(BoosterService.class));
        // The same key after the result has appeared closes the booster and the panel.
        booster.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        Host.settle();
        assertNull(Host.service(BoosterService.class));
        assertNull(Host.find("button1"));
    }
}
