package jp.gartenia.android.swipe_plus;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.graphics.Point;
import android.os.Binder;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.PowerManager;
import android.provider.Settings;
import android.view.Display;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.animation.library.ViewAnimator;
import com.daimajia.androidanimations.library.Techniques;
import com.daimajia.androidanimations.library.YoYo;

import net.grandcentrix.tray.AppPreferences;

import java.io.BufferedReader;
import java.io.FileReader;
import java.math.BigDecimal;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Service that shows the swipe overlay, themes its buttons, and closes it on back, screen off, an
 * outside tap or the nav-colour broadcast.
 */
public class SwipeService extends Service 
{
	public class LocalBinder extends Binder 
	{
		/**
		 * Callers in the same process reach this instance directly through the binder.
		 */
		SwipeService getService()
		{
			return SwipeService.this;
		}
	}

	public class NavColorReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
			// While boost_syorityuu is true, this broadcast is ignored entirely. No finish
			// broadcast is sent and the view stays open.
			if(!prefs.getBoolean("boost_syorityuu", false)){

				Intent finishIntent = new Intent();
				// The finish broadcast goes out before the close attempt, and it is sent even when
				// hyoujityuu keeps the view open.
				finishIntent.setAction("jp.gartenia.android.swipe_plus_navcolorfinish");
				sendBroadcast(finishIntent);
				try{
					// Display states 6 and 7 keep the swipe view open. Every other value,
					// including the default 0, closes it.
					if((prefs.getInt("hyoujityuu",0)!=7 && prefs.getInt("hyoujityuu",0)!=6)) {
						closeSwipeView();
					}
				}catch(Exception error){
					error.getStackTrace();
				}
			}

        }
    }

	/**
	 * This activity is never started by the system. It only hosts setupKeyListener, which works on
	 * the service's overlayView.
	 */
	private final class BackKeyActivity
		extends Activity 
		{
			public void setupKeyListener() {
				overlayView.setOnKeyListener(new View.OnKeyListener() {
				@Override
				public boolean onKey(View view, int keyCode, KeyEvent event) {
				// Only the ACTION_DOWN of BACK closes the view, so the matching ACTION_UP does not
				// trigger a second close.
				if ((keyCode == KeyEvent.KEYCODE_BACK) && (event.getAction() ==  KeyEvent.ACTION_DOWN)) {
					if(!prefs.getBoolean("boost_syorityuu", false)){
						closeSwipeView();
					}
				}
					// The listener returns false even after handling BACK, so the event still
					// continues to other handlers.
					return false;
				}
				});
				// The overlay has to be focusable in touch mode and hold focus, or key events such
				// as BACK never reach this listener.
				overlayView.setFocusableInTouchMode(true);
				overlayView.requestFocus();
			}
		}

	LinearLayout backLayout;
	RelativeLayout button1Layout;
	LinearLayout button1TextLayout;
	TextView boostLabel;
	TextView button2Text;
	RelativeLayout button3Layout;
	TextView button3Text;
	RelativeLayout button4Layout;
	LinearLayout button4TextLayout;
	TextView freeLabel;
	RelativeLayout button5Layout;
	LinearLayout button5TextLayout;
	TextView deviceLabel;
	TextView settingsLabel;
	LinearLayout button6TextLayout;
	TextView screenshotLabel;
	RelativeLayout button7Layout;
	LinearLayout button7TextLayout;
	TextView button7Text;
	RelativeLayout button8Layout;
	TextView tempUnitLabel;
	RelativeLayout button9Layout;
	LinearLayout button9TextLayout;
	LinearLayout boardRow;
	TextView batteryLabel;
	LinearLayout batteryRow;
	RelativeLayout infoPanel;
	TextView infoText;
	TextView clipboardLabel;
	BackKeyActivity keyActivity;
	RelativeLayout button6Layout;
	LinearLayout allLayout;
	LinearLayout wholeLayout;
	LinearLayout topLayout;
	ImageView circleButton1;
	ImageView circleButton1Overlay;
	ImageView circleButton2;
	ImageView iconMiddle;
	ImageView circleButton3;
	ImageView circleButton4;
	ImageView circleButton5;
	ImageView circleButton5Overlay;
	ImageView circleButton6;
	ImageView circleButton6Overlay;
	ImageView bottomButton6;
	ImageView circleButton7Overlay;
	ImageView circleButton8;
	ImageView circleButton8Overlay;
	TextView circleText2;
	TextView circleText4;
	ImageView circleButton9;
	ImageView circleButton9Overlay;
	TextView circleText2Second;
	TextView circleText3Second;
	ImageView closeCorner;

RotateAnimation rotateAnimation ;

	int iconPadding=0;

	private LayerService2 layerService;
	private MemoryService memoryService;
	private BatteryService batteryService;
	private CpuService cpuService;
	private CaptureButtonService captureButtonService;
	private ClipService clipService;
	private DeviceService deviceService;
	private CaptureLinkService captureLinkService;
	private BoardService2 boardService;
	private ClipSettingService clipSettingService;
	private boolean layerBound = false;
	private boolean memoryEnabled = false;
	private boolean batteryEnabled = false;
	private boolean cpuEnabled = false;
	private boolean captureEnabled = false;
	private boolean clipEnabled = false;
	private boolean deviceEnabled = false;

/**
 * This scans the running services for CaptureLinkService by its class name. If the lookup throws,
 * it reports false.
 */
private boolean isCaptureLinkRunning() {
    try {
        ActivityManager manager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
            if ("jp.gartenia.android.swipe_plus.CaptureLinkService".equals(service.service.getClassName())) {
                return true;
            }
        }
    } catch (Exception error) {
        error.getStackTrace();
    }
    return false;
}

/**
 * This has the same scan and failure behaviour as the method above, checking for
 * Capture4DetectService.
 */
private boolean isCapture4DetectRunning() {
    try {
        ActivityManager manager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
            if ("jp.gartenia.android.swipe_plus.Capture4DetectService".equals(service.service.getClassName())) {
                return true;
            }
        }
    } catch (Exception error) {
        error.getStackTrace();
    }
    return false;
}

/**
 * This has the same scan and failure behaviour, checking for BoardService2.
 */
private boolean isBoardServiceRunning() {
    try {
        ActivityManager manager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
            if ("jp.gartenia.android.swipe_plus.BoardService2".equals(service.service.getClassName())) {
                return true;
            }
        }
    } catch (Exception error) {
        error.getStackTrace();
    }
    return false;
}

/**
 * This has the same scan and failure behaviour, checking for ClipSettingService.
 */
private boolean isClipSettingRunning() {
    try {
        ActivityManager manager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
            if ("jp.gartenia.android.swipe_plus.ClipSettingService".equals(service.service.getClassName())) {
                return true;
            }
        }
    } catch (Exception error) {
        error.getStackTrace();
    }
    return false;
}

/**
 * Each step is wrapped on its own so that a failure in one does not skip the rest. The order is:
 * stop the animation, stop the booster, stop each enabled monitor and unbind it, reset the button
 * images, then launch CaptureActivity.
 */
public void requestCapturePermission() {
    try {
        rotateAnimation.cancel();
    } catch (Exception error) {
        error.getStackTrace();
    }

    try {
        stopService(new Intent(getApplicationContext(), BoosterService.class));
    } catch (Exception error) {
        error.getStackTrace();
    }

    try {
        // Each monitor is stopped and unbound only if its enabled flag is set. A null service
        // reference throws inside the try, which also skips that unbind.
        if (memoryEnabled) {
            memoryService.stopSelfOnce();
            unbindMemoryService();
        }
    } catch (Exception error) {
        error.getStackTrace();
    }

    try {
        if (batteryEnabled) {
            batteryService.stopSelfOnce();
            unbindBatteryService();
        }
    } catch (Exception error) {
        error.getStackTrace();
    }

    try {
        if (cpuEnabled) {
            cpuService.stopService();
            unbindCpuService();
        }
    } catch (Exception error) {
        error.getStackTrace();
    }

    try {
        if (clipEnabled) {
            clipService.closeService();
            unbindClipService();
        }
    } catch (Exception error) {
        error.getStackTrace();
    }

    try {
        if (deviceEnabled) {
            deviceService.stopSelfOnce();
            unbindDeviceService();
        }
    } catch (Exception error) {
        error.getStackTrace();
    }

    // The theme is read once per branch. Values 1 to 7 each select a drawable set, and any other
    // value leaves the images unchanged.
    if (themeStore.getInt("theme", 1) == 1) {
        try {
            circleButton6.setImageResource(R.drawable.circle_button);
        } catch (Exception error) {
            error.getStackTrace();
        }
        try {
            circleButton5.setImageResource(R.drawable.circle_button);
        } catch (Exception error) {
            error.getStackTrace();
        }
        try {
            circleButton3.setImageResource(R.drawable.circle_button);
        } catch (Exception error) {
            error.getStackTrace();
        }
        try {
            circleButton4.setImageResource(R.drawable.circle_button);
        } catch (Exception error) {
            error.getStackTrace();
        }
        try {
            bottomButton6.setImageResource(R.drawable.circle_button);
        } catch (Exception error) {
            error.getStackTrace();
        }
        try {
            circleButton8.setImageResource(R.drawable.circle_button);
        } catch (Exception error) {
            error.getStackTrace();
        }
    }

    if (themeStore.getInt("theme", 1) == 2) {
        try {
            circleButton6.setImageResource(R.drawable.circle_button_blue);
        } catch (Exception error) {
            error.getStackTrace();
        }
        try {
            circleButton5.setImageResource(R.drawable.circle_button_blue);
        } catch (Exception error) {
            error.getStackTrace();
        }
        try {
            circleButton3.setImageResource(R.drawable.circle_button_blue);
        } catch (Exception error) {
            error.getStackTrace();
        }
        try {
            circleButton4.setImageResource(R.drawable.circle_button_blue);
        } catch (Exception error) {
            error.getStackTrace();
        }
        try {
            bottomButton6.setImageResource(R.drawable.circle_button_blue);
        } catch (Exception error) {
            error.getStackTrace();
        }
        try {
            circleButton8.setImageResource(R.drawable.circle_button_blue);
        } catch (Exception error) {
            error.getStackTrace();
        }
    }

    if (themeStore.getInt("theme", 1) == 3) {
        try {
            circleButton6.setImageResource(R.drawable.circle_button_green);
        } catch (Exception error) {
            error.getStackTrace();
        }
        try {
            circleButton5.setImageResource(R.drawable.circle_button_green);
        } catch (Exception error) {
            error.getStackTrace();
        }
        try {
            circleButton3.setImageResource(R.drawable.circle_button_green);
        } catch (Exception error) {
            error.getStackTrace();
        }
        try {
            circleButton4.setImageResource(R.drawable.circle_button_green);
        } catch (Exception error) {
            error.getStackTrace();
        }
        try {
            bottomButton6.setImageResource(R.drawable.circle_button_green);
        } catch (Exception error) {
            error.getStackTrace();
        }
        try {
            circleButton8.setImageResource(R.drawable.circle_button_green);
        } catch (Exception error) {
            error.getStackTrace();
        }
    }

    if (themeStore.getInt("theme", 1) == 4) {
        try {
            circleButton6.setImageResource(R.drawable.circle_button_gray);
        } catch (Exception error) {
            error.getStackTrace();
        }
        try {
            circleButton5.setImageResource(R.drawable.circle_button_gray);
        } catch (Exception error) {
            error.getStackTrace();
        }
        try {
            circleButton3.setImageResource(R.drawable.circle_button_gray);
        } catch (Exception error) {
            error.getStackTrace();
        }
        try {
            circleButton4.setImageResource(R.drawable.circle_button_gray);
        } catch (Exception error) {
            error.getStackTrace();
        }
        try {
            bottomButton6.setImageResource(R.drawable.circle_button_gray);
        } catch (Exception error) {
            error.getStackTrace();
        }
        try {
            circleButton8.setImageResource(R.drawable.circle_button_gray);
        } catch (Exception error) {
            error.getStackTrace();
        }
    }

    if (themeStore.getInt("theme", 1) == 5) {
        try {
            circleButton6.setImageResource(R.drawable.circle_button_yellow);
        } catch (Exception error) {
            error.getStackTrace();
        }
        try {
            circleButton5.setImageResource(R.drawable.circle_button_yellow);
        } catch (Exception error) {
            error.getStackTrace();
        }
        try {
            circleButton3.setImageResource(R.drawable.circle_button_yellow);
        } catch (Exception error) {
            error.getStackTrace();
        }
        try {
            circleButton4.setImageResource(R.drawable.circle_button_yellow);
        } catch (Exception error) {
            error.getStackTrace();
        }
        try {
            bottomButton6.setImageResource(R.drawable.circle_button_yellow);
        } catch (Exception error) {
            error.getStackTrace();
        }
        try {
            circleButton8.setImageResource(R.drawable.circle_button_yellow);
        } catch (Exception error) {
            error.getStackTrace();
        }
    }

    if (themeStore.getInt("theme", 1) == 6) {
        try {
            circleButton6.setImageResource(R.drawable.circle_button_red);
        } catch (Exception error) {
            error.getStackTrace();
        }
        try {
            circleButton5.setImageResource(R.drawable.circle_button_red);
        } catch (Exception error) {
            error.getStackTrace();
        }
        try {
            circleButton3.setImageResource(R.drawable.circle_button_red);
        } catch (Exception error) {
            error.getStackTrace();
        }
        try {
            circleButton4.setImageResource(R.drawable.circle_button_red);
        } catch (Exception error) {
            error.getStackTrace();
        }
        try {
            bottomButton6.setImageResource(R.drawable.circle_button_red);
        } catch (Exception error) {
            error.getStackTrace();
        }
        try {
            circleButton8.setImageResource(R.drawable.circle_button_red);
        } catch (Exception error) {
            error.getStackTrace();
        }
    }

    if (themeStore.getInt("theme", 1) == 7) {
        try {
            circleButton6.setImageResource(R.drawable.circle_button_eme);
        } catch (Exception error) {
            error.getStackTrace();
        }
        try {
            circleButton5.setImageResource(R.drawable.circle_button_eme);
        } catch (Exception error) {
            error.getStackTrace();
        }
        try {
            circleButton3.setImageResource(R.drawable.circle_button_eme);
        } catch (Exception error) {
            error.getStackTrace();
        }
        try {
            circleButton4.setImageResource(R.drawable.circle_button_eme);
        } catch (Exception error) {
            error.getStackTrace();
        }
        try {
            bottomButton6.setImageResource(R.drawable.circle_button_eme);
        } catch (Exception error) {
            error.getStackTrace();
        }
        try {
            circleButton8.setImageResource(R.drawable.circle_button_eme);
        } catch (Exception error) {
            error.getStackTrace();
        }
    }

    // The activity start is done from a new thread. FLAG_ACTIVITY_NEW_TASK is required because a
    // service has no activity task of its own.
    new Thread(new Runnable() {
        @Override
        public void run() {
            Intent captureIntent = new Intent(getApplicationContext(), CaptureActivity.class);
            captureIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(captureIntent);
        }
    }).start();
}

/**
 * The capture button service is started before this service stops itself, so one of the two is
 * always running during the handoff.
 */
public void restartCaptureButton() {
    try {
        startService(new Intent(getApplicationContext(), CaptureButtonService.class));
    } catch (Exception error) {
        error.getStackTrace();
    }

    try {
        stopSelf();
    } catch (Exception error) {
        error.getStackTrace();
    }
}

/**
 * Connection callbacks swallow cast failures, so a binder of the wrong type leaves the field
 * unchanged and does not crash the service.
 */
private ServiceConnection layerConnection = new ServiceConnection() {
    @Override
    public void onServiceConnected(ComponentName name, IBinder ibinder) {
        try {
            layerService = ((LayerService2.LocalBinder) ibinder).getService();
        } catch (Exception error) {
            error.getStackTrace();
        }
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
        layerService = null;
    }
};

private ServiceConnection memoryConnection = new ServiceConnection() {
    @Override
    public void onServiceConnected(ComponentName name, IBinder ibinder) {
        try {
            memoryService = ((MemoryService.MemoryBinder) ibinder).getService();
        } catch (Exception error) {
            error.getStackTrace();
        }

        try {
            // The memory figure known when the connection completes is pushed right away.
            // availMemMb stays 0 until something assigns it.
            memoryService.updateMemoryText(availMemMb);
        } catch (Exception error) {
            error.getStackTrace();
        }
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
        memoryService = null;
    }
};

private ServiceConnection batteryConnection = new ServiceConnection() {
    @Override
    public void onServiceConnected(ComponentName name, IBinder ibinder) {
        try {
            batteryService = ((BatteryService.LocalBinder) ibinder).getService();
        } catch (Exception error) {
            error.getStackTrace();
        }
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
        batteryService = null;
    }
};

private ServiceConnection cpuConnection = new ServiceConnection() {
    @Override
    public void onServiceConnected(ComponentName name, IBinder ibinder) {
        try {
            cpuService = ((CpuService.CpuBinder) ibinder).getService();
        } catch (Exception error) {
            error.getStackTrace();
        }

        try {
            // cpuTemp is pushed as soon as the service connects, so the service starts from the
            // last known value instead of its own default.
            cpuService.showTemperature(cpuTemp);
        } catch (Exception error) {
            error.getStackTrace();
        }
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
        cpuService = null;
    }
};

private ServiceConnection captureButtonConnection = new ServiceConnection() {
    @Override
    public void onServiceConnected(ComponentName name, IBinder ibinder) {
        try {
            captureButtonService = ((CaptureButtonService.LocalBinder) ibinder).getService();
        } catch (Exception error) {
            error.getStackTrace();
        }
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
        captureButtonService = null;
    }
};

private ServiceConnection clipConnection = new ServiceConnection() {
    @Override
    public void onServiceConnected(ComponentName name, IBinder ibinder) {
        try {
            clipService = ((ClipService.LocalBinder) ibinder).getService();
        } catch (Exception error) {
            error.getStackTrace();
        }
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
        clipService = null;
    }
};

private ServiceConnection deviceConnection = new ServiceConnection() {
    @Override
    public void onServiceConnected(ComponentName name, IBinder ibinder) {
        try {
            deviceService = ((DeviceService.DeviceBinder) ibinder).getService();
        } catch (Exception error) {
            error.getStackTrace();
        }
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
        deviceService = null;
    }
};

private boolean captureLinkBound = false;

private ServiceConnection captureLinkConnection = new ServiceConnection() {
    @Override
    public void onServiceConnected(ComponentName name, IBinder ibinder) {
        try {
            captureLinkService = ((CaptureLinkService.CaptureLinkBinder) ibinder).getService();
            captureLinkService.stopNow();
        } catch (Exception error) {
            error.getStackTrace();
        }

        // The binding only exists to trigger stopNow once. The connection is released
        // straight after, so captureLinkService can still point at the service after it is
        // unbound.
        unbindCaptureLinkService();
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
        captureLinkService = null;
    }
};

private boolean boardBound = false;

private ServiceConnection boardConnection = new ServiceConnection() {
    @Override
    public void onServiceConnected(ComponentName name, IBinder ibinder) {
        try {
            boardService = ((BoardService2.BoardBinder) ibinder).getService();
            boardService.closeFully();
        } catch (Exception error) {
            error.getStackTrace();
        }

        // The binding is a one-shot call to closeFully, released right after. Unbinding runs
        // even if the cast or the call threw.
        unbindBoardService();
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
        boardService = null;
    }
};

private boolean clipSettingBound = false;

private ServiceConnection clipSettingConnection = new ServiceConnection() {
    @Override
    public void onServiceConnected(ComponentName name, IBinder ibinder) {
        try {
            clipSettingService = ((ClipSettingService.LocalBinder) ibinder).getService();
            clipSettingService.dismissBoard();
        } catch (Exception error) {
            error.getStackTrace();
        }

        // The binding is a one-shot call to dismissBoard, followed by an unbind whether or not the
        // call succeeded.
        unbindClipSettingService();
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
        clipSettingService = null;
    }
};

private SharedPreferences prefs=null;

	/**
	 * Theme values are read from this store with key "theme" and a default of 1.
	 */
	AppPreferences themeStore;

	private double batteryLevel=0;
	private double batteryScale=0;
	private double batteryPercent=0;
	private long batteryPercentRounded=0;
	BigDecimal tempDecimal;
	Timer pollTimer;
	Handler uiHandler;
	NavColorReceiver receiver=null;
	View overlayView=null;

	WindowManager windowManager=null;
	WindowManager.LayoutParams layoutParams=null;
	LayoutInflater inflater=null;
	Point screenSize=null;

	private Handler handler;

	boolean stopped=false;
	boolean isPortrait=true;

	int availMemMb=0;

// Animates the info panel out, then hides it once the animation has run.
private final Runnable hideRunnable =
        new Runnable() {

            @Override
            public void run() {
                try{
                    new ViewAnimator(infoPanel)
                        .setDuration(300L)
                        .setAnimationType(ViewAnimator.SLIDE_OUT_DOWN)
                        .start();
                }catch(Exception e){
                    e.getStackTrace();
                }

				// The hide is scheduled for 300 ms, matching the animation duration, so the panel
				// disappears only after it has animated out. new Handler() binds to the looper of
				// the thread running this Runnable.
				new Handler().postDelayed(new Runnable(){
					public void run() {
						try{
							infoPanel.setVisibility(View.INVISIBLE);
						}catch(Exception e){
							e.getStackTrace();
						}
					}
				}, 300);

            }
        };	

		WindowManager.LayoutParams filterParams=null;
		View filterView=null;
		LinearLayout filterLayout;

	boolean overlayAllowed=true;

	boolean isRestarting=false;

				double roundedTemp=0;

	BufferedReader reader=null;

				String lastLine=null;

double cpuTemp = 0;

/**
 * Any screen-off broadcast closes the swipe view, even while boost_syorityuu is set, unlike the
 * nav-color and back-key paths.
 */
BroadcastReceiver screenOffReceiver = new BroadcastReceiver() {
    @Override
    public void onReceive(Context context, Intent intent) {
        try {
            closeSwipeView();
        } catch (Exception error) {
            error.getStackTrace();
        }
    }
};

			int fallbackTempTenths=0;

