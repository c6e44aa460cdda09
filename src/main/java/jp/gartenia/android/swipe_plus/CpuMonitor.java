/*
 * Estimates overall CPU load from the aggregate first line of /proc/stat, comparing its counters
 * with those saved at the previous read; the constructor takes the first reading as the baseline.
 */
package jp.gartenia.android.swipe_plus;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;

public class CpuMonitor {

    public long lastBusy = 0;
    public long lastIdle = 0;
    public long cpuUsage = 0;

    public CpuMonitor(){
        updateStats();
    }

    private void updateStats() {
        try {
            BufferedReader reader = new BufferedReader(new InputStreamReader(new FileInputStream("/proc/stat")), 1000);

            String load = reader.readLine();
            reader.close();

            // The line starts "cpu" plus two spaces, so toks[1] is empty and toks[2] to toks[8]
            // are user, nice, system, idle, iowait, irq and softirq.
            String[] toks = load.split(" ");

            long currBusy = Long.parseLong(toks[2]) + Long.parseLong(toks[3]) + Long.parseLong(toks[4])
                    + Long.parseLong(toks[6]) + Long.parseLong(toks[7]) + Long.parseLong(toks[8]);
            long currIdle = Long.parseLong(toks[5]);

            // Example: busy up 300 and idle up 700 gives 100 * 300 / 1000 = 30; with no change the
            // result is 0/0, a NaN that the cast turns into 0.
            cpuUsage = (long) (100.f * ((currBusy - lastBusy)) / ((currBusy - lastBusy) + (currIdle - lastIdle)));

            lastBusy = currBusy;
            lastIdle = currIdle;
        } catch (IOException ex) {
            ex.printStackTrace();
        }

    }

    public long getCpuUsage(){
        updateStats();
        if(cpuUsage < 0){cpuUsage = 0; }
        if(cpuUsage > 100){cpuUsage = 100;}
        return cpuUsage;
    }
}
