package jp.gartenia.android.swipe_plus;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Handler;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.io.BufferedReader;
import java.io.FileReader;
import java.math.BigDecimal;
import java.util.Timer;
import java.util.TimerTask;

public class SwipeService extends Service {

    ImageView backgroundImage;
    RelativeLayout button1Layout;
    RelativeLayout button2Layout;
    RelativeLayout button4Layout;
    RelativeLayout button6Layout;
    RelativeLayout button8Layout;
    RelativeLayout button9Layout;
    LinearLayout backLayout;
    LinearLayout batteryRow;
    LinearLayout button1TextLayout;
    LinearLayout boardRow;
    LinearLayout button4TextLayout;
    LinearLayout button5TextLayout;
    LinearLayout button6TextLayout;
    LinearLayout button7TextLayout;
    LinearLayout button9TextLayout;
    RelativeLayout batteryPanel;
    RelativeLayout bottomPanel;
    LinearLayout rootLayout;
    RelativeLayout button3Layout;
    TextView boostLabel;
    TextView freeLabel;
	TextView circleText2;
	TextView circleText4;
	TextView titleLabel;
	TextView subtitleLabel;
	TextView detailLabel;
	int mode=0;
    Handler uiHandler;
    Timer pollTimer;
	private boolean layerBound = false;
    private MemoryService memoryService;
    private CpuService cpuService;
    private boolean memoryEnabled = false;
    private boolean cpuEnabled = false;
    BigDecimal percentValue;
    int availMemMb = 0;
    double previousValue = 0;
    BufferedReader reader = null;
    String lastLine = null;
    double cpuLoad = 0;
    int fallbackTempTenths = 0;
    private SharedPreferences prefs = null;

