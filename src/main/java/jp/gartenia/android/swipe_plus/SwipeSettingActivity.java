/*
 * Runs the swipe settings screen, which stores its choices in the "swipe" shared preferences and
 * passes each change straight to LayerService2 through a local binding. The activity binds on a
 * worker thread in onResume, and when it stops it resumes the overlay and unbinds. Two dialog
 * fragments reach the service through owner().layerService and read the activity's bound flag. The
 * range dialog depends on a call order: the overlay is suspended before that dialog opens and
 * restored when it is dismissed. A receiver for closed system dialogs restores the overlay the
 * same way and then finishes the activity.
 */
package jp.gartenia.android.swipe_plus;

import android.annotation.SuppressLint;
import android.app.AppOpsManager;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.appyvet.rangebar.RangeBar;
import com.gc.materialdesign.views.LayoutRipple;

public class SwipeSettingActivity extends android.support.v4.app.FragmentActivity {

	/**
	 * Registered on the application context in onCreate and unregistered from that same context in
	 * onDestroy, so both calls must keep using the same context.
	 */
	CloseDialogReceiver closeReceiver = null;
	/**
	 * Set only in onServiceConnected and cleared in onServiceDisconnected, so it stays null until
	 * the asynchronous bind completes.
	 */
	private LayerService2 layerService;
	/**
	 * Turns true as soon as bindService has been called, not when the connection arrives, so a
	 * true value does not by itself mean layerService is non-null.
	 */
	private boolean bound = false;

	LinearLayout rangeLayout;
	LinearLayout timeLayout;
	LinearLayout backLayout;