BroadcastReceiver batteryReceiver = new BroadcastReceiver() {
    @Override
    public void onReceive(Context context, Intent intent) {
        try {
            // The temperature extra is stored in tenths, as the field name states, and defaults to
            // 0 when the extra is absent.
            fallbackTempTenths = intent.getIntExtra("temperature", 0);
            // Level and scale both default to 0 when absent, which gives the NaN case described
            // above.
            batteryLevel = intent.getIntExtra("level", 0);
            batteryScale = intent.getIntExtra("scale", 0);
            // batteryLevel and batteryScale are doubles, so this division is not integer division.
            // Example: level 37 and scale 50 give 0.74 * 100 = 74. If scale is 0, the result is
            // NaN or Infinity rather than an exception.
            batteryPercent = (batteryLevel / batteryScale) * 100;
            // Math.round of NaN gives 0, so a zero scale shows "0" on the label instead of
            // reaching the catch.
            batteryPercentRounded = Math.round(batteryPercent);
            batteryLabel.setText(String.valueOf(batteryPercentRounded));
        } catch (Exception error) {
            error.getStackTrace();
        }
    }
};

 private final IBinder binder = new LocalBinder();

    LinearLayout innerLayout;
    ImageView circleButton9Highlight;

    ImageView circleButton7;
    LinearLayout bottomLayout;

    void unbindLayerService() {
        if (layerBound) {
            unbindService(layerConnection);
            layerBound = false;
        }
    }
    void bindMemoryService() {
        Intent i = new Intent(this, MemoryService.class);
        bindService(i, memoryConnection, Context.BIND_AUTO_CREATE);
        memoryEnabled = true;
    }

    void unbindMemoryService() {
        if (memoryEnabled) {
            unbindService(memoryConnection);
            memoryEnabled = false;
        }
    }

    void bindBatteryService() {
        Intent i = new Intent(this, BatteryService.class);
        bindService(i, batteryConnection, Context.BIND_AUTO_CREATE);
        batteryEnabled = true;
    }

    void unbindBatteryService() {
        if (batteryEnabled) {
            unbindService(batteryConnection);
            batteryEnabled = false;
        }
    }

    void bindCpuService() {
        Intent i = new Intent(this, CpuService.class);
        bindService(i, cpuConnection, Context.BIND_AUTO_CREATE);
        cpuEnabled = true;
    }

    void unbindCpuService() {
        if (cpuEnabled) {
            unbindService(cpuConnection);
            cpuEnabled = false;
        }
    }

    void unbindCaptureButtonService() {
        if (captureEnabled) {
            unbindService(captureButtonConnection);
            captureEnabled = false;
        }
    }
    void unbindClipService() {
        if (clipEnabled) {
            unbindService(clipConnection);
            clipEnabled = false;
        }
    }

    void bindDeviceService() {
        Intent i = new Intent(this, DeviceService.class);
        bindService(i, deviceConnection, Context.BIND_AUTO_CREATE);
        deviceEnabled = true;
    }

    void unbindDeviceService() {
        if (deviceEnabled) {
            unbindService(deviceConnection);
            deviceEnabled = false;
        }
    }

    void bindCaptureLinkService() {
        if (!captureLinkBound) {
            Intent i = new Intent(this, CaptureLinkService.class);
            bindService(i, captureLinkConnection, Context.BIND_AUTO_CREATE);
            captureLinkBound = true;
        }
    }

    void unbindCaptureLinkService() {
        if (captureLinkBound) {
            unbindService(captureLinkConnection);
            captureLinkBound = false;
        }
    }

    void bindBoardService() {
        if (!boardBound) {
            Intent i = new Intent(this, BoardService2.class);
            bindService(i, boardConnection, Context.BIND_AUTO_CREATE);
            boardBound = true;
        }
    }

    void unbindBoardService() {
        if (boardBound) {
            unbindService(boardConnection);
            boardBound = false;
        }
    }

    void bindClipSettingService() {
        if (!clipSettingBound) {
            Intent i = new Intent(this, ClipSettingService.class);
            bindService(i, clipSettingConnection, Context.BIND_AUTO_CREATE);
            clipSettingBound = true;
        }
    }

    void unbindClipSettingService() {
        if (clipSettingBound) {
            unbindService(clipSettingConnection);
            clipSettingBound = false;
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        try {
            windowManager.removeView(filterView);
        } catch (Exception e) {
            e.getStackTrace();
        }
        try {
            windowManager.removeView(overlayView);
            windowManager = ((WindowManager) (getSystemService(
                    WINDOW_SERVICE)));
            Display display = windowManager.getDefaultDisplay();
            screenSize = new Point();
            display.getSize(screenSize);
        } catch (Exception e) {
            e.getStackTrace();
        }
        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            isPortrait = false;
            try {
                overlayView = inflater.inflate(
                        R.layout.swipe_service_land, null);
            } catch (Exception e) {
                e.getStackTrace();
            }
        } else {
            isPortrait = true;
            try {
                overlayView = inflater.inflate(
                        R.layout.swipe_service, null);
            } catch (Exception e) {
                e.getStackTrace();
            }
        }
        try {
            windowManager.addView(overlayView, layoutParams);
        } catch (Exception e) {
            e.getStackTrace();
        }

        // Views are looked up again because the re-inflated overlay replaces the old view tree.
        setupViews();

        // Each bound child service redraws its own view for the new orientation; a child whose
        // reference was never set throws, and that exception is swallowed here.
        try {
            if (memoryEnabled) {
                memoryService.recreateView();
            }
        } catch (Exception e) {
            e.getStackTrace();
        }
        try {
            if (batteryEnabled) {
                batteryService.showOverlay();
            }
        } catch (Exception e) {
            e.getStackTrace();
        }
        try {
            if (cpuEnabled) {
                cpuService.rebuildOverlay();
            }
        } catch (Exception e) {
            e.getStackTrace();
        }

        try {
            if (deviceEnabled) {
                deviceService.addDetailView();
            }
        } catch (Exception e) {
            e.getStackTrace();
        }
        super.onConfigurationChanged(newConfig);
    }
    @Override
    public void onCreate() {
        super.onCreate();
        themeStore = new AppPreferences(this);
    }
    @Override
    public void onDestroy() {
        super.onDestroy();
        try {
            // rotateAnimation may never have been created, so this call can throw; it is caught so
            // the remaining cleanup in onDestroy still runs.
            rotateAnimation.cancel();
        } catch (Exception e) {
            e.getStackTrace();
        }
        try {
            // registered on the application context in onStartCommand
            getApplicationContext().unregisterReceiver(receiver);
        } catch (Exception e) {
            e.getStackTrace();
        }

        try {
            if(batteryReceiver != null) {
                unregisterReceiver(batteryReceiver);
            }
        } catch (Exception e) {
            e.getStackTrace();
        }
         try {
            if (screenOffReceiver != null) {
                unregisterReceiver(screenOffReceiver);
            }
        } catch (Exception e) {
            e.getStackTrace();
        }
        try {
            if (pollTimer != null) {
                pollTimer.cancel();
                pollTimer = null;
            }
        } catch (Exception e) {
            e.getStackTrace();
        }
        try {
            windowManager.removeView(overlayView);
        } catch (Exception e) {
            e.getStackTrace();
        }
        try {
            windowManager.removeView(filterView);
        } catch (Exception e) {
            e.getStackTrace();
        }
    }
    @Override
    public void onRebind(Intent intent) {
    }
    @Override
    public int onStartCommand(final Intent intent, int flags, int startId) {

// This whole setup block runs only on the first start, while inflater is still null; later starts
// skip it and go straight to registering the close-dialogs receiver and the delayed clip-panel
// check.
try {
 checkOverlayPermission();

    // Binding the layer service happens off the main thread, so layerService may still be null
    // when the delayed clip-panel runnable below reads it; each call there has its own catch.
    new Thread(new Runnable() {
        @Override
        public void run() {
            try {
                if (!layerBound) {
                    bindLayerService();
                }
            } catch (Exception e) {
                e.getStackTrace();

            }
        }
    }).start();
    // Context.MODE_MULTI_PROCESS makes this preference file reload from disk so values written by
    // other processes are seen.
    prefs = getSharedPreferences(
            "swipe", Context.MODE_MULTI_PROCESS);

    if (inflater == null) {
        try {
            inflater = LayoutInflater
                    .from(this);

        } catch (Exception e) {
            // Throwable.getStackTrace only returns the frames, so every catch block of this form
            // swallows the failure and execution continues with whatever fields were already set.
            e.getStackTrace();
        }
        try {
            layoutParams = new WindowManager.LayoutParams(
                    WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT,
                    WindowManager.LayoutParams.TYPE_SYSTEM_ALERT,
                    WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS
                            | WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED
                            | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL,
                    PixelFormat.TRANSLUCENT);
            layoutParams.gravity = Gravity.CENTER;
        } catch (Exception e) {
            e.getStackTrace();
        }
        try {
            windowManager = ((WindowManager) (getSystemService(
                    WINDOW_SERVICE)));
        } catch (Exception e) {
            e.getStackTrace();
        }

        try {
            if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
                isPortrait = false;
                try {
                    overlayView = inflater.inflate(
                            R.layout.swipe_service_land, null);
                } catch (Exception e) {
                    e.getStackTrace();
                }
            } else {
                isPortrait = true;
                try {
                    overlayView = inflater.inflate(
                            R.layout.swipe_service, null);
                } catch (Exception e) {
                    e.getStackTrace();
                }
            }
        } catch (Exception e) {
            e.getStackTrace();
        }
        try {
            windowManager.addView(overlayView, layoutParams);
        } catch (Exception e) {
            e.getStackTrace();

        }
        // dark filter layer shown together with the panel
        filterParams = new WindowManager.LayoutParams(
                WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT,
                0, prefs.getInt("metrics_height", 0) - prefs.getInt("status_bar_size", 0),
                WindowManager.LayoutParams.TYPE_SYSTEM_OVERLAY,
                WindowManager.LayoutParams.FLAG_LAYOUT_INSET_DECOR
                        | WindowManager.LayoutParams.FLAG_FULLSCREEN
                        | WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS
                        | WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE
                        | WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
                PixelFormat.TRANSLUCENT);
        filterParams.gravity = Gravity.CENTER;
        // Unlike the surrounding steps, this inflate and addView have no local catch, so a failure
        // here skips everything up to the outer catch, including setupViews and the animations.
        filterView = inflater.inflate(R.layout.filter_service, null);
        windowManager.addView(filterView, filterParams);
        allLayout = filterView.findViewById(R.id.zentai);
        // The filter layer is opaque black as set here; the fade on closeCorner happens in the
        // overlay, not on this layer.
        allLayout.setBackgroundColor(
                Color.parseColor("#000000"));
        // setupViews must run after overlayView is added, because the visibility calls below use
        // the views it looks up; if it leaves any of them null, the outer catch stops the rest of
        // this block.
        setupViews();
        // These views start hidden and are shown again by the runnable posted with a 301 ms delay,
        // one millisecond after the 300 ms entrance animations end.
        circleButton1Overlay.setVisibility(View.INVISIBLE);
        circleButton2.setVisibility(View.INVISIBLE);
        circleButton6Overlay.setVisibility(View.INVISIBLE);
        circleButton8Overlay.setVisibility(View.INVISIBLE);
        circleButton7Overlay.setVisibility(View.INVISIBLE);
        circleButton9Overlay.setVisibility(View.INVISIBLE);
        circleButton9Highlight.setVisibility(View.INVISIBLE);
        circleText2.setVisibility(View.INVISIBLE);
        circleText2Second.setVisibility(View.INVISIBLE);
        batteryLabel.setVisibility(View.INVISIBLE);
        circleText3Second.setVisibility(View.INVISIBLE);
        circleText4.setVisibility(View.INVISIBLE);
        tempUnitLabel.setVisibility(View.INVISIBLE);

        // Registering the screen-off and battery receivers is done on a worker thread; onDestroy
        // unregisters both from this service context, matching where they are registered.
        new Thread(new Runnable() {
            @Override
            public void run() {
                IntentFilter filter = new IntentFilter(Intent.ACTION_SCREEN_OFF);
                try {
                    registerReceiver(screenOffReceiver, filter);
                } catch (Exception e) {
                    e.getStackTrace();
                }
                IntentFilter filter2 = new IntentFilter();
                try {
                    filter2.addAction(Intent.ACTION_BATTERY_CHANGED);
                    registerReceiver(batteryReceiver, filter2);
                } catch (Exception e) {
                    e.getStackTrace();
                }
            }
        }).start();


        // The 1 ms delay defers the animations until after this call returns, so they play on a
        // laid-out overlay rather than during inflation.
        new android.os.Handler().postDelayed(
                new Runnable() {
                    public void run() {

                        YoYo.with(Techniques.FadeIn)
                                .duration(300)
                                .playOn(closeCorner);
                        // Portrait and landscape layouts animate bottomLayout differently: Landing
                        // in portrait, a plain FadeIn in landscape.
                        if (isPortrait) {
                            YoYo.with(Techniques.Landing)
                                    .duration(300)
                                    .playOn(bottomLayout);
                        }
                        if (!isPortrait) {
                            YoYo.with(Techniques.FadeIn)
                                    .duration(300)
                                    .playOn(bottomLayout);
                        }
                        // Polling starts only once the entrance animation has been scheduled, so
                        // no data updates reach views before they begin to appear.
                        startPolling();
                    }
                },
                1);

        new android.os.Handler().postDelayed(
                new Runnable() {
                    public void run() {
                        circleText2.setVisibility(View.VISIBLE);
                        circleText2Second.setVisibility(View.VISIBLE);
                        circleButton1Overlay.setVisibility(View.VISIBLE);
                        circleButton2.setVisibility(View.VISIBLE);
                        circleButton6Overlay.setVisibility(View.VISIBLE);
                        circleButton8Overlay.setVisibility(View.VISIBLE);
                        circleButton7Overlay.setVisibility(View.VISIBLE);
                        circleButton9Overlay.setVisibility(View.VISIBLE);
                        circleButton9Highlight.setVisibility(View.VISIBLE);
                        batteryLabel.setVisibility(View.VISIBLE);
                        circleText3Second.setVisibility(View.VISIBLE);
                        circleText4.setVisibility(View.VISIBLE);
                        tempUnitLabel.setVisibility(View.VISIBLE);
                    }
                },
                301);

    }
} catch (Exception e) {
    e.getStackTrace();
}

        // A new NavColorReceiver is created and registered on every start; the one from an earlier
        // start is unregistered first, so onDestroy has only the one held in receiver to unregister.
        try {getApplicationContext().unregisterReceiver(receiver);} catch (Exception e) {e.getStackTrace();}
        receiver = new NavColorReceiver();

        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("android.intent.action.CLOSE_SYSTEM_DIALOGS");
        // This receiver is on the application context, so onDestroy must unregister it through
        // getApplicationContext() rather than through the service.
        getApplicationContext().registerReceiver(
                receiver, intentFilter);

        new android.os.Handler().postDelayed(
                new Runnable() {
                    public void run() {
                        // hyoujityuu values 6 and 7 select the two clip-panel variants;
                        // NavColorReceiver also leaves the panel open for these two values when
                        // system dialogs close.
                        if (prefs.getInt("hyoujityuu", 0) == 6) {
                            infoPanel.setVisibility(View.VISIBLE);
                            infoText.setText(getString(R.string.te105));

                            try {
                                YoYo.with(Techniques.SlideInUp)
                                        .duration(300)
                                        .playOn(infoPanel);
                            } catch (Exception e) {
                                e.getStackTrace();
                            }


                            try {
                                // A new Handler is created each time, so hideRunnable is posted on
                                // whichever handler was made last, and the panel auto-hides 2300
                                // ms after the 300 ms slide-in starts.
                                handler = new android.os.Handler();
                            } catch (Exception e) {
                                e.getStackTrace();
                            }
                            try {
                                handler.postDelayed(hideRunnable, 2300);
                            } catch (Exception e) {
                                e.getStackTrace();
                            }

                            new Thread(new Runnable() {
                                @Override
                                public void run() {
                                       // layerService is set by the asynchronous bind started
                                       // above; if that bind has not completed, this throws and
                                       // the catch lets the capture services below still be stopped.
                                       try {layerService.startCaptureForeground();} catch (Exception e) {e.getStackTrace();}
                                       // Capture4DetectService and CaptureButtonService are
                                       // stopped while this panel is shown; CaptureLinkService is
                                       // bound to instead, but only if it is already running.
                                       if (isCapture4DetectRunning()) {
                                           stopService(new Intent(getApplicationContext(), Capture4DetectService.class));
                                       }
                                        if (isCaptureLinkRunning()) {
                                            if (!captureLinkBound) {
                                                bindCaptureLinkService();
                                            }
                                        }
                                    stopService(new Intent(getApplicationContext(), CaptureButtonService.class));
                                }
                            }).start();
                        }
                        if (prefs.getInt("hyoujityuu", 0) == 7) {
                            // The clip notification defaults to on, and is skipped whenever the
                            // board service is running.
                            if (prefs.getBoolean("clip_notifi", true) && !isBoardServiceRunning()) {
                                try {layerService.showClipNotification();} catch (Exception e) {e.getStackTrace();}
                            }
                            infoPanel.setVisibility(View.VISIBLE);
                            infoText.setText(getString(R.string.te106));

                            try {
                                YoYo.with(Techniques.SlideInUp)
                                        .duration(300)
                                        .playOn(infoPanel);
                            } catch (Exception e) {
                                e.getStackTrace();
                            }


                            try {
                                handler = new android.os.Handler();
                            } catch (Exception e) {
                                e.getStackTrace();
                            }
                            try {
                                handler.postDelayed(hideRunnable, 2300);
                            } catch (Exception e) {
                                e.getStackTrace();
                            }
                            new Thread(new Runnable() {
                                @Override
                                public void run() {
                                        if (isBoardServiceRunning()) {
                                            if (!boardBound) {
                                                bindBoardService();
                                            }
                                        }
                                        if (isClipSettingRunning()) {
                                            if (!clipSettingBound) {
                                                bindClipSettingService();
                                            }
                                        }
                                        // ClipService is stopped only when the board service is
                                        // not running; the board and clip-setting services are
                                        // bound only if they are already running.
                                        if (!isBoardServiceRunning()) {
                                            stopService(new Intent(getApplicationContext(), ClipService.class));
                                        }
                                }
                            }).start();

                        }
                    }
                }, 1);

        // START_NOT_STICKY means the system does not restart this service on its own after killing
        // it, so the overlay comes back only through a new start request.
        return START_NOT_STICKY;

    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true makes the system call onRebind, which is empty, when a client binds
        // again.
        return true;
    }
    RelativeLayout button2Layout;
	TextView titleLabel;
	TextView subtitleLabel;
	TextView detailLabel;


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
                                memoryService.updateMemoryText(availMemMb);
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
                        // When no sensor gave a reading, cpuTemp keeps its value from the previous
                        // tick here, and the fallback block further down replaces it.
                        if(!(lastLine == null || lastLine.equals("0") || lastLine.equals("0.0"))) {
                            // A value of 1000 or more is taken as thousandths of a degree, so
                            // 45000 becomes 45.0. A smaller value is used as it stands, so 45
                            // stays 45.0. parseInt throws on a decimal string such as "45.5", and
                            // the empty catch at the end then skips the rest of this tick.
                            if (Integer.parseInt(lastLine) >= 1000) {
                                cpuTemp = Integer.parseInt(lastLine) / 1000.0;
                            }
                            if (Integer.parseInt(lastLine) < 1000) {
                                cpuTemp = Integer.parseInt(lastLine);
                            }
                        }

                        // "temp_c" defaults to true. In that case the display shows cpuTemp as is,
                        // without the one-decimal rounding used for Fahrenheit.
                        if(prefs.getBoolean("temp_c", true)) {
                            tempDecimal = new BigDecimal(String.valueOf(cpuTemp));
                            roundedTemp = tempDecimal.setScale(1, BigDecimal.ROUND_HALF_UP).doubleValue();
                            circleText4.setText(String.valueOf(cpuTemp));
                        }
                        if(!prefs.getBoolean("temp_c", true)) {
                            // The BigDecimal is built from a String so that rounding to one
                            // decimal, half up, works on the printed value. For example, 36.6 *
                            // 1.8 + 32 gives 97.88, which is shown as 97.9.
                            tempDecimal = new BigDecimal(String.valueOf((cpuTemp*1.8)+32.0));
                            roundedTemp = tempDecimal.setScale(1, BigDecimal.ROUND_HALF_UP).doubleValue();
                            circleText4.setText(String.valueOf(roundedTemp));
                        }
                        // This runs on every tick where parsing succeeded, even when no sensor was
                        // found, so a stale cpuTemp can be passed on before the fallback below
                        // resets it.
                        if (cpuEnabled) {
                            cpuService.showTemperature(cpuTemp);
                        }
                        // This is the same "no reading" test as above. fallbackTempTenths holds
                        // tenths of a degree, so 365 becomes 36.5, and it is then shown in the
                        // chosen unit.
                        if (lastLine == null || lastLine.equals("0") || lastLine.equals("0.0")) {
                            cpuTemp = fallbackTempTenths / 10.0;
                            if (prefs.getBoolean("temp_c", true)) {
                                tempDecimal = new BigDecimal(String.valueOf(fallbackTempTenths / 10.0));
                                roundedTemp = tempDecimal.setScale(1, BigDecimal.ROUND_HALF_UP).doubleValue();
                                circleText4.setText(String.valueOf(roundedTemp));
                            }
                            if (!prefs.getBoolean("temp_c", true)) {
                                tempDecimal = new BigDecimal(String.valueOf(((fallbackTempTenths / 10.0) * 1.8) + 32.0));
                                roundedTemp = tempDecimal.setScale(1, BigDecimal.ROUND_HALF_UP).doubleValue();
                                circleText4.setText(String.valueOf(roundedTemp));
                            }
                            if (cpuEnabled) {
                                cpuService.showTemperature(cpuTemp);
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
    LinearLayout button2TextLayout;
    TextView featureLabel3, featureLabel4, featureLabel5;
    LayoutInflater layoutInflater = null;

    /**
     * Binds every overlay view, applies the theme and the spinning state, wires the click
     * handlers, registers both receivers and starts polling.
     */
    public void setupViews() {
        try {
            windowManager = (WindowManager) getSystemService(
                    Context.WINDOW_SERVICE);
            Display display = windowManager.getDefaultDisplay();
            screenSize = new Point();
            display.getSize(screenSize);
        } catch (Exception e3) {
            e3.getStackTrace();
        }
        // All view lookups assume overlayView has already been inflated. Any exception aborts the
        // rest of the setup, including the listener and receiver registration further down.
        try {
            if (screenSize == null) {
                screenSize.y = 500;
            }
            backLayout = overlayView.findViewById(R.id.back);
            wholeLayout = overlayView.findViewById(R.id.zentai);
            topLayout = overlayView.findViewById(R.id.jyoubu);
            bottomLayout = overlayView.findViewById(R.id.kabu);
            circleButton1 = overlayView.findViewById(
                    R.id.circle_button1);
            circleButton2 = overlayView.findViewById(
                    R.id.circle_button2);
            circleButton3 = overlayView.findViewById(
                    R.id.circle_button3);
            circleButton4 = overlayView.findViewById(
                    R.id.circle_button4);
            circleButton5 = overlayView.findViewById(
                    R.id.circle_button5);
            circleButton6 = overlayView.findViewById(
                    R.id.circle_button6);
            circleButton7 = overlayView.findViewById(
                    R.id.circle_button7);
            circleButton8 = overlayView.findViewById(
                    R.id.circle_button8);
            circleButton9 = overlayView.findViewById(
                    R.id.circle_button9);
            closeCorner = overlayView.findViewById(
                    R.id.close_kado);
            button1Layout = overlayView.findViewById(
                    R.id.button1);
            button2Layout = overlayView.findViewById(
                    R.id.button2);
            button3Layout = overlayView.findViewById(
                    R.id.button3);
            button4Layout = overlayView.findViewById(
                    R.id.button4);
            button5Layout = overlayView.findViewById(
                    R.id.button5);
            button6Layout = overlayView.findViewById(
                    R.id.button6);
            button7Layout = overlayView.findViewById(
                    R.id.button7);
            button8Layout = overlayView.findViewById(
                    R.id.button8);
            button9Layout = overlayView.findViewById(
                    R.id.button9);
            button1TextLayout = overlayView.findViewById(
                    R.id.button1_text);
            button2TextLayout = overlayView.findViewById(
                    R.id.button2_text);
            batteryRow = overlayView.findViewById(
                    R.id.button3_text);
            button4TextLayout = overlayView.findViewById(
                    R.id.button4_text);
            button5TextLayout = overlayView.findViewById(
                    R.id.button5_text);
            button6TextLayout = overlayView.findViewById(
                    R.id.button6_text);
            button7TextLayout = overlayView.findViewById(
                    R.id.button7_text);
            boardRow = overlayView.findViewById(
                    R.id.button8_text);
            button9TextLayout = overlayView.findViewById(
                    R.id.button9_text);
            infoPanel = overlayView.findViewById(
                    R.id.info);
            // The info panel starts hidden each time the views are bound.
            infoPanel.setVisibility(View.INVISIBLE);
            infoText = overlayView.findViewById(
                    R.id.info_text);
            circleButton1Overlay = overlayView.findViewById(
                    R.id.circle_button1_2);
            circleButton5Overlay = overlayView.findViewById(
                    R.id.circle_button5_2);
            circleButton6Overlay = overlayView.findViewById(
                    R.id.circle_button6_2);
            circleButton7Overlay = overlayView.findViewById(
                    R.id.circle_button7_2);
            circleButton8Overlay = overlayView.findViewById(
                    R.id.circle_button8_2);
            circleButton9Overlay = overlayView.findViewById(
                    R.id.circle_button9_2);
            circleButton9Highlight = overlayView.findViewById(
                    R.id.circle_button9_3);
            circleText2 = overlayView.findViewById(
                    R.id.circle_text2);
            circleText2Second = overlayView.findViewById(
                    R.id.circle_text2_2);
            batteryLabel = overlayView.findViewById(
                    R.id.circle_text3);
            circleText3Second = overlayView.findViewById(
                    R.id.circle_text3_2);
            circleText4 = overlayView.findViewById(
                    R.id.circle_text4);
            tempUnitLabel = overlayView.findViewById(
                    R.id.circle_text4_2);
            boostLabel = overlayView.findViewById(
                    R.id.kinou_text1);
            freeLabel = overlayView.findViewById(
                    R.id.kinou_text2);
            featureLabel3 = overlayView.findViewById(
                    R.id.kinou_text3);
            featureLabel4 = overlayView.findViewById(
                    R.id.kinou_text4);
            featureLabel5 = overlayView.findViewById(
                    R.id.kinou_text5);
            screenshotLabel = overlayView.findViewById(
                    R.id.kinou_text6);
            clipboardLabel = overlayView.findViewById(
                    R.id.kinou_text7);
            deviceLabel = overlayView.findViewById(
                    R.id.kinou_text8);
            settingsLabel = overlayView.findViewById(
                    R.id.kinou_text9);
            // Values 1 through 7 each select a whole colour set. Any other value keeps the
            // drawables from the layout file.
            if (themeStore.getInt("theme", 1) == 1) {
                closeCorner.setImageResource(
                        R.drawable.close_kado);
                circleButton1.setImageResource(
                        R.drawable.circle_button);
                circleButton2.setImageResource(
                        R.drawable.circle_button);
                circleButton3.setImageResource(
                        R.drawable.circle_button);
                circleButton4.setImageResource(
                        R.drawable.circle_button);
                circleButton5.setImageResource(
                        R.drawable.circle_button);
                circleButton6.setImageResource(
                        R.drawable.circle_button);
                circleButton7.setImageResource(
                        R.drawable.circle_button);
                circleButton8.setImageResource(
                        R.drawable.circle_button);
                circleButton9.setImageResource(
                        R.drawable.circle_button);
            }
            if (themeStore.getInt("theme", 1) == 2) {
                closeCorner.setImageResource(
                        R.drawable.close_kado_blue);
                circleButton1.setImageResource(
                        R.drawable.circle_button_blue);
                circleButton2.setImageResource(
                        R.drawable.circle_button_blue);
                circleButton3.setImageResource(
                        R.drawable.circle_button_blue);
                circleButton4.setImageResource(
                        R.drawable.circle_button_blue);
                circleButton5.setImageResource(
                        R.drawable.circle_button_blue);
                circleButton6.setImageResource(
                        R.drawable.circle_button_blue);
                circleButton7.setImageResource(
                        R.drawable.circle_button_blue);
                circleButton8.setImageResource(
                        R.drawable.circle_button_blue);
                circleButton9.setImageResource(
                        R.drawable.circle_button_blue);
            }
            if (themeStore.getInt("theme", 1) == 3) {
                closeCorner.setImageResource(
                        R.drawable.close_kado_green);
                circleButton1.setImageResource(
                        R.drawable.circle_button_green);
                circleButton2.setImageResource(
                        R.drawable.circle_button_green);
                circleButton3.setImageResource(
                        R.drawable.circle_button_green);
                circleButton4.setImageResource(
                        R.drawable.circle_button_green);
                circleButton5.setImageResource(
                        R.drawable.circle_button_green);
                circleButton6.setImageResource(
                        R.drawable.circle_button_green);
                circleButton7.setImageResource(
                        R.drawable.circle_button_green);
                circleButton8.setImageResource(
                        R.drawable.circle_button_green);
                circleButton9.setImageResource(
                        R.drawable.circle_button_green);
            }
            // Themes 4 to 7 also replace the bottom panel background, with separate portrait and
            // landscape artwork chosen by isPortrait.
            if (themeStore.getInt("theme", 1) == 4) {
                if (isPortrait) {
                    bottomLayout.setBackgroundResource(
                            R.drawable.kabu_background_gray);
                }
                if (!isPortrait) {
                    bottomLayout.setBackgroundResource(
                            R.drawable.kabu_background_land_gray);
                }
                closeCorner.setImageResource(
                        R.drawable.close_kado_gray);
                circleButton1.setImageResource(
                        R.drawable.circle_button_gray);
                circleButton2.setImageResource(
                        R.drawable.circle_button_gray);
                circleButton3.setImageResource(
                        R.drawable.circle_button_gray);
                circleButton4.setImageResource(
                        R.drawable.circle_button_gray);
                circleButton5.setImageResource(
                        R.drawable.circle_button_gray);
                circleButton6.setImageResource(
                        R.drawable.circle_button_gray);
                circleButton7.setImageResource(
                        R.drawable.circle_button_gray);
                circleButton8.setImageResource(
                        R.drawable.circle_button_gray);
                circleButton9.setImageResource(
                        R.drawable.circle_button_gray);
                // Only themes 4 and 5 recolour the feature labels. The other themes keep the label
                // colours from the layout.
                boostLabel.setTextColor(Color.parseColor("#3f4854"));
                freeLabel.setTextColor(Color.parseColor("#3f4854"));
                featureLabel3.setTextColor(Color.parseColor("#3f4854"));
                featureLabel4.setTextColor(Color.parseColor("#3f4854"));
                featureLabel5.setTextColor(Color.parseColor("#3f4854"));
                screenshotLabel.setTextColor(Color.parseColor("#3f4854"));
                clipboardLabel.setTextColor(Color.parseColor("#3f4854"));
                deviceLabel.setTextColor(Color.parseColor("#3f4854"));
                settingsLabel.setTextColor(Color.parseColor("#3f4854"));
            }
            if (themeStore.getInt("theme", 1) == 5) {
                if (isPortrait) {
                    bottomLayout.setBackgroundResource(
                            R.drawable.kabu_background_yellow);
                }
                if (!isPortrait) {
                    bottomLayout.setBackgroundResource(
                            R.drawable.kabu_background_land_yellow);
                }
                closeCorner.setImageResource(
                        R.drawable.close_kado_yellow);
                circleButton1.setImageResource(
                        R.drawable.circle_button_yellow);
                circleButton2.setImageResource(
                        R.drawable.circle_button_yellow);
                circleButton3.setImageResource(
                        R.drawable.circle_button_yellow);
                circleButton4.setImageResource(
                        R.drawable.circle_button_yellow);
                circleButton5.setImageResource(
                        R.drawable.circle_button_yellow);
                circleButton6.setImageResource(
                        R.drawable.circle_button_yellow);
                circleButton7.setImageResource(
                        R.drawable.circle_button_yellow);
                circleButton8.setImageResource(
                        R.drawable.circle_button_yellow);
                circleButton9.setImageResource(
                        R.drawable.circle_button_yellow);
                boostLabel.setTextColor(Color.parseColor("#665937"));
                freeLabel.setTextColor(Color.parseColor("#665937"));
                featureLabel3.setTextColor(Color.parseColor("#665937"));
                featureLabel4.setTextColor(Color.parseColor("#665937"));
                featureLabel5.setTextColor(Color.parseColor("#665937"));
                screenshotLabel.setTextColor(Color.parseColor("#665937"));
                clipboardLabel.setTextColor(Color.parseColor("#665937"));
                deviceLabel.setTextColor(Color.parseColor("#665937"));
                settingsLabel.setTextColor(Color.parseColor("#665937"));
            }
            if (themeStore.getInt("theme", 1) == 6) {
                if (isPortrait) {
                    bottomLayout.setBackgroundResource(
                            R.drawable.kabu_background_red);
                }
                if (!isPortrait) {
                    bottomLayout.setBackgroundResource(
                            R.drawable.kabu_background_land_red);
                }
                closeCorner.setImageResource(
                        R.drawable.close_kado_red);
                circleButton1.setImageResource(
                        R.drawable.circle_button_red);
                circleButton2.setImageResource(
                        R.drawable.circle_button_red);
                circleButton3.setImageResource(
                        R.drawable.circle_button_red);
                circleButton4.setImageResource(
                        R.drawable.circle_button_red);
                circleButton5.setImageResource(
                        R.drawable.circle_button_red);
                circleButton6.setImageResource(
                        R.drawable.circle_button_red);
                circleButton7.setImageResource(
                        R.drawable.circle_button_red);
                circleButton8.setImageResource(
                        R.drawable.circle_button_red);
                circleButton9.setImageResource(
                        R.drawable.circle_button_red);
            }
            if (themeStore.getInt("theme", 1) == 7) {
                if (isPortrait) {
                    bottomLayout.setBackgroundResource(
                            R.drawable.kabu_background_eme);
                }
                if (!isPortrait) {
                    bottomLayout.setBackgroundResource(
                            R.drawable.kabu_background_land_eme);
                }
                closeCorner.setImageResource(
                        R.drawable.close_kado_eme);
                circleButton1.setImageResource(
                        R.drawable.circle_button_eme);
                circleButton2.setImageResource(
                        R.drawable.circle_button_eme);
                circleButton3.setImageResource(
                        R.drawable.circle_button_eme);
                circleButton4.setImageResource(
                        R.drawable.circle_button_eme);
                circleButton5.setImageResource(
                        R.drawable.circle_button_eme);
                circleButton6.setImageResource(
                        R.drawable.circle_button_eme);
                circleButton7.setImageResource(
                        R.drawable.circle_button_eme);
                circleButton8.setImageResource(
                        R.drawable.circle_button_eme);
                circleButton9.setImageResource(
                        R.drawable.circle_button_eme);
            }
            // "temp_c" defaults to true, so te132 is shown unless the pref has been explicitly set
            // to false.
            if (prefs.getBoolean("temp_c", true)) {
                tempUnitLabel.setText(getString(R.string.te132));
            }
            if (!prefs.getBoolean("temp_c", true)) {
                tempUnitLabel.setText(getString(R.string.te133));
            }
            // The "hyoujityuu" value picks which button shows its "_2" artwork and spins: 2, 3, 4
            // and 8 each pick one button. Any other value, including the default 0, leaves every
            // button still.
            if (prefs.getInt("hyoujityuu", 0) == 2) {
                try {
                    if (themeStore.getInt("theme", 1) == 1) {
                        circleButton2.setImageResource(
                                R.drawable.circle_button_2);
                    }
                    if (themeStore.getInt("theme", 1) == 2) {
                        circleButton2.setImageResource(
                                R.drawable.circle_button_blue_2);
                    }
                    if (themeStore.getInt("theme", 1) == 3) {
                        circleButton2.setImageResource(
                                R.drawable.circle_button_green_2);
                    }
                    if (themeStore.getInt("theme", 1) == 4) {
                        circleButton2.setImageResource(
                                R.drawable.circle_button_gray_2);
                    }
                    if (themeStore.getInt("theme", 1) == 5) {
                        circleButton2.setImageResource(
                                R.drawable.circle_button_yellow_2);
                    }
                    if (themeStore.getInt("theme", 1) == 6) {
                        circleButton2.setImageResource(
                                R.drawable.circle_button_red_2);
                    }
                    if (themeStore.getInt("theme", 1) == 7) {
                        circleButton2.setImageResource(
                                R.drawable.circle_button_eme_2);
                    }
                } catch (Exception e3) {
                    e3.getStackTrace();
                }
                // The 100 ms delay lets the button be measured first, so the pivot lands on its
                // centre. Run before layout, the pivot would be 0,0 and the button would swing
                // around its corner. Each turn takes 2800 ms, repeats forever and uses a linear
                // interpolator so the speed stays even.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            // rotateAnimation keeps only the most recently started spin.
                            // pulseCircleButton cancels whatever this field points to.
                            rotateAnimation = new RotateAnimation(0, 360,
                                    circleButton2.getWidth() / 2,
                                    circleButton2.getHeight() / 2);
                            rotateAnimation.setRepeatCount(Animation.INFINITE);
                            rotateAnimation.setInterpolator(new LinearInterpolator());
                            rotateAnimation.setFillAfter(true);
                            rotateAnimation.setDuration(2800);
                            circleButton2.startAnimation(rotateAnimation);
                        } catch (Exception e4) {
                            e4.getStackTrace();
                        }
                    }
                }, 100);
            }
            if (prefs.getInt("hyoujityuu", 0) == 3) {
                try {
                    if (themeStore.getInt("theme", 1) == 1) {
                        circleButton3.setImageResource(
                                R.drawable.circle_button_2);
                    }
                    if (themeStore.getInt("theme", 1) == 2) {
                        circleButton3.setImageResource(
                                R.drawable.circle_button_blue_2);
                    }
                    if (themeStore.getInt("theme", 1) == 3) {
                        circleButton3.setImageResource(
                                R.drawable.circle_button_green_2);
                    }
                    if (themeStore.getInt("theme", 1) == 4) {
                        circleButton3.setImageResource(
                                R.drawable.circle_button_gray_2);
                    }
                    if (themeStore.getInt("theme", 1) == 5) {
                        circleButton3.setImageResource(
                                R.drawable.circle_button_yellow_2);
                    }
                    if (themeStore.getInt("theme", 1) == 6) {
                        circleButton3.setImageResource(
                                R.drawable.circle_button_red_2);
                    }
                    if (themeStore.getInt("theme", 1) == 7) {
                        circleButton3.setImageResource(
                                R.drawable.circle_button_eme_2);
                    }
                } catch (Exception e3) {
                    e3.getStackTrace();
                }
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            rotateAnimation = new RotateAnimation(0, 360,
                                    circleButton3.getWidth() / 2,
                                    circleButton3.getHeight() / 2);
                            rotateAnimation.setRepeatCount(Animation.INFINITE);
                            rotateAnimation.setInterpolator(new LinearInterpolator());
                            rotateAnimation.setFillAfter(true);
                            rotateAnimation.setDuration(2800);
                            circleButton3.startAnimation(rotateAnimation);
                        } catch (Exception e4) {
                            e4.getStackTrace();
                        }
                    }
                }, 100);
            }
            if (prefs.getInt("hyoujityuu", 0) == 4) {
                try {
                    if (themeStore.getInt("theme", 1) == 1) {
                        circleButton4.setImageResource(
                                R.drawable.circle_button_2);
                    }
                    if (themeStore.getInt("theme", 1) == 2) {
                        circleButton4.setImageResource(
                                R.drawable.circle_button_blue_2);
                    }
                    if (themeStore.getInt("theme", 1) == 3) {
                        circleButton4.setImageResource(
                                R.drawable.circle_button_green_2);
                    }
                    if (themeStore.getInt("theme", 1) == 4) {
                        circleButton4.setImageResource(
                                R.drawable.circle_button_gray_2);
                    }
                    if (themeStore.getInt("theme", 1) == 5) {
                        circleButton4.setImageResource(
                                R.drawable.circle_button_yellow_2);
                    }
                    if (themeStore.getInt("theme", 1) == 6) {
                        circleButton4.setImageResource(
                                R.drawable.circle_button_red_2);
                    }
                    if (themeStore.getInt("theme", 1) == 7) {
                        circleButton4.setImageResource(
                                R.drawable.circle_button_eme_2);
                    }
                } catch (Exception e3) {
                    e3.getStackTrace();
                }
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            rotateAnimation = new RotateAnimation(0, 360,
                                    circleButton4.getWidth() / 2,
                                    circleButton4.getHeight() / 2);
                            rotateAnimation.setRepeatCount(Animation.INFINITE);
                            rotateAnimation.setInterpolator(new LinearInterpolator());
                            rotateAnimation.setFillAfter(true);
                            rotateAnimation.setDuration(2800);
                            circleButton4.startAnimation(rotateAnimation);
                        } catch (Exception e4) {
                            e4.getStackTrace();
                        }
                    }
                }, 100);
            }
            if (prefs.getInt("hyoujityuu", 0) == 8) {
                try {
                    if (themeStore.getInt("theme", 1) == 1) {
                        circleButton8.setImageResource(
                                R.drawable.circle_button_2);
                    }
                    if (themeStore.getInt("theme", 1) == 2) {
                        circleButton8.setImageResource(
                                R.drawable.circle_button_blue_2);
                    }
                    if (themeStore.getInt("theme", 1) == 3) {
                        circleButton8.setImageResource(
                                R.drawable.circle_button_green_2);
                    }
                    if (themeStore.getInt("theme", 1) == 4) {
                        circleButton8.setImageResource(
                                R.drawable.circle_button_gray_2);
                    }
                    if (themeStore.getInt("theme", 1) == 5) {
                        circleButton8.setImageResource(
                                R.drawable.circle_button_yellow_2);
                    }
                    if (themeStore.getInt("theme", 1) == 6) {
                        circleButton8.setImageResource(
                                R.drawable.circle_button_red_2);
                    }
                    if (themeStore.getInt("theme", 1) == 7) {
                        circleButton8.setImageResource(
                                R.drawable.circle_button_eme_2);
                    }
                } catch (Exception e3) {
                    e3.getStackTrace();
                }
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            rotateAnimation = new RotateAnimation(0, 360,
                                    circleButton8.getWidth() / 2,
                                    circleButton8.getHeight() / 2);
                            rotateAnimation.setRepeatCount(Animation.INFINITE);
                            rotateAnimation.setInterpolator(new LinearInterpolator());
                            rotateAnimation.setFillAfter(true);
                            rotateAnimation.setDuration(2800);
                            circleButton8.startAnimation(rotateAnimation);
                        } catch (Exception e4) {
                            e4.getStackTrace();
                        }
                    }
                }, 100);
            }
            // This is posted rather than run inline because getWidth() returns 0 until the overlay
            // has been laid out. Everything sized here depends on that width.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    float textScale = 0;
                    // One sixth of circleButton1's pixel width sets the icon padding. A 216 px
                    // button gives 36, so the outer icons get 36 / 3 * 2 = 24 px. The division
                    // happens before the multiply, so 35 gives 11 * 2 = 22 rather than 23. A width
                    // of 0 gives no padding at all.
                    iconPadding = circleButton1.getWidth() / 6;
                    circleButton1Overlay.setPadding(iconPadding / 3 * 2,
                            iconPadding / 3 * 2,
                            iconPadding / 3 * 2,
                            iconPadding / 3 * 2);
                    circleButton5Overlay.setPadding(iconPadding / 3 * 2,
                            iconPadding / 3 * 2,
                            iconPadding / 3 * 2,
                            iconPadding / 3 * 2);
                    circleButton6Overlay.setPadding(iconPadding,
                            iconPadding,
                            iconPadding,
                            iconPadding);
                    circleButton7Overlay.setPadding(iconPadding,
                            iconPadding,
                            iconPadding,
                            iconPadding);
                    circleButton8Overlay.setPadding(iconPadding,
                            iconPadding,
                            iconPadding,
                            iconPadding);
                    circleButton9Overlay.setPadding(iconPadding,
                            iconPadding,
                            iconPadding,
                            iconPadding);
                    // Text scale relative to a 72 dp wide button, using the "density" value stored
                    // in prefs. For example, a button 216 px wide at density 3.0 is 72 dp, so
                    // textScale is 1 and the labels below get 10, 8 and 9 sp. A 108 px button at that
                    // density gives 0.5, so the labels get 5, 4 and 4.5 sp.
                    textScale = circleButton1.getWidth() / prefs.getFloat("density", 0) / 72;
                    circleText2.setTextSize(10 * textScale);
                    circleText2Second.setTextSize(8 * textScale);
                    batteryLabel.setTextSize(10 * textScale);
                    circleText3Second.setTextSize(8 * textScale);
                    circleText4.setTextSize(10 * textScale);
                    tempUnitLabel.setTextSize(8 * textScale);
                    // Each label's bottom or top padding from the layout is scaled by textScale and
                    // the other three sides are forced to 0. If this runnable ran twice, the padding
                    // would be scaled twice.
                    circleText2.setPadding(0, 0, 0, (int) (circleText2.getPaddingBottom() * textScale));
                    circleText2Second.setPadding(0, (int) (circleText2Second.getPaddingTop() * textScale), 0, 0);
                    batteryLabel.setPadding(0, 0, 0, (int) (batteryLabel.getPaddingBottom() * textScale));
                    circleText3Second.setPadding(0, (int) (circleText3Second.getPaddingTop() * textScale), 0, 0);
                    circleText4.setPadding(0, 0, 0, (int) (circleText4.getPaddingBottom() * textScale));
                    tempUnitLabel.setPadding(0, (int) (tempUnitLabel.getPaddingTop() * textScale), 0, 0);
                    boostLabel.setTextSize(9 * textScale);
                    freeLabel.setTextSize(9 * textScale);
                    featureLabel3.setTextSize(9 * textScale);
                    featureLabel4.setTextSize(9 * textScale);
                    featureLabel5.setTextSize(9 * textScale);
                    screenshotLabel.setTextSize(9 * textScale);
                    clipboardLabel.setTextSize(9 * textScale);
                    deviceLabel.setTextSize(9 * textScale);
                    settingsLabel.setTextSize(9 * textScale);
                }
            }, 1);
            // Each action is wired to both its circle layout and its text row, so tapping either
            // one does the same thing.
            button1Layout.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    startBoost();
                }
            });
            button1TextLayout.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    startBoost();
                }
            });
            button2Layout.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    toggleMemoryMonitor();
                }
            });
            button2TextLayout.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    toggleMemoryMonitor();
                }
            });
            button3Layout.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    toggleBatteryView();
                }
            });
            batteryRow.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    toggleBatteryView();
                }
            });
            button4Layout.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    toggleCpuMonitor();
                }
            });
            button4TextLayout.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    toggleCpuMonitor();
                }
            });
            button5Layout.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    toggleFilter();
                }
            });
            button5TextLayout.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    toggleFilter();
                }
            });
            button6Layout.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    // On API 21 and above this button calls requestCapturePermission. On older
                    // versions it calls toggleCaptureButton instead. Both the button and its text
                    // row follow the same rule.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                        requestCapturePermission();
                    } else {
                        toggleCaptureButton();
                    }
                }
            });
            button6TextLayout.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                        requestCapturePermission();
                    } else {
                        toggleCaptureButton();
                    }
                }
            });
            button7Layout.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    toggleClip();
                }
            });
            button7TextLayout.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    toggleClip();
                }
            });
            button8Layout.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    toggleDevice();
                }
            });
            boardRow.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    toggleDevice();
                }
            });
            button9Layout.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    openSettings();
                }
            });
            button9TextLayout.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    openSettings();
                }
            });
            // Tapping the corner image closes the overlay.
            closeCorner.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    closeSwipeView();
                }
            });
            // An ACTION_UP on the overlay root closes it. Returning false leaves the event
            // unconsumed, so child click listeners are not blocked.
            overlayView.setOnTouchListener(new View.OnTouchListener() {
                public boolean onTouch(View v, MotionEvent event) {
                    if (event.getAction() == MotionEvent.ACTION_UP) {
                        closeSwipeView();
                    }
                    return false;
                }
            });
            // Both receivers are unregistered before being registered, so calling setupViews again
            // does not leave a second registration. Unregistering a receiver that was never
            // registered throws IllegalArgumentException, which the catch absorbs.
            try {
                if (batteryReceiver != null) {
                    unregisterReceiver(batteryReceiver);
                }
            } catch (Exception e3) {
                e3.getStackTrace();
            }
            try {
                if (screenOffReceiver != null) {
                    unregisterReceiver(screenOffReceiver);
                }
            } catch (Exception e3) {
                e3.getStackTrace();
            }
            // A screen-off broadcast triggers screenOffReceiver, which closes the overlay.
            IntentFilter filter = new IntentFilter("android.intent.action.SCREEN_OFF");
            try {
                registerReceiver(screenOffReceiver, filter);
            } catch (Exception e3) {
                e3.getStackTrace();
            }
            // ACTION_BATTERY_CHANGED is a sticky broadcast, so batteryReceiver gets the current
            // battery state as soon as it is registered.
            IntentFilter batteryFilter = new IntentFilter();
            try {
                batteryFilter.addAction(Intent.ACTION_BATTERY_CHANGED);
                registerReceiver(batteryReceiver, batteryFilter);
            } catch (Exception e3) {
                e3.getStackTrace();
            }
            startPolling();
            // BackKeyActivity is created with new here only so its listener setup can run against
            // overlayView. overlayView must already be inflated at this point.
            keyActivity = new BackKeyActivity();
            keyActivity.setupKeyListener();
        } catch (Exception e3) {
            e3.getStackTrace();
        }
    }

    public void checkOverlayPermission() {
        // The overlay permission check exists only from API 23. Below that, overlayAllowed keeps
        // its current value, which starts as true.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (!Settings.canDrawOverlays(this)) {
                overlayAllowed = false;
                try {
                    // Without the draw-over-apps permission the service stops itself.
                    stopSelf();
                } catch (Exception e3) {
                    e3.getStackTrace();
                }
            } else {
                overlayAllowed = true;
            }
        }
    }

    public void pulseCircleButton() {
        try {
            // Cancels the spin started in setupViews, if there is one. When nothing has spun,
            // rotateAnimation is null and the exception is caught.
            rotateAnimation.cancel();
        } catch (Exception e3) {
            e3.getStackTrace();
        }
        // A 200 ms pulse on circleButton1, after which its plain themed image is restored for
        // theme values 1 to 7.
        YoYo.with(Techniques.Pulse).duration(200).playOn(circleButton1);
        try {
            if (themeStore.getInt("theme", 1) == 1) {
                circleButton1.setImageResource(
                        R.drawable.circle_button);
            }
            if (themeStore.getInt("theme", 1) == 2) {
                circleButton1.setImageResource(
                        R.drawable.circle_button_blue);
            }
            if (themeStore.getInt("theme", 1) == 3) {
                circleButton1.setImageResource(
                        R.drawable.circle_button_green);
            }
            if (themeStore.getInt("theme", 1) == 4) {
                circleButton1.setImageResource(
                        R.drawable.circle_button_gray);
            }
            if (themeStore.getInt("theme", 1) == 5) {
                circleButton1.setImageResource(
                        R.drawable.circle_button_yellow);
            }
            if (themeStore.getInt("theme", 1) == 6) {
                circleButton1.setImageResource(
                        R.drawable.circle_button_red);
            }
            if (themeStore.getInt("theme", 1) == 7) {
                circleButton1.setImageResource(
                        R.drawable.circle_button_eme);
            }
        } catch (Exception e3) {
            e3.getStackTrace();
        }
    }
	
	public void closeSwipeView() {

        if (!stopped) {
            stopped = true;
            try {
                stopService(new Intent(getApplicationContext(), BoosterService.class));
            } catch (Exception e) {
                e.getStackTrace();
            }

            if (prefs.getInt("swipe_time", 3) == 1) {
				PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
				boolean isScreenOn = true;

				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT_WATCH) {
					isScreenOn = pm.isInteractive();
				}
				if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.KITKAT) {
					isScreenOn = pm.isScreenOn();
				}
				if (isScreenOn) {
                try {
                    layerService.startHomeTimer();
                } catch (Exception e) {
                    e.getStackTrace();
                }
            }
}

			Thread thread = new Thread( new Runnable(){
			    @Override
			    public void run() {
			try {
				SharedPreferences.Editor editor = prefs.edit();
				editor.putInt("hyoujityuu", 0);
				editor.apply();
			} catch (Exception e) {
				e.getStackTrace();
			}
			    }
			});
			thread.start();
			
			if (themeStore.getInt("theme", 1) == 1) {
				try {
				circleButton2.setImageResource(R.drawable.circle_button);
				} catch (Exception e) {
					e.getStackTrace();
				}
				try {
				circleButton3.setImageResource(R.drawable.circle_button);
				} catch (Exception e) {
					e.getStackTrace();
				}
				try {
				circleButton4.setImageResource(R.drawable.circle_button);
				} catch (Exception e) {
					e.getStackTrace();
				}
				try {
				circleButton8.setImageResource(R.drawable.circle_button);
				} catch (Exception e) {
					e.getStackTrace();
				}
			}
			
			if (themeStore.getInt("theme", 1) == 2) {
				try {
				circleButton2.setImageResource(R.drawable.circle_button_blue);
				} catch (Exception e) {
					e.getStackTrace();
				}
				try {
				circleButton3.setImageResource(R.drawable.circle_button_blue);
				} catch (Exception e) {
					e.getStackTrace();
				}
				try {
				circleButton4.setImageResource(R.drawable.circle_button_blue);
				} catch (Exception e) {
					e.getStackTrace();
				}
				try {
				circleButton8.setImageResource(R.drawable.circle_button_blue);
				} catch (Exception e) {
					e.getStackTrace();
				}
			}
			
			if (themeStore.getInt("theme", 1) == 3) {
				try {
				circleButton2.setImageResource(R.drawable.circle_button_green);
				} catch (Exception e) {
					e.getStackTrace();
				}
				try {
				circleButton3.setImageResource(R.drawable.circle_button_green);
				} catch (Exception e) {
					e.getStackTrace();
				}
				try {
				circleButton4.setImageResource(R.drawable.circle_button_green);
				} catch (Exception e) {
					e.getStackTrace();
				}
				try {
				circleButton8.setImageResource(R.drawable.circle_button_green);
				} catch (Exception e) {
					e.getStackTrace();
				}
			}
			
			if (themeStore.getInt("theme", 1) == 4) {
				try {
				circleButton2.setImageResource(R.drawable.circle_button_gray);
				} catch (Exception e) {
					e.getStackTrace();
				}
				try {
				circleButton3.setImageResource(R.drawable.circle_button_gray);
				} catch (Exception e) {
					e.getStackTrace();
				}
				try {
				circleButton4.setImageResource(R.drawable.circle_button_gray);
				} catch (Exception e) {
					e.getStackTrace();
				}
				try {
				circleButton8.setImageResource(R.drawable.circle_button_gray);
				} catch (Exception e) {
					e.getStackTrace();
				}
			}
			
			if (themeStore.getInt("theme", 1) == 5) {
				try {
				circleButton2.setImageResource(R.drawable.circle_button_yellow);
				} catch (Exception e) {
					e.getStackTrace();
				}
				try {
				circleButton3.setImageResource(R.drawable.circle_button_yellow);
				} catch (Exception e) {
					e.getStackTrace();
				}
				try {
				circleButton4.setImageResource(R.drawable.circle_button_yellow);
				} catch (Exception e) {
					e.getStackTrace();
				}
				try {
				circleButton8.setImageResource(R.drawable.circle_button_yellow);
				} catch (Exception e) {
					e.getStackTrace();
				}
			}
			
			if (themeStore.getInt("theme", 1) == 6) {
				try {
				circleButton2.setImageResource(R.drawable.circle_button_red);
				} catch (Exception e) {
					e.getStackTrace();
				}
				try {
				circleButton3.setImageResource(R.drawable.circle_button_red);
				} catch (Exception e) {
					e.getStackTrace();
				}
				try {
				circleButton4.setImageResource(R.drawable.circle_button_red);
				} catch (Exception e) {
					e.getStackTrace();
				}
				try {
				circleButton8.setImageResource(R.drawable.circle_button_red);
				} catch (Exception e) {
					e.getStackTrace();
				}
			}
			
			if (themeStore.getInt("theme", 1) == 7) {
				try {
				circleButton2.setImageResource(R.drawable.circle_button_eme);
				} catch (Exception e) {
					e.getStackTrace();
				}
				try {
				circleButton3.setImageResource(R.drawable.circle_button_eme);
				} catch (Exception e) {
					e.getStackTrace();
				}
				try {
				circleButton4.setImageResource(R.drawable.circle_button_eme);
				} catch (Exception e) {
					e.getStackTrace();
				}
				try {
				circleButton8.setImageResource(R.drawable.circle_button_eme);
				} catch (Exception e) {
					e.getStackTrace();
				}
			}
			if (infoPanel.isShown()) {
			try {
				handler.removeCallbacks(hideRunnable);
			} catch (Exception e) {
				e.getStackTrace();
			}
			}
			try {
				if (memoryEnabled) {
					memoryService.stopSelfOnce();
				}
			} catch (Exception e) {
				e.getStackTrace();
			}
			try {
				if (batteryEnabled) {
					batteryService.stopSelfOnce();
				}
			} catch (Exception e) {
				e.getStackTrace();
			}
			try {
				if (cpuEnabled) {
					cpuService.stopService();
				}
			} catch (Exception e) {
				e.getStackTrace();
			}
			try {
				if (deviceEnabled) {
					deviceService.stopSelfOnce();
				}
			} catch (Exception e) {
				e.getStackTrace();
			}