    public class NavColorReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            // The receiver only acts while "boost_syorityuu" is false. prefs must be assigned
            // before this receiver can fire, or getBoolean is called on null.
            if(!prefs.getBoolean("boost_syorityuu", false)) {

            	// The finish broadcast is sent before the close attempt, so it still goes out when
            	// closeSwipeView throws.
            	Intent intent2 = new Intent();
            	intent2.setAction("jp.gartenia.android.swipe_plus_navcolorfinish");
            	sendBroadcast(intent2);  
            	try {
            		// The view stays open while "hyoujityuu" is 6 or 7, and closes for every other
            		// value, including the default 0.
            		if(prefs.getInt("hyoujityuu", 0)!=7 && prefs.getInt("hyoujityuu", 0)!=6) closeSwipeView();
            	} catch (Exception e) {
            		e.getStackTrace();
            	}
            }
        }
    }


	/**
	 * Cancels any earlier timer first, so calling this again restarts polling instead of running
	 * two timers that both update the same views.
	 */
	public void startPolling() {
    	try {
            if (pollTimer  != null) {
            	pollTimer.cancel();
            	pollTimer = null;
            }
    	} catch (Exception e) {
    		e.getStackTrace();
    	}

		// new Handler() binds to the looper of the calling thread, so this method has to be called
		// from a thread with a looper, normally the main thread, or the constructor throws.
		uiHandler = new Handler();
		pollTimer = new Timer();

		// The first tick runs at once, then one every 3000 ms. TimerTask.run executes on the
		// Timer's own thread, so all view and field work is posted to uiHandler.
		pollTimer.schedule(new TimerTask() {
			@Override
			public void run() {
				uiHandler.post(new Runnable() { 
					@Override
					public void run() {	

						try {
                            android.app.ActivityManager activityManager = (android.app.ActivityManager) getSystemService(ACTIVITY_SERVICE);
                            android.app.ActivityManager.MemoryInfo memoryInfo = new android.app.ActivityManager.MemoryInfo();
                            activityManager.getMemoryInfo(memoryInfo);
                            // Converts bytes to whole MiB, truncating. For example, 1610612736
                            // bytes becomes 1536.
                            availMemMb = (int) (memoryInfo.availMem / 1024 / 1024);
                            circleText2.setText(String.valueOf(availMemMb));
                            if (memoryEnabled) {
                                memoryService.a(availMemMb);
                            }
	    				} catch (Exception e) {
	    					e.getStackTrace();
	    				}

                            // The returned String is ignored. Every reader in the chain stores
                            // what it read in lastLine, and the code below uses that field. This
                            // matters because a reader that threw returns null even when a later
                            // reader in the chain found a value.
                            readCpuFreqTemp();

                        try {
                        // When no sensor gave a reading, cpuLoad keeps its value from the previous
                        // tick here, and the fallback block further down replaces it.
                        if(!(lastLine == null || lastLine.equals("0") || lastLine.equals("0.0"))) {
                            // A value of 1000 or more is taken as thousandths of a degree, so
                            // 45000 becomes 45.0. A smaller value is used as it stands, so 45
                            // stays 45.0. parseInt throws on a decimal string such as "45.5", and
                            // the empty catch at the end then skips the rest of this tick.
                            if (Integer.parseInt(lastLine) >= 1000) {
                                cpuLoad = Integer.parseInt(lastLine) / 1000.0;
                            }
                            if (Integer.parseInt(lastLine) < 1000) {
                                cpuLoad = Integer.parseInt(lastLine);
                            }
                        }

                        // "temp_c" defaults to true. In that case the display shows cpuLoad as is,
                        // without the one-decimal rounding used for Fahrenheit.
                        if(prefs.getBoolean("temp_c", true)) {
                            percentValue = new BigDecimal(String.valueOf(cpuLoad));
                            previousValue = percentValue.setScale(1, BigDecimal.ROUND_HALF_UP).doubleValue();
                            circleText4.setText(String.valueOf(cpuLoad));
                        }
                        if(!prefs.getBoolean("temp_c", true)) {
                            // The BigDecimal is built from a String so that rounding to one
                            // decimal, half up, works on the printed value. For example, 36.6 *
                            // 1.8 + 32 gives 97.88, which is shown as 97.9.
                            percentValue = new BigDecimal(String.valueOf((cpuLoad*1.8)+32.0));
                            previousValue = percentValue.setScale(1, BigDecimal.ROUND_HALF_UP).doubleValue();
                            circleText4.setText(String.valueOf(previousValue));
                        }
                        // This runs on every tick where parsing succeeded, even when no sensor was
                        // found, so a stale cpuLoad can be passed on before the fallback below
                        // resets it.
                        if (cpuEnabled) {
                            cpuService.a(cpuLoad);
                        }
                        // This is the same "no reading" test as above. fallbackTempTenths holds
                        // tenths of a degree, so 365 becomes 36.5, and it is then shown in the
                        // chosen unit.
                        if (lastLine == null || lastLine.equals("0") || lastLine.equals("0.0")) {
                            cpuLoad = fallbackTempTenths / 10.0;
                            if (prefs.getBoolean("temp_c", true)) {
                                percentValue = new BigDecimal(String.valueOf(fallbackTempTenths / 10.0));
                                previousValue = percentValue.setScale(1, BigDecimal.ROUND_HALF_UP).doubleValue();
                                circleText4.setText(String.valueOf(previousValue));
                            }
                            if (!prefs.getBoolean("temp_c", true)) {
                                percentValue = new BigDecimal(String.valueOf(((fallbackTempTenths / 10.0) * 1.8) + 32.0));
                                previousValue = percentValue.setScale(1, BigDecimal.ROUND_HALF_UP).doubleValue();
                                circleText4.setText(String.valueOf(previousValue));
                            }
                            if (cpuEnabled) {
                                cpuService.a(cpuLoad);
                            }
                        }
                        } catch (Exception e) {}

					}
				});
			}
		}, 0, 3000);
	}


    // Tries each known temperature sensor file in turn until one gives a reading.
    public String readCpuFreqTemp() {
        try {
            reader = new BufferedReader(new FileReader("/sys/devices/system/cpu/cpu0/cpufreq/cpu_temp"));
            lastLine = reader.readLine();
            reader.close();

            // A reading of "0" counts as missing, so a sensor that really reports zero degrees is
            // skipped in favour of the next file.
            if (lastLine == null || lastLine.equals("0") || lastLine.equals("0.0")) {
                return readFakeShmooTemp();
            }

            return lastLine;
        } catch (Exception e) {
            // On an exception the next reader's result is discarded and null is returned, but
            // lastLine still holds whatever the later reader stored.
            readFakeShmooTemp();
            e.getStackTrace();
        }

            return null;
    }

    public String readFakeShmooTemp() {
        try {
            reader = new BufferedReader(new FileReader("/sys/devices/system/cpu/cpu0/cpufreq/FakeShmoo_cpu_temp"));
            lastLine = reader.readLine();
            reader.close();

            if (lastLine == null || lastLine.equals("0") || lastLine.equals("0.0")) {
                return readThermalZone0Temp();
            }

            return lastLine;
        } catch (Exception e) {
            readThermalZone0Temp();
            e.getStackTrace();
        }

            return null;
    }

    public String readThermalZone0Temp() {
        try {
            reader = new BufferedReader(new FileReader("/sys/class/thermal/thermal_zone0/temp"));
            lastLine = reader.readLine();
            reader.close();

            if (lastLine == null || lastLine.equals("0") || lastLine.equals("0.0")) {
                return readI2cTemp();
            }

            return lastLine;
        } catch (Exception e) {
            readI2cTemp();
            e.getStackTrace();
        }

            return null;
    }

    public String readI2cTemp() {
        try {
            reader = new BufferedReader(new FileReader("/sys/class/i2c-adapter/i2c-4/4-004c/temperature"));
            lastLine = reader.readLine();
            reader.close();

            if (lastLine == null || lastLine.equals("0") || lastLine.equals("0.0")) {
                return readTegraI2cTemp();
            }

            return lastLine;
        } catch (Exception e) {
            readTegraI2cTemp();
            e.getStackTrace();
        }

            return null;
    }

    public String readTegraI2cTemp() {
        try {
            reader = new BufferedReader(new FileReader("/sys/devices/platform/tegra-i2c.3/i2c-4/4-004c/temperature"));
            lastLine = reader.readLine();
            reader.close();

            if (lastLine == null || lastLine.equals("0") || lastLine.equals("0.0")) {
                return readOmapTemp();
            }

            return lastLine;
        } catch (Exception e) {
            readOmapTemp();
            e.getStackTrace();
        }

            return null;
    }

    public String readOmapTemp() {
        try {
            reader = new BufferedReader(new FileReader("/sys/devices/platform/omap/omap_temp_sensor.0/temperature"));
            lastLine = reader.readLine();
            reader.close();

            if (lastLine == null || lastLine.equals("0") || lastLine.equals("0.0")) {
                return readTegraTmonTemp();
            }

            return lastLine;
        } catch (Exception e) {
            readTegraTmonTemp();
            e.getStackTrace();
        }

            return null;
    }

    public String readTegraTmonTemp() {
        try {
            reader = new BufferedReader(new FileReader("/sys/devices/platform/tegra_tmon/temp1_input"));
            lastLine = reader.readLine();
            reader.close();

            if (lastLine == null || lastLine.equals("0") || lastLine.equals("0.0")) {
                return readTegraTjTemp();
            }

            return lastLine;
        } catch (Exception e) {
            readTegraTjTemp();
            e.getStackTrace();
        }

            return null;
    }

    public String readTegraTjTemp() {
        try {
            reader = new BufferedReader(new FileReader("/sys/kernel/debug/tegra_thermal/temp_tj"));
            lastLine = reader.readLine();
            reader.close();

            if (lastLine == null || lastLine.equals("0") || lastLine.equals("0.0")) {
                return readS5pTmuTemp();
            }

            return lastLine;
        } catch (Exception e) {
            readS5pTmuTemp();
            e.getStackTrace();
        }

            return null;
    }

    public String readS5pTmuTemp() {
        try {
            reader = new BufferedReader(new FileReader("/sys/devices/platform/s5p-tmu/temperature"));
            lastLine = reader.readLine();
            reader.close();

            if (lastLine == null || lastLine.equals("0") || lastLine.equals("0.0")) {
                return readThermalZone1Temp();
            }

            return lastLine;
        } catch (Exception e) {
            readThermalZone1Temp();
            e.getStackTrace();
        }

            return null;
    }

    public String readThermalZone1Temp() {
        try {
            reader = new BufferedReader(new FileReader("/sys/class/thermal/thermal_zone1/temp"));
            lastLine = reader.readLine();
            reader.close();

            if (lastLine == null || lastLine.equals("0") || lastLine.equals("0.0")) {
                return readHwmon0DeviceTemp1();
            }

            return lastLine;
        } catch (Exception e) {
            readHwmon0DeviceTemp1();
            e.getStackTrace();
        }

            return null;
    }

    public String readHwmon0DeviceTemp1() {
        try {
            reader = new BufferedReader(new FileReader("/sys/class/hwmon/hwmon0/device/temp1_input"));
            lastLine = reader.readLine();
            reader.close();

            if (lastLine == null || lastLine.equals("0") || lastLine.equals("0.0")) {
                return readVirtualThermalZone1Temp();
            }

            return lastLine;
        } catch (Exception e) {
            readVirtualThermalZone1Temp();
            e.getStackTrace();
        }

            return null;
    }

    public String readVirtualThermalZone1Temp() {
        try {
            reader = new BufferedReader(new FileReader("/sys/devices/virtual/thermal/thermal_zone1/temp"));
            lastLine = reader.readLine();
            reader.close();

            if (lastLine == null || lastLine.equals("0") || lastLine.equals("0.0")) {
                return readS5pTmuCurrTemp();
            }

            return lastLine;
        } catch (Exception e) {
            readS5pTmuCurrTemp();
            e.getStackTrace();
        }

            return null;
    }

    public String readS5pTmuCurrTemp() {
        try {
            reader = new BufferedReader(new FileReader("/sys/devices/platform/s5p-tmu/curr_temp"));
            lastLine = reader.readLine();
            reader.close();

            if (lastLine == null || lastLine.equals("0") || lastLine.equals("0.0")) {
                return readVirtualThermalZone0Temp();
            }

            return lastLine;
        } catch (Exception e) {
            readVirtualThermalZone0Temp();
            e.getStackTrace();
        }

            return null;
    }

    public String readVirtualThermalZone0Temp() {
        try {
            reader = new BufferedReader(new FileReader("/sys/devices/virtual/thermal/thermal_zone0/temp"));
            lastLine = reader.readLine();
            reader.close();

            if (lastLine == null || lastLine.equals("0") || lastLine.equals("0.0")) {
                return readThermalZone3Temp();
            }

            return lastLine;
        } catch (Exception e) {
            readThermalZone3Temp();
            e.getStackTrace();
        }

            return null;
    }

    public String readThermalZone3Temp() {
        try {
            reader = new BufferedReader(new FileReader("/sys/class/thermal/thermal_zone3/temp"));
            lastLine = reader.readLine();
            reader.close();

            if (lastLine == null || lastLine.equals("0") || lastLine.equals("0.0")) {
                return readThermalZone4Temp();
            }

            return lastLine;
        } catch (Exception e) {
            readThermalZone4Temp();
            e.getStackTrace();
        }

            return null;
    }

    public String readThermalZone4Temp() {
        try {
            reader = new BufferedReader(new FileReader("/sys/class/thermal/thermal_zone4/temp"));
            lastLine = reader.readLine();
            reader.close();

            if (lastLine == null || lastLine.equals("0") || lastLine.equals("0.0")) {
                return readThermalZone2Temp();
            }

            return lastLine;
        } catch (Exception e) {
            readThermalZone2Temp();
            e.getStackTrace();
        }

            return null;
    }

    public String readThermalZone2Temp() {
        try {
            reader = new BufferedReader(new FileReader("/sys/class/thermal/thermal_zone2/temp"));
            lastLine = reader.readLine();
            reader.close();

            if (lastLine == null || lastLine.equals("0") || lastLine.equals("0.0")) {
                return readThermalZone5Temp();
            }

            return lastLine;
        } catch (Exception e) {
            readThermalZone5Temp();
            e.getStackTrace();
        }

            return null;
    }

    public String readThermalZone5Temp() {
        try {
            reader = new BufferedReader(new FileReader("/sys/class/thermal/thermal_zone5/temp"));
            lastLine = reader.readLine();
            reader.close();

            if (lastLine == null || lastLine.equals("0") || lastLine.equals("0.0")) {
                return readHwmon0SocTemp();
            }

            return lastLine;
        } catch (Exception e) {
            readHwmon0SocTemp();
            e.getStackTrace();
        }

            return null;
    }

    public String readHwmon0SocTemp() {
        try {
            reader = new BufferedReader(new FileReader("/sys/class/hwmon/hwmon0/device/soc_temp_input"));
            lastLine = reader.readLine();
            reader.close();

            if (lastLine == null || lastLine.equals("0") || lastLine.equals("0.0")) {
                return readHwmon1SocTemp();
            }

            return lastLine;
        } catch (Exception e) {
            readHwmon1SocTemp();
            e.getStackTrace();
        }

            return null;
    }

	/**
	 * layerBound is set to true right after bindService is called, whatever bindService returns.
	 */
	void bindLayerService() {
		Intent serviceIntent = new Intent(this, LayerService2.class);
		bindService(serviceIntent, layerConnection, Context.BIND_AUTO_CREATE);
		layerBound = true;
	}

    public String readHwmon1SocTemp() {
        try {
            reader = new BufferedReader(new FileReader("/sys/class/hwmon/hwmon1/device/soc_temp_input"));
            lastLine = reader.readLine();
            reader.close();

            if (lastLine == null || lastLine.equals("0") || lastLine.equals("0.0")) {
                return readHwmon2SocTemp();
            }

            return lastLine;
        } catch (Exception e) {
            readHwmon2SocTemp();
            e.getStackTrace();
        }

            return null;
    }

    public String readHwmon2SocTemp() {
        try {
            reader = new BufferedReader(new FileReader("/sys/class/hwmon/hwmon2/device/soc_temp_input"));
            lastLine = reader.readLine();
            reader.close();

            if (lastLine == null || lastLine.equals("0") || lastLine.equals("0.0")) {
                return readHwmon0Temp1();
            }

            return lastLine;
        } catch (Exception e) {
            readHwmon0Temp1();
            e.getStackTrace();
        }

            return null;
    }

    public String readHwmon0Temp1() {
        try {
            reader = new BufferedReader(new FileReader("/sys/class/hwmon/hwmon0/temp1_input"));
            lastLine = reader.readLine();
            reader.close();

            if (lastLine == null || lastLine.equals("0") || lastLine.equals("0.0")) {
                return readHwmon1Temp1();
            }

            return lastLine;
        } catch (Exception e) {
            readHwmon1Temp1();
            e.getStackTrace();
        }

            return null;
    }

    public String readHwmon1Temp1() {
        try {
            reader = new BufferedReader(new FileReader("/sys/class/hwmon/hwmon1/temp1_input"));
            lastLine = reader.readLine();
            reader.close();

            if (lastLine == null || lastLine.equals("0") || lastLine.equals("0.0")) {
                return readHwmon2Temp1();
            }

            return lastLine;
        } catch (Exception e) {
            readHwmon2Temp1();
            e.getStackTrace();
        }

            return null;
    }

    /**
     * This is the end of the chain. When this file is missing or reads as zero, the method returns
     * null, and lastLine is left as this last read set it: null, "0", "0.0", or unchanged if the
     * file could not be opened. The caller then uses fallbackTempTenths.
     */
    public String readHwmon2Temp1() {
        try {
            reader = new BufferedReader(new FileReader("/sys/class/hwmon/hwmon2/temp1_input"));
            lastLine = reader.readLine();
            reader.close();

            // No further reader is tried after this one, so every empty or zero result from here
            // ends the search.
            if (lastLine == null || lastLine.equals("0") || lastLine.equals("0.0")) {
                return null;
            }

            return lastLine;
        } catch (Exception e) {
            e.getStackTrace();
        }

            return null;
    }


}
