package jp.gartenia.android.swipe_plus;

import android.app.Activity;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Binder;
import android.os.Build;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.RotateAnimation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.daimajia.androidanimations.library.Techniques;
import com.daimajia.androidanimations.library.YoYo;

/**
 * Service that owns the swipe overlay and the helper services bound to it, and tears them down in
 * shutdown().
 */
public class SwipeService extends Service {
	TextView circleText4;
	RotateAnimation rotateAnimation;
	LinearLayout bottomLayout;
	LinearLayout rightLayout;
	LinearLayout leftLayout;
	LinearLayout middleLayout;
	ImageView bottomLeftButton;
	ImageView bottomButton;
	ImageView boostIcon;
	ImageView bottomIcon;
	ImageView iconLeft;
	ImageView circleButton2;
	ImageView extraButton;
	RelativeLayout clipPanel;
	RelativeLayout rootLayout;
	TextView batteryLabel;
	private Handler handler;
	int mode = 0;
	private boolean memoryEnabled = false;
	private boolean batteryEnabled = false;
	private boolean cpuEnabled = false;
	private boolean captureEnabled = false;
	private boolean clipEnabled = false;
	private boolean deviceEnabled = false;
	private MemoryService memoryService;
	private BatteryService batteryService;
	private CpuService cpuService;
	private ClipService clipService;
	private DeviceService deviceService;
	private CaptureButtonService captureButtonService;
	private LayerService2 layerService;


	private SharedPreferences prefs = null;

	net.grandcentrix.tray.a_2 themeStore;

	NavColorReceiver receiver = null;
	View overlayView = null;
	WindowManager windowManager = null;
	WindowManager.LayoutParams layoutParams = null;
	LayoutInflater inflater = null;


	/**
	 * Lets a bound client get this service instance directly.
	 */
	public class LocalBinder extends Binder {
		SwipeService getService() {
			return SwipeService.this;
		}
	}

