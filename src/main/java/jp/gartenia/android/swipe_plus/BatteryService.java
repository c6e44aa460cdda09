/*
 * Shows a battery-details window as a system overlay and keeps its text fields updated from
 * battery broadcasts. On the first start (while inflater is null), onStartCommand measures the
 * display and picks a size and gravity from the orientation. It then inflates the portrait or
 * landscape layout, adds it to the window manager and calls bindViews. showOverlay repeats that
 * path after removing the current view. bindViews finds the widgets, sets the banner from the tray
 * "theme" value, re-registers batteryReceiver and fills in the design capacity, and the receiver
 * writes each broadcast into those widgets.
 */
package jp.gartenia.android.swipe_plus;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.PixelFormat;
import android.graphics.Point;
import android.os.BatteryManager;
import android.os.Binder;
import android.os.IBinder;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import net.grandcentrix.tray.AppPreferences;

import java.math.BigDecimal;

public class BatteryService extends Service {

    /**
     * Level and scale are held as double so that level / scale in the receiver is not integer
     * division; for example 57 / 100 gives 0.57 rather than 0.
     */
    private double batteryLevel = 0;
    private double batteryScale = 0;
    private double batteryPercent = 0;
    private long roundedPercent = 0;
    /**
     * Set from the configuration's orientation each time the overlay is built, and chooses between
     * the portrait and landscape layouts.
     */
    boolean isPortrait = true;
    /**
     * Guard for stopSelfOnce, so that stopSelf is requested at most once; nothing shown here
     * clears it.
     */
    boolean stopRequested = false;

    /**
     * The view currently added to windowManager; bindViews looks up every widget inside it, so it
     * must be inflated before bindViews runs.
     */
    View overlayView = null;
    WindowManager windowManager = null;
    WindowManager.LayoutParams layoutParams = null;
    LayoutInflater inflater = null;
    double capacity = 0;
    int plugType = 0;
    int voltage = 0;
    int temperature = 0;
    String technology = null;
    String statusName = null;
    String healthName = null;
    String plugName = null;
    BigDecimal temperatureValue;
    Point screenSize = null;
    /**
     * The "swipe" preferences, assigned in onStartCommand before bindViews registers the receiver
     * that reads "temp_c" from them.
     */
    private SharedPreferences prefs = null;
    double temperatureDisplay = 0;
    int status = 0;
    int health = 0;
    LinearLayout wakuLayout;
    TextView statusText;
    TextView healthText;
    TextView pluggedText;
    TextView voltageText;
    TextView temperatureText;
    TextView technologyText;
    TextView capacityText;
    TextView levelText;
    LinearLayout rootLayout;
    ImageView bannerImage;

    /**
     * Instance of the hidden PowerProfile class, created by reflection in bindViews.
     */
    Object powerProfile;
    /**
     * Created in onCreate, which runs before onStartCommand, so bindViews can read the theme from
     * it.
     */
    AppPreferences trayPrefs;


    /**
     * Rebuilds the overlay for the current orientation and reuses the inflater set up by
     * onStartCommand. removeView runs first in the same try block, so if windowManager is still
     * null the display is not re-measured and the previous screenSize is used.
     */
    public void showOverlay(){
        try{
            // The old view is detached first, so only one overlay is attached when the new one is
            // added below.
            windowManager.removeView(overlayView);
            windowManager = (WindowManager)getSystemService(WINDOW_SERVICE);
            final Display display = windowManager.getDefaultDisplay();
            screenSize = new Point();
            display.getSize(screenSize);
        }catch (Exception e){
            e.getStackTrace();
        }
        if (this.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            isPortrait = false;
            try{
                // Landscape width is four ninths of the screen width, in integer math that divides
                // first; for example 1920 / 9 = 213, times 4 = 852 px. Height wraps the content.
                layoutParams = new WindowManager.LayoutParams(
                        screenSize.x/9*4,
                        WindowManager.LayoutParams.WRAP_CONTENT,
                        WindowManager.LayoutParams.TYPE_SYSTEM_OVERLAY,
                        WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL |
                                WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS,
                        PixelFormat.TRANSLUCENT
                );
                // Pins the landscape panel to the right edge, centred vertically.
                layoutParams.gravity = Gravity.RIGHT | Gravity.CENTER_VERTICAL;
            }catch (Exception e){
                e.getStackTrace();
            }
            try{
                overlayView = inflater.inflate(R.layout.battery_detail_land2, null);
            }catch (Exception e){
                e.getStackTrace();
            }
        }else {
            isPortrait = true;
            try{
                // Portrait height is three quarters of the screen height, divided first; for
                // example 1280 / 4 = 320, times 3 = 960 px. Width fills the screen.
                layoutParams = new WindowManager.LayoutParams(
                        WindowManager.LayoutParams.MATCH_PARENT,
                        screenSize.y/4*3,
                        WindowManager.LayoutParams.TYPE_SYSTEM_OVERLAY,
                        WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL |
                                WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS,
                        PixelFormat.TRANSLUCENT
                );
                layoutParams.gravity = Gravity.CENTER_HORIZONTAL | Gravity.TOP;
            }catch (Exception e){
                e.getStackTrace();
            }
            try{
                overlayView = inflater.inflate(R.layout.battery_detail2, null);
            }catch (Exception e){
                e.getStackTrace();
            }
        }

        try{
            // If inflation failed, overlayView still holds the view that was just removed, and
            // that view is added again with the new parameters.
            windowManager.addView(overlayView, layoutParams);
        }catch (Exception e){
            e.getStackTrace();
        }
        // Runs after addView so the widget fields point into the newly attached view; it also
        // re-registers the receiver.
        bindViews();
    }

