/*
 * Drives the booster settings screens through their UI. It chooses launcher apps or all installed
 * apps as targets, ticks exclusions in a grid, and checks that the "swipe" preferences record each
 * choice and that the next boost spares the excluded apps. Another test checks the icon cache's
 * size bound. The last covers the all-apps list and long presses on its rows. The static helpers
 * find grid rows by their label text, so every lookup depends on the rows currently laid out.
 */
package jp.gartenia.android.swipe_plus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.GradientDrawable;
import android.view.View;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

/** Job 6: the booster's target choice and its exclusion list, and the next boost honouring them. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class BoosterSettingTest {

    /**
     * Collects only the grid's attached children; a row scrolled out of view would be missing, and
     * these tests rely on every app fitting on screen.
     */
    static List<View> rows() {
        GridView grid = (GridView) Host.find("gridView1");
        List<View> rows = new ArrayList<>();
        for (int i = 0; i < grid.getChildCount(); i++) {
            rows.add(grid.getChildAt(i));
        }
        return rows;
    }

    static List<String> labels() {
        List<String> labels = new ArrayList<>();
        for (View row : rows()) {
            labels.add(((TextView) row.findViewById(R.id.text0)).getText().toString());
        }
        return labels;
    }

    /**
     * An unknown label gives indexOf -1, so get throws IndexOutOfBoundsException instead of
     * returning null.
     */
    static View row(String label) {
        return rows().get(labels().indexOf(label));
    }

    static void tap(String label) {
        row(label).performClick();
        Host.settle();
    }

    /**
     * A row counts as ticked when its check image is visible; the stored preferences are asserted
     * separately.
     */
    static boolean checked(String label) {
        return row(label).findViewById(R.id.check_img).getVisibility() == View.VISIBLE;
    }

    /**
     * Reads pixel (24, 24), the centre of the 48-pixel Music shape set below. The cast means the
     * adapter must show a BitmapDrawable even for an icon that started as a GradientDrawable.
     */
    static int iconColour(String label) {
        ImageView icon = (ImageView) row(label).findViewById(R.id.img);
        return ((BitmapDrawable) icon.getDrawable()).getBitmap().getPixel(24, 24);
    }

    @Test
    public void targetChoiceAndExclusionsAreStoredAndTheNextBoostHonoursThem() {
        Application app = BoosterTest.phone();
        GradientDrawable shape = new GradientDrawable(); // an icon that is no bitmap, as adaptive and vector ones
        shape.setColor(Color.GREEN);
        shape.setSize(48, 48);
        shadowOf(app.getPackageManager()).setUnbadgedApplicationIcon("com.example.music", shape);
        SharedPreferences prefs = app.getSharedPreferences("swipe", 0);
        Host.launch();
        Host.launch(); // settings
        Host.click("layout3"); // Booster
        Host.click("layout1"); // targets
        assertEquals(R.drawable.radio_on, BoosterTest.imageRes("select1_img"));
        Host.click("select2"); // all installed apps
        // Reading with the opposite default, true, proves the key was written as false rather than
        // merely missing.
        assertFalse(prefs.getBoolean("booster_taisyou_lanch", true));
        Host.click("layout1");
        assertEquals(R.drawable.radio_on, BoosterTest.imageRes("select2_img"));
        Host.click("select1"); // apps on the launcher
        // The opposite default, false, likewise proves the launcher choice was written back as
        // true.
        assertTrue(prefs.getBoolean("booster_taisyou_lanch", false));
        Host.click("layout2"); // exclusions
        // Only the three apps with a launcher entry are listed, in label order; Sync has none.
        assertEquals(Arrays.asList("Mail", "Maps", "Music"), labels());
        assertEquals(Color.BLUE, iconColour("Maps"));
        assertEquals(Color.RED, iconColour("Mail"));
        assertEquals(Color.GREEN, iconColour("Music"));
        tap("Maps");
        tap("Mail");
        // Maps on, Mail on and then off again: jyogaisuu1 must read 1, so taking a tick back has
        // to lower the count.
        tap("Mail"); // a slip, taken back
        assertTrue(checked("Maps"));
        assertFalse(checked("Mail"));
        assertEquals(1, prefs.getInt("jyogaisuu1", 0));
        Host.click("button1"); // OK
        assertTrue(Host.activity(BoosterJyogaiActivity.class).isFinishing());
        // With Maps excluded, Music in the foreground and Sync outside launcher mode, only Mail's
        // 120 MB goes. 1024 minus the 450 MB of the four apps leaves 574 MB free, and 120 / 574 is
        // 20.9%, shown as 20%.
        assertEquals("120MB\nof memory freed\n20% more free memory\n", BoosterTest.boostFromPanel());
        assertEquals(Arrays.asList("com.example.maps", "com.example.music", "com.example.sync"), Host.running());
    }

    @Test
    public void theIconCacheKeepsToFiveMegabytesAndTakesIconsAgainAfterClear() {
        // Each 1024 by 1024 ARGB_8888 bitmap takes 4 MB, so the second put goes past the 5 MB
        // bound and evicts the older entry "a". After clear a small bitmap is kept again, so clear
        // also resets the running size.
        BitmapCache cache = new BitmapCache();
        cache.put("a", Bitmap.createBitmap(1024, 1024, Bitmap.Config.ARGB_8888)); // 4 MB each
        cache.put("b", Bitmap.createBitmap(1024, 1024, Bitmap.Config.ARGB_8888));
        assertNull(cache.get("a"));
        assertNotNull(cache.get("b"));
        cache.clear();
        assertNull(cache.get("b"));
        cache.put("c", Bitmap.createBitmap(48, 48, Bitmap.Config.ARGB_8888));
        assertNotNull(cache.get("c"));
    }

    @Test
    public void allAppsListCountsApartAndALongPressOpensTheAppDetailsOrSaysTheAppIsGone() {
        Application app = BoosterTest.phone();
        SharedPreferences prefs = app.getSharedPreferences("swipe", 0);
        Host.launch();
        Host.launch();
        // Switched to all-apps mode before the exclusion screen opens, so the grid is built for
        // that mode.
        prefs.edit().putBoolean("booster_taisyou_lanch", false).apply();
        Host.click("layout3");
        Host.click("layout2");
        // In all-apps mode Sync is listed even without a launcher entry, while this app's own
        // package is left out.
        assertEquals(Arrays.asList("Home", "Mail", "Maps", "Music", "Sync"), labels()); // not this app
        tap("Sync");
        assertTrue(checked("Sync"));
        // All-apps exclusions are counted apart in jyogaisuu2 and leave jyogaisuu1 at 0. Each
        // excluded app is stored as a boolean keyed by its package name followed by its label.
        assertEquals(1, prefs.getInt("jyogaisuu2", 0));
        assertEquals(0, prefs.getInt("jyogaisuu1", 0));
        assertTrue(prefs.getBoolean("com.example.syncSync", false));
        row("Maps").performLongClick();
        Intent details = shadowOf(app).getNextStartedActivity();
        assertEquals("android.settings.APPLICATION_DETAILS_SETTINGS", details.getAction());
        assertEquals("package:com.example.maps", details.getDataString());
        // The package is removed after the grid is built, so the long press must look the app up
        // again. It then shows a toast and starts no activity.
        shadowOf(app.getPackageManager()).deletePackage("com.example.mail"); // gone while the list is open
        row("Mail").performLongClick();
        assertEquals("The app was not found", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(app).getNextStartedActivity());
    }
}