	/**
	 * On any broadcast it is registered for, it announces navcolorfinish and may close the swipe
	 * view, but does nothing while "boost_syorityuu" is true.
	 */
	public class NavColorReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (!prefs.getBoolean("boost_syorityuu", false)) {
				Intent abc = new Intent();
				abc.setAction("jp.gartenia.android.swipe_plus_navcolorfinish");
				sendBroadcast(abc);
				try {
					// The view is left open when "hyoujityuu" is 6 or 7; any other value,
					// including the default 0, closes it.
					if (prefs.getInt("hyoujityuu", 0) != 7 && prefs.getInt("hyoujityuu", 0) != 6) {
					closeSwipeView();
					}
				} catch (Exception e) {
					e.getStackTrace();
				}
			}
		}
	}

	/**
	 * Key listener that closes the swipe view on Back unless "boost_syorityuu" is set.
	 */
	private final class BackKeyActivity extends Activity {
		public void setupKeyListener() {
			overlayView.setOnKeyListener(new View.OnKeyListener() {
				@Override
				public boolean onKey(View v, int keyCode, KeyEvent event) {
					// Only ACTION_DOWN is handled, so one Back press closes once and not again on
					// key-up.
					if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_DOWN) {
						if (!prefs.getBoolean("boost_syorityuu", false))
							closeSwipeView();
					}
					// Returning false leaves the key event unconsumed, so other handlers still see
					// Back.
					return false;
				}
			});
			// The overlay must be focusable and focused, or the view never receives key events.
			overlayView.setFocusableInTouchMode(true);
			overlayView.requestFocus();
		}
	}

	/**
	 * Tears down in a fixed order: the animation, the navcolorfinish broadcast, BoosterService,
	 * the helper services, then the overlay state. Each step has its own try, so one failure does
	 * not skip the steps after it.
	 */
	public void shutdown() {
		// rotateAnimation may never have been created; the catch covers that.
		try {rotateAnimation.cancel();} catch (Exception e) {e.getStackTrace();}
		Intent abc = new Intent();
		abc.setAction("jp.gartenia.android.swipe_plus_navcolorfinish");
		sendBroadcast(abc);
		try {
			Intent aa = new Intent(getApplicationContext(), BoosterService.class);
			stopService(aa);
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
				cpuService.stopMonitoring();
				unbindCpuService();
			}
		} catch (Exception e) {
			e.getStackTrace();
		}
		try {
			if (clipEnabled) {
				clipService.stopMonitoring();
				unbindAux2Service();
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
							.playOn(bottomIcon);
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
					// other value leaves the images unchanged. bottomIcon gets the "_2" variant
					// and the other buttons get the plain one.
					if (themeStore.a("theme", 1) == 1) {
						// Each view is set in its own try, so a view that was never inflated does
						// not stop the rest.
						try {bottomIcon.setImageResource(R.drawable.circle_button_2);} catch (Exception e) {e.getStackTrace();}
						try {circleButton2.setImageResource(R.drawable.circle_button);} catch (Exception e) {e.getStackTrace();}
						try {bottomLeftButton.setImageResource(R.drawable.circle_button);} catch (Exception e) {e.getStackTrace();}
						try {boostIcon.setImageResource(R.drawable.circle_button);} catch (Exception e) {e.getStackTrace();}
						try {bottomButton.setImageResource(R.drawable.circle_button);} catch (Exception e) {e.getStackTrace();}
						try {extraButton.setImageResource(R.drawable.circle_button);} catch (Exception e) {e.getStackTrace();}
					}
					if (themeStore.a("theme", 1) == 2) {
						try {bottomIcon.setImageResource(R.drawable.circle_button_blue_2);} catch (Exception e) {e.getStackTrace();}
						try {circleButton2.setImageResource(R.drawable.circle_button_blue);} catch (Exception e) {e.getStackTrace();}
						try {bottomLeftButton.setImageResource(R.drawable.circle_button_blue);} catch (Exception e) {e.getStackTrace();}
						try {boostIcon.setImageResource(R.drawable.circle_button_blue);} catch (Exception e) {e.getStackTrace();}
						try {bottomButton.setImageResource(R.drawable.circle_button_blue);} catch (Exception e) {e.getStackTrace();}
						try {extraButton.setImageResource(R.drawable.circle_button_blue);} catch (Exception e) {e.getStackTrace();}
					}
					if (themeStore.a("theme", 1) == 3) {
						try {bottomIcon.setImageResource(R.drawable.circle_button_green_2);} catch (Exception e) {e.getStackTrace();}
						try {circleButton2.setImageResource(R.drawable.circle_button_green);} catch (Exception e) {e.getStackTrace();}
						try {bottomLeftButton.setImageResource(R.drawable.circle_button_green);} catch (Exception e) {e.getStackTrace();}
						try {boostIcon.setImageResource(R.drawable.circle_button_green);} catch (Exception e) {e.getStackTrace();}
						try {bottomButton.setImageResource(R.drawable.circle_button_green);} catch (Exception e) {e.getStackTrace();}
						try {extraButton.setImageResource(R.drawable.circle_button_green);} catch (Exception e) {e.getStackTrace();}
					}
					if (themeStore.a("theme", 1) == 4) {
						try {bottomIcon.setImageResource(R.drawable.circle_button_gray_2);} catch (Exception e) {e.getStackTrace();}
						try {circleButton2.setImageResource(R.drawable.circle_button_gray);} catch (Exception e) {e.getStackTrace();}
						try {bottomLeftButton.setImageResource(R.drawable.circle_button_gray);} catch (Exception e) {e.getStackTrace();}
						try {boostIcon.setImageResource(R.drawable.circle_button_gray);} catch (Exception e) {e.getStackTrace();}
						try {bottomButton.setImageResource(R.drawable.circle_button_gray);} catch (Exception e) {e.getStackTrace();}
						try {extraButton.setImageResource(R.drawable.circle_button_gray);} catch (Exception e) {e.getStackTrace();}
					}
					if (themeStore.a("theme", 1) == 5) {
						try {bottomIcon.setImageResource(R.drawable.circle_button_yellow_2);} catch (Exception e) {e.getStackTrace();}
						try {circleButton2.setImageResource(R.drawable.circle_button_yellow);} catch (Exception e) {e.getStackTrace();}
						try {bottomLeftButton.setImageResource(R.drawable.circle_button_yellow);} catch (Exception e) {e.getStackTrace();}
						try {boostIcon.setImageResource(R.drawable.circle_button_yellow);} catch (Exception e) {e.getStackTrace();}
						try {bottomButton.setImageResource(R.drawable.circle_button_yellow);} catch (Exception e) {e.getStackTrace();}
						try {extraButton.setImageResource(R.drawable.circle_button_yellow);} catch (Exception e) {e.getStackTrace();}
					}
					if (themeStore.a("theme", 1) == 6) {
						try {bottomIcon.setImageResource(R.drawable.circle_button_red_2);} catch (Exception e) {e.getStackTrace();}
						try {circleButton2.setImageResource(R.drawable.circle_button_red);} catch (Exception e) {e.getStackTrace();}
						try {bottomLeftButton.setImageResource(R.drawable.circle_button_red);} catch (Exception e) {e.getStackTrace();}
						try {boostIcon.setImageResource(R.drawable.circle_button_red);} catch (Exception e) {e.getStackTrace();}
						try {bottomButton.setImageResource(R.drawable.circle_button_red);} catch (Exception e) {e.getStackTrace();}
						try {extraButton.setImageResource(R.drawable.circle_button_red);} catch (Exception e) {e.getStackTrace();}
					}
					if (themeStore.a("theme", 1) == 7) {
						try {bottomIcon.setImageResource(R.drawable.circle_button_eme_2);} catch (Exception e) {e.getStackTrace();}
						try {circleButton2.setImageResource(R.drawable.circle_button_eme);} catch (Exception e) {e.getStackTrace();}
						try {bottomLeftButton.setImageResource(R.drawable.circle_button_eme);} catch (Exception e) {e.getStackTrace();}
						try {boostIcon.setImageResource(R.drawable.circle_button_eme);} catch (Exception e) {e.getStackTrace();}
						try {bottomButton.setImageResource(R.drawable.circle_button_eme);} catch (Exception e) {e.getStackTrace();}
						try {extraButton.setImageResource(R.drawable.circle_button_eme);} catch (Exception e) {e.getStackTrace();}
					}

					// On API 21 and up CaptureButtonService is started; below that,
					// Capture4DetectService is started.
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
						new Thread(new Runnable() {
								public void run() {
									try {
										Intent aa = new Intent(getApplicationContext(), CaptureButtonService.class);
										startService(aa);
									} catch (Exception e) {
										e.getStackTrace();
									}
								}
							}).start();
					} else {
						new Thread(new Runnable() {
								public void run() {
									try {
										Intent aa = new Intent(getApplicationContext(), Capture4DetectService.class);
										startService(aa);
									} catch (Exception e) {
										e.getStackTrace();
									}
								}
							}).start();
					}

					// If the bound layer service cannot show the overlay, LayerService2 is started
					// as a service instead.
					try {layerService.showOverlay();} catch (Exception e) {
						Intent service5 = new Intent(getApplicationContext(), LayerService2.class);
						startService(service5);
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

					// A pending hideRunnable is cancelled only while the clip panel is on screen,
					// so it cannot run after teardown.
					if (clipPanel.isShown()) {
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
									if (clipEnabled) {unbindAux2Service();}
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
						Intent aa = new Intent(getApplicationContext(), BoosterService.class);
						stopService(aa);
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
						// bottomIcon returns to the plain drawable for the current theme, not the
						// "_2" variant.
						if (themeStore.a("theme", 1) == 1) {bottomIcon.setImageResource(R.drawable.circle_button);}
						if (themeStore.a("theme", 1) == 2) {bottomIcon.setImageResource(R.drawable.circle_button_blue);}
						if (themeStore.a("theme", 1) == 3) {bottomIcon.setImageResource(R.drawable.circle_button_green);}
						if (themeStore.a("theme", 1) == 4) {bottomIcon.setImageResource(R.drawable.circle_button_gray);}
						if (themeStore.a("theme", 1) == 5) {bottomIcon.setImageResource(R.drawable.circle_button_yellow);}
						if (themeStore.a("theme", 1) == 6) {bottomIcon.setImageResource(R.drawable.circle_button_red);}
						if (themeStore.a("theme", 1) == 7) {bottomIcon.setImageResource(R.drawable.circle_button_eme);}

					} catch (Exception e) {
						e.getStackTrace();
					}



					// The capture button service is only used from API 21, so it is finished and
					// unbound only there.
					if (Build.VERSION.SDK_INT >= 21) {
						try {
							captureButtonService.finishHidden();
						} catch (Exception e) {
							e.getStackTrace();
						}
						new Thread(new Runnable() {
							public void run() {
								try {unbindAux1Service();} catch (Exception e) {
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
}
