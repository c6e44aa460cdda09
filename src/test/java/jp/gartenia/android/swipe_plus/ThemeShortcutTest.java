/*
 * Covers the theme screen with its pager of named pages, and the shortcut screen, using Host taps,
 * drags and key events. The chosen theme is read back in two places. One is the Tray
 * AppPreferences key "theme". The other is the drawable resources of panel and monitor views after
 * swipe opens the panel. Shortcut installs are checked as INSTALL_SHORTCUT broadcasts collected
 * from the Robolectric shadow. setUp launches twice so each test begins on the settings hub.
 */
package jp.gartenia.android.swipe_plus;

import static jp.gartenia.android.swipe_plus.PanelTest.panel;
import static jp.gartenia.android.swipe_plus.PanelTest.swipe;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import net.grandcentrix.tray.AppPreferences;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowSettings;

/** Theme choice and home-screen shortcuts (job 27). */
@RunWith(RobolectricTestRunner.class)
public class ThemeShortcutTest {
    private Application app;

    @Before
    public void setUp() {
        app = Host.start();
        Host.launch();
        Host.launch(); // a later launch opens the settings hub
    }

    @Test
    public void confirmedThemeIsStoredAndDressesThePanelAndMonitors() {
        Host.click("layout4");
        page("Blue");
        assertEquals("Use this theme", ((TextView) Host.find("setting_text")).getText().toString());
        Host.back(); // leaving without confirming keeps the theme
        // With the getInt default of 1, this passes only if nothing other than theme 1 was stored.
        // Confirming Blue stores 2 and Emerald stores 7.
        assertEquals(1, new AppPreferences(app).getInt("theme", 1));

        Host.click("layout4");
        page("Blue");
        Host.click("button1");
        assertEquals(2, new AppPreferences(app).getInt("theme", 1));
        Host.back();
        swipe();
        // drawn compares the resource id each image was created from, so the blue variants are
        // checked without comparing pixels.
        assertEquals(R.drawable.circle_button_blue, drawn("circle_button1"));
        assertEquals(R.drawable.close_kado_blue, drawn("close_kado"));
        Host.click("button2");
        assertEquals(R.drawable.title_banner, drawn("img_banner"));
        // Back is delivered straight to the panel view, which lives in an overlay window rather
        // than an activity.
        Host.key(panel(), KeyEvent.KEYCODE_BACK);

        Host.launch();
        Host.click("layout4");
        page("Emerald");
        Host.click("button1");
        assertEquals(7, new AppPreferences(app).getInt("theme", 1));
        Host.back();
        swipe();
        assertEquals(R.drawable.circle_button_eme, drawn("circle_button9"));
        Host.click("button3");
        assertEquals(R.drawable.title_banner_green, drawn("img_banner"));
    }

    @Test
    public void pagesFlickedAwayLeaveThePager() {
        Host.click("layout4");
        page("Gray"); // the fourth page: the first is dropped
        View pager = Host.find("awesomepager");
        // Flicks right at most 14 times and stops as soon as Purple is shown. The bound keeps a
        // pager that never reaches it from looping forever.
        for (int i = 0; i < 14 && !"Purple".equals(((TextView) Host.find("theme_name_text")).getText().toString()); i++) {
            Host.drag(pager, 10, 100, pager.getWidth() - 10, 100); // back to the first
        }
        assertEquals("Purple", ((TextView) Host.find("theme_name_text")).getText().toString());
        assertTrue(((android.view.ViewGroup) pager).getChildCount() <= 5); // the page shown and two each side at most
    }

    @Test
    public void swipeShortcutOpensThePanelOnceOverlaysAreAllowed() {
        Host.back(); // to the home screen
        Intent icon = new Intent(Intent.ACTION_VIEW).setClassName(app, Swipe_shortcut.class.getName())
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // With canDrawOverlays reporting false, the shortcut must route to OverlayPermission and
        // open no panel.
        ShadowSettings.setCanDrawOverlays(false);
        app.startActivity(icon);
        Host.settle();
        assertNotNull(Host.activity(OverlayPermission.class));
        assertNull(panel());

        // The same intent runs again once the permission reads true. This time the panel opens and
        // Swipe_shortcut finishes itself.
        ShadowSettings.setCanDrawOverlays(true);
        app.startActivity(icon);
        Host.settle();
        assertNotNull(panel());
        assertTrue(Host.activity(Swipe_shortcut.class).isFinishing());
    }

    @Test
    public void eachShortcutDialogAsksTheLauncherToInstallItsShortcut() {
        Host.click("layout7"); // shortcuts
        Host.click("layout1");
        Host.key(Host.find("button1").getRootView(), KeyEvent.KEYCODE_BACK); // a slip: closed without adding
        assertNull(Host.find("button1"));
        assertTrue(installs().isEmpty());

        // Parallel arrays: for row i, opens[i] is the activity the installed intent must name and
        // names[i] is the label taken from the app's strings.
        String[] rows = {"layout1", "layout2", "layout3", "layout4", "layout5"};
        Class<?>[] opens = {Swipe_shortcut.class, Screenshot_shortcut.class, Clipboard_shortcut.class,
                Filter_shortcut.class, Booster_shortcut.class};
        String[] names = {app.getString(R.string.app_name), app.getString(R.string.te6), app.getString(R.string.te7),
                app.getString(R.string.te210), app.getString(R.string.te1)};
        for (int i = 0; i < rows.length; i++) {
            Host.click(rows[i]);
            Host.click("button1"); // add to the home screen
            assertNull(Host.find("button1")); // the dialog closes
            List<Intent> installs = installs();
            // installs() re-reads every broadcast so far, so after row i there must be exactly i +
            // 1, with the newest at index i. A second broadcast from one tap would break the
            // count.
            assertEquals(i + 1, installs.size());
            // EXTRA_SHORTCUT_INTENT holds the intent the home-screen icon will fire.
            Intent shortcut = installs.get(i).getParcelableExtra(Intent.EXTRA_SHORTCUT_INTENT);
            assertEquals(opens[i].getName(), shortcut.getComponent().getClassName());
            assertEquals(names[i], installs.get(i).getStringExtra(Intent.EXTRA_SHORTCUT_NAME));
        }
    }

    /** The install-shortcut requests broadcast so far. */
    private List<Intent> installs() {
        List<Intent> out = new ArrayList<>();
        for (Intent sent : shadowOf(app).getBroadcastIntents()) {
            // Filtering by action string drops every other broadcast the app or the test sent.
            if ("com.android.launcher.action.INSTALL_SHORTCUT".equals(sent.getAction())) {
                out.add(sent);
            }
        }
        return out;
    }

    /** Flicks the theme pager to the left until that theme's page is shown. */
    private static void page(String name) {
        // The pager is looked up again on each pass and flicked right to left at most 14 times.
        // The assert below fails the test if the name never came up.
        for (int i = 0; i < 14 && !name.equals(((TextView) Host.find("theme_name_text")).getText().toString()); i++) {
            View pager = Host.find("awesomepager");
            Host.drag(pager, pager.getWidth() - 10, 100, 10, 100);
        }
        assertEquals(name, ((TextView) Host.find("theme_name_text")).getText().toString());
    }

    /**
     * The resource id the view's drawable was created from, read through the Robolectric shadow. A
     * view that is not an ImageView fails the cast.
     */
    private static int drawn(String id) {
        return shadowOf(((ImageView) Host.find(id)).getDrawable()).getCreatedFromResId();
    }
}
