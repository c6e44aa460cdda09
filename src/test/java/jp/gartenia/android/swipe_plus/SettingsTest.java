/*
 * Drives the settings screen in Robolectric through Host and checks what each tap changes in the
 * "swipe" preferences, the running services and the overlay windows. Each test gets the app from
 * the field initializer and reaches SetteiActivity through openSettings: a launch, a Home
 * broadcast, then a second launch. After that the tests tap views by id name and settle before
 * checking. Most tests turn on the master switch row "layout1". Turning it off must stop
 * LayerService2 and FilterService and take every zone view away, and turning it on must bring them
 * back. screenOff runs after every test so no LayerService2 timer carries into the next one.
 */
package jp.gartenia.android.swipe_plus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;

/** The settings hub: its rows, the master on/off switch, the temperature unit and the review prompt. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
    /**
     * JUnit builds a new instance for each test method, so Host.start runs once per test, before
     * the test body.
     */
    private final Application app = Host.start();
    /**
     * Mode 0 is MODE_PRIVATE. The tests seed this file with commit, not apply, so the write has
     * landed before the app reads it.
     */
    private final SharedPreferences prefs = app.getSharedPreferences("swipe", 0);

    /** The screen goes off at the end: LayerService2's home poll stops, as its timer would outlive the test. */
    @After
    public void screenOff() {
        app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        Host.settle(0);
    }

    /** A later launch: the first one's tutorial left with Home, then the icon again. */
    private SetteiActivity openSettings() {
        Host.launch();
        app.sendBroadcast(new Intent(Intent.ACTION_CLOSE_SYSTEM_DIALOGS));
        Host.settle();
        Host.launch();
        // Callers mostly ignore the returned activity and keep working through Host.click by id
        // name.
        return Host.activity(SetteiActivity.class);
    }

    /**
     * Compares the resource id the switch image was created from, so R.drawable.onswitch and
     * offswitch are told apart without comparing pixels. A view that is not an ImageView fails the
     * cast.
     */
    private static int switchImage() {
        return shadowOf(((ImageView) Host.find("dousa_onoff")).getDrawable()).getCreatedFromResId();
    }

    @Test
    public void masterSwitchTakesTheZonesAndFilterAwayAndASecondTapBringsThemBack() {
        // With filter_dousatyuu already true at launch, FilterService starts too, which gives the
        // switch a second service to stop.
        prefs.edit().putBoolean("filter_dousatyuu", true).commit();
        openSettings();
        assertNotNull(Host.service(FilterService.class));

        Host.click("layout1");
        // The default passed to getBoolean is the opposite of the expected value, so a key that
        // was never written fails the check instead of passing.
        assertFalse(prefs.getBoolean("dousatyuu", true));
        assertEquals(R.drawable.offswitch, switchImage());
        assertNull(Host.service(LayerService2.class));
        assertNull(Host.service(FilterService.class));
        assertNull(Host.find("swipe3_1"));

        Host.click("layout1");
        assertTrue(prefs.getBoolean("dousatyuu", false));
        assertEquals(R.drawable.onswitch, switchImage());
        assertNotNull(Host.service(FilterService.class));
        app.sendBroadcast(new Intent(Intent.ACTION_CLOSE_SYSTEM_DIALOGS)); // Home: leaving the settings shows the zones
        Host.settle();
        assertEquals(1 + 4 + 2, Host.overlays().size()); // LayerService2's size window and zones, the filter's two
        assertNotNull(Host.find("swipe3_1"));

        // This launch returns to the settings hub, where layout1 can be tapped again.
        Host.launch();
        Host.click("layout1"); // off again: every zone goes with the service
        assertNull(Host.find("swipe3_1"));
    }

    @Test
    public void aShortcutTappedWhileSwitchedOffSwitchesTheAppBackOn() {
        // Each shortcut activity is tried in turn, starting from the same switched-off state.
        Class<?>[] shortcuts = {Swipe_shortcut.class, Filter_shortcut.class, Screenshot_shortcut.class};
        openSettings();
        for (Class<?> shortcut : shortcuts) {
            Host.click("layout1"); // off
            app.sendBroadcast(new Intent(Intent.ACTION_CLOSE_SYSTEM_DIALOGS)); // Home
            Host.settle();
            // FLAG_ACTIVITY_NEW_TASK is needed because the activity is started from the
            // application context, not from an Activity.
            app.startActivity(new Intent(app, shortcut).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
            Host.settle();
            app.sendBroadcast(new Intent(Intent.ACTION_CLOSE_SYSTEM_DIALOGS)); // the panel or dialog it opened closes
            Host.settle();
            assertNotNull(shortcut.getName(), Host.service(LayerService2.class));
            assertTrue(shortcut.getName(), Host.overlaysWith(R.id.swipe3_1) <= 1); // no set left behind by a service that is gone
            // The relaunch at the end of each pass puts the settings hub back, so the next pass
            // can find layout1.
            Host.launch();
        }
        Host.click("layout1");
        // After the loop the app is on, so this last tap switches it off, and no overlay may still
        // hold swipe3_1.
        assertEquals(0, Host.overlaysWith(R.id.swipe3_1));
    }

    @Test
    public void switchStillTurnsOffWhenTheZoneServiceIsNotConnected() {
        openSettings();
        Host.kill(LayerService2.class); // the system took it down: the settings hold no service
        // The tap must still write the preference and swap the image with no connected
        // LayerService2.
        Host.click("layout1");
        assertFalse(prefs.getBoolean("dousatyuu", true));
        assertEquals(R.drawable.offswitch, switchImage());
    }

    @Test
    public void inHomeOnlyModeTheSwitchCancelsThePollAndTheNewZoneServiceTakesItUp() throws Exception {
        // swipe_time 1 is the home-screen-only mode. With a launcher activity put in front,
        // LayerService2 schedules its home poll as an alarm.
        prefs.edit().putInt("swipe_time", 1).commit();
        Host.front("com.android.launcher3", "com.android.launcher3.Launcher");
        openSettings();
        ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
        // The poll can only be seen as the next scheduled alarm in ShadowAlarmManager.
        assertNotNull(alarms.peekNextScheduledAlarm());

        Host.click("layout1");
        // Switching off must cancel the pending alarm, not leave it to fire later.
        assertNull(alarms.peekNextScheduledAlarm());
        Host.click("layout1");
        Thread.sleep(100); // the new LayerService2 sets the alarm from an AsyncTask
        app.sendBroadcast(new Intent(Intent.ACTION_CLOSE_SYSTEM_DIALOGS));
        Host.settle();
        Thread.sleep(1100); // one look of the home poll
        Host.settle();
        assertNotNull(alarms.peekNextScheduledAlarm());
        assertEquals(1 + 4, Host.overlays().size()); // one set of zones, from the live service
    }

    @Test
    public void rowsOpenTheirScreensAndTheStore() {
        openSettings();
        // Parallel arrays: index i pairs a row id with the activity class that tapping the row
        // must open.
        String[] rows = {"layout2", "layout3", "layout4", "layout7", "layout8", "layout10"};
        Class<?>[] screens = {SwipeSettingActivity.class, BoosterSettingActivity.class, ThemeSettingActivity.class,
                ShortcutCreateActivity.class, ScreenshotSettingActivity.class, FilterSettingActivity.class};
        for (int i = 0; i < rows.length; i++) {
            Host.click(rows[i]);
            // asSubclass narrows Class<?> so that Host.activity accepts it. It would throw
            // ClassCastException if a listed class were not an Activity.
            android.app.Activity screen = Host.activity(screens[i].asSubclass(android.app.Activity.class));
            assertNotNull(rows[i], screen);
            assertFalse(rows[i], screen.isFinishing());
            screen.finish(); // Back
            Host.settle();
        }
        // The store intent is read from the Robolectric shadow of the application, because the
        // store is not an activity of this app.
        Host.find("layout11").performClick();
        Intent store = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        // Only the scheme of the data URI is checked, so any market: link passes.
        assertEquals("market", store.getData().getScheme());
    }

    @Test
    public void temperatureUnitIsStoredAndThePanelShowsIt() {
        // The sticky battery broadcast is in place before launch, so the panel's later read gets
        // temperature 365, that is 36.5 °C. In Fahrenheit that is 36.5 × 9 / 5 + 32 = 97.7, the
        // value checked at the end.
        app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra("temperature", 365)
                .putExtra("level", 80).putExtra("scale", 100));
        openSettings();
        Host.click("layout6");
        // Before any choice, select1 carries radio_on, so Celsius is the starting unit.
        assertEquals(R.drawable.radio_on, shadowOf(((ImageView) Host.find("select1_img")).getDrawable()).getCreatedFromResId());
        Host.click("select2");
        assertFalse(prefs.getBoolean("temp_c", true));
        assertNull(Host.find("select2")); // the dialog closes

        // Reopening the dialog checks that the stored choice is shown: select2 is now the marked
        // radio.
        Host.click("layout6");
        assertEquals(R.drawable.radio_on, shadowOf(((ImageView) Host.find("select2_img")).getDrawable()).getCreatedFromResId());
        Host.click("select2"); // the unit already chosen: stays Fahrenheit
        assertFalse(prefs.getBoolean("temp_c", true));

        app.sendBroadcast(new Intent(Intent.ACTION_CLOSE_SYSTEM_DIALOGS));
        Host.settle();
        // A drag from x=2 to x=150 at y=60 across the window that holds swipe3_1 is the swipe that
        // opens the panel.
        Host.drag(Host.find("swipe3_1").getRootView(), 2, 60, 150, 60); // the panel
        assertEquals("\u00b0F", ((TextView) Host.find("circle_text4_2")).getText().toString());
        assertEquals("97.7", ((TextView) Host.find("circle_text4")).getText().toString()); // 36.5 \u00b0C, no CPU sensor
    }

    @Test
    public void reviewPromptComesAfterADayAndEitherButtonRecordsIt() {
        Host.launch();
        app.sendBroadcast(new Intent(Intent.ACTION_CLOSE_SYSTEM_DIALOGS));
        Host.settle();
        // Moves reviewtime back 25 hours: 25 × 3600 × 1000 = 90,000,000 ms, past one day, so the
        // next launch opens Review. The L suffix makes the product a long.
        prefs.edit().putLong("reviewtime", System.currentTimeMillis() - 25 * 3600 * 1000L).commit();
        Host.launch();
        Review review = Host.activity(Review.class);
        assertNotNull(review);
        review.onBackPressed(); // Back does not dismiss it
        Host.settle();
        assertFalse(review.isFinishing());
        Host.click("button2"); // rate now: the store opens
        assertTrue(prefs.getBoolean("reviewzumi", false));
        // isDestroyed, not just isFinishing: the tap has torn the activity down completely.
        assertTrue(review.isDestroyed());

        // Clearing reviewzumi while reviewtime stays old sets up the same prompt again, so the
        // other button can be tested.
        prefs.edit().putBoolean("reviewzumi", false).commit();
        app.sendBroadcast(new Intent(Intent.ACTION_CLOSE_SYSTEM_DIALOGS));
        Host.settle();
        Host.launch();
        Host.click("button1"); // no thanks
        assertTrue(prefs.getBoolean("reviewzumi", false));
        // Host.activity still returns the Review instance after it is gone, so the check is on its
        // destroyed state.
        assertTrue(Host.activity(Review.class).isDestroyed());

        app.sendBroadcast(new Intent(Intent.ACTION_CLOSE_SYSTEM_DIALOGS));
        Host.settle();
        Host.launch();
        assertTrue(Host.activity(Review.class).isDestroyed()); // not asked again
    }
}