	private ServiceConnection serviceConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
			try {
				// A binder that is not a LayerService2.LocalBinder throws ClassCastException here;
				// the catch swallows it and leaves layerService null.
				layerService = ((LayerService2.LocalBinder) iBinder).getService();
			} catch (Exception e) {
				e.getStackTrace();
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName componentName) {
			layerService = null;
		}
	};

	void bindLayerService() {
		try {
			bindService(new Intent(this, LayerService2.class), serviceConnection, Context.BIND_AUTO_CREATE);
		} catch (Exception e) {
			e.getStackTrace();
		}
		bound = true;
	}

	/**
	 * Clearing the flag makes a second call do nothing, so onStop and onDestroy can both reach
	 * this without unbinding twice.
	 */
	void unbindLayerService() {
		if (bound) {
			unbindService(serviceConnection);
			bound = false;
		}
	}

	/**
	 * Asks AppOpsManager about the usage-stats operation for this app's own uid. Only MODE_ALLOWED
	 * returns true, so MODE_DEFAULT and MODE_IGNORED both count as not granted; checkOpNoThrow
	 * returns the mode instead of throwing SecurityException.
	 */
	public boolean isUsageAccessGranted() {
		AppOpsManager appOps = (AppOpsManager) getSystemService(Context.APP_OPS_SERVICE);
		int mode = appOps.checkOpNoThrow(AppOpsManager.OPSTR_GET_USAGE_STATS,
				android.os.Process.myUid(), getPackageName());
		return (mode == AppOpsManager.MODE_ALLOWED);
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}

	private SharedPreferences prefs = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.swipe_setting_activity);
		closeReceiver = new CloseDialogReceiver();
		IntentFilter filter = new IntentFilter();
		filter.addAction(Intent.ACTION_CLOSE_SYSTEM_DIALOGS);
		// ACTION_CLOSE_SYSTEM_DIALOGS is broadcast when the system asks dialogs to close, for
		// example when the Home key is pressed.
		getApplicationContext().registerReceiver(closeReceiver, filter);
		// MODE_MULTI_PROCESS makes getSharedPreferences recheck the file for changes made by other
		// processes; the dialogs open the same name with the same mode.
		prefs = getSharedPreferences("swipe", MODE_MULTI_PROCESS);
		backLayout = (LinearLayout) findViewById(R.id.back);
		rangeLayout = (LinearLayout) findViewById(R.id.layout1);
		timeLayout = (LinearLayout) findViewById(R.id.layout2);
		backLayout.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				finish();
			}
		});
		rangeLayout.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {

				try {
					// The overlay stays suspended while the range dialog is open, and
					// SwipeRangeDialog.onDismiss resumes it. If the service is not connected yet,
					// the exception is swallowed and the dialog still opens.
					layerService.suspendOverlay();
				} catch (Exception e) {
					e.getStackTrace();
				}

				try {
					SwipeRangeDialog dialog = new SwipeRangeDialog();
					dialog.show(getSupportFragmentManager(), "dialog");
				} catch (Exception e) {
					e.getStackTrace();
				}
			}
		});
		timeLayout.setOnClickListener(new View.OnClickListener() {
			// Unlike the range option, opening the time dialog leaves the overlay as it is.
			public void onClick(View v) {
				try {
					SwipeTimeDialog dialog = new SwipeTimeDialog();
					dialog.show(getSupportFragmentManager(), "dialog");
				} catch (Exception e) {
					e.getStackTrace();
				}
			}
		});

	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		try {
			// unregisterReceiver throws IllegalArgumentException for a receiver that is not
			// registered; the catch absorbs it.
			getApplicationContext().unregisterReceiver(closeReceiver);
		} catch (Exception ee) {
			ee.getStackTrace();
		}
		try {
			// By this point onStop has usually unbound already and cleared bound, so this is
			// normally a no-op.
			if(bound){unbindLayerService();}
		} catch (Exception e) {
			e.getStackTrace();
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		Thread thread = new Thread(new Runnable() {
			public void run() {
				// The flag is checked on the worker thread, so repeated resumes while already
				// bound do not bind again.
				if (!bound) {
					bindLayerService();
				}
			}
		});
		thread.start();
	}

	@Override
	public void onStop() {
		super.onStop();
		Thread thread = new Thread(new Runnable() {
			public void run() {
				try {
					// resumeOverlay is called before unbinding so the call reaches the service
					// while this activity is still bound to it.
					if (bound) {
						layerService.resumeOverlay();
						unbindLayerService();
					}
				} catch (Exception e) {
					e.getStackTrace();
				}
			}
		});
		thread.start();
	}

	/**
	 * Offers three exclusive choices, stored as swipe_time 1, 2 or 3 (3 when unset). Each choice
	 * updates the service and closes itself after a short delay.
	 */
	@SuppressLint("ValidFragment")
	public static class SwipeTimeDialog extends android.support.v4.app.DialogFragment {
		// The support fragment manager takes only static fragment classes, so the activity is kept from getActivity() (onDismiss comes after the detach).
		SwipeSettingActivity activity;
		SwipeSettingActivity owner() { return activity != null ? activity : (activity = (SwipeSettingActivity) getActivity()); }
		SharedPreferences getSharedPreferences(String name, int mode) { return owner().getSharedPreferences(name, mode); }
		boolean isUsageAccessGranted() { return owner().isUsageAccessGranted(); }
		Context getApplicationContext() { return owner().getApplicationContext(); }
		void startService(Intent intent) { owner().startService(intent); }

		LinearLayout select1Layout;
		LinearLayout select2Layout;
		LinearLayout select3Layout;
		ImageView select1Image;
		ImageView select2Image;
		ImageView select3Image;
		private SharedPreferences prefs;

		@Override
		public Dialog onCreateDialog(Bundle savedInstanceState) {

			// Opens the same preference file and mode as the activity, so both see the same
			// swipe_time value.
			prefs = getSharedPreferences("swipe", MODE_MULTI_PROCESS);

			Dialog dialog = new Dialog(getActivity());
			dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
			dialog.getWindow().setFlags(
					WindowManager.LayoutParams.FLAG_FULLSCREEN, 
					WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN
			);
			dialog.setContentView(R.layout.dialog_swipe_time);
			dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
			select1Layout = (LinearLayout) dialog.findViewById(R.id.select1);
			select2Layout = (LinearLayout) dialog.findViewById(R.id.select2);
			select3Layout = (LinearLayout) dialog.findViewById(R.id.select3);
			select1Image = (ImageView) dialog.findViewById(R.id.select1_img);
			select2Image = (ImageView) dialog.findViewById(R.id.select2_img);
			select3Image = (ImageView) dialog.findViewById(R.id.select3_img);

			// Three separate checks read the value each time. An unset key gives 3, so only the
			// third image is on. A stored value outside 1 to 3 matches no branch and leaves the
			// images as the layout defines them.
			if (prefs.getInt("swipe_time", 3) == 1) {
				select1Image.setImageResource(R.drawable.radio_on);
				select2Image.setImageResource(R.drawable.radio_off);
				select3Image.setImageResource(R.drawable.radio_off);
			}

			if (prefs.getInt("swipe_time", 3) == 2) {
				select1Image.setImageResource(R.drawable.radio_off);
				select2Image.setImageResource(R.drawable.radio_on);
				select3Image.setImageResource(R.drawable.radio_off);
			}

			if (prefs.getInt("swipe_time", 3) == 3) {
				select1Image.setImageResource(R.drawable.radio_off);
				select2Image.setImageResource(R.drawable.radio_off);
				select3Image.setImageResource(R.drawable.radio_on);
			}

			select1Layout.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {

					// On Lollipop and later, choice 1 is accepted only once usage access has been
					// granted.
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
						if (!isUsageAccessGranted()) {
							// The helper service start is queued here but fires 600 ms later,
							// after startActivity below has asked for the usage-access settings
							// screen.
							new Handler().postDelayed(new Runnable() {
								public void run() {
									try {
										startService(new Intent(getApplicationContext(), UsageSetsumeiService.class));
									} catch (Exception ee) {
										ee.getStackTrace();
									}
								}
							}, 600);
							Intent intent = new Intent(Settings.ACTION_USAGE_ACCESS_SETTINGS);
							// NEW_TASK lets this intent launch its own task. This branch stores
							// nothing, so the previous choice stays selected and the user must tap
							// again after granting access.
							intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
							startActivity(intent);
						} else {

							SharedPreferences.Editor editor = prefs.edit();
							editor.putInt("swipe_time", 1);
							editor.apply();

							select1Image.setImageResource(R.drawable.radio_on);
							select2Image.setImageResource(R.drawable.radio_off);
							select3Image.setImageResource(R.drawable.radio_off);

							// This call is outside any try, so the service connection made in
							// onResume must have completed.
							owner().layerService.startHomeTimer();

							try {
								// Cancelling before scheduling replaces any alarm that is already
								// pending rather than adding a second one.
								new AlarmScheduler(getApplicationContext()).cancelAlarm();
								new AlarmScheduler(getApplicationContext()).scheduleAlarm(0);
							} catch (Exception es) {
								es.getStackTrace();
							}

							// dismiss is posted to the main looper 50 ms after the click instead
							// of being called inside the handler.
							new Handler().postDelayed(new Runnable() {
								public void run() {
									dismiss();
								}
							}, 50);

						}
					} else {

						// Below Lollipop there is no usage-access check and no alarm: only the
						// preference, the images and the home timer change.
						SharedPreferences.Editor editor = prefs.edit();
						editor.putInt("swipe_time", 1);
						editor.apply();

						select1Image.setImageResource(R.drawable.radio_on);
						select2Image.setImageResource(R.drawable.radio_off);
						select3Image.setImageResource(R.drawable.radio_off);

						owner().layerService.startHomeTimer();

						new Handler().postDelayed(new Runnable() {
							public void run() {
								dismiss();
							}
						}, 50);

					}
				}
			});

			select2Layout.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {

					// Choices 2 and 3 run the same steps: cancel the alarm on Lollipop and later,
					// stop the home timer, and unregister the screen receivers. They differ only
					// in the value stored.
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {

						try {
							new AlarmScheduler(getApplicationContext()).cancelAlarm();
						} catch (Exception es) {
							es.getStackTrace();
						}

					}

					// Like choice 1, these calls need a connected layerService and are not inside
					// a try.
					owner().layerService.stopHomeTimer();
					owner().layerService.unregisterScreenReceivers();

					SharedPreferences.Editor editor = prefs.edit();
					editor.putInt("swipe_time", 2);
					editor.apply();

					select1Image.setImageResource(R.drawable.radio_off);
					select2Image.setImageResource(R.drawable.radio_on);
					select3Image.setImageResource(R.drawable.radio_off);

					new Handler().postDelayed(new Runnable() {
						public void run() {
							dismiss();
						}
					}, 50);

				}
			});
			select3Layout.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {

					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {

						try {
							new AlarmScheduler(getApplicationContext()).cancelAlarm();
						} catch (Exception es) {
							es.getStackTrace();
						}

					}

					owner().layerService.stopHomeTimer();
					owner().layerService.unregisterScreenReceivers();

					SharedPreferences.Editor editor = prefs.edit();
					editor.putInt("swipe_time", 3);
					editor.apply();

					select1Image.setImageResource(R.drawable.radio_off);
					select2Image.setImageResource(R.drawable.radio_off);
					select3Image.setImageResource(R.drawable.radio_on);

					new Handler().postDelayed(new Runnable() {
						public void run() {
							dismiss();
						}
					}, 50);

				}
			});

			return dialog;

		}
	}

	/**
	 * Edits the swipe area: a range bar sets swipe_ryouiki_size, and four toggles set
	 * swipe_ryouiki_yuukou1 to 4 (all false when unset). Each change is saved at once and applied
	 * through applyLayoutSizes.
	 */
	@SuppressLint("ValidFragment")
	public static class SwipeRangeDialog extends android.support.v4.app.DialogFragment {
		// The support fragment manager takes only static fragment classes, so the activity is kept from getActivity() (onDismiss comes after the detach).
		SwipeSettingActivity activity;
		SwipeSettingActivity owner() { return activity != null ? activity : (activity = (SwipeSettingActivity) getActivity()); }
		SharedPreferences getSharedPreferences(String name, int mode) { return owner().getSharedPreferences(name, mode); }

		LinearLayout select1Layout;
		LinearLayout select2Layout;
		LinearLayout select3Layout;
		LinearLayout select4Layout;
		ImageView select1Image;
		ImageView select2Image;
		ImageView select3Image;
		ImageView select4Image;
		LayoutRipple okButton;
		RangeBar rangeBar;
		private SharedPreferences prefs;

		@Override
		public Dialog onCreateDialog(Bundle savedInstanceState) {

			prefs = getSharedPreferences("swipe", MODE_MULTI_PROCESS);

			Dialog dialog = new Dialog(getActivity());
			dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
			dialog.getWindow().setFlags(
					WindowManager.LayoutParams.FLAG_FULLSCREEN, 
					WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN
			);
			dialog.setContentView(R.layout.dialog_swipe_ryouiki);
			dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

			okButton = (LayoutRipple) dialog.findViewById(R.id.button1);
			select1Layout = (LinearLayout) dialog.findViewById(R.id.select1);
			select2Layout = (LinearLayout) dialog.findViewById(R.id.select2);
			select3Layout = (LinearLayout) dialog.findViewById(R.id.select3);
			select4Layout = (LinearLayout) dialog.findViewById(R.id.select4);
			select1Image = (ImageView) dialog.findViewById(R.id.select1_img);
			select2Image = (ImageView) dialog.findViewById(R.id.select2_img);
			select3Image = (ImageView) dialog.findViewById(R.id.select3_img);
			select4Image = (ImageView) dialog.findViewById(R.id.select4_img);

			okButton.setRippleSpeed(80);

			rangeBar = (RangeBar) dialog.findViewById(R.id.rangebar);
			// A transparent connecting line and zero pin radius leave only the selector color
			// visible on the bar.
			rangeBar.setConnectingLineColor(Color.parseColor("#00000000"));

			rangeBar.setPinRadius(0.0F);
			rangeBar.setSelectorColor(Color.parseColor("#C81E88E5"));

			// The left pin is always placed at value 2, and the right pin at the stored size (3
			// when unset).
			rangeBar.setRangePinsByValue(2.0F, prefs.getInt("swipe_ryouiki_size", 3));

			// Each pair of checks tests a value and its negation, so exactly one image is set for
			// each toggle.
			if (!prefs.getBoolean("swipe_ryouiki_yuukou1", false)) {
				select1Image.setImageResource(R.drawable.check_off);
			}

			if (prefs.getBoolean("swipe_ryouiki_yuukou1", false)) {
				select1Image.setImageResource(R.drawable.check_on);
			}

			if (!prefs.getBoolean("swipe_ryouiki_yuukou2", false)) {
				select2Image.setImageResource(R.drawable.check_off);
			}

			if (prefs.getBoolean("swipe_ryouiki_yuukou2", false)) {
				select2Image.setImageResource(R.drawable.check_on);
			}

			if (!prefs.getBoolean("swipe_ryouiki_yuukou3", false)) {
				select3Image.setImageResource(R.drawable.check_off);
			}

			if (prefs.getBoolean("swipe_ryouiki_yuukou3", false)) {
				select3Image.setImageResource(R.drawable.check_on);
			}

			if (!prefs.getBoolean("swipe_ryouiki_yuukou4", false)) {
				select4Image.setImageResource(R.drawable.check_off);
			}

			if (prefs.getBoolean("swipe_ryouiki_yuukou4", false)) {
				select4Image.setImageResource(R.drawable.check_on);
			}

			rangeBar.setOnRangeBarChangeListener(new RangeBar.OnRangeBarChangeListener() {
				@Override
				public void onRangeChangeListener(RangeBar rangeBar, int leftPinIndex,
								  int rightPinIndex, String leftPinValue,
								  String rightPinValue) {

					SharedPreferences.Editor editor = prefs.edit();
					// The right pin index is zero-based, so the stored value is the index plus
					// one; for example, index 2 stores 3.
					editor.putInt("swipe_ryouiki_size", rightPinIndex + 1);
					editor.apply();

					// The service re-applies sizes on every pin move, so the change takes effect
					// without pressing OK.
					owner().layerService.applyLayoutSizes();

				}
			});

			okButton.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {

					// OK only closes the dialog, because every change was already saved and
					// applied when it was made.
					Thread thread = new Thread(new Runnable() {
						public void run() {
							dismiss();
						}
					});

					thread.start();

				}
			});

			select1Layout.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {

					// The toggle reads the stored value rather than the image, so the image always
					// follows the saved state. The next three handlers repeat this logic for
					// toggles 2 to 4.
					if (!prefs.getBoolean("swipe_ryouiki_yuukou1", false)) {

						select1Image.setImageResource(R.drawable.check_on);

						SharedPreferences.Editor editor = prefs.edit();
						editor.putBoolean("swipe_ryouiki_yuukou1", true);
						editor.apply();

					} else {

						select1Image.setImageResource(R.drawable.check_off);

						SharedPreferences.Editor editor = prefs.edit();
						editor.putBoolean("swipe_ryouiki_yuukou1", false);
						editor.apply();
					}

					owner().layerService.applyLayoutSizes();

				}
			});

			select2Layout.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					if (!prefs.getBoolean("swipe_ryouiki_yuukou2", false)) {

						select2Image.setImageResource(R.drawable.check_on);

						SharedPreferences.Editor editor = prefs.edit();
						editor.putBoolean("swipe_ryouiki_yuukou2", true);
						editor.apply();

					} else {

						select2Image.setImageResource(R.drawable.check_off);

						SharedPreferences.Editor editor = prefs.edit();
						editor.putBoolean("swipe_ryouiki_yuukou2", false);
						editor.apply();
					}

					owner().layerService.applyLayoutSizes();

				}
			});
			select3Layout.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					if (!prefs.getBoolean("swipe_ryouiki_yuukou3", false)) {

						select3Image.setImageResource(R.drawable.check_on);

						SharedPreferences.Editor editor = prefs.edit();
						editor.putBoolean("swipe_ryouiki_yuukou3", true);
						editor.apply();

					} else {

						select3Image.setImageResource(R.drawable.check_off);

						SharedPreferences.Editor editor = prefs.edit();
						editor.putBoolean("swipe_ryouiki_yuukou3", false);
						editor.apply();
					}

					owner().layerService.applyLayoutSizes();

				}
			});
			select4Layout.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					if (!prefs.getBoolean("swipe_ryouiki_yuukou4", false)) {

						select4Image.setImageResource(R.drawable.check_on);

						SharedPreferences.Editor editor = prefs.edit();
						editor.putBoolean("swipe_ryouiki_yuukou4", true);
						editor.apply();

					} else {

						select4Image.setImageResource(R.drawable.check_off);

						SharedPreferences.Editor editor = prefs.edit();
						editor.putBoolean("swipe_ryouiki_yuukou4", false);
						editor.apply();
					}

					owner().layerService.applyLayoutSizes();

				}
			});

			// This routes dismissal to this fragment's onDismiss below, which restores the
			// overlay.
			dialog.setOnDismissListener(this);

			return dialog;

		}

		@Override
		public void onDismiss(DialogInterface dialog) {
			try {
				if (owner().bound) {
					owner().layerService.resumeOverlay();
					owner().layerService.showOverlay();
				}
			} catch (Exception e) {
				e.getStackTrace();
			}
		}
	}

	/**
	 * An inner (non-static) class, so it reads the activity's bound and layerService fields and
	 * can call finish. It restores the overlay the same way the range dialog does on dismiss, then
	 * finishes the activity even when not bound.
	 */
	public class CloseDialogReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {

			try {
				if (bound) {
					layerService.resumeOverlay();
					layerService.showOverlay();
				}
			} catch (Exception e) {
				e.getStackTrace();
			}

			finish();

		}
	}

}