Intent intent = new Intent();
			intent.setAction("jp.gartenia.android.swipe_plus_navcolorfinish");
			this.sendBroadcast(intent);

            try {
                layerService.showOverlay();
            } catch (Exception e) {
                startService(new Intent(getApplicationContext(), LayerService2.class));
                e.getStackTrace();
            }

            // Unbind from the helper services off the main thread
            Thread thread2 = new Thread(new Runnable() {
                @Override
                public void run() {


                    try {
                        unbindLayerService();
                    } catch (Exception e) {
                        e.getStackTrace();
                    }
                    try {
                        if (memoryEnabled) {
                            unbindMemoryService();
                        }
                    } catch (Exception e) {
                        e.getStackTrace();
                    }
                    try {
                        if (batteryEnabled) {
                            unbindBatteryService();
                        }
                    } catch (Exception e) {
                        e.getStackTrace();
                    }
                    try {
                        if (cpuEnabled) {
                            unbindCpuService();
                        }
                    } catch (Exception e) {
                        e.getStackTrace();
                    }

                    try {
                        if (deviceEnabled) {
                            unbindDeviceService();
                        }
                    } catch (Exception e) {
                        e.getStackTrace();
                    }

                }
            });
            thread2.start();
            try {
                stopSelf();
            } catch (Exception e) {
                e.getStackTrace();
            }
        }
    }


	public void closeSwipeViewAll() {


        if (!stopped) {
            stopped = true;
            try {
                stopService(new Intent(getApplicationContext(), BoosterService.class));
            } catch (Exception e) {
                e.getStackTrace();
            }

            if (prefs.getInt("swipe_time", 3) == 1) {
				PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
				boolean isScreenOn = true;

				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT_WATCH) {
					isScreenOn = pm.isInteractive();
				}
				if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.KITKAT) {
					isScreenOn = pm.isScreenOn();
				}
				if (isScreenOn) {

                try {
                    layerService.startHomeTimer();
                } catch (Exception e) {
                    e.getStackTrace();
                }
            }
}


			Thread thread = new Thread( new Runnable(){
			    @Override
			    public void run() {
			try {
				SharedPreferences.Editor editor = prefs.edit();
				editor.putInt("hyoujityuu", 0);
				editor.apply();
			} catch (Exception e) {
				e.getStackTrace();
			}
			    }
			});
			thread.start();
						
			if (themeStore.getInt("theme", 1) == 1) {
				try {
				circleButton2.setImageResource(R.drawable.circle_button);
				} catch (Exception e) {
					e.getStackTrace();
				}
				try {
				circleButton3.setImageResource(R.drawable.circle_button);
				} catch (Exception e) {
					e.getStackTrace();
				}
				try {
				circleButton4.setImageResource(R.drawable.circle_button);
				} catch (Exception e) {
					e.getStackTrace();
				}
				try {
				circleButton6.setImageResource(R.drawable.circle_button);
				} catch (Exception e) {
					e.getStackTrace();
				}
				try {
				circleButton7.setImageResource(R.drawable.circle_button);
				} catch (Exception e) {
					e.getStackTrace();
				}
				try {
				circleButton8.setImageResource(R.drawable.circle_button);
				} catch (Exception e) {
					e.getStackTrace();
				}
			}
			
			if (themeStore.getInt("theme", 1) == 2) {
				try {
				circleButton2.setImageResource(R.drawable.circle_button_blue);
				} catch (Exception e) {
					e.getStackTrace();
				}
				try {
				circleButton3.setImageResource(R.drawable.circle_button_blue);
				} catch (Exception e) {
					e.getStackTrace();
				}
				try {
				circleButton4.setImageResource(R.drawable.circle_button_blue);
				} catch (Exception e) {
					e.getStackTrace();
				}
				try {
				circleButton6.setImageResource(R.drawable.circle_button_blue);
				} catch (Exception e) {
					e.getStackTrace();
				}
				try {
				circleButton7.setImageResource(R.drawable.circle_button_blue);
				} catch (Exception e) {
					e.getStackTrace();
				}
				try {
				circleButton8.setImageResource(R.drawable.circle_button_blue);
				} catch (Exception e) {
					e.getStackTrace();
				}
			}
			
			if (themeStore.getInt("theme", 1) == 3) {
				try {
				circleButton2.setImageResource(R.drawable.circle_button_green);
				} catch (Exception e) {
					e.getStackTrace();
				}
				try {
				circleButton3.setImageResource(R.drawable.circle_button_green);
				} catch (Exception e) {
					e.getStackTrace();
				}
				try {
				circleButton4.setImageResource(R.drawable.circle_button_green);
				} catch (Exception e) {
					e.getStackTrace();
				}
				try {
				circleButton6.setImageResource(R.drawable.circle_button_green);
				} catch (Exception e) {
					e.getStackTrace();
				}
				try {
				circleButton7.setImageResource(R.drawable.circle_button_green);
				} catch (Exception e) {
					e.getStackTrace();
				}
				try {
				circleButton8.setImageResource(R.drawable.circle_button_green);
				} catch (Exception e) {
					e.getStackTrace();
				}
			}
			
			if (themeStore.getInt("theme", 1) == 4) {
				try {
				circleButton2.setImageResource(R.drawable.circle_button_gray);
				} catch (Exception e) {
					e.getStackTrace();
				}
				try {
				circleButton3.setImageResource(R.drawable.circle_button_gray);
				} catch (Exception e) {
					e.getStackTrace();
				}
				try {
				circleButton4.setImageResource(R.drawable.circle_button_gray);
				} catch (Exception e) {
					e.getStackTrace();
				}
				try {
				circleButton6.setImageResource(R.drawable.circle_button_gray);
				} catch (Exception e) {
					e.getStackTrace();
				}
				try {
				circleButton7.setImageResource(R.drawable.circle_button_gray);
				} catch (Exception e) {
					e.getStackTrace();
				}
				try {
				circleButton8.setImageResource(R.drawable.circle_button_gray);
				} catch (Exception e) {
					e.getStackTrace();
				}
			}
			
			if (themeStore.getInt("theme", 1) == 5) {
				try {
				circleButton2.setImageResource(R.drawable.circle_button_yellow);
				} catch (Exception e) {
					e.getStackTrace();
				}
				try {
				circleButton3.setImageResource(R.drawable.circle_button_yellow);
				} catch (Exception e) {
					e.getStackTrace();
				}
				try {
				circleButton4.setImageResource(R.drawable.circle_button_yellow);
				} catch (Exception e) {
					e.getStackTrace();
				}
				try {
				circleButton6.setImageResource(R.drawable.circle_button_yellow);
				} catch (Exception e) {
					e.getStackTrace();
				}
				try {
				circleButton7.setImageResource(R.drawable.circle_button_yellow);
				} catch (Exception e) {
					e.getStackTrace();
				}
				try {
				circleButton8.setImageResource(R.drawable.circle_button_yellow);
				} catch (Exception e) {
					e.getStackTrace();
				}
			}
			
			if (themeStore.getInt("theme", 1) == 6) {
				try {
				circleButton2.setImageResource(R.drawable.circle_button_red);
				} catch (Exception e) {
					e.getStackTrace();
				}
				try {
				circleButton3.setImageResource(R.drawable.circle_button_red);
				} catch (Exception e) {
					e.getStackTrace();
				}
				try {
				circleButton4.setImageResource(R.drawable.circle_button_red);
				} catch (Exception e) {
					e.getStackTrace();
				}
				try {
				circleButton6.setImageResource(R.drawable.circle_button_red);
				} catch (Exception e) {
					e.getStackTrace();
				}
				try {
				circleButton7.setImageResource(R.drawable.circle_button_red);
				} catch (Exception e) {
					e.getStackTrace();
				}
				try {
				circleButton8.setImageResource(R.drawable.circle_button_red);
				} catch (Exception e) {
					e.getStackTrace();
				}
			}
			
			if (themeStore.getInt("theme", 1) == 7) {
				try {
				circleButton2.setImageResource(R.drawable.circle_button_eme);
				} catch (Exception e) {
					e.getStackTrace();
				}
				try {
				circleButton3.setImageResource(R.drawable.circle_button_eme);
				} catch (Exception e) {
					e.getStackTrace();
				}
				try {
				circleButton4.setImageResource(R.drawable.circle_button_eme);
				} catch (Exception e) {
					e.getStackTrace();
				}
				try {
				circleButton6.setImageResource(R.drawable.circle_button_eme);
				} catch (Exception e) {
					e.getStackTrace();
				}
				try {
				circleButton7.setImageResource(R.drawable.circle_button_eme);
				} catch (Exception e) {
					e.getStackTrace();
				}
				try {
				circleButton8.setImageResource(R.drawable.circle_button_eme);
				} catch (Exception e) {
					e.getStackTrace();
				}
			}
			if (infoPanel.isShown()) {
            try {
                handler.removeCallbacks(hideRunnable);
            } catch (Exception e) {
                e.getStackTrace();
            }
            }
			try {
				if (memoryEnabled) {
					memoryService.stopSelfOnce();
				}
			} catch (Exception e) {
				e.getStackTrace();
			}
			try {
				if (batteryEnabled) {
					batteryService.stopSelfOnce();
				}
			} catch (Exception e) {
				e.getStackTrace();
			}
			try {
				if (cpuEnabled) {
					cpuService.stopService();
				}
			} catch (Exception e) {
				e.getStackTrace();
			}
			try {
				if (captureEnabled) {
					captureButtonService.finishHidden();
				}
			} catch (Exception e) {
				e.getStackTrace();
			}
			try {
				if (clipEnabled) {
					clipService.closeService();
				}
			} catch (Exception e) {
				e.getStackTrace();
			}
			try {
				if (deviceEnabled) {
					deviceService.stopSelfOnce();
				}
			} catch (Exception e) {
				e.getStackTrace();
			}
