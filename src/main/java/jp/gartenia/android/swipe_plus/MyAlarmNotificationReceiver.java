/*
 * Handles two broadcast actions. For the alarm action, it scans the last 25 minutes of usage
 * events and stores, under "class_name" in the "swipe" preferences, the last class outside this
 * package that moved to the foreground or background. For the restart action, while "dousatyuu" is
 * true (its default), it starts LayerService2 and ActiveService if they are missing from the
 * running-services list. It then repeats that check every 50 ms for 100 runs. The context field
 * set in onReceive is shared by the helpers and the timer task.
 */
package jp.gartenia.android.swipe_plus;

import android.app.ActivityManager;
import android.app.AppOpsManager;
import android.app.usage.UsageEvents;
import android.app.usage.UsageStatsManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class MyAlarmNotificationReceiver extends BroadcastReceiver {

	/**
	 * Set at the start of every onReceive; the timer task keeps using it after onReceive returns.
	 */
	Context context;

	Timer timer;

	/**
	 * Reset to 0 by each restart broadcast before a new timer starts.
	 */
	int runCount = 0;

	private SharedPreferences prefs = null;

	/**
	 * Scans every running service, with no limit, for LayerService2's class name. Any exception
	 * counts as not running, which makes the callers start the service.
	 */
	private boolean isLayerServiceRunning() {
		try {
			boolean isRunning = false;
			ActivityManager am = (ActivityManager)this.context.getSystemService(Context.ACTIVITY_SERVICE);
			List<ActivityManager.RunningServiceInfo> list = am.getRunningServices(Integer.MAX_VALUE);
			for (ActivityManager.RunningServiceInfo info : list) {
				if (info.service.getClassName().equals("jp.gartenia.android.swipe_plus.LayerService2")) {
					isRunning = true;
					break;
				}
			}
			return isRunning;
		} catch (Exception e) {
			e.getStackTrace();
			return false;
		}
	}

	private boolean isActiveServiceRunning() {
		try {
			boolean isRunning = false;
			ActivityManager am = (ActivityManager)this.context.getSystemService(Context.ACTIVITY_SERVICE);
			List<ActivityManager.RunningServiceInfo> list = am.getRunningServices(Integer.MAX_VALUE);
			for(ActivityManager.RunningServiceInfo info : list){
				if (info.service.getClassName().equals("jp.gartenia.android.swipe_plus.ActiveService")) {
					isRunning = true;
					break;
				}
			}
			return isRunning;
		} catch (Exception e) {
			e.getStackTrace();
			return false;
		}
	}

	/**
	 * Only MODE_ALLOWED counts: MODE_DEFAULT or a denial returns false, and getForegroundClassName
	 * then returns null.
	 */
	public boolean hasUsageStatsPermission() {
		AppOpsManager appOps = (AppOpsManager) context.getSystemService(Context.APP_OPS_SERVICE);
		int mode = appOps.checkOpNoThrow(AppOpsManager.OPSTR_GET_USAGE_STATS, android.os.Process.myUid(), context.getPackageName());
		return mode == AppOpsManager.MODE_ALLOWED;
	}

	public String getForegroundClassName() {
		String className = null;
		if (hasUsageStatsPermission()) {
			UsageStatsManager usageStatsManager = (UsageStatsManager) context.getSystemService(Context.USAGE_STATS_SERVICE);
			long time = System.currentTimeMillis();
			// 1000 * 60 * 25 = 1,500,000 ms; the int product fits before it is widened to long.
			UsageEvents uEvents = usageStatsManager.queryEvents(time - 1000 * 60 * 25, time);
			while (uEvents.hasNextEvent()) {
				try {
					UsageEvents.Event e = new UsageEvents.Event();
					uEvents.getNextEvent(e);
					if (e.getEventType() == UsageEvents.Event.MOVE_TO_FOREGROUND || e.getEventType() == UsageEvents.Event.MOVE_TO_BACKGROUND) {
						// Events from this app's own package are skipped, and each later
						// qualifying event overwrites the earlier one, so the last in the returned
						// sequence wins.
						if (e.getClassName().indexOf("jp.gartenia.android.swipe_plus") == -1) {
							className = e.getClassName();
						}
					}
				} catch (Exception e) {
					e.getStackTrace();
				}
			}
		}
		return className;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		this.context = context;
		prefs = this.context.getSharedPreferences("swipe", Context.MODE_MULTI_PROCESS);
		if (intent.getAction().toString().equals("jp.gartenia.android.swipe_plus_MyAlarmAction")) {
			try {
				String className = getForegroundClassName();

				// A null result leaves whatever class name was stored before.
				if (className != null) {
					SharedPreferences.Editor editor = prefs.edit();
					editor.putString("class_name", className);
					editor.apply();
				}
			} catch (Exception e) {
				e.getStackTrace();
			}
		}
		if (intent.getAction().toString().equals("jp.gartenia.android.swipe_plus_Restart")) {
			if (prefs.getBoolean("dousatyuu", true)) {
				if (!isLayerServiceRunning()) {
					this.context.startService(new Intent(this.context.getApplicationContext(), LayerService2.class).putExtra("hyouji", true));
				}
				if (!isActiveServiceRunning()) {
					this.context.startService(new Intent(this.context.getApplicationContext(), ActiveService.class));
				}
			}
			// The first run comes 50 ms after scheduling, then one every 50 ms. Runs with runCount
			// 0–99 do the check (about 5 seconds in all), and the run at 100 cancels the timer.
			runCount = 0;
			timer = new Timer();
			timer.scheduleAtFixedRate(new TimerTask() {
				@Override
				public void run() {
					// The flag is re-read on every run, so clearing it stops the restarts before
					// the timer ends.
					if ((runCount < 100) && (prefs.getBoolean("dousatyuu", true))) {
						if (!isLayerServiceRunning()) {
							MyAlarmNotificationReceiver.this.context.startService(new Intent(MyAlarmNotificationReceiver.this.context.getApplicationContext(), LayerService2.class).putExtra("hyouji", true));
						}
						if (!isActiveServiceRunning()) {
							MyAlarmNotificationReceiver.this.context.startService(new Intent(MyAlarmNotificationReceiver.this.context.getApplicationContext(), ActiveService.class));
						}
					}
					if (runCount == 100) {
						if (timer != null) {
							timer.cancel();
							timer = null;
						}
					}
					runCount++;
				}
			}, 50, 50);
		}
	}
}
