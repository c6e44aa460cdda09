/*
 * Shows a full-screen system overlay with CPU and GPU details and keeps part of it updated.
 * onStartCommand builds the window once, inflating a landscape or portrait layout. refreshViews
 * then binds the widgets, picks a banner from the theme setting and reads the hardware name, core
 * count, cpu0 frequency limits and GPU maximum clock from /proc and /sys, and starts a timer.
 * Every 1250 ms the timer posts to the main thread a refresh of the current cpu0 frequency, the
 * current GPU clock and the CpuMonitor usage figure. rebuildOverlay repeats the inflate and
 * refresh for a new orientation, and onDestroy cancels the timer and removes the window.
 */
package jp.gartenia.android.swipe_plus;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.PixelFormat;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import net.grandcentrix.tray.AppPreferences;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileFilter;
import java.io.FileReader;
import java.math.BigDecimal;
import java.util.Timer;
import java.util.TimerTask;
import java.util.regex.Pattern;

public class CpuService extends Service {

    LayoutInflater inflater;
    View overlayView;
    WindowManager windowManager;
    WindowManager.LayoutParams  layoutParams;

    /**
     * Assigned in onStartCommand; showTemperature reads it, so the service must have been started
     * before that method is called.
     */
    private SharedPreferences swipePrefs = null;
    boolean layoutReady = false;
    /**
     * Guards stopService so stopSelf is requested at most once.
     */
    boolean stopRequested = false;
    /**
     * True unless the configuration was landscape when a layout was last inflated.
     */
    boolean portrait = true;

    AppPreferences themeSettings;

    /**
     * Counts entries under /sys/devices/system/cpu whose names are cpu followed only by digits, so
     * cpu0 to cpu7 give 8 while cpufreq and cpuidle are skipped. If the directory cannot be
     * listed, listFiles returns null, files.length throws, and the default of 1 is returned.
     */
    private int countCpuCores() {
        class CpuDirFilter implements FileFilter {
            @Override
            public boolean accept(File pathname) {
                return Pattern.matches("cpu[0-9]+", pathname.getName());
            }
        }
        int cores = 1;
        try {
            File dir = new File("/sys/devices/system/cpu/");
            File[] files = dir.listFiles(new CpuDirFilter());
            cores = files.length;
        } catch (Exception e) {
        }
        return cores;
    }

    String cpuInfoText = null;
    BufferedReader cpuInfoReader;
    String cpuInfoLine = null;
    String hardwareName = null;
    TextView coreCountText;
    /**
     * The cpufreq readings are in kHz; each matching Ghz field holds GHz when the reading is at
     * least 1,000,000 and MHz below that.
     */
    double minFreqKhz = 0;
    double maxFreqKhz = 0;
    double minFreqGhz = 0;
    double maxFreqGhz = 0;
    double curFreqKhz = 0;
    double curFreqGhz = 0;
    /**
     * GPU clock readings are in Hz; the Ghz field holds GHz from 1,000,000,000 up and MHz below.
     */
    double gpuCurHz = 0;
    double gpuCurGhz = 0;

    BufferedReader minFreqReader;
    BufferedReader maxFreqReader;

    String maxFreqRaw = null;
    TextView maxFreqText;
    String minFreqRaw = null;
    TextView minFreqText;
    String curFreqRaw = null;
    TextView curFreqText;
    String gpuCurRaw = null;
    TextView gpuCurText;

    double minFreqRounded = 0;
    double maxFreqRounded = 0;
    double curFreqRounded = 0;
    double gpuCurRounded = 0;
    /**
     * Each value is built from String.valueOf of the double, so rounding applies to the printed
     * decimal. For example, 2.675 rounds to 2.68, whereas a BigDecimal built directly from the
     * double would hold 2.67499… and round to 2.67.
     */
    BigDecimal minFreqValue;
    BigDecimal maxFreqValue;
    BigDecimal curFreqValue;
    BigDecimal gpuCurValue;
    BufferedReader curFreqReader = null;
    BufferedReader gpuCurReader = null;
    BufferedReader extraReader = null;
    TextView tempText;
    ImageView bannerImage;

