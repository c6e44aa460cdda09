package jp.gartenia.android.swipe_plus;

import static org.junit.Assert.assertEquals;

import java.io.BufferedReader;
import java.io.FileReader;

import org.junit.Test;

/** CpuMonitor's load: the busy share of the counters between two samples of /proc/stat, kept within 0..100. */
public class CpuMonitorTest {

    @Test
    public void loadIsBusyShareSinceLastSampleAndClamped() throws Exception {
        CpuMonitor monitor = new CpuMonitor();
        // a first sample of zero: the load is the busy share since boot, which /proc/stat gives directly
        monitor.lastBusy = 0;
        monitor.lastIdle = 0;
        String[] toks;
        try (BufferedReader r = new BufferedReader(new FileReader("/proc/stat"))) {
            toks = r.readLine().split(" +");
        }
        long busy = 0;
        for (int i : new int[] {1, 2, 3, 5, 6, 7}) {
            busy += Long.parseLong(toks[i]);
        }
        long idle = Long.parseLong(toks[4]);
        // The one-point tolerance covers ticks counted between this read and the monitor's own.
        assertEquals(100.0 * busy / (busy + idle), monitor.getCpuUsage(), 1.0);

        // a previous sample ahead of the counters (a reset) gives a value outside 0..100, which is clamped
        monitor.lastIdle = Long.MAX_VALUE / 4;
        long clamped = monitor.getCpuUsage();
        // The clamp gives 0 or 100 depending on the sign of the out-of-range value.
        assertEquals(true, clamped == 0 || clamped == 100);
    }
}
