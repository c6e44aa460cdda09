/*
 * Robolectric tests for the four monitor windows opened from the swipe panel's buttons 2, 3, 4 and
 * 8. Each monitor is checked through the text it shows, the button drawable that marks it open,
 * its live updates and its closing. setUp fixes free memory, battery, maker, model and storage
 * stats, then launches the app and swipes the panel open with helpers shared with PanelTest. A
 * monitor window is found among Host.overlays() as the view holding img_banner. The monitors
 * refresh on real timers, so waitFor polls a condition between settles and fails after 10 s.
 */
package jp.gartenia.android.swipe_plus;

import static jp.gartenia.android.swipe_plus.PanelTest.battery;
import static jp.gartenia.android.swipe_plus.PanelTest.freeMemory;
import static jp.gartenia.android.swipe_plus.PanelTest.panel;
import static jp.gartenia.android.swipe_plus.PanelTest.swipe;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.BatteryManager;
import android.os.Environment;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.function.BooleanSupplier;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowStatFs;

/** The memory, battery, CPU and device monitors (jobs 7-10), each opened and closed from its panel button. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class MonitorTest {
    private Application app;

    @Before
    public void setUp() {
        app = Host.start();
        // battery(app, 37, 50, 312) gives the shown level 37 / 50 = 74 % and a temperature of 312
        // / 10 = 31.2°C.
        freeMemory(app, 1536);
        battery(app, 37, 50, 312);
        ShadowBuild.setManufacturer("Gartenia");
        ShadowBuild.setModel("GX-7");
        // 10 GiB of 4 KiB blocks in the data partition, 3 GiB of them free for the app
        ShadowStatFs.registerStats(Environment.getDataDirectory(), 2621440, 1048576, 786432);
        Host.launch();
        swipe();
    }

    @Test
    public void memoryMonitorShowsRamAndStorageAndFollowsThePanel() throws Exception {
        // The total comes from the host's own /proc/meminfo, so the used and percent values are
        // derived from it. With 8192 MB total, used is 6656 MB and free is (int) 18.75 = 18%.
        long total = memTotalMb();
        Host.click("button2");
        String shown = Host.texts(window());
        assertTrue(shown, shown.contains("RAM free\n1536 MB  (" + (int) (1536.0 / total * 100) + "%)"));
        assertTrue(shown, shown.contains("RAM used\n" + (total - 1536) + " MB"));
        assertTrue(shown, shown.contains("RAM total\n" + total + " MB"));
        assertTrue(shown, shown.contains("Storage used\n7.0 GB  (70%)\nStorage free\n3.0 GB  (30%)\nStorage total\n10.0 GB"));
        // circle_button_2 is the drawable of an open monitor's button, and closing puts back
        // circle_button.
        assertEquals(R.drawable.circle_button_2, drawn("circle_button2"));

        // Lowering free memory must reach both the window and circle_text2 on a later refresh.
        freeMemory(app, 1024);
        waitFor(() -> Host.texts(window()).contains("RAM free\n1024 MB"));
        assertEquals("1024", ((TextView) Host.find("circle_text2")).getText().toString());

        Host.click("button2");
        assertNull(window());
        assertNull(Host.service(MemoryService.class));
        assertEquals(R.drawable.circle_button, drawn("circle_button2"));
    }

    @Test
    public void batteryMonitorShowsTheBroadcastAndItsUpdates() {
        Intent state = battery(app, 37, 50, 312)
                .putExtra(BatteryManager.EXTRA_STATUS, BatteryManager.BATTERY_STATUS_CHARGING)
                .putExtra(BatteryManager.EXTRA_HEALTH, BatteryManager.BATTERY_HEALTH_GOOD)
                .putExtra(BatteryManager.EXTRA_PLUGGED, BatteryManager.BATTERY_PLUGGED_USB)
                .putExtra(BatteryManager.EXTRA_VOLTAGE, 4123)
                .putExtra(BatteryManager.EXTRA_TECHNOLOGY, "Li-ion");
        // The state is sent sticky so the monitor can read it when it opens.
        app.sendStickyBroadcast(state);
        Host.click("button3");
        assertTrue(Host.texts(window()), Host.texts(window()).contains("Level\n74 %\nStatus\nCharging\nHealth\nGood\n"
                + "Power source\nUSB\nVoltage\n4123 mV\nTemperature\n31.2°C\nTechnology\nLi-ion\nCapacity\n"));
        assertEquals(R.drawable.circle_button_2, drawn("circle_button3"));
        assertEquals("the settings button stays plain", R.drawable.circle_button, drawn("circle_button9"));

        // unplugged, hotter, and a status code the monitor does not know: the last status stays
        state.putExtra(BatteryManager.EXTRA_LEVEL, 20).putExtra(BatteryManager.EXTRA_SCALE, 100)
                .putExtra(BatteryManager.EXTRA_STATUS, 99).putExtra(BatteryManager.EXTRA_PLUGGED, 0)
                .putExtra(BatteryManager.EXTRA_VOLTAGE, 3700).putExtra(BatteryManager.EXTRA_TEMPERATURE, 405);
        // Worked values: 20 / 100 = 20 %, 405 / 10 = 40.5°C, and plugged 0 shows as "Battery".
        // Status 99 is not recognised, so "Charging" stays.
        app.sendStickyBroadcast(state);
        Host.settle();
        assertTrue(Host.texts(window()), Host.texts(window()).contains("Level\n20 %\nStatus\nCharging\nHealth\nGood\n"
                + "Power source\nBattery\nVoltage\n3700 mV\nTemperature\n40.5°C"));

        Host.click("button3");
        assertNull(window());
        assertNull(Host.service(BatteryService.class));
        assertEquals(R.drawable.circle_button, drawn("circle_button3"));
    }

    @Test
    public void cpuMonitorShowsCoresLoadAndThePanelTemperature() {
        Host.click("button4");
        String shown = Host.texts(window());
        // The expected core count is the number of cpuN entries in the host's /sys directory.
        int cores = new File("/sys/devices/system/cpu/").list((dir, name) -> name.matches("cpu[0-9]+")).length;
        assertTrue(shown, shown.contains("Temperature\n31.2°C\nHardware\n"));
        assertTrue(shown, shown.contains("Cores\n" + cores + "\nLoad\n"));
        Matcher load = Pattern.compile("Load\n(\\d+) %").matcher(shown);
        assertTrue(shown, load.find() && Integer.parseInt(load.group(1)) <= 100);
        assertEquals(R.drawable.circle_button_2, drawn("circle_button4"));

        // Clearing the load text and waiting for it to end in " %" proves that the refresh rewrote
        // it.
        TextView loadText = (TextView) window().findViewById(R.id.cpu_text6);
        loadText.setText("");
        waitFor(() -> loadText.getText().toString().endsWith(" %")); // the 1250 ms refresh
        // A new battery broadcast at 287 must show as 28.7°C in the CPU window.
        battery(app, 50, 100, 287);
        waitFor(() -> Host.texts(window()).contains("Temperature\n28.7°C"));

        Host.click("button4");
        assertNull(window());
        assertNull(Host.service(CpuService.class));
    }

    @Test
    public void deviceMonitorShowsStoredScreenAndMakerAndTurnsWithThePhone() {
        Host.click("button8");
        assertTrue(Host.texts(window()), Host.texts(window()).contains("Model\nGX-7\nAndroid version\n"));
        // The xhdpi qualifier gives 720 x 1280 at 320 dpi. The diagonal is sqrt(720² + 1280²) =
        // 1468.6 px, and 1468.6 / 320 = 4.59 inches.
        assertTrue(Host.texts(window()), Host.texts(window()).contains(
                "Screen size\n4.59 inches\nResolution\n720 x 1280\nDensity\n320 dpi\nPixels per inch\n320.0 ppi\nMaker\nGartenia"));
        assertEquals(R.drawable.circle_button_2, drawn("circle_button8"));

        // Rotating must replace the window with the landscape layout, whose 13 sp text is 26 px at
        // density 2.
        View before = window();
        Host.rotate("land");
        assertTrue(window() != before);
        assertEquals("the landscape layout's text", 13 * 2, ((TextView) window().findViewById(R.id.device_text9)).getTextSize(), 0.5);
        assertTrue(Host.texts(window()), Host.texts(window()).contains("Model\nGX-7"));

        Host.click("button8");
        assertNull(window());
        assertNull(Host.service(DeviceService.class));
    }

    @Test
    public void anotherButtonOrClosingThePanelClosesTheOpenMonitor() {
        // Each new button closes the open monitor first, so exactly one monitor window is left.
        Host.click("button2");
        Host.click("button3");
        assertNull(Host.service(MemoryService.class));
        assertNotNull(Host.service(BatteryService.class));
        Host.click("button4");
        assertNull(Host.service(BatteryService.class));
        Host.click("button8");
        assertNull(Host.service(CpuService.class));
        assertEquals(1, count());

        // Back on the panel closes the monitor and the panel and sets hyoujityuu to 0.
        Host.key(panel(), KeyEvent.KEYCODE_BACK);
        assertNull(Host.service(DeviceService.class));
        assertNull(window());
        assertEquals(0, app.getSharedPreferences("swipe", Context.MODE_MULTI_PROCESS).getInt("hyoujityuu", -1));
    }

    /** The monitor's window: the overlay with the theme banner. */
    private static View window() {
        // If several overlays hold img_banner, the last one found is returned.
        View found = null;
        for (View v : Host.overlays()) {
            if (v.findViewById(R.id.img_banner) != null) {
                found = v;
            }
        }
        return found;
    }

    private static int count() {
        int n = 0;
        for (View v : Host.overlays()) {
            n += v.findViewById(R.id.img_banner) != null ? 1 : 0;
        }
        return n;
    }

    /**
     * Returns the resource id the ImageView's drawable was created from, so callers can tell
     * circle_button from circle_button_2.
     */
    private static int drawn(String id) {
        return shadowOf(((ImageView) Host.find(id)).getDrawable()).getCreatedFromResId();
    }

    /** The app's own timers run in real time: lets the phone run until the condition holds (10 s at most). */
    static void waitFor(BooleanSupplier condition) {
        // Each pass settles for 100 ms. The assertion fails the test once 10 s have passed without
        // the condition holding.
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            Host.settle(100);
        }
    }

    /**
     * MemTotal is given in kB. After stripping non-digits and dividing by 1024, "MemTotal:
     * 16384000 kB" becomes 16000 MB. A host with no MemTotal line fails with an AssertionError.
     */
    private static long memTotalMb() throws Exception {
        for (String line : Files.readAllLines(Paths.get("/proc/meminfo"))) {
            if (line.startsWith("MemTotal")) {
                return Long.parseLong(line.replaceAll("\\D", "")) / 1024;
            }
        }
        throw new AssertionError("no MemTotal");
    }
}