    /**
     * Binds the widget fields and must run after overlayView is inflated. A missing id leaves a
     * field null, and the receiver's try block then skips the rest of that update.
     */
    public void bindViews() {
        wakuLayout = (LinearLayout)overlayView.findViewById(R.id.jyoubu_waku);
        statusText = (TextView)overlayView.findViewById(R.id.battery_text1);
        healthText = (TextView)overlayView.findViewById(R.id.battery_text2);
        pluggedText = (TextView)overlayView.findViewById(R.id.battery_text3);
        voltageText = (TextView)overlayView.findViewById(R.id.battery_text4);
        temperatureText = (TextView)overlayView.findViewById(R.id.battery_text5);
        technologyText = (TextView)overlayView.findViewById(R.id.battery_text6);
        capacityText = (TextView)overlayView.findViewById(R.id.battery_text7);
        levelText = (TextView)overlayView.findViewById(R.id.battery_text8);
        rootLayout = (LinearLayout)overlayView.findViewById(R.id.zentai);
        bannerImage = (ImageView)overlayView.findViewById(R.id.img_banner);

        // Theme 1 (also the default when unset) gives purple; 3 and 7 both give green; any other
        // value keeps the layout's own image. Each check reads the preference again.
        if(trayPrefs.getInt("theme", 1) == 1){
            bannerImage.setImageResource(R.drawable.title_banner_purple);
        }
        if(trayPrefs.getInt("theme", 1) == 2){
            bannerImage.setImageResource(R.drawable.title_banner);
        }
        if(trayPrefs.getInt("theme", 1) == 3){
            bannerImage.setImageResource(R.drawable.title_banner_green);
        }
        if(trayPrefs.getInt("theme", 1) == 4){
            bannerImage.setImageResource(R.drawable.title_banner_gray);
        }
        if(trayPrefs.getInt("theme", 1) == 5){
            bannerImage.setImageResource(R.drawable.title_banner_yellow);
        }
        if(trayPrefs.getInt("theme", 1) == 6){
            bannerImage.setImageResource(R.drawable.title_banner_red);
        }
        if(trayPrefs.getInt("theme", 1) == 7){
            bannerImage.setImageResource(R.drawable.title_banner_green);
        }

        // Unregistering first keeps the receiver from being registered twice when showOverlay
        // calls bindViews again. On the first call the receiver is not yet registered, and the
        // resulting exception is caught.
        try{
            if (batteryReceiver != null) {
                unregisterReceiver(batteryReceiver);
            }
        }catch (Exception e){
            e.getStackTrace();
        }
        IntentFilter filter = new IntentFilter();
        try{
            filter.addAction(Intent.ACTION_BATTERY_CHANGED);
            // ACTION_BATTERY_CHANGED is sticky, so registering delivers the last battery intent to
            // onReceive right away and the fields fill in without waiting for a change.
            registerReceiver(batteryReceiver, filter);
        }catch (Exception e){
            e.getStackTrace();
        }
        // Design capacity is read through the hidden PowerProfile class
        try{
            powerProfile = Class.forName("com.android.internal.os.PowerProfile")
                    .getConstructor(Context.class)
                    .newInstance(getBaseContext());

            // getAveragePower returns a boxed double for the "battery.capacity" key; the cast
            // unboxes it. If reflection fails, capacityText keeps whatever the layout set.
            capacity = (double) Class.forName("com.android.internal.os.PowerProfile")
                    .getMethod("getAveragePower", String.class)
                    .invoke(powerProfile, "battery.capacity");
            if(capacity > 0){
                // The cast truncates, so 3000.7 is shown as "3000 mAh"; zero or a negative value
                // shows "unknown".
                capacityText.setText((int)capacity + " mAh");
            }else{
                capacityText.setText("unknown");
            }
        }catch (Exception e){
            e.getStackTrace();
        }
    }

