package jp.gartenia.android.swipe_plus;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.graphics.Point;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.RotateAnimation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.io.BufferedReader;
import java.math.BigDecimal;
import java.util.Timer;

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

				Intent sendIntent1fin = new Intent();
				// The finish broadcast goes out before the close attempt, and it is sent even when
				// hyoujityuu keeps the view open.
				sendIntent1fin.setAction("jp.gartenia.android.swipe_plus_navcolorfinish");
				sendBroadcast(sendIntent1fin);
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

	RelativeLayout rootLayout;
	LinearLayout backLayout;
	RelativeLayout button1Layout;
	LinearLayout button1TextLayout;
	TextView boostLabel;
	LinearLayout button2Layout;
	TextView button2Text;
	RelativeLayout button3Layout;
	TextView button3Text;
	RelativeLayout button4Layout;
	LinearLayout button4TextLayout;
	TextView freeLabel;
	RelativeLayout button5Layout;
	LinearLayout button5TextLayout;
	TextView clipLabelTop;
	TextView clipLabelBottom;
	LinearLayout button6TextLayout;
	TextView sensorLabel;
	RelativeLayout button7Layout;
	LinearLayout button7TextLayout;
	TextView button7Text;
	RelativeLayout button8Layout;
	TextView bottomLabel;
	RelativeLayout button9Layout;
	LinearLayout button9TextLayout;
	LinearLayout boardRow;
	TextView batteryLabel;
	LinearLayout batteryRow;
	RelativeLayout clipPanel;
	TextView clipText;
	TextView statusText;
	BackKeyActivity keyActivity;
	RelativeLayout button6Layout;
	LinearLayout allLayout;
	LinearLayout leftLayout;
	LinearLayout middleLayout;
	ImageView circleButton1;
	ImageView iconLeft;
	ImageView circleButton2;
	ImageView iconMiddle;
	ImageView bottomLeftButton;
	ImageView boostIcon;
	ImageView button;
	ImageView circleButton5Overlay;
	ImageView bottomIcon;
	ImageView circleButton6Overlay;
	ImageView bottomButton6;
	ImageView boardIcon;
	ImageView extraButton;
	ImageView circleButton8Overlay;
	TextView circleText2;
	TextView circleText4;
	ImageView circleButton9;
	ImageView circleButton9Overlay;
	TextView circleText2Second;
	TextView circleText3Second;
	ImageView backgroundImage;