Intent intent = new Intent();
			intent.setAction("jp.gartenia.android.swipe_plus_navcolorfinish");
			this.sendBroadcast(intent);

            // Unbind from the helper services off the main thread
            Thread thread2 = new Thread(new Runnable() {
                @Override
                public void run() {

                    try {
                        unbindLayerService();
                    } catch (Exception e) {
                        e.getStackTrace();
                    }
                    try {
                        if (memoryEnabled) {
                            unbindMemoryService();
                        }
                    } catch (Exception e) {
                        e.getStackTrace();
                    }
                    try {
                        if (batteryEnabled) {
                            unbindBatteryService();
                        }
                    } catch (Exception e) {
                        e.getStackTrace();
                    }
                    try {
                        if (cpuEnabled) {
                            unbindCpuService();
                        }
                    } catch (Exception e) {
                        e.getStackTrace();
                    }
                    try {
                        if (captureEnabled) {
                            unbindCaptureButtonService();
                        }
                    } catch (Exception e) {
                        e.getStackTrace();
                    }
                    try {
                        if (clipEnabled) {
                            unbindClipService();
                        }
                    } catch (Exception e) {
                        e.getStackTrace();
                    }

                    try {
                        if (deviceEnabled) {
                            unbindDeviceService();
                        }
                    } catch (Exception e) {
                        e.getStackTrace();
                    }

                }
            });
            thread2.start();
            try {
                stopSelf();
            } catch (Exception e) {
                e.getStackTrace();
            }

        }
    }
	LinearLayout rightLayout;

	/**
	 * Tears down in a fixed order: the animation, the navcolorfinish broadcast, BoosterService,
	 * the helper services, then the overlay state. Each step has its own try, so one failure does
	 * not skip the steps after it.
	 */
	public void toggleCaptureButton() {
		// rotateAnimation may never have been created; the catch covers that.
		try {rotateAnimation.cancel();} catch (Exception e) {e.getStackTrace();}
		Intent finishIntent = new Intent();
		finishIntent.setAction("jp.gartenia.android.swipe_plus_navcolorfinish");
		sendBroadcast(finishIntent);
		try {
			Intent serviceIntent = new Intent(getApplicationContext(), BoosterService.class);
			stopService(serviceIntent);
		} catch (Exception e) {
			e.getStackTrace();
		}
		try {
			// A helper is stopped and unbound only if its enabled flag is set, so helpers that
			// were never bound are left alone.
			if (memoryEnabled) {
				memoryService.stopSelfOnce();
				unbindMemoryService();
			}
		} catch (Exception e) {
			e.getStackTrace();
		}
		try {
			if (batteryEnabled) {
				batteryService.stopSelfOnce();
				unbindBatteryService();
			}
		} catch (Exception e) {
			e.getStackTrace();
		}
		try {
			if (cpuEnabled) {
				cpuService.stopService();
				unbindCpuService();
			}
		} catch (Exception e) {
			e.getStackTrace();
		}
		try {
			if (clipEnabled) {
				clipService.closeService();
				unbindClipService();
			}
		} catch (Exception e) {
			e.getStackTrace();
		}
		try {
			if (deviceEnabled) {
				deviceService.stopSelfOnce();
				unbindDeviceService();
			}
		} catch (Exception e) {
			e.getStackTrace();
		}

		try {
			// When "hyoujityuu" is already 6, the whole overlay teardown below is skipped.
			if (prefs.getInt("hyoujityuu",0) != 6) {
				// The default is true, so the pulse plays only when the flag has been stored as
				// false.
				if (!prefs.getBoolean("muki_kirikaetyuu2", true)) {
					YoYo.with(Techniques.Pulse)
							.duration(200)
							.playOn(circleButton6);
				}
				// Without capture, the overlay is closed fully and the service stops. With
				// capture, only the bottom icon and capture button are reset and this service
				// keeps running.
				if (!captureEnabled) {
					// The state write runs on its own thread with apply(), so later reads in this
					// method may still see the old value.
					new Thread(new Runnable() {
						public void run() {
							try {
								SharedPreferences.Editor editor = prefs.edit();
								editor.putInt("hyoujityuu", 6);
								editor.apply();
							} catch (Exception e) {
								e.getStackTrace();
							}
						}
					}).start();

					// The foreground capture call needs API 21 or higher and is also turned off by
					// "tuuti", which defaults to true.
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && prefs.getBoolean("tuuti", true)) {
						new Thread(new Runnable() {
								public void run() {
									try {layerService.startCaptureForeground();} catch (Exception e) {e.getStackTrace();}
								}
							}).start();
					}

					// Theme values 1 to 7 each pick one drawable set. The default is 1, and any
					// other value leaves the images unchanged. circleButton6 gets the "_2" variant
					// and the other buttons get the plain one.
					if (themeStore.getInt("theme", 1) == 1) {
						// Each view is set in its own try, so a view that was never inflated does
						// not stop the rest.
						try {circleButton6.setImageResource(R.drawable.circle_button_2);} catch (Exception e) {e.getStackTrace();}
						try {circleButton2.setImageResource(R.drawable.circle_button);} catch (Exception e) {e.getStackTrace();}
						try {circleButton3.setImageResource(R.drawable.circle_button);} catch (Exception e) {e.getStackTrace();}
						try {circleButton4.setImageResource(R.drawable.circle_button);} catch (Exception e) {e.getStackTrace();}
						try {circleButton7.setImageResource(R.drawable.circle_button);} catch (Exception e) {e.getStackTrace();}
						try {circleButton8.setImageResource(R.drawable.circle_button);} catch (Exception e) {e.getStackTrace();}
					}
					if (themeStore.getInt("theme", 1) == 2) {
						try {circleButton6.setImageResource(R.drawable.circle_button_blue_2);} catch (Exception e) {e.getStackTrace();}
						try {circleButton2.setImageResource(R.drawable.circle_button_blue);} catch (Exception e) {e.getStackTrace();}
						try {circleButton3.setImageResource(R.drawable.circle_button_blue);} catch (Exception e) {e.getStackTrace();}
						try {circleButton4.setImageResource(R.drawable.circle_button_blue);} catch (Exception e) {e.getStackTrace();}
						try {circleButton7.setImageResource(R.drawable.circle_button_blue);} catch (Exception e) {e.getStackTrace();}
						try {circleButton8.setImageResource(R.drawable.circle_button_blue);} catch (Exception e) {e.getStackTrace();}
					}
					if (themeStore.getInt("theme", 1) == 3) {
						try {circleButton6.setImageResource(R.drawable.circle_button_green_2);} catch (Exception e) {e.getStackTrace();}
						try {circleButton2.setImageResource(R.drawable.circle_button_green);} catch (Exception e) {e.getStackTrace();}
						try {circleButton3.setImageResource(R.drawable.circle_button_green);} catch (Exception e) {e.getStackTrace();}
						try {circleButton4.setImageResource(R.drawable.circle_button_green);} catch (Exception e) {e.getStackTrace();}
						try {circleButton7.setImageResource(R.drawable.circle_button_green);} catch (Exception e) {e.getStackTrace();}
						try {circleButton8.setImageResource(R.drawable.circle_button_green);} catch (Exception e) {e.getStackTrace();}
					}
					if (themeStore.getInt("theme", 1) == 4) {
						try {circleButton6.setImageResource(R.drawable.circle_button_gray_2);} catch (Exception e) {e.getStackTrace();}
						try {circleButton2.setImageResource(R.drawable.circle_button_gray);} catch (Exception e) {e.getStackTrace();}
						try {circleButton3.setImageResource(R.drawable.circle_button_gray);} catch (Exception e) {e.getStackTrace();}
						try {circleButton4.setImageResource(R.drawable.circle_button_gray);} catch (Exception e) {e.getStackTrace();}
						try {circleButton7.setImageResource(R.drawable.circle_button_gray);} catch (Exception e) {e.getStackTrace();}
						try {circleButton8.setImageResource(R.drawable.circle_button_gray);} catch (Exception e) {e.getStackTrace();}
					}
					if (themeStore.getInt("theme", 1) == 5) {
						try {circleButton6.setImageResource(R.drawable.circle_button_yellow_2);} catch (Exception e) {e.getStackTrace();}
						try {circleButton2.setImageResource(R.drawable.circle_button_yellow);} catch (Exception e) {e.getStackTrace();}
						try {circleButton3.setImageResource(R.drawable.circle_button_yellow);} catch (Exception e) {e.getStackTrace();}
						try {circleButton4.setImageResource(R.drawable.circle_button_yellow);} catch (Exception e) {e.getStackTrace();}
						try {circleButton7.setImageResource(R.drawable.circle_button_yellow);} catch (Exception e) {e.getStackTrace();}
						try {circleButton8.setImageResource(R.drawable.circle_button_yellow);} catch (Exception e) {e.getStackTrace();}
					}
					if (themeStore.getInt("theme", 1) == 6) {
						try {circleButton6.setImageResource(R.drawable.circle_button_red_2);} catch (Exception e) {e.getStackTrace();}
						try {circleButton2.setImageResource(R.drawable.circle_button_red);} catch (Exception e) {e.getStackTrace();}
						try {circleButton3.setImageResource(R.drawable.circle_button_red);} catch (Exception e) {e.getStackTrace();}
						try {circleButton4.setImageResource(R.drawable.circle_button_red);} catch (Exception e) {e.getStackTrace();}
						try {circleButton7.setImageResource(R.drawable.circle_button_red);} catch (Exception e) {e.getStackTrace();}
						try {circleButton8.setImageResource(R.drawable.circle_button_red);} catch (Exception e) {e.getStackTrace();}
					}
					if (themeStore.getInt("theme", 1) == 7) {
						try {circleButton6.setImageResource(R.drawable.circle_button_eme_2);} catch (Exception e) {e.getStackTrace();}
						try {circleButton2.setImageResource(R.drawable.circle_button_eme);} catch (Exception e) {e.getStackTrace();}
						try {circleButton3.setImageResource(R.drawable.circle_button_eme);} catch (Exception e) {e.getStackTrace();}
						try {circleButton4.setImageResource(R.drawable.circle_button_eme);} catch (Exception e) {e.getStackTrace();}
						try {circleButton7.setImageResource(R.drawable.circle_button_eme);} catch (Exception e) {e.getStackTrace();}
						try {circleButton8.setImageResource(R.drawable.circle_button_eme);} catch (Exception e) {e.getStackTrace();}
					}

					// On API 21 and up CaptureButtonService is started; below that,
					// Capture4DetectService is started.
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
						new Thread(new Runnable() {
								public void run() {
									try {
										Intent serviceIntent = new Intent(getApplicationContext(), CaptureButtonService.class);
										startService(serviceIntent);
									} catch (Exception e) {
										e.getStackTrace();
									}
								}
							}).start();
					} else {
						new Thread(new Runnable() {
								public void run() {
									try {
										Intent serviceIntent = new Intent(getApplicationContext(), Capture4DetectService.class);
										startService(serviceIntent);
									} catch (Exception e) {
										e.getStackTrace();
									}
								}
							}).start();
					}

					// If the bound layer service cannot show the overlay, LayerService2 is started
					// as a service instead.
					try {layerService.showOverlay();} catch (Exception e) {
						Intent serviceIntent = new Intent(getApplicationContext(), LayerService2.class);
						startService(serviceIntent);
						e.getStackTrace();
					}
					// "swipe_time" defaults to 3, so the home timer starts only when it is stored
					// as 1.
					if (prefs.getInt("swipe_time", 3) == 1) {
						try {
							layerService.startHomeTimer();
						} catch (Exception e) {
							e.getStackTrace();
						}
					}

					// A pending hideRunnable is cancelled only while the info panel is on screen,
					// so it cannot run after teardown.
					if (infoPanel.isShown()) {
						try {
							handler.removeCallbacks(hideRunnable);
						} catch (Exception e) {
							e.getStackTrace();}
					}

					// Unbinding runs on a separate thread. Each unbind has its own try, so a
					// service that is already unbound does not block the others.
					new Thread(new Runnable() {
							public void run() {
								try {unbindLayerService();} catch (Exception e) {
									e.getStackTrace();}
								try {
									if (memoryEnabled) {unbindMemoryService();}
								} catch (Exception e) {
									e.getStackTrace();
								}
								try {
									if (batteryEnabled) {unbindBatteryService();}
								} catch (Exception e) {
									e.getStackTrace();
								}
								try {
									if (cpuEnabled) {unbindCpuService();}
								} catch (Exception e) {
									e.getStackTrace();
								}
								try {
									if (clipEnabled) {unbindClipService();}
								} catch (Exception e) {
									e.getStackTrace();
								}
								try {
									if (deviceEnabled) {unbindDeviceService();}
								} catch (Exception e) {
									e.getStackTrace();
								}
							}
						}).start();
					try {
						Intent serviceIntent = new Intent(getApplicationContext(), BoosterService.class);
						stopService(serviceIntent);
					} catch (Exception e) {
						e.getStackTrace();
					}
					// stopSelf comes last, after every helper has been asked to stop.
					try {stopSelf();} catch (Exception e) {
						e.getStackTrace();}

					}else {
					new Thread(new Runnable() {
							public void run() {
								try {
									SharedPreferences.Editor editor = prefs.edit();
									// On this path the state is reset to 0 rather than 6.
									editor.putInt("hyoujityuu", 0);
									editor.apply();
								} catch (Exception e) {
									e.getStackTrace();
								}
							}
						}).start();
					try {
						// circleButton6 returns to the plain drawable for the current theme, not the
						// "_2" variant.
						if (themeStore.getInt("theme", 1) == 1) {circleButton6.setImageResource(R.drawable.circle_button);}
						if (themeStore.getInt("theme", 1) == 2) {circleButton6.setImageResource(R.drawable.circle_button_blue);}
						if (themeStore.getInt("theme", 1) == 3) {circleButton6.setImageResource(R.drawable.circle_button_green);}
						if (themeStore.getInt("theme", 1) == 4) {circleButton6.setImageResource(R.drawable.circle_button_gray);}
						if (themeStore.getInt("theme", 1) == 5) {circleButton6.setImageResource(R.drawable.circle_button_yellow);}
						if (themeStore.getInt("theme", 1) == 6) {circleButton6.setImageResource(R.drawable.circle_button_red);}
						if (themeStore.getInt("theme", 1) == 7) {circleButton6.setImageResource(R.drawable.circle_button_eme);}

					} catch (Exception e) {
						e.getStackTrace();
					}



					// The capture button service is only used from API 21, so it is finished and
					// unbound only there.
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
						try {
							captureButtonService.finishHidden();
						} catch (Exception e) {
							e.getStackTrace();
						}
						new Thread(new Runnable() {
							public void run() {
								try {unbindCaptureButtonService();} catch (Exception e) {
									e.getStackTrace();}
							}
						}).start();
					}
					}
			}
		} catch (Exception e) {
			e.getStackTrace();
		}

	}

    /**
     * Closes the swipe view. Each step has its own try/catch, so a failure in one step (a service
     * that was never bound, a view that was never inflated) does not stop the steps after it.
     * Nothing here is checked for null first; a null field just makes that one step fail quietly.
     */
    public void toggleClip() {
        try {
            rotateAnimation.cancel();
        } catch (Exception e) {
            e.getStackTrace();
        }
        // The navcolorfinish broadcast goes out before any early return or stop, so listeners
        // always hear that the view is ending.
        Intent finishIntent = new Intent();
        finishIntent.setAction("jp.gartenia.android.swipe_plus_navcolorfinish");
        sendBroadcast(finishIntent);
        try {
            Intent intent = new Intent(getApplicationContext(), BoosterService.class);
            stopService(intent);
        } catch (Exception e) {
            e.getStackTrace();
        }
        // Each info service is told to stop and then unbound, and only if its flag says it was
        // bound. Unbinding a service that was never bound would throw.
        try {
            if (memoryEnabled) {
                memoryService.stopSelfOnce();
                unbindMemoryService();
            }
        } catch (Exception e) {
            e.getStackTrace();
        }
        try {
            if (batteryEnabled) {
                batteryService.stopSelfOnce();
                unbindBatteryService();
            }
        } catch (Exception e) {
            e.getStackTrace();
        }
        try {
            if (cpuEnabled) {
                cpuService.stopService();
                unbindCpuService();
            }
        } catch (Exception e) {
            e.getStackTrace();
        }
        try {
            if (captureEnabled) {
                captureButtonService.finishHidden();
                unbindCaptureButtonService();
            }
        } catch (Exception e) {
            e.getStackTrace();
        }
        try {
            if (deviceEnabled) {
                deviceService.stopSelfOnce();
                unbindDeviceService();
            }
        } catch (Exception e) {
            e.getStackTrace();
        }
        try {
            // Once stopped is true, all of the view and theme work below is skipped. The
            // broadcast, the BoosterService stop and the unbinding of the enabled info services
            // above still run every time.
            if (!stopped) {
                // The pulse only plays when muki_kirikaetyuu2 is false. A missing key counts as
                // true, so there is no pulse by default.
                if (!prefs.getBoolean("muki_kirikaetyuu2", true)) {
                    YoYo.with(Techniques.Pulse).duration(200).playOn(circleButton7);
                }
                // The branch turns on clipEnabled. When it is false, the whole swipe view closes
                // and this service stops itself. When it is true, only the clip panel is closed
                // and the service keeps running.
                if (!clipEnabled) {
                    // The pref write runs on a separate thread. apply() already writes to disk in
                    // the background, so this only moves the edit() call off the calling thread.
                    Thread thread = new Thread(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                SharedPreferences.Editor editor = prefs.edit();
                                editor.putInt("hyoujityuu", 7);
                                editor.apply();
                            } catch (Exception e) {
                                e.getStackTrace();
                            }
                        }
                    });
                    thread.start();
                    // The theme is read once for every check. A missing key reads as 1, which
                    // gives the default drawables. Values outside 1 to 7 match no branch, and the
                    // images stay as they are.
                    if (themeStore.getInt("theme", 1) == 1) {
                        // Each setImageResource has its own try, so one null view does not stop
                        // the others from updating.
                        try {
                            circleButton7.setImageResource(R.drawable.circle_button_2);
                        } catch (Exception e) {
                            e.getStackTrace();
                        }
                        try {
                            circleButton2.setImageResource(R.drawable.circle_button);
                        } catch (Exception e) {
                            e.getStackTrace();
                        }
                        try {
                            circleButton3.setImageResource(R.drawable.circle_button);
                        } catch (Exception e) {
                            e.getStackTrace();
                        }
                        try {
                            circleButton4.setImageResource(R.drawable.circle_button);
                        } catch (Exception e) {
                            e.getStackTrace();
                        }
                        try {
                            circleButton6.setImageResource(R.drawable.circle_button);
                        } catch (Exception e) {
                            e.getStackTrace();
                        }
                        try {
                            circleButton8.setImageResource(R.drawable.circle_button);
                        } catch (Exception e) {
                            e.getStackTrace();
                        }
                    }
                    if (themeStore.getInt("theme", 1) == 2) {
                        try {
                            circleButton7.setImageResource(R.drawable.circle_button_blue_2);
                        } catch (Exception e) {
                            e.getStackTrace();
                        }
                        try {
                            circleButton2.setImageResource(R.drawable.circle_button_blue);
                        } catch (Exception e) {
                            e.getStackTrace();
                        }
                        try {
                            circleButton3.setImageResource(R.drawable.circle_button_blue);
                        } catch (Exception e) {
                            e.getStackTrace();
                        }
                        try {
                            circleButton4.setImageResource(R.drawable.circle_button_blue);
                        } catch (Exception e) {
                            e.getStackTrace();
                        }
                        try {
                            circleButton6.setImageResource(R.drawable.circle_button_blue);
                        } catch (Exception e) {
                            e.getStackTrace();
                        }
                        try {
                            circleButton8.setImageResource(R.drawable.circle_button_blue);
                        } catch (Exception e) {
                            e.getStackTrace();
                        }
                    }
                    if (themeStore.getInt("theme", 1) == 3) {
                        try {
                            circleButton7.setImageResource(R.drawable.circle_button_green_2);
                        } catch (Exception e) {
                            e.getStackTrace();
                        }
                        try {
                            circleButton2.setImageResource(R.drawable.circle_button_green);
                        } catch (Exception e) {
                            e.getStackTrace();
                        }
                        try {
                            circleButton3.setImageResource(R.drawable.circle_button_green);
                        } catch (Exception e) {
                            e.getStackTrace();
                        }
                        try {
                            circleButton4.setImageResource(R.drawable.circle_button_green);
                        } catch (Exception e) {
                            e.getStackTrace();
                        }
                        try {
                            circleButton6.setImageResource(R.drawable.circle_button_green);
                        } catch (Exception e) {
                            e.getStackTrace();
                        }
                        try {
                            circleButton8.setImageResource(R.drawable.circle_button_green);
                        } catch (Exception e) {
                            e.getStackTrace();
                        }
                    }
                    if (themeStore.getInt("theme", 1) == 4) {
                        try {
                            circleButton7.setImageResource(R.drawable.circle_button_gray_2);
                        } catch (Exception e) {
                            e.getStackTrace();
                        }
                        try {
                            circleButton2.setImageResource(R.drawable.circle_button_gray);
                        } catch (Exception e) {
                            e.getStackTrace();
                        }
                        try {
                            circleButton3.setImageResource(R.drawable.circle_button_gray);
                        } catch (Exception e) {
                            e.getStackTrace();
                        }
                        try {
                            circleButton4.setImageResource(R.drawable.circle_button_gray);
                        } catch (Exception e) {
                            e.getStackTrace();
                        }
                        try {
                            circleButton6.setImageResource(R.drawable.circle_button_gray);
                        } catch (Exception e) {
                            e.getStackTrace();
                        }
                        try {
                            circleButton8.setImageResource(R.drawable.circle_button_gray);
                        } catch (Exception e) {
                            e.getStackTrace();
                        }
                    }
                    if (themeStore.getInt("theme", 1) == 5) {
                        try {
                            circleButton7.setImageResource(R.drawable.circle_button_yellow_2);
                        } catch (Exception e) {
                            e.getStackTrace();
                        }
                        try {
                            circleButton2.setImageResource(R.drawable.circle_button_yellow);
                        } catch (Exception e) {
                            e.getStackTrace();
                        }
                        try {
                            circleButton3.setImageResource(R.drawable.circle_button_yellow);
                        } catch (Exception e) {
                            e.getStackTrace();
                        }
                        try {
                            circleButton4.setImageResource(R.drawable.circle_button_yellow);
                        } catch (Exception e) {
                            e.getStackTrace();
                        }
                        try {
                            circleButton6.setImageResource(R.drawable.circle_button_yellow);
                        } catch (Exception e) {
                            e.getStackTrace();
                        }
                        try {
                            circleButton8.setImageResource(R.drawable.circle_button_yellow);
                        } catch (Exception e) {
                            e.getStackTrace();
                        }
                    }
                    if (themeStore.getInt("theme", 1) == 6) {
                        try {
                            circleButton7.setImageResource(R.drawable.circle_button_red_2);
                        } catch (Exception e) {
                            e.getStackTrace();
                        }
                        try {
                            circleButton2.setImageResource(R.drawable.circle_button_red);
                        } catch (Exception e) {
                            e.getStackTrace();
                        }
                        try {
                            circleButton3.setImageResource(R.drawable.circle_button_red);
                        } catch (Exception e) {
                            e.getStackTrace();
                        }
                        try {
                            circleButton4.setImageResource(R.drawable.circle_button_red);
                        } catch (Exception e) {
                            e.getStackTrace();
                        }
                        try {
                            circleButton6.setImageResource(R.drawable.circle_button_red);
                        } catch (Exception e) {
                            e.getStackTrace();
                        }
                        try {
                            circleButton8.setImageResource(R.drawable.circle_button_red);
                        } catch (Exception e) {
                            e.getStackTrace();
                        }
                    }
                    if (themeStore.getInt("theme", 1) == 7) {
                        try {
                            circleButton7.setImageResource(R.drawable.circle_button_eme_2);
                        } catch (Exception e) {
                            e.getStackTrace();
                        }
                        try {
                            circleButton2.setImageResource(R.drawable.circle_button_eme);
                        } catch (Exception e) {
                            e.getStackTrace();
                        }
                        try {
                            circleButton3.setImageResource(R.drawable.circle_button_eme);
                        } catch (Exception e) {
                            e.getStackTrace();
                        }
                        try {
                            circleButton4.setImageResource(R.drawable.circle_button_eme);
                        } catch (Exception e) {
                            e.getStackTrace();
                        }
                        try {
                            circleButton6.setImageResource(R.drawable.circle_button_eme);
                        } catch (Exception e) {
                            e.getStackTrace();
                        }
                        try {
                            circleButton8.setImageResource(R.drawable.circle_button_eme);
                        } catch (Exception e) {
                            e.getStackTrace();
                        }
                    }
                    Thread thread2 = new Thread(new Runnable() {
                        @Override
                        public void run() {
                            // ClipService is started only if it is not already running, so it
                            // outlives this service after stopSelf.
                            if (!isBoardServiceRunning()) {
                                try {
                                    startService(new Intent(getApplicationContext(), ClipService.class));
                                } catch (Exception e) {
                                    e.getStackTrace();
                                }
                            }
                        }
                    });
                    thread2.start();
                    try {
                        // If the layer service is not bound, layerService is null and this throws.
                        // The catch then starts LayerService2 as a started service, so the overlay
                        // can still be brought back.
                        layerService.showOverlay();
                    } catch (Exception e) {
                        startService(new Intent(getApplicationContext(), LayerService2.class));
                        e.getStackTrace();
                    }
                    // The home timer only starts when swipe_time is 1. The default of 3 means no
                    // timer unless the pref was set.
                    if (prefs.getInt("swipe_time", 3) == 1) {
                        try {
                            layerService.startHomeTimer();
                        } catch (Exception e) {
                            e.getStackTrace();
                        }
                    }
                    // The pending hide callback is only removed while the info panel is visible.
                    // If the panel is hidden, hideRunnable is left posted on the handler.
                    if (infoPanel.isShown()) {
                        try {
                            handler.removeCallbacks(hideRunnable);
                        } catch (Exception e) {
                            e.getStackTrace();
                        }
                    }
                    // Unbinding runs on a background thread so it does not hold up the UI thread
                    // before stopSelf. The service flags may already have been unbound at the top
                    // of toggleClip, so a second unbind is expected to throw here and is caught.
                    Thread thread3 = new Thread(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                unbindLayerService();
                            } catch (Exception e) {
                                e.getStackTrace();
                            }
                            try {
                                if (memoryEnabled) {
                                    unbindMemoryService();
                                }
                            } catch (Exception e) {
                                e.getStackTrace();
                            }
                            try {
                                if (batteryEnabled) {
                                    unbindBatteryService();
                                }
                            } catch (Exception e) {
                                e.getStackTrace();
                            }
                            try {
                                if (cpuEnabled) {
                                    unbindCpuService();
                                }
                            } catch (Exception e) {
                                e.getStackTrace();
                            }
                            try {
                                if (captureEnabled) {
                                    unbindCaptureButtonService();
                                }
                            } catch (Exception e) {
                                e.getStackTrace();
                            }
                            try {
                                if (deviceEnabled) {
                                    unbindDeviceService();
                                }
                            } catch (Exception e) {
                                e.getStackTrace();
                            }
                        }
                    });
                    thread3.start();

                    // BoosterService was already stopped near the top. Stopping it again does
                    // nothing if it is not running.
                    try {
                        Intent intent = new Intent(getApplicationContext(), BoosterService.class);
                        stopService(intent);
                    } catch (Exception e) {
                        e.getStackTrace();
                    }
                    try {
                        stopSelf();
                    } catch (Exception e) {
                        e.getStackTrace();
                    }
                } else {
                    // Writes 0 to hyoujityuu, while the full-close path writes 7. NavColorReceiver
                    // leaves the view open while this value is 7 or 6.
                    Thread thread = new Thread(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                SharedPreferences.Editor editor = prefs.edit();
                                editor.putInt("hyoujityuu", 0);
                                editor.apply();
                            } catch (Exception e) {
                                e.getStackTrace();
                            }
                        }
                    });
                    thread.start();
                    // In clip mode only circleButton7 is reset, and it gets the plain drawable, not
                    // the _2 variant used on full close.
                    try {
                        if (themeStore.getInt("theme", 1) == 1) {
                            circleButton7.setImageResource(R.drawable.circle_button);
                        }
                        if (themeStore.getInt("theme", 1) == 2) {
                            circleButton7.setImageResource(R.drawable.circle_button_blue);
                        }
                        if (themeStore.getInt("theme", 1) == 3) {
                            circleButton7.setImageResource(R.drawable.circle_button_green);
                        }
                        if (themeStore.getInt("theme", 1) == 4) {
                            circleButton7.setImageResource(R.drawable.circle_button_gray);
                        }
                        if (themeStore.getInt("theme", 1) == 5) {
                            circleButton7.setImageResource(R.drawable.circle_button_yellow);
                        }
                        if (themeStore.getInt("theme", 1) == 6) {
                            circleButton7.setImageResource(R.drawable.circle_button_red);
                        }
                        if (themeStore.getInt("theme", 1) == 7) {
                            circleButton7.setImageResource(R.drawable.circle_button_eme);
                        }
                    } catch (Exception e) {
                        e.getStackTrace();
                    }
                    // In clip mode only the clip service is closed and unbound. The other bindings
                    // and this service itself stay alive.
                    try {
                        clipService.closeService();
                    } catch (Exception e) {
                        e.getStackTrace();
                    }
                    Thread thread2 = new Thread(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                unbindClipService();
                            } catch (Exception e) {
                                e.getStackTrace();
                            }
                        }
                    });
                    thread2.start();
                }
            }
        } catch (Exception e) {
            e.getStackTrace();
        }
    }
    /**
     * Stops the spin and the booster, then releases and unbinds each monitor whose flag is set.
     * Unless the service is stopped, it then toggles the device feature. Every step is guarded on
     * its own, so a null service or view never aborts the steps after it.
     */
    public void toggleDevice() {
        // rotateAnimation is null until the first delayed spin has run, so the cancel call is
        // guarded.
        try {
            rotateAnimation.cancel();
        } catch (Exception e) {
            e.getStackTrace();
        }
        try {

            stopService(new Intent(getApplicationContext(), BoosterService.class));
        } catch (Exception e) {
            e.getStackTrace();
        }
        // The release call comes before the unbind so the service can clean up while it is still
        // bound; the same order is used for each monitor below.
        try {
            if (memoryEnabled) {
                memoryService.stopSelfOnce();
                unbindMemoryService();
            }
        } catch (Exception e) {
            e.getStackTrace();
        }
        try {
            if (batteryEnabled) {
                batteryService.stopSelfOnce();
                unbindBatteryService();
            }
        } catch (Exception e) {
            e.getStackTrace();
        }
        try {
            if (cpuEnabled) {
                cpuService.stopService();
                unbindCpuService();
            }
        } catch (Exception e) {
            e.getStackTrace();
        }
        try {
            if (captureEnabled) {
                captureButtonService.finishHidden();
                unbindCaptureButtonService();
            }
        } catch (Exception e) {
            e.getStackTrace();
        }
        try {
            if (clipEnabled) {
                clipService.closeService();
                unbindClipService();
            }
        } catch (Exception e) {
            e.getStackTrace();
        }
        try {
            // Once the service is marked stopped, everything below is skipped, but the monitor
            // services above have already been released and unbound.
            if (stopped) {
               return;
            }
            // The pulse plays only when this preference is explicitly false; a missing key counts
            // as true and skips the pulse.
            if (!prefs.getBoolean("muki_kirikaetyuu2", true)) {
                YoYo.with(Techniques.Pulse).duration(200).playOn(circleButton8);
            }
            // The deviceEnabled flag chooses the direction: when it is false, this branch turns
            // the device feature on, and the else branch turns it off.
            if (!deviceEnabled) {
                // The preference write runs on a worker thread so the UI thread never waits on the
                // editor; apply() is asynchronous, so a reader on another thread may still see the
                // old value for a moment.
                new Thread(new Runnable() {
                    public void run() {
                        try {
                            SharedPreferences.Editor editor2 = prefs.edit();
                            // A display state of 8 is stored while the device feature is active.
                            // The else branch resets it to 0, and NavColorReceiver compares this
                            // key against 6 and 7.
                            editor2.putInt("hyoujityuu", 8);
                            editor2.apply();
                        } catch (Exception e) {
                            e.getStackTrace();
                        }
                    }
                }).start();
                try {
                    // Each block runs only when the call returns the matching number from 1 to 7.
                    // Any other value leaves every image unchanged. The call is repeated for each
                    // block, so a value that changed in between could apply two blocks or none.
                    if (themeStore.getInt("theme", 1) == 1) {
                        circleButton8.setImageResource(R.drawable.circle_button_2);
                        // Each sibling image sits in its own try, so one failing view does not
                        // stop the remaining buttons from being re-skinned.
                        try {
                            circleButton2.setImageResource(R.drawable.circle_button);
                        } catch (Exception e) {
                            e.getStackTrace();
                        }
                        try {
                            circleButton3.setImageResource(R.drawable.circle_button);
                        } catch (Exception e) {
                            e.getStackTrace();
                        }
                        try {
                            circleButton4.setImageResource(R.drawable.circle_button);
                        } catch (Exception e) {
                            e.getStackTrace();
                        }
                        try {
                            circleButton6.setImageResource(R.drawable.circle_button);
                        } catch (Exception e) {
                            e.getStackTrace();
                        }
                        try {
                            circleButton7.setImageResource(R.drawable.circle_button);
                        } catch (Exception e) {
                            e.getStackTrace();
                        }
                    }
                    if (themeStore.getInt("theme", 1) == 2) {
                        circleButton8.setImageResource(R.drawable.circle_button_blue_2);
                        try {
                            circleButton2.setImageResource(R.drawable.circle_button_blue);
                        } catch (Exception e) {
                            e.getStackTrace();
                        }
                        try {
                            circleButton3.setImageResource(R.drawable.circle_button_blue);
                        } catch (Exception e) {
                            e.getStackTrace();
                        }
                        try {
                            circleButton4.setImageResource(R.drawable.circle_button_blue);
                        } catch (Exception e) {
                            e.getStackTrace();
                        }
                        try {
                            circleButton6.setImageResource(R.drawable.circle_button_blue);
                        } catch (Exception e) {
                            e.getStackTrace();
                        }
                        try {
                            circleButton7.setImageResource(R.drawable.circle_button_blue);
                        } catch (Exception e) {
                            e.getStackTrace();
                        }
                    }
                    if (themeStore.getInt("theme", 1) == 3) {
                        circleButton8.setImageResource(R.drawable.circle_button_green_2);
                        try {
                            circleButton2.setImageResource(R.drawable.circle_button_green);
                        } catch (Exception e) {
                            e.getStackTrace();
                        }
                        try {
                            circleButton3.setImageResource(R.drawable.circle_button_green);
                        } catch (Exception e) {
                            e.getStackTrace();
                        }
                        try {
                            circleButton4.setImageResource(R.drawable.circle_button_green);
                        } catch (Exception e) {
                            e.getStackTrace();
                        }
                        try {
                            circleButton6.setImageResource(R.drawable.circle_button_green);
                        } catch (Exception e) {
                            e.getStackTrace();
                        }

                        try {
                            circleButton7.setImageResource(R.drawable.circle_button_green);
                        } catch (Exception e) {
                            e.getStackTrace();
                        }
                    }
                    if (themeStore.getInt("theme", 1) == 4) {
                        circleButton8.setImageResource(R.drawable.circle_button_gray_2);
                        try {
                            circleButton2.setImageResource(R.drawable.circle_button_gray);
                        } catch (Exception e) {
                            e.getStackTrace();
                        }
                        try {
                            circleButton3.setImageResource(R.drawable.circle_button_gray);
                        } catch (Exception e) {
                            e.getStackTrace();
                        }
                        try {
                            circleButton4.setImageResource(R.drawable.circle_button_gray);
                        } catch (Exception e) {
                            e.getStackTrace();
                        }
                        try {
                            circleButton6.setImageResource(R.drawable.circle_button_gray);
                        } catch (Exception e) {
                            e.getStackTrace();
                        }

                        try {
                            circleButton7.setImageResource(R.drawable.circle_button_gray);
                        } catch (Exception e) {
                            e.getStackTrace();
                        }
                    }
                    if (themeStore.getInt("theme", 1) == 5) {
                        circleButton8.setImageResource(R.drawable.circle_button_yellow_2);
                        try {
                            circleButton2.setImageResource(R.drawable.circle_button_yellow);
                        } catch (Exception e) {
                            e.getStackTrace();
                        }
                        try {

                            circleButton3.setImageResource(R.drawable.circle_button_yellow);
                        } catch (Exception e) {
                            e.getStackTrace();
                        }
                        try {

                            circleButton4.setImageResource(R.drawable.circle_button_yellow);
                        } catch (Exception e) {
                            e.getStackTrace();
                        }

                        try {
                            circleButton6.setImageResource(R.drawable.circle_button_yellow);
                        } catch (Exception e) {
                            e.getStackTrace();
                        }

                        try {

                            circleButton7.setImageResource(R.drawable.circle_button_yellow);
                        } catch (Exception e) {
                            e.getStackTrace();
                        }
                    }
                    if (themeStore.getInt("theme", 1) == 6) {
                        circleButton8.setImageResource(R.drawable.circle_button_red_2);
                        try {
                            circleButton2.setImageResource(R.drawable.circle_button_red);
                        } catch (Exception e) {
                            e.getStackTrace();
                        }

                        try {
                            circleButton3.setImageResource(R.drawable.circle_button_red);
                        } catch (Exception e) {
                            e.getStackTrace();
                        }

                        try {

                            circleButton4.setImageResource(R.drawable.circle_button_red);
                        } catch (Exception e) {
                            e.getStackTrace();
                        }

                        try {

                            circleButton6.setImageResource(R.drawable.circle_button_red);
                        } catch (Exception e) {
                            e.getStackTrace();
                        }

                        try {

                            circleButton7.setImageResource(R.drawable.circle_button_red);
                        } catch (Exception e) {
                            e.getStackTrace();
                        }
                    }
                    if (themeStore.getInt("theme", 1) == 7) {
                        circleButton8.setImageResource(R.drawable.circle_button_eme_2);
                        try {
                            circleButton2.setImageResource(R.drawable.circle_button_eme);
                        } catch (Exception e) {
                            e.getStackTrace();
                        }
                        try {
                            circleButton3.setImageResource(R.drawable.circle_button_eme);
                        } catch (Exception e) {
                            e.getStackTrace();
                        }
                        try {
                            circleButton4.setImageResource(R.drawable.circle_button_eme);
                        } catch (Exception e) {
                            e.getStackTrace();
                        }
                        try {
                            circleButton6.setImageResource(R.drawable.circle_button_eme);
                        } catch (Exception e) {
                            e.getStackTrace();
                        }
                        try {
                            circleButton7.setImageResource(R.drawable.circle_button_eme);
                        } catch (Exception e) {
                            e.getStackTrace();
                        }
                    }
                } catch (Exception e) {
                    e.getStackTrace();
                }
                // A Handler with no arguments binds to the calling thread's looper, so
                // toggleDevice must be called on a thread that has one.
                Handler mainHandler2 = new Handler();
                mainHandler2.postDelayed(new Runnable() {
                    public void run() {
                        try {
                            // The pivot is half the button's current width and height, so the spin
                            // turns around its centre; it runs 200 ms after the pulse because the
                            // size read here is only meaningful once the button has been laid out.
                            rotateAnimation = new RotateAnimation(0.0f, 360.0f, circleButton8.getWidth() / 2, circleButton8.getHeight() / 2);
                            // With an infinite repeat the spin never stops by itself, and only
                            // rotateAnimation.cancel() at the start of toggleDevice or
                            // openSettings ends it.
                            rotateAnimation.setRepeatCount(Animation.INFINITE);
                            rotateAnimation.setInterpolator(new LinearInterpolator());
                            rotateAnimation.setFillAfter(true);
                            // At 2800 ms per turn, the button makes a little over 21 turns per
                            // minute.
                            rotateAnimation.setDuration(2800);
                            circleButton8.startAnimation(rotateAnimation);
                        } catch (Exception e) {
                            e.getStackTrace();
                        }
                    }
                }, 200);
                // Starting the service and then binding it are done off the UI thread. Each step
                // has its own try, so a failed start still attempts the bind.
                new Thread(new Runnable() {
                    public void run() {

                        try {
                            startService(new Intent(getApplicationContext(), DeviceService.class));
                        } catch (Exception e) {
                            e.getStackTrace();
                        }
                        try {
                            bindDeviceService();
                        } catch (Exception e) {
                            e.getStackTrace();
                        }
                    }
                }).start();
            } else {
                new Thread(new Runnable() {
                    public void run() {
                        try {
                            SharedPreferences.Editor editor2 = prefs.edit();
                            editor2.putInt("hyoujityuu", 0);
                            editor2.apply();
                        } catch (Exception e) {
                            e.getStackTrace();
                        }
                    }
                }).start();
                try {
                    if (themeStore.getInt("theme", 1) == 1) {
                        circleButton8.setImageResource(R.drawable.circle_button);
                    }

                    if (themeStore.getInt("theme", 1) == 2) {
                        circleButton8.setImageResource(R.drawable.circle_button_blue);
                    }

                    if (themeStore.getInt("theme", 1) == 3) {
                        circleButton8.setImageResource(R.drawable.circle_button_green);
                    }

                    if (themeStore.getInt("theme", 1) == 4) {
                        circleButton8.setImageResource(R.drawable.circle_button_gray);
                    }

                    if (themeStore.getInt("theme", 1) == 5) {
                        circleButton8.setImageResource(R.drawable.circle_button_yellow);
                    }
                    if (themeStore.getInt("theme", 1) == 6) {
                        circleButton8.setImageResource(R.drawable.circle_button_red);
                    }
                    if (themeStore.getInt("theme", 1) == 7) {
                        circleButton8.setImageResource(R.drawable.circle_button_eme);
                    }
                } catch (Exception e) {
                    e.getStackTrace();
                }
                // Releasing runs before the unbind, and the unbind waits 200 ms. Together they
                // give the device service time to finish its release before the connection is
                // dropped.
                try {
                    deviceService.stopSelfOnce();
                } catch (Exception e) {
                    e.getStackTrace();
                }
                try {
                    Handler mainHandler1 = new Handler();
                    mainHandler1.postDelayed(new Runnable() {
                        public void run() {
                            // The delayed runnable runs on this thread's looper, then moves the
                            // unbind onto a worker thread.
                            new Thread(new Runnable() {
                                public void run() {
                                    try {
                                        unbindDeviceService();
                                    } catch (Exception e) {
                                        e.getStackTrace();
                                    }
                                }
                            }).start();
                        }
                    }, 200);
                } catch (Exception e) {
                    e.getStackTrace();
                }
            }
        } catch (Exception e) {
            e.getStackTrace();
        }
    }
    /**
     * Stops the spin and the booster, marks the settings button, closes every overlay view, and
     * then opens the settings screen. Nothing happens once the service is stopped.
     */
    public void openSettings() {
        try {
            rotateAnimation.cancel();
        } catch (Exception e) {
            e.getStackTrace();
        }
        try {
            if (!stopped) {
                try {
                    stopService(new Intent(getApplicationContext(), BoosterService.class));
                } catch (Exception e) {
                    e.getStackTrace();
                }

                // The pulse and re-skin are applied before closeSwipeViewAll, and they are guarded
                // separately, so a skin failure still closes the views.
                YoYo.with(Techniques.Pulse).duration(200).playOn(circleButton9);
                try {
                    if (themeStore.getInt("theme", 1) == 1) {
                        circleButton9.setImageResource(R.drawable.circle_button_2);
                    }

                    if (themeStore.getInt("theme", 1) == 2) {
                        circleButton9.setImageResource(R.drawable.circle_button_blue_2);
                    }

                    if (themeStore.getInt("theme", 1) == 3) {
                        circleButton9.setImageResource(R.drawable.circle_button_green_2);
                    }

                    if (themeStore.getInt("theme", 1) == 4) {
                        circleButton9.setImageResource(R.drawable.circle_button_gray_2);
                    }

                    if (themeStore.getInt("theme", 1) == 5) {
                        circleButton9.setImageResource(R.drawable.circle_button_yellow_2);
                    }
                    if (themeStore.getInt("theme", 1) == 6) {
                        circleButton9.setImageResource(R.drawable.circle_button_red_2);
                    }
                    if (themeStore.getInt("theme", 1) == 7) {
                        circleButton9.setImageResource(R.drawable.circle_button_eme_2);
                    }
                } catch (Exception e) {
                    e.getStackTrace();
                }
                closeSwipeViewAll();
                // The activity is started from a worker thread after the views are closed. A
                // service context has no task of its own, so the NEW_TASK flag is required to
                // start an activity from it.
                new Thread(new Runnable() {
                    public void run() {
                        Intent setteiIntent = null;
                        setteiIntent = new Intent(getApplicationContext(), SetteiActivity.class);
                        setteiIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        startActivity(setteiIntent);
                    }
                }).start();

            }
        } catch (Exception e) {
            e.getStackTrace();
        }
    }

    LinearLayout wrapperLayout;


    /**
     * Re-entry guard: a second call is ignored until the 1500 ms handler below clears
     * isRestarting, so rapid repeated calls run the teardown and restart sequence once per window.
     * If an exception escapes before that handler is posted, or the early return for stopped is
     * taken, isRestarting stays true and later calls do nothing; the memoryEnabled return clears it.
     */
    public void startBoost() {
        if (!isRestarting) {
            isRestarting = true;
            // Each teardown step sits in its own try so a null field or a failing call in one step
            // does not stop the steps after it; failures are only read into a stack trace array
            // and otherwise dropped.
            try {
                // rotateAnimation is null until the delayed runnable below has run at least once;
                // the resulting NullPointerException is swallowed here.
                rotateAnimation.cancel();

            } catch (Exception e) {
                e.getStackTrace();
            }
            try {
                // BoosterService is stopped first and, on the non-memory path, started again
                // further down, so the booster always begins from a fresh start after a restart.
                stopService(new Intent(getApplicationContext(), BoosterService.class));
            } catch (Exception e) {
                e.getStackTrace();
            }

            try {
                // Each helper is stopped through its own stopSelfOnce or close call before it is
                // unbound, and only when its enabled flag is set; a flag left true with a null
                // service field throws and the catch skips that unbind.
                if (memoryEnabled) {
                    memoryService.stopSelfOnce();
                    unbindMemoryService();
                }
            } catch (Exception e) {
                e.getStackTrace();
            }
            try {
                if (batteryEnabled) {
                    batteryService.stopSelfOnce();
                    unbindBatteryService();
                }
            } catch (Exception e) {
                e.getStackTrace();
            }
            try {
                if (cpuEnabled) {
                    cpuService.stopService();
                    unbindCpuService();
                }
            } catch (Exception e) {
                e.getStackTrace();
            }
            try {
                if (captureEnabled) {
                    captureButtonService.finishHidden();
                     unbindCaptureButtonService();
                }
            } catch (Exception e) {
                e.getStackTrace();
            }
            try {
                if (clipEnabled) {
                     clipService.closeService();
                     unbindClipService();
                }
            } catch (Exception e) {
                e.getStackTrace();
            }
            try {
                if (deviceEnabled) {
                    deviceService.stopSelfOnce();
                    unbindDeviceService();
                }
            } catch (Exception e) {
                e.getStackTrace();
            }


            try {
                // When stopped is set, teardown still runs but the view refresh, rotation and
                // booster restart are skipped, and isRestarting is never reset.
                if (stopped) return;

                // The pulse plays only when the stored flag is explicitly false; a missing key
                // defaults to true and skips it.
                if (!prefs.getBoolean("muki_kirikaetyuu2", true)) {
                    YoYo.with(Techniques.Pulse).duration(200).playOn(circleButton1);
                }

                // With the memory view enabled the method only resets hyoujityuu and repaints
                // circleButton1, then clears isRestarting and returns before the rotation and the
                // booster restart are scheduled.
                if (memoryEnabled) {
                    try {
                        // The preference write goes to a background thread; apply() itself already
                        // writes to disk asynchronously, so the thread only moves the in-memory
                        // commit off the calling thread.
                        new Thread(
                                new Runnable() {
                                    @Override
                                    public void run() {
                                        try {


                                            SharedPreferences.Editor editor = prefs.edit();
                                            // hyoujityuu is set to 0 here; NavColorReceiver refuses
                                            // to close the overlay only while it holds 6 or 7, so
                                            // after this write a close broadcast can close the
                                            // view again.
                                            editor.putInt("hyoujityuu", 0);
                                            editor.apply();


                                        } catch (Exception e) {
                                            e.getStackTrace();
                                        }
                                    }
                                }).start();


                        try {
                            // theme is expected in 1..7, defaulting to 1 when unset; any other
                            // value matches no branch and leaves the current images unchanged. The
                            // store is read again for every comparison, so a theme change made
                            // between reads can apply two branches.
                            if (themeStore.getInt("theme", 1) == 1) {
                                circleButton1.setImageResource(R.drawable.circle_button);
                            }
                            if (themeStore.getInt("theme", 1) == 2) {
                                circleButton1.setImageResource(R.drawable.circle_button_blue);
                            }
                            if (themeStore.getInt("theme", 1) == 3) {
                                circleButton1.setImageResource(R.drawable.circle_button_green);
                            }
                            if (themeStore.getInt("theme", 1) == 4) {
                                circleButton1.setImageResource(R.drawable.circle_button_gray);
                            }
                            if (themeStore.getInt("theme", 1) == 5) {
                                circleButton1.setImageResource(R.drawable.circle_button_yellow);
                            }
                            if (themeStore.getInt("theme", 1) == 6) {
                                circleButton1.setImageResource(R.drawable.circle_button_red);
                            }
                            if (themeStore.getInt("theme", 1) == 7) {
                                circleButton1.setImageResource(R.drawable.circle_button_eme);
                            }
                        } catch (Exception e) {
                            e.getStackTrace();
                        }


                    } catch (Exception e) {
                        e.getStackTrace();
                    }
                    // with the memory view shown, no rotation or booster restart follows
                    isRestarting = false;
                    return;
                } else {
                    try {
                        // Outside memory mode circleButton1 gets the _2 variant of the theme
                        // drawable, while the other buttons get the plain variant; in memory mode
                        // circleButton1 gets the plain one.
                        if (themeStore.getInt("theme", 1) == 1) {
                            circleButton1.setImageResource(R.drawable.circle_button_2);
                            // The secondary buttons each have their own try because any of them
                            // may be null when its layout was not inflated; a null one is skipped
                            // without affecting the rest.
                            try {
                                circleButton2.setImageResource(R.drawable.circle_button);
                            } catch (Exception e) {
                                e.getStackTrace();
                            }
                            try {
                                circleButton3.setImageResource(R.drawable.circle_button);
                            } catch (Exception e) {
                                e.getStackTrace();
                            }
                            try {
                                circleButton4.setImageResource(R.drawable.circle_button);
                            } catch (Exception e) {
                                e.getStackTrace();
                            }
                            try {
                                circleButton6.setImageResource(R.drawable.circle_button);
                            } catch (Exception e) {
                                e.getStackTrace();
                            }
                            try {
                                circleButton7.setImageResource(R.drawable.circle_button);
                            } catch (Exception e) {
                                e.getStackTrace();
                            }
                            try {
                                circleButton8.setImageResource(R.drawable.circle_button);
                            } catch (Exception e) {
                                e.getStackTrace();
                            }
                        }

                        if (themeStore.getInt("theme", 1) == 2) {
                            circleButton1.setImageResource(R.drawable.circle_button_blue_2);
                            try {
                                circleButton2.setImageResource(R.drawable.circle_button_blue);
                            } catch (Exception e) {
                                e.getStackTrace();
                            }
                            try {
                                circleButton3.setImageResource(R.drawable.circle_button_blue);
                            } catch (Exception e) {
                                e.getStackTrace();
                            }
                            try {
                                circleButton4.setImageResource(R.drawable.circle_button_blue);
                            } catch (Exception e) {
                                e.getStackTrace();
                            }
                            try {
                                circleButton6.setImageResource(R.drawable.circle_button_blue);
                            } catch (Exception e) {
                                e.getStackTrace();
                            }
                            try {
                                circleButton7.setImageResource(R.drawable.circle_button_blue);
                            } catch (Exception e) {
                                e.getStackTrace();
                            }
                            try {
                                circleButton8.setImageResource(R.drawable.circle_button_blue);
                            } catch (Exception e) {
                                e.getStackTrace();
                            }
                        }

                        if (themeStore.getInt("theme", 1) == 3) {
                            circleButton1.setImageResource(R.drawable.circle_button_green_2);
                            try {
                                circleButton2.setImageResource(R.drawable.circle_button_green);
                            } catch (Exception e) {
                                e.getStackTrace();
                            }
                            try {
                                circleButton3.setImageResource(R.drawable.circle_button_green);
                            } catch (Exception e) {
                                e.getStackTrace();
                            }
                            try {
                                circleButton4.setImageResource(R.drawable.circle_button_green);
                            } catch (Exception e) {
                                e.getStackTrace();
                            }
                            try {
                                circleButton6.setImageResource(R.drawable.circle_button_green);
                            } catch (Exception e) {
                                e.getStackTrace();
                            }
                            try {
                                circleButton7.setImageResource(R.drawable.circle_button_green);
                            } catch (Exception e) {
                                e.getStackTrace();
                            }
                            try {
                                circleButton8.setImageResource(R.drawable.circle_button_green);
                            } catch (Exception e) {
                                e.getStackTrace();
                            }
                        }

                        if (themeStore.getInt("theme", 1) == 4) {
                            circleButton1.setImageResource(R.drawable.circle_button_gray_2);
                            try {
                                circleButton2.setImageResource(R.drawable.circle_button_gray);
                            } catch (Exception e) {
                                e.getStackTrace();
                            }
                            try {
                                circleButton3.setImageResource(R.drawable.circle_button_gray);
                            } catch (Exception e) {
                                e.getStackTrace();
                            }
                            try {
                                circleButton4.setImageResource(R.drawable.circle_button_gray);
                            } catch (Exception e) {
                                e.getStackTrace();
                            }
                            try {
                                circleButton6.setImageResource(R.drawable.circle_button_gray);
                            } catch (Exception e) {
                                e.getStackTrace();
                            }
                            try {
                                circleButton7.setImageResource(R.drawable.circle_button_gray);
                            } catch (Exception e) {
                                e.getStackTrace();
                            }
                            try {
                                circleButton8.setImageResource(R.drawable.circle_button_gray);
                            } catch (Exception e) {
                                e.getStackTrace();
                            }
                        }


                        if (themeStore.getInt("theme", 1) == 5) {
                            circleButton1.setImageResource(R.drawable.circle_button_yellow_2);
                            try {
                                circleButton2.setImageResource(R.drawable.circle_button_yellow);
                            } catch (Exception e) {
                                e.getStackTrace();
                            }
                            try {
                                circleButton3.setImageResource(R.drawable.circle_button_yellow);
                            } catch (Exception e) {
                                e.getStackTrace();
                            }
                            try {
                                circleButton4.setImageResource(R.drawable.circle_button_yellow);
                            } catch (Exception e) {
                                e.getStackTrace();
                            }
                            try {
                                circleButton6.setImageResource(R.drawable.circle_button_yellow);
                            } catch (Exception e) {
                                e.getStackTrace();
                            }
                            try {
                                circleButton7.setImageResource(R.drawable.circle_button_yellow);
                            } catch (Exception e) {
                                e.getStackTrace();
                            }
                            try {
                                circleButton8.setImageResource(R.drawable.circle_button_yellow);
                            } catch (Exception e) {
                                e.getStackTrace();
                            }
                        }

                        if (themeStore.getInt("theme", 1) == 6) {
                            circleButton1.setImageResource(R.drawable.circle_button_red_2);
                            try {
                                circleButton2.setImageResource(R.drawable.circle_button_red);
                            } catch (Exception e) {
                                e.getStackTrace();
                            }
                            try {
                                circleButton3.setImageResource(R.drawable.circle_button_red);
                            } catch (Exception e) {
                                e.getStackTrace();
                            }
                            try {
                                circleButton4.setImageResource(R.drawable.circle_button_red);
                            } catch (Exception e) {
                                e.getStackTrace();
                            }
                            try {
                                circleButton6.setImageResource(R.drawable.circle_button_red);
                            } catch (Exception e) {
                                e.getStackTrace();
                            }
                            try {
                                circleButton7.setImageResource(R.drawable.circle_button_red);
                            } catch (Exception e) {
                                e.getStackTrace();
                            }
                            try {
                                circleButton8.setImageResource(R.drawable.circle_button_red);
                            } catch (Exception e) {
                                e.getStackTrace();
                            }
                        }


                        if (themeStore.getInt("theme", 1) == 7) {
                            circleButton1.setImageResource(R.drawable.circle_button_eme_2);
                            try {
                                circleButton2.setImageResource(R.drawable.circle_button_eme);
                            } catch (Exception e) {
                                e.getStackTrace();
                            }
                            try {
                                circleButton3.setImageResource(R.drawable.circle_button_eme);
                            } catch (Exception e) {
                                e.getStackTrace();
                            }
                            try {
                                circleButton4.setImageResource(R.drawable.circle_button_eme);
                            } catch (Exception e) {
                                e.getStackTrace();
                            }
                            try {
                                circleButton6.setImageResource(R.drawable.circle_button_eme);
                            } catch (Exception e) {
                                e.getStackTrace();
                            }
                            try {
                                circleButton7.setImageResource(R.drawable.circle_button_eme);
                            } catch (Exception e) {
                                e.getStackTrace();
                            }
                            try {
                                circleButton8.setImageResource(R.drawable.circle_button_eme);
                            } catch (Exception e) {
                                e.getStackTrace();
                            }
                        }


                    } catch (Exception e) {
                        e.getStackTrace();
                    }
                }




                // The 200 ms delay matches the pulse duration above, so the rotation starts after
                // the pulse has played. It also lets circleButton1 be laid out, because a width or
                // height of 0 would put the pivot at the top-left corner instead of the centre.
                // The Handler takes the looper of the calling thread, so this method must run on a
                // thread with a Looper, normally the main thread.
                new Handler().postDelayed(new Runnable() {

                    @Override
                    public void run() {
                        try {
                            // The pivot is in absolute pixels from the view's own size; a 120x120
                            // px button pivots at (60, 60).
                            rotateAnimation = new RotateAnimation(
                                    0, 360,
                                    circleButton1.getWidth() / 2,
                                    circleButton1.getHeight() / 2);
                            // The rotation repeats forever, at 2800 ms per turn with a linear
                            // interpolator so the speed stays even; it stops only when the next
                            // startBoost call cancels it.
                            rotateAnimation.setRepeatCount(RotateAnimation.INFINITE);
                            rotateAnimation.setInterpolator(new LinearInterpolator());
                            rotateAnimation.setFillAfter(true);
                            rotateAnimation.setDuration(2800);
                            circleButton1.startAnimation(rotateAnimation);
                        } catch (Exception e) {
                            e.getStackTrace();
                        }
                    }
                }, 200);


                new Thread(
                        new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    // The same reset as in the memory path, so hyoujityuu is 0 on
                                    // both branches once the view has been refreshed.
                                    SharedPreferences.Editor editor = prefs.edit();
                                    editor.putInt("hyoujityuu", 0);
                                    editor.apply();
                                } catch (Exception e) {
                                    e.getStackTrace();
                                }
                            }
                        }).start();


                new Thread(
                        new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    // startService is called from a plain worker thread and any
                                    // failure, such as a background start being refused, is
                                    // swallowed, so a failed booster start leaves no trace.
                                    startService(new Intent(getApplicationContext(), BoosterService.class));
                                } catch (Exception e) {
                                    e.getStackTrace();
                                }
                            }
                        }).start();


                // Clears the guard 1500 ms after the restart began; a call arriving sooner is
                // dropped rather than queued.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        isRestarting = false;
                    }
                }, 1500);

            } catch (Exception e) {
                e.getStackTrace();
            }
        }
    }

    /**
     * toggleMemoryMonitor first tears down the aux services, then toggles the memory feature. If
     * memoryEnabled is true, it resets "hyoujityuu" to 0, releases and unbinds MemoryService and
     * restores the normal circle image. Otherwise it sets "hyoujityuu" to 2, swaps in the
     * highlighted images, starts a spin and starts and binds MemoryService. Each step has its own
     * try block, so one failure does not stop the steps after it.
     */
    public void toggleMemoryMonitor() {
        // The spin is cancelled before anything else, so a second call during a running spin stops
        // the old one. A never-created animation only throws here, and that is caught.
        try {
            rotateAnimation.cancel();
        } catch (Exception e) {
            e.getStackTrace();
        }
        try {
            // The booster service is stopped on every call, whatever the enabled flags say.
            stopService(new Intent(getApplicationContext(), BoosterService.class));
        } catch (Exception e) {
            e.getStackTrace();
        }
        try {
            // Each aux service is released before it is unbound, and only when its enabled flag is
            // set. A release that throws skips the unbind for that service only.
            if (batteryEnabled) {
                batteryService.stopSelfOnce();
                unbindBatteryService();
            }
        } catch (Exception e) {
            e.getStackTrace();
        }
        try {
            if (cpuEnabled) {
                cpuService.stopService();
                unbindCpuService();
            }
        } catch (Exception e) {
            e.getStackTrace();
        }
        try {
            if (captureEnabled) {
                captureButtonService.finishHidden();
                unbindCaptureButtonService();
            }
        } catch (Exception e) {
            e.getStackTrace();
        }
        try {
            if (clipEnabled) {
                clipService.closeService();
                unbindClipService();
            }
        } catch (Exception e) {
            e.getStackTrace();
        }
        try {
            if (deviceEnabled) {
                deviceService.stopSelfOnce();
                unbindDeviceService();
            }
        } catch (Exception e) {
            e.getStackTrace();
        }
        try {
            // Once stopped is set, only the aux service teardown above still runs. The pulse, the
            // "hyoujityuu" update and the memory toggle are all skipped.
            if (stopped) return;
            // The key defaults to true, so the pulse plays only when "muki_kirikaetyuu2" is stored
            // as false.
            if (prefs.getBoolean("muki_kirikaetyuu2", true) != true) {
                YoYo.with(Techniques.Pulse).duration(200).playOn(circleButton2);
            }
            // Memory service active: release it and restore the button; otherwise highlight the buttons and start it
            if (memoryEnabled) {
                // The "hyoujityuu" write runs on a background thread and apply() is asynchronous.
                // A read made right after toggleMemoryMonitor returns may still see the old value.
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            SharedPreferences.Editor editor = prefs.edit();
                            editor.putInt("hyoujityuu", 0);
                            editor.apply();
                        } catch (Exception e) {
                            e.getStackTrace();
                        }
                    }
                }).start();
                try {
                    memoryService.stopSelfOnce();
                } catch (Exception e) {
                    e.getStackTrace();
                }
                // Unbinding waits 200 ms after stopSelfOnce() on the main looper, then runs on its own
                // thread, so stopSelfOnce() is always called before the unbind. The stored "hyoujityuu"
                // reset may still land before or after both, since it runs on a separate thread.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        new Thread(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    unbindMemoryService();
                                } catch (Exception e) {
                                    e.getStackTrace();
                                }
                            }
                        }).start();
                    }
                }, 200);
                try {
                    // The stored theme number, default 1, picks the drawable. A value outside 1 to
                    // 7 matches no branch and leaves the current image unchanged.
                    if (themeStore.getInt("theme", 1) == 1) {
                        circleButton2.setImageResource(R.drawable.circle_button);
                    }
                    if (themeStore.getInt("theme", 1) == 2) {
                        circleButton2.setImageResource(R.drawable.circle_button_blue);
                    }
                    if (themeStore.getInt("theme", 1) == 3) {
                        circleButton2.setImageResource(R.drawable.circle_button_green);
                    }
                    if (themeStore.getInt("theme", 1) == 4) {
                        circleButton2.setImageResource(R.drawable.circle_button_gray);
                    }
                    if (themeStore.getInt("theme", 1) == 5) {
                        circleButton2.setImageResource(R.drawable.circle_button_yellow);
                    }
                    if (themeStore.getInt("theme", 1) == 6) {
                        circleButton2.setImageResource(R.drawable.circle_button_red);
                    }
                    if (themeStore.getInt("theme", 1) == 7) {
                        circleButton2.setImageResource(R.drawable.circle_button_eme);
                    }
                } catch (Exception e) {
                    e.getStackTrace();
                }
            } else {
                // 2 is written as the "hyoujityuu" value while the memory feature runs. Note that
                // 6 and 7 are the values that keep the view open in NavColorReceiver.
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            SharedPreferences.Editor editor = prefs.edit();
                            editor.putInt("hyoujityuu", 2);
                            editor.apply();
                        } catch (Exception e) {
                            e.getStackTrace();
                        }
                    }
                }).start();
                try {
                    // In the active state, the centre button gets the "_2" variant and the other
                    // five buttons get the plain theme colour. Each of those five has its own try
                    // block, so a button that is missing from the current layout does not stop the
                    // rest.
                    if (themeStore.getInt("theme", 1) == 1) {
                        circleButton2.setImageResource(R.drawable.circle_button_2);
                        try {
                            circleButton3.setImageResource(R.drawable.circle_button);
                        } catch (Exception e) {
                            e.getStackTrace();
                        }
                        try {
                            circleButton4.setImageResource(R.drawable.circle_button);
                        } catch (Exception e) {
                            e.getStackTrace();
                        }
                        try {
                            circleButton6.setImageResource(R.drawable.circle_button);
                        } catch (Exception e) {
                            e.getStackTrace();
                        }
                        try {
                            circleButton7.setImageResource(R.drawable.circle_button);
                        } catch (Exception e) {
                            e.getStackTrace();
                        }
                        try {
                            circleButton8.setImageResource(R.drawable.circle_button);
                        } catch (Exception e) {
                            e.getStackTrace();
                        }
                    }
                    if (themeStore.getInt("theme", 1) == 2) {
                        circleButton2.setImageResource(R.drawable.circle_button_blue_2);
                        try {
                            circleButton3.setImageResource(R.drawable.circle_button_blue);
                        } catch (Exception e) {
                            e.getStackTrace();
                        }
                        try {
                            circleButton4.setImageResource(R.drawable.circle_button_blue);
                        } catch (Exception e) {
                            e.getStackTrace();
                        }
                        try {
                            circleButton6.setImageResource(R.drawable.circle_button_blue);
                        } catch (Exception e) {
                            e.getStackTrace();
                        }
                        try {
                            circleButton7.setImageResource(R.drawable.circle_button_blue);
                        } catch (Exception e) {
                            e.getStackTrace();
                        }
                        try {
                            circleButton8.setImageResource(R.drawable.circle_button_blue);
                        } catch (Exception e) {
                            e.getStackTrace();
                        }
                    }
                    if (themeStore.getInt("theme", 1) == 3) {
                        circleButton2.setImageResource(R.drawable.circle_button_green_2);
                        try {
                            circleButton3.setImageResource(R.drawable.circle_button_green);
                        } catch (Exception e) {
                            e.getStackTrace();
                        }
                        try {
                            circleButton4.setImageResource(R.drawable.circle_button_green);
                        } catch (Exception e) {
                            e.getStackTrace();
                        }
                        try {
                            circleButton6.setImageResource(R.drawable.circle_button_green);
                        } catch (Exception e) {
                            e.getStackTrace();
                        }
                        try {
                            circleButton7.setImageResource(R.drawable.circle_button_green);
                        } catch (Exception e) {
                            e.getStackTrace();
                        }
                        try {
                            circleButton8.setImageResource(R.drawable.circle_button_green);
                        } catch (Exception e) {
                            e.getStackTrace();
                        }
                    }
                    if (themeStore.getInt("theme", 1) == 4) {
                        circleButton2.setImageResource(R.drawable.circle_button_gray_2);
                        try {
                            circleButton3.setImageResource(R.drawable.circle_button_gray);
                        } catch (Exception e) {
                            e.getStackTrace();
                        }
                        try {
                            circleButton4.setImageResource(R.drawable.circle_button_gray);
                        } catch (Exception e) {
                            e.getStackTrace();
                        }
                        try {
                            circleButton6.setImageResource(R.drawable.circle_button_gray);
                        } catch (Exception e) {
                            e.getStackTrace();
                        }
                        try {
                            circleButton7.setImageResource(R.drawable.circle_button_gray);
                        } catch (Exception e) {
                            e.getStackTrace();
                        }
                        try {
                            circleButton8.setImageResource(R.drawable.circle_button_gray);
                        } catch (Exception e) {
                            e.getStackTrace();
                        }
                    }
                    if (themeStore.getInt("theme", 1) == 5) {
                        circleButton2.setImageResource(R.drawable.circle_button_yellow_2);
                        try {
                            circleButton3.setImageResource(R.drawable.circle_button_yellow);
                        } catch (Exception e) {
                            e.getStackTrace();
                        }
                        try {
                            circleButton4.setImageResource(R.drawable.circle_button_yellow);
                        } catch (Exception e) {
                            e.getStackTrace();
                        }
                        try {
                            circleButton6.setImageResource(R.drawable.circle_button_yellow);
                        } catch (Exception e) {
                            e.getStackTrace();
                        }
                        try {
                            circleButton7.setImageResource(R.drawable.circle_button_yellow);
                        } catch (Exception e) {
                            e.getStackTrace();
                        }
                        try {
                            circleButton8.setImageResource(R.drawable.circle_button_yellow);
                        } catch (Exception e) {
                            e.getStackTrace();
                        }
                    }
                    if (themeStore.getInt("theme", 1) == 6) {
                        circleButton2.setImageResource(R.drawable.circle_button_red_2);
                        try {
                            circleButton3.setImageResource(R.drawable.circle_button_red);
                        } catch (Exception e) {
                            e.getStackTrace();
                        }
                        try {
                            circleButton4.setImageResource(R.drawable.circle_button_red);
                        } catch (Exception e) {
                            e.getStackTrace();
                        }
                        try {
                            circleButton6.setImageResource(R.drawable.circle_button_red);
                        } catch (Exception e) {
                            e.getStackTrace();
                        }
                        try {
                            circleButton7.setImageResource(R.drawable.circle_button_red);
                        } catch (Exception e) {
                            e.getStackTrace();
                        }
                        try {
                            circleButton8.setImageResource(R.drawable.circle_button_red);
                        } catch (Exception e) {
                            e.getStackTrace();
                        }
                    }
                    if (themeStore.getInt("theme", 1) == 7) {
                        circleButton2.setImageResource(R.drawable.circle_button_eme_2);
                        try {
                            circleButton3.setImageResource(R.drawable.circle_button_eme);
                        } catch (Exception e) {
                            e.getStackTrace();
                        }
                        try {
                            circleButton4.setImageResource(R.drawable.circle_button_eme);
                        } catch (Exception e) {
                            e.getStackTrace();
                        }
                        try {
                            circleButton6.setImageResource(R.drawable.circle_button_eme);
                        } catch (Exception e) {
                            e.getStackTrace();
                        }
                        try {
                            circleButton7.setImageResource(R.drawable.circle_button_eme);
                        } catch (Exception e) {
                            e.getStackTrace();
                        }
                        try {
                            circleButton8.setImageResource(R.drawable.circle_button_eme);
                        } catch (Exception e) {
                            e.getStackTrace();
                        }
                    }
                } catch (Exception e) {
                    e.getStackTrace();
                }
                // The new spin starts 200 ms later on the looper of the calling thread. toggleMemoryMonitor
                // must therefore be called from a thread with a Looper, or the Handler constructor
                // throws and the branch stops here.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            // The pivot is half the button's current width and height, read 200 ms
                            // after the images change rather than at once. For a 120 by 120 view
                            // the spin turns about (60, 60), its centre.
                            rotateAnimation = new RotateAnimation(0, 360, circleButton2.getWidth() / 2, circleButton2.getHeight() / 2);
                            // The spin repeats without end at one turn per 2800 ms. It lasts until
                            // toggleMemoryMonitor cancels it on a later call.
                            rotateAnimation.setRepeatCount(Animation.INFINITE);
                            rotateAnimation.setInterpolator(new LinearInterpolator());
                            rotateAnimation.setFillAfter(true);
                            rotateAnimation.setDuration(2800);
                            circleButton2.startAnimation(rotateAnimation);
                        } catch (Exception e) {
                            e.getStackTrace();
                        }
                    }
                }, 200);
                // Starting and binding MemoryService run off the calling thread, so they may
                // finish after toggleMemoryMonitor returns. memoryEnabled and memoryService can therefore
                // still be in their old state right after this call.
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            startService(new Intent(getApplicationContext(), MemoryService.class));
                        } catch (Exception e) {
                            e.getStackTrace();
                        }
                        try {
                            bindMemoryService();
                        } catch (Exception e) {
                            e.getStackTrace();
                        }
                    }
                }).start();
            }
        } catch (Exception e) {
            e.getStackTrace();
        }
    }

    // Closes the other panels, then shows the battery panel or hides it if it is already shown
    public void toggleBatteryView() {

        try {
            // Cancels the spin left by an earlier toggle. Otherwise the battery button would keep
            // rotating after the panel was closed or replaced.
            if (rotateAnimation != null) {
                rotateAnimation.cancel();
            }
        } catch (Exception e) {
            e.getStackTrace();
        }

        try {
            // Any running BoosterService is stopped before switching panels, whether or not it was
            // running.
            stopService(new Intent(getApplicationContext(), BoosterService.class));
        } catch (Exception e) {
            e.getStackTrace();
        }

        try {
            // Each other panel is shut down only if its flag says it is enabled. Its service is
            // told to stop before it is unbound, and each panel has its own try, so one failure
            // does not skip the rest.
            if (memoryEnabled) {
                memoryService.stopSelfOnce();
                unbindMemoryService();
            }
        } catch (Exception e) {
            e.getStackTrace();
        }

        try {
            if (cpuEnabled) {
                cpuService.stopService();
                unbindCpuService();
            }
        } catch (Exception e) {
            e.getStackTrace();
        }

        // 切り取り
        try {
            if (captureEnabled) {
                captureButtonService.finishHidden();
                unbindCaptureButtonService();
            }
        } catch (Exception e) {
            e.getStackTrace();
        }

        // クリップ
        try {
            if (clipEnabled) {
                clipService.closeService();
                unbindClipService();
            }
        } catch (Exception e) {
            e.getStackTrace();
        }

        // 端末情報
        try {
            if (deviceEnabled) {
                deviceService.stopSelfOnce();
                unbindDeviceService();
            }
        } catch (Exception e) {
            e.getStackTrace();
        }

        try {
            // After the service is marked stopped, toggling does nothing beyond the shutdown of
            // the other panels above.
            if (!stopped) {
                try {
                    // The default is true, so the pulse plays only when the key has been
                    // explicitly stored as false.
                    if (!prefs.getBoolean("muki_kirikaetyuu2", true)) {
                        YoYo.with(Techniques.Pulse)
                                .duration(200)
                                .playOn(circleButton3);
                    }

                    if (!batteryEnabled) {
                        // "hyoujityuu" records which panel is on screen. It is 3 while the battery
                        // panel is shown and 0 once it is closed. NavColorReceiver reads it to
                        // decide whether to close the view. The write uses apply on a worker
                        // thread, so a read made right after may still see the old value.
                        new Thread(new Runnable() {
                            public void run() {
                                try {
                                    SharedPreferences.Editor editor = prefs.edit();
                                    editor.putInt("hyoujityuu", 3);
                                    editor.apply();
                                } catch (Exception e) {
                                    e.getStackTrace();
                                }
                            }
                        }).start();
                    } else {
                        new Thread(new Runnable() {
                            public void run() {
                                try {
                                    SharedPreferences.Editor editor = prefs.edit();
                                    editor.putInt("hyoujityuu", 0);
                                    editor.apply();
                                } catch (Exception e) {
                                    e.getStackTrace();
                                }
                            }
                        }).start();

                        try {
                            // The theme defaults to 1. Values 1 to 7 each pick one colour, and any
                            // other value leaves the icon unchanged. On close, the battery button
                            // returns to the plain circle of its theme.
                            if (themeStore.getInt("theme", 1) == 1) {
                                circleButton3.setImageResource(R.drawable.circle_button);
                            }
                            if (themeStore.getInt("theme", 1) == 2) {
                                circleButton3.setImageResource(R.drawable.circle_button_blue);
                            }
                            if (themeStore.getInt("theme", 1) == 3) {
                                circleButton3.setImageResource(R.drawable.circle_button_green);
                            }
                            if (themeStore.getInt("theme", 1) == 4) {
                                circleButton3.setImageResource(R.drawable.circle_button_gray);
                            }
                            if (themeStore.getInt("theme", 1) == 5) {
                                circleButton3.setImageResource(R.drawable.circle_button_yellow);
                            }

                            if (themeStore.getInt("theme", 1) == 6) {
                                circleButton3.setImageResource(R.drawable.circle_button_red);
                            }

                            if (themeStore.getInt("theme", 1) == 7) {
                                circleButton3.setImageResource(R.drawable.circle_button_eme);
                            }
                        } catch (Exception e) {
                            e.getStackTrace();
                        }

                        try {
                            // The close sequence is restore the icon, stop the panel, then unbind.
                            // Each step has its own try, so a failure in one still lets the later
                            // ones run.
                            batteryService.stopSelfOnce();
                        } catch (Exception e) {
                            e.getStackTrace();
                        }

                        try {
                            final Handler handler = new Handler();
                            // Unbinding waits 200 ms and runs off the main thread, so stopSelfOnce
                            // above gets a head start before the binding is dropped.
                            handler.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    new Thread(new Runnable() {
                                        public void run() {
                                            try {
                                                unbindBatteryService();
                                            } catch (Exception e) {
                                                e.getStackTrace();
                                            }
                                        }
                                    }).start();
                                }
                            }, 200);
                        } catch (Exception e) {
                            e.getStackTrace();
                        }

                        // When the battery panel was already shown, this call only closes it and
                        // returns, so the show path below runs only when the panel was not
                        // enabled.
                        return;
                    }

                } catch (Exception e) {
                    e.getStackTrace();
                    // Any exception in the toggle or close logic ends the call here, so a
                    // half-closed state never falls through into reopening the panel.
                    return;
                }
                try {
                    // On open, the battery button gets the "_2" drawable of the theme, and every
                    // other panel button is reset to the plain one. This way only the active panel
                    // looks selected. Each button has its own try, so a button that is missing
                    // from the layout does not stop the rest.
                    if (themeStore.getInt("theme", 1) == 1) {
                        circleButton3.setImageResource(R.drawable.circle_button_2);
                        try {
                            circleButton2.setImageResource(R.drawable.circle_button);
                        } catch (Exception e) {
                            e.getStackTrace();
                        }
                        try {
                            circleButton6.setImageResource(R.drawable.circle_button);
                        } catch (Exception e) {
                            e.getStackTrace();
                        }
                        try {
                            circleButton7.setImageResource(R.drawable.circle_button);
                        } catch (Exception e) {
                            e.getStackTrace();
                        }
                        try {
                            circleButton8.setImageResource(R.drawable.circle_button);
                        } catch (Exception e) {
                            e.getStackTrace();
                        }
                        try {
                            circleButton4.setImageResource(R.drawable.circle_button);
                        } catch (Exception e) {
                            e.getStackTrace();
                        }
                    }
                    if (themeStore.getInt("theme", 1) == 2) {
                        circleButton3.setImageResource(R.drawable.circle_button_blue_2);
                        try {
                            circleButton2.setImageResource(R.drawable.circle_button_blue);
                        } catch (Exception e) {
                            e.getStackTrace();
                        }
                        try {
                            circleButton6.setImageResource(R.drawable.circle_button_blue);
                        } catch (Exception e) {
                            e.getStackTrace();
                        }
                        try {
                            circleButton7.setImageResource(R.drawable.circle_button_blue);
                        } catch (Exception e) {
                            e.getStackTrace();
                        }
                        try {
                            circleButton8.setImageResource(R.drawable.circle_button_blue);
                        } catch (Exception e) {
                            e.getStackTrace();
                        }
                        try {
                            circleButton4.setImageResource(R.drawable.circle_button_blue);
                        } catch (Exception e) {
                            e.getStackTrace();
                        }
                    }
                    if (themeStore.getInt("theme", 1) == 3) {
                        circleButton3.setImageResource(R.drawable.circle_button_green_2);
                        try {
                            circleButton2.setImageResource(R.drawable.circle_button_green);
                        } catch (Exception e) {
                            e.getStackTrace();
                        }
                        try {
                            circleButton6.setImageResource(R.drawable.circle_button_green);
                        } catch (Exception e) {
                            e.getStackTrace();
                        }
                        try {
                            circleButton7.setImageResource(R.drawable.circle_button_green);
                        } catch (Exception e) {
                            e.getStackTrace();
                        }
                        try {
                            circleButton8.setImageResource(R.drawable.circle_button_green);
                        } catch (Exception e) {
                            e.getStackTrace();
                        }
                        try {
                            circleButton4.setImageResource(R.drawable.circle_button_green);
                        } catch (Exception e) {
                            e.getStackTrace();
                        }
                    }
                    if (themeStore.getInt("theme", 1) == 4) {
                        circleButton3.setImageResource(R.drawable.circle_button_gray_2);
                        try {
                            circleButton2.setImageResource(R.drawable.circle_button_gray);
                        } catch (Exception e) {
                            e.getStackTrace();
                        }
                        try {
                            circleButton6.setImageResource(R.drawable.circle_button_gray);
                        } catch (Exception e) {
                            e.getStackTrace();
                        }
                        try {
                            circleButton7.setImageResource(R.drawable.circle_button_gray);
                        } catch (Exception e) {
                            e.getStackTrace();
                        }
                        try {
                            circleButton8.setImageResource(R.drawable.circle_button_gray);
                        } catch (Exception e) {
                            e.getStackTrace();
                        }
                        try {
                            circleButton4.setImageResource(R.drawable.circle_button_gray);
                        } catch (Exception e) {
                            e.getStackTrace();
                        }
                    }
                    if (themeStore.getInt("theme", 1) == 5) {
                        circleButton3.setImageResource(R.drawable.circle_button_yellow_2);
                        try {
                            circleButton2.setImageResource(R.drawable.circle_button_yellow);
                        } catch (Exception e) {
                            e.getStackTrace();
                        }
                        try {
                            circleButton6.setImageResource(R.drawable.circle_button_yellow);
                        } catch (Exception e) {
                            e.getStackTrace();
                        }
                        try {
                            circleButton7.setImageResource(R.drawable.circle_button_yellow);
                        } catch (Exception e) {
                            e.getStackTrace();
                        }
                        try {
                            circleButton8.setImageResource(R.drawable.circle_button_yellow);
                        } catch (Exception e) {
                            e.getStackTrace();
                        }
                        try {
                            circleButton4.setImageResource(R.drawable.circle_button_yellow);
                        } catch (Exception e) {
                            e.getStackTrace();
                        }
                    }

                    if (themeStore.getInt("theme", 1) == 6) {
                        circleButton3.setImageResource(R.drawable.circle_button_red_2);
                        try {
                            circleButton2.setImageResource(R.drawable.circle_button_red);
                        } catch (Exception e) {
                            e.getStackTrace();
                        }
                        try {
                            circleButton6.setImageResource(R.drawable.circle_button_red);
                        } catch (Exception e) {
                            e.getStackTrace();
                        }
                        try {
                            circleButton7.setImageResource(R.drawable.circle_button_red);
                        } catch (Exception e) {
                            e.getStackTrace();
                        }
                        try {
                            circleButton8.setImageResource(R.drawable.circle_button_red);
                        } catch (Exception e) {
                            e.getStackTrace();
                        }
                        try {
                            circleButton4.setImageResource(R.drawable.circle_button_red);
                        } catch (Exception e) {
                            e.getStackTrace();
                        }
                    }

                    if (themeStore.getInt("theme", 1) == 7) {
                        circleButton3.setImageResource(R.drawable.circle_button_eme_2);
                        try {
                            circleButton2.setImageResource(R.drawable.circle_button_eme);
                        } catch (Exception e) {
                            e.getStackTrace();
                        }
                        try {
                            circleButton6.setImageResource(R.drawable.circle_button_eme);
                        } catch (Exception e) {
                            e.getStackTrace();
                        }
                        try {
                            circleButton7.setImageResource(R.drawable.circle_button_eme);
                        } catch (Exception e) {
                            e.getStackTrace();
                        }
                        try {
                            circleButton8.setImageResource(R.drawable.circle_button_eme);
                        } catch (Exception e) {
                            e.getStackTrace();
                        }
                        try {
                            circleButton4.setImageResource(R.drawable.circle_button_eme);
                        } catch (Exception e) {
                            e.getStackTrace();
                        }
                    }
                } catch (Exception e) {
                    e.getStackTrace();
                }

                try {
                    final Handler handler = new Handler();
                    // The spin starts 200 ms later, on the main thread. It uses the button's size
                    // at that moment.
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                // The pivot is the button's centre in its own pixels. A 96 x 96
                                // view gives a pivot of 48, 48. A view that has not been laid out
                                // yet reports 0 x 0 and would rotate about its corner.
                                rotateAnimation = new RotateAnimation(0, 360, circleButton3.getWidth() / 2, circleButton3.getHeight() / 2);
                                // It repeats forever with a linear interpolator at 2800 ms per
                                // turn, giving a constant speed. It stops only when
                                // rotateAnimation.cancel() runs at the top of a later toggle.
                                rotateAnimation.setRepeatCount(Animation.INFINITE);
                                rotateAnimation.setInterpolator(new LinearInterpolator());
                                rotateAnimation.setFillAfter(true);
                                rotateAnimation.setDuration(2800);
                                circleButton3.startAnimation(rotateAnimation);
                            } catch (Exception e) {
                                e.getStackTrace();
                            }
                        }
                    }, 200);

                    // The service is started and then bound on a worker thread. Being started, it
                    // outlives the binding, which is why the close path calls stopSelfOnce and
                    // does not rely on unbinding alone.
                    new Thread(new Runnable() {
                        public void run() {
                            try {
                                startService(new Intent(getApplicationContext(), BatteryService.class));
                            } catch (Exception e) {
                                e.getStackTrace();
                            }
                            try {
                                bindBatteryService();
                            } catch (Exception e) {
                                e.getStackTrace();
                            }
                        }
                    }).start();
                } catch (Exception e) {
                    e.getStackTrace();
                }
            }
        } catch (Exception e) {
            e.getStackTrace();
        }

    }



    // Stops the other monitors, then switches the CPU monitor off when it runs, or on when it does not
    public void toggleCpuMonitor() {


        try {
            // Any rotation left from an earlier start is cancelled first. On the first call the
            // field is still null, and the catch absorbs that so the stop steps below still run.
            rotateAnimation.cancel();
        } catch (Exception e) {
            e.getStackTrace();
        }

        try {
            Intent serviceIntent = new Intent(getApplicationContext(), BoosterService.class);
            stopService(serviceIntent);
        } catch (Exception e) {
            e.getStackTrace();
        }

        // Each other monitor is released before it is unbound, and only when its flag says it is
        // on. Each one has its own try block, so a failure in one does not skip the others.
        try {
            if (memoryEnabled) {
                memoryService.stopSelfOnce();
                unbindMemoryService();
            }
        } catch (Exception e) {
            e.getStackTrace();
        }

        try {
            if (batteryEnabled) {
                batteryService.stopSelfOnce();
                unbindBatteryService();
            }
        } catch (Exception e) {
            e.getStackTrace();
        }

        try {
            if (captureEnabled) {
                captureButtonService.finishHidden();
                unbindCaptureButtonService();
            }
        } catch (Exception e) {
            e.getStackTrace();
        }

        try {
            if (clipEnabled) {
                clipService.closeService();
                unbindClipService();
            }
        } catch (Exception e) {
            e.getStackTrace();
        }

        try {
            if (deviceEnabled) {
                deviceService.stopSelfOnce();
                unbindDeviceService();
            }
        } catch (Exception e) {
            e.getStackTrace();
        }

        try {
            // Once the service is marked stopped, only the teardown above runs. No view is touched
            // and the CPU monitor is neither started nor stopped.
            if (stopped) return;

            // The pulse plays only when this flag is stored as false. An unset key reads as true,
            // so no pulse plays until it is written.
            if (!prefs.getBoolean("muki_kirikaetyuu2", true)) {
                YoYo.with(Techniques.Pulse).duration(200).playOn(circleButton4);
            }

            // A false flag means the CPU monitor is off, so this branch starts it. The else branch
            // stops it and returns before the start code.
            if (!cpuEnabled) {
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            // Writes 4 while the monitor is being shown. The else branch writes 0
                            // when it is closed, and NavColorReceiver skips closing the view only
                            // for values 6 and 7.
                            SharedPreferences.Editor editor = prefs.edit();
                            editor.putInt("hyoujityuu", 4);
                            editor.apply();
                        } catch (Exception e) {
                            e.getStackTrace();
                        }
                    }
                }).start();
            } else {
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            SharedPreferences.Editor editor = prefs.edit();
                            editor.putInt("hyoujityuu", 0);
                            editor.apply();
                        } catch (Exception e) {
                            e.getStackTrace();
                        }
                    }
                }).start();
                try {
                    // The seven comparisons pick one colour set for values 1 to 7. Any other
                    // result leaves the current image, and the default argument is 1.
                    if (themeStore.getInt("theme", 1) == 1)
                        circleButton4.setImageResource(R.drawable.circle_button);

                    if (themeStore.getInt("theme", 1) == 2)
                        circleButton4.setImageResource(R.drawable.circle_button_blue);

                    if (themeStore.getInt("theme", 1) == 3)
                        circleButton4.setImageResource(R.drawable.circle_button_green);

                    if (themeStore.getInt("theme", 1) == 4)
                        circleButton4.setImageResource(R.drawable.circle_button_gray);

                    if (themeStore.getInt("theme", 1) == 5)
                        circleButton4.setImageResource(R.drawable.circle_button_yellow);

                    if (themeStore.getInt("theme", 1) == 6)
                        circleButton4.setImageResource(R.drawable.circle_button_red);

                    if (themeStore.getInt("theme", 1) == 7)
                        circleButton4.setImageResource(R.drawable.circle_button_eme);
                } catch (Exception e) {
                    e.getStackTrace();
                }
                // The service is released here, before the delayed unbind below, so the unbind
                // never runs on a service that is still active.
                try {
                    cpuService.stopService();
                } catch (Exception e) {
                    e.getStackTrace();
                }


                // The unbind waits 200 ms after release and then runs on its own thread. The
                // Handler is created on the calling thread, so that thread needs a Looper.
                new Handler().postDelayed(new Runnable() {
                    public void run() {
                        new Thread(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    unbindCpuService();
                                } catch (Exception e) {
                                    e.getStackTrace();
                                }


                            }
                        }).start();
                    }
                }, 200);

                // Without this return the stop path would fall through and restart the monitor at
                // once.
                return;
            }


            try {
                // The CPU button gets the "_2" variant of the chosen colour and the other
                // buttons get the plain variant. Each of the other buttons has its own try, so a
                // button that was never inflated does not stop the rest from being updated.
                if (themeStore.getInt("theme", 1) == 1) {
                    circleButton4.setImageResource(R.drawable.circle_button_2);

                    try { circleButton2.setImageResource(R.drawable.circle_button); } catch (Exception e) { e.getStackTrace(); }

                    try { circleButton3.setImageResource(R.drawable.circle_button); } catch (Exception e) { e.getStackTrace(); }

                    try { circleButton6.setImageResource(R.drawable.circle_button); } catch (Exception e) { e.getStackTrace(); }

                    try { circleButton7.setImageResource(R.drawable.circle_button); } catch (Exception e) { e.getStackTrace(); }

                    try { circleButton8.setImageResource(R.drawable.circle_button); } catch (Exception e) { e.getStackTrace(); }
                }


                if (themeStore.getInt("theme", 1) == 2) {
                    circleButton4.setImageResource(R.drawable.circle_button_blue_2);

                    try { circleButton2.setImageResource(R.drawable.circle_button_blue); } catch (Exception e) { e.getStackTrace(); }

                    try { circleButton3.setImageResource(R.drawable.circle_button_blue); } catch (Exception e) { e.getStackTrace(); }

                    try { circleButton6.setImageResource(R.drawable.circle_button_blue); } catch (Exception e) { e.getStackTrace(); }

                    try { circleButton7.setImageResource(R.drawable.circle_button_blue); } catch (Exception e) { e.getStackTrace(); }

                    try { circleButton8.setImageResource(R.drawable.circle_button_blue); } catch (Exception e) { e.getStackTrace(); }
                }

                if (themeStore.getInt("theme", 1) == 3) {
                    circleButton4.setImageResource(R.drawable.circle_button_green_2);

                    try { circleButton2.setImageResource(R.drawable.circle_button_green); } catch (Exception e) { e.getStackTrace(); }

                    try { circleButton3.setImageResource(R.drawable.circle_button_green); } catch (Exception e) { e.getStackTrace(); }

                    try { circleButton6.setImageResource(R.drawable.circle_button_green); } catch (Exception e) { e.getStackTrace(); }

                    try { circleButton7.setImageResource(R.drawable.circle_button_green); } catch (Exception e) { e.getStackTrace(); }

                    try { circleButton8.setImageResource(R.drawable.circle_button_green); } catch (Exception e) { e.getStackTrace(); }
                }

                if (themeStore.getInt("theme", 1) == 4) {
                    circleButton4.setImageResource(R.drawable.circle_button_gray_2);

                    try { circleButton2.setImageResource(R.drawable.circle_button_gray); } catch (Exception e) { e.getStackTrace(); }

                    try { circleButton3.setImageResource(R.drawable.circle_button_gray); } catch (Exception e) { e.getStackTrace(); }

                    try { circleButton6.setImageResource(R.drawable.circle_button_gray); } catch (Exception e) { e.getStackTrace(); }

                    try { circleButton7.setImageResource(R.drawable.circle_button_gray); } catch (Exception e) { e.getStackTrace(); }

                    try { circleButton8.setImageResource(R.drawable.circle_button_gray); } catch (Exception e) { e.getStackTrace(); }
                }

                if (themeStore.getInt("theme", 1) == 5) {
                    circleButton4.setImageResource(R.drawable.circle_button_yellow_2);

                    try { circleButton2.setImageResource(R.drawable.circle_button_yellow); } catch (Exception e) { e.getStackTrace(); }

                    try { circleButton3.setImageResource(R.drawable.circle_button_yellow); } catch (Exception e) { e.getStackTrace(); }

                    try { circleButton6.setImageResource(R.drawable.circle_button_yellow); } catch (Exception e) { e.getStackTrace(); }

                    try { circleButton7.setImageResource(R.drawable.circle_button_yellow); } catch (Exception e) { e.getStackTrace(); }

                    try { circleButton8.setImageResource(R.drawable.circle_button_yellow); } catch (Exception e) { e.getStackTrace(); }
                }

                if (themeStore.getInt("theme", 1) == 6) {
                    circleButton4.setImageResource(R.drawable.circle_button_red_2);

                    try { circleButton2.setImageResource(R.drawable.circle_button_red); } catch (Exception e) { e.getStackTrace(); }

                    try { circleButton3.setImageResource(R.drawable.circle_button_red); } catch (Exception e) { e.getStackTrace(); }

                    try { circleButton6.setImageResource(R.drawable.circle_button_red); } catch (Exception e) { e.getStackTrace(); }

                    try { circleButton7.setImageResource(R.drawable.circle_button_red); } catch (Exception e) { e.getStackTrace(); }

                    try { circleButton8.setImageResource(R.drawable.circle_button_red); } catch (Exception e) { e.getStackTrace(); }
                }

                if (themeStore.getInt("theme", 1) == 7) {
                    circleButton4.setImageResource(R.drawable.circle_button_eme_2);

                    try { circleButton2.setImageResource(R.drawable.circle_button_eme); } catch (Exception e) { e.getStackTrace(); }

                    try { circleButton3.setImageResource(R.drawable.circle_button_eme); } catch (Exception e) { e.getStackTrace(); }

                    try { circleButton6.setImageResource(R.drawable.circle_button_eme); } catch (Exception e) { e.getStackTrace(); }

                    try { circleButton7.setImageResource(R.drawable.circle_button_eme); } catch (Exception e) { e.getStackTrace(); }

                    try { circleButton8.setImageResource(R.drawable.circle_button_eme); } catch (Exception e) { e.getStackTrace(); }
                }

            } catch (Exception e) {
                e.getStackTrace();
            }


            // The delay of 200 ms lets the overlay be laid out before its size is read. The pivot
            // is half the width and height, so a 120 by 120 view turns around (60, 60). A width
            // still at 0 would put the pivot at the corner.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    try {
                        rotateAnimation = new RotateAnimation(
                                0, 360,
                                circleButton4.getWidth() / 2,
                                circleButton4.getHeight() / 2);
                        // One full turn takes 2800 ms at constant speed and repeats until
                        // cancelled. Cancelling happens at the top of the next toggle call.
                        rotateAnimation.setRepeatCount(RotateAnimation.INFINITE);
                        rotateAnimation.setInterpolator(new LinearInterpolator());
                        rotateAnimation.setFillAfter(true);
                        rotateAnimation.setDuration(2800);
                        circleButton4.startAnimation(rotateAnimation);
                    } catch (Exception e) {
                        e.getStackTrace();
                    }
                }
            }, 200);
            // The service is started before it is bound, so it is not tied only to the binding.
            // Both calls run off the calling thread.
            new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        Intent serviceIntent = new Intent(getApplicationContext(), CpuService.class);
                        startService(serviceIntent);
                    } catch (Exception e) {
                        e.getStackTrace();
                    }
                    try {
                        bindCpuService();
                    } catch (Exception e) {
                        e.getStackTrace();
                    }

                }
            }).start();
        } catch (Exception e) {
            e.getStackTrace();
        }


    }

    /**
     * Cancels the rotation, broadcasts the finish action, stops BoosterService, then flips the
     * filter state and closes the overlay. Each step has its own catch, so a failure in one does
     * not skip the rest.
     */
    public void toggleFilter(){

        try {
            rotateAnimation.cancel();
        } catch (Exception e) {
            e.getStackTrace();
        }

        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("jp.gartenia.android.swipe_plus_navcolorfinish");
        sendBroadcast(broadcastIntent);

        try {
            stopService(new Intent(getApplicationContext(), BoosterService.class));
        } catch (Exception e) {
            e.getStackTrace();
        }

        try {
            // Once stopped is set, only the cancel, broadcast and service stop run; the button and
            // filter are left untouched.
            if (!stopped) {
                YoYo.with(Techniques.Pulse)
                        .duration(200L)
                        .playOn(circleButton5);

                // Show the button image matching the selected theme
                try {
                    // Theme defaults to 1 when unset. A value outside 1 to 7 leaves the current
                    // image in place.
                    if (themeStore.getInt("theme", 1) == 1) {
                        circleButton5.setImageResource(R.drawable.circle_button_2);
                    }
                    if (themeStore.getInt("theme", 1) == 2) {
                        circleButton5.setImageResource(R.drawable.circle_button_blue_2);
                    }
                    if (themeStore.getInt("theme", 1) == 3) {
                        circleButton5.setImageResource(R.drawable.circle_button_green_2);
                    }
                    if (themeStore.getInt("theme", 1) == 4) {
                        circleButton5.setImageResource(R.drawable.circle_button_gray_2);
                    }
                    if (themeStore.getInt("theme", 1) == 5) {
                        circleButton5.setImageResource(R.drawable.circle_button_yellow_2);
                    }
                    if (themeStore.getInt("theme", 1) == 6) {
                        circleButton5.setImageResource(R.drawable.circle_button_red_2);
                    }
                    if (themeStore.getInt("theme", 1) == 7) {
                        circleButton5.setImageResource(R.drawable.circle_button_eme_2);
                    }
                } catch (Exception e) {
                    e.getStackTrace();
                }

                Thread th = new Thread(new Runnable() {
                    @Override
                    public void run() {
                        // Runs on a worker thread, so this read-then-write of "filter_dousatyuu"
                        // is not atomic; two quick taps can both read the same value and start the
                        // same service twice.
                        if (prefs.getBoolean("filter_dousatyuu", false)) {
                            SharedPreferences.Editor filterDousatyuu = prefs.edit();
                            filterDousatyuu.putBoolean("filter_dousatyuu", false);
                            filterDousatyuu.apply();
                            startService(new Intent(getApplicationContext(), StopService.class));
                        } else {
                            SharedPreferences.Editor filterDousatyuu = prefs.edit();
                            filterDousatyuu.putBoolean("filter_dousatyuu", true);
                            filterDousatyuu.apply();
                            startService(new Intent(getApplicationContext(), FilterService.class));
                        }
                    }
                });
                th.start();
                // Runs right after the thread starts, so the overlay may close before the filter
                // preference is written.
                closeSwipeView();

            }
        } catch (Exception e) {
            e.getStackTrace();
        }
    }
}