    /**
     * Refreshes every text view from one battery intent. The percentage and the other fields sit
     * in separate try blocks, so a failure in one does not block the other.
     */
    BroadcastReceiver batteryReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            try{
                batteryLevel = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, 0);
                batteryScale = intent.getIntExtra(BatteryManager.EXTRA_SCALE, 0);
                // For example level 45 and scale 100 give 45.0. Double division never throws: a
                // missing scale (0) gives NaN when level is also 0, or Infinity otherwise.
                batteryPercent = batteryLevel / batteryScale * 100;

                // Rounds half up, so 45.5 becomes 46. NaN rounds to 0 and Infinity to
                // Long.MAX_VALUE.
                roundedPercent = Math.round(batteryPercent);

                levelText.setText(String.valueOf(roundedPercent) + " %");
            }catch (Exception e){
                e.getStackTrace();
            }

            try{
                status = intent.getIntExtra(BatteryManager.EXTRA_STATUS, 0);
                health = intent.getIntExtra(BatteryManager.EXTRA_HEALTH, 0);
                plugType = intent.getIntExtra(BatteryManager.EXTRA_PLUGGED, 0);
                voltage = intent.getIntExtra(BatteryManager.EXTRA_VOLTAGE, 0);
                temperature = intent.getIntExtra(BatteryManager.EXTRA_TEMPERATURE, 0);
                technology = intent.getStringExtra(BatteryManager.EXTRA_TECHNOLOGY);
                // A status value not listed here leaves statusName at its previous value, which is
                // null before the first match.
                switch (status) {

                    case BatteryManager.BATTERY_STATUS_UNKNOWN:
                        statusName = "Unknown";
                        break;

                    case BatteryManager.BATTERY_STATUS_CHARGING:
                        statusName = "Charging";
                        break;

                    case BatteryManager.BATTERY_STATUS_DISCHARGING:
                        statusName = "Discharging";
                        break;

                    case BatteryManager.BATTERY_STATUS_NOT_CHARGING:
                        statusName = "Not charging";
                        break;

                    case BatteryManager.BATTERY_STATUS_FULL:
                        statusName = "Full";
                        break;
                }
                // An unlisted health value keeps the previous healthName; the over-voltage case is
                // labelled just "Voltage".
                switch (health) {

                    case BatteryManager.BATTERY_HEALTH_UNKNOWN:
                        healthName = "Unknown";
                        break;

                    case BatteryManager.BATTERY_HEALTH_GOOD:
                        healthName = "Good";
                        break;

                    case BatteryManager.BATTERY_HEALTH_OVERHEAT:
                        healthName = "Overheat";
                        break;

                    case BatteryManager.BATTERY_HEALTH_DEAD:
                        healthName = "Dead";
                        break;

                    case BatteryManager.BATTERY_HEALTH_OVER_VOLTAGE:
                        healthName = "Voltage";
                        break;

                    case BatteryManager.BATTERY_HEALTH_UNSPECIFIED_FAILURE:
                        healthName = "Unspecified failure";
                        break;
                }
                // Any plug type other than AC or USB, including 0 for unplugged, is shown as
                // "Battery".
                switch (plugType) {

                    case BatteryManager.BATTERY_PLUGGED_AC:
                        plugName = "AC";
                        break;

                    case BatteryManager.BATTERY_PLUGGED_USB:
                        plugName = "USB";
                        break;

                    default:
                        plugName = "Battery";
                        break;
                }
                statusText.setText(statusName);
                healthText.setText(healthName);
                pluggedText.setText(plugName);

                voltageText.setText(voltage + " mV");

                // Defaults to Celsius when "temp_c" is unset. The extra is in tenths of a degree,
                // so 315 becomes 31.5. Going through String.valueOf makes the BigDecimal round the
                // printed decimal rather than the exact binary value.
                if(prefs.getBoolean("temp_c", true)){
                    temperatureValue = new BigDecimal(String.valueOf((double)intent.getIntExtra(BatteryManager.EXTRA_TEMPERATURE, 0)/(10)));
                    // Keeps one decimal place, rounding half up.
                    temperatureDisplay = temperatureValue.setScale(1, BigDecimal.ROUND_HALF_UP).doubleValue();
                    temperatureText.setText(String.valueOf(temperatureDisplay) + getString(R.string.te132));
                }
                if(!prefs.getBoolean("temp_c", true)){
                    // Fahrenheit is tenths / 10 * 1.8 + 32; for example 250 gives 25.0 * 1.8 + 32,
                    // which is 77 after rounding to one place and is shown as 77.0.
                    temperatureValue = new BigDecimal(String.valueOf((((double)intent.getIntExtra(BatteryManager.EXTRA_TEMPERATURE, 0)/10)*1.8 + 32)));
                    temperatureDisplay = temperatureValue.setScale(1, BigDecimal.ROUND_HALF_UP).doubleValue();
                    temperatureText.setText(String.valueOf(temperatureDisplay) + getString(R.string.te133));
                }

                technologyText.setText(technology);
            }catch (Exception e){
                e.getStackTrace();
            }
        }
    };

    /**
     * Stops the service on the first call only; later calls do nothing.
     */
    public void stopSelfOnce(){
        if(!stopRequested){
            stopRequested = true;
            try{
                stopSelf();
            }catch (Exception e){
                e.getStackTrace();
            }

        }
    }

    private final IBinder binder = new LocalBinder();

    /**
     * getService hands a client in the same process this instance, so it can call showOverlay or
     * stopSelfOnce directly.
     */
    public class LocalBinder extends Binder {
        BatteryService getService() {
            return BatteryService.this;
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
     * Returning true makes the system call onRebind rather than onBind when a client binds again
     * after all have unbound.
     */
    @Override
    public boolean onUnbind(Intent intent) {
        return true;
    }


    @Override
    public void onCreate() {
        super.onCreate();
        trayPrefs = new AppPreferences(this);
    }

    /**
     * Unregisters the receiver and removes the overlay so neither outlives the service; each step
     * has its own catch, so a failure in one does not skip the other.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        try{
            if (batteryReceiver != null) {
                unregisterReceiver(batteryReceiver);
            }
        }catch (Exception e){
            e.getStackTrace();
        }

        try{
            windowManager.removeView(overlayView);
        }catch (Exception e){
            e.getStackTrace();
        }
    }

    /**
     * The preferences are reloaded on every start, but the overlay is built only on the first one,
     * while inflater is still null. START_NOT_STICKY keeps the system from recreating the service
     * after it is killed.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        try{
            prefs = getSharedPreferences("swipe", MODE_MULTI_PROCESS);
            if(inflater == null){

                try{
                    inflater = LayoutInflater.from(this);
                }catch (Exception e){
                    e.getStackTrace();
                }

                try{
                    // screenSize must be measured before the layout params below, which are
                    // computed from it.
                    final Display display = ((WindowManager)getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
                    screenSize = new Point();
                    display.getSize(screenSize);
                }catch (Exception e){
                    e.getStackTrace();
                }

                try{
                    if (this.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
                        isPortrait = false;
                        try{
                            layoutParams = new WindowManager.LayoutParams(
                                    screenSize.x/9*4,
                                    WindowManager.LayoutParams.WRAP_CONTENT,
                                    WindowManager.LayoutParams.TYPE_SYSTEM_OVERLAY,
                                    WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL |
                                            WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS,
                                    PixelFormat.TRANSLUCENT
                            );
                            layoutParams.gravity = Gravity.RIGHT | Gravity.CENTER_VERTICAL;
                        }catch (Exception e){
                            e.getStackTrace();
                        }
                    }else{
                        isPortrait = true;
                        try{
                            layoutParams = new WindowManager.LayoutParams(
                                    WindowManager.LayoutParams.MATCH_PARENT,
                                    screenSize.y/4*3,
                                    WindowManager.LayoutParams.TYPE_SYSTEM_OVERLAY,
                                    WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL |
                                            WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS,
                                    PixelFormat.TRANSLUCENT
                            );
                            layoutParams.gravity = Gravity.CENTER_HORIZONTAL | Gravity.TOP;
                        }catch (Exception e){
                            e.getStackTrace();
                        }
                    }
                }catch (Exception e){
                    e.getStackTrace();
                }
                try{
                    // Fetched after the params are built but before addView, which needs it.
                    windowManager = (WindowManager)getSystemService(WINDOW_SERVICE);
                }catch (Exception e){
                    e.getStackTrace();
                }
                // The two checks are complementary, so exactly one layout is inflated.
                if(!isPortrait){

                    try{
                        overlayView = inflater.inflate(R.layout.battery_detail_land2, null);
                    }catch (Exception e){
                        e.getStackTrace();
                    }
                }
                if(isPortrait){

                    try{
                        overlayView = inflater.inflate(R.layout.battery_detail2, null);
                    }catch (Exception e){
                        e.getStackTrace();
                    }
                }
                try{
                    windowManager.addView(overlayView, layoutParams);
                }catch (Exception e){
                    e.getStackTrace();
                }
                // Runs last, after the view is attached, as in showOverlay.
                bindViews();
            }
        }catch (Exception e){
            e.getStackTrace();
        }
        return START_NOT_STICKY;
    }
}