    //向きに合わせてオーバーレイを作り直す
    public void rebuildOverlay() {
        // Removing first keeps the old view from staying on screen beside the new one. If removal
        // throws, the window manager is not fetched again and the existing reference is reused.
        try {
            windowManager.removeView(overlayView);
            windowManager = (WindowManager) getSystemService(WINDOW_SERVICE);
        } catch (Exception e) {
            e.getStackTrace();
        }
        // Any orientation other than landscape gets the portrait layout.
        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            portrait = false;
            try {
                overlayView = inflater.inflate(R.layout.cpu_detail_land2, null);
            } catch (Exception e) {
                e.getStackTrace();
            }
        } else {
            portrait = true;
            try {
                overlayView = inflater.inflate(R.layout.cpu_detail2, null);
            } catch (Exception e) {
                e.getStackTrace();
            }
        }
        // Reuses the layout parameters built in onStartCommand, so this only works after the
        // service has started.
        try {
            windowManager.addView(overlayView, layoutParams);
        } catch (Exception e) {
            e.getStackTrace();
        }
        // refreshViews points every widget field at the new view and restarts the timer, so the
        // next tick writes into the new layout.
        refreshViews();
    }

    //温度表示更新
    public void showTemperature(double temp) {
        // The suffix set here is replaced by one of the branches below, chosen on temp_c (default
        // true). True shows the value as given, and false converts it with 1.8 × t + 32.
        try {
            tempText.setText(String.valueOf(temp) + " °C");
        } catch (Exception e) {
            e.getStackTrace();
        }
        if (swipePrefs.getBoolean("temp_c", true)) {
            tempValue = new BigDecimal(String.valueOf(temp));
            tempRounded = tempValue.setScale(1, BigDecimal.ROUND_HALF_UP).doubleValue();
            // For example, 42.25 becomes 42.3 with HALF_UP at one decimal.
            tempText.setText(String.valueOf(tempRounded) + getString(R.string.te132));
        }
        if (!swipePrefs.getBoolean("temp_c", true)) {
            // For example, 36.6 gives 97.88, shown as 97.9.
            tempValue = new BigDecimal(String.valueOf(1.8 * (temp) + 32));
            tempRounded = tempValue.setScale(1, BigDecimal.ROUND_HALF_UP).doubleValue();
            tempText.setText(String.valueOf(tempRounded) + getString(R.string.te133));
        }
    }

    /**
     * Sampled once per timer tick; its getCpuUsage result is shown followed by a percent sign.
     */
    CpuMonitor usageMonitor = new CpuMonitor();
    TextView cpuLoadText;

    LinearLayout wakuLayout;

    /**
     * Must run after overlayView is inflated, since every widget lookup goes through it. It also
     * re-reads the static values each time it is called.
     */
    public void refreshViews() {
        wakuLayout = (LinearLayout) overlayView.findViewById(R.id.jyoubu_waku);
        tempText = (TextView) overlayView.findViewById(R.id.cpu_text1);
        hardwareText = (TextView) overlayView.findViewById(R.id.cpu_text2);
        coreCountText = (TextView) overlayView.findViewById(R.id.cpu_text3);
        minFreqText = (TextView) overlayView.findViewById(R.id.cpu_text4);
        curFreqText = (TextView) overlayView.findViewById(R.id.cpu_text5);
        cpuLoadText = (TextView) overlayView.findViewById(R.id.cpu_text6);
        gpuMaxText = (TextView) overlayView.findViewById(R.id.cpu_text7);
        gpuCurText = (TextView) overlayView.findViewById(R.id.cpu_text8);
        maxFreqText = (TextView) overlayView.findViewById(R.id.cpu_text10);
        bannerImage = (ImageView) overlayView.findViewById(R.id.img_banner);

        // Theme values 1 to 7 pick a banner drawable, with 3 and 7 both using the green one. A
        // missing key counts as 1, and any other value leaves the layout's own image.
        if (themeSettings.getInt("theme", 1) == 1) {
            bannerImage.setImageResource(R.drawable.title_banner_purple);
        }
        if (themeSettings.getInt("theme", 1) == 2) {
            bannerImage.setImageResource(R.drawable.title_banner);
        }
        if (themeSettings.getInt("theme", 1) == 3) {
            bannerImage.setImageResource(R.drawable.title_banner_green);
        }
        if (themeSettings.getInt("theme", 1) == 4) {
            bannerImage.setImageResource(R.drawable.title_banner_gray);
        }
        if (themeSettings.getInt("theme", 1) == 5) {
            bannerImage.setImageResource(R.drawable.title_banner_yellow);
        }
        if (themeSettings.getInt("theme", 1) == 6) {
            bannerImage.setImageResource(R.drawable.title_banner_red);
        }
        if (themeSettings.getInt("theme", 1) == 7) {
            bannerImage.setImageResource(R.drawable.title_banner_green);
        }

        // Started before the static reads below. Because each tick is posted to the handler's
        // thread, the first update on the main thread runs only after this method returns.
        startRefreshTimer();

        try {
            cpuInfoText = "";
            // Reads lines until the first one containing Hardware, takes the text after its first
            // colon and cuts it at any opening parenthesis, so "Hardware : ABC123 (rev 2)" shows
            // ABC123. Without such a line, the hardware text stays as the layout set it.
            cpuInfoReader = new BufferedReader(new FileReader("/proc/cpuinfo"));
            while ((cpuInfoLine = cpuInfoReader.readLine()) != null) {
                cpuInfoText = cpuInfoText + cpuInfoLine + "\n";
                if (cpuInfoLine.indexOf("Hardware") != -1) {
                    final String[] hardwareInfo = cpuInfoLine.split(":", 0);
                    hardwareName = hardwareInfo[1];
                    if (hardwareInfo[1].indexOf("(") != -1) {
                        final String[] hardwareNameParts = hardwareInfo[1].split("\\(", 0);
                        hardwareName = hardwareNameParts[0];
                    }
                    hardwareText.setText(hardwareName.trim());
                    break;
                }
            }
            cpuInfoReader.close();
        } catch (Exception e) {
        }

        try {
            coreCountText.setText(String.valueOf(countCpuCores()));
        } catch (Exception e) {
        }

        try {
            // Both limits come from cpu0 only. If either read fails, parseInt below gets null or
            // an earlier display string and throws, so neither text is updated.
            minFreqReader = new BufferedReader(new FileReader("/sys/devices/system/cpu/cpu0/cpufreq/cpuinfo_min_freq"));
            minFreqRaw = minFreqReader.readLine();
            minFreqReader.close();
        } catch (Exception e) {
        }

        try {
            maxFreqReader = new BufferedReader(new FileReader("/sys/devices/system/cpu/cpu0/cpufreq/cpuinfo_max_freq"));
            maxFreqRaw = maxFreqReader.readLine();
            maxFreqReader.close();
        } catch (Exception e) {
        }

        try {
            // Readings of at least 1,000,000 kHz become GHz and smaller ones MHz: 1,804,800 gives
            // 1.8048, shown as 1.8 GHz, and 300,000 gives 300.0 MHz.
            minFreqKhz = Integer.parseInt(minFreqRaw);
            if (minFreqKhz >= 1000000.0) {
                minFreqGhz = ((minFreqKhz / 1000.0) / 1000.0);
            } else if (minFreqKhz < 1000000.0) {
                minFreqGhz = (minFreqKhz / 1000.0);
            }
            maxFreqKhz = Integer.parseInt(maxFreqRaw);
            if (maxFreqKhz >= 1000000.0) {
                maxFreqGhz = ((maxFreqKhz / 1000.0) / 1000.0);
            } else if (maxFreqKhz < 1000000.0) {
                maxFreqGhz = (maxFreqKhz / 1000.0);
            }
            // minFreqRaw and maxFreqRaw are overwritten with display text, so after this block
            // they no longer hold the raw readings.
            minFreqValue = new BigDecimal(String.valueOf(minFreqGhz));
            minFreqRounded = minFreqValue.setScale(2, BigDecimal.ROUND_HALF_UP).doubleValue();
            if (minFreqKhz < 1000000.0) {
                minFreqRaw = String.valueOf(minFreqRounded) + " MHz";
            }
            if (minFreqKhz >= 1000000.0) {
                minFreqRaw = String.valueOf(minFreqRounded) + " GHz";
            }
            maxFreqValue = new BigDecimal(String.valueOf(maxFreqGhz));
            maxFreqRounded = maxFreqValue.setScale(2, BigDecimal.ROUND_HALF_UP).doubleValue();
            if (maxFreqKhz < 1000000.0) {
                maxFreqRaw = String.valueOf(maxFreqRounded) + " MHz";
            }
            if (maxFreqKhz >= 1000000.0) {
                maxFreqRaw = String.valueOf(maxFreqRounded) + " GHz";
            }
            minFreqText.setText(minFreqRaw);
            maxFreqText.setText(maxFreqRaw);
        } catch (Exception e) {
            e.getStackTrace();
        }

        try {
            // When this read fails and no earlier value was kept, gpuMaxRaw is null and "-" is
            // shown.
            gpuMaxReader = new BufferedReader(new FileReader("/sys/class/kgsl/kgsl-3d0/max_gpuclk"));
            gpuMaxRaw = gpuMaxReader.readLine();
            gpuMaxReader.close();
        } catch (Exception e) {
        }

        if (gpuMaxRaw == null) {
            gpuMaxText.setText("-");
        }

        if (gpuMaxRaw != null) {
            try {
                // For example, 450,000,000 Hz gives 450.0 MHz and 1,200,000,000 gives 1.2 GHz. A
                // reading above 2,147,483,647 makes parseInt throw, leaving the text unchanged.
                gpuMaxHz = Integer.parseInt(gpuMaxRaw);
                if (gpuMaxHz >= 1000000000.0) {
                    gpuMaxGhz = ((gpuMaxHz / 1000.0) / 1000.0) / 1000.0;
                } else if (gpuMaxHz < 1000000000.0) {
                    gpuMaxGhz = ((gpuMaxHz / 1000.0) / 1000.0);
                }
                gpuMaxValue = new BigDecimal(String.valueOf(gpuMaxGhz));
                gpuMaxRounded = gpuMaxValue.setScale(2, BigDecimal.ROUND_HALF_UP).doubleValue();
                if (gpuMaxHz < 1000000000.0) {
                    gpuMaxText.setText(String.valueOf(gpuMaxRounded) + " MHz");
                }
                if (gpuMaxHz >= 1000000000.0) {
                    gpuMaxText.setText(String.valueOf(gpuMaxRounded) + " GHz");
                }
            } catch (Exception e) {
                e.getStackTrace();
            }
        }
    }

    /**
     * Created inside startRefreshTimer, so it posts to the looper of the thread that called it,
     * which is the main thread when reached from onStartCommand.
     */
    Handler handler;
    Timer refreshTimer;

    /**
     * Cancels any previous timer before scheduling, so repeated refreshViews calls from
     * rebuildOverlay keep a single timer running.
     */
    public void startRefreshTimer() {
        try {
            if (refreshTimer != null) {
                refreshTimer.cancel();
                refreshTimer = null;
            }
        } catch (Exception e) {
            e.getStackTrace();
        }
        handler = new Handler();
        refreshTimer = new Timer();
        // The timer thread does no view work itself; each tick posts a Runnable to the handler,
        // because TextViews may only be changed on the thread that owns them.
        refreshTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                handler.post(new Runnable() {
                    @Override
                    public void run() {

                        try {
                            // Only cpu0 is read. If opening the file fails, curFreqRaw keeps the
                            // last reading and the previous value is shown again.
                            curFreqReader = new BufferedReader(new FileReader("/sys/devices/system/cpu/cpu0/cpufreq/scaling_cur_freq"));
                            curFreqRaw = curFreqReader.readLine();
                            curFreqReader.close();
                        } catch (Exception e) {
                        }

                        try {
                            curFreqKhz = Integer.parseInt(curFreqRaw);
                            if (curFreqKhz >= 1000000.0) {
                                curFreqGhz = ((curFreqKhz / 1000.0) / 1000.0);
                            } else if (curFreqKhz < 1000000.0) {
                                curFreqGhz = (curFreqKhz / 1000.0);
                            }

                            curFreqValue = new BigDecimal(String.valueOf(curFreqGhz));
                            curFreqRounded = curFreqValue.setScale(2, BigDecimal.ROUND_HALF_UP).doubleValue();

                            if (curFreqKhz < 1000000.0) {
                                curFreqText.setText(String.valueOf(curFreqRounded) + " MHz");
                            }
                            if (curFreqKhz >= 1000000.0) {
                                curFreqText.setText(String.valueOf(curFreqRounded) + " GHz");
                            }
                        } catch (Exception e) {
                        }

                        try {
                            gpuCurReader = new BufferedReader(new FileReader("/sys/class/kgsl/kgsl-3d0/gpuclk"));
                            gpuCurRaw = gpuCurReader.readLine();
                            gpuCurReader.close();
                        } catch (Exception e) {
                        }

                        // A failed open keeps the previous string, so "-" appears only when no
                        // reading is held.
                        if (gpuCurRaw == null) {
                            gpuCurText.setText("-");
                        }

                        if (gpuCurRaw != null) {
                            try {
                                gpuCurHz = Integer.parseInt(gpuCurRaw);
                                if (gpuCurHz >= 1000000000.0) {
                                    gpuCurGhz = ((gpuCurHz / 1000.0) / 1000.0) / 1000.0;
                                } else if (gpuCurHz < 1000000000.0) {
                                    gpuCurGhz = ((gpuCurHz / 1000.0) / 1000.0);
                                }

                                gpuCurValue = new BigDecimal(String.valueOf(gpuCurGhz));
                                gpuCurRounded = gpuCurValue.setScale(2, BigDecimal.ROUND_HALF_UP).doubleValue();

                                if (gpuCurHz < 1000000000.0) {
                                    gpuCurText.setText(String.valueOf(gpuCurRounded) + " MHz");
                                }
                                if (gpuCurHz >= 1000000000.0) {
                                    gpuCurText.setText(String.valueOf(gpuCurRounded) + " GHz");
                                }
                            } catch (Exception e) {
                            }
                        }

                        try {
                            // Any exception here leaves the last percentage on screen.
                            cpuLoadText.setText(String.valueOf(usageMonitor.getCpuUsage()) + " %");
                        } catch (Exception e) {
                            e.getStackTrace();
                        }
                    }
                });
            }
        }, 0, 1250);
    }

    /**
     * Requests the stop at most once; the timer and window cleanup happens in onDestroy when the
     * system runs it.
     */
    public void stopService() {
        if (!stopRequested) {
            stopRequested = true;
            try {
                stopSelf();
            } catch (Exception e) {
                e.getStackTrace();
            }
        }
    }

    TextView gpuMaxText;
    String gpuMaxRaw = null;
    BufferedReader gpuMaxReader;
    double gpuMaxHz = 0;
    double gpuMaxGhz = 0;
    BigDecimal gpuMaxValue;
    double gpuMaxRounded = 0;
    TextView hardwareText;

    double tempRounded = 0;
    BigDecimal tempValue;

    /**
     * One binder per service instance; getService hands same-process clients this instance
     * directly.
     */
    private final IBinder binder = new CpuBinder();


    public class CpuBinder extends Binder {
        CpuService getService() {
            return CpuService.this;
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    @Override
    public void onRebind(Intent intent) {
    }

    /**
     * Returning true makes the system call onRebind, not onBind, when clients bind again after all
     * have unbound; onRebind does nothing here.
     */
    @Override
    public boolean onUnbind(Intent intent) {
        return true;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        try {
            // Refreshed on every start command, while the overlay below is built only on the first
            // start, when inflater is still null.
            swipePrefs = getSharedPreferences("swipe", Context.MODE_MULTI_PROCESS);
            if (inflater == null) {
                try {
                    inflater = LayoutInflater.from(this);
                } catch (Exception e) {
                    e.getStackTrace();
                }
                try {
                    // A full-screen, translucent, centered TYPE_SYSTEM_OVERLAY window;
                    // rebuildOverlay reuses these parameters.
                    layoutParams = new WindowManager.LayoutParams(
                            WindowManager.LayoutParams.MATCH_PARENT,
                            WindowManager.LayoutParams.MATCH_PARENT,
                            WindowManager.LayoutParams.TYPE_SYSTEM_OVERLAY,
                            WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS |
                                    WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL,
                            PixelFormat.TRANSLUCENT);
                    layoutParams.gravity = Gravity.CENTER;
                } catch (Exception e) {
                    e.getStackTrace();
                }
                try {
                    windowManager = (WindowManager) getSystemService(WINDOW_SERVICE);
                }catch(Exception e){
                    e.getStackTrace();
                }
                try {
                    if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
                        portrait = false;
                        try {
                            overlayView = inflater.inflate(R.layout.cpu_detail_land2, null);
                        } catch (Exception e) {
                            e.getStackTrace();
                        }
                    } else {
                        portrait = true;
                        try {
                            overlayView = inflater.inflate(R.layout.cpu_detail2, null);
                        } catch (Exception e) {
                            e.getStackTrace();
                        }
                    }
                } catch(Exception e){
                    e.getStackTrace();
                }
                try {
                    // If addView throws, refreshViews still binds the widgets to the unattached
                    // view and starts the timer.
                    windowManager.addView(overlayView, layoutParams);
                } catch(Exception e){
                    e.getStackTrace();
                }

                refreshViews();
            }
        } catch (Exception e) {
            e.getStackTrace();
        }

        // START_NOT_STICKY: if the process is killed, the system does not recreate the service
        // until it is started again.
        return START_NOT_STICKY;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Created before any onStartCommand, which refreshViews relies on when it reads the theme.
        themeSettings = new AppPreferences(this);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The timer is cancelled before the window is removed, so no new ticks are scheduled for
        // the departing views.
        try {
            if (refreshTimer != null) {
                refreshTimer.cancel();
                refreshTimer = null;
            }
        } catch (Exception e) {
            e.getStackTrace();
        }
        try {
            windowManager.removeView(overlayView);
        } catch (Exception e) {
            e.getStackTrace();
        }
    }
}