RotateAnimation rotateAnimation ;

	int mode=0;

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
public void stopAllServices() {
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
            cpuService.stopMonitoring();
            unbindCpuService();
        }
    } catch (Exception error) {
        error.getStackTrace();
    }

    try {
        if (clipEnabled) {
            clipService.closeService();
            unbindAux2Service();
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
    if (themeStore.a("theme", 1) == 1) {
        try {
            bottomIcon.setImageResource(R.drawable.circle_button);
        } catch (Exception error) {
            error.getStackTrace();
        }
        try {
            button.setImageResource(R.drawable.circle_button);
        } catch (Exception error) {
            error.getStackTrace();
        }
        try {
            bottomLeftButton.setImageResource(R.drawable.circle_button);
        } catch (Exception error) {
            error.getStackTrace();
        }
        try {
            boostIcon.setImageResource(R.drawable.circle_button);
        } catch (Exception error) {
            error.getStackTrace();
        }
        try {
            bottomButton6.setImageResource(R.drawable.circle_button);
        } catch (Exception error) {
            error.getStackTrace();
        }
        try {
            extraButton.setImageResource(R.drawable.circle_button);
        } catch (Exception error) {
            error.getStackTrace();
        }
    }

    if (themeStore.a("theme", 1) == 2) {
        try {
            bottomIcon.setImageResource(R.drawable.circle_button_blue);
        } catch (Exception error) {
            error.getStackTrace();
        }
        try {
            button.setImageResource(R.drawable.circle_button_blue);
        } catch (Exception error) {
            error.getStackTrace();
        }
        try {
            bottomLeftButton.setImageResource(R.drawable.circle_button_blue);
        } catch (Exception error) {
            error.getStackTrace();
        }
        try {
            boostIcon.setImageResource(R.drawable.circle_button_blue);
        } catch (Exception error) {
            error.getStackTrace();
        }
        try {
            bottomButton6.setImageResource(R.drawable.circle_button_blue);
        } catch (Exception error) {
            error.getStackTrace();
        }
        try {
            extraButton.setImageResource(R.drawable.circle_button_blue);
        } catch (Exception error) {
            error.getStackTrace();
        }
    }

    if (themeStore.a("theme", 1) == 3) {
        try {
            bottomIcon.setImageResource(R.drawable.circle_button_green);
        } catch (Exception error) {
            error.getStackTrace();
        }
        try {
            button.setImageResource(R.drawable.circle_button_green);
        } catch (Exception error) {
            error.getStackTrace();
        }
        try {
            bottomLeftButton.setImageResource(R.drawable.circle_button_green);
        } catch (Exception error) {
            error.getStackTrace();
        }
        try {
            boostIcon.setImageResource(R.drawable.circle_button_green);
        } catch (Exception error) {
            error.getStackTrace();
        }
        try {
            bottomButton6.setImageResource(R.drawable.circle_button_green);
        } catch (Exception error) {
            error.getStackTrace();
        }
        try {
            extraButton.setImageResource(R.drawable.circle_button_green);
        } catch (Exception error) {
            error.getStackTrace();
        }
    }

    if (themeStore.a("theme", 1) == 4) {
        try {
            bottomIcon.setImageResource(R.drawable.circle_button_gray);
        } catch (Exception error) {
            error.getStackTrace();
        }
        try {
            button.setImageResource(R.drawable.circle_button_gray);
        } catch (Exception error) {
            error.getStackTrace();
        }
        try {
            bottomLeftButton.setImageResource(R.drawable.circle_button_gray);
        } catch (Exception error) {
            error.getStackTrace();
        }
        try {
            boostIcon.setImageResource(R.drawable.circle_button_gray);
        } catch (Exception error) {
            error.getStackTrace();
        }
        try {
            bottomButton6.setImageResource(R.drawable.circle_button_gray);
        } catch (Exception error) {
            error.getStackTrace();
        }
        try {
            extraButton.setImageResource(R.drawable.circle_button_gray);
        } catch (Exception error) {
            error.getStackTrace();
        }
    }

    if (themeStore.a("theme", 1) == 5) {
        try {
            bottomIcon.setImageResource(R.drawable.circle_button_yellow);
        } catch (Exception error) {
            error.getStackTrace();
        }
        try {
            button.setImageResource(R.drawable.circle_button_yellow);
        } catch (Exception error) {
            error.getStackTrace();
        }
        try {
            bottomLeftButton.setImageResource(R.drawable.circle_button_yellow);
        } catch (Exception error) {
            error.getStackTrace();
        }
        try {
            boostIcon.setImageResource(R.drawable.circle_button_yellow);
        } catch (Exception error) {
            error.getStackTrace();
        }
        try {
            bottomButton6.setImageResource(R.drawable.circle_button_yellow);
        } catch (Exception error) {
            error.getStackTrace();
        }
        try {
            extraButton.setImageResource(R.drawable.circle_button_yellow);
        } catch (Exception error) {
            error.getStackTrace();
        }
    }

    if (themeStore.a("theme", 1) == 6) {
        try {
            bottomIcon.setImageResource(R.drawable.circle_button_red);
        } catch (Exception error) {
            error.getStackTrace();
        }
        try {
            button.setImageResource(R.drawable.circle_button_red);
        } catch (Exception error) {
            error.getStackTrace();
        }
        try {
            bottomLeftButton.setImageResource(R.drawable.circle_button_red);
        } catch (Exception error) {
            error.getStackTrace();
        }
        try {
            boostIcon.setImageResource(R.drawable.circle_button_red);
        } catch (Exception error) {
            error.getStackTrace();
        }
        try {
            bottomButton6.setImageResource(R.drawable.circle_button_red);
        } catch (Exception error) {
            error.getStackTrace();
        }
        try {
            extraButton.setImageResource(R.drawable.circle_button_red);
        } catch (Exception error) {
            error.getStackTrace();
        }
    }

    if (themeStore.a("theme", 1) == 7) {
        try {
            bottomIcon.setImageResource(R.drawable.circle_button_eme);
        } catch (Exception error) {
            error.getStackTrace();
        }
        try {
            button.setImageResource(R.drawable.circle_button_eme);
        } catch (Exception error) {
            error.getStackTrace();
        }
        try {
            bottomLeftButton.setImageResource(R.drawable.circle_button_eme);
        } catch (Exception error) {
            error.getStackTrace();
        }
        try {
            boostIcon.setImageResource(R.drawable.circle_button_eme);
        } catch (Exception error) {
            error.getStackTrace();
        }
        try {
            bottomButton6.setImageResource(R.drawable.circle_button_eme);
        } catch (Exception error) {
            error.getStackTrace();
        }
        try {
            extraButton.setImageResource(R.drawable.circle_button_eme);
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
            // cpuLoad is pushed as soon as the service connects, so the service starts from the
            // last known value instead of its own default.
            cpuService.setCpuLoad(cpuLoad);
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

private boolean captureBound = false;

private ServiceConnection captureLinkConnection = new ServiceConnection() {
    @Override
    public void onServiceConnected(ComponentName name, IBinder ibinder) {
        try {
            captureLinkService = ((CaptureLinkService.CaptureLinkBinder) ibinder).getService();
            captureLinkService.startLinking();
        } catch (Exception error) {
            error.getStackTrace();
        }

        // The binding only exists to trigger startLinking once. The connection is released
        // straight after, so captureLinkService can still point at the service after it is
        // unbound.
        unbindCaptureService();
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
            boardService.closeBoardFully();
        } catch (Exception error) {
            error.getStackTrace();
        }

        // The binding is a one-shot call to closeBoardFully, released right after. Unbinding runs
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
	net.grandcentrix.tray.a_2 themeStore;

	private double batteryLevel=0;
	private double batteryScale=0;
	private double batteryPercent=0;
	private long batteryPercentRounded=0;
	BigDecimal percentValue;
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

// Animates the clip panel out, then hides it once the animation has run.
private final Runnable hideRunnable =
        new Runnable() {

            @Override
            public void run() {
                try{
                    new com.animation.library.ViewAnimator(clipPanel)
                        .setDuration(300L)
                        .setAnimationType(4)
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
							clipPanel.setVisibility(View.INVISIBLE);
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

				double previousValue=0;

	BufferedReader reader=null;

				String lastLine=null;

double cpuLoad = 0;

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
}
