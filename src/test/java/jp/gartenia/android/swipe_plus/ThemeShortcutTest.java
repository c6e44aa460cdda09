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
        assertEquals(1, new AppPreferences(app).getInt("theme", 1));

        Host.click("layout4");
        page("Blue");
        Host.click("button1");
        assertEquals(2, new AppPreferences(app).getInt("theme", 1));
        Host.back();
        swipe();
        assertEquals(R.drawable.circle_button_blue, drawn("circle_button1"));
        assertEquals(R.drawable.close_kado_blue, drawn("close_kado"));
        Host.click("button2");
        assertEquals(R.drawable.title_banner, drawn("img_banner"));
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
    public void swipeShortcutOpensThePanelOnceOverlaysAreAllowed() {
        Host.back(); // to the home screen
        Intent icon = new Intent(Intent.ACTION_VIEW).setClassName(app, Swipe_shortcut.class.getName())
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        ShadowSettings.setCanDrawOverlays(false);
        app.startActivity(icon);
        Host.settle();
        assertNotNull(Host.activity(OverlayPermission.class));
        assertNull(panel());

        ShadowSettings.setCanDrawOverlays(true);
        app.startActivity(icon);
        Host.settle();
        assertNotNull(panel());
        assertTrue(Host.activity(Swipe_shortcut.class).isFinishing());
    }

    /** Flicks the theme pager to the left until that theme's page is shown. */
    private static void page(String name) {
        for (int i = 0; i < 14 && !name.equals(((TextView) Host.find("theme_name_text")).getText().toString()); i++) {
            View pager = Host.find("awesomepager");
            Host.drag(pager, pager.getWidth() - 10, 100, 10, 100);
        }
        assertEquals(name, ((TextView) Host.find("theme_name_text")).getText().toString());
    }

    private static int drawn(String id) {
        return shadowOf(((ImageView) Host.find(id)).getDrawable()).getCreatedFromResId();
    }
}
