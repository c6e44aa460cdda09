/*
 * Runs a one-shot memory boost behind full-screen overlay windows. onStartCommand raises the
 * "boost_syorityuu" flag in the shared "swipe" preferences, binds to SwipeService on a separate
 * thread, adds three overlays (a result panel, an animation layer and a top layer) and starts
 * BoostTask. The task reads available memory, kills background processes of other apps except
 * those marked as excluded, and pads the work to at least two seconds. It then winds the animation
 * down, removes the animation and top overlays, and shows how many megabytes were freed. A
 * touch-up or the back key then closes SwipeService's view and stops the service, and onDestroy
 * clears the flag and removes whatever overlays remain.
 */
package jp.gartenia.android.swipe_plus;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Configuration;
import android.graphics.PixelFormat;
import android.graphics.Point;
import android.os.AsyncTask;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.view.Display;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.view.animation.AnimationSet;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.view.animation.ScaleAnimation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.daimajia.androidanimations.library.Techniques;
import com.daimajia.androidanimations.library.YoYo;

import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class BoosterService extends Service {

	/**
	 * Handed out by onBind; it has no members, so a bound client gets no reference to this service
	 * through it.
	 */
	public class LocalBinder extends Binder {
	}

	/**
	 * onPreExecute stamps taskStart on the main thread, doInBackground runs the cleanup off it,
	 * and onPostExecute plays the ending and shows the result back on the main thread.
	 */
	public class BoostTask extends AsyncTask {
		private BoosterService service;

		public BoostTask(BoosterService service) {
			this.service = service;
		}

		/**
		 * Pads the run so the spin lasts at least 2000 ms from taskStart: if the kills finish
		 * after 500 ms, the thread sleeps 1500 ms more. The params are ignored and the result is
		 * always an empty string.
		 */
		protected String runCleanup(String... params) {
			killBackgroundApps();
			if (System.currentTimeMillis() - taskStart < 2000) {
				try {
					Thread.sleep(2000 - (System.currentTimeMillis() - taskStart));
				} catch (InterruptedException ie) {
				}
			}
			return "";
		}

		/**
		 * The flag is cleared and finished is set first, so that onConfigurationChanged no longer
		 * rebuilds the animation window. The steps after that are timed from now: shrink and spin
		 * at 0 ms, container fade at 120 ms, animation window removed at 320 ms, result shown at
		 * 700 ms.
		 */
		protected void showResult(String result) {
			try {
				SharedPreferences.Editor e = prefs.edit();
				e.putBoolean("boost_syorityuu", false);
				e.apply();
			} catch (Exception e2) {
				e2.getStackTrace();
			}
			finished = true;
			boostEndAnim = new AnimationSet(false);
			ScaleAnimation scaleAnim = new ScaleAnimation(1.0f, 0.0f,
					1.0f, 0.0f, (boostCircle.getWidth() / 2),
					(boostCircle.getHeight() / 2));
			scaleAnim.setDuration(300);
			try {
				// Finds where the 180-degree, 500 ms spin currently stands so the ending starts
				// from that angle without a jump: 1250 ms after startTime gives 250 ms into the
				// turn, 0.5 of it, 90 degrees.
				double msIntoTurn = (System.currentTimeMillis() - startTime)
						%
						500;
				double turnFraction = msIntoTurn / 500.0;
				double degrees = 180 * turnFraction;
				rotationAngle = (int) degrees;
			} catch (Exception e3) {
				rotationAngle = 0;
				e3.getStackTrace();
			}
			// 108 degrees over 300 ms keeps the spin's speed of 0.36 degrees per ms (180 over
			// 500).
			rotateAnim = new RotateAnimation(rotationAngle, rotationAngle + 108,
					(boostCircle
					.getWidth() / 2), (boostCircle.getHeight() / 2));
			rotateAnim.setRepeatCount(-1);
			rotateAnim.setInterpolator(new LinearInterpolator());
			rotateAnim.setFillAfter(true);
			rotateAnim.setDuration(300);
			boostEndAnim.addAnimation(rotateAnim);
			boostEndAnim.addAnimation(scaleAnim);
			boostEndAnim.setFillAfter(true);
			boostEndAnim.setDuration(300);
			boostCircle.startAnimation(boostEndAnim);
			// The 200 ms fade starts at 120 ms and ends near 320 ms, which is when the next
			// runnable hides the container.
			new Handler().postDelayed(new Runnable() {
				@Override
				public void run() {
					YoYo.with(Techniques.FadeOut).duration(200)
							.playOn(boostAnimContainer);
				}
			}, 120);
			// Runs just after the 300 ms shrink and the fade end; it stops the ripple timer and
			// the spin before the animation window is detached.
			new Handler().postDelayed(new Runnable() {
				@Override
				public void run() {
					if (timer != null) {
						timer.cancel();
						timer = null;
					}
					rotateAnim.cancel();
					boostAnimContainer.setVisibility(View.GONE);
				    try {
				    windowManager.removeView(animView);
					} catch (Exception e4) {
						e4.getStackTrace();
					}
				}
			}, 320);
			// At 700 ms the top layer is removed, which uncovers rootView so its result panel can
			// be seen.
			new Handler().postDelayed(new Runnable() {
				@Override
				public void run() {
					try {
						windowManager.removeView(topView);
					} catch (Exception e) {
						e.getStackTrace();
					}
					ActivityManager am = (ActivityManager) getSystemService(ACTIVITY_SERVICE);
					ActivityManager.MemoryInfo mi = new ActivityManager.MemoryInfo();
					am.getMemoryInfo(mi);
					// availMem is in bytes; two integer divisions by 1024 give whole megabytes.
					memAfter = (int) (mi.availMem / 1024 / 1024);
					try {
						swipeService.pulseCircleButton();
					} catch (Exception e) {
						e.getStackTrace();	
					}
					// A gain under 10 MB, or a negative one, hides the number texts and leaves
					// hiddenText visible. Otherwise hiddenText is hidden: 800 MB before and 920
					// after shows "120MB" and 15 (120/800 as a percent).
					int diff = memAfter - memBefore;
					if (diff < 10) {
						mainText.setVisibility(View.GONE);
						subText.setVisibility(View.GONE);
						percentText.setVisibility(View.GONE);
					} else {
						hiddenText.setVisibility(View.GONE);
						mainText.setText(String.valueOf(diff) + "MB");
						double ratio = (double) diff / (double) memBefore;
						double percent = ratio * 100;
						// Small gains still show at least 1: 10 MB out of 2000 MB is 0.5, which is
						// shown as 1.
						if (percent < 1) {
							percent = 1;
						}
						percentText.setText(String.valueOf((int) percent)
								+ getString(R.string.te143));
					}
					// KeyActivity is constructed only as a holder for bindKeyListener; it is never
					// started, so no Activity lifecycle runs.
					keyActivity = new KeyActivity();
		            keyActivity.bindKeyListener();
					resultLayout.setVisibility(View.VISIBLE);
							// A touch-up anywhere on the panel ends the session. It returns false,
							// so the touch is not consumed.
							rootView.setOnTouchListener(new View.OnTouchListener() {
								@Override
								public boolean onTouch(View v,
										MotionEvent event) {
									if (event.getAction() == MotionEvent.ACTION_UP) {
									try {
									swipeService.closeSwipeView();
									} catch (Exception e) {
										e.getStackTrace();
									}
									finishService();
									}
									return false;
								}
							});
				}
			}, 700);
		}

		@Override
		protected Object doInBackground(Object[] params) {
			return runCleanup((String[]) params);
		}

		@Override
		protected void onPostExecute(Object result) {
			showResult((String) result);
		}

		@Override
		protected void onPreExecute() {
			// Recorded before doInBackground starts, so the two-second minimum covers the whole
			// background run.
			taskStart = System.currentTimeMillis();
		}

	}

	/**
	 * Serves only to attach the back-key handler to rootView.
	 */
	private final class KeyActivity extends Activity {
		public void bindKeyListener() {
			rootView.setOnKeyListener(new View.OnKeyListener() {
				@Override
				public boolean onKey(View v, int keyCode, KeyEvent event) {
					// Only the key-down of BACK ends the session, so the matching key-up cannot
					// trigger it a second time. Both paths return false and leave the event
					// unconsumed.
					if (keyCode == KeyEvent.KEYCODE_BACK
							&& event.getAction() == KeyEvent.ACTION_DOWN) {
						try {
							swipeService.closeSwipeView();
						} catch (Exception e) {
							e.getStackTrace();
						}
						finishService();
					    return false;
					}
					return false;
				}
			});
			// An overlay view must hold focus to receive key events at all; without these two
			// calls the back key would never reach the listener.
			rootView.setFocusableInTouchMode(true);
			rootView.requestFocus();
		}
	}

	/**
	 * Set when the binding connects and cleared on disconnect; until then it is null, which is why
	 * each call on it sits in its own try.
	 */
	private SwipeService swipeService;
    KeyActivity keyActivity;
	Handler handler;
	ImageView bureCircleImg3;
	ImageView bureCircleImg2;
	ImageView boostCircle;
	ImageView smartphoneImg;
	RelativeLayout boostAnimContainer;
	RotateAnimation rotateAnim;
	AnimationSet bureCircle2Anim;
	AnimationSet bureCircle3Anim;
	AnimationSet boostStartAnim;
	AnimationSet boostEndAnim;
	/**
	 * Drives the repeating ripple; it is cancelled at the end animation, on configuration change
	 * and in onDestroy.
	 */
	Timer timer;
	/**
	 * When the boost spin began; showResult uses it to find the current spin angle.
	 */
	long startTime = 0;

	/**
	 * bound is set right after the request, whatever bindService returned.
	 */
	void bindSwipe() {
		Intent service = new Intent(this, SwipeService.class);
		bindService(service, serviceConnection, Context.BIND_AUTO_CREATE);
		bound = true;
	}

	/**
	 * The guard keeps unbindService from running for a connection that was never requested or was
	 * already released.
	 */
	void unbindSwipe() {
		if (bound) {
			unbindService(serviceConnection);
			bound = false;
		}
	}

	private boolean bound = false;
	private ServiceConnection serviceConnection = new ServiceConnection() {

		@Override
		public void onServiceConnected(ComponentName name, IBinder binder) {
			SwipeService.LocalBinder b;
			try {
				// If the cast fails, swipeService keeps its previous value, null on first connect.
				b = (SwipeService.LocalBinder) binder;
				swipeService = b.getService();
			} catch (Exception e) {
				e.getStackTrace();
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			swipeService = null;
		}
	};

	private SharedPreferences prefs = null;
	boolean cleaning = false;
	View rootView = null;
	WindowManager windowManager = null;
	WindowManager.LayoutParams rootParams = null;
	WindowManager.LayoutParams animParams = null;
	View animView = null;
	WindowManager.LayoutParams topParams = null;
	View topView = null;
	LayoutInflater inflater = null;
	/**
	 * Replaced with a fresh 0.6-to-0 fade each time a ripple is built.
	 */
	AlphaAnimation fadeAnim = new AlphaAnimation(1.0f, 0.0f);
	/**
	 * Once true, orientation changes no longer rebuild the animation window.
	 */
	boolean finished = false;
	/**
	 * Chosen once at the first start and picks the animation layout for that start.
	 */
	boolean portrait = true;
	Point screenSize = null;
	int rotationAngle = 0;

	/**
	 * While a boost is still running, the animation window is rebuilt for the new orientation and
	 * re-added with the same animParams. rootView and topView keep their original sizes.
	 * rotateAnim is set to null so that startAnimations' delayed runnable creates a new plain
	 * spin.
	 */
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		if (finished == false) {
			try {
				windowManager.removeView(animView);
				if (timer != null) {
					timer.cancel();
					timer = null;
				}
				try {
					rotateAnim.cancel();
					rotateAnim = null;
				} catch (Exception e) {
					e.getStackTrace();
				}
				try {
					// Reads the resources' current configuration rather than newConfig to choose
					// the layout.
					if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
						// 横向き
						try {
							animView = inflater
									.inflate(R.layout.booster_service_anim_land,
											null);
						} catch (Exception e) {
							e.getStackTrace();
						}
					} else {
						// 縦向き
						try {
							animView = inflater.inflate(
									R.layout.booster_service_anim, null);
						} catch (Exception e) {
							e.getStackTrace();
						}
					}
				} catch (Exception e) {
					e.getStackTrace();
				}
				windowManager.addView(animView, animParams);
				startAnimations();
			} catch (Exception e99) {
				e99.getStackTrace();
			}
		}

		super.onConfigurationChanged(newConfig);
	}

	/**
	 * Looks up the image views again in the current animView, which is needed after a rebuild. The
	 * spin created 500 ms later only runs when rotateAnim is null. On the first start the 1 ms
	 * runnable in onStartCommand has set it by then, so this spin only runs after a configuration
	 * change.
	 */
	public void startAnimations() {
		bureCircleImg2 = (ImageView) animView
				.findViewById(R.id.bure_circle_img2);
		bureCircleImg3 = (ImageView) animView
				.findViewById(R.id.bure_circle_img3);
		boostCircle = (ImageView) animView.findViewById(R.id.boost_circle);
		smartphoneImg = (ImageView) animView.findViewById(R.id.smartphone);
		boostAnimContainer = (RelativeLayout) animView
				.findViewById(R.id.boost_anim_zentai);

		new Handler().postDelayed(new Runnable() {

			@Override
			public void run() {
				if (rotateAnim == null) {
					rotateAnim = new RotateAnimation(0, 180, (boostCircle
							.getWidth() / 2), (boostCircle.getHeight() / 2));
					rotateAnim.setRepeatCount(-1);
					rotateAnim.setInterpolator(new LinearInterpolator());
					rotateAnim.setDuration(500);
					boostCircle.startAnimation(rotateAnim);
				}
			}
		}, 500);
		handler = new Handler();
		timer = new Timer();

		// Fires 10 ms after scheduling and then every 1000 ms on the timer's own thread.
		// handler.post moves the work onto the thread that created handler. Each ripple grows from
		// 0 to 15 times its size and fades from 0.6 to 0 over 500 ms.
		timer.schedule(new TimerTask() {
			public void run() {

				// handlerを使って処理をキューイングする
				handler.post(new Runnable() {
					public void run() {
						bureCircle2Anim = new AnimationSet(false);
						ScaleAnimation scaleAnim = new ScaleAnimation(0.0f,
								15.0f, 0.0f, 15.0f,
								(bureCircleImg2.getWidth() / 2),
								(bureCircleImg2.getHeight() / 2));
						scaleAnim.setInterpolator(new LinearInterpolator());
						fadeAnim = new AlphaAnimation(0.6f, 0.0f);
						bureCircle2Anim.addAnimation(scaleAnim);
						bureCircle2Anim.addAnimation(fadeAnim);
						bureCircle2Anim.setDuration(500);
						bureCircle2Anim.setFillAfter(true);
						bureCircleImg2.startAnimation(bureCircle2Anim);
					}
				});
			}

		}, 10, 1000);
		(new Handler()).postDelayed(new Runnable() {
			// The second ripple runs once, 60 ms in, and is not repeated.
			public void run() {
				bureCircle3Anim = new AnimationSet(false);
				ScaleAnimation scaleAnim = new ScaleAnimation(0.0f, 15.0f,
						0.0f, 15.0f, (bureCircleImg3.getWidth() / 2),
						(bureCircleImg3.getHeight() / 2));
				scaleAnim.setInterpolator(new LinearInterpolator());
				fadeAnim = new AlphaAnimation(0.6f, 0.0f);
				bureCircle3Anim.addAnimation(scaleAnim);
				bureCircle3Anim.addAnimation(fadeAnim);
				bureCircle3Anim.setDuration(500);
				bureCircle3Anim.setFillAfter(true);
				bureCircleImg3.startAnimation(bureCircle3Anim);
			}

		}, 60);
	}

	@Override
	public IBinder onBind(Intent arg0) {
		return binder;
	}

	@Override
	public void onCreate() {
		super.onCreate();
	}

	/**
	 * Returning true asks the system to call onRebind when a client binds again.
	 */
	@Override
	public boolean onUnbind(final Intent intent) {
		return true;
	}

	@Override
	public void onRebind(Intent i) {
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {

		try {
			// The binding is requested off the main thread, but the connection callbacks still
			// arrive on the main thread.
			Thread thread = new Thread(new Runnable() {
				@Override
				public void run() {
					try {
						// SwipeServiceと接続
						if (bound == false) {
							bindSwipe();
						}
					} catch (Exception e) {
						e.getStackTrace();
					}
				}
			});
			thread.start();
			// Other processes read this file, so the flag marks that a boost is running until
			// showResult or onDestroy clears it.
			prefs = getSharedPreferences("swipe", Context.MODE_MULTI_PROCESS);
			try {
				SharedPreferences.Editor e = prefs.edit();
				e.putBoolean("boost_syorityuu", true);
				e.apply();
			} catch (Exception e2) {
				e2.getStackTrace();
			}
			// inflater is only null on the first start, so only the first start command during the
			// service's lifetime builds windows and runs a boost. Later starts only set the flag
			// and check the binding.
			if (inflater == null) {
				try {
					inflater = LayoutInflater.from(this);
				} catch (Exception e2) {
					e2.getStackTrace();
				}
				try {
					WindowManager wm = (WindowManager) getSystemService(WINDOW_SERVICE);
					Display disp = wm.getDefaultDisplay();
					screenSize = new Point();
					disp.getSize(screenSize);
				} catch (Exception e5) {
					e5.getStackTrace();
				}
				// 画面の向きの判定
				if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
					// 横向き
					portrait = false;
					try {
						rootParams = new WindowManager.LayoutParams(
								WindowManager.LayoutParams.MATCH_PARENT,
								WindowManager.LayoutParams.MATCH_PARENT,
								WindowManager.LayoutParams.TYPE_SYSTEM_ALERT,
								WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS
										| WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED
										| WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL,
								PixelFormat.TRANSLUCENT);
						rootParams.gravity = Gravity.TOP | Gravity.CENTER;
					} catch (Exception e) {
						e.getStackTrace();
					}
				} else {
					// 縦向き
					portrait = true;
					try {

						// In portrait the panel covers the top three quarters of the screen: a
						// height of 1920 gives 1920 / 4 * 3 = 1440.
						rootParams = new WindowManager.LayoutParams(
								WindowManager.LayoutParams.MATCH_PARENT,
								screenSize.y / 4 * 3,
								WindowManager.LayoutParams.TYPE_SYSTEM_ALERT,
								WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS
										| WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED
										| WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL,
								PixelFormat.TRANSLUCENT);
						rootParams.gravity = Gravity.TOP | Gravity.CENTER;
					} catch (Exception e) {
						e.getStackTrace();
					}
				}
				try {
					windowManager = (WindowManager) this
							.getSystemService(Context.WINDOW_SERVICE);
				} catch (Exception e) {
					e.getStackTrace();
				}
				try {
					rootView = inflater.inflate(R.layout.booster_service, null);
				} catch (Exception e) {
					e.getStackTrace();
				}
				try {
					windowManager.addView(rootView, rootParams);
				} catch (Exception eeee) {
					eeee.getStackTrace();
				}
				// The animation layer uses TYPE_SYSTEM_OVERLAY and fills the screen, centred above
				// the panel.
				animParams = new WindowManager.LayoutParams(
						WindowManager.LayoutParams.MATCH_PARENT,
						WindowManager.LayoutParams.MATCH_PARENT,
						WindowManager.LayoutParams.TYPE_SYSTEM_OVERLAY,
						WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS
								| WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED
								| WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL,
						PixelFormat.TRANSLUCENT);
				animParams.gravity = Gravity.CENTER;
				try {
					if (portrait == false) {
						try {
							animView = inflater
									.inflate(R.layout.booster_service_anim_land,
											null);
						} catch (Exception e) {
							e.getStackTrace();
						}
					} else {
						try {
							animView = inflater.inflate(
									R.layout.booster_service_anim, null);
						} catch (Exception e) {
							e.getStackTrace();
						}
					}
				} catch (Exception e) {
					e.getStackTrace();
				}
				// Unlike the earlier steps, this call and everything after it are not wrapped in
				// their own try, so a failure jumps to the outer catch.
				windowManager.addView(animView, animParams);
				topParams = new WindowManager.LayoutParams(
						WindowManager.LayoutParams.MATCH_PARENT,
						WindowManager.LayoutParams.MATCH_PARENT,
						WindowManager.LayoutParams.TYPE_SYSTEM_ALERT,
						WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS
								| WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED
								| WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL,
						PixelFormat.TRANSLUCENT);
				topParams.gravity = Gravity.CENTER;
				topView = inflater.inflate(R.layout.booster3_service, null);
				windowManager.addView(topView, topParams);
				mainText = (TextView) rootView.findViewById(R.id.text1);
				subText = (TextView) rootView.findViewById(R.id.text2);
				hiddenText = (TextView) rootView.findViewById(R.id.text3);
				percentText = (TextView) rootView.findViewById(R.id.text4);
				resultLayout = (LinearLayout) rootView
						.findViewById(R.id.kekka);
				// The result panel stays invisible until showResult reveals it at 700 ms.
				resultLayout.setVisibility(View.INVISIBLE);
				startAnimations();

				// Posted rather than run inline, so it runs after onStartCommand returns.
				// setDuration on the set applies 500 ms to both the grow and the spin.
				new Handler().postDelayed(new Runnable() {
					@Override
					public void run() {
						YoYo.with(Techniques.FadeIn).duration(300).playOn(smartphoneImg);
						boostStartAnim = new AnimationSet(false);
						ScaleAnimation scaleAnim = new ScaleAnimation(0.0f,
								1.0f, 0.0f, 1.0f,
								(boostCircle.getWidth() / 2),
								(boostCircle.getHeight() / 2));
						scaleAnim.setFillAfter(true);
						scaleAnim.setDuration(300);
						rotateAnim = new RotateAnimation(0, 180, (boostCircle
								.getWidth() / 2), (boostCircle.getHeight() / 2));
						rotateAnim.setRepeatCount(-1);
						rotateAnim.setInterpolator(new LinearInterpolator());
						rotateAnim.setFillAfter(true);
						rotateAnim.setDuration(500);
						boostStartAnim.addAnimation(scaleAnim);
						boostStartAnim.addAnimation(rotateAnim);
						boostStartAnim.setFillAfter(true);
						boostStartAnim.setDuration(500);
						boostCircle.startAnimation(boostStartAnim);
						startTime = System.currentTimeMillis();
					}
				}, 1);
				// The argument is passed on to runCleanup, which ignores it.
				new BoostTask(this).execute(new String[]{"Test"});
			}
		} catch (Exception e) {
			// A window that cannot be added (no overlay permission) leaves no boost to wait for, so
			// the service stops and onDestroy clears the in-progress flag.
			stopSelf();
			e.getStackTrace();
		}
		// The service is not recreated after the system kills it.
		return Service.START_NOT_STICKY;
	}

	/**
	 * Each teardown step has its own try, so an overlay that was already removed (which throws)
	 * does not stop the remaining cleanup.
	 */
	@Override
	public void onDestroy() {
		super.onDestroy();
		try {
			if (bound) {
				unbindSwipe();
			}
		} catch (Exception e) {
			e.getStackTrace();
		}
		try {
			SharedPreferences.Editor e = prefs.edit();
			e.putBoolean("boost_syorityuu", false);
			e.apply();
		} catch (Exception e2) {
			e2.getStackTrace();
		}
		try {
			if (timer != null) {
				timer.cancel();
				timer = null;
			}
			rotateAnim.cancel();
		} catch (Exception e) {
			e.getStackTrace();
		}
		try {
			windowManager.removeView(rootView);
		} catch (Exception e) {
			e.getStackTrace();
		}
		try {
			windowManager.removeView(animView);
		} catch (Exception e) {
			e.getStackTrace();
		}
		try {
			windowManager.removeView(topView);
		} catch (Exception e) {
			e.getStackTrace();
		}
	}

	/**
	 * Runs on BoostTask's background thread and records memBefore first. The
	 * "booster_taisyou_lanch" preference, true by default, chooses between launcher activities and
	 * all installed applications. This app's own package is always skipped.
	 */
	public void killBackgroundApps() {

		try {
			ActivityManager am = (ActivityManager) getSystemService(ACTIVITY_SERVICE);
			ActivityManager.MemoryInfo mi = new ActivityManager.MemoryInfo();
			am.getMemoryInfo(mi);
			memBefore = (int) (mi.availMem / 1024 / 1024);
			if (prefs.getBoolean("booster_taisyou_lanch", true)) {
				PackageManager manager = getPackageManager();
				Intent mainIntent = new Intent(Intent.ACTION_MAIN, null);
				mainIntent.addCategory(Intent.CATEGORY_LAUNCHER);
				List<ResolveInfo> pkgAppsList = manager
						.queryIntentActivities(mainIntent, 0);
				if (pkgAppsList != null) {
					for (ResolveInfo aPkgAppsList : pkgAppsList) {
						if (!aPkgAppsList.activityInfo.packageName
								.equals("jp.gartenia.android.swipe_plus")) {
							try {
								// With a non-zero exclusion count, each app is keyed by package
								// name plus label. An unseen app gets the key stored as false and
								// is killed; a key set to true spares it.
								if ((prefs.getInt("jyogaisuu1", 0) > 0)) {
									String jyogai = aPkgAppsList.activityInfo.packageName
											+ (String) aPkgAppsList.loadLabel(manager);
									if (prefs.contains(jyogai) == false) {
										SharedPreferences.Editor e = prefs
												.edit();
										e.putBoolean(jyogai, false);
										e.apply();
										am.killBackgroundProcesses(aPkgAppsList.activityInfo.packageName);
									} else {
										if (prefs.getBoolean(jyogai, false) == false) {
											am.killBackgroundProcesses(aPkgAppsList.activityInfo.packageName);
										}
									}
								}
								// With a count of zero there are no exclusions, so every app in
								// the list is killed.
								if (prefs.getInt("jyogaisuu1", 0) == 0) {
									am.killBackgroundProcesses(aPkgAppsList.activityInfo.packageName);
								}
							} catch (Exception e5) {
								// A failure on one app stops the service, but the loop still goes
								// on to the remaining apps.
								stopSelf();
								e5.getStackTrace();
							}
						}
					}
				}
			} else {
				PackageManager manager = getPackageManager();
				// This branch matches apps by processName, and it uses the separate "jyogaisuu2"
				// count with its own exclusion keys.
				List<ApplicationInfo> appInfoList = manager
						.getInstalledApplications(PackageManager.GET_UNINSTALLED_PACKAGES
								| PackageManager.GET_DISABLED_COMPONENTS);
				for (ApplicationInfo anAppInfoList : appInfoList) {
					if (!anAppInfoList.processName
							.equals("jp.gartenia.android.swipe_plus")) {
						try {
						if ((prefs.getInt("jyogaisuu2", 0) > 0)) {
							String jyogai = anAppInfoList.processName
									+ (String) anAppInfoList.loadLabel(manager);
							if (prefs.contains(jyogai) == false) {
								SharedPreferences.Editor e = prefs
										.edit();
								e.putBoolean(jyogai, false);
								e.apply();
								am.killBackgroundProcesses(anAppInfoList.processName);
							} else {
								if (prefs.getBoolean(jyogai, false) == false) {
									am.killBackgroundProcesses(anAppInfoList.processName);
								}
							}
						}
						if (prefs.getInt("jyogaisuu2", 0) == 0) {
							am.killBackgroundProcesses(anAppInfoList.processName);
						}
						} catch (Exception e5) {
							stopSelf();
							e5.getStackTrace();
						}
					}
				}
			}
		} catch (Exception e9) {
			stopSelf();
			e9.getStackTrace();
		}
	}

	/**
	 * Written by onPreExecute and read by runCleanup to measure the elapsed time.
	 */
	long taskStart = 0;

	/**
	 * stopSelf leads to onDestroy, which unbinds, clears the flag and removes the overlays.
	 */
	public void finishService() {
		stopSelf();
	}

	/**
	 * memBefore is written on the background thread before the kills, and memAfter on the main
	 * thread at 700 ms. Both are in megabytes.
	 */
	int memBefore = 0, memAfter = 0;
	int memDiff = 0;
	TextView mainText;
	TextView subText;
	TextView hiddenText;
	TextView percentText;
	LinearLayout resultLayout;
	private final IBinder binder = new LocalBinder();
}
